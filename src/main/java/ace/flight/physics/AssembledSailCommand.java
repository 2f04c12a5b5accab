/*
 * Stores the most recent sail command for one flap's sail assembly and answers coefficient queries
 * from the flap. publish clamps the coefficients and snapshots them together with the assembly and
 * the current Step. coefficient returns the stored value only when the reader passes the same
 * assembly and an equal Step and says the command is active. A failed publish clears the old
 * command, so a stale command is never left behind.
 */
package ace.flight.physics;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The sail coefficients a computer gave one flap's sail assembly. A command holds only for the
 * assembly and the physics step it was published in; any other read sees full coefficients (1).
 */
public final class AssembledSailCommand {
    /** A physics step: the stepping system during one game tick. */
    public record Step(SubLevelPhysicsSystem system, long gameTime) {
    }

    /**
     * Assembly, step and coefficients are bundled so that one volatile read gives a reader a
     * consistent set from a single publish.
     */
    private record Published(Object assembly, Step step, Map<Long, Double> coefficients) {
    }

    // Written by the computer and read by the flap, possibly on different threads.
    private volatile Published published;

    /** The step of a stepping system, or null without one or before it has a level. */
    @Nullable
    public static Step step(@Nullable SubLevelPhysicsSystem system) {
        // The Step takes the level's game time at call time, so two steps taken in different ticks
        // are never equal.
        return system == null || system.getLevel() == null ? null
                : new Step(system, system.getLevel().getGameTime());
    }

    public void clear() {
        published = null;
    }

    /**
     * Stores the coefficients for this assembly and step, each clamped to 0..1. Without an assembly
     * or a step nothing is stored, and a non-finite coefficient refuses the whole command.
     */
    public boolean publish(@Nullable Object assembly, @Nullable Object step, Map<Long, Double> coefficients) {
        // step is typed as Object, and only a Step instance is accepted. Anything else, including
        // null, clears the current command.
        if (assembly == null || !(step instanceof Step current)) {
            clear();
            return false;
        }
        // Clamped values go into a fresh map, and Map.copyOf then freezes it, so later changes to
        // the caller's map do not reach readers.
        Map<Long, Double> copy = new HashMap<>();
        for (Map.Entry<Long, Double> entry : coefficients.entrySet()) {
            Double value = entry.getValue();
            if (value == null || !Double.isFinite(value)) {
                clear();
                return false;
            }
            // A value of 1.4 is stored as 1.0, and -0.2 as 0.0.
            copy.put(entry.getKey(), Math.max(0.0, Math.min(1.0, value)));
        }
        published = new Published(assembly, current, Map.copyOf(copy));
        return true;
    }

    /** The commanded coefficient of the sail at localPos, or 1 when no live command covers it. */
    public double coefficient(@Nullable Object assembly, @Nullable Object step, long localPos, boolean active) {
        // The field is read once, so every check below and the lookup use the same command even if
        // a publish runs concurrently.
        Published command = published;
        // The assembly is compared by identity, and the Step by record equality, meaning the same
        // system and game time. A query from the next tick therefore gets 1.
        if (!active || command == null || assembly != command.assembly() || !command.step().equals(step)) {
            return 1.0;
        }
        // A sail missing from the command also gets the full coefficient of 1.
        return command.coefficients().getOrDefault(localPos, 1.0);
    }
}
