/*
 * Opens the mouse flight controller and smart vector thruster screens and works them through their
 * own click, type and slide helpers, which press at window coordinates scaled the way the screen
 * is drawn. Each test places a fresh block with place, which also moves the player beside it. It
 * then opens the screen, edits fields or sliders, presses Apply or Confirm and reads the block
 * entity's fields. Two tests shrink the GUI-scaled window so the screen scales itself down.
 * AfterEach closes the screen and restores 640 by 360, so every other test draws at scale 1.0.
 */
package ace.flight.neoforge.client;

import static ace.flight.neoforge.client.ScreenTests.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.widget.BrassPresetSlider;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The two controller screens, opened on their menus in the stand-in host's client and used as a player would. */
class ControllerScreensTest {
    private static final String MOUSE = "screen.create_flight_control.mouse_flight_controller.";
    private static final String THRUSTER = "screen.create_flight_control.smart_vector_thruster.";
    private static final String COMMON = "screen.create_flight_control.common.";
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;
    /**
     * Counts blocks placed without a position, so each one lands 8 blocks further along x than the
     * last.
     */
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterEach
    void closeAndRestoreTheWindow() {
        client.setScreen(null);
        client.getWindow().setGuiScaledSize(640, 360);
    }

    @AfterAll
    static void leave() {
        player.setPos(Vec3.ZERO);
    }

    private static BlockPos place(String block) {
        // Starting at -81000, the first block goes to x = -81000 and the second to -80992, keeping
        // each test's block apart from the others.
        return place(block, new BlockPos(-81000 + 8 * next++, 1, -81000));
    }

