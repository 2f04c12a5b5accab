/*
 * Body-frame contract between the flight computer and a thruster. The computer reads capacity,
 * axis and cone half-angle, checks availability and the link, then sends a force each tick.
 * Reverse running is opt-in through defaults that do nothing. Player thrust and the already-fired
 * force default to zero, so the computer allocates the whole demand.
 */
package ace.flight.api;

/**
 * What the flight control computer reads from and commands on a thruster. Vectors are in the
 * body frame; capacities follow {@link FCCThrustCapacity}.
 */
public interface IFCCThruster {
    /** Largest force the thruster can deliver now; zero while it cannot fire. */
    double getFCCThrustCapacity();

    /** Unit direction of the force at zero deflection. */
    double[] getFCCThrustAxis();

    /** Half angle of the cone around the axis that the force may take, in degrees. */
    double getFCCThrustHalfAngleDeg();

    /** Whether the thruster's control mode lets the computer drive it now. */
    boolean isFCCControlAvailable();

    /** The computer's force for this tick; the thruster keeps it only briefly unless renewed. */
    void commandFCCThrust(double[] force);

    /** True while a computer drives the thruster. */
    boolean isFCCLinked();

    /** Thrusters that can run in reverse offer the reverse permission; others ignore it. */
    default boolean supportsFCCReverseConfig() {
        // While this returns false the default setter does nothing and the default getter keeps
        // reverse disallowed.
        return false;
    }

    default void setFCCReverseAllowed(boolean allowed) {
    }

    /** Whether the computer may drive the thruster in reverse now, as last set by the player. */
    default boolean isFCCReverseAllowed() {
        return false;
    }

    /**
     * Force the player has the thruster fire with while the computer may not drive it; the
     * thruster delivers it itself, aimed by the computer's command, and the computer allocates the rest.
     */
    default double getFCCPlayerThrust() {
        return 0.0;
    }

    /**
     * Force the thruster pushes its body with itself in this physics step, as its own tick fixed it;
     * the computer takes it off what it applies.
     */
    default double[] getFCCFiredForce() {
        // A new zero array on each call, so a caller may write into it without affecting later
        // calls.
        return new double[3];
    }
}
