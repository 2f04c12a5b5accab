/*
 * Plans one coordinated turn from the current point toward a target, and reports done once the
 * track points at it. aim runs each tick and stores the state that turn(), convergence(),
 * telemetry() and captureTrajectory() read afterwards: target, radius, signed error, direction,
 * the straight-on flag and the feed-forward. It takes the turn direction from the sign of the
 * heading error, or flies straight on while the target lies too close to the turn circle.
 * chooseSpeed and speedForRadius are stateless helpers that choose a speed whose turn radius fits.
 * The copy constructor gives the copy its own target vector, while the feed-forward record is
 * shared.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.Locale;

import org.joml.Vector3d;

/**
 * Turn toward a waypoint from the current point: a coordinated turn at the turn radius in the
 * waypoint's direction until the nose points at it, then done. Directions follow rotateY, as
 * {@link FixedWingGuidance#headingError} gives them.
 */
final class FixedWingPointTurn {
    /** Bearing within which the turn counts as done, unless the rollout lead is larger. */
    private static final double FINISH_ANGLE = Math.toRadians(2.0);
    /** Bearing beyond which the feed-forward carries the turn alone. */
    private static final double CONVERGENCE_ANGLE = Math.toRadians(30.0);

    /**
     * The last target given to aim. It stays null until aim runs, and captureTrajectory draws
     * nothing while it is null.
     */
    private Vector3d target;
    private double radius;
    /**
     * +1 or −1 follows the sign of the heading error, and 0 means no turn is under way. The value
     * scales the centre offset in center().
     */
    private int direction;
    /**
     * Carried from the previous tick as hysteresis: while set, twice the look-ahead is needed as a
     * straight run before the turn may begin.
     */
    private boolean extending;
    private double error;
    private FixedWingGuidance.OrbitFeedForward turn = FixedWingGuidance.OrbitFeedForward.NONE;
    /**
     * Stays at 1 when no turn is flown or the craft is flying straight on, and is lowered only
     * during a turn.
     */
    private double convergence = 1.0;

    FixedWingPointTurn() {
    }

    FixedWingPointTurn(FixedWingPointTurn source) {
        target = source.target == null ? null : new Vector3d(source.target);
        radius = source.radius;
        direction = source.direction;
        extending = source.extending;
        error = source.error;
        turn = source.turn;
        convergence = source.convergence;
    }

    FixedWingGuidance.OrbitFeedForward turn() {
        return turn;
    }

    /** 0 while far off the waypoint, rising to 1 as the bearing closes inside 30°. */
    double convergence() {
        return convergence;
    }

    String telemetry() {
        return String.format(Locale.ROOT, "turnRadius=%.2f,turnError=%.2f", radius, Math.toDegrees(error));
    }

    /**
     * Fastest speed, at most requested and at least min(requested, 1.05·vr), whose turn radius
     * fits the circle tangent to the nose through the target, D / (2·sin θ). Slowing further than
     * braking reaches within the distance to the target gains nothing, so that speed is a floor.
     */
    static double chooseSpeed(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward,
            Vector3d target, double actualForwardSpeed, double requested, double braking) {
        Vector3d delta = new Vector3d(target).sub(position);
        double distance = Math.hypot(delta.x, delta.z);
        double bearing = Math.abs(FixedWingGuidance.headingError(forward, delta));
        // Example: requested 30 and vr 25 give a floor of min(30, 26.25) = 26.25. The floor never
        // exceeds the request.
        double floor = Math.min(requested, settings.performance().vr() * 1.05);
        // A target on the craft or within 12° of the nose needs no slowing, so the request stands.
        if (distance < 1.0e-6 || bearing < Math.toRadians(12.0)) {
            return requested;
        }
        // A circle tangent to the nose through a point at chord D and tangent-chord angle θ has
        // radius D / (2 sin θ). For example, D 200 m at θ 30° gives r 200 m. θ is capped at 90°,
        // so a target behind the craft still uses D / 2.
        double speed = speedForRadius(settings, distance / (2.0 * Math.sin(Math.min(bearing, Math.PI / 2.0))),
                floor, requested);
        double current = Math.max(0.0, actualForwardSpeed);
        // The speed still held after braking the whole distance is √(v² − 2aD). For example, 40
        // m/s, 2 m/s² and 300 m give √(1600 − 1200) = 20. No braking leaves the current speed.
        double reachable = Math.sqrt(Math.max(0.0, current * current - 2.0 * Math.max(0.0, braking) * distance));
        // The fitted speed is a lower bound, so a speed that braking cannot shed in time replaces
        // it, but only up to the request.
        return Math.max(speed, Math.min(requested, reachable));
    }

