/*
 * Lists the held calculator's records, one row each with its position, its mass to one decimal
 * place and a delete button. init reads the records from the held stack and builds the rows; a
 * delete only sends a payload to the server, and tick rebuilds the whole screen once the stack's
 * records no longer equal the shown list.
 */
package ace.flight.neoforge.client;

import ace.flight.item.CalculatorItem;
import ace.flight.network.DeleteCalculatorRecordPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/** The held calculator's records, position and mass, each with a delete button; the wheel scrolls the list. */
public class CalculatorScreen extends HeldItemScreen {
    private static final String KEY = "screen.create_flight_control.calculator.";

    /** The records the rows show; when the held stack's differ (one was deleted), the rows are built anew. */
    private List<CalculatorItem.Record> shown = List.of();

    public CalculatorScreen(InteractionHand hand) {
        super(Component.translatable(KEY + "title"), hand);
    }

    @Override
    protected void init() {
        // Kept so that tick has something to compare the stack's records against.
        shown = CalculatorItem.records(stack());
        // The rows are 300 wide and centred: text at left, the delete button from left + 236.
        int left = width / 2 - 150;
        // With no records there are no rows, only this one line of text.
        if (shown.isEmpty()) {
            addRenderableWidget(new StringWidget(left, 30, 300, 20, Component.translatable(KEY + "empty"), font));
        }
        addRows(shown.size(), 30, (index, y) -> {
            CalculatorItem.Record record = shown.get(index);
            BlockPos pos = record.pos();
            // The mass is formatted with Locale.ROOT, so the decimal point stays a dot whatever
            // the client's language.
            addRenderableWidget(new StringWidget(left, y, 230, 20, Component.translatable(KEY + "record", pos.getX(),
                    pos.getY(), pos.getZ(), String.format(Locale.ROOT, "%.1f", record.mass())), font));
            addRenderableWidget(Button.builder(Component.translatable(KEY + "delete"),
                    button -> PacketDistributor.sendToServer(
                    new DeleteCalculatorRecordPayload(hand, CalculatorItem.calculatorId(stack()), record.id())))
                    .bounds(left + 236, y, 64, 20).build());
        });
    }

    @Override
    public void tick() {
        // The lists are compared with equals, so any change to the records rebuilds the screen,
        // not only a deletion.
        if (!CalculatorItem.records(stack()).equals(shown)) {
            // Re-running init throws away the old widgets and builds rows for the current records.
            init(minecraft, width, height);
        }
    }
}
