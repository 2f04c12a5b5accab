/*
 * Tests ActuatorLinkOwner.maintain on a stub computer and a stub flap placed in a newly built
 * ServerLevel. The computer answers whether it holds a flap from a set the test edits, and the
 * flap stores its owner as an offset and tells a loaded owner when it unlinks. Each tick of the
 * helper runs the level's block entities and then maintain once on the flap. The test checks when
 * a link survives a missing or unloaded owner and when it is dropped once the grace period ends.
 */
package ace.flight.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.api.FlapBearingLinkHost;
import ace.flight.api.IFCCFlapBearing;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class ActuatorLinkOwnerTest {
    /**
     * Built with a null block entity type on an air state, so it is only a holder for the flaps
     * set that hasFlapBearingAt reads.
     */
    private static final class Computer extends BlockEntity implements FlapBearingLinkHost {
        final Set<BlockPos> flaps = new HashSet<>();

        Computer(BlockPos pos) {
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public void removeFlapBearingAt(BlockPos flapPos) {
            flaps.remove(flapPos);
        }

        @Override
        public boolean hasFlapBearingAt(BlockPos flapPos) {
            return flaps.contains(flapPos);
        }
    }

    /** Keeps its owner as an offset and tells a loaded owner when it unlinks, as the flap adapters do. */
    private static final class Flap extends BlockEntity implements IFCCFlapBearing {
        /**
         * The owner is stored relative to the flap: a flap at (2, 64, 1) linked to (0, 64, 0)
         * keeps (-2, 0, -1), and the getter adds it back to the flap's position.
         */
        BlockPos ownerOffset;

        Flap(BlockPos pos) {
            super(null, pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public void setFCCFlapBearingLinked(BlockPos worldPos, BlockPos computerPos) {
            ownerOffset = computerPos.subtract(worldPos);
        }

        @Override
        public void clearFCCFlapBearingLinked() {
            // The old owner is read before ownerOffset is cleared, because the getter rebuilds it
            // from that offset.
            BlockPos old = getFCCFlapBearingLinkedComputerPos();
            ownerOffset = null;
            // Only an owner whose chunk is already loaded is told; an unloaded position is left
            // alone.
            if (old != null && level.hasChunkAt(old) && level.getBlockEntity(old) instanceof FlapBearingLinkHost host) {
                host.removeFlapBearingAt(getBlockPos());
            }
        }

        @Override
        public BlockPos getFCCFlapBearingLinkedComputerPos() {
            return ownerOffset == null ? null : getBlockPos().offset(ownerOffset);
        }

        @Override
        public FlapGeometry sampleFCCFlapGeometry(double partialTick) {
            // Fixed geometry and zero angles; the flap's motion plays no part in these tests.
            return new FlapGeometry(0, new Vec3(0, 0, 1), Vec3.atCenterOf(getBlockPos()), List.of());
        }

        @Override
        public double getFCCFlapCurrentAngleDeg() {
            return 0;
        }

        @Override
        public double getFCCFlapTargetAngleDeg() {
            return 0;
        }

        @Override
        public void setFCCFlapTargetAngleDeg(double targetAngleDeg) {
        }

        @Override
        public void setFCCFlapControlActive(boolean controlActive) {
        }

        @Override
        public boolean isFCCFlapControlActive() {
            return false;
        }
    }

    private static void ticks(Level level, Flap flap, int count) {
        // count is the number of maintain calls, one after each level tick.
        for (int i = 0; i < count; i++) {
            level.tickBlockEntities();
            ActuatorLinkOwner.maintain(flap);
        }
    }

    @Test
    void keepsALiveOrUnloadedOwnerAndDropsOneThatLetGoOrStaysGone() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        BlockPos computerPos = new BlockPos(0, 64, 0);
        Computer computer = new Computer(computerPos);
        level.setBlockEntity(computer);
        Flap flap = new Flap(computerPos.offset(2, 0, 1));
        level.setBlockEntity(flap);
        // Both sides are linked: the flap's offset and the computer's set.
        flap.setFCCFlapBearingLinked(flap.getBlockPos(), computerPos);
        computer.flaps.add(flap.getBlockPos());

        ticks(level, flap, 60);
        assertEquals(computerPos, flap.getFCCFlapBearingLinkedComputerPos());

        // A gap shorter than the grace period, as when a body's blocks are moved, keeps the link.
        level.removeBlockEntity(computerPos);
        ticks(level, flap, 5);
        level.setBlockEntity(computer);
        ticks(level, flap, 60);
        assertEquals(computerPos, flap.getFCCFlapBearingLinkedComputerPos());

        // An owner in a chunk that is not loaded is never judged, and its chunk is not loaded.
        BlockPos far = new BlockPos(5000, 64, 5000);
        flap.setFCCFlapBearingLinked(flap.getBlockPos(), far);
        ticks(level, flap, 60);
        assertEquals(far, flap.getFCCFlapBearingLinkedComputerPos());
        assertFalse(level.hasChunkAt(far));

        // A computer that no longer lists the flap, or that stays gone, loses it after the grace period.
        flap.setFCCFlapBearingLinked(flap.getBlockPos(), computerPos);
        computer.flaps.clear();
        // Exactly MISSING_OWNER_GRACE_TICKS calls keep the link to a computer that no longer lists
        // the flap; one more drops it.
        ticks(level, flap, (int) ActuatorLinkOwner.MISSING_OWNER_GRACE_TICKS);
        assertEquals(computerPos, flap.getFCCFlapBearingLinkedComputerPos());
        ticks(level, flap, 1);
        assertNull(flap.getFCCFlapBearingLinkedComputerPos());
        flap.setFCCFlapBearingLinked(flap.getBlockPos(), computerPos);
        computer.flaps.add(flap.getBlockPos());
        // The same count holds when the computer that lists the flap is removed.
        level.removeBlockEntity(computerPos);
        ticks(level, flap, (int) ActuatorLinkOwner.MISSING_OWNER_GRACE_TICKS);
        assertEquals(computerPos, flap.getFCCFlapBearingLinkedComputerPos());
        ticks(level, flap, 1);
        assertNull(flap.getFCCFlapBearingLinkedComputerPos());
    }
}
