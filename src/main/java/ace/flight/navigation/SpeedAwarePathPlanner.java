/*
 * Builds the path in the horizontal plane first. It steps a position forward and rotates its
 * direction about the vertical axis until it faces the target or is within one step of it, then
 * appends the target itself. A second pass measures the polyline and gives each point a height
 * interpolated by the distance travelled to it. The y of heading plays no part.
 */
package ace.flight.navigation;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;

/**
 * Plans a flyable polyline from a start pose to a target: the heading turns toward the target on a
 * circle of the given radius, easing in over transitionLength (curvature grows linearly, as on a
 * clothoid), then runs straight. Height changes evenly along the path.
 */
public final class SpeedAwarePathPlanner {

    private SpeedAwarePathPlanner() {
    }

    /** Points from start to target, both included. */
    public static List<Vector3d> plan(Vector3d start, Vector3d heading, Vector3d target,
            double turnRadius, double transitionLength) {
        // The negated comparisons also reject NaN, since every comparison with NaN is false.
        if (!(turnRadius > 0.0) || !Double.isFinite(turnRadius)
                || !(transitionLength >= 0.0) || !Double.isFinite(transitionLength)) {
            throw new IllegalArgumentException("invalid_path_turn_radius");
        }
        Vector3d toTarget = new Vector3d(target.x - start.x, 0.0, target.z - start.z);
        Vector3d direction = new Vector3d(heading.x, 0.0, heading.z);
        // A vertical or zero heading falls back to facing the target directly.
        if (direction.lengthSquared() < 1.0e-12) {
            direction.set(toTarget);
        }
        // When start and target share x and z, only the two end points are returned.
        if (direction.lengthSquared() < 1.0e-12) {
            return List.of(new Vector3d(start), new Vector3d(target));
        }
        direction.normalize();
        // Example: a radius of 10 gives a step of 1.25, and a radius of 40 is capped at 2.
        double step = Math.max(0.25, Math.min(2.0, turnRadius / 8.0));
        List<Vector3d> horizontal = new ArrayList<>();
        Vector3d position = new Vector3d(start.x, 0.0, start.z);
        horizontal.add(new Vector3d(position));
        double turned = 0.0;
        // Enough steps for the distance, a full circle and the easing.
        int limit = (int) Math.ceil((toTarget.length() + 2.0 * Math.PI * turnRadius + transitionLength) / step) + 16;
        for (int i = 0; i < limit; i++) {
            Vector3d remaining = new Vector3d(target.x - position.x, 0.0, target.z - position.z);
            // Once within one step, the loop stops and the appended target closes the gap.
            if (remaining.length() <= step) {
                break;
            }
            double error = FixedWingGuidance.headingError(direction, remaining);
            // When the direction already faces the target, the remaining leg is the straight
            // segment to the appended target.
            if (Math.abs(error) < 1.0e-6) {
                break;
            }
            double side = Math.signum(error);
            // rotateY by +π/2 points at the centre of a turn that rotateY by positive angles makes.
            Vector3d center = new Vector3d(direction).rotateY(side * Math.PI / 2.0).mul(turnRadius).add(position);
            double turn;
            // Example: radius 20, target 15 blocks to the turning side. The target is 5 from the
            // centre, so the path runs straight, and turned resets so the easing restarts when
            // turning resumes.
            if (new Vector3d(target.x, 0.0, target.z).distance(center) < turnRadius) {
                // The target lies inside this turn circle: run straight until it is outside.
                turn = 0.0;
                turned = 0.0;
            } else {
                // ease rises linearly to 1. Example: step 1 and transition 4 give 0.25, 0.5 and
                // 0.75 of step/turnRadius, then the full amount.
                double ease = transitionLength > 0.0 ? Math.min(1.0, (turned + step) / transitionLength) : 1.0;
                // The remaining heading error caps the turn, so the last turning step can't
                // overshoot the target bearing.
                turn = side * Math.min(Math.abs(error), ease * step / turnRadius);
                turned += step;
            }
            // Moving along the direction turned by half the step's turn follows the arc more
            // closely than the old direction would.
            position.fma(step, new Vector3d(direction).rotateY(turn * 0.5));
            direction.rotateY(turn);
            horizontal.add(new Vector3d(position));
        }
        // The target is always appended, even when the loop ran out of steps first.
        horizontal.add(new Vector3d(target.x, 0.0, target.z));
        double length = 0.0;
        for (int i = 1; i < horizontal.size(); i++) {
            length += horizontal.get(i).distance(horizontal.get(i - 1));
        }
        List<Vector3d> points = new ArrayList<>(horizontal.size());
        double travelled = 0.0;
        for (int i = 0; i < horizontal.size(); i++) {
            Vector3d point = horizontal.get(i);
            if (i > 0) {
                travelled += point.distance(horizontal.get(i - 1));
            }
            // Height changes at a constant rate along the path length. When the length is zero,
            // every point, including the first, takes the target height.
            double fraction = length > 1.0e-9 ? travelled / length : 1.0;
            points.add(new Vector3d(point.x, start.y + (target.y - start.y) * fraction, point.z));
        }
        return points;
    }
}
