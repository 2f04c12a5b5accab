package ace.flight.neoforge.sonic;

/** Watches body speed in the physics tick and sets off sonic booms. */
public final class SonicBoomPhysicsHandler {
    private SonicBoomPhysicsHandler() {
    }

    public static void registerHooks() {
        // The physics-tick hook comes with the sonic boom feature, with the flight computer it reads.
    }
}
