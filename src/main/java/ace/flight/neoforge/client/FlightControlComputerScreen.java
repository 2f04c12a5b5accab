/*
 * Edits a flight control computer's settings on two pages that share one screen: main toggles and
 * number fields, and a fixed-wing page of heights, demands and angles. The menu's fixed-wing flag
 * decides which page is visible. init builds every widget anew and sorts it onto a page.
 * containerTick copies the client's block entity once into the setting fields and the texts map.
 * refresh runs on every tick, toggle press and keystroke: it relabels buttons, shows one page, and
 * enables Apply only while every field passes its rule. Apply sends each setting as a separate
 * payload and closes the screen.
 */
package ace.flight.neoforge.client;

import ace.flight.block.FccSolverIterations;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.navigation.FixedWingApproachDistance;
import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.FixedWingFlightHeights;
import ace.flight.navigation.FixedWingGlideAngle;
import ace.flight.navigation.FixedWingLandingPitch;
import ace.flight.network.RequestFccFixedWingPagePayload;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.SetFccAirframeModePayload;
import ace.flight.network.SetFccAllocationPriorityPayload;
import ace.flight.network.SetFccApproachDistancePayload;
import ace.flight.network.SetFccAxialDemandPayload;
import ace.flight.network.SetFccClimbAnglePayload;
import ace.flight.network.SetFccCruiseHeightPayload;
import ace.flight.network.SetFccFlightHeightPayload;
import ace.flight.network.SetFccGlideAnglePayload;
import ace.flight.network.SetFccLandingPitchPayload;
import ace.flight.network.SetFccSolverIterationsPayload;
import ace.flight.network.SetFlightComputerModePayload;
import ace.flight.physics.AllocationPriority;
import ace.flight.physics.FccAirframeMode;
import ace.flight.physics.FixedWingCruise;
import ace.flight.platform.PlatformHooks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The flight control computer's screen, with its fixed-wing page. The controls start from the client's copy of the
 * computer at the position the menu's data gives (at the computer's defaults while there is none), and Apply sends
 * every setting. The airframe mode and the page go to the server at once: the page opens (by the menu's data) only
 * while the computer flies as a fixed wing.
 */
public class FlightControlComputerScreen extends AdaptiveContainerScreen<FlightControlComputerMenu> {
    private static final String CRUISE = "cruise_height";
    private static final int MODE_DEBUG = FlightControlComputerBlockEntity.MODE_DEBUG;

    /**
     * Keyed by translation suffix; the insertion order keeps renderLabels drawing labels in build
     * order. Cleared and refilled by each init.
     */
    private final Map<String, EditBox> fields = new LinkedHashMap<>();
    /**
     * Not cleared in init: each build puts the same keys again, so it always covers exactly the
     * keys in fields.
     */
    private final Map<String, Predicate<String>> rules = new HashMap<>();
    /** Typed text, kept when a resize builds the fields anew. */
    private final Map<String, String> texts = new HashMap<>();
    /**
     * Each toggle button mapped to the supplier of its current label; refresh calls every
     * supplier.
     */
    private final Map<Button, Supplier<Component>> labels = new LinkedHashMap<>();
    /**
     * refresh sets these widgets visible only while the fixed-wing page is inactive, and the next
     * list's widgets only while it is active.
     */
    private final List<AbstractWidget> mainPage = new ArrayList<>();
    private final List<AbstractWidget> wingPage = new ArrayList<>();
    /**
     * Local copies of the settings, changed by the toggles and sent only by Apply (the airframe
     * mode aside). These starting values stand until containerTick copies the block entity.
     */
    private int mode = FlightControlComputerBlockEntity.MODE_WORK;
    private boolean working;
    private int debugTarget;
    private boolean applyForces;
    private boolean dryRun;
    private boolean considerGravity;
    private boolean runAllTests;
    private boolean sonicBoom = true;
    private AllocationPriority priority = AllocationPriority.BALANCED;
    private FccAirframeMode airframe = FccAirframeMode.VTOL;
    /** The last self-test run's result, as the client's copy has it; null while none ran. */
    @Nullable
    private Component selfTests;
    /** Whether the controls have taken the client's copy of the computer. */
    private boolean filled;
    /**
     * Kept outside mainPage because its visibility also depends on the AFN platform hook.
     */
    private Button afnButton;
    private Button applyButton;

    public FlightControlComputerScreen(FlightControlComputerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = 320;
        this.imageHeight = 200;
    }

    @Override
    protected void init() {
        super.init();
        // init can run more than once, so the per-build collections are emptied before widgets are
        // added again. The setting fields and texts are kept, so choices and typed values return.
        fields.clear();
        labels.clear();
        mainPage.clear();
        wingPage.clear();
        // Any mode other than debug becomes debug; debug becomes work.
        toggle(10, 30, () -> text(mode == MODE_DEBUG ? "mode.debug" : "mode.work"),
                () -> mode = mode == MODE_DEBUG ? FlightControlComputerBlockEntity.MODE_WORK : MODE_DEBUG);
        toggle(86, 30, () -> onOff(key("working"), working), () -> working = !working);
        // fromId falls back to the first value past the last, so each press steps round them.
        toggle(162, 30, () -> text("allocation_priority." + priority.name().toLowerCase(Locale.ROOT)),
                () -> priority = AllocationPriority.fromId(priority.ordinal() + 1));
        // Unlike the other toggles, this one reaches the server at once. It sends the ordinal, the
        // same number fromId is given here.
        toggle(238, 30, () -> text("airframe." + airframe.name().toLowerCase(Locale.ROOT)), () -> {
            airframe = FccAirframeMode.fromId(airframe.ordinal() + 1);
            PacketDistributor.sendToServer(new SetFccAirframeModePayload(menu.getBlockPos(), airframe.ordinal()));
        });
        // Shown 1-based, so index 0 reads as 1. The modulo wraps presses: with 4 targets, index 3
        // goes to 0.
        toggle(10, 54, () -> Component.translatable(key("debug_target"), debugTarget + 1),
                () -> debugTarget = (debugTarget + 1) % FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length);
        toggle(86, 54, () -> onOff(key("apply_forces"), applyForces), () -> applyForces = !applyForces);
        toggle(162, 54, () -> onOff(key("dry_run"), dryRun), () -> dryRun = !dryRun);
        toggle(238, 54, () -> onOff(key("consider_gravity"), considerGravity),
                () -> considerGravity = !considerGravity);
        toggle(10, 78, () -> onOff(key("sonic_boom"), sonicBoom), () -> sonicBoom = !sonicBoom);
        toggle(86, 78, () -> onOff(key("run_all_tests"), runAllTests), () -> runAllTests = !runAllTests);
        // Asks the server for the fixed-wing page; the page appears only when refresh sees the
        // menu's flag set.
        mainPage.add(addRenderableWidget(Button.builder(text("fixed_wing"),
                button -> pageRequest(true)).bounds(leftPos + 162, topPos + 78, 72, 20).build()));
        // Asks the server to open the AFN screen, naming this container.
        afnButton = addRenderableWidget(Button.builder(text("afn"), button ->
                PacketDistributor.sendToServer(new RequestOpenFccAfnConfigPayload(menu.containerId)))
                .bounds(leftPos + 238, topPos + 78, 72, 20).build());
        // As the computer takes them: a finite speed above zero and a finite volume of at least zero.
        field(mainPage, 0, 120, "sonic_boom_speed", "343.0", text -> parseDecimal(text) instanceof Double speed
                && speed > 0.0);
        field(mainPage, 1, 120, "sonic_boom_volume", "1.0", text -> parseDecimal(text) instanceof Double volume
                && volume >= 0.0);
        field(mainPage, 2, 120, "solver_iterations", String.valueOf(FccSolverIterations.DEFAULT),
                whole(FccSolverIterations::valid));

        // Fixed-wing fields in rows at y 40, 72 and 104; a start value is used only while texts
        // has no entry for its key.
        field(wingPage, 0, 40, "takeoff_height", "20", whole(FixedWingFlightHeights::valid));
        field(wingPage, 1, 40, "approach_height", "20", whole(FixedWingFlightHeights::valid));
        field(wingPage, 2, 40, CRUISE, "64", whole(FixedWingCruise::validHeight));
        field(wingPage, 3, 40, "approach_distance", "100", whole(FixedWingApproachDistance::valid));
        field(wingPage, 0, 72, "acceleration", "200", whole(FixedWingAxialDemand::valid));
        field(wingPage, 1, 72, "braking", "200", whole(FixedWingAxialDemand::valid));
        field(wingPage, 2, 72, "glide_angle", String.valueOf(FixedWingGlideAngle.DEFAULT.degrees()),
                whole(FixedWingGlideAngle::valid));
        field(wingPage, 3, 72, "landing_pitch", String.valueOf(FixedWingLandingPitch.DEFAULT.degrees()),
                whole(FixedWingLandingPitch::valid));
        // The climb angle has no validator of its own; its handler takes 0 to 60 degrees.
        field(wingPage, 0, 104, "climb_angle", "10", whole(degrees -> degrees >= 0 && degrees <= 60));
        wingPage.add(addRenderableWidget(Button.builder(Component.translatable("gui.back"),
                button -> pageRequest(false)).bounds(leftPos + 10, topPos + 136, 72, 20).build()));

        // refresh reads afnButton and applyButton, so it must run after both exist.
        applyButton = applyAndCancel(190, 172, this::apply);
        refresh();
    }

    /** A button that cycles a setting; its label follows the setting. */
    private void toggle(int x, int y, Supplier<Component> label, Runnable press) {
        // refresh after each press updates this label, every other label, page visibility and
        // Apply's state.
        Button button = addRenderableWidget(Button.builder(Component.empty(), pressed -> {
            press.run();
            refresh();
        }).bounds(leftPos + x, topPos + y, 72, 20).build());
        labels.put(button, label);
        mainPage.add(button);
    }

    /** A number field in one of four columns, its label above it. */
    private void field(List<AbstractWidget> page, int column, int y, String key, String start, Predicate<String> rule) {
        // Columns lie 76 apart: column 3 starts at 10 + 228 = 238, the x of the fourth toggle
        // column. Width 72 leaves a 4-pixel gap.
        EditBox field = new EditBox(font, leftPos + 10 + column * 76, topPos + y, 72, 18, text(key));
        field.setMaxLength(16);
        // The filter limits what can be typed; the rule separately decides whether the value
        // counts as valid.
        field.setFilter(AdaptiveContainerScreen::isNumberText);
        field.setValue(texts.getOrDefault(key, start));
        // Every edit is stored in texts, so a rebuild keeps it, and re-runs refresh so Apply's
        // state follows validity.
        field.setResponder(text -> {
            texts.put(key, text);
            refresh();
        });
        fields.put(key, field);
        rules.put(key, rule);
        page.add(addRenderableWidget(field));
    }

    /** The controls take the client's copy's settings once the menu's data gives its position; the page follows. */
    @Override
    protected void containerTick() {
        super.containerTick();
        // The block entity may not be in the client's level at first, so this retries each tick
        // until it is. filled then stops later ticks from overwriting the player's edits.
        if (!filled && minecraft.level.getBlockEntity(menu.getBlockPos())
                instanceof FlightControlComputerBlockEntity computer) {
            filled = true;
            mode = computer.getMode();
            working = computer.working;
            debugTarget = computer.debugTargetIndex;
            applyForces = computer.debugApplyForces;
            dryRun = computer.workDryRun;
            considerGravity = computer.considerGravity;
            sonicBoom = computer.isSonicBoomEnabled();
            priority = computer.getAllocationPriority();
            airframe = computer.getAirframeMode();
            texts.put("sonic_boom_speed", String.valueOf(computer.getSonicBoomSpeedThreshold()));
            texts.put("sonic_boom_volume", String.valueOf(computer.getSonicBoomVolumeMultiplier()));
            texts.put("solver_iterations", String.valueOf(computer.getSolverIterations()));
            // true gives the takeoff height and false the approach height, matching the flags
            // apply sends.
            texts.put("takeoff_height", String.valueOf(computer.getFixedWingFlightHeight(true)));
            texts.put("approach_height", String.valueOf(computer.getFixedWingFlightHeight(false)));
            texts.put(CRUISE, String.valueOf(computer.getFixedWingCruiseHeight()));
            texts.put("approach_distance", String.valueOf(computer.getFixedWingStabilizationDistance()));
            // false gives acceleration and true braking, matching the flags apply sends.
            texts.put("acceleration", String.valueOf(computer.getFixedWingAxialDemand(false)));
            texts.put("braking", String.valueOf(computer.getFixedWingAxialDemand(true)));
            texts.put("glide_angle", String.valueOf(computer.getFixedWingGlideDegrees()));
            texts.put("landing_pitch", String.valueOf(computer.getFixedWingLandingPitchDegrees()));
            texts.put("climb_angle", String.valueOf(computer.getFixedWingClimbDegrees()));
            // Formatted with the passed count over the number of debug targets, e.g. 3 passed of
            // 4.
            selfTests = computer.allTestsRan ? Component.translatable(key("self_tests"), computer.selfTestsPassed,
                    FlightControlComputerBlockEntity.DEBUG_UNIT_TARGETS.length) : null;
            // Boxes read texts only when init builds them, so the copied values need this rebuild
            // to show.
            relayout();
        }
        // Runs every tick so page visibility follows the menu's fixed-wing flag as the server
        // changes it.
        refresh();
    }

    private void refresh() {
        labels.forEach((button, label) -> button.setMessage(label.get()));
        boolean wing = menu.isFixedWingPageActive();
        mainPage.forEach(widget -> widget.visible = !wing);
        wingPage.forEach(widget -> widget.visible = wing);
        // The AFN button is hidden on the fixed-wing page and whenever the AFN platform hook
        // reports no install.
        afnButton.visible = !wing && PlatformHooks.isAfnInstalled();
        // Every field on both pages counts, visible or not, so an invalid value on the hidden page
        // also disables Apply.
        applyButton.active = fields.entrySet().stream()
                .allMatch(entry -> rules.get(entry.getKey()).test(entry.getValue().getValue()));
    }

    private void pageRequest(boolean active) {
        PacketDistributor.sendToServer(
                new RequestFccFixedWingPagePayload(menu.containerId, menu.getBlockPos(), active));
    }

    /**
     * The parses below run only from the Apply button, which is active only while every field's
     * rule passes.
     */
    private void apply() {
        BlockPos pos = menu.getBlockPos();
        PacketDistributor.sendToServer(new SetFlightComputerModePayload(pos, mode, debugTarget, applyForces, dryRun,
                considerGravity, working, runAllTests, sonicBoom, decimal("sonic_boom_speed"),
                decimal("sonic_boom_volume")));
        // Each setting travels in its own payload, in this order, and the screen closes without
        // waiting for any reply.
        PacketDistributor.sendToServer(new SetFccAllocationPriorityPayload(pos, priority.ordinal()));
        PacketDistributor.sendToServer(new SetFccSolverIterationsPayload(pos, whole("solver_iterations")));
        PacketDistributor.sendToServer(new SetFccFlightHeightPayload(pos, true, whole("takeoff_height")));
        PacketDistributor.sendToServer(new SetFccFlightHeightPayload(pos, false, whole("approach_height")));
        PacketDistributor.sendToServer(new SetFccCruiseHeightPayload(pos, whole(CRUISE)));
        PacketDistributor.sendToServer(new SetFccApproachDistancePayload(pos, whole("approach_distance")));
        // The axial-demand payloads also carry the container id; false marks acceleration and true
        // marks braking.
        PacketDistributor.sendToServer(
                new SetFccAxialDemandPayload(menu.containerId, pos, false, whole("acceleration")));
        PacketDistributor.sendToServer(new SetFccAxialDemandPayload(menu.containerId, pos, true, whole("braking")));
        PacketDistributor.sendToServer(new SetFccGlideAnglePayload(pos, whole("glide_angle")));
        PacketDistributor.sendToServer(new SetFccLandingPitchPayload(pos, whole("landing_pitch")));
        PacketDistributor.sendToServer(new SetFccClimbAnglePayload(pos, whole("climb_angle")));
        onClose();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        super.renderLabels(graphics, mouseX, mouseY);
        // The self-test line appears only on the main page, at y 150 below the last row of fields.
        if (selfTests != null && !menu.isFixedWingPageActive()) {
            graphics.drawString(font, selfTests, 10, 150, 0x404040, false);
        }
        fields.forEach((key, field) -> {
            if (field.visible) {
                // Each label sits 10 pixels above its field, converted to panel coordinates, and
                // turns red while its rule fails so the player sees what blocks Apply.
                drawFittedLabel(graphics, text(key), field.getX() - leftPos, field.getY() - topPos - 10,
                        field.getWidth(), rules.get(key).test(field.getValue()) ? 0x404040 : 0xA02020);
            }
        });
    }

    private double decimal(String key) {
        return Double.parseDouble(fields.get(key).getValue());
    }

    private int whole(String key) {
        return Integer.parseInt(fields.get(key).getValue());
    }

    /**
     * The pattern match fails on anything parseWhole returns other than an Integer, so the
     * validator only ever sees parsed numbers.
     */
    private static Predicate<String> whole(IntPredicate valid) {
        return text -> parseWhole(text) instanceof Integer value && valid.test(value);
    }

    private static Component text(String suffix) {
        return Component.translatable(key(suffix));
    }

    private static String key(String suffix) {
        return "screen.create_flight_control.flight_control_computer." + suffix;
    }
}
