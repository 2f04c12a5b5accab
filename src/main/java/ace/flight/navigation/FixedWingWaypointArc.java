/*
 * Fits and refits a circular passage from the craft to a waypoint for a fixed-wing craft. admit
 * fits the circle once and rejects bearings or speeds it cannot fly. update then refits the same
 * circle from the current track on every step, and returns false when the arc should be dropped.
 * aim, turn, geometricRate, speed and captureTrajectory read the fitted state between updates. fit
 * is the only place that writes bearing, direction, radius, center, speed and turn, so readers see
 * either the latest fit or the last fit made before the final straight stretch.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Curved passage to a waypoint: the circle tangent to the current track that runs through the
 * waypoint, radius D / (2·sin θ) for a waypoint D away at bearing θ. It is refitted every update,
 * so it always starts at the craft; it is flown at the fastest speed whose turn radius keeps a
 * 10% margin inside it. Directions follow rotateY, as {@link FixedWingGuidance#headingError}
 * gives them.
 */
final class FixedWingWaypointArc {
    /** Turn radius at the arc speed stays this far inside the arc radius. */
    private static final double RADIUS_MARGIN = 1.1;
    /** Below this bearing the waypoint is straight ahead and no arc is admitted. */
    private static final double MINIMUM_BEARING = Math.toRadians(5.0);
    /** Above this bearing the arc would exceed a half circle; a point turn is better. */
    private static final double MAXIMUM_BEARING = Math.toRadians(90.0);
    /** Bearing at which a flown arc counts as lost. */
    private static final double LOST_BEARING = Math.toRadians(100.0);
    /** Below this bearing the remaining arc is flown as a straight line. */
    private static final double STRAIGHT_BEARING = Math.toRadians(1.0);

    /**
     * Copy of the waypoint taken at admission; update compares the caller's waypoint against it.
     */
    private Vector3d target;
    /**
     * Circle center at the craft's height when fitted; null after a straight fit.
     */
    private Vector3d center;
    /**
     * Infinite after a straight fit, which is why telemetry reports 0 in that case.
     */
    private double radius;
    /**
     * +1 or -1 for the turn sense, 0 when the rest is flown straight.
     */
    private int direction;
    /**
     * Signed angle from the track to the waypoint; the arc spans twice its magnitude.
     */
    private double bearing;
    private double speed;
    /**
     * Horizontal speed at the last fit, used for the geometric rate and the bank limit.
     */
    private double groundSpeed;
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;

    private FixedWingWaypointArc() {
    }

    /**
     * Vectors are duplicated so the copy can be refitted without touching the source; turn is
     * shared because fit only replaces it and never changes it.
     */
    FixedWingWaypointArc(FixedWingWaypointArc source) {
        target = new Vector3d(source.target);
        center = source.center == null ? null : new Vector3d(source.center);
        radius = source.radius;
        direction = source.direction;
        bearing = source.bearing;
        speed = source.speed;
        groundSpeed = source.groundSpeed;
        turn = source.turn;
    }

    /**
     * An arc when the waypoint bears between 5° and 90° off the nose and the arc radius fits a
     * speed of at least min(requested, 1.05·vr). The current speed must fly the arc too, or brake
     * to the arc speed (after the axial response) within its first quarter; null otherwise.
     */
    static FixedWingWaypointArc admit(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d target, double actualForwardSpeed, double commandedSpeed, double requested, double braking) {
        FixedWingWaypointArc arc = new FixedWingWaypointArc();
        arc.target = new Vector3d(target);
        // Admission uses only the nose direction, since no velocity is passed, and the measured
        // forward speed clamped at 0. Example: a waypoint 100 m away at 30° gives a 100 m radius
        // and a 60° arc, inside the 5° to 90° window.
        if (!arc.fit(settings, position, track(forward, null), Math.max(0.0, actualForwardSpeed), requested)
                || Math.abs(arc.bearing) < MINIMUM_BEARING || Math.abs(arc.bearing) > MAXIMUM_BEARING) {
            return null;
        }
        // The faster of measured and commanded speed is checked, so a craft already commanded to
        // speed up is judged at that speed.
        double current = Math.max(actualForwardSpeed, commandedSpeed);
        if (FixedWingGuidance.turnRadius(settings, current) > arc.radius) {
            // Distance needed to shed speed: the axial response time flown at the current speed,
            // then constant deceleration from the current speed to the arc speed. With no braking
            // it is infinite and the arc is refused. Example: 40 m/s, arc speed 30 m/s, braking 5
            // m/s² and a 0.5 s response give 20 + 70 = 90 m.
            double slowing = braking > 0.0 ? current * settings.axial().responseSeconds()
                    + (current * current - arc.speed * arc.speed) / (2.0 * braking) : Double.POSITIVE_INFINITY;
            // The limit is a quarter of the arc length R·2|θ|, so the 90 m above needs an arc of
            // at least 360 m.
            if (slowing > 0.25 * arc.radius * 2.0 * Math.abs(arc.bearing)) {
                return null;
            }
        }
        return arc;
    }

