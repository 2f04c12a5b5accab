/*
 * Returns a detached snapshot of a body's mass, center of mass and inertia tensor, or null. A
 * registered override wins and is used only if it carries both the center and the tensor.
 * Otherwise the values are read reflectively through the body's mass tracker. JOML copy
 * constructors keep the snapshot from sharing the source's vector and matrix.
 */
package ace.flight.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Snapshots a body's mass, center of mass and inertia, preferring a registered override. */
public final class CreativeMouseBodySample {
    private CreativeMouseBodySample() {}

    public static FlightPhysicsController.BodyStateOverride capture(Object body) {
        FlightPhysicsController.BodyStateOverride override =
                FlightPhysicsController.getBodyStateOverride(body);
        if (override != null) {
            // An override that lacks either value yields null and does not fall back to the
            // reflective read.
            return override.centerOfMass() == null || override.inertiaTensor() == null
                    ? null
                    : new FlightPhysicsController.BodyStateOverride(
                            body,
                            override.mass(),
                            new Vector3d(override.centerOfMass()),
                            new Matrix3d(override.inertiaTensor()));
        }
        // Any reflective failure, runtime exception such as a null tracker, or linkage error ends
        // in null instead of propagating.
        try {
            Object tracker = body.getClass().getMethod("getMassTracker").invoke(body);
            Object mass = tracker.getClass().getMethod("getMass").invoke(tracker);
            Object center = tracker.getClass().getMethod("getCenterOfMass").invoke(tracker);
            Object inertia = tracker.getClass().getMethod("getInertiaTensor").invoke(tracker);
            // Each value must have the expected type, so a tracker that returns another shape
            // yields null.
            if (!(mass instanceof Number value)
                    || !(center instanceof Vector3dc point)
                    || !(inertia instanceof Matrix3dc tensor)) {
                return null;
            }
            return new FlightPhysicsController.BodyStateOverride(
                    body,
                    value.doubleValue(),
                    new Vector3d(point),
                    new Matrix3d(tensor));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
