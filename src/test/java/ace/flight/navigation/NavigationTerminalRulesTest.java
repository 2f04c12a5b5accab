/*
 * Unit tests for the navigation terminal's rules: stepping the route selection with redstone-style
 * pulses, resolving route axes that refer to the craft itself, saving and matching completion
 * checkpoints, enablement, profile compatibility and visuals, goggle progress telemetry, and
 * rejecting landing and orbit resumes. The private helpers build every fixture from scratch:
 * straight routes of evenly spaced legs, profiles owned by one fixed craft id, VALID slot
 * snapshots and resting vehicle snapshots. Tests share no mutable state, so each one can run alone
 * and in any order.
 */
package ace.flight.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.BodyForwardFacing;
import ace.flight.navigation.NavigationProfileDefinition.AttitudeControl;
import ace.flight.navigation.NavigationProfileDefinition.DirectFlightPreset;
import ace.flight.navigation.NavigationProfileDefinition.EndBehavior;
import ace.flight.navigation.NavigationProfileDefinition.FixedAngle;
import ace.flight.navigation.NavigationProfileDefinition.PathEntry;
import ace.flight.navigation.NavigationProfileDefinition.SelfStaticVariableReference;
import ace.flight.navigation.NavigationProfileDefinition.VariableReference;
import ace.flight.navigation.NavigationProfileDefinition.Waypoint;
import ace.flight.navigation.NavigationProfileDefinition.WaypointRoute;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class NavigationTerminalRulesTest {
    private static final ResourceLocation OVERWORLD = ResourceLocation.withDefaultNamespace("overworld");
    /**
     * One fixed id serves as both the profile's craft and the vehicle's structure, so the cases
     * where the terminal is aboard the craft can match by equality.
     */
    private static final UUID CRAFT = UUID.fromString("00000000-0000-0000-0000-00000000c0a7");

    /**
     * Builds a leg with fixed zero angles, the direct flight preset and terminal-following
     * attitude, so only the waypoint and the optional y reference differ between legs.
     */
    private static PathEntry path(double x, double y, double z, Optional<VariableReference> yReference) {
        return new PathEntry(new Waypoint(x, y, z), new FixedAngle(0), new FixedAngle(0), new FixedAngle(0), 15, 15,
                Optional.empty(), yReference, Optional.empty(), DirectFlightPreset.INSTANCE, Optional.empty(),
                AttitudeControl.FOLLOW_FLIGHT_TERMINAL);
    }

    /**
     * Legs sit 100 apart along x at y 64, so route(2, true) gives (0, 20, 0) with a self static y
     * reference and then (100, 64, 0). Only the self-climbing first leg carries a reference, which
     * is what usesSelf detects in the tests.
     */
    private static WaypointRoute route(int paths, boolean selfClimb) {
        List<PathEntry> entries = new java.util.ArrayList<>();
        for (int i = 0; i < paths; i++) {
            entries.add(path(i * 100.0, i == 0 && selfClimb ? 20.0 : 64.0, 0.0,
                    i == 0 && selfClimb ? Optional.of(new SelfStaticVariableReference()) : Optional.empty()));
        }
        return new WaypointRoute(entries, OVERWORLD, EndBehavior.RELEASE_CONTROL, true, Optional.empty(), List.of());
    }

    /**
     * Wraps a definition as a VALID slot at version 1 with its own fingerprint, the state that a
     * checkpoint for that definition is expected to match.
     */
    private static NavigationProfileSlotSnapshot slot(NavigationProfileDefinition definition) {
        return new NavigationProfileSlotSnapshot(1L, NavigationProfileSlotSnapshot.Status.VALID,
                Optional.of(definition),
                Optional.of(NavigationProfileFingerprint.of(definition)), "");
    }

    /**
     * Builds a schema 2 route profile for CRAFT, so two profiles can differ by revision alone or
     * by route alone.
     */
    private static NavigationProfileDefinition profile(long revision, WaypointRoute route) {
        return new NavigationProfileDefinition(2, CRAFT, revision, null, null, route);
    }

    /**
     * Builds a vehicle at rest at (x, 64, 0) with the identity orientation (w = 1) and no rotation
     * rate; the structure id and the available flag are what the resolver and the resume checks
     * compare.
     */
    private static NavigationVehicleStateSnapshot vehicle(boolean available, UUID structure, double x) {
        return new NavigationVehicleStateSnapshot(available ? NavigationVehicleStateSnapshot.Status.AVAILABLE
                : NavigationVehicleStateSnapshot.Status.UNAVAILABLE, "", "minecraft:overworld", structure, 0L, 0.0,
                x, 64.0, 0.0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    }

    /**
     * Selection starts at index 0 of 3 paths. It steps only on a high signal that is a new edge
     * and only while the target stays inside 0..2. Each step leaves it pending until it is
     * acknowledged.
     */
    @Test
    void pulsesStepTheSelectionWithinTheRouteUntilAcknowledged() {
        NavigationRouteSelection selection = new NavigationRouteSelection();
        assertFalse(selection.pulse(-1, 3, true, true), "no path before the first");
        assertFalse(selection.pulse(1, 3, false, true), "a low signal does not step");
        assertFalse(selection.pulse(1, 3, true, false), "a held signal steps once only");
        assertTrue(selection.pulse(1, 3, true, true));
        assertTrue(selection.pulse(1, 3, true, true));
        assertEquals(2, selection.waypointIndex());
        assertTrue(selection.pending());
        assertFalse(selection.pulse(1, 3, true, true), "no path after the last");
        // Stepping back from 2 lands on 1; acknowledging that index clears pending, and reset
        // returns the selection to 0.
        assertTrue(selection.pulse(-1, 3, true, true));
        selection.acknowledge(1);
        assertEquals(1, selection.waypointIndex());
        assertFalse(selection.pending());
        selection.reset();
        assertEquals(0, selection.waypointIndex());
    }

    @Test
    void selfAxesNeedTheCraftCarryingTheTerminalAndKeepTheirReference() {
        WaypointRoute route = route(2, true);
        assertTrue(NavigationSelfRouteResolver.usesSelf(route));
        assertFalse(NavigationSelfRouteResolver.usesSelf(route(2, false)));
        // On the ground (no structure) or aboard the craft, the route is left for the follower.
        assertSame(route, NavigationSelfRouteResolver.resolveFrames(route, vehicle(true, CRAFT, 0), null));
        // With the terminal's structure equal to the vehicle's, resolving keeps the self y
        // reference and the leg's stored y of 20.
        WaypointRoute resolved = NavigationSelfRouteResolver.resolve(route, vehicle(true, CRAFT, 0), CRAFT);
        assertEquals(route.paths().getFirst().yReference(), resolved.paths().getFirst().yReference());
        assertEquals(20.0, resolved.paths().getFirst().waypoint().y());
        // A self axis needs an available vehicle; the failure carries a fixed reason string rather
        // than returning the route unchanged.
        assertEquals("self_vehicle_unavailable", assertThrows(IllegalStateException.class,
                () -> NavigationSelfRouteResolver.resolveFrames(route, vehicle(false, CRAFT, 0), null)).getMessage());
        // A terminal on a structure other than the vehicle's also throws, even though the vehicle
        // is available.
        assertEquals("self_terminal_on_other_structure", assertThrows(IllegalStateException.class,
                () -> NavigationSelfRouteResolver.resolveFrames(route, vehicle(true, CRAFT, 0), UUID.randomUUID()))
                .getMessage());
        // A self-referenced leg with a NaN y cannot be resolved, so resolve throws instead of
        // passing NaN on to the follower.
        WaypointRoute broken = route.withPaths(List.of(path(0, Double.NaN, 0,
                Optional.of(new SelfStaticVariableReference()))));
        assertThrows(IllegalStateException.class, () -> NavigationSelfRouteResolver.resolve(broken,
                vehicle(true, CRAFT, 0), null));
    }

    @Test
    void completionCheckpointRoundTripsAndMatchesOnlyItsProfileVersion() {
        NavigationProfileDefinition definition = profile(3L, route(2, false));
        NavigationCompletionCheckpoint checkpoint = new NavigationCompletionCheckpoint(
                NavigationProfileFingerprint.of(definition), EndBehavior.HOVER);
        // A checkpoint that has been through toTag and fromTag must compare equal, which covers
        // both the fingerprint and the end behaviour.
        NavigationCompletionCheckpoint read = NavigationCompletionCheckpoint.fromTag(checkpoint.toTag());
        assertEquals(checkpoint, read);
        assertTrue(read.matches(slot(definition)));
        // The match covers both the revision (4 against 3) and the route content (3 paths against
        // 2), not just one of them.
        assertFalse(read.matches(slot(profile(4L, route(2, false)))), "another revision");
        assertFalse(read.matches(slot(profile(3L, route(3, false)))), "other content");
        // Even with the same definition and fingerprint, a TRANSITIONING slot at another version
        // does not match.
        assertFalse(read.matches(new NavigationProfileSlotSnapshot(2L,
                NavigationProfileSlotSnapshot.Status.TRANSITIONING,
                Optional.of(definition), Optional.of(NavigationProfileFingerprint.of(definition)), "")));
        // An empty tag or an unknown end-behaviour name gives null instead of throwing, so
        // unreadable saved data is simply dropped.
        assertNull(NavigationCompletionCheckpoint.fromTag(new CompoundTag()));
        CompoundTag unknown = checkpoint.toTag();
        unknown.putString("endBehavior", "LOOP");
        assertNull(NavigationCompletionCheckpoint.fromTag(unknown));
    }

    @Test
    void terminalRunsEnabledSupportedProfilesAndShowsItsWork() {
        // Either flag alone enables the terminal; only both false disable it.
        assertTrue(NavigationTerminalEnablement.effectiveEnabled(false, true));
        assertTrue(NavigationTerminalEnablement.effectiveEnabled(true, false));
        assertFalse(NavigationTerminalEnablement.effectiveEnabled(false, false));

        // Both a schema 2 route profile and a schema 1 target profile count as runnable; an
        // unknown schema 3 or a route with no paths is rejected.
        assertEquals(NavigationTaskBlockReason.NONE, NavigationTerminalProfileCompatibility.blockReason(
                profile(1L, route(1, false))));
        assertEquals(NavigationTaskBlockReason.NONE, NavigationTerminalProfileCompatibility.blockReason(
                new NavigationProfileDefinition(1, new NavigationProfileDefinition.Target(OVERWORLD, 0, 64, 0))));
        assertFalse(NavigationTerminalProfileCompatibility.isExecutable(
                new NavigationProfileDefinition(3, CRAFT, 1L, null, null, route(1, false))), "unknown schema");
        assertFalse(NavigationTerminalProfileCompatibility.isExecutable(profile(1L, route(0, false))), "no paths");

        // Working needs the first flag set and an active phase: WAITING_REFERENCE counts as
        // working, PAUSED does not.
        assertTrue(NavigationTerminalVisuals.working(true, NavigationTaskPhase.WAITING_REFERENCE));
        assertFalse(NavigationTerminalVisuals.working(true, NavigationTaskPhase.PAUSED));
        assertFalse(NavigationTerminalVisuals.working(false, NavigationTaskPhase.RUNNING));
        // The frame advances once every TICKS_PER_FRAME ticks and wraps after FRAMES frames, so
        // tick TICKS_PER_FRAME * FRAMES is frame 0 again.
        assertEquals(0, NavigationTerminalVisuals.frame(0));
        assertEquals(1, NavigationTerminalVisuals.frame(NavigationTerminalVisuals.TICKS_PER_FRAME));
        assertEquals(0, NavigationTerminalVisuals.frame((long) NavigationTerminalVisuals.TICKS_PER_FRAME
                * NavigationTerminalVisuals.FRAMES), "the animation loops");
        // Percent is scaled to PROGRESS_STEPS, where 100 gives all steps and 50 gives half; a
        // BLOCKED phase or a false first flag gives 0 whatever the percent.
        assertEquals(NavigationTerminalVisuals.PROGRESS_STEPS,
                NavigationTerminalVisuals.progress(true, NavigationTaskPhase.COMPLETED, 100));
        assertEquals(NavigationTerminalVisuals.PROGRESS_STEPS / 2,
                NavigationTerminalVisuals.progress(true, NavigationTaskPhase.RUNNING, 50));
        assertEquals(0, NavigationTerminalVisuals.progress(true, NavigationTaskPhase.BLOCKED, 80));
        assertEquals(0, NavigationTerminalVisuals.progress(false, NavigationTaskPhase.RUNNING, 80));
    }

    @Test
    void goggleProgressCountsFlownPathsAndTheShareOfTheCurrentLeg() {
        NavigationProfileSlotSnapshot slot = slot(profile(1L, route(4, false)));
        NavigationGoggleTelemetry.Progress progress = new NavigationGoggleTelemetry.Progress();
        // Consistent with the first sample on a path setting its starting distance: 40 of 80 is
        // half the leg, so (1 + 0.5) / 4 = 37.5, shown as 37, and the waypoint number is index 1 +
        // 1 = 2.
        progress.sample(1, 80.0, false);
        progress.sample(1, 40.0, false);
        NavigationGoggleTelemetry halfway = NavigationGoggleTelemetry.capture(true, slot, NavigationTaskPhase.RUNNING,
                1, progress);
        assertEquals(2, halfway.waypointNumber());
        assertEquals(4, halfway.waypointCount());
        assertEquals(37, halfway.percent());
        assertEquals(halfway, NavigationGoggleTelemetry.fromTag(halfway.toTag()));
        // A step to another path before it is sampled counts that path as not started.
        assertEquals(50, NavigationGoggleTelemetry.capture(true, slot, NavigationTaskPhase.RUNNING, 2, progress)
                .percent());
        // A closer sample changes the percent, yet sameContext still holds; changing only the
        // phase to HOLDING breaks it.
        progress.sample(1, 39.0, false);
        NavigationGoggleTelemetry closer = NavigationGoggleTelemetry.capture(true, slot, NavigationTaskPhase.RUNNING,
                1, progress);
        assertTrue(closer.sameContext(halfway));
        assertFalse(closer.sameContext(NavigationGoggleTelemetry.capture(true, slot, NavigationTaskPhase.HOLDING, 1,
                progress)));
        // The route's end, reached: a restored completion.
        NavigationProgressObservation.route(progress, 3, new Waypoint(300.0, 64.0, 0.0), vehicle(true, CRAFT, 299.0),
                2.0);
        assertEquals(100, NavigationGoggleTelemetry.capture(true, slot, NavigationTaskPhase.COMPLETED, 3, progress)
                .percent());
    }

    /**
     * The topology epoch appears both in the binding and in its forward-reference snapshot, so
     * binding(6) differs from binding(5) only in epoch.
     */
    private static NavigationRouteBinding binding(long topologyEpoch) {
        NavigationControllerSettings.AxisPd axis = new NavigationControllerSettings.AxisPd(1, 0, 10, 10);
        return new NavigationRouteBinding(NavigationProfileFingerprint.of(profile(1L, route(2, false))), 1L,
                topologyEpoch, new NavigationForwardReferenceSnapshot(NavigationForwardReferenceSnapshot.Status.DEFAULT,
                BodyForwardFacing.NORTH, null, topologyEpoch),
                new NavigationRouteBinding.Controller(0, NavigationControllerKind.BODY_VELOCITY, CRAFT, 0L), null, null,
                List.of(), List.of(), new NavigationControllerSettings.BodyVelocity(axis, axis, axis), null, null,
                Set.of());
    }

    @Test
    void landingResumesOnlyWhatNothingHasChangedUnder() {
        // A proxy whose every method returns null stands in for the computer; the same instance
        // goes to the checkpoint and to every rejection call.
        NavigationComputer computer = (NavigationComputer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NavigationComputer.class}, (proxy, method, args) -> null);
        NavigationLandingResume.Configuration glide = new NavigationLandingResume.Configuration(true, 40, 30, 4, 60, 5);
        NavigationLandingResume checkpoint = new NavigationLandingResume(binding(5L), vehicle(true, CRAFT, 0), 7L,
                1_000L, glide, computer, UUID.randomUUID());
        // Time is in nanoseconds: soon is half a second after the checkpoint was taken at 1,000.
        long soon = 1_000L + 500_000_000L;
        // Drifting from x 0 to x 3 on the same craft does not reject; each later call changes
        // exactly one input and expects its own reason.
        assertEquals("none", checkpoint.rejection(binding(5L), vehicle(true, CRAFT, 3), 7L, soon, glide, computer));
        assertEquals("binding_changed", checkpoint.rejection(binding(6L), vehicle(true, CRAFT, 3), 7L, soon, glide,
                computer));
        assertEquals("configuration_changed", checkpoint.rejection(binding(5L), vehicle(true, CRAFT, 3), 7L, soon,
                NavigationLandingResume.configuration(null), computer));
        assertEquals("vehicle_changed", checkpoint.rejection(binding(5L), vehicle(true, UUID.randomUUID(), 3), 7L,
                soon, glide, computer));
        // One nanosecond past MAX_AGE_NANOS counts as expired.
        assertEquals("expired", checkpoint.rejection(binding(5L), vehicle(true, CRAFT, 3), 7L,
                1_000L + NavigationLandingResume.MAX_AGE_NANOS + 1L, glide, computer));
        // The orbit resume adds one check on top of the landing checkpoint: the body id must still
        // equal the one it was saved with.
        NavigationOrbitResume orbit = new NavigationOrbitResume(checkpoint, "body-a");
        assertEquals("none", orbit.rejection(binding(5L), vehicle(true, CRAFT, 3), 7L, soon, glide, computer,
                "body-a"));
        assertEquals("body_changed", orbit.rejection(binding(5L), vehicle(true, CRAFT, 3), 7L, soon, glide, computer,
                "body-b"));
    }
}
