/*
 * Smooths the axial acceleration and braking limits over the landing by keeping a two-second deque
 * of measured samples and putting its worst case into the settings. resolve is called once per
 * sample with the raw settings: it appends, trims and rebuilds the axial limits. The status names
 * whether this sample was measured, only remembered, or measured with zero braking.
 */
package ace.flight.navigation;

import java.util.ArrayDeque;

/**
 * Axial budget learned over the landing: every measurement taken on its own sample enters a window
 * of the last two seconds, and the landing plans with the lowest acceleration and braking (and the
 * slowest response) in it. A sample without a measurement keeps the window's budget for up to a
 * second, marked "history"; after that the raw budget passes through.
 */
final class FixedWingLandingHistory {
    private static final double WINDOW_SECONDS = 2.0;
    private static final double HOLD_SECONDS = 1.0;

    private record Entry(double time, FixedWingAxialBudget.Limits limits) {
    }

    private final ArrayDeque<Entry> window = new ArrayDeque<>();

    FixedWingLandingHistory() {
    }

    FixedWingLandingHistory(FixedWingLandingHistory source) {
        window.addAll(source.window);
    }

    void reset() {
        window.clear();
    }

    /**
     * A time step backwards clears the window. The effective limits are tied to this sample.
     */
    FixedWingGuidance.Settings resolve(FixedWingGuidance.Settings settings, NavigationVehicleStateSnapshot vehicle) {
        double time = vehicle.physicsTimeSeconds();
        if (!Double.isFinite(time)) {
            return settings;
        }
        // Entries stay ordered by time, so only the newest one needs checking; after a rewind,
        // older-looking future samples would otherwise mix with the new ones in the trim and hold
        // checks.
        if (!window.isEmpty() && time < window.peekLast().time()) {
            window.clear();
        }
        FixedWingAxialBudget.Limits raw = settings.axial().forVehicle(vehicle);
        // A sample counts only if the raw limits are available and its braking was actually
        // sampled; anything else only ages the window.
        boolean measured = raw.available() && !"sample_unavailable".equals(raw.brakingStatus());
        if (measured) {
            window.addLast(new Entry(time, raw));
        }
        while (!window.isEmpty() && time - window.peekFirst().time() > WINDOW_SECONDS) {
            window.removeFirst();
        }
        // Example: the last measurement is at 10.0 s and there is none at 11.2 s; that exceeds the
        // 1 s hold, so the raw settings pass through even though the entry is still inside the 2 s
        // window.
        if (window.isEmpty() || !measured && time - window.peekLast().time() > HOLD_SECONDS) {
            return settings;
        }
        double acceleration = Double.POSITIVE_INFINITY;
        double braking = Double.POSITIVE_INFINITY;
        double response = 0.0;
        for (Entry entry : window) {
            acceleration = Math.min(acceleration, entry.limits().acceleration());
            braking = Math.min(braking, entry.limits().braking());
            response = Math.max(response, entry.limits().responseSeconds());
        }
        // Zero braking across the whole window is reported as a confirmed zero rather than as
        // missing data.
        String status = !measured ? "history" : braking > 0.0 ? "measured" : "confirmed_zero";
        return settings.withAxial(new FixedWingAxialBudget.Limits(
                true,
                acceleration,
                braking,
                response,
                status,
                window.peekLast().limits().environment(),
                vehicle
        ));
    }
}
