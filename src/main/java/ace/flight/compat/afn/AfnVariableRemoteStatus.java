package ace.flight.compat.afn;

/** Where a device's long-range AFN registration stands. */
public enum AfnVariableRemoteStatus {
    /** Nothing registered for long range; channels are read locally. */
    LOCAL_ONLY,
    /** Long range is registered with AFN. */
    REGISTERED,
    /** Long range was asked for but could not be registered or kept. */
    REGISTRATION_FAILED
}
