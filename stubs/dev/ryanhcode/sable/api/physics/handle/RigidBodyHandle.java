// Stand-in for the host's class dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle (Sable): a handle on the physics
// body of a server sub-level. Every handle of a body reads and changes the same velocities (world frame, the body's
// latestLinearVelocity and latestAngularVelocity); impulses change them by the body's mass and inertia.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RigidBodyHandle {
    private final ServerSubLevel subLevel;

    private RigidBodyHandle(ServerSubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public static RigidBodyHandle of(ServerSubLevel subLevel) {
        return new RigidBodyHandle(subLevel);
    }

    public Vector3d getLinearVelocity(Vector3d dest) {
        return dest.set(subLevel.latestLinearVelocity);
    }

    public Vector3d getAngularVelocity(Vector3d dest) {
        return dest.set(subLevel.latestAngularVelocity);
    }

    /** Both in world frame. */
    public void addLinearAndAngularVelocity(Vector3dc linearVelocity, Vector3dc angularVelocity) {
        subLevel.latestLinearVelocity.add(linearVelocity);
        subLevel.latestAngularVelocity.add(angularVelocity);
    }

    /**
     * Both impulses are in body frame (local): the velocity changes are the impulse over the mass and the inverse
     * inertia times the angular impulse, each turned into world frame by the sub-level's orientation.
     */
    public void applyLinearAndAngularImpulse(Vector3dc linearImpulse, Vector3dc angularImpulse, boolean wakeUp) {
        MassData mass = subLevel.getMassTracker();
        Quaterniondc orientation = subLevel.logicalPose().orientation();
        subLevel.latestLinearVelocity.add(orientation.transform(new Vector3d(linearImpulse).div(mass.getMass())));
        Vector3d change = new Matrix3d(mass.getInertiaTensor()).invert().transform(new Vector3d(angularImpulse));
        subLevel.latestAngularVelocity.add(orientation.transform(change));
    }
}
