/*
 * Lists the held tool gun's selection groups in scrolled rows and sends each button press to the
 * server as an action number with a group index. init reads the group count from the stack in
 * hand, then builds the begin and finish buttons and one row per group through
 * HeldItemScreen.addRows. tick reads the count again and rebuilds the whole screen when it has
 * changed, so rows appear or vanish as the server updates the stack.
 */
package ace.flight.neoforge.client;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.network.ToolGunSelectionActionPayload;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The held tool gun's selection groups: begin and finish gathering one, and per group load or unload, edit and
 * delete. The server acts on the tool gun in hand; the wheel scrolls the list.
 */
public class FlightControlToolGunScreen extends HeldItemScreen {
    private static final String KEY = "screen.create_flight_control.flight_control_tool_gun.";

    /** The group count the rows show; when the held stack's differs, the rows are built anew. */
    private int shown;

    public FlightControlToolGunScreen(InteractionHand hand) {
        super(Component.translatable(KEY + "title"), hand);
    }

    @Override
    protected void init() {
        shown = FlightControlToolGunItem.getSelectionGroupCount(stack());
        // The layout spans 300 wide, centred. Begin and finish are 146 wide each with an 8 gap. A
        // row is a 96-wide label, then buttons 80, 56 and 56 wide at 100, 184 and 244.
        int left = width / 2 - 150;
        // Begin and finish act on no group, so they send index 0.
        addRenderableWidget(Button.builder(Component.translatable(KEY + "begin"), button -> act(0, 0))
                .bounds(left, 30, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "finish"), button -> act(1, 0))
                .bounds(left + 154, 30, 146, 20).build());
        addRows(shown, 56, (index, y) -> {
            // Labels count from 1, while the payload's index counts from 0.
            addRenderableWidget(new StringWidget(left, y, 96, 20, Component.translatable(KEY + "group", index + 1),
                    font));
            addRenderableWidget(Button.builder(Component.translatable(KEY + "toggle_loaded"), button -> act(2, index))
                    .bounds(left + 100, y, 80, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(KEY + "edit"), button -> act(4, index))
                    .bounds(left + 184, y, 56, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(KEY + "delete"), button -> act(3, index))
                    .bounds(left + 244, y, 56, 20).build());
        });
    }

    /** Actions as the payload numbers them: 0 begin, 1 finish, 2 load or unload, 3 delete, 4 edit. */
    private void act(int action, int index) {
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(action, index));
    }

    @Override
    public void tick() {
        // Comparing with the count recorded at the last init rebuilds only when a group is added
        // or removed. init then records the new count, so the following ticks do nothing.
        if (FlightControlToolGunItem.getSelectionGroupCount(stack()) != shown) {
            init(minecraft, width, height);
        }
    }
}
