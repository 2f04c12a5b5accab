/*
 * One-page screen for the creative flight computer's settings. Toggles and cycle buttons change
 * local fields, and a LinkedHashMap remembers which label supplier belongs to each button so
 * refresh can rewrite every label together. The 40 number fields are laid out eight to a row, and
 * their text lives in texts so that rebuilding the layout keeps it. containerTick copies the
 * client's block entity into these fields once, then relays out; refresh keeps Apply disabled
 * until every field parses and passes its check, and apply sends the main config payload and the
 * flap payload.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerBlockEntity.FixedWingConfig;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.compat.CreativeFlapController;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetCreativeFlapConfigPayload;
import ace.flight.network.SetCreativeFlightControlComputerConfigPayload;
import ace.flight.physics.FccAirframeMode;
import ace.flight.platform.PlatformHooks;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The creative flight computer's screen: its controller groups, gravity, sonic boom, computer default, airframe,
 * fixed-wing settings and decorative flaps on one page. The controls start from the client's copy of the computer at
 * the position the menu's data gives (the number fields stay empty, and Apply off, until they have it); Apply sends the
 * one config payload and the flap config.
 */
public class CreativeFlightControlComputerScreen extends AdaptiveContainerScreen<CreativeFlightControlComputerMenu> {
    private static final String KEY = "screen.create_flight_control.creative_flight_control_computer.";
    /** The config payload's numbers in its order. */
    private static final String[] DECIMAL_KEYS = {"attitude_kp", "attitude_kd", "altitude_kp", "altitude_kd",
            "preset_altitude", "velocity_kp_x", "velocity_kp_y", "velocity_kp_z", "velocity_kd_x", "velocity_kd_y",
            "velocity_kd_z", "max_vx_pos", "max_vx_neg", "max_vy_pos", "max_vy_neg", "max_vz_pos", "max_vz_neg",
            "angular_kp_x", "angular_kp_y", "angular_kp_z", "angular_kd_x", "angular_kd_y", "angular_kd_z",
            "max_wx_pos", "max_wx_neg", "max_wy_pos", "max_wy_neg", "max_wz_pos", "max_wz_neg", "sonic_boom_speed",
            "sonic_boom_volume"};
    /** The fixed-wing config's fields in its order. */
    private static final String[] WING_KEYS = {"takeoff_height", "approach_height", "cruise_height",
            "approach_distance", "glide_angle", "landing_pitch", "climb_angle", "acceleration", "braking"};
    /**
     * With 31 decimal fields and 9 wing fields, eight columns give five rows; field i goes in
     * column i % 8 and row i / 8.
     */
    private static final int COLUMNS = 8;

    private final EditBox[] decimals = new EditBox[DECIMAL_KEYS.length];
    private final EditBox[] wing = new EditBox[WING_KEYS.length];
    /** Typed text, kept when a resize builds the fields anew. */
    private final String[] texts = new String[DECIMAL_KEYS.length + WING_KEYS.length];
    /**
     * Insertion order follows the order the buttons were added; it is cleared at the start of
     * every init because the old buttons are discarded.
     */
    private final Map<Button, Supplier<Component>> labels = new LinkedHashMap<>();
    /**
     * These starting values hold only until containerTick copies the real settings.
     */
    private boolean computerDefault = true;
    private boolean considerGravity;
    private boolean sonicBoom = true;
    private boolean flapsDecorative = CreativeFlapController.Config.DEFAULT.decorative();
    private boolean attitude;
    private AttitudeHoldMode attitudeMode = AttitudeHoldMode.LEVEL;
    private BodyForwardFacing bodyForward = BodyForwardFacing.NORTH;
    private boolean altitude;
    private AltitudeHoldBlockEntity.Mode altitudeMode = AltitudeHoldBlockEntity.Mode.HOLD_CURRENT;
    private boolean altitudeSet;
    private boolean velocity;
    private boolean angular;
    private FccAirframeMode airframe = FccAirframeMode.VTOL;
    /** Whether the controls have taken the client's copy of the computer. */
    private boolean filled;
    private Button applyButton;

    public CreativeFlightControlComputerScreen(CreativeFlightControlComputerMenu menu, Inventory inventory,
            Component title) {
        super(menu, inventory, title);
        this.imageWidth = 400;
        this.imageHeight = 340;
        // Every field starts empty, and an empty field does not parse, so Apply stays disabled
        // until containerTick fills them.
        Arrays.fill(texts, "");
    }

