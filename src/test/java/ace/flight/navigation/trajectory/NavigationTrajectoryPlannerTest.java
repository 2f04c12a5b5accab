/*
 * Tests NavigationTrajectoryPlanner.preview, which turns input sections (lines and arcs, each with
 * an optional speed) into sampled segments. Each point carries the distance travelled so far and
 * an estimated time. When the preview can't cover the whole route, it reports PARTIAL along with
 * the reasons. One test follows a line into an endless orbit. The other cuts a preview at a
 * distance budget across two sections that don't meet.
 */
package ace.flight.navigation.trajectory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.OptionalDouble;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NavigationTrajectoryPlannerTest {
    /**
     * Both tests use the same identity; none of the assertions depend on its fields.
     */
    private static final NavigationTrajectoryInput.Identity IDENTITY = new NavigationTrajectoryInput.Identity(
            UUID.randomUUID(), UUID.randomUUID(), 1, "minecraft:overworld", 0, 0L, 0.0);

    /**
     * Every position sits at y 64, so all the geometry in these tests lies in one horizontal
     * plane.
     */
    private static NavigationTrajectoryInput.Position at(double x, double z) {
        return new NavigationTrajectoryInput.Position(x, 64.0, z);
    }

    /** A climb-out line that joins an orbit: the preview follows both, with distance and time along the way. */
    @Test
    void previewSamplesALineIntoAnOrbit() {
        // A 20-block line at speed 10 takes 2 s; the speed field is in blocks per second, as the
        // time assertion shows.
        var line = new NavigationTrajectoryInput.Section(NavigationTrajectoryInput.Phase.CONNECT,
                NavigationTrajectoryInput.Source.ADOPTED_PLAN, new NavigationTrajectoryInput.Line(at(0, 0), at(20, 0)),
                OptionalDouble.of(10.0), false);
        // The arc is centred at (20, 64, 10) and starts 10 blocks toward -z, at (20, 64, 0), which
        // is where the line ends. It turns about the vertical axis through a full circle of radius
        // 10, and the final true marks it as a loop.
        var orbit = new NavigationTrajectoryInput.Section(NavigationTrajectoryInput.Phase.ORBIT,
                NavigationTrajectoryInput.Source.ADOPTED_PLAN, new NavigationTrajectoryInput.Arc(at(20, 10),
                        new NavigationTrajectoryInput.Position(0, 0, -10),
                        new NavigationTrajectoryInput.Position(0, 1, 0),
                        2 * Math.PI), OptionalDouble.of(20.0), true);
        var input = new NavigationTrajectoryInput(IDENTITY, NavigationTrajectoryInput.Mode.ORBIT,
                List.of(line, orbit), List.of());

        NavigationTrajectorySnapshot snapshot =
                NavigationTrajectoryPlanner.preview(input, NavigationTrajectoryOptions.DEFAULT);

        // An orbit never ends, so the preview is partial for the cyclic horizon only.
        assertEquals(NavigationTrajectorySnapshot.Status.PARTIAL, snapshot.status());
        assertEquals(List.of(NavigationTrajectoryInput.Reason.CYCLIC_HORIZON), snapshot.reasons());
        var lineSegment = snapshot.segments().get(0);
        var orbitSegment = snapshot.segments().get(1);
        // 20 blocks at a step of at most 8: start plus three points.
        assertEquals(4, lineSegment.points().size());
        assertTrue(orbitSegment.connectedToPrevious() && orbitSegment.loop());
        var last = orbitSegment.points().getLast();
        double circumference = 2 * Math.PI * 10;
        // Distance keeps accumulating across segments: 20 + 20π ≈ 82.83.
        assertEquals(20 + circumference, last.distance(), 1.0e-9);
        // The time also accumulates: 20 / 10 = 2 s on the line, plus 20π / 20 ≈ 3.14 s around the
        // orbit, about 5.14 s in all.
        assertEquals(2.0 + circumference / 20.0, last.estimatedSeconds().getAsDouble(), 1.0e-9);
        for (var point : orbitSegment.points()) {
            assertEquals(10.0, point.position().distance(at(20, 10)), 1.0e-9, "points lie on the orbit");
        }
    }

    @Test
    void distanceBudgetCutsThePreviewExactlyAndAGapLosesTime() {
        // 10 blocks at speed 5, which takes 2 s.
        var first = new NavigationTrajectoryInput.Section(NavigationTrajectoryInput.Phase.DIRECT,
                NavigationTrajectoryInput.Source.NOMINAL_PREVIEW,
                new NavigationTrajectoryInput.Line(at(0, 0), at(10, 0)),
                OptionalDouble.of(5.0), false);
        // This section starts at (10, 64, 5), 5 blocks from the first section's end at (10, 64,
        // 0), so the two don't join.
        var detached = new NavigationTrajectoryInput.Section(NavigationTrajectoryInput.Phase.DIRECT,
                NavigationTrajectoryInput.Source.NOMINAL_PREVIEW,
                new NavigationTrajectoryInput.Line(at(10, 5), at(40, 5)),
                OptionalDouble.of(5.0), false);
        var input = new NavigationTrajectoryInput(IDENTITY, NavigationTrajectoryInput.Mode.DIRECT,
                List.of(first, detached), List.of());

        // The 25.0 is the distance budget that the assertions below cut at.
        var snapshot = NavigationTrajectoryPlanner.preview(input,
                new NavigationTrajectoryOptions(64, 25.0, 8.0, 0.15, 1));

        assertEquals(NavigationTrajectorySnapshot.Status.PARTIAL, snapshot.status());
        assertEquals(List.of(NavigationTrajectoryInput.Reason.DISTANCE_LIMIT), snapshot.reasons());
        var cut = snapshot.segments().get(1);
        assertFalse(cut.connectedToPrevious());
        // The first section uses 10 of the 25, so the cut falls 15 blocks into the detached line,
        // at x = 10 + 15 = 25. The 5-block jump between sections doesn't count toward distance.
        assertEquals(25.0, cut.points().getLast().distance(), 1.0e-9);
        assertEquals(25.0, cut.points().getLast().position().x(), 1.0e-9);
        // After a jump, no time is estimated.
        assertTrue(cut.points().getLast().estimatedSeconds().isEmpty(), "no time across the jump");
    }
}
