/*
 * Tests the redstone side of navigation in three parts. First, how NavigationRedstoneSignals turns
 * a Sample into strengths. Second, when a completed route counts as a finished fly-through. Third,
 * how NavigationRedstoneOutput broadcasts. A signal's frequency comes from the item set at slot
 * index ordinal * 2. Each tick transmits the current strengths from the terminal's position, and
 * received reads them from a position in the same level and within range. Event signals pulse for
 * PULSE_TICKS ticks, reset silences everything, and save followed by load restores the
 * frequencies.
 */
package ace.flight.navigation.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Sample;
import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class NavigationRedstoneOutputTest {
    private static final Item RED = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("terminal_misc_test", "red"), new Item(new Item.Properties()));
    private static final Item BLUE = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("terminal_misc_test", "blue"), new Item(new Item.Properties()));
    private static final BlockPos TERMINAL = new BlockPos(0, 64, 0);

    /**
     * Builds a running sample with the executing, fixed-wing and progress flags set, out of 4
     * waypoints. The strength test shows which argument drives which signal.
     */
    private static Sample running(int waypoint, int percent) {
        return new Sample(true, true, true, waypoint, 4, percent, false, false);
    }

    @Test
    void signalStrengthsFollowTheSample() {
        // In this sample the first flag feeds EXECUTING, the second FIXED_WING, and the third
        // gates PERCENT. The 3, 20 and 99 are the waypoint, the waypoint count and the percent,
        // and the last flag feeds FLY_THROUGH_COMPLETE.
        Sample sample = new Sample(true, false, true, 3, 20, 99, false, true);
        assertEquals(15, NavigationRedstoneSignals.strength(Signal.EXECUTING, sample));
        assertEquals(0, NavigationRedstoneSignals.strength(Signal.FIXED_WING, sample));
        assertEquals(3, NavigationRedstoneSignals.strength(Signal.WAYPOINT, sample));
        // A count of 20 saturates at the redstone maximum of 15.
        assertEquals(15, NavigationRedstoneSignals.strength(Signal.WAYPOINT_COUNT, sample), "capped at 15");
        // 99% gives 14; only 100% reaches 15.
        assertEquals(14, NavigationRedstoneSignals.strength(Signal.PERCENT, sample), "only 100% is full");
        assertEquals(15, NavigationRedstoneSignals.strength(Signal.PERCENT, running(4, 100)));
        // With the third flag false, PERCENT reads 0 whatever the percent field holds.
        assertEquals(0, NavigationRedstoneSignals.strength(Signal.PERCENT,
                new Sample(true, false, false, 3, 4, 80, false, false)), "no progress sampled");
        assertEquals(15, NavigationRedstoneSignals.strength(Signal.FLY_THROUGH_COMPLETE, sample));
    }

    @Test
    void flyThroughCompletesOnlyForTheRecordedFlyThroughRoute() {
        // A single-entry route. Only the fly-through flag, set per loop below, affects the
        // outcome.
        NavigationProfileDefinition.PathEntry path = new NavigationProfileDefinition.PathEntry(
                new NavigationProfileDefinition.Waypoint(0, 64, 0), new NavigationProfileDefinition.FixedAngle(0),
                new NavigationProfileDefinition.FixedAngle(0), new NavigationProfileDefinition.FixedAngle(0), 15, 15,
                Optional.empty(), Optional.empty(), Optional.empty(),
                NavigationProfileDefinition.DirectFlightPreset.INSTANCE, Optional.empty(),
                NavigationProfileDefinition.AttitudeControl.CUSTOM);
        // The same route is built once with fly-through and once without. COMPLETED with a
        // checkpoint should report true exactly when the flag is on.
        for (boolean flyThrough : List.of(true, false)) {
            NavigationProfileDefinition definition = new NavigationProfileDefinition(2, UUID.randomUUID(), 1L, null,
                    null, new NavigationProfileDefinition.WaypointRoute(List.of(path),
                    ResourceLocation.withDefaultNamespace("overworld"),
                    NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL, flyThrough, Optional.empty(), List.of()));
            // The fingerprint is taken from the definition and shared by the slot and the
            // checkpoint, so the two refer to the same profile.
            NavigationProfileFingerprint fingerprint = NavigationProfileFingerprint.of(definition);
            NavigationProfileSlotSnapshot slot = new NavigationProfileSlotSnapshot(1L,
                    NavigationProfileSlotSnapshot.Status.VALID, Optional.of(definition), Optional.of(fingerprint), "");
            NavigationCompletionCheckpoint checkpoint = new NavigationCompletionCheckpoint(fingerprint,
                    NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL);
            assertEquals(flyThrough, NavigationRedstoneSignals.completedFlyThrough(slot, NavigationTaskPhase.COMPLETED,
                    checkpoint));
            // A HOLDING phase or a missing checkpoint never counts as a completed fly-through.
            assertFalse(NavigationRedstoneSignals.completedFlyThrough(slot, NavigationTaskPhase.HOLDING, checkpoint));
            assertFalse(NavigationRedstoneSignals.completedFlyThrough(slot, NavigationTaskPhase.COMPLETED, null));
        }
    }

    @Test
    void outputsAreSentOnTheirFrequencyWithinRangeAndEventsPulse() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        NavigationRedstoneOutput output = new NavigationRedstoneOutput();
        // Setting an item at index ordinal * 2 assigns that signal's frequency.
        output.setFrequencyItem(Signal.WAYPOINT.ordinal() * 2, new ItemStack(RED));
        // A stack of 5 is set here, yet after reload the stored frequency holds 1 item.
        output.setFrequencyItem(Signal.LANDED.ordinal() * 2, new ItemStack(BLUE, 5));
        NavigationRedstoneOutput.Frequency red = output.frequency(Signal.WAYPOINT);
        NavigationRedstoneOutput.Frequency blue = output.frequency(Signal.LANDED);

        output.tick(level, TERMINAL, running(2, 40));
        // A receiver 100 blocks away along x hears waypoint 2, and one 128 blocks away hears
        // nothing.
        assertEquals(2, NavigationRedstoneOutput.received(level, new BlockPos(100, 64, 0), red));
        assertEquals(0, NavigationRedstoneOutput.received(level, new BlockPos(128, 64, 0), red), "out of range");
        // A different level gets nothing even at the terminal's own position, because transmission
        // stays within its level.
        assertEquals(0, NavigationRedstoneOutput.received(new ServerLevel(new MinecraftServer(), Level.OVERWORLD),
                TERMINAL, red), "another level");
        assertEquals(0, NavigationRedstoneOutput.received(level, TERMINAL, blue));

        // With the first flag false, the event is dropped, so the tick that follows sends nothing
        // on LANDED.
        output.events(100L, false, false, false, true);
        output.tick(level, TERMINAL, running(2, 40));
        assertEquals(0, NavigationRedstoneOutput.received(level, TERMINAL, blue), "no events without a fixed wing");
        // The same event is submitted twice for tick 101, yet the check after the loop shows it
        // yields a single pulse.
        output.events(101L, true, false, false, true);
        output.events(101L, true, false, false, true);
        // The pulse holds full strength 15 for exactly PULSE_TICKS ticks and drops to 0 on the
        // next tick.
        for (int tick = 0; tick < NavigationRedstoneOutput.PULSE_TICKS; tick++) {
            output.tick(level, TERMINAL, running(3, 60));
            assertEquals(15, NavigationRedstoneOutput.received(level, TERMINAL, blue));
        }
        output.tick(level, TERMINAL, running(3, 60));
        assertEquals(0, NavigationRedstoneOutput.received(level, TERMINAL, blue), "one pulse per event tick");
        // Continuous signals follow the latest sample, so the waypoint now reads 3.
        assertEquals(3, NavigationRedstoneOutput.received(level, TERMINAL, red));

        // After reset, nothing is transmitted until the next tick.
        output.reset();
        assertEquals(0, NavigationRedstoneOutput.received(level, TERMINAL, red));

        // The same provider is passed to both save and load.
        HolderLookup.Provider registries = new HolderLookup.Provider() {
        };
        NavigationRedstoneOutput loaded = new NavigationRedstoneOutput();
        loaded.load(output.save(registries), registries);
        assertEquals(red, loaded.frequency(Signal.WAYPOINT));
        // The stack of 5 set earlier comes back as a single item.
        assertEquals(1, loaded.frequencyItem(Signal.LANDED.ordinal() * 2).getCount(), "a frequency is one item");
        // EXECUTING never had an item set, so it still has no frequency after loading.
        assertTrue(loaded.frequency(Signal.EXECUTING) == null, "unset outputs stay unset");
    }
}
