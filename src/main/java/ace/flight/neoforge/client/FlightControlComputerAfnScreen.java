/*
 * Shows three on/off broadcast settings from the menu and a back button, and sends one payload to
 * the server per press. Each settings payload carries the container id, the menu's current config
 * revision and the opposite of the value shown. The labels are rebuilt from the menu on every
 * container tick, so they follow what the server syncs back, not the press itself.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.network.SetFccAfnInfiniteRangePayload;
import ace.flight.network.SetFccAfnPosePayload;

import java.util.function.Supplier;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The AFN broadcast settings of a flight computer. Each button sends its one setting at once, naming the config
 * revision the menu's data last gave, so the computer refuses a write made against settings changed meanwhile.
 */
public class FlightControlComputerAfnScreen extends AdaptiveContainerScreen<FlightControlComputerAfnMenu> {
    private static final String KEY = "screen.create_flight_control.flight_control_computer_afn.";

    private Button broadcastButton;
    private Button poseButton;
    private Button infiniteRangeButton;

    public FlightControlComputerAfnScreen(FlightControlComputerAfnMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 180;
        this.imageHeight = 130;
    }

    @Override
    protected void init() {
        super.init();
        // The payload is built inside a supplier, so the revision and flag are read when the
        // button is pressed; a value captured here at init would go stale once the menu's data
        // changed.
        broadcastButton = button(30, () -> new SetFccAfnEnabledPayload(menu.containerId, menu.getConfigRevision(),
                !menu.isBroadcastEnabled()));
        poseButton = button(54, () -> new SetFccAfnPosePayload(menu.containerId, menu.getConfigRevision(),
                !menu.isBroadcastPose()));
        infiniteRangeButton = button(78, () -> new SetFccAfnInfiniteRangePayload(menu.containerId,
                menu.getConfigRevision(), !menu.isInfiniteRange()));
        // The back request carries only the container id; setMessage replaces the empty label that
        // button() gives every button.
        button(102, () -> new RequestOpenFccMainMenuPayload(menu.containerId)).setMessage(
                Component.translatable("gui.back"));
        // button() starts every button with an empty message, so the labels are filled here rather
        // than waiting for the first containerTick.
        refreshButtons();
    }

    /** A button that sends its payload when pressed. */
    private Button button(int y, Supplier<CustomPacketPayload> payload) {
        // At x 10 with width 160, each button leaves 10 pixels on either side of the 180-wide
        // panel.
        return addRenderableWidget(Button.builder(Component.empty(),
                button -> PacketDistributor.sendToServer(payload.get()))
                .bounds(leftPos + 10, topPos + y, 160, 20).build());
    }

    /** The buttons show the settings as the menu's data last gave them. */
    @Override
    protected void containerTick() {
        super.containerTick();
        refreshButtons();
    }

    private void refreshButtons() {
        broadcastButton.setMessage(onOff(KEY + "broadcast", menu.isBroadcastEnabled()));
        poseButton.setMessage(onOff(KEY + "pose", menu.isBroadcastPose()));
        infiniteRangeButton.setMessage(onOff(KEY + "infinite_range", menu.isInfiniteRange()));
    }
}
