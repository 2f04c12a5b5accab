/*
 * Lets the player cycle a sail's mode and toggle its default-enabled flag, then send the changes.
 * Both values start from the menu's synced state and are read from it again every container tick
 * until the player presses a button. After that the screen's own values stand. Apply compares them
 * with the menu's values to choose which payload, if any, to send.
 */
package ace.flight.neoforge.client;

import ace.flight.block.IntegratedSailMenu;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.physics.IntegratedSailMode;

import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/** An integrated sail's mode and default-enabled flag; Apply sends what changed and closes. */
public class IntegratedSailScreen extends AdaptiveContainerScreen<IntegratedSailMenu> {
    private static final String KEY = "screen.create_flight_control.integrated_sail.";

    private IntegratedSailMode mode;
    private boolean defaultEnabled;
    /** Until the player edits, the buttons follow the menu's synced values. */
    private boolean edited;
    private Button modeButton;
    private Button defaultEnabledButton;

    public IntegratedSailScreen(IntegratedSailMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // A 176-by-112 panel holds the two 156-wide buttons and the Apply and Cancel row at 84.
        this.imageWidth = 176;
        this.imageHeight = 112;
    }

    @Override
    protected void init() {
        super.init();
        // Buttons start with empty labels. load at the end of init fills them in, so it must run
        // after both buttons exist.
        modeButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            // Cycles by ordinal, wrapping from the last mode back to the first.
            mode = IntegratedSailMode.values()[(mode.ordinal() + 1) % IntegratedSailMode.values().length];
            edited = true;
            refreshButtons();
        }).bounds(leftPos + 10, topPos + 30, 156, 20).build());
        defaultEnabledButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            defaultEnabled = !defaultEnabled;
            edited = true;
            refreshButtons();
        }).bounds(leftPos + 10, topPos + 56, 156, 20).build());
        applyAndCancel(10, 84, this::apply);
        load();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Reading the menu each tick shows changes made elsewhere while the player hasn't edited.
        // load leaves edited values alone.
        load();
    }

    private void load() {
        if (!edited) {
            mode = menu.getMode();
            defaultEnabled = menu.isDefaultEnabled();
        }
        refreshButtons();
    }

    private void refreshButtons() {
        modeButton.setMessage(Component.translatable(KEY + "mode." + mode.name().toLowerCase(Locale.ROOT)));
        defaultEnabledButton.setMessage(onOff(KEY + "default_enabled", defaultEnabled));
    }

    /** A changed mode goes with the flag in one payload; a changed flag alone goes in its own. */
    private void apply() {
        // When neither value differs from the menu's, nothing is sent and the screen just closes.
        if (mode != menu.getMode()) {
            PacketDistributor.sendToServer(
                    new SetIntegratedSailSettingsPayload(menu.containerId, defaultEnabled, mode));
        } else if (defaultEnabled != menu.isDefaultEnabled()) {
            PacketDistributor.sendToServer(
                    new SetIntegratedSailDefaultEnabledPayload(menu.containerId, defaultEnabled));
        }
        onClose();
    }
}
