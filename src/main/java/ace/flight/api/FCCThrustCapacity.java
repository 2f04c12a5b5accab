/*
 * Static checks that sort a thrust capacity into unbounded, valid or enabled. Every comparison
 * with NaN is false, so a NaN capacity is none of the three.
 */
package ace.flight.api;

/**
 * Thrust capacity conventions. An unbounded (creative) thruster reports positive infinity; every
 * other capacity is a finite force of at least zero.
 */
public final class FCCThrustCapacity {
    private FCCThrustCapacity() {
    }

    /**
     * Positive infinity also passes valid and enabled, so those two checks alone cannot pick out
     * an unbounded thruster.
     */
    public static boolean isUnbounded(double capacity) {
        return capacity == Double.POSITIVE_INFINITY;
    }

    /**
     * NaN, negative and negative-infinite capacities are invalid.
     */
    public static boolean valid(double capacity) {
        return capacity >= 0.0;
    }

    /**
     * A valid capacity that can deliver any force at all.
     */
    public static boolean enabled(double capacity) {
        return capacity > 0.0;
    }
}
