// Stand-in for the host's class dev.ryanhcode.sable.companion.math.Pose3d (Sable): a mutable pose.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();
    private final Vector3d scale = new Vector3d(1.0, 1.0, 1.0);

    /** The identity pose. */
    public Pose3d() {
    }

    public Pose3d(Pose3dc pose) {
        set(pose);
    }

    /** Copies all values from the given pose into this one. */
    public Pose3d set(Pose3dc pose) {
        position.set(pose.position());
        orientation.set(pose.orientation());
        rotationPoint.set(pose.rotationPoint());
        scale.set(pose.scale());
        return this;
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    @Override
    public Vector3d scale() {
        return scale;
    }
}
