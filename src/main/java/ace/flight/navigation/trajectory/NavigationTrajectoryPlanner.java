/*
 * Samples a navigation input into a snapshot of points, walking its sections in order and cutting
 * lines, polylines and arcs into steps no longer than the configured maximum step. One Sampler per
 * call holds the running point count, cumulative distance, elapsed seconds and a stop flag, and
 * every helper shares them; every point goes through add, which advances distance and time. When
 * the point or distance budget runs out, sampling records the reason and stops. Once time is
 * marked unknown, by a gap between sections or a section without a positive speed, it stays
 * unknown for the rest of the plan.
 */
package ace.flight.navigation.trajectory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

/** Samples one immutable reference plan; it never invents time or exceeds the fixed budget. */
public final class NavigationTrajectoryPlanner {
    private NavigationTrajectoryPlanner() {}

    /**
     * Each call builds a fresh Sampler, so no counters or reasons carry over from one preview to
     * the next.
     */
    public static NavigationTrajectorySnapshot preview(
            NavigationTrajectoryInput input, NavigationTrajectoryOptions options) {
        Objects.requireNonNull(input);
        Objects.requireNonNull(options);
        return new Sampler(input, options).sample();
    }

    private static final class Sampler {
        private final NavigationTrajectoryInput input;
        private final NavigationTrajectoryOptions options;
        private final List<NavigationTrajectorySnapshot.Segment> segments = new ArrayList<>();
        /**
         * Seeded with the input's own reasons; the linked set keeps first-seen order and drops
         * duplicates, so a limit hit several times is listed once.
         */
        private final LinkedHashSet<NavigationTrajectoryInput.Reason> reasons;
        /**
         * Counts points across all segments, not per segment, and is compared against maxPoints.
         */
        private int count;
        private double distance;
        private double seconds;
        /**
         * Only ever switched from true to false, so a single gap or unknown speed removes time
         * from every later point.
         */
        private boolean timeKnown = true;
        private boolean stopped;
        private NavigationTrajectoryInput.Position previousEnd;

        Sampler(NavigationTrajectoryInput input, NavigationTrajectoryOptions options) {
            this.input = input;
            this.options = options;
            this.reasons = new LinkedHashSet<>(input.reasons());
        }

        NavigationTrajectorySnapshot sample() {
            for (NavigationTrajectoryInput.Section section : input.sections()) {
                // Both budgets are checked again before each section because a section can end
                // exactly on the distance budget without setting stopped.
                if (count >= options.maxPoints()) {
                    reasons.add(NavigationTrajectoryInput.Reason.POINT_LIMIT);
                    break;
                }
                if (distance >= options.maxDistance()) {
                    reasons.add(NavigationTrajectoryInput.Reason.DISTANCE_LIMIT);
                    break;
                }
                var points = new ArrayList<NavigationTrajectorySnapshot.Point>();
                // A section counts as connected only if it starts within 1e-6 of where the
                // previous one ended; the first section is never connected.
                boolean connected = previousEnd != null
                        && previousEnd.distance(section.curve().start()) <= 1.0e-6;
                if (previousEnd != null && !connected) {
                    timeKnown = false;
                }
                // The start point uses a zero step, so it moves neither distance nor time, and it
                // guarantees each segment has at least one point, as Segment requires.
                add(points, section.curve().start(), section, 0.0);
                // A curve of any other type produces a segment holding only its start point.
                if (section.curve() instanceof NavigationTrajectoryInput.Line line) {
                    line(points, line.start(), line.end(), section);
                } else if (section.curve() instanceof NavigationTrajectoryInput.Polyline polyline) {
                    for (int i = 1; i < polyline.points().size() && !stopped; i++) {
                        line(points, polyline.points().get(i - 1), polyline.points().get(i), section);
                    }
                } else if (section.curve() instanceof NavigationTrajectoryInput.Arc arc) {
                    arc(points, arc, section);
                }
                segments.add(new NavigationTrajectorySnapshot.Segment(
                        section.phase(), section.source(), connected, section.loop() && !stopped, points));
                // Safe to take the last point because the start point was always added.
                previousEnd = points.getLast().position();
                if (stopped) {
                    break;
                }
            }
            // No segments gives UNAVAILABLE, segments with no reasons gives COMPLETE, and anything
            // else gives PARTIAL.
            var status = segments.isEmpty() ? NavigationTrajectorySnapshot.Status.UNAVAILABLE
                    : reasons.isEmpty() ? NavigationTrajectorySnapshot.Status.COMPLETE
                    : NavigationTrajectorySnapshot.Status.PARTIAL;
            return new NavigationTrajectorySnapshot(
                    input.identity(), input.mode(), status, segments, List.copyOf(reasons));
        }

        private void line(List<NavigationTrajectorySnapshot.Point> points, NavigationTrajectoryInput.Position start,
                NavigationTrajectoryInput.Position end, NavigationTrajectoryInput.Section section) {
            double length = start.distance(end);
            // Zero-length edges add no points, which also avoids dividing by a zero length.
            if (length <= 1.0e-10) {
                return;
            }
            // For example, a length of 25 with maxStep 10 gives 3 intervals, each about 8.33 long,
            // ending at fractions 1/3, 2/3 and 1.
            double intervals = Math.max(1.0, Math.ceil(length / options.maxStep()));
            var previous = start;
            for (int i = 1; !stopped; i++) {
                // The fraction is clamped to 1 so the last point lands exactly on the end.
                var next = start.lerp(end, Math.min(1.0, i / intervals));
                if (!advance(points, previous, next, previous.distance(next), section)) {
                    break;
                }
                previous = next;
                if (i >= intervals) {
                    break;
                }
            }
        }

