// Stand-in for the host's interface dev.ryanhcode.sable.companion.math.Pose3dc (Sable): a read-only
// pose, world = orientation((local - rotationPoint) * scale) + position.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    /** Writes the world position of a plot-local point into dest and returns dest. */
    default Vector3d transformPosition(Vector3dc local, Vector3d dest) {
        return orientation().transform(dest.set(local).sub(rotationPoint()).mul(scale())).add(position());
    }

    /** Moves the plot-local point to its world position in place and returns it. */
    default Vector3d transformPosition(Vector3d position) {
        return transformPosition(position, position);
    }

    /** Writes the plot-local position of a world point into dest and returns dest. */
    default Vector3d inverseTransformPosition(Vector3dc world, Vector3d dest) {
        orientation().transformInverse(dest.set(world).sub(position()));
        return dest.div(scale()).add(rotationPoint());
    }
}
