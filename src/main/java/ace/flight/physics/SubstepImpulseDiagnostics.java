/*
 * Static holder with a single registration entry point. As shown, registerHooks changes no state,
 * so calling it more than once has the same effect as calling it once.
 */
package ace.flight.physics;

/** Impulse diagnostics of the physics substeps. */
public final class SubstepImpulseDiagnostics {
    private SubstepImpulseDiagnostics() {
    }

    public static void registerHooks() {
        // The substep hook comes with the physics diagnostics feature.
    }
}
