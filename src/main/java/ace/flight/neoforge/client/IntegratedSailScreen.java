package ace.flight.neoforge.client;

import ace.flight.block.IntegratedSailMenu;
import ace.flight.network.SetIntegratedSailDefaultEnabledPayload;
import ace.flight.network.SetIntegratedSailSettingsPayload;
import ace.flight.physics.IntegratedSailMode;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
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
        this.imageWidth = 176;
        this.imageHeight = 112;
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    protected void init() {
        super.init();
        modeButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            mode = IntegratedSailMode.values()[(mode.ordinal() + 1) % IntegratedSailMode.values().length];
            edited = true;
            refreshButtons();
        }).bounds(leftPos + 10, topPos + 30, 156, 20).build());
        defaultEnabledButton = addRenderableWidget(Button.builder(Component.empty(), button -> {
            defaultEnabled = !defaultEnabled;
            edited = true;
            refreshButtons();
        }).bounds(leftPos + 10, topPos + 56, 156, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(leftPos + 10, topPos + 84, 74, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"), button -> onClose())
                .bounds(leftPos + 92, topPos + 84, 74, 20).build());
        load();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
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
        defaultEnabledButton.setMessage(Component.translatable(KEY + (defaultEnabled ? "default_enabled.on" : "default_enabled.off")));
    }

    /** A changed mode goes with the flag in one payload; a changed flag alone goes in its own. */
    private void apply() {
        if (mode != menu.getMode()) {
            PacketDistributor.sendToServer(new SetIntegratedSailSettingsPayload(menu.containerId, defaultEnabled, mode));
        } else if (defaultEnabled != menu.isDefaultEnabled()) {
            PacketDistributor.sendToServer(new SetIntegratedSailDefaultEnabledPayload(menu.containerId, defaultEnabled));
        }
        onClose();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0F0F0F0);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 24, 0xFF303030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF202020);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        drawFittedLabel(graphics, title, titleLabelX, titleLabelY, imageWidth - 20, 0xFFFFFF);
    }
}