    /** Fastest speed in [floor, ceiling] whose turn radius is within radius, by bisection. */
    static double speedForRadius(FixedWingGuidance.Settings settings, double radius, double floor, double ceiling) {
        // The search treats turnRadius as rising with speed. If even the ceiling fits, it is
        // returned at once.
        if (FixedWingGuidance.turnRadius(settings, ceiling) <= radius) {
            return ceiling;
        }
        // An empty or NaN range, or a floor that already turns too wide, returns the lower bound,
        // so the floor wins over the radius.
        if (!(ceiling > floor) || FixedWingGuidance.turnRadius(settings, floor) > radius) {
            return Math.min(floor, ceiling);
        }
        double low = floor, high = ceiling;
        // Thirty halvings shrink the bracket to (ceiling − floor) / 2³⁰. A 20 m/s range ends
        // within about 2·10⁻⁸ m/s.
        for (int i = 0; i < 30; i++) {
            double middle = (low + high) / 2.0;
            if (FixedWingGuidance.turnRadius(settings, middle) <= radius) {
                low = middle;
            } else {
                high = middle;
            }
        }
        // low is always a speed that was checked to fit (the floor at first), so the result never
        // turns wider than radius.
        return low;
    }

    /**
     * Aim point 3 s (at least 10 m) ahead along the turn, at the target's height; null once the
     * track points at the target within the rollout lead (half the measured rate over the roll
     * out of its bank). A target too close to the turn circle to leave a straight run after the
     * turn cannot be turned onto, so the craft flies straight on until it can. The feed-forward rate tapers as the
     * bearing closes.
     */
    Vector3d aim(FixedWingGuidance.Settings settings, Vector3d position, Vector3d forward, Vector3d target,
            double speed, double planningSpeed, Vector3d measuredVelocity, double dt, double measuredHeadingRate) {
        // The track comes from the measured velocity, so the turn is judged by where the craft
        // actually goes, not by the nose.
        Vector3d heading = track(forward, measuredVelocity);
        Vector3d delta = new Vector3d(target).sub(position);
        delta.y = 0.0;
        // The larger of the two speeds, at least 1 m/s, sets the radius, the look-ahead and the
        // bank.
        double v = Math.max(1.0, Math.max(speed, planningSpeed));
        double gravity = Math.max(0.01, settings.gravity());
        this.target = new Vector3d(target);
        radius = FixedWingGuidance.turnRadius(settings, v);
        error = FixedWingGuidance.headingError(heading, delta);
        // A non-finite measured rate counts as 0, which makes the lead 0 and leaves only the 2°
        // finish angle.
        double rate = Double.isFinite(measuredHeadingRate) ? Math.abs(measuredHeadingRate) : 0.0;
        // While rolling out, the rate falls from its value to zero, so the heading still turns by
        // about rate × roll time / 2. For example, 0.2 rad/s over 2 s is 0.2 rad (about 11.5°), so
        // the turn is declared done that early.
        double lead = rate * FixedWingGuidance.rollSeconds(settings, v, Math.atan2(v * rate, gravity), 0.0) / 2.0;
        // Finishing clears the turn but not the extending flag, so the next turn starts with the
        // hysteresis that was left over.
        if (delta.lengthSquared() < 1.0e-12 || Math.abs(error) <= Math.max(FINISH_ANGLE, lead)) {
            direction = 0;
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
            convergence = 1.0;
            return null;
        }
        direction = error > 0.0 ? 1 : -1;
        // For example, at 40 m/s the look-ahead is 120 m; below about 3.3 m/s the 10 m minimum
        // applies.
        double lookahead = Math.max(10.0, v * 3.0);
        Vector3d aim;
        // The turn must leave a straight run to the target, its tangent √(d² − r²): at least the
        // look-ahead to keep turning, twice that to start, so the two never alternate.
        double run = extending ? 2.0 * lookahead : lookahead;
        // The centre-to-target distance is tested against √(r² + run²). For example, r 300 and run
        // 120 need more than about 323 m, or the craft flies straight on.
        extending = center(position, heading).distance(target.x, position.y, target.z)
                < Math.sqrt(radius * radius + run * run);
        if (extending) {
            turn = FixedWingGuidance.OrbitFeedForward.NONE;
            convergence = 1.0;
            // The aim lies straight along the current track, so the craft opens the distance until
            // the tangent run is long enough.
            aim = new Vector3d(position).fma(lookahead, heading);
        } else {
            // The rate is the smaller of the full-circle rate v / r and the error over the
            // response time, so small errors ask for a gentle turn. It is signed by direction.
            double turnRate = direction * Math.min(v / Math.max(1.0e-6, radius),
                    Math.abs(error) / FixedWingTurnGuidance.responseSeconds(settings, v));
            double limit = FixedWingGuidance.referenceBankLimitRadians(settings, v);
            // The coordinated bank satisfies tan φ = v·ω / g, with the sign flipped for the
            // rotateY convention, and is clipped to the reference bank limit at v.
            turn = new FixedWingGuidance.OrbitFeedForward(turnRate,
                    Math.max(-limit, Math.min(limit, -Math.atan2(v * turnRate, gravity))));
            // For example, a 15° error gives 1 − 15/30 = 0.5, and any error at or beyond 30° gives
            // 0.
            convergence = 1.0 - Math.min(1.0, Math.abs(error) / CONVERGENCE_ANGLE);
            // The aim is turned by the arc the look-ahead covers on the circle (lookahead / r),
            // but never by more than the error, so it never swings past the target bearing.
            aim = new Vector3d(position).fma(lookahead, new Vector3d(heading).rotateY(
                    direction * Math.min(Math.abs(error), lookahead / Math.max(1.0e-6, radius))));
        }
        // Only the horizontal plan is turned; the aim keeps the target's height.
        aim.y = target.y;
        return aim;
    }

