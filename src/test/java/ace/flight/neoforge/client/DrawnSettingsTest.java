/*
 * Opens the flight mod's configuration screens on a shared FlightHost, types and clicks settings
 * into them as a player would, then checks what the client draws. The static host, level, player
 * and client are fetched once in boot and shared by every test. The helpers place blocks, some on
 * an assembled body with mass, and find a visible edit box by its message. The draw helper runs a
 * block entity's registered renderer into one recorder per render type, and extent reduces a HUD
 * frame's fills of one colour to their bounding box.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.platform.PlatformHooks;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.FoliageColor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the view settings draw, from the start in the stand-in host: the mouse-flight HUD, the devices, the sails. */
class DrawnSettingsTest {
    /**
     * Translation-key prefixes; the ScreenTests helpers and field find widgets by these keys as
     * their messages, so a renamed key breaks the lookup here.
     */
    private static final String SCREEN = "screen.create_flight_control.";
    private static final String MOUSE = SCREEN + "mouse_flight_controller.";
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Minecraft client;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
        client = Minecraft.getInstance();
    }

    @AfterAll
    static void leave() {
        // Tests move the player next to their blocks, so the player is returned to the origin for
        // whatever runs after this class.
        player.setPos(Vec3.ZERO);
    }

    private static BlockState block(String name) {
        return BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name))
                .defaultBlockState();
    }

    /** The block at (4, 4, 4) of the body's plot, weighed. */
    private static BlockPos onABody(ServerSubLevel body, String name) {
        // The block goes at (4, 4, 4) from the plot's centre block, so it lies inside the body's
        // plot.
        BlockPos pos = body.getPlot().getCenterBlock().offset(4, 4, 4);
        // Flag 3 is Minecraft's notify-neighbours plus send-to-clients update.
        level.setBlock(pos, block(name), 3);
        // The state is read back from the level, so the mass of 10.0 is recorded for the block
        // actually placed.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(pos), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        return pos;
    }

    /** A body Sable holds apart from its plot. */
    private static ServerSubLevel body() {
        // Assembled around (0.5, 128.5, 0.5), the centre of the block at (0, 128, 0).
        return ScreenTests.assemble(level, new Vec3(0.5, 128.5, 0.5));
    }

    /**
     * Only visible boxes match, so a hidden box with the same message is never the one typed into;
     * orElseThrow fails the test when no box matches.
     */
    private static EditBox field(Screen screen, String message) {
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast)
                .filter(field -> field.visible && field.getMessage().getString().equals(message))
                .findFirst().orElseThrow();
    }

    /** What the client's registered renderer draws of the client's copy of the block entity, by render type. */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> Map<RenderType, ThrusterFlameTest.Recorder> draw(BlockEntityType<?> type,
            BlockPos pos) {
        // The provider map is keyed by type only, so the unchecked cast trusts that the type's
        // provider renders T; each call creates a fresh renderer.
        BlockEntityRenderer<T> renderer = ((BlockEntityRendererProvider<T>) host.blockEntityRenderers().get(type))
                .create(new BlockEntityRendererProvider.Context());
        Map<RenderType, ThrusterFlameTest.Recorder> buffers = new HashMap<>();
        // Partial tick 0, an identity pose and full-bright packed light 0xF000F0. Each render type
        // the renderer asks for gets its own Recorder, created on first request, so the map's keys
        // are exactly the types it drew into.
        renderer.render((T) client.level.getBlockEntity(pos), 0.0F, new PoseStack(),
                renderType -> buffers.computeIfAbsent(renderType, key -> new ThrusterFlameTest.Recorder()),
                0xF000F0, 0);
        return buffers;
    }

    @Test
    void aSeatedPilotsHudDrawsTheReticlesInTheColoursAndOffsetsTypedOnTheControllersScreen() {
        MouseFlightControllerBlockEntity controller = ScreenTests.mouseFlight(body().getPlot().getCenterBlock()
                .offset(4, 4, 4));
        BlockPos pos = controller.getBlockPos();
        // Uses the first of the levers placed two blocks west and two up, which toggles mouse
        // control on so a seated pilot gets the HUD.
        ScreenTests.use(ScreenTests.levers(pos.offset(-2, 2, 0), controller, "toggle_mouse_control")[0]);

        // The crosshair 16 blocks ahead, the target circle a quarter of the screen down, orange and cyan; a bank past
        // its limit, and a pitch speed the redstone limit follows.
        MouseFlightControllerScreen screen = ScreenTests.open(pos, MouseFlightControllerScreen.class);
        AbstractWidget distance = ScreenTests.widget(screen, MOUSE + "crosshair_distance");
        // Presses the slider at the fraction 16/1024 of a track inset 4 px on each side, with the
        // slider taken as running 0 to 1024. A 208 px wide slider, for example, is pressed 4 + 200
        // × 16 / 1024 = 7.125 px from its left edge.
        double along = distance.getX() + 4 + (distance.getWidth() - 8) * 16.0 / 1024.0;
        // Press and release at the same point set the value without a drag.
        screen.mouseClicked(along, distance.getY() + 1, 0);
        screen.mouseReleased(along, distance.getY() + 1, 0);
        // 500 is past the bank limit; the assertion after apply expects it stored as 180.
        ScreenTests.type(screen, MOUSE + "max_bank", "500");
        ScreenTests.type(screen, MOUSE + "max_pitch_speed", "0.5");
        // The target offset and colour buttons sit on the view tab, so the tab is switched first.
        ScreenTests.click(screen, MOUSE + "tab.view");
        ScreenTests.type(screen, field(screen, MOUSE + "mouse_target_y_offset"), "25");
        // Each colour button opens a page with its own color_hex box; gui.back returns to the view
        // tab before the next colour is set.
        ScreenTests.click(screen, MOUSE + "target_color.button");
        ScreenTests.type(screen, field(screen, MOUSE + "color_hex"), "#FF8000");
        ScreenTests.click(screen, "gui.back");
        ScreenTests.click(screen, MOUSE + "aircraft_color.button");
        ScreenTests.type(screen, field(screen, MOUSE + "color_hex"), "#00FFFF");
        ScreenTests.click(screen, "gui.back");
        // Nothing reaches the controller until apply, so the assertion below checks the stored
        // values, not the screen's fields.
        ScreenTests.click(screen, SCREEN + "common.apply");
        assertEquals(List.of(180.0, 0.5), List.of(controller.maxBankDegrees, controller.redstoneMaxPitchVelocity));

        // The pilot sits on the seat, eyes 1.62 above its centre, looking north along the nose.
        ScreenTests.sit(pos.offset(0, 0, 2), 180.0F);
        // One tick lets the client see the pilot seated before mouse flight is checked.
        ScreenTests.tick(1);
        assertTrue(MouseFlightControllerClient.isActive());

        GuiGraphics frame = new GuiGraphics();
        client.gui.render(frame, runsNormally -> 0.0F);
        // The pilot is unseated before the assertions, so a failing assertion doesn't leave the
        // shared player seated for the other tests.
        ScreenTests.getOff();

        // 640 x 360 at a 70 degree field of view: the aim (the view) is the centre, moved down by 0.25 x 360. The
        // circle is 29 px at 1440, so 7 here. The crosshair's point is 2 + 16 ahead and 1.62 below the eyes.
        int[] circle = extent(frame, 0xFFFF8000);
        // The target circle's centre is (320, 180 + 0.25 × 360) = (320, 270), and half its drawn
        // width is the radius of 7.
        assertEquals(List.of(320, 270, 7), List.of((circle[0] + circle[2]) / 2, (circle[1] + circle[3]) / 2,
                (circle[2] - circle[0]) / 2));
        // Projection of a point 18 ahead and 1.62 below the eyes: 1.62 / 18 = 0.09, scaled by the
        // half height 180 over tan(35°) ≈ 0.700 gives about 23.1, so 23 px. The crosshair is
        // therefore expected at (320, 203).
        int below = (int) Math.round(1.62 / 18.0 * 180.0 / Math.tan(Math.toRadians(35.0)));
        int[] crosshair = extent(frame, 0xFF00FFFF);
        assertEquals(List.of(320, 180 + below), List.of((crosshair[0] + crosshair[2]) / 2,
                (crosshair[1] + crosshair[3]) / 2));
    }

    /** The pixels filled in the colour: min x, min y, max x, max y (inclusive). */
    private static int[] extent(GuiGraphics frame, int argb) {
        // The colour must match exactly, alpha included, and no fill in it fails the assertion.
        List<GuiGraphics.Fill> fills = frame.drawnFills().stream().filter(fill -> fill.argb() == argb).toList();
        assertFalse(fills.isEmpty(), "nothing drawn in " + Integer.toHexString(argb));
        // A fill's max x and max y are exclusive, hence the minus 1 for an inclusive extent; a
        // single fill from (0, 0) to (3, 3) gives {0, 0, 2, 2}.
        return new int[]{fills.stream().mapToInt(GuiGraphics.Fill::minX).min().orElseThrow(),
                fills.stream().mapToInt(GuiGraphics.Fill::minY).min().orElseThrow(),
                fills.stream().mapToInt(GuiGraphics.Fill::maxX).max().orElseThrow() - 1,
                fills.stream().mapToInt(GuiGraphics.Fill::maxY).max().orElseThrow() - 1};
    }

    @Test
    void theProjectorAndTheDisplayDrawWhereTheirScreensPutThem() {
        // A projector and a display on a body, which turns 30 degrees about z once they are set.
        ServerSubLevel body = body();
        BlockPos projector = onABody(body, "hud_projector");
        // The display sits two blocks east of the projector; unlike the projector, it is placed
        // without adding mass.
        BlockPos display = projector.offset(2, 0, 0);
        level.setBlock(display, block("attitude_display"), 3);
        // Puts the player at the projector's world position, so the uses below reach the blocks.
        player.setPos(ScreenTests.inWorld(projector));

        ScreenTests.use(projector);
        Screen screen = client.screen;
        ScreenTests.click(screen, SCREEN + "hud_projector.forward.north");
        ScreenTests.type(screen, SCREEN + "hud_projector.projection_height", "2");
        ScreenTests.type(screen, SCREEN + "hud_projector.projection_depth", "5");
        ScreenTests.type(screen, SCREEN + "hud_projector.hud_scale", "2");
        ScreenTests.click(screen, SCREEN + "common.apply");
        ScreenTests.use(display);
        screen = client.screen;
        ScreenTests.click(screen, SCREEN + "attitude_display.show_axes.on");
        ScreenTests.type(screen, SCREEN + "attitude_display.display_height", "2");
        ScreenTests.type(screen, SCREEN + "attitude_display.display_scale", "1.5");
        ScreenTests.type(screen, SCREEN + "attitude_display.ground_plane_height", "-1");
        ScreenTests.click(screen, SCREEN + "common.apply");
        // The body turns only after both screens have applied, so the projector and display
        // settings are kept and the ground plane's levelling is tested against a tilted body.
        body.logicalPose().orientation().rotationZ(Math.toRadians(30.0));
        // One tick carries the settings and the new pose to the client copies that draw reads.
        ScreenTests.tick(1);

        // The panel stands 5 ahead along east and 2 up, facing back, twice a block wide.
        ThrusterFlameTest.Recorder panel = draw(PlatformHooks.HUD_PROJECTOR_BE_TYPE, projector)
                .get(FlightRenderTypes.HUD_PROJECTOR);
        // Vertices are in block-local space because draw starts from an identity pose.
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;
        for (float[] vertex : panel.positions) {
            // Every panel vertex lies in the plane x = 0.5 + 5 and within 2 × 0.36 of y = 0.5 + 2.
            // The z range stays within the block centre ± 1 (scale 2) and spans more than 1.5, so
            // the panel really is about two blocks wide.
            assertEquals(5.5, vertex[0], 1.0e-4);
            assertEquals(2.5, vertex[1], 2 * 0.36);
            minZ = Math.min(minZ, vertex[2]);
            maxZ = Math.max(maxZ, vertex[2]);
        }
        assertTrue(minZ >= 0.5 - 1.0 - 1.0e-4 && maxZ <= 0.5 + 1.0 + 1.0e-4 && maxZ - minZ > 1.5, minZ + " " + maxZ);

        // The model 2 up at 1.5 times; its ground plane 1 model unit below it and level in the world; no axes.
        ThrusterFlameTest.Recorder model = draw(PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE, display)
                .get(FlightRenderTypes.HUD_PROJECTOR);
        // The attitude is copied, so transforming with it leaves the body's pose untouched.
        Quaterniond attitude = new Quaterniond(body.logicalPose().orientation());
        int ground = 0;
        for (int i = 0; i < model.positions.size(); i++) {
            float[] vertex = model.positions.get(i);
            // Vertices relative to the model centre at (0.5, 2.5, 0.5), divided by the 1.5 scale
            // to get model units.
            Vector3d fromCenter = new Vector3d(vertex[0] - 0.5, vertex[1] - 2.5, vertex[2] - 0.5).div(1.5);
            int color = model.colors.get(i);
            // Axes are switched off, so no vertex may carry any of the three axis colours.
            assertFalse(List.of(AttitudeDisplayRenderer.AXIS_COLORS[0], AttitudeDisplayRenderer.AXIS_COLORS[1],
                    AttitudeDisplayRenderer.AXIS_COLORS[2]).contains(color));
            if (color == AttitudeDisplayRenderer.GROUND_COLOR) {
                ground++;
                // A ground vertex rotated by the body's attitude must sit 1 model unit below the
                // centre in world terms, since the typed ground height is -1 and the plane is
                // drawn level in the world.
                assertEquals(-1.0, attitude.transform(fromCenter).y, 1.0e-4);
            } else {
                // Every vertex that isn't ground must lie within 0.45 model units of the centre.
                assertTrue(fromCenter.length() <= 0.45, "model vertex off the model: " + fromCenter);
            }
        }
        // Exactly four ground vertices: the plane is drawn as a single quad.
        assertEquals(4, ground);
    }

    @Test
    void aSailGivenAMaterialByUseDrawsItsQuadsAndIsTintedWithIt() {
        // Far from the other tests' positions, so the shared level's blocks don't collide.
        BlockPos stone = new BlockPos(-84000, 64, -84000);
        BlockPos leaves = stone.offset(2, 0, 0);
        level.setBlock(stone, block("copycat_integrated_sail_i"), 3);
        level.setBlock(leaves, block("copycat_integrated_sail_ii"), 3);
        player.setPos(Vec3.atCenterOf(stone));

        // Using a sail while holding a block gives it that block as its material.
        ScreenTests.hold(new ItemStack(Items.STONE));
        ScreenTests.use(stone);
        ScreenTests.hold(new ItemStack(Items.SPRUCE_LEAVES));
        ScreenTests.use(leaves);

        BlockState state = client.level.getBlockState(stone);
        // The north face's quads are built with the block entity's model data; every one must come
        // from the stone sprite.
        List<String> textures = client.getBlockRenderer().getBlockModel(state).getQuads(state, Direction.NORTH,
                RandomSource.create(), client.level.getBlockEntity(stone).getModelData(), null).stream()
                .map(quad -> quad.getSprite().contents().name().toString()).toList();
        assertEquals(List.of("minecraft:block/stone"), textures);
        // Spruce leaves are tinted with Minecraft's evergreen foliage colour, so a tint index 0
        // lookup on the leaves sail must return that colour.
        assertEquals(FoliageColor.getEvergreenColor(), client.getBlockColors().getColor(
                client.level.getBlockState(leaves),
                client.level, leaves, 0));
    }
}