    private static BlockPos place(String block, BlockPos pos) {
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, block))
                .defaultBlockState(), 3);
        // The player is moved beside the block here, so the later open runs from there.
        player.setPos(ScreenTests.inWorld(pos));
        return pos;
    }

    /** The player uses the block with an empty hand, as a right click does. */
    private static <T extends Screen> T use(BlockPos pos, Class<T> type) {
        // No move happens here, because place has already put the player by the block.
        return ScreenTests.open(pos, type);
    }

    private static MouseFlightControllerScreen openMouseFlightScreen(MouseFlightControllerBlockEntity controller) {
        return use(controller.getBlockPos(), MouseFlightControllerScreen.class);
    }

    /** Presses and lets go at a point along the widget, in window coordinates drawn at the given scale. */
    private static void click(Screen screen, AbstractWidget widget, double along, double scale) {
        // A point in the screen's own coordinates is multiplied by scale. A widget at x 100 that
        // is 80 wide, clicked at 0.5 with scale 0.5, is pressed at (100 + 40) * 0.5 = 70.
        double x = (widget.getX() + along * widget.getWidth()) * scale;
        double y = (widget.getY() + widget.getHeight() / 2.0) * scale;
        // Button 0 is the left mouse button; the release follows at the same point, so the press
        // ends where it began.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Clicks into the field, selects all, deletes it and types the text. */
    private static void type(Screen screen, EditBox field, String text, double scale) {
        click(screen, field, 0.5, scale);
        // The first press carries modifier 2 and the second none. This order selects the text
        // before deleting it, so the typed text replaces the whole field instead of joining it.
        screen.keyPressed(65, 0, 2);
        screen.keyPressed(259, 0, 0);
        // Each character goes through charTyped, so the field's own filter decides what is kept,
        // as the refusal test relies on.
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
    }

    @Test
    void theMouseFlightScreenAppliesAnEditedGainToTheController() {
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(
                place("mouse_flight_controller"));
        MouseFlightControllerScreen screen = openMouseFlightScreen(controller);
        EditBox pitchP = (EditBox) widget(screen, MOUSE + "pitch_p");
        // 4.5 is the controller's gain before any edit; the refusal test checks that it survives
        // refused input.
        assertEquals("4.5", pitchP.getValue(), "the field shows the controller's gain");

        type(screen, pitchP, "6.5", 1.0);
        click(screen, widget(screen, COMMON + "apply"), 0.5, 1.0);
        // Exact equality holds because the typed 6.5 parses to that same double.
        assertEquals(6.5, controller.pitchKp);
        assertNull(client.screen, "applying closes the screen");
    }

    @Test
    void theViewPageAppliesTheCameraOffsetAndAReticleColourPickedByHex() {
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(
                place("mouse_flight_controller"));
        MouseFlightControllerScreen screen = openMouseFlightScreen(controller);
        // The view tab swaps the page's widgets, so the camera field is looked up only after this
        // click, by its message among the EditBoxes.
        click(screen, widget(screen, MOUSE + "tab.view"), 0.5, 1.0);
        EditBox camera = screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .filter(field -> field.getMessage().getString().equals(MOUSE + "camera_center_y_offset"))
                .findFirst().orElseThrow();
        type(screen, camera, "2.5", 1.0);
        // The colour button opens the page with the hex field; gui.back returns from it before
        // Apply is pressed.
        click(screen, widget(screen, MOUSE + "target_color.button"), 0.5, 1.0);
        type(screen, (EditBox) widget(screen, MOUSE + "color_hex"), "#00FF00", 1.0);
        click(screen, widget(screen, "gui.back"), 0.5, 1.0);
        click(screen, widget(screen, COMMON + "apply"), 0.5, 1.0);
        assertEquals(2.5, controller.sableCameraCenterYOffset, 1.0e-9);
        // The text #00FF00 arrives as the int 0x00FF00, with no alpha bits set.
        assertEquals(0x00FF00, controller.targetReticleColor);
    }

    @Test
    void theMouseFlightScreenRefusesAnEmptyOrNonNumericField() {
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(
                place("mouse_flight_controller"));
        MouseFlightControllerScreen screen = openMouseFlightScreen(controller);
        EditBox pitchP = (EditBox) widget(screen, MOUSE + "pitch_p");
        AbstractWidget apply = widget(screen, COMMON + "apply");

        type(screen, pitchP, "abc", 1.0);
        // The field drops letters and is left empty, and Apply refuses an empty field.
        assertEquals("", pitchP.getValue(), "letters cannot be typed");
        assertFalse(apply.active);
        click(screen, apply, 0.5, 1.0);
        // Clicking an inactive Apply does nothing, so the same screen stays open.
        assertSame(screen, client.screen, "nothing was sent");

        // 1e999 passes the filter as text but parses to infinity as a double, so Apply stays
        // inactive and the gain stays 4.5.
        type(screen, pitchP, "1e999", 1.0);
        assertEquals("1e999", pitchP.getValue());
        assertFalse(apply.active, "a number beyond the doubles is refused");
        click(screen, apply, 0.5, 1.0);
        assertEquals(4.5, controller.pitchKp);

        type(screen, pitchP, "5", 1.0);
        // A plain 5 makes Apply active again, so the refusal followed the field's text.
        assertTrue(apply.active);
    }

    @Test
    void aWindowTooSmallForTheScreenScalesItAndMapsClicksBack() {
        // The window is smaller than the layout, so the screen draws scaled and maps clicks back
        // by the same factor.
        client.getWindow().setGuiScaledSize(320, 240);
        MouseFlightControllerBlockEntity controller = (MouseFlightControllerBlockEntity) level.getBlockEntity(
                place("mouse_flight_controller"));
        MouseFlightControllerScreen screen = openMouseFlightScreen(controller);
        // The 360 x 334 layout fits 320 x 240 less a 4-pixel margin.
        double scale = Math.min((320 - 8) / 360.0, (240 - 8) / 334.0);

        type(screen, (EditBox) widget(screen, MOUSE + "yaw_p"), "3.25", scale);
        click(screen, widget(screen, COMMON + "apply"), 0.5, scale);
        assertEquals(3.25, controller.yawKp);
    }

    /** Clicks the slider showing the message where it sets that fraction of its range. */
    private static void slide(Screen screen, String message, double fraction, double scale) {
        AbstractWidget slider = widget(screen, message);
        // The track is inset 4 pixels at each end, so fraction f lands at 4 + f * (width - 8). For
        // a slider 200 wide, f = 0.625 gives 124, or 0.62 of its width.
        click(screen, slider, (4 + fraction * (slider.getWidth() - 8)) / slider.getWidth(), scale);
    }

    @Test
    void theThrusterScreenOnAClusterMemberSetsTheClusterWhichFiredByThePlayerPushesItsBodyAndASmallOnesIdleAngles() {
        // Four engines in a cluster on a body with no computer, weighing 100 at the cluster's controller; the player
        // gives each its nozzle and opens the screen on a member.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
        // Four thrusters at dx and dz of 0 and -1 form a 2 by 2 square whose corner at the plot's
        // centre is the cluster's controller.
        BlockPos controllerPos = body.getPlot().getCenterBlock();
        for (int dx = 0; dx >= -1; dx--) {
            for (int dz = 0; dz >= -1; dz--) {
                place("smart_vector_thruster", controllerPos.offset(dx, 0, dz));
            }
        }
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(controllerPos), controllerPos, 100.0,
                new Vec3(1.0, 1.0, 1.0));
        // The member is the corner opposite the controller, so the settings must reach across the
        // cluster to be read back at controllerPos.
        BlockPos member = controllerPos.offset(-1, 0, -1);
        // Four uses with the nozzle item, one for each engine, are all made on the member block.
        for (int part = 0; part < 4; part++) {
            ScreenTests.use(member, new ItemStack(PlatformHooks.SMART_VECTOR_THRUSTER_NOZZLE_ITEM));
        }
        // The hand is emptied so the next use opens the screen.
        ScreenTests.hold(ItemStack.EMPTY);
        SmartVectorThrusterScreen screen = use(member, SmartVectorThrusterScreen.class);

        click(screen, widget(screen, THRUSTER + "flame_mode.particle"), 0.5, 1.0);
        // Half way along the 0..3 slider.
        click(screen, widget(screen, THRUSTER + "flame_length_mult"), 0.5, 1.0);
        // 25 of 0..40 degrees, 360 of 30..720 degrees a second, 2 of 0..5 and three quarters of the thrust.
        slide(screen, THRUSTER + "half_angle", 25 / 40.0, 1.0);
        // 30 + 330 = 360 degrees a second, within the 690-wide range from 30 to 720.
        slide(screen, THRUSTER + "nozzle_rotation_speed", 330 / 690.0, 1.0);
        slide(screen, THRUSTER + "sound_volume", 0.4, 1.0);
        slide(screen, THRUSTER + "thrust_limit", 0.75, 1.0);
        // A short click on the mode selector steps from smart to player.
        BrassPresetSlider mode = screen.children().stream().filter(BrassPresetSlider.class::isInstance)
                .map(BrassPresetSlider.class::cast).findFirst().orElseThrow();
        click(screen, mode, 0.5, 1.0);
        // The button reads off, so the click turns default-enabled on, which gives the true at the
        // end of the list below.
        click(screen, widget(screen, THRUSTER + "default_enabled.off"), 0.5, 1.0);
        click(screen, widget(screen, COMMON + "confirm"), 0.5, 1.0);

        SmartVectorThrusterBlockEntity controller = (SmartVectorThrusterBlockEntity) level.getBlockEntity(
                controllerPos);
        // These are read at the controller, not the member. 1 is the particle flame mode and 1.5
        // is half of 0..3. Float fields are compared with float literals, since List equality does
        // not match a Float with a Double.
        assertEquals(List.of(1, 1.5F, 25.0F, 360, 2.0F, 0.75F, ActuatorControlMode.PLAYER, true),
                List.of(controller.flameMode, controller.flameLengthMultiplier, controller.halfAngleDeg,
                        controller.nozzleRotationSpeedDegPerSec, controller.soundVolumeScale,
                        controller.getThrustLimitMultiplierForDisplay(), controller.getControlMode(),
                        controller.defaultEnabled));
        assertNull(client.screen);
        // One step of the four engines' 6000 N, limited to three quarters, against their upward nozzles.
        ScreenTests.tick(1);
        // 0.75 * 4 * 6000 N = 18000 N on a mass of 100 gives 180 m/s²; over the 0.05 s step that
        // is 9.0 m/s downward in one tick.
        assertEquals(-0.75 * 4 * 6000.0 / 100.0 * 0.05, RigidBodyHandle.of(body).getLinearVelocity(new Vector3d()).y,
                1.0e-9);
        // Removing the body keeps its engines out of the ticks that follow.
        SubLevelContainer.getContainer(level).removeSubLevel(body, SubLevelRemovalReason.REMOVED);

        // A small thruster's screen sets its idle angles: yaw 45 of -180..180 degrees, pitch -30 of -90..90.
        BlockPos small = place("small_smart_vector_thruster");
        screen = use(small, SmartVectorThrusterScreen.class);
        // -180 + 225 = 45 degrees of yaw, and below, -90 + 60 = -30 degrees of pitch.
        slide(screen, THRUSTER + "small_idle_yaw", 225 / 360.0, 1.0);
        slide(screen, THRUSTER + "small_idle_pitch", 60 / 180.0, 1.0);
        click(screen, widget(screen, COMMON + "confirm"), 0.5, 1.0);
        SmartVectorThrusterBlockEntity idle = (SmartVectorThrusterBlockEntity) level.getBlockEntity(small);
        assertEquals(List.of(45.0F, -30.0F), List.of(idle.smallIdleYawDeg, idle.smallIdlePitchDeg));
    }

    @Test
    void theSmallThrustersTallerScreenIsLaidOutAgainToFitASmallWindow() {
        client.getWindow().setGuiScaledSize(480, 270);
        // A fixed position well apart from the spaced positions place hands out.
        SmartVectorThrusterScreen screen = use(place("small_smart_vector_thruster", new BlockPos(-124000, 1, -124008)),
                SmartVectorThrusterScreen.class);
        // The menu data shows the idle-angle rows: 304 high, scaled to fit 270 less the margin, from the next frame.
        screen.render(new GuiGraphics(), 0, 0, 0.0F);
        // (270 - 8) / 304 is about 0.862.
        double scale = (270 - 8) / 304.0;
        AbstractWidget confirm = widget(screen, COMMON + "confirm");
        // The Confirm button's scaled bottom must lie within the 270-pixel height for the click
        // below to land on it.
        assertTrue((confirm.getY() + confirm.getHeight()) * scale <= 270, "Confirm lies inside the window");
        click(screen, confirm, 0.5, scale);
        assertNull(client.screen);
    }
}
