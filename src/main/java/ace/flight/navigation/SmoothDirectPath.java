/*
 * Builds a sampled 3D path from a start point and heading to a target, using planner waypoints
 * when a turn radius is set and cubic Bézier curves otherwise, and tags every sample with its
 * running distance s. The constructor also derives a rotation-per-distance vector at each bending
 * sample, which speedLimit turns into a braking cap. The queries at, tangent, project and
 * trajectoryPoints all scan the samples in order and interpolate linearly, which relies on s
 * rising strictly; every append skips steps under 1e-9 to keep that true.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Vector3d;

public final class SmoothDirectPath {
    /**
     * s is the path distance of the middle sample; x, y, z are the rotation between its two
     * segments divided by their average length, so the magnitude is curvature.
     */
    private record Turn(double s, double x, double y, double z) {}
    /**
     * One path sample; s is the summed straight-line distance from the first sample.
     */
    private record Point(double s, double x, double y, double z) { Vector3d position() { return new Vector3d(x, y, z); } }
    private final List<Point> points;
    private final List<Turn> turns;
    /**
     * Zero means the path came from connect; speedLimit also uses it to choose which rate limit
     * applies.
     */
    private final double turnRadius;

    public SmoothDirectPath(Vector3d start, Vector3d initialDirection, Vector3d target, Optional<Double> targetY) { this(start, initialDirection, target, targetY, 0.0, 0.0); }

    public SmoothDirectPath(Vector3d start, Vector3d initialDirection, Vector3d target, Optional<Double> targetY, double turnRadius, double transitionLength) {
        if (!Double.isFinite(turnRadius) || turnRadius < 0 || !Double.isFinite(transitionLength) || transitionLength < 0) throw new IllegalArgumentException("invalid_smooth_turn_radius");
        this.turnRadius = turnRadius; if (!start.isFinite() || !initialDirection.isFinite() || !target.isFinite() || targetY.stream().anyMatch(y -> !Double.isFinite(y))) throw new IllegalArgumentException("invalid_smooth_path");
        ArrayList<Point> out = new ArrayList<>(); out.add(new Point(0, start.x, start.y, start.z));
        // h falls back to the start-to-target direction when initialDirection has zero length.
        // With zero radius, if targetY is off target.y by over 0.5 and the horizontal gap exceeds
        // 4, the path passes a midpoint 65% of the way along at height targetY: start (0,0,0),
        // target (10,0,0), targetY 5 gives mid (6.5,5,0).
        Vector3d h = unit(initialDirection, new Vector3d(target).sub(start)); Vector3d delta = new Vector3d(target).sub(start);
        // A positive radius hands the whole shape to the planner; each point it returns gets s
        // from the running distance.
        if (turnRadius > 0) for (Vector3d q : SpeedAwarePathPlanner.plan(start, h, target, turnRadius, transitionLength)) { Point p = out.getLast(); double d = p.position().distance(q); if (d > 1.0E-9) out.add(new Point(p.s + d, q.x, q.y, q.z)); }
        else if (delta.lengthSquared() > 1.0E-12) { if (targetY.isPresent() && Math.hypot(delta.x, delta.z) > 4 && Math.abs(target.y - targetY.get()) > 0.5) { Vector3d endH = unit(new Vector3d(delta.x, 0, delta.z), h); Vector3d mid = new Vector3d(start).lerp(target, 0.65); mid.y = targetY.get(); Vector3d midH = unit(new Vector3d(h.x, 0, h.z), endH); connect(out, start, midH, mid, endH); connect(out, mid, endH, target, unit(new Vector3d(target).sub(mid), endH)); } else connect(out, start, h, target, unit(delta, h)); }
        points = List.copyOf(out); ArrayList<Turn> found = new ArrayList<>();
        // Dividing by half of c.s - a.s turns the bend angle into rotation per distance; straight
        // runs add no turn.
        for (int i = 1; i < points.size() - 1; i++) { Point a = points.get(i - 1), b = points.get(i), c = points.get(i + 1); Vector3d omega = FollowHeadingGuidance.rotation(b.position().sub(a.position()), c.position().sub(b.position())); omega.div((c.s - a.s) * 0.5); if (omega.lengthSquared() > 1.0E-12) found.add(new Turn(b.s, omega.x, omega.y, omega.z)); }
        turns = List.copyOf(found);
    }

    /**
     * Control handles are a third of the gap long, at least 0.05. When ha points more than 120
     * degrees away from b (dot below -0.5), the curve first swings out through a point offset by
     * scale along ha and along ha crossed with world up, so it turns around instead of kinking.
     */
    private static void connect(ArrayList<Point> out, Vector3d a, Vector3d ha, Vector3d b, Vector3d hb) {
        double d = a.distance(b); if (d < 1.0E-8) return; Vector3d direct = new Vector3d(b).sub(a).normalize(); double scale = Math.max(0.05, d / 3);
        // The cross product vanishes when ha is vertical, hence the (1,0,0) fallback.
        if (ha.dot(direct) < -0.5) { Vector3d up = new Vector3d(ha).cross(0, 1, 0); if (up.lengthSquared() < 1.0E-8) up.set(1, 0, 0); up.normalize(); Vector3d mid = new Vector3d(a).fma(scale, ha).fma(scale, up); Vector3d hm = unit(new Vector3d(b).sub(mid), up); cubic(out,a,new Vector3d(a).fma(scale,ha),new Vector3d(mid).fma(-scale*.5,hm),mid); cubic(out,mid,new Vector3d(mid).fma(scale*.5,hm),new Vector3d(b).fma(-scale,hb),b); }
        else cubic(out,a,new Vector3d(a).fma(scale,ha),new Vector3d(b).fma(-scale,hb),b);
    }
    /**
     * n is twice the control-polygon length clamped to 32..256, so a polygon of length 50 gives
     * 100 steps. The loop starts at 1 because point a is already the last sample.
     */
    private static void cubic(ArrayList<Point> out, Vector3d a, Vector3d b, Vector3d c, Vector3d d) { int n=(int)Math.max(32,Math.min(256,Math.ceil((a.distance(b)+b.distance(c)+c.distance(d))*2))); for(int i=1;i<=n;i++){double t=(double)i/n,u=1-t;Vector3d q=new Vector3d(a).mul(u*u*u).fma(3*u*u*t,b).fma(3*u*t*t,c).fma(t*t*t,d);Point p=out.getLast();double step=p.position().distance(q);if(step>1.0E-9)out.add(new Point(p.s+step,q.x,q.y,q.z));}}

    /**
     * Only turns not yet passed count, with 0.5 of slack behind s. Each allows 0.7 of the
     * available rate divided by curvature, eased with distance d as sqrt((limit + a·horizon)^2 +
     * 2·a·d) − a·horizon: limit 10, a 2, horizon 0.5, d 20 gives sqrt(201) − 1 ≈ 13.18.
     */
    public double speedLimit(double s, double commandedSpeed, FollowHeadingGuidance.Limits limits, double acceleration, double horizon) { double v = commandedSpeed; for (Turn t : turns) { if (t.s < s - 0.5) continue; Vector3d omega = new Vector3d(t.x, t.y, t.z); double available = turnRadius > 0 ? limits.minimumPointingRate() : limits.rateAlong(omega); double turningLimit = Math.min(commandedSpeed, 0.70 * available / omega.length()); double distance = Math.max(0, t.s - s); double tr = acceleration * horizon; v = Math.min(v, Math.sqrt(Math.pow(turningLimit + tr, 2) + 2 * acceleration * distance) - tr); } return Math.max(0, v); }
    public double turnRadius() { return turnRadius; }
    public double length() { return points.getLast().s; }
    public int sampleCount() { return points.size(); }
    /**
     * Begins with the interpolated point at the clamped cursor, then adds only samples strictly
     * past it.
     */
    public List<NavigationTrajectoryInput.Position> trajectoryPoints(double cursor) { if (!Double.isFinite(cursor)) throw new IllegalArgumentException("invalid_trajectory_cursor"); cursor = Math.clamp(cursor, 0, length()); ArrayList<NavigationTrajectoryInput.Position> result = new ArrayList<>(); Vector3d start = at(cursor); result.add(NavigationTrajectoryCapture.point(start)); for (Point point : points) if (point.s > cursor + 1.0E-9) result.add(new NavigationTrajectoryInput.Position(point.x, point.y, point.z)); return List.copyOf(result); }
    /**
     * Distances past length return the last sample.
     */
    public Vector3d at(double s) { if (s <= 0) return points.getFirst().position(); for (int i = 1; i < points.size(); i++) { Point a = points.get(i - 1), b = points.get(i); if (s <= b.s) return a.position().lerp(b.position(), (s - a.s) / (b.s - a.s)); } return points.getLast().position(); }
    /**
     * Central difference over 0.1 either side, clamped to the path ends.
     */
    public Vector3d tangent(double s) { return unit(at(Math.min(length(), s + 0.1)).sub(at(Math.max(0, s - 0.1))), new Vector3d(0, 0, -1)); }
    /**
     * Clamps the window to the path, then projects onto each overlapping segment and keeps the
     * nearest s; minS wins ties, and an inverted window collapses to minS.
     */
    public double project(Vector3d position, double minS, double maxS) { minS = Math.max(0, Math.min(length(), minS)); maxS = Math.max(minS, Math.min(length(), maxS)); double bestScore = position.distanceSquared(at(minS)), best = minS; for (int i = 1; i < points.size(); i++) { Point a = points.get(i - 1), b = points.get(i); if (b.s < minS || a.s > maxS) continue; Vector3d ab = b.position().sub(a.position()); double t = Math.clamp(new Vector3d(position).sub(a.position()).dot(ab)/ab.lengthSquared(), 0, 1); double ds = Math.clamp(a.s+t*(b.s-a.s), minS, maxS); double score = position.distanceSquared(at(ds)); if (score < bestScore) { bestScore = score; best = ds; } } return best; }
    /**
     * Falls back to fallback, then to (0,0,-1), when a vector is near zero.
     */
    static Vector3d unit(Vector3d value, Vector3d fallback) { if (value.lengthSquared() > 1.0E-12) return new Vector3d(value).normalize(); if (fallback.lengthSquared() > 1.0E-12) return new Vector3d(fallback).normalize(); return new Vector3d(0,0,-1); }
}
