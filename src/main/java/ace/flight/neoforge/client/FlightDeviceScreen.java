/*
 * Shared base for device screens that have no menu. init centres a fixed 320-wide panel, lets the
 * subclass's addControls place its widgets through number, labelledNumber, rateTable and cycle,
 * then adds Apply and Cancel and checks the fields. Every edit records the field's text by name
 * and runs the check again. The check colours each field and enables Apply only when every field
 * parses and passes its rule. Apply then asks the subclass for payload and sends it.
 */
package ace.flight.neoforge.client;

import ace.flight.block.RateCouplerBlockEntity;
import ace.flight.navigation.NavigationControllerSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoublePredicate;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The screen of a flight device that has no menu (the holds, the couplers, the attitude display and the HUD projector):
 * a panel with a title bar, number fields that refuse what can't be parsed or what their rule refuses (red, and Apply
 * off), buttons that cycle a setting, and Apply, which sends the device's payload once and closes, beside Cancel. The
 * screen starts from the client's copy of the block entity; text typed before a resize survives the rebuild.
 */
abstract class FlightDeviceScreen extends Screen {
    private static final int IMAGE_WIDTH = 320;
    private static final String[] AXES = { "X", "Y", "Z" };
    private static final String[] RATE_COLUMNS = { "kp", "kd", "max_pos", "max_neg" };

    protected final BlockPos pos;
    private final String keyPrefix;
    private final int imageHeight;
    private int leftPos;
    private int topPos;
    /** The text of each number field by its name, kept across rebuilds. */
    private final Map<String, String> texts = new HashMap<>();
    /**
     * Refilled on every init in creation order; refreshApplyButton walks this list.
     */
    private final List<EditBox> fields = new ArrayList<>();
    /**
     * A field with no entry here accepts any parsed number.
     */
    private final Map<EditBox, DoublePredicate> rules = new HashMap<>();
    private final List<Label> labels = new ArrayList<>();
    private Button applyButton;

    FlightDeviceScreen(BlockEntity blockEntity, String name, int imageHeight) {
        super(Component.translatable("block.create_flight_control." + name));
        this.pos = blockEntity.getBlockPos();
        this.keyPrefix = "screen.create_flight_control." + name + ".";
        this.imageHeight = imageHeight;
    }

    /** Adds the device's fields and buttons, placed relative to the panel's corner. */
    protected abstract void addControls();

    /** The payload of what the screen shows; asked for only while every field holds a number its rule takes. */
    protected abstract CustomPacketPayload payload();

    @Override
    protected void init() {
        // Centres the panel: on a 480-wide screen, leftPos is (480 - 320) / 2 = 80.
        leftPos = (width - IMAGE_WIDTH) / 2;
        topPos = (height - imageHeight) / 2;
        // addControls refills these lists on each rebuild. Without clearing them, a resize would
        // keep the previous layout's fields in the Apply check.
        fields.clear();
        rules.clear();
        labels.clear();
        addControls();
        // Apply must exist before refreshApplyButton runs, because that method sets its active
        // flag.
        applyButton = addRenderableWidget(Button.builder(
                Component.translatable("screen.create_flight_control.common.apply"), button -> apply())
                .bounds(leftPos + IMAGE_WIDTH - 130, topPos + imageHeight - 26, 60, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.create_flight_control.common.cancel"),
                button -> onClose()).bounds(leftPos + IMAGE_WIDTH - 64, topPos + imageHeight - 26, 54, 20).build());
        refreshApplyButton();
    }

