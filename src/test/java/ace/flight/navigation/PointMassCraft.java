/*
 * Simulates a craft for follower tests: route and leg build the profile inputs, snapshot reports
 * the craft's state to the follower, and fly feeds the follower's output back through step. Call
 * snapshot and fly once each per tick. The yawRate that step sets is reported only by the next
 * snapshot, and time advances DT per step.
 */
package ace.flight.navigation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A point-mass test craft with its nose on a heading and no roll, and the route legs it flies. Its
 * velocity moves toward the commanded one at a bounded acceleration; the ground at groundY stops it
 * sinking.
 */
final class PointMassCraft {
    /**
     * Seconds per tick; twenty steps make one simulated second.
     */
    static final double DT = 0.05;

    final Vector3d position;
    final Vector3d velocity;
    final Vector3d forward;
    /**
     * Negative infinity means no ground, so the clamp in step never triggers unless a test sets a
     * floor.
     */
    double groundY = Double.NEGATIVE_INFINITY;
    double time;
    /**
     * Heading change of the last step divided by DT, kept in world axes and rotated into body axes
     * by snapshot.
     */
    private double yawRate;
    private final UUID id = UUID.randomUUID();

    /**
     * Copies its inputs so the caller's vectors are left untouched; the craft starts moving along
     * its nose at the given speed.
     */
    PointMassCraft(Vector3d position, Vector3d forward, double speed) {
        this.position = new Vector3d(position);
        this.forward = new Vector3d(forward).normalize();
        this.velocity = new Vector3d(this.forward).mul(speed);
    }

    /** A leg flown under the flight terminal's steering. */
    static NavigationProfileDefinition.PathEntry leg(double x, double y, double z, int throttle,
            NavigationProfileDefinition.FlightPreset preset) {
        // Velocity-direction references on the first and third angles, with a fixed zero between
        // them, let the flight terminal steer the nose along the path.
        return new NavigationProfileDefinition.PathEntry(new NavigationProfileDefinition.Waypoint(x, y, z),
                NavigationProfileDefinition.VelocityDirection.INSTANCE, new NavigationProfileDefinition.FixedAngle(0.0),
                NavigationProfileDefinition.VelocityDirection.INSTANCE, throttle, 15, Optional.empty(),
                Optional.empty(), Optional.empty(), preset, Optional.empty(),
                NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
    }

    static NavigationProfileDefinition.WaypointRoute route(NavigationProfileDefinition.EndBehavior end,
            boolean flyThrough, NavigationProfileDefinition.PathEntry... legs) {
        // Every route is in the overworld with a level hover attitude and no extra entries.
        return new NavigationProfileDefinition.WaypointRoute(List.of(legs),
                ResourceLocation.parse("minecraft:overworld"), end, flyThrough,
                Optional.of(new NavigationProfileDefinition.HoverAttitude(0.0, 0.0, 0.0)), List.of());
    }

    /** Body axes are the project's: forward is -Z, up is +Y. */
    Quaterniond orientation() {
        // lookAlong builds the world-to-view rotation, and conjugating it gives body-to-world, so
        // a body vector along -Z comes out along forward.
        return new Quaterniond().lookAlong(forward, new Vector3d(0.0, 1.0, 0.0)).conjugate();
    }

    NavigationVehicleStateSnapshot snapshot() {
        Quaterniond q = orientation();
        // The yaw rate about world +Y is turned into body axes, as the snapshot's rate fields
        // expect.
        Vector3d rate = q.transformInverse(new Vector3d(0.0, yawRate, 0.0));
        return new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.AVAILABLE, "",
                "minecraft:overworld", id, Math.round(time * 1.0e9), time,
                position.x, position.y, position.z, velocity.x, velocity.y, velocity.z,
                q.x, q.y, q.z, q.w, rate.x, rate.y, rate.z);
    }

    /** One tick flying a follower's output: its body velocity, the nose on its flight direction. */
    void fly(NavigationRouteFollower.Output output, double acceleration) {
        // The commanded velocity comes in body axes and is rotated into world axes by the current
        // orientation before the velocity is moved toward it.
        Vector3d target = orientation().transform(new Vector3d(output.desiredBodyVelocityX(),
                output.desiredBodyVelocityY(), output.desiredBodyVelocityZ()));
        NavigationControlCommand.Direction nose = output.flightDirection();
        // The nose turns only when the output has a direction that is tracking; otherwise step
        // keeps the current heading.
        step(target, nose != null && nose.tracking() ? new Vector3d(nose.x(), nose.y(), nose.z()) : null,
                acceleration);
    }

    /** One tick toward a world velocity, the nose turned to the given direction (null keeps it). */
    void step(Vector3d targetVelocity, Vector3d nose, double acceleration) {
        Vector3d change = new Vector3d(targetVelocity).sub(velocity);
        // The velocity change is capped at acceleration * DT; for example, acceleration 10 allows
        // at most 0.5 per tick.
        if (change.length() > acceleration * DT) change.normalize(acceleration * DT);
        velocity.add(change);
        // A near-zero nose is ignored, because normalizing it would produce NaN.
        if (nose != null && nose.lengthSquared() > 1.0e-12) {
            Vector3d before = new Vector3d(forward.x, 0.0, forward.z);
            forward.set(nose).normalize();
            Vector3d after = new Vector3d(forward.x, 0.0, forward.z);
            // Yaw is measured on the horizontal projections and set to 0 if either heading is
            // nearly vertical.
            yawRate = before.lengthSquared() > 1.0e-9 && after.lengthSquared() > 1.0e-9
                    ? FixedWingGuidance.headingError(before, after) / DT : 0.0;
        }
        // Position moves with the already updated velocity, so a change of command shows in the
        // same tick.
        position.fma(DT, velocity);
        // At the floor, only the downward velocity is removed, so climbing and horizontal motion
        // carry on.
        if (position.y < groundY) {
            position.y = groundY;
            velocity.y = Math.max(0.0, velocity.y);
        }
        time += DT;
    }
}
