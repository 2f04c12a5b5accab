/*
 * Checks three pieces the fan hook consults. AeroEngineReverseMeasurementOverride.measure sets an
 * override for one fan object while its supplier runs, returns the supplier's result and restores
 * the previous state afterwards. Nested scopes stack per fan, and the innermost one wins.
 * AeroEngineReverseVisualState answers its flag only from its own tick through LIFETIME_TICKS
 * later. The structure check answers false for any object and for null.
 */
package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * What the engine fan's reverse-thrust hook reads: the measurement override, the client snapshot, the structure check.
 */
class AeroEngineFanReverseBridgeTest {
    @Test
    void measurementForcesTheMeasuredFanOnlyAndTheClientSnapshotLapses() {
        Object fan = new Object();
        Object otherFan = new Object();
        assertNull(AeroEngineReverseMeasurementOverride.currentFor(fan));
        // The inner scope targets otherFan, so fan still reads the outer TRUE.
        assertEquals(Boolean.TRUE, AeroEngineReverseMeasurementOverride.measure(fan, true,
                () -> AeroEngineReverseMeasurementOverride.measure(otherFan, false,
                        () -> AeroEngineReverseMeasurementOverride.currentFor(fan))));
        assertEquals(Boolean.FALSE, AeroEngineReverseMeasurementOverride.measure(fan, true,
                () -> AeroEngineReverseMeasurementOverride.measure(fan, false,
                        () -> AeroEngineReverseMeasurementOverride.currentFor(fan))), "the innermost scope wins");
        assertNull(AeroEngineReverseMeasurementOverride.currentFor(fan), "restored after the measurement");

        AeroEngineReverseVisualState snapshot = new AeroEngineReverseVisualState(true, 100L);
        // The snapshot taken at tick 100 still answers at exactly 100 + LIFETIME_TICKS. It lapses
        // one tick later and gives nothing for a tick before it was taken.
        assertEquals(Boolean.TRUE, snapshot.overrideAt(100L + AeroEngineReverseVisualState.LIFETIME_TICKS));
        assertNull(snapshot.overrideAt(101L + AeroEngineReverseVisualState.LIFETIME_TICKS));
        assertNull(snapshot.overrideAt(99L));

        // Without Aero Engineering no structure is one whose exhaust reverses, so the fan keeps its own predicate.
        assertFalse(AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(new Object()));
        assertFalse(AeronauticsPropellerFCCSupport.isAeroEngineExhaustReverseStructure(null));
    }
}
