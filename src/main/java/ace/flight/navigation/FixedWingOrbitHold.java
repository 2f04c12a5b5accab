/*
 * Holds only the Recovery reason, which the orbit entry sets and the orbit speed reads to drop to
 * its floor speed.
 */
package ace.flight.navigation;

/** Holding on an established fixed-wing orbit. */
final class FixedWingOrbitHold {
    private FixedWingOrbitHold() {
    }

    /**
     * Why the orbit is being recovered: NONE on the circle or on a planned entry, RECAPTURE after
     * the craft fell off an established circle, OVERSHOOT when the entry ran past the circle.
     */
    enum Recovery { NONE, RECAPTURE, OVERSHOOT }
}