    /**
     * Refits the arc from the current track, except within 3 s of the waypoint, where the rest is
     * straight. False (drop the arc) after a time discontinuity, a moved waypoint, a bearing beyond
     * 100°, or when the faster of measured and commanded speed turns wider than the arc by over 25%
     * and cannot brake to the arc speed in its first quarter.
     */
    boolean update(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            Vector3d target, double actualForwardSpeed, double commandedSpeed, double requested, double braking,
            double dt, boolean discontinuity, double measuredHeadingRate) {
        // A waypoint moved by more than 0.75 m no longer lies on the fitted circle, so the arc is
        // dropped.
        if (discontinuity || this.target.distance(target) > 0.75) {
            return false;
        }
        double current = Math.max(actualForwardSpeed, commandedSpeed);
        // Within 3 s of travel (at least 15 m) the rest is flown straight at the waypoint, at the
        // arc speed; small track errors there would refit ever tighter circles.
        if (position.distance(target.x, position.y, target.z) <= Math.max(15.0, 3.0 * current)) {
            direction = 0;
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
            return true;
        }
        // When a velocity is given, its horizontal part sets both the track and the ground speed,
        // so the circle follows the actual path rather than the nose; otherwise the nose and the
        // forward speed are used.
        if (!fit(settings, position, track(forward, velocity), velocity == null ? actualForwardSpeed
                : Math.hypot(velocity.x, velocity.z), requested) || Math.abs(bearing) > LOST_BEARING) {
            return false;
        }
        // A straight refit, with a bearing under 1°, needs no speed check.
        if (!curved()) {
            return true;
        }
        // This allows 25% slack beyond the arc radius, which admit does not, so a small rise in
        // speed does not drop an arc that was just admitted. Past that slack, the same quarter-arc
        // braking test as in admit decides.
        if (FixedWingGuidance.turnRadius(settings, current) > radius * 1.25) {
            double slowing = braking > 0.0 ? current * settings.axial().responseSeconds()
                    + (current * current - speed * speed) / (2.0 * braking) : Double.POSITIVE_INFINITY;
            return slowing <= 0.25 * radius * 2.0 * Math.abs(bearing);
        }
        return true;
    }

