/*
 * Base for screens of a held item that list rows. A subclass calls addRows from init with its row
 * count and a callback that places one row's widgets at a given y. Scrolling moves the first row
 * shown and rebuilds the screen. stack() reads the item in the same hand on every call, so it
 * always sees the current stack.
 */
package ace.flight.neoforge.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/** A held item's screen: its title, rows that the wheel scrolls, and Done below them. */
abstract class HeldItemScreen extends Screen {
    private static final int ROW = 22;

    protected final InteractionHand hand;
    private int first;

    HeldItemScreen(Component title, InteractionHand hand) {
        super(title);
        this.hand = hand;
    }

    protected ItemStack stack() {
        return minecraft.player.getItemInHand(hand);
    }

    /** From the first row shown, each row at its y from top down while it fits above Done; then Done. */
    protected void addRows(int rows, int top, Row row) {
        // Keeps the scroll within 0 to rows - 1 before building. With no rows, min gives -1 and
        // max brings it back to 0.
        first = Math.max(0, Math.min(first, rows - 1));
        // Rows stop 30 above the bottom to leave room for Done. At height 240 with top 56, rows
        // fit while y <= 188, so seven rows show (y from 56 to 188).
        for (int i = first, y = top; i < rows && y + ROW <= height - 30; i++, y += ROW) {
            row.add(i, y);
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive scrollY) shows earlier rows and scrolling down shows later ones,
        // one row per notch. addRows applies the upper bound during the rebuild.
        first = Math.max(0, first - (int) Math.signum(scrollY));
        init(minecraft, width, height);
        return true;
    }

    /** The title over the game's backdrop and under the widgets. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.drawString(font, title, width / 2 - font.width(title) / 2, 12, 0xFFFFFF, false);
    }

    @FunctionalInterface
    interface Row {
        void add(int index, int y);
    }
}