        private void arc(List<NavigationTrajectorySnapshot.Point> points, NavigationTrajectoryInput.Arc arc,
                NavigationTrajectoryInput.Section section) {
            double radius = arc.radial().length();
            // The ratio is capped at 1 to keep the square root within the domain of asin.
            double ratio = Math.min(1.0, options.chordError() / radius);
            // The step is the smallest of three angles: a quarter turn, the angle whose arc length
            // equals maxStep, and 4·asin(sqrt(e/2r)), where the chord's gap from the arc equals
            // chordError e. For radius 100, chordError 0.5 and maxStep 10, these are 1.57, 0.1 and
            // about 0.2, so the step is 0.1.
            double angleStep = Math.min(Math.PI / 2.0,
                    Math.min(options.maxStep() / radius, 4.0 * Math.asin(Math.sqrt(ratio / 2.0))));
            // Loop sections sweep the arc orbitRevolutions times.
            double sweep = arc.sweepRadians()
                    * (section.loop() ? options.orbitRevolutions() : 1);
            double intervals = Math.max(1.0, Math.ceil(Math.abs(sweep) / angleStep));
            var previous = arc.start();
            double previousFraction = 0.0;
            for (int i = 1; !stopped; i++) {
                double fraction = Math.min(1.0, i / intervals);
                // The fraction covers the whole swept range; it is scaled by the revolution count
                // again before it reaches arc.at.
                double originalFraction = fraction * (section.loop() ? options.orbitRevolutions() : 1);
                var next = arc.at(originalFraction);
                // The step is arc length (radius × |sweep| × fraction change), not chord length,
                // so distance follows the curve.
                double step = radius * Math.abs(sweep) * (fraction - previousFraction);
                if (!advanceArc(points, previous, next, step, section, arc, previousFraction, fraction)) {
                    break;
                }
                previous = next;
                previousFraction = fraction;
                if (i >= intervals) {
                    break;
                }
            }
            // Loop sections always add CYCLIC_HORIZON, even when the loop finished, so the result
            // is PARTIAL.
            if (section.loop()) {
                reasons.add(NavigationTrajectoryInput.Reason.CYCLIC_HORIZON);
            }
        }

        private boolean advanceArc(List<NavigationTrajectorySnapshot.Point> points,
                NavigationTrajectoryInput.Position previous, NavigationTrajectoryInput.Position next, double step,
                NavigationTrajectoryInput.Section section, NavigationTrajectoryInput.Arc arc,
                double from, double to) {
            // When the budget ends inside this step, the cut point is placed on the arc rather
            // than on the chord. For example, from 0.2 to 0.3 with a step of 10 and 4 remaining, f
            // = 0.24. The point limit is checked first so this extra point never exceeds
            // maxPoints.
            if (options.maxDistance() - distance < step) {
                if (count >= options.maxPoints()) {
                    return limit(NavigationTrajectoryInput.Reason.POINT_LIMIT);
                }
                double remaining = options.maxDistance() - distance;
                double f = from + (to - from) * remaining / step;
                add(points, arc.at(f * (section.loop() ? options.orbitRevolutions() : 1)), section, remaining);
                return limit(NavigationTrajectoryInput.Reason.DISTANCE_LIMIT);
            }
            return advance(points, previous, next, step, section);
        }

        private boolean advance(List<NavigationTrajectorySnapshot.Point> points,
                NavigationTrajectoryInput.Position previous, NavigationTrajectoryInput.Position next,
                double step, NavigationTrajectoryInput.Section section) {
            // The point limit is checked before any point is added, so count never passes
            // maxPoints.
            if (count >= options.maxPoints()) {
                return limit(NavigationTrajectoryInput.Reason.POINT_LIMIT);
            }
            double remaining = options.maxDistance() - distance;
            // A partial step is interpolated, for example 30% of the way when 3 of a step of 10
            // remain, which leaves distance exactly at maxDistance.
            if (remaining < step) {
                add(points, previous.lerp(next, remaining / step), section, remaining);
                return limit(NavigationTrajectoryInput.Reason.DISTANCE_LIMIT);
            }
            add(points, next, section, step);
            return true;
        }

        /**
         * Always returns false so callers can return it directly and end their loops.
         */
        private boolean limit(NavigationTrajectoryInput.Reason reason) {
            reasons.add(reason);
            stopped = true;
            return false;
        }

        private void add(List<NavigationTrajectorySnapshot.Point> points,
                NavigationTrajectoryInput.Position position, NavigationTrajectoryInput.Section section, double step) {
            distance += step;
            if (step > 0.0) {
                // A missing or non-positive speed makes time unknown for this point and every
                // later one.
                if (section.referenceSpeed().isEmpty() || section.referenceSpeed().getAsDouble() <= 0.0) {
                    timeKnown = false;
                } else if (timeKnown) {
                    seconds += step / section.referenceSpeed().getAsDouble();
                    // If seconds overflows to a non-finite value, time also becomes unknown, which
                    // keeps Point's validation satisfied.
                    if (!Double.isFinite(seconds)) {
                        timeKnown = false;
                    }
                }
            }
            points.add(new NavigationTrajectorySnapshot.Point(position, distance, section.referenceSpeed(),
                    timeKnown ? OptionalDouble.of(seconds) : OptionalDouble.empty()));
            count++;
        }
    }
}
