package ace.flight.physics;

import org.joml.Vector3d;

/** Cruise pieces of the fixed-wing trim. */
public final class FixedWingCruise {
    private FixedWingCruise() {}

    /**
     * Force and torque an engine (by linked index) already gives and keeps giving; the trim only
     * allocates what is left.
     */
    public record EngineBaseline(int linkedIndex, Vector3d force, Vector3d torque) {}
}
