/*
 * Holds one flap's commanded angle, its allowed range and a lease tick behind a single instance
 * lock, so writes and reads from different threads see target and range consistently. activate
 * renews or ends the lease, active tests it against the current tick, and clear returns the flap
 * to neutral.
 */
package ace.flight.neoforge.compat;

/**
 * The flight computer's command for one Synaxis flap: a target angle kept inside the flap's range,
 * and a control lease the computer renews every tick. A lease not renewed lapses, so a computer
 * that stops driving the flap hands it back.
 */
public final class SynaxisFlapCommand {
    /** A lease renewed at tick t holds through tick t + LEASE_TICKS. */
    public static final long LEASE_TICKS = 2L;
    /**
     * Range is immutable, so one shared default can serve every command.
     */
    public static final Range DEFAULT_RANGE = new Range(-45.0, 45.0);

    private double target;
    private Range range = DEFAULT_RANGE;
    // Long.MIN_VALUE means no lease.
    private long leaseTick = Long.MIN_VALUE;

    /** Target limits in degrees, inside -180..180, min not above max. */
    public record Range(double min, double max) {
        public Range {
            // NaN fails isFinite and is rejected. A min equal to max is allowed and pins the
            // target to one angle.
            if (!Double.isFinite(min) || !Double.isFinite(max) || min < -180.0 || max > 180.0 || min > max) {
                throw new IllegalArgumentException("Invalid flap range " + min + ".." + max);
            }
        }

        double clamp(double angle) {
            return Math.max(min, Math.min(max, angle));
        }
    }

    public synchronized double target() {
        return target;
    }

    /** Stores the target clamped into the range; a non-finite target is ignored. */
    public synchronized void target(double degrees) {
        // With range -45..45, a target of 60 stores 45, while NaN leaves the previous target in
        // place.
        if (Double.isFinite(degrees)) target = range.clamp(degrees);
    }

    public synchronized Range range() {
        return range;
    }

    /** Sets the range (throwing on an invalid pair) and pulls the target inside it. */
    public synchronized void range(double min, double max) {
        range = new Range(min, max);
        // A target of 40 under a new range of -45..20 becomes 20.
        target = range.clamp(target);
    }

    /** Drops the lease and returns the target to neutral (or the range end nearest to it). */
    public synchronized void clear() {
        leaseTick = Long.MIN_VALUE;
        // With range 10..30, the neutral target becomes 10.
        target = range.clamp(0.0);
    }

    /** A granted request renews the lease at tick; a refused one ends it. */
    public synchronized void activate(boolean granted, long tick) {
        if (granted) {
            leaseTick = tick;
        } else {
            clear();
        }
    }

    public synchronized boolean active(long tick) {
        // A lease renewed at 100 holds through 102 and lapses at 103. A tick before 100 also reads
        // inactive.
        return leaseTick != Long.MIN_VALUE && tick >= leaseTick && tick - leaseTick <= LEASE_TICKS;
    }

    /** Ticks since the lease was last renewed, or -1 without a lease. */
    public synchronized long leaseAgeTicks(long tick) {
        return leaseTick == Long.MIN_VALUE ? -1L : tick - leaseTick;
    }
}