    /**
     * Draws the rest of the turn, from the craft around the turn centre to the point whose tangent
     * runs through the target, then the line to it. False with no turn under way.
     */
    boolean captureTrajectory(NavigationTrajectoryCapture.Builder trajectory, Vector3d position, Vector3d heading) {
        if (direction == 0 || target == null || !(radius > 1.0e-6)) {
            return false;
        }
        // Passing no velocity makes track use the given heading's horizontal part.
        Vector3d h = track(heading, null);
        Vector3d center = center(position, h);
        Vector3d toTarget = new Vector3d(target.x, center.y, target.z).sub(center);
        double distance = toTarget.length();
        // A target inside or on the turn circle has no tangent line from the circle, so nothing is
        // drawn.
        if (distance <= radius) {
            return false;
        }
        Vector3d start = new Vector3d(position).sub(center);
        start.y = 0.0;
        // The angle between centre-to-target and centre-to-tangent-point has cos β = r / d. For
        // example, r 100 and d 200 give β = 60°.
        double beta = Math.acos(radius / distance);
        Vector3d exit = null;
        double sweep = Double.POSITIVE_INFINITY;
        // Of the two tangent points, the one kept has the target ahead along its tangent and the
        // shortest sweep in the turn direction.
        for (double side : new double[]{beta, -beta}) {
            Vector3d radial = new Vector3d(toTarget).normalize().rotateY(side).mul(radius);
            // The sweep is measured in the turn direction and wrapped into [0, 2π), so a point
            // just behind the craft costs almost a full circle.
            double angle = direction * FixedWingGuidance.headingError(start, radial);
            if (angle < 0.0) {
                angle += 2.0 * Math.PI;
            }
            // Turning the start heading by the swept angle gives the craft's heading on arriving
            // at that point.
            Vector3d tangentHeading = new Vector3d(h).rotateY(direction * angle);
            Vector3d point = new Vector3d(center).add(radial);
            // The dot product rules out a tangent point that would leave the target behind the
            // craft.
            if (tangentHeading.dot(new Vector3d(target).sub(point).setComponent(1, 0.0)) > 0.0 && angle < sweep) {
                exit = point;
                sweep = angle;
            }
        }
        if (exit == null) {
            return false;
        }
        trajectory.arcTo(NavigationTrajectoryInput.Phase.DIRECT, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                center, exit, -direction, sweep, Double.NaN);
        trajectory.line(NavigationTrajectoryInput.Phase.DIRECT, NavigationTrajectoryInput.Source.ADOPTED_PLAN,
                sweep > 1.0e-8 ? exit : position, target, Double.NaN);
        return true;
    }

    /** The centre of a turn in this direction lies on (h.z, 0, −h.x) for a positive rotateY turn. */
    private Vector3d center(Vector3d position, Vector3d heading) {
        // Example: heading −Z, direction +1 and r 100 put the centre at position + (−100, 0, 0).
        return new Vector3d(position).add(direction * radius * heading.z, 0.0, -direction * radius * heading.x);
    }

    /** Horizontal track from the measured velocity above 1 m/s, else the nose; −Z when both fail. */
    private static Vector3d track(Vector3d forward, Vector3d velocity) {
        Vector3d h = velocity != null && Math.hypot(velocity.x, velocity.z) > 1.0
                ? new Vector3d(velocity.x, 0.0, velocity.z) : new Vector3d(forward.x, 0.0, forward.z);
        // The fallback to −Z keeps every heading finite and of unit length, since later math
        // rotates it and scales it by distances.
        return h.lengthSquared() < 1.0e-12 ? h.set(0.0, 0.0, -1.0) : h.normalize();
    }
}
