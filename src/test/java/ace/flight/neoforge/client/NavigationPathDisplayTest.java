/*
 * Checks how NavigationPathDisplayState turns synced path frames into strokes per dimension, and
 * how NavigationPathDisplayClient draws each stroke as a four-vertex quad. Frames are built by
 * sync with one tracking segment at a fixed terminal. The state is given tick numbers so its
 * expiry can be traced tick by tick. The recorder from ThrusterFlameTest collects the emitted
 * vertex positions and colours.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput.Phase;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput.Position;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput.Source;
import ace.flight.network.SyncNavigationPathDisplayPayload;
import ace.flight.network.SyncNavigationPathDisplayPayload.Frame;
import ace.flight.network.SyncNavigationPathDisplayPayload.Segment;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

/** The path display's client side: synced frames become strokes, and strokes become quads. */
class NavigationPathDisplayTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    private static final BlockPos TERMINAL = new BlockPos(3, 70, 3);

    /**
     * Wraps the points in one tracking segment with both flags false, inside a frame of fresh
     * random ids at index 0; only the dimension, source and points vary between calls.
     */
    private static SyncNavigationPathDisplayPayload sync(ResourceLocation dimension, Source source,
            Position... points) {
        Segment segment = new Segment(Phase.TRACKING, source, false, false, List.of(points));
        return new SyncNavigationPathDisplayPayload(dimension, TERMINAL,
                new Frame(UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 0, List.of(segment)));
    }

    private static void assertAt(double x, double y, double z, Position actual) {
        assertEquals(x, actual.x(), 1.0e-9);
        assertEquals(y, actual.y(), 1.0e-9);
        assertEquals(z, actual.z(), 1.0e-9);
    }

    @Test
    void aSyncedPathBecomesStrokesAndCameraFacingQuads() {
        var state = new NavigationPathDisplayState();
        state.setDimension(OVERWORLD);
        // Accepted at tick 10; the tick matters only for expiry, which the other test checks.
        state.accept(sync(OVERWORLD, Source.ADOPTED_PLAN, new Position(0, 80, 0), new Position(100, 80, 0)), 10L);

        var paths = List.copyOf(state.visible(OVERWORLD));
        assertEquals(1, paths.size());
        var strokes = paths.getFirst().strokes();
        // The line itself, then a two-barb arrow at 48 and at 96 blocks along it.
        assertEquals(5, strokes.size());
        assertAt(100, 80, 0, strokes.getFirst().end());
        assertAt(48, 80, 0, strokes.get(1).end());
        // Each barb ends at its arrow's tip, so strokes 1 and 3 end at 48 and 96; a third arrow
        // would fall at 144, past the 100-block end.
        assertAt(96, 80, 0, strokes.get(3).end());

        var quad = new ThrusterFlameTest.Recorder();
        Vec3 camera = new Vec3(50, 90, 0);
        for (var stroke : strokes) {
            // An identity matrix, so the recorded positions are the quad corners as drawClient
            // computes them from the stroke and camera.
            NavigationPathDisplayClient.drawStroke(quad, new Matrix4f(), camera, stroke, new Vector3d());
        }
        // Four vertices for each of the five strokes.
        assertEquals(5 * 4, quad.positions.size());
        // The line's quad is widened across both the line and the view: 10 blocks below the camera, along z.
        assertEquals(-0.025F, quad.positions.getFirst()[2], 1.0e-4F);
        assertEquals(0xE457F4FF, (int) quad.colors.getFirst());
    }

    @Test
    void previewsAreDashedAndStaleForeignOrClearedPathsDrop() {
        var state = new NavigationPathDisplayState();
        state.setDimension(OVERWORLD);
        // A 12-block preview gets dashes over 0-4 and 7-11.
        state.accept(sync(OVERWORLD, Source.NOMINAL_PREVIEW, new Position(0, 0, 0), new Position(12, 0, 0)), 100L);
        var strokes = state.visible(OVERWORLD).iterator().next().strokes();
        // Dashes are 4 long with gaps of 3: 0 to 4 and 7 to 11, and the next would start at 14,
        // past the 12-block end.
        assertEquals(2, strokes.size());
        assertAt(7, 0, 0, strokes.get(1).start());
        assertAt(11, 0, 0, strokes.get(1).end());

        state.accept(sync(ResourceLocation.withDefaultNamespace("the_nether"), Source.ADOPTED_PLAN,
                new Position(0, 0, 0), new Position(5, 0, 0)), 101L);
        // The nether frame does not touch the overworld path, which is still the only one shown.
        assertEquals(1, state.visible(OVERWORLD).size());
        // The overworld path accepted at tick 100 is still kept at tick 124 and is dropped at tick
        // 125.
        state.expire(124L);
        assertEquals(1, state.visible(OVERWORLD).size());
        state.expire(125L);
        assertTrue(state.visible(OVERWORLD).isEmpty());

        state.accept(sync(OVERWORLD, Source.ADOPTED_PLAN, new Position(0, 0, 0), new Position(5, 0, 0)), 130L);
        // A frame of null clears the terminal's path at once, without waiting for expiry.
        state.accept(new SyncNavigationPathDisplayPayload(OVERWORLD, TERMINAL, null), 131L);
        assertTrue(state.visible(OVERWORLD).isEmpty());
    }
}
