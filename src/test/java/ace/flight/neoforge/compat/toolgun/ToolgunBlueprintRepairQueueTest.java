/*
 * Checks that ToolgunBlueprintRepairQueue re-resolves controller links left by a pasted blueprint
 * on server ticks. A link to a computer that does not exist yet is kept, and joined once the
 * computer is placed. A link into a loaded chunk with no computer is cleared. The queue is
 * registered once before the tests; each test places a controller, enqueues it and ticks the
 * shared server.
 */
package ace.flight.neoforge.compat.toolgun;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.host.FlightHost;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Links a toolgun blueprint pasted, repaired once their computers load. The start registers the
 * queue only when the toolgun mixins apply, which the stand-in host has none of, so it is
 * registered here as the start would.
 */
class ToolgunBlueprintRepairQueueTest {
    private static FlightHost host;
    private static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        ToolgunBlueprintRepairQueue.register();
    }

    /**
     * Places an attitude hold controller, points it at computerPos and queues its position, which
     * is the state a paste leaves. The link is set before enqueueing so that the next tick sees
     * it.
     */
    private static AttitudeHoldBlockEntity pastedController(BlockPos pos, BlockPos computerPos) {
        AttitudeHoldBlockEntity hold = new AttitudeHoldBlockEntity(null, pos, Blocks.AIR.defaultBlockState());
        level.setBlockEntity(hold);
        hold.setLinkedComputer(pos, computerPos);
        ToolgunBlueprintRepairQueue.enqueue(level, pos);
        return hold;
    }

    @Test
    void aPastedControllerJoinsItsComputerOnceTheComputerLoads() {
        // The first tick leaves the link untouched. Unlike the second test, nothing here loads the
        // computer's chunk beforehand.
        BlockPos computerPos = new BlockPos(80000, 1, 80000);
        BlockPos pos = new BlockPos(79990, 1, 79990);
        AttitudeHoldBlockEntity hold = pastedController(pos, computerPos);
        host.server().tickServer();
        assertEquals(computerPos, hold.getLinkedComputerPos());

        level.setBlock(computerPos, BuiltInRegistries.BLOCK.get(
                ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "flight_control_computer"))
                .defaultBlockState(), 3);
        FlightControlComputerBlockEntity computer =
                (FlightControlComputerBlockEntity) level.getBlockEntity(computerPos);
        // Placing the computer alone does not list the controller (index 0). Only the next tick's
        // repair gives it index 1, and the link is kept.
        assertEquals(0, computer.getControllerIndex(pos));
        host.server().tickServer();
        assertEquals(1, computer.getControllerIndex(pos));
        assertEquals(computerPos, hold.getLinkedComputerPos());
    }

    @Test
    void aLinkToALoadedPlaceWithNoComputerIsCleared() {
        BlockPos computerPos = new BlockPos(81000, 1, 81000);
        // Loading the chunk first makes the empty position checkable, so a single tick clears the
        // link.
        level.getChunkAt(computerPos);
        AttitudeHoldBlockEntity hold = pastedController(new BlockPos(81004, 1, 81000), computerPos);
        host.server().tickServer();
        assertNull(hold.getLinkedComputerPos());
    }
}
