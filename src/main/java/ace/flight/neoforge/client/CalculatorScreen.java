package ace.flight.neoforge.client;

import ace.flight.item.CalculatorItem;
import ace.flight.network.DeleteCalculatorRecordPayload;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** The held calculator's records, position and mass, each with a delete button; the wheel scrolls the list. */
public class CalculatorScreen extends Screen {
    private static final String KEY = "screen.create_flight_control.calculator.";
    private static final int ROW = 22;

    private final InteractionHand hand;
    /** The records the rows show; when the held stack's differ (one was deleted), the rows are built anew. */
    private List<CalculatorItem.Record> shown = List.of();
    private int first;

    public CalculatorScreen(InteractionHand hand) {
        super(Component.translatable(KEY + "title"));
        this.hand = hand;
    }

    private ItemStack stack() {
        return minecraft.player.getItemInHand(hand);
    }

    @Override
    protected void init() {
        shown = CalculatorItem.records(stack());
        first = Math.max(0, Math.min(first, shown.size() - 1));
        int left = width / 2 - 150;
        int y = 30;
        if (shown.isEmpty()) {
            addRenderableWidget(new StringWidget(left, y, 300, 20, Component.translatable(KEY + "empty"), font));
        }
        for (int i = first; i < shown.size() && y + ROW <= height - 30; i++, y += ROW) {
            CalculatorItem.Record record = shown.get(i);
            BlockPos pos = record.pos();
            addRenderableWidget(new StringWidget(left, y, 230, 20, Component.translatable(KEY + "record", pos.getX(),
                    pos.getY(), pos.getZ(), String.format(Locale.ROOT, "%.1f", record.mass())), font));
            addRenderableWidget(Button.builder(Component.translatable(KEY + "delete"), button -> PacketDistributor.sendToServer(
                    new DeleteCalculatorRecordPayload(hand, CalculatorItem.calculatorId(stack()), record.id())))
                    .bounds(left + 236, y, 64, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    @Override
    public void tick() {
        if (!CalculatorItem.records(stack()).equals(shown)) {
            init(minecraft, width, height);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        first = Math.max(0, first - (int) Math.signum(scrollY));
        init(minecraft, width, height);
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.drawString(font, title, width / 2 - font.width(title) / 2, 12, 0xFFFFFF, false);
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