    /** The panel, its title and the labels, over the game's backdrop and under the widgets. */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        AdaptiveContainerScreen.renderPanel(graphics, leftPos, topPos, IMAGE_WIDTH, imageHeight, 24);
        graphics.drawString(font, title, leftPos + 10, topPos + 10, 0xFFFFFF, false);
        for (Label label : labels) {
            // Label offsets are stored relative to the panel and shifted here, so labels follow
            // leftPos and topPos after a resize.
            graphics.drawString(font, label.text(), leftPos + label.x(), topPos + label.y(), 0x404040, false);
        }
    }

    protected String key(String field) {
        return keyPrefix + field;
    }

    /** A number field showing the value, or the text typed into it before a rebuild. */
    protected EditBox number(String field, double value, int x, int y, int width) {
        EditBox box = new EditBox(font, leftPos + x, topPos + y, width, 18, Component.translatable(key(field)));
        box.setMaxLength(16);
        // The filter refuses keystrokes that would make text that is not a number. Range checks
        // come from the rule and only colour the field and block Apply.
        box.setFilter(AdaptiveContainerScreen::isNumberText);
        // The value becomes text only the first time a field name is seen. Later rebuilds reuse
        // whatever was typed, since texts is never cleared. The responder is set after the value,
        // so this first setValue does not run refreshApplyButton while there is still no Apply
        // button.
        box.setValue(texts.computeIfAbsent(field, unused -> Double.toString(value)));
        box.setResponder(text -> {
            texts.put(field, text);
            refreshApplyButton();
        });
        fields.add(box);
        return addRenderableWidget(box);
    }

    /** A number field with its label on the left, the two in a cell 150 wide. */
    protected EditBox labelledNumber(String field, double value, int x, int y) {
        // The label sits 5 below the field's top, in line with its text. The field starts 95 in
        // and is 55 wide, so the pair ends 150 from x.
        labels.add(new Label(Component.translatable(key(field)), x, y + 5));
        return number(field, value, x + 95, y, 55);
    }

    /** The field takes only the numbers the rule takes, as the device's handler does. */
    protected EditBox rule(EditBox field, DoublePredicate rule) {
        rules.put(field, rule);
        return field;
    }

    /**
     * A rate coupler's gains and limits: one row per body axis (X, Y, Z), one column each for kp, kd and the most rate
     * each way; table[column][axis]. The field of kd about Y is named "kd_y".
     */
    protected EditBox[][] rateTable(RateCouplerBlockEntity coupler, int y) {
        // The table is indexed by column, then axis. The loops run axis first so each row's letter
        // label is added with its fields.
        EditBox[][] table = new EditBox[RATE_COLUMNS.length][AXES.length];
        for (int axis = 0; axis < AXES.length; axis++) {
            // Each axis letter sits 5 below its row's fields, which start at y + 12.
            labels.add(new Label(Component.literal(AXES[axis]), 10, y + 17 + axis * 23));
            NavigationControllerSettings.AxisPd pd = coupler.axisPd(axis);
            double[] values = { pd.kp(), pd.kd(), pd.positiveLimit(), pd.negativeLimit() };
            for (int column = 0; column < RATE_COLUMNS.length; column++) {
                // Names join the column with the lower-case axis, e.g. max_neg_z. Column c sits at
                // 30 + 70c and axis a at y + 12 + 23a, so max_pos about Y is at (170, y + 35).
                table[column][axis] = number(RATE_COLUMNS[column] + "_" + AXES[axis].toLowerCase(Locale.ROOT),
                        values[column], 30 + column * 70, y + 12 + axis * 23, 60);
            }
        }
        for (int column = 0; column < RATE_COLUMNS.length; column++) {
            // Column headers sit on the line y, above the first row at y + 12.
            labels.add(new Label(Component.translatable(key(RATE_COLUMNS[column])), 30 + column * 70, y));
        }
        return table;
    }

    /** A button that shows a setting and changes it when pressed. */
    protected Button cycle(int x, int y, int width, Supplier<Component> message, Runnable change) {
        return addRenderableWidget(Button.builder(message.get(), button -> {
            change.run();
            // The message is read again after the change so the button shows the new setting.
            button.setMessage(message.get());
        }).bounds(leftPos + x, topPos + y, width, 20).build());
    }

    protected Component onOff(String field, boolean on) {
        return AdaptiveContainerScreen.onOff(key(field), on);
    }

    protected Component choice(String field, String name) {
        // The key is the field and the lower-cased name under the device's prefix:
        // choice("forward", "Up") gives prefix + "forward.up".
        return Component.translatable(key(field + "." + name.toLowerCase(Locale.ROOT)));
    }

    /** The number in a field; Apply is only active while every field holds one its rule takes. */
    protected static double value(EditBox field) {
        // parseDouble throws on text it can't read, so this is only safe to call while Apply is
        // active.
        return Double.parseDouble(field.getValue());
    }

    /** A field whose text is refused shows it red. */
    private void refreshApplyButton() {
        boolean valid = true;
        for (EditBox field : fields) {
            // A null from parseDecimal counts as refused, and the rule is tested only on a parsed
            // number.
            Double number = AdaptiveContainerScreen.parseDecimal(field.getValue());
            boolean taken = number != null && rules.getOrDefault(field, any -> true).test(number);
            field.setTextColor(taken ? 0xE0E0E0 : 0xFF5555);
            // Every field is visited even after one fails, so all refused fields turn red
            // together.
            valid &= taken;
        }
        applyButton.active = valid;
    }

    private void apply() {
        // Apply is active only while every field is taken, so payload can read each field with
        // value. Closing right after the send means one press sends the payload once.
        PacketDistributor.sendToServer(payload());
        onClose();
    }

    private record Label(Component text, int x, int y) {
    }
}
