/*
 * Reports, with a fixed message code, that guidance cannot run until its performance reference is
 * ready.
 */
package ace.flight.navigation;

/** Thrown while the fixed-wing performance reference (v1, vr, trim) is not ready yet. */
public final class FixedWingReferenceUnavailableException extends RuntimeException {
    public FixedWingReferenceUnavailableException() {
        super("fixed_wing_reference_unavailable");
    }
}
