/*
 * Turns each terminal into a wireless redstone sender and keeps the shared table that receivers
 * read. Each tick the owner calls tick, which turns a NavigationRedstoneSignals.Sample and any
 * pulses started through events into one strength per frequency. It then replaces this output's
 * entry in a static table kept per level, and received scans that table for the strongest sender
 * in range. reset and withdraw take the entry out again, while save and load persist only the
 * frequency items.
 */
package ace.flight.navigation.redstone;

import ace.flight.navigation.redstone.NavigationRedstoneSignals.Signal;

import dev.ryanhcode.sable.Sable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The terminal's wireless redstone outputs. Each signal is sent on a two-item frequency set in the
 * terminal's redstone editor; a signal with both items empty is not sent. A receiver on a frequency
 * reads the strongest signal sent on it in its level from closer than RANGE blocks, as a redstone
 * link does.
 */
public final class NavigationRedstoneOutput {
    /** Two frequency items per signal: slot 2s is the first item of signal s, 2s+1 the second. */
    public static final int SLOTS = Signal.values().length * 2;
    /** Ticks an event output stays high. */
    static final int PULSE_TICKS = 4;
    /** Reach of a sent signal in blocks. */
    public static final int RANGE = 128;
    /**
     * Holds, per level, the latest transmission of each sending output, keyed by output identity.
     * The weak level keys let a discarded level's table be collected.
     */
    private static final Map<ServerLevel, Map<NavigationRedstoneOutput, Transmission>> SENT = new WeakHashMap<>();

    private final ItemStack[] frequencyItems = new ItemStack[SLOTS];
    private final int[] pulseTicks = new int[Signal.values().length];
    /**
     * Long.MIN_VALUE means no event yet, so the first event at any real game time starts a pulse.
     */
    private final long[] lastEventGameTime = new long[Signal.values().length];

    /** An item pair; a null item is an empty half. */
    public record Frequency(@Nullable Item first, @Nullable Item second) {
    }

    private record Transmission(BlockPos pos, Map<Frequency, Integer> channels) {
        /** Measured between where the two blocks are in the world, which Sable carries a body's plot into. */
        boolean reaches(ServerLevel level, BlockPos receiver) {
            // Compares the squared distance with RANGE squared (16384), so a sender exactly 128
            // blocks away does not reach.
            return Sable.HELPER.distanceSquaredWithSubLevels(level, Vec3.atLowerCornerOf(receiver), pos.getX(),
                    pos.getY(), pos.getZ()) < (double) RANGE * RANGE;
        }
    }

    public NavigationRedstoneOutput() {
        Arrays.fill(frequencyItems, ItemStack.EMPTY);
        Arrays.fill(lastEventGameTime, Long.MIN_VALUE);
    }

    /** The strongest signal on the frequency that reaches the receiver's position, 0 when none does. */
    public static int received(ServerLevel level, BlockPos receiver, Frequency frequency) {
        Map<NavigationRedstoneOutput, Transmission> sent = SENT.get(level);
        // Example: two senders on this frequency send 9 and 15, and only the 9 is within range, so
        // the receiver reads 9. A sender in range that does not use this frequency adds 0.
        return sent == null ? 0 : sent.values().stream().filter(transmission -> transmission.reaches(level, receiver))
                .mapToInt(transmission -> transmission.channels().getOrDefault(frequency, 0)).max().orElse(0);
    }

    public ItemStack frequencyItem(int slot) {
        return frequencyItems[slot];
    }

    public void setFrequencyItem(int slot, ItemStack stack) {
        // Keeps only the item in a one-count stack, so the count and other stack data never take
        // part in the frequency.
        frequencyItems[slot] = stack.isEmpty() ? ItemStack.EMPTY : new ItemStack(stack.getItem());
    }

    @Nullable
    public Frequency frequency(Signal signal) {
        ItemStack first = frequencyItems[signal.ordinal() * 2];
        ItemStack second = frequencyItems[signal.ordinal() * 2 + 1];
        // Half order matters: first X with second empty is Frequency(X, null), which is a
        // different channel from Frequency(null, X).
        return first.isEmpty() && second.isEmpty() ? null
                : new Frequency(first.isEmpty() ? null : first.getItem(), second.isEmpty() ? null : second.getItem());
    }

    /**
     * Fixed-wing flight events of this game tick start a pulse on their output; an event told twice
     * in one game tick starts one pulse. Without a fixed wing there are no events.
     */
    public void events(long gameTime, boolean wing, boolean takeoffComplete, boolean approachStarted, boolean landed) {
        if (!wing) {
            return;
        }
        pulse(Signal.TAKEOFF_COMPLETE, gameTime, takeoffComplete);
        pulse(Signal.APPROACH_STARTED, gameTime, approachStarted);
        pulse(Signal.LANDED, gameTime, landed);
    }

    private void pulse(Signal signal, long gameTime, boolean event) {
        // A repeat call at the same game time is ignored and cannot restart the pulse. An event in
        // a later tick restarts it at PULSE_TICKS even while a pulse is still running.
        if (event && lastEventGameTime[signal.ordinal()] != gameTime) {
            lastEventGameTime[signal.ordinal()] = gameTime;
            pulseTicks[signal.ordinal()] = PULSE_TICKS;
        }
    }

    /** Sends this tick's strengths from pos; signals sharing a frequency send the strongest of them. */
    public void tick(ServerLevel level, BlockPos pos, NavigationRedstoneSignals.Sample sample) {
        Map<Frequency, Integer> channels = new HashMap<>();
        for (Signal signal : Signal.values()) {
            // Strength is read before the countdown, so a pulse set to 4 sends 15 on the next four
            // tick calls (counter 4, 3, 2, 1) and 0 after that.
            int strength = signal.event() ? (pulseTicks[signal.ordinal()] > 0 ? 15 : 0)
                    : NavigationRedstoneSignals.strength(signal, sample);
            if (signal.event() && pulseTicks[signal.ordinal()] > 0) {
                pulseTicks[signal.ordinal()]--;
            }
            Frequency frequency = frequency(signal);
            if (frequency != null) {
                channels.merge(frequency, strength, Math::max);
            }
        }
        // Withdrawing from every level first leaves at most one entry for this output, and drops
        // any entry left in a level it sent from before.
        withdraw();
        // WeakHashMap accepts a null key, so the null check stops a null level from getting a
        // table. The position is made immutable so that later changes to a mutable pos cannot move
        // the sender.
        SENT.computeIfAbsent(Objects.requireNonNull(level, "level"), ignored -> new HashMap<>())
                .put(this, new Transmission(pos.immutable(), channels));
    }

    /** Stops sending and drops pending pulses; the frequencies stay. */
    public void reset() {
        withdraw();
        Arrays.fill(pulseTicks, 0);
        // Clearing the event times lets an event in the same game tick as the reset start a new
        // pulse.
        Arrays.fill(lastEventGameTime, Long.MIN_VALUE);
    }

    private void withdraw() {
        SENT.values().forEach(sent -> sent.remove(this));
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        for (int slot = 0; slot < SLOTS; slot++) {
            if (!frequencyItems[slot].isEmpty()) {
                tag.put(Integer.toString(slot), frequencyItems[slot].saveOptional(registries));
            }
        }
        return tag;
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // Every slot is read. A missing key gives an empty compound, which parses to an empty
            // stack, so slots absent from the tag are cleared.
            frequencyItems[slot] = ItemStack.parseOptional(registries, tag.getCompound(Integer.toString(slot)));
        }
    }
}
