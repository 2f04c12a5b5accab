package ace.flight.physics;

/** How an integrated sail turns airflow into force. */
public enum IntegratedSailMode {
    /** Lift and drag of a cambered sail; the control coefficient scales the lift. */
    SAIL,
    /** Normal force of a flat symmetric plate; the control coefficient scales that force. */
    SYMMETRIC
}
