// Stand-in for the host's class dev.ryanhcode.sable.api.physics.mass.MassTracker (Sable): the mass, centre of mass and
// inertia tensor (about the centre of mass) of a sub-level's blocks, accumulated block by block as Sable does. It
// starts empty, with no centre of mass. The stand-in counts every block as a full block, centred at its position + 0.5.
package dev.ryanhcode.sable.api.physics.mass;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class MassTracker implements MassData {
    private double mass;
    @Nullable
    private Vector3d centerOfMass;
    private final Matrix3d inertiaTensor = new Matrix3d().zero();

    @Override
    public double getMass() {
        return mass;
    }

    @Override
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    @Override
    public Matrix3dc getInertiaTensor() {
        return inertiaTensor;
    }

    /**
     * Adds a block's mass; a negative mass takes one away. The block's own inertia is blockInertia's diagonal per unit
     * of mass (a cube's, 1/6, when null), plus its mass at its distance from the centre of mass.
     */
    public void addBlockMass(BlockGetter blockGetter, BlockState state, BlockPos blockPos, double blockMass,
            @Nullable Vec3 blockInertia) {
        double newMass = mass + blockMass;
        Vector3d blockCenter = new Vector3d(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5);
        if (centerOfMass == null) {
            centerOfMass = new Vector3d(blockCenter);
        }
        Matrix3d own = blockInertia == null ? new Matrix3d().scaling(blockMass / 6.0)
                : new Matrix3d().scaling(blockInertia.x * blockMass, blockInertia.y * blockMass,
                        blockInertia.z * blockMass);
        inertiaTensor.add(own).add(pointInertia(new Vector3d(blockCenter).sub(centerOfMass), blockMass));
        Vector3d newCenter = new Vector3d(centerOfMass).mul(mass).add(blockCenter.mul(blockMass)).div(newMass);
        mass = newMass;
        moveCenterOfMass(newCenter);
    }

    /** Moves the centre of mass, the inertia tensor following it by the parallel-axis rule. */
    public void moveCenterOfMass(Vector3d newCenterOfMass) {
        inertiaTensor.sub(pointInertia(new Vector3d(newCenterOfMass).sub(centerOfMass), mass));
        centerOfMass.set(newCenterOfMass);
    }

    /** The inertia of a point mass at offset r: mass (|r|^2 I - r r^T). */
    private static Matrix3d pointInertia(Vector3d r, double mass) {
        return new Matrix3d(r.y * r.y + r.z * r.z, -r.x * r.y, -r.x * r.z,
                -r.y * r.x, r.x * r.x + r.z * r.z, -r.y * r.z,
                -r.z * r.x, -r.z * r.y, r.x * r.x + r.y * r.y).scale(mass);
    }
}
