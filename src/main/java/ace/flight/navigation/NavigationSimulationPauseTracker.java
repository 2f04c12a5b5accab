/*
 * Computes nanoseconds of lost simulation time from timestamps that the main and physics threads
 * report separately. Each observe call compares the new timestamp with that thread's previous one;
 * the first call per thread only records it. Both threads go through credit, which keeps one
 * shared creditedUntil mark so overlapping intervals are credited once.
 */
package ace.flight.navigation;

/**
 * Finds time the simulation did not run, so leases can be credited for it. A gap between two
 * observations of one thread longer than a quarter of the lease lifetime is a stall, credited
 * beyond that quarter; the physics thread also credits every interval that began paused. Time
 * credited through one thread is never credited again through the other.
 */
public final class NavigationSimulationPauseTracker {
    private boolean mainSeen, physicsSeen, physicsPaused, credited;
    private long lastMain, lastPhysics, creditedUntil;

    /** Returns the nanoseconds to credit, 0 when the main thread ticked normally. */
    public long observeMain(long now, long ttlNanos) {
        long credit = mainSeen ? stall(lastMain, now, ttlNanos) : 0;
        mainSeen = true;
        lastMain = now;
        return credit;
    }

    public long observePhysics(long now, long ttlNanos, boolean paused) {
        // The paused flag saved by the previous call decides this interval: if the physics thread
        // was paused, the whole gap counts with no threshold.
        long credit = !physicsSeen ? 0 : physicsPaused ? credit(lastPhysics, now) : stall(lastPhysics, now, ttlNanos);
        physicsSeen = true;
        physicsPaused = paused;
        lastPhysics = now;
        return credit;
    }

    private long stall(long last, long now, long ttlNanos) {
        long threshold = ttlNanos / 4;
        // Example: a TTL of 400 ms gives a 100 ms threshold, so a 250 ms gap credits 150 ms and a
        // 90 ms gap credits nothing.
        return now - last > threshold ? credit(last + threshold, now) : 0;
    }

    private long credit(long from, long to) {
        // Comparing by subtraction keeps the order correct if the long values wrap. Example: with
        // the mark at 500, an interval of 300..700 credits only 200 and moves the mark to 700.
        long start = credited && creditedUntil - from > 0 ? creditedUntil : from;
        // An interval that lies wholly inside already credited time returns 0 and leaves the mark
        // unchanged.
        if (to - start <= 0) return 0;
        credited = true;
        creditedUntil = to;
        return to - start;
    }
}
