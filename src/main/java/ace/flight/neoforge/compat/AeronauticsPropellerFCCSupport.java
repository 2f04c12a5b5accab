/*
 * Tells whether an object is an Aero Engineering engine structure result by walking its class
 * chain and comparing binary names, so no Aero Engineering class is referenced here.
 */
package ace.flight.neoforge.compat;

/** Recognises the Aero Engineering engine structures whose exhaust the computer can reverse. */
public final class AeronauticsPropellerFCCSupport {
    static final String ENGINE_STRUCTURE_RESULT =
            "com.cxw.aeroengineering.content.engine.EngineStructure$Result";

    private AeronauticsPropellerFCCSupport() {
    }

    /**
     * True for an engine structure result of Aero Engineering (or a subclass of it), the structure
     * whose reverse predicate the engine fan hook overrides. Anything else, and null, is not.
     */
    public static boolean isAeroEngineExhaustReverseStructure(Object engineStructureResult) {
        // A subclass matches through one of its superclasses. A null argument never enters the
        // loop and gives false.
        for (Class<?> type = engineStructureResult == null ? null : engineStructureResult.getClass();
                type != null; type = type.getSuperclass()) {
            if (type.getName().equals(ENGINE_STRUCTURE_RESULT)) return true;
        }
        return false;
    }
}
