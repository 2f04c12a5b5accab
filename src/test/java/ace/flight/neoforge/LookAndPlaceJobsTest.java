/*
 * Places blocks and reads goggle text through the client's own input path. The server player is
 * moved, one tick later the client player's eye position is read and its yaw and pitch are set to
 * face a target, and then a use-item call or a HUD render is driven as real input would. One test
 * checks that a smart vector thruster placed beside a chunk border puts its extension block in the
 * neighbouring chunk, and that a placement whose first cell would enter the ground is refused and
 * shows no block on the client. Another checks that goggles add the controller's lines to the HUD.
 * leave() empties the hand and returns the player to the origin.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.platform.PlatformHooks;

import com.simibubi.create.AllItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A player places blocks looking at them and reads them through goggles, from the start in the stand-in host. */
class LookAndPlaceJobsTest {
    /**
     * The client singleton, whose player, gameMode, level and gui stand in for a player's own view
     * and input.
     */
    private static final Minecraft CLIENT = Minecraft.getInstance();

    @AfterEach
    void leave() throws Exception {
        ScreenTests.hold(ItemStack.EMPTY);
        FlightHost.shared().player().setPos(Vec3.ZERO);
    }

    /** The player stands at pos, and looks at the target from its eyes after the next tick. */
    private static void standAndLookAt(Vec3 pos, BlockPos target) throws Exception {
        FlightHost.shared().player().setPos(pos);
        // The tick lets the client player take on the server's new position before its eye
        // position is read; without it the angles would be aimed from the old spot.
        ScreenTests.tick(1);
        Vec3 eye = CLIENT.player.getEyePosition();
        double dx = target.getX() + 0.5 - eye.x;
        double dy = target.getY() + 0.5 - eye.y;
        double dz = target.getZ() + 0.5 - eye.z;
        // In Minecraft, yaw 0 faces +Z and yaw 90 faces -X. A target due west (dx -1, dz 0) gives
        // atan2(1, 0), which is 90 degrees.
        CLIENT.player.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Positive pitch looks down. A target below the eye gives a negative dy and so a positive
        // pitch, and the horizontal distance keeps the angle true at any heading.
        CLIENT.player.setXRot((float) Math.toDegrees(Math.atan2(-dy, Math.sqrt(dx * dx + dz * dz))));
    }

    private static void clickTop(BlockPos pos) {
        // A right-click with the main hand on the block's top face, aimed at its centre, just as
        // gameMode sends it from a real click.
        CLIENT.gameMode.useItemOn(CLIENT.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    @Test
    void anEngineOnAChunkBorderTakesItsCellsAndOneTheGroundBlocksLeavesNoBlock() throws Exception {
        ServerLevel level = FlightHost.shared().level();
        // Since 160000 is a multiple of 16, x -160000 is the westmost column of its chunk, and x
        // -160001 lies in the next chunk to the west.
        BlockPos ground = new BlockPos(-160000, 69, -160008);
        level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(ground.offset(0, 0, 4), Blocks.STONE.defaultBlockState(), 3);
        // Two thrusters are held, one for each placement attempt.
        ScreenTests.hold(new ItemStack(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_ITEM.get(), 2));

        // Looking west, the engine faces east; its first cell lies west, in the next chunk.
        standAndLookAt(new Vec3(-159996.5, 70, -160007.5), ground);
        clickTop(ground);
        // The engine itself sits on top of the ground block and has full collision.
        assertTrue(level.getBlockState(ground.offset(0, 1, 0)).getValue(SmartVectorThrusterBlock.FULL_COLLISION));
        // Its extension cell, at x -160001, lies across the chunk border.
        assertSame(PlatformHooks.SMART_VECTOR_ENGINE_EXTENSION_BLOCK,
                level.getBlockState(ground.offset(-1, 1, 0)).getBlock());

        // Looking down, the engine would face up with its first cell in the ground: the server refuses it.
        standAndLookAt(new Vec3(-159999.5, 72, -160003.5), ground.offset(0, 0, 4));
        clickTop(ground.offset(0, 0, 4));
        // The client level is checked rather than the server's, so the client's own guess at the
        // placement must be undone after the server refuses it.
        assertTrue(CLIENT.level.getBlockState(ground.offset(0, 1, 4)).isAir(), "the client shows no engine");
    }

    @Test
    void aPlayerWearingGogglesReadsTheControllerItLooksAt() throws Exception {
        BlockPos pos = new BlockPos(-160100, 70, -160100);
        ServerLevel level = FlightHost.shared().level();
        // Placing the controller directly skips any item placement, so only the goggles decide
        // whether lines are drawn.
        level.setBlock(pos, FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState(), 3);
        // The player stands two blocks south of the controller, at the same height, and looks
        // north at it.
        standAndLookAt(new Vec3(-160099.5, 70, -160097.5), pos);
        // The extra tick lets the HUD pick up the block now being looked at.
        ScreenTests.tick(1);
        assertEquals(List.of(), frame(), "no goggles, no lines");

        ScreenTests.hold(AllItems.GOGGLES.asStack());
        // The goggles are used from the main hand, then a tick lets the HUD pick up the change.
        ScreenTests.useInAir();
        ScreenTests.tick(1);
        List<String> lines = frame();
        // The drawn text comes back as translation keys, so the assertions match keys, and the
        // block's name comes first.
        assertEquals("block.create_flight_control.mouse_flight_controller", lines.getFirst());
        assertTrue(lines.contains("goggle.create_flight_control.mouse_flight_controller.seat_unbound"),
                lines.toString());
    }

    /** The text of one frame of the HUD, as the game draws it. */
    private static List<String> frame() {
        // A fresh GuiGraphics collects every string the gui draws, and partial tick 0 renders the
        // frame as it stands.
        GuiGraphics graphics = new GuiGraphics();
        CLIENT.gui.render(graphics, partialTick -> 0.0F);
        return graphics.drawnText();
    }
}
