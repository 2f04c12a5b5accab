package ace.flight.neoforge.client;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.network.ToolGunSelectionActionPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The held tool gun's selection groups: begin and finish gathering one, and per group load or unload, edit and
 * delete. The server acts on the tool gun in hand; the wheel scrolls the list.
 */
public class FlightControlToolGunScreen extends Screen {
    private static final String KEY = "screen.create_flight_control.flight_control_tool_gun.";
    private static final int ROW = 22;

    private final InteractionHand hand;
    /** The group count the rows show; when the held stack's differs, the rows are built anew. */
    private int shown;
    private int first;

    public FlightControlToolGunScreen(InteractionHand hand) {
        super(Component.translatable(KEY + "title"));
        this.hand = hand;
    }

    private int groups() {
        return FlightControlToolGunItem.getSelectionGroupCount(minecraft.player.getItemInHand(hand));
    }

    @Override
    protected void init() {
        shown = groups();
        first = Math.max(0, Math.min(first, shown - 1));
        int left = width / 2 - 150;
        addRenderableWidget(Button.builder(Component.translatable(KEY + "begin"), button -> act(0, 0))
                .bounds(left, 30, 146, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(KEY + "finish"), button -> act(1, 0))
                .bounds(left + 154, 30, 146, 20).build());
        int y = 56;
        for (int i = first; i < shown && y + ROW <= height - 30; i++, y += ROW) {
            int index = i;
            addRenderableWidget(new StringWidget(left, y, 96, 20, Component.translatable(KEY + "group", i + 1), font));
            addRenderableWidget(Button.builder(Component.translatable(KEY + "toggle_loaded"), button -> act(2, index))
                    .bounds(left + 100, y, 80, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(KEY + "edit"), button -> act(4, index))
                    .bounds(left + 184, y, 56, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(KEY + "delete"), button -> act(3, index))
                    .bounds(left + 244, y, 56, 20).build());
        }
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 50, height - 26, 100, 20).build());
    }

    /** Actions as the payload numbers them: 0 begin, 1 finish, 2 load or unload, 3 delete, 4 edit. */
    private void act(int action, int index) {
        PacketDistributor.sendToServer(new ToolGunSelectionActionPayload(action, index));
    }

    @Override
    public void tick() {
        if (groups() != shown) {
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
