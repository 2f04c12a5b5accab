/*
 * Per-physics-step hook through which linked blocks add force and torque to shared output arrays.
 * Contributors add into the arrays rather than overwrite them, so several can sum in one step.
 */
package ace.flight.api;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.Nullable;

/**
 * A block linked to a flight control computer that may add force and torque to the body's wrench
 * every physics step. The link is kept as the computer's position relative to the contributor.
 */
public interface WrenchContributor {
    /** Adds this step's force and torque (world frame) to the outputs; adds nothing when idle. */
    void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt, double[] forceOut, double[] torqueOut);

    boolean isContributing();

    boolean isLinkedTo(BlockPos computerPos);

    /**
     * Takes the contributor's own position as well, since the link is stored as the computer's
     * position relative to it.
     */
    void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos);

    void clearLinkedComputer();

    /** The linked computer's position, or null when unlinked. */
    @Nullable
    BlockPos getLinkedComputerPos();
}
