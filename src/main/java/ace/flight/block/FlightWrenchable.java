package ace.flight.block;

/** The mod's wrench contract for its own blocks. */
public interface FlightWrenchable {
    /** False for blocks whose facing the wrench must not turn. */
    boolean supportsWrenchRotation();
}
