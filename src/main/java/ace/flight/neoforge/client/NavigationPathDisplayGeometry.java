/*
 * Turns a synced trajectory frame into a flat list of straight strokes. Plan and history segments
 * become solid lines, the nominal preview becomes dashes, and a single-point hold becomes a small
 * cross. Arrowheads are placed at fixed distances along the path. The running arc length along
 * carries across connected segments, so dash and arrow spacing continues through joins, and it
 * restarts at zero when a segment is not connected. The returned list is immutable, which lets the
 * state cache reuse it for an unchanged frame.
 */
package ace.flight.neoforge.client;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.network.SyncNavigationPathDisplayPayload;

import java.util.ArrayList;
import java.util.List;

/// Converts a trajectory frame into renderable arc-length strokes.
final class NavigationPathDisplayGeometry {
    /// Preview dash length in blocks.
    private static final double DASH = 4.0;
    /// Preview period in blocks; the remaining space forms the gap between dashes.
    private static final double DASH_PERIOD = 7.0;
    /// Direction arrow spacing in blocks.
    private static final double ARROW_INTERVAL = 48.0;

    private static final NavigationTrajectoryInput.Position UP = new NavigationTrajectoryInput.Position(0.0, 1.0, 0.0);
    private static final NavigationTrajectoryInput.Position RUNWAY_LIFT = new NavigationTrajectoryInput.Position(0.0, 0.08, 0.0);

    private NavigationPathDisplayGeometry() {
    }

    /**
     * One straight line in world coordinates; its source selects the color when it is drawn.
     */
    record Stroke(NavigationTrajectoryInput.Position start, NavigationTrajectoryInput.Position end, NavigationTrajectoryInput.Source source) {
    }

    static List<Stroke> strokes(SyncNavigationPathDisplayPayload.Frame frame) {
        var strokes = new ArrayList<Stroke>();
        double along = 0.0;
        for (var segment : frame.segments()) {
            if (!segment.connected()) {
                along = 0.0;
            }
            var points = segment.points();
            // A one-point hold has no line for the point loop to draw, so it is marked by two
            // 1.3-block bars crossing along X and Z.
            if (points.size() == 1 && segment.phase() == NavigationTrajectoryInput.Phase.HOLD) {
                var center = points.getFirst();
                strokes.add(new Stroke(
                        center.add(new NavigationTrajectoryInput.Position(-0.65, 0.0, 0.0)),
                        center.add(new NavigationTrajectoryInput.Position(0.65, 0.0, 0.0)),
                        segment.source()
                ));
                strokes.add(new Stroke(
                        center.add(new NavigationTrajectoryInput.Position(0.0, 0.0, -0.65)),
                        center.add(new NavigationTrajectoryInput.Position(0.0, 0.0, 0.65)),
                        segment.source()
                ));
            }
            for (int i = 1; i < points.size(); i++) {
                var start = points.get(i - 1);
                var end = points.get(i);
                // Raise ground-roll strokes slightly above the runway.
                if (segment.phase() == NavigationTrajectoryInput.Phase.GROUND_ROLL) {
                    start = start.add(RUNWAY_LIFT);
                    end = end.add(RUNWAY_LIFT);
                }
                double length = start.distance(end);
                // Near-zero pieces are skipped so the divisions by length below never see zero;
                // they do not advance along.
                if (length <= 1.0e-6) {
                    continue;
                }
                double next = along + length;
                if (segment.source() == NavigationTrajectoryInput.Source.NOMINAL_PREVIEW) {
                    dashes(strokes, start, end, along, next);
                } else {
                    strokes.add(new Stroke(start, end, segment.source()));
                }
                // The first station is the next multiple of 48 strictly past along, and stations
                // up to and including next fall on this piece. For example, along 40 with length
                // 60 gives next 100 and arrows at 48 and 96, at fractions 8/60 and 56/60. An arrow
                // exactly at a joint is placed only once, by the earlier piece.
                for (double station = (Math.floor(along / ARROW_INTERVAL) + 1.0) * ARROW_INTERVAL;
                     station <= next;
                     station += ARROW_INTERVAL) {
                    // The direction passed is the piece's unit vector.
                    arrow(strokes, start.lerp(end, (station - along) / length), end.subtract(start).scale(1.0 / length), segment.source());
                }
                along = next;
            }
        }
        return List.copyOf(strokes);
    }

    private static void dashes(List<Stroke> strokes, NavigationTrajectoryInput.Position start, NavigationTrajectoryInput.Position end, double along, double next) {
        // Starts at the period boundary at or before along and keeps the overlap of each 4-block
        // window with [along, next). For along 5 and next 16, stations 0, 7 and 14 give 5..4
        // (empty, skipped), 7..11 and 14..16.
        for (double station = Math.floor(along / DASH_PERIOD) * DASH_PERIOD; station < next; station += DASH_PERIOD) {
            double from = Math.max(along, station);
            double to = Math.min(next, station + DASH);
            if (to <= from) {
                continue;
            }
            // next − along is the piece length, so these fractions map arc length back onto the
            // straight piece.
            strokes.add(new Stroke(
                    start.lerp(end, (from - along) / (next - along)),
                    start.lerp(end, (to - along) / (next - along)),
                    NavigationTrajectoryInput.Source.NOMINAL_PREVIEW
            ));
        }
    }

    /**
     * Two barbs meet at the tip, each set back 1.65 blocks and out 0.85 blocks to either side,
     * perpendicular to the direction and world up. For a near-vertical direction, where that cross
     * product falls below 0.01, the X axis is used instead.
     */
    private static void arrow(List<Stroke> strokes, NavigationTrajectoryInput.Position tip, NavigationTrajectoryInput.Position direction, NavigationTrajectoryInput.Source source) {
        var side = direction.cross(UP);
        if (side.length() < 0.01) {
            side = direction.cross(new NavigationTrajectoryInput.Position(1.0, 0.0, 0.0));
        }
        side = side.unit().scale(0.85);
        var base = tip.subtract(direction.scale(1.65));
        strokes.add(new Stroke(base.add(side), tip, source));
        strokes.add(new Stroke(base.subtract(side), tip, source));
    }
}
