/*
 * Immutable description of a navigation trajectory: an identity, a mode, up to 128 sections built
 * from lines, arcs or polylines, and a list of Reason codes. Every nested record checks its fields
 * in its compact constructor, so bad input fails at construction with an IllegalArgumentException
 * carrying a short code. Any instance therefore holds finite coordinates and lengths. An input
 * with no sections must carry at least one reason, which unavailable supplies.
 */
package ace.flight.navigation.trajectory;

import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.UUID;

public record NavigationTrajectoryInput(Identity identity, Mode mode, List<Section> sections, List<Reason> reasons) {
    public enum Mode { DIRECT, SMOOTH_DIRECT, FOLLOW, ORBIT, FIXED_WING }
    public enum Phase { DIRECT, CONNECT, CLIMB, LEVEL_OFF, TRACKING, FOLLOW_HISTORY, ORBIT_ENTRY, ORBIT, TAKEOFF_ACCELERATE, TAKEOFF_CLIMB, SPEED_RECOVERY, INTERCEPT_TURN, INTERCEPT_STRAIGHT, STABILIZE, DESCENT_ENTRY, DESCENT, FLARE, GROUND_ROLL, GO_AROUND, HOLD }
    public enum Source { ADOPTED_PLAN, NOMINAL_PREVIEW, TARGET_HISTORY }
    public enum Reason { NOT_READY, UNSUPPORTED_MODE, SAMPLE_UNAVAILABLE, DIMENSION_MISMATCH, UNKNOWN_TARGET_FUTURE, NOMINAL_HORIZON, CYCLIC_HORIZON, POINT_LIMIT, DISTANCE_LIMIT }
    /**
     * physicsSeconds must be finite and either non-negative or exactly -1; && binds tighter than
     * ||, so -1 is the only negative accepted.
     */
    public record Identity(UUID taskId, UUID planningSession, long revision, String dimension, int waypointIndex, long sampledNanos, double physicsSeconds) { public Identity { Objects.requireNonNull(taskId); Objects.requireNonNull(planningSession); Objects.requireNonNull(dimension); if (revision < 0 || dimension.isBlank() || waypointIndex < 0 || !Double.isFinite(physicsSeconds) || physicsSeconds < 0 && physicsSeconds != -1) throw new IllegalArgumentException("invalid_trajectory_identity"); } }
    /**
     * Coordinates must be finite, so any operation here that overflows throws. length nests hypot
     * to avoid overflow from squaring, and unit rejects lengths under 1e-12.
     */
    public record Position(double x, double y, double z) { public Position { if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) throw new IllegalArgumentException("non_finite_trajectory_position"); } public Position add(Position value) { return new Position(x + value.x, y + value.y, z + value.z); } public Position subtract(Position value) { return new Position(x - value.x, y - value.y, z - value.z); } public Position scale(double value) { return new Position(x * value, y * value, z * value); } public double dot(Position value) { return x * value.x + y * value.y + z * value.z; } public Position cross(Position value) { return new Position(y * value.z - z * value.y, z * value.x - x * value.z, x * value.y - y * value.x); } public double length() { return Math.hypot(Math.hypot(x, y), z); } public double distance(Position value) { return subtract(value).length(); } public Position unit() { double length = length(); if (!Double.isFinite(length) || length < 1.0E-12) throw new IllegalArgumentException("invalid_trajectory_axis"); return scale(1 / length); } public Position lerp(Position target, double progress) { return scale(1 - progress).add(target.scale(progress)); } }
    /**
     * Sealed, so only the three curve records can implement it.
     */
    public sealed interface Curve permits Line, Arc, Polyline { Position start(); Position end(); }
    public record Line(Position start, Position end) implements Curve { public Line { Objects.requireNonNull(start); Objects.requireNonNull(end); finiteLength(start.distance(end)); } }
    /**
     * at rotates radial about the unit normal by sweepRadians times progress, so sweep π at
     * progress 0.5 gives center minus radial. radial must be nonzero and perpendicular to normal
     * within a relative 1e-7, and sweep is capped at eight full turns. Building center plus radial
     * makes the constructor throw when the start point would not be finite.
     */
    public record Arc(Position center, Position radial, Position normal, double sweepRadians) implements Curve { public Arc { Objects.requireNonNull(center); Objects.requireNonNull(radial); normal = normal.unit(); double radius = radial.length(); finiteLength(radius); if (radius < 1.0E-9 || Math.abs(radial.dot(normal)) > radius * 1.0E-7 || !Double.isFinite(sweepRadians) || Math.abs(sweepRadians) > 16 * Math.PI) throw new IllegalArgumentException("invalid_trajectory_arc"); finiteLength(radius * Math.abs(sweepRadians)); center.add(radial); } public Position at(double progress) { double angle = sweepRadians * progress; return center.add(radial.scale(Math.cos(angle))).add(normal.cross(radial).scale(Math.sin(angle))); } @Override public Position start() { return center.add(radial); } @Override public Position end() { return at(1); } }
    /**
     * The list is copied; it needs 1 to 16,384 points and a finite total length.
     */
    public record Polyline(List<Position> points) implements Curve { public Polyline { points = List.copyOf(points); if (points.isEmpty() || points.size() > 16_384) throw new IllegalArgumentException("invalid_trajectory_polyline"); double length = 0; for (int index = 1; index < points.size(); ++index) length += points.get(index - 1).distance(points.get(index)); finiteLength(length); } @Override public Position start() { return points.getFirst(); } @Override public Position end() { return points.getLast(); } }
    /**
     * loop is allowed only for an arc sweeping a full ±2π within 1e-8; a present speed must be
     * finite and non-negative.
     */
    public record Section(Phase phase, Source source, Curve curve, OptionalDouble referenceSpeed, boolean loop) { public Section { Objects.requireNonNull(phase); Objects.requireNonNull(source); Objects.requireNonNull(curve); Objects.requireNonNull(referenceSpeed); if (referenceSpeed.isPresent() && (!Double.isFinite(referenceSpeed.getAsDouble()) || referenceSpeed.getAsDouble() < 0)) throw new IllegalArgumentException("invalid_trajectory_speed"); if (loop && (!(curve instanceof Arc arc) || Math.abs(Math.abs(arc.sweepRadians()) - 2 * Math.PI) > 1.0E-8)) throw new IllegalArgumentException("invalid_trajectory_loop"); } }
    /**
     * Both lists are copied, so later edits to the caller's lists do not reach this record.
     */
    public NavigationTrajectoryInput { Objects.requireNonNull(identity); Objects.requireNonNull(mode); sections = List.copyOf(sections); reasons = List.copyOf(reasons); if (sections.size() > 128) throw new IllegalArgumentException("too_many_trajectory_sections"); if (sections.isEmpty() && reasons.isEmpty()) throw new IllegalArgumentException("missing_trajectory_reason"); }
    public static NavigationTrajectoryInput unavailable(Identity identity, Mode mode, Reason reason) { return new NavigationTrajectoryInput(identity, mode, List.of(), List.of(reason)); }
    /**
     * Shared guard that turns an infinite or NaN length into trajectory_length_overflow.
     */
    private static void finiteLength(double value) { if (!Double.isFinite(value)) throw new IllegalArgumentException("trajectory_length_overflow"); }
}
