// Stand-in for the host's class dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle (Sable): the physics body of a
// server sub-level. Velocities are in world frame; impulses change them by the body's mass and inertia.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Matrix3d;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel subLevel;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();

    public RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(linearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(angularVelocity);
    }

    /**
     * The angular impulse is in body frame: the velocity change is the inverse inertia times it,
     * turned into world frame by the sub-level's orientation.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linearImpulse, Vector3dc angularImpulse, boolean wakeUp) {
        MassData mass = subLevel.getMassTracker();
        linearVelocity.add(new Vector3d(linearImpulse).div(mass.getMass()));
        Vector3d change = new Matrix3d(mass.getInertiaTensor()).invert().transform(new Vector3d(angularImpulse));
        angularVelocity.add(subLevel.logicalPose().orientation().transform(change));
    }
}
