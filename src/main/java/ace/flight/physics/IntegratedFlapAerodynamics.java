/*
 * Value record that names one integrated sail on a flap surface, read by the flap wrench
 * prediction.
 */
package ace.flight.physics;

/**
 * Integrated sail carried by a flap surface. localPos is the packed block position of the sail
 * in its assembly and names its coefficient control; tier selects the force multiplier.
 */
public record IntegratedFlapAerodynamics(long localPos, int tier, IntegratedSailMode mode) {
    /** A null mode means SAIL, as in IntegratedSailAerodynamics.Sample. */
    public IntegratedFlapAerodynamics {
        // Normalised in the compact constructor so that readers never see a null mode.
        if (mode == null) mode = IntegratedSailMode.SAIL;
    }
}