    /** The fields' texts: the decimals in DECIMAL_KEYS' order, then the fixed-wing config. */
    private void start(double[] decimalStarts, FixedWingConfig start) {
        // This order must match WING_KEYS: approach_distance takes stabilizationDistance, and
        // acceleration and braking take the centi values.
        int[] wingStarts = {start.takeoffHeight(), start.approachHeight(), start.cruiseHeight(),
                start.stabilizationDistance(), start.glideDegrees(), start.landingPitchDegrees(), start.climbDegrees(),
                start.accelerationCenti(), start.brakingCenti()};
        for (int i = 0; i < texts.length; i++) {
            // decimalStarts is indexed by position in DECIMAL_KEYS, so it needs at least 31
            // entries.
            texts[i] = i < DECIMAL_KEYS.length ? String.valueOf(decimalStarts[i])
                    : String.valueOf(wingStarts[i - DECIMAL_KEYS.length]);
        }
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the layout is rebuilt; without this the map would keep buttons
        // that are no longer on screen.
        labels.clear();
        toggle(0, 30, () -> onOff(KEY + "computer_default", computerDefault), () -> computerDefault = !computerDefault);
        toggle(1, 30, () -> onOff(KEY + "consider_gravity", considerGravity), () -> considerGravity = !considerGravity);
        toggle(2, 30, () -> onOff(KEY + "sonic_boom", sonicBoom), () -> sonicBoom = !sonicBoom);
        toggle(3, 30, () -> onOff(KEY + "flap_decorative", flapsDecorative), () -> flapsDecorative = !flapsDecorative);
        toggle(0, 54, () -> onOff(KEY + "attitude", attitude), () -> attitude = !attitude);
        // The attitude and altitude modes fall back to their first value past the last: each press steps round.
        toggle(1, 54, () -> text("attitude_mode." + attitudeMode.serializedName()),
                () -> attitudeMode = AttitudeHoldMode.fromControlIndex(attitudeMode.controlIndex() + 1));
        // Unlike the two modes beside it, body forward wraps with an explicit modulo.
        toggle(2, 54, () -> text("body_forward." + bodyForward.serializedName()),
                () -> bodyForward = BodyForwardFacing.fromControlIndex(
                        (bodyForward.controlIndex() + 1) % BodyForwardFacing.values().length));
        toggle(0, 78, () -> onOff(KEY + "altitude", altitude), () -> altitude = !altitude);
        toggle(1, 78, () -> text("altitude_mode." + altitudeMode.name().toLowerCase(Locale.ROOT)),
                () -> altitudeMode = AltitudeHoldBlockEntity.Mode.byId(altitudeMode.ordinal() + 1));
        toggle(2, 78, () -> onOff(KEY + "altitude_set", altitudeSet), () -> altitudeSet = !altitudeSet);
        toggle(0, 102, () -> onOff(KEY + "velocity", velocity), () -> velocity = !velocity);
        toggle(1, 102, () -> onOff(KEY + "angular", angular), () -> angular = !angular);
        toggle(2, 102, () -> Component.translatable("screen.create_flight_control.flight_control_computer.airframe."
                + airframe.name().toLowerCase(Locale.ROOT)),
                () -> airframe = FccAirframeMode.fromId(airframe.ordinal() + 1));
        // Asks the server to open the airframe config for this menu's container id.
        Button afn = addRenderableWidget(Button.builder(text("afn"), button ->
                PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(menu.containerId)))
                .bounds(leftPos + 298, topPos + 54, 92, 20).build());
        // The button is always added but stays hidden unless that integration is installed.
        afn.visible = PlatformHooks.isAfnInstalled();
        for (int i = 0; i < texts.length; i++) {
            int index = i;
            String key = i < DECIMAL_KEYS.length ? DECIMAL_KEYS[i] : WING_KEYS[i - DECIMAL_KEYS.length];
            // For example field 10 is in column 2, row 1: x = leftPos + 106, y = topPos + 170.
            EditBox field = new EditBox(font, leftPos + 10 + i % COLUMNS * 48, topPos + 140 + i / COLUMNS * 30, 44, 18,
                    text(key));
            field.setMaxLength(16);
            // The filter rejects any edit whose result is not number text, so only typing the box
            // accepts gets through.
            field.setFilter(AdaptiveContainerScreen::isNumberText);
            // The text is set before the responder is attached, because the responder calls
            // refresh, which reads applyButton, and on the first init that is still null until
            // applyAndCancel runs below.
            field.setValue(texts[i]);
            // Each edit is stored in texts so a later init can restore it, and refresh re-checks
            // Apply.
            field.setResponder(value -> {
                texts[index] = value;
                refresh();
            });
            if (i < DECIMAL_KEYS.length) decimals[i] = field;
            else wing[i - DECIMAL_KEYS.length] = field;
            addRenderableWidget(field);
        }
        applyButton = applyAndCancel(270, 312, this::apply);
        // The buttons were built with empty messages; this gives them their labels and sets
        // Apply's state.
        refresh();
    }

    /** A button in one of four columns that cycles a setting; its label follows the setting. */
    private void toggle(int column, int y, Supplier<Component> label, Runnable press) {
        // The label is written by refresh, not here; pressing runs the action and then refreshes
        // every label.
        Button button = addRenderableWidget(Button.builder(Component.empty(), pressed -> {
            press.run();
            refresh();
        }).bounds(leftPos + 10 + column * 96, topPos + y, 92, 20).build());
        labels.put(button, label);
    }

    /** The controls take the client's copy's settings once the menu's data gives its position. */
    @Override
    protected void containerTick() {
        super.containerTick();
        // Returns on every tick until the client level holds a computer at the menu's position;
        // once filled it never copies again, so later server changes do not overwrite edits.
        if (filled || !(minecraft.level.getBlockEntity(menu.getBlockPos())
                instanceof CreativeFlightControlComputerBlockEntity computer)) return;
        filled = true;
        computerDefault = computer.isComputerDefaultEnabled();
        considerGravity = computer.considerGravity;
        sonicBoom = computer.isSonicBoomEnabled();
        flapsDecorative = computer.getDecorativeFlaps().config().decorative();
        attitude = computer.isAttitudeEnabled();
        attitudeMode = computer.getAttitudeMode();
        bodyForward = computer.getBodyForwardFacing();
        altitude = computer.isAltitudeEnabled();
        // The computer stores the altitude mode as an id, turned back into the enum here.
        altitudeMode = AltitudeHoldBlockEntity.Mode.byId(computer.getAltitudeMode());
        altitudeSet = computer.hasSetAltitude();
        velocity = computer.isVelocityEnabled();
        angular = computer.isAngularEnabled();
        airframe = computer.getFixedWingConfig().airframe();
        // The fields read texts only when init builds them, so the layout has to be rebuilt after
        // this.
        start(computer.getConfigValues(), computer.getFixedWingConfig());
        relayout();
    }

    private void refresh() {
        labels.forEach((button, label) -> button.setMessage(label.get()));
        // Apply stays on only while both the decimals and the wing config pass.
        applyButton.active = parseDecimals() != null && wingConfig() != null;
    }

    /**
     * Null while a field holds a number the computer would refuse, and with it the whole Apply: every number finite,
     * the sonic boom speed above zero, the gains, limits and boom volume at least zero.
     */
    private double[] parseDecimals() {
        double[] values = new double[decimals.length];
        for (int i = 0; i < values.length; i++) {
            // A null from parseDecimal means the text is not a number, and that blocks Apply as
            // well.
            Double value = parseDecimal(decimals[i].getValue());
            String key = DECIMAL_KEYS[i];
            // For example 0 is refused for sonic_boom_speed, -5 is refused for attitude_kp, and -5
            // is allowed for preset_altitude, the one field that may be negative.
            if (value == null || (key.equals("sonic_boom_speed") ? value <= 0.0
                    : value < 0.0 && !key.equals("preset_altitude"))) {
                return null;
            }
            values[i] = value;
        }
        return values;
    }

    /** Null unless every field is a whole number and the config's own check passes. */
    private FixedWingConfig wingConfig() {
        int[] values = new int[wing.length];
        for (int i = 0; i < values.length; i++) {
            Integer value = parseWhole(wing[i].getValue());
            if (value == null) return null;
            values[i] = value;
        }
        FixedWingConfig config = new FixedWingConfig(values[0], values[1], values[2], values[3], values[4], values[5],
                values[6], values[7], values[8], airframe);
        // Besides parsing as whole numbers, the values must pass FixedWingConfig's own valid
        // check; the airframe toggle's current value goes into the config too.
        return config.valid() ? config : null;
    }

    private void apply() {
        double[] v = parseDecimals();
        FixedWingConfig config = wingConfig();
        // Checked again here so that apply never sends an invalid config, even if it is called
        // while the button is off.
        if (v == null || config == null) return;
        BlockPos pos = menu.getBlockPos();
        // v follows DECIMAL_KEYS: 0-1 attitude gains, 2-4 altitude gains and preset, 5-16 velocity
        // gains and limits, 17-28 angular gains and limits, 29-30 sonic boom speed and volume.
        PacketDistributor.sendToServer(new SetCreativeFlightControlComputerConfigPayload(pos, config, computerDefault,
                attitude, attitudeMode, bodyForward, v[0], v[1],
                altitude, altitudeMode.ordinal(), altitudeSet, v[2], v[3], v[4],
                velocity, v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13], v[14], v[15], v[16],
                angular, v[17], v[18], v[19], v[20], v[21], v[22], v[23], v[24], v[25], v[26], v[27], v[28],
                considerGravity, sonicBoom, v[29], v[30]));
        // The flap setting goes in a separate payload sent right after the main one.
        PacketDistributor.sendToServer(new SetCreativeFlapConfigPayload(pos,
                new CreativeFlapController.Config(flapsDecorative)));
        onClose();
    }

    /** Each field's name above it. */
    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        for (int i = 0; i < texts.length; i++) {
            String key = i < DECIMAL_KEYS.length ? DECIMAL_KEYS[i] : WING_KEYS[i - DECIMAL_KEYS.length];
            // Each name sits 10 pixels above its field, on the same column and row grid, clipped
            // to the field's 44-pixel width.
            drawFittedLabel(graphics, text(key), 10 + i % COLUMNS * 48, 130 + i / COLUMNS * 30, 44, 0x404040);
        }
    }

    private static Component text(String suffix) {
        return Component.translatable(KEY + suffix);
    }
}
