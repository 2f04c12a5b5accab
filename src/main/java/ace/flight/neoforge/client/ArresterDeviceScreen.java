/*
 * Client screen of a DeviceMenu. containerTick watches the menu's snapshot; when it changes, the
 * draft is reset from it and the screen is laid out again, with one 24-pixel row per setting.
 * Editing changes only the draft. Apply sends the draft under the menu's session and revision and
 * records the serial at that moment. The status line shows the result once a newer serial has
 * arrived.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.arrester.ArresterDeviceBlockEntity;
import ace.flight.neoforge.arrester.DeviceMenu;
import ace.flight.neoforge.arrester.network.EditDevicePayload;

import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The settings an arrester device's snapshot lists: on/off ones as buttons, the others as whole numbers. Apply sends
 * them under the menu's session and revision and stays open to show whether the server accepted or refused the edit.
 */
public class ArresterDeviceScreen extends AdaptiveContainerScreen<DeviceMenu> {
    private static final String KEY = "screen.create_flight_control.arrester_device.";

    /** The snapshot the draft was taken from; a new one from the server replaces the draft. */
    private Map<String, String> loaded = Map.of();
    /**
     * A TreeMap keeps the rows in key order, so they stay in the same place across rebuilds.
     */
    private Map<String, String> draft = new TreeMap<>();
    /** The menu's serial when the last edit was sent; -1 before any. */
    private int sentSerial = -1;
    private Button applyButton;
    private StringWidget status;

    public ArresterDeviceScreen(DeviceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Only the width is fixed here; init derives the height from the number of settings.
        this.imageWidth = 176;
    }

    @Override
    protected void init() {
        // The height is set before super.init so centring and the recorded layout size use it,
        // which keeps render from laying out again. With no rows, 30 (rows start) + 46 (status
        // line and buttons) + 8 gives 84; three settings give 156.
        imageHeight = 84 + 24 * draft.size();
        super.init();
        int y = topPos + 30;
        for (String key : draft.keySet()) {
            // The kind of row follows the current value: "true" or "false" gets a switch, any
            // other value a number field.
            if (isSwitch(draft.get(key))) {
                addRenderableWidget(Button.builder(switchLabel(key), button -> {
                    draft.put(key, String.valueOf(!Boolean.parseBoolean(draft.get(key))));
                    button.setMessage(switchLabel(key));
                }).bounds(leftPos + 90, y, 76, 20).build());
            } else {
                EditBox field = new EditBox(font, leftPos + 90, y + 1, 76, 18, Component.translatable(KEY + key));
                // Only digits can be typed, so signs and decimal points never reach the draft; an
                // empty field passes the filter.
                field.setFilter(value -> value.chars().allMatch(Character::isDigit));
                field.setResponder(value -> {
                    draft.put(key, value);
                    // Red while the device would refuse it.
                    field.setTextColor(ArresterDeviceBlockEntity.valid(key, value) ? 0xE0E0E0 : 0xFF5555);
                    // When setValue below runs the responder during the first build, Apply does
                    // not exist yet; the refresh at the end of init covers that case.
                    if (applyButton != null) refreshApplyButton();
                });
                // The value is set after the responder so the initial text is colour-checked too.
                field.setValue(draft.get(key));
                addRenderableWidget(field);
            }
            y += 24;
        }
        status = addRenderableWidget(new StringWidget(leftPos + 10, y + 4, 156, 12, Component.empty(), font));
        applyButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.common.apply"),
                button -> apply()).bounds(leftPos + 10, y + 26, 74, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(leftPos + 92, y + 26, 74, 20).build());
        refreshApplyButton();
        refreshStatus();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Comparing by equals means a sync with unchanged settings keeps the user's typing; a sync
        // with different settings discards unsent edits.
        if (!menu.snapshot().equals(loaded)) {
            loaded = menu.snapshot();
            draft = new TreeMap<>(loaded);
            // relayout rebuilds the rows, the status line and Apply for the new draft.
            relayout();
        }
        refreshStatus();
    }

    private static boolean isSwitch(String value) {
        return value.equals("true") || value.equals("false");
    }

    private Component switchLabel(String key) {
        return onOff(KEY + key, Boolean.parseBoolean(draft.get(key)));
    }

    /** Apply is on while the device would take every value, as it refuses the whole edit otherwise. */
    private void refreshApplyButton() {
        // An empty draft, as before the first sync, leaves Apply off.
        boolean valid = !draft.isEmpty();
        for (Map.Entry<String, String> entry : draft.entrySet()) {
            valid &= ArresterDeviceBlockEntity.valid(entry.getKey(), entry.getValue());
        }
        applyButton.active = valid;
    }

    /** The answer to the last edit sent, once it came: the server's snapshot came back accepted or refused. */
    private void refreshStatus() {
        // The status stays empty until the menu's serial passes the one recorded at sending: an
        // edit sent at serial 4 shows its result once serial 5 arrives.
        status.setMessage(sentSerial < 0 || menu.serial() <= sentSerial ? Component.empty()
                : Component.translatable(KEY + (menu.lastAccepted() ? "accepted" : "refused")));
    }

    private void apply() {
        sentSerial = menu.serial();
        // The edit carries the revision the client last took, which the server compares with the
        // device's current revision.
        PacketDistributor.sendToServer(new EditDevicePayload(menu.containerId, menu.session(), menu.revision(), draft));
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // renderLabels draws relative to the panel. The rows start 30 down, so 36 puts each label
        // level with its 20-high widget, within the 76 pixels left of the widgets at 90.
        int y = 36;
        for (String key : draft.keySet()) {
            drawFittedLabel(graphics, Component.translatable(KEY + key), 10, y, 76, 0x404040);
            y += 24;
        }
    }
}
