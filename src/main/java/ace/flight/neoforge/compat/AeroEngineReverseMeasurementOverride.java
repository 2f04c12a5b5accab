/*
 * Forces an engine fan's reverse state for the length of one measurement on one thread. measure
 * pushes a scope onto a thread-local chain and pops it afterwards, and currentFor walks that chain
 * from the innermost scope outward.
 */
package ace.flight.neoforge.compat;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * Forces an engine fan's reverse state on this thread while the flight computer measures its
 * forward and reverse thrust. Scopes nest; the innermost one for a fan wins.
 */
public final class AeroEngineReverseMeasurementOverride {
    private record Scope(Object engineFan, boolean reverse, @Nullable Scope outer) {
    }

    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private AeroEngineReverseMeasurementOverride() {
    }

    /** Runs the measurement with the fan's reverse state forced, restoring the outer scope after. */
    public static <T> T measure(Object engineFan, boolean reverse, Supplier<T> measurement) {
        Scope outer = CURRENT.get();
        CURRENT.set(new Scope(engineFan, reverse, outer));
        try {
            return measurement.get();
        } finally {
            // The outer scope is restored even when the measurement throws, so the chain stays
            // balanced. The outermost exit removes the value, so the thread keeps nothing
            // afterwards.
            if (outer == null) CURRENT.remove(); else CURRENT.set(outer);
        }
    }

    /** The forced state for this fan on this thread, or null outside a measurement of it. */
    @Nullable
    public static Boolean currentFor(Object engineFan) {
        for (Scope scope = CURRENT.get(); scope != null; scope = scope.outer()) {
            // Fans are matched by identity. With an outer scope forcing fan A to true and an inner
            // one forcing fan B to false, A reads true, B reads false and any other fan reads
            // null.
            if (scope.engineFan() == engineFan) return scope.reverse();
        }
        return null;
    }
}