    /**
     * Aim point 3 s (at least 15 m) ahead along the arc, at the waypoint's height; the waypoint
     * itself when nearer along the arc or when the rest is straight. Null once the waypoint bears
     * more than 100° off the track outside the capture radius.
     */
    Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d velocity,
            double actualForwardSpeed, double captureRadius, double dt, double measuredHeadingRate) {
        // The lost test uses the current track and position rather than the fitted bearing, so it
        // stays current even between refits.
        Vector3d heading = track(forward, velocity);
        Vector3d delta = new Vector3d(target).sub(position);
        delta.y = 0.0;
        if (Math.abs(FixedWingGuidance.headingError(heading, delta)) > LOST_BEARING && delta.length() > captureRadius) {
            return null;
        }
        // The lookahead is never under 15 m; at 20 m/s it is 60 m.
        double lookahead = Math.max(15.0, Math.max(speed, actualForwardSpeed) * 3.0);
        double remaining = 2.0 * Math.abs(bearing);
        // Example: a 100 m radius and a 10° bearing leave 2·0.1745·100 ≈ 35 m of arc, which is
        // under a 60 m lookahead, so the waypoint itself is the aim.
        if (!curved() || remaining * radius <= lookahead) {
            return new Vector3d(target);
        }
        // Rotating the horizontal radius vector by lookahead/radius radians in the turn sense
        // moves the point lookahead metres along the circle, while keeping the craft's own
        // distance from the center.
        Vector3d radial = new Vector3d(position).sub(center);
        radial.y = 0.0;
        Vector3d aim = new Vector3d(center).add(radial.rotateY(direction * lookahead / radius));
        aim.y = target.y;
        return aim;
    }

    /**
     * Draws the arc from the craft to the waypoint, then a connector to its height; a straight
     * line when the rest is straight.
     */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder trajectory, Vector3d position) {
        if (!curved()) {
            trajectory.line(NavigationTrajectoryInput.Phase.DIRECT, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                    position, target, speed);
            return true;
        }
        // Center and end are flattened to the craft's height so the arc is horizontal; the
        // connector then climbs or descends to the waypoint's height.
        Vector3d arcCenter = new Vector3d(center.x, position.y, center.z);
        Vector3d end = new Vector3d(target.x, position.y, target.z);
        // The sweep of 2|bearing| is the full turn of the tangent circle between craft and
        // waypoint.
        trajectory.arcTo(NavigationTrajectoryInput.Phase.DIRECT, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                arcCenter, end, -direction, 2.0 * Math.abs(bearing), speed);
        trajectory.connector(end, target, speed);
        return true;
    }

    /** Speed to fly the arc at. */
    double speed() {
        return speed;
    }

    /** True while the remaining passage bends by more than 2°. */
    boolean curved() {
        return direction != 0;
    }

    /** The arc's own turn rate at the ground speed, v / r in the arc's direction; 0 when straight. */
    double geometricRate() {
        return curved() ? direction * groundSpeed / radius : 0.0;
    }

    /** The arc rate with its coordinated bank, within the reference bank limit. */
    FixedWingGuidance.OrbitFeedForward turn() {
        return turn;
    }

    String telemetry() {
        // arcRemaining is reported in degrees.
        return String.format(Locale.ROOT, "turnRadius=%.2f,arcSpeed=%.2f,arcRemaining=%.2f",
                curved() ? radius : 0.0, speed, Math.toDegrees(2.0 * Math.abs(bearing)));
    }

    /**
     * Circle tangent to the track at the craft through the waypoint. False within 1 m of it or
     * when even the slowest allowed speed turns wider than the circle.
     */
    private boolean fit(FixedWingGuidance.Settings settings, Vector3d position, Vector3d heading,
            double ground, double requested) {
        // Only the horizontal offset counts, because the circle lies in the horizontal plane.
        Vector3d delta = new Vector3d(target).sub(position);
        delta.y = 0.0;
        double distance = delta.length();
        // Within 1 m the bearing is unreliable and the radius tends to 0.
        if (distance < 1.0) {
            return false;
        }
        bearing = FixedWingGuidance.headingError(heading, delta);
        groundSpeed = Math.max(0.0, ground);
        // The speed floor is the requested speed, or 1.05 times vr when that is lower.
        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        if (Math.abs(bearing) < STRAIGHT_BEARING) {
            direction = 0;
            center = null;
            radius = Double.POSITIVE_INFINITY;
            // A straight fit keeps the requested speed, since no turn limits it.
            speed = requested;
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
            return true;
        }
        direction = bearing > 0.0 ? 1 : -1;
        // A chord D at tangent-chord angle θ satisfies D = 2R·sin θ. Example: D = 100 m and θ =
        // 30° give R = 100 m.
        radius = distance / (2.0 * Math.sin(Math.abs(bearing)));
        // (h.z, −h.x) is the rotateY quarter turn of the heading. Placing the center radius away
        // along it, in the turn sense, makes the circle tangent to the track at the craft.
        center = new Vector3d(position).add(direction * radius * heading.z, 0.0, -direction * radius * heading.x);
        // The arc is flown at a speed whose turn radius fits inside radius/1.1, between the floor
        // and the requested speed.
        speed = FixedWingPointTurn.speedForRadius(settings, radius / RADIUS_MARGIN, floor, requested);
        double rate = geometricRate(), limit = FixedWingGuidance.referenceBankLimitRadians(settings, groundSpeed);
        // The coordinated bank is the arctangent of v·ω/g, that is v²/(r·g), negated and clamped
        // to the reference bank limit; gravity is floored at 0.01 to keep the divisor positive.
        turn = rate == 0.0 ? FixedWingGuidance.OrbitFeedForward.NONE : new FixedWingGuidance.OrbitFeedForward(rate,
                Math.max(-limit, Math.min(limit, -Math.atan2(groundSpeed * rate, Math.max(0.01, settings.gravity())))));
        // The 10% margin is checked again because even the floor speed may turn wider than the
        // circle.
        return FixedWingGuidance.turnRadius(settings, speed) * RADIUS_MARGIN <= radius;
    }

    private static Vector3d track(Vector3d forward, Vector3d velocity) {
        // Horizontal velocity is used as the track once it exceeds 1 m/s, and the nose below that;
        // a degenerate direction falls back to (0, 0, −1).
        Vector3d h = velocity != null && Math.hypot(velocity.x, velocity.z) > 1.0
                ? new Vector3d(velocity.x, 0.0, velocity.z) : new Vector3d(forward.x, 0.0, forward.z);
        return h.lengthSquared() < 1.0e-12 ? h.set(0.0, 0.0, -1.0) : h.normalize();
    }
}
