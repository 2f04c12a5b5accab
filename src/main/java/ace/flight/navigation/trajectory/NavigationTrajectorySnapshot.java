/*
 * Holds an immutable trajectory preview: identity, mode, status, segments of sampled points, and
 * the reasons the plan is partial. Compact constructors copy the lists and reject null fields,
 * empty or oversized segments, and points whose distance, speed or seconds are negative or
 * non-finite, so a built snapshot always meets these rules.
 */
package ace.flight.navigation.trajectory;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

public record NavigationTrajectorySnapshot(NavigationTrajectoryInput.Identity identity,
        NavigationTrajectoryInput.Mode mode, NavigationTrajectorySnapshot.Status status,
        List<NavigationTrajectorySnapshot.Segment> segments,
        List<NavigationTrajectoryInput.Reason> reasons) {
    public enum Status { COMPLETE, PARTIAL, UNAVAILABLE }

    public NavigationTrajectorySnapshot {
        Objects.requireNonNull(identity);
        Objects.requireNonNull(mode);
        Objects.requireNonNull(status);
        segments = List.copyOf(segments);
        reasons = List.copyOf(reasons);
    }

    /**
     * Sums over segments on each call; the total is not cached.
     */
    public int pointCount() {
        return segments.stream().mapToInt(segment -> segment.points().size()).sum();
    }

    public record Segment(NavigationTrajectoryInput.Phase phase, NavigationTrajectoryInput.Source source,
            boolean connectedToPrevious, boolean loop, List<Point> points) {
        public Segment {
            Objects.requireNonNull(phase);
            Objects.requireNonNull(source);
            points = List.copyOf(points);
            // Each segment must hold between 1 and 16384 points.
            if (points.isEmpty() || points.size() > 16384) {
                throw new IllegalArgumentException("invalid_trajectory_segment");
            }
        }
    }

    public record Point(NavigationTrajectoryInput.Position position, double distance, OptionalDouble referenceSpeed,
            OptionalDouble estimatedSeconds) {
        public Point {
            Objects.requireNonNull(position);
            Objects.requireNonNull(referenceSpeed);
            Objects.requireNonNull(estimatedSeconds);
            if (!Double.isFinite(distance) || distance < 0.0
                    || !valid(referenceSpeed) || !valid(estimatedSeconds)) {
                throw new IllegalArgumentException("invalid_trajectory_point");
            }
        }

        /**
         * An empty value is valid and means unknown; a present value must be finite and
         * non-negative.
         */
        private static boolean valid(OptionalDouble value) {
            return value.isEmpty()
                    || Double.isFinite(value.getAsDouble()) && value.getAsDouble() >= 0.0;
        }
    }
}
