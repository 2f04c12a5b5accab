/*
 * Checks the helpers the Synaxis flap mixin calls, using inputs built directly with no level.
 * SynaxisFlapSettings reads a saved control mode and limits from a tag. SynaxisFlapCommand holds a
 * computer's target, clamped to its range, under a lease counted in ticks. SynaxisFlapAccess binds
 * block entities and strips forces from a config record. The first test feeds the Range read from
 * the tag straight into a command, so the two classes must share that record.
 */
package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.ActuatorControlMode;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

/** The bridges the Synaxis flap mixin calls, given what the mixin hands them. */
class SynaxisFlapBridgeTest {
    @Test
    void computerDrivesTheFlapWithinTheSavedModeAndLimitsWhileItsLeaseLives() {
        // The tag cfc$endNativeWrite saved; cfc$readNativeLink reads it back through the settings.
        CompoundTag saved = new CompoundTag();
        saved.putDouble("cfc_flap_min", -10.0);
        saved.putDouble("cfc_flap_max", 20.0);
        saved.putString("cfc_flap_control_mode", ActuatorControlMode.COMPUTER.name());
        assertEquals(ActuatorControlMode.COMPUTER, SynaxisFlapSettings.readControlMode(saved));
        SynaxisFlapCommand.Range range = SynaxisFlapSettings.readRange(saved);
        SynaxisFlapCommand command = new SynaxisFlapCommand();
        command.range(range.min(), range.max());

        // Activated at tick 100, the lease still holds at 102 with age 2 and lapses at 103. The
        // requested 35 is clamped to the saved maximum of 20.
        command.activate(true, 100L);
        command.target(35.0);
        assertEquals(20.0, command.target());
        assertTrue(command.active(102L));
        assertEquals(2L, command.leaseAgeTicks(102L));
        assertFalse(command.active(103L), "an unrenewed lease lapses");

        // Narrowing the limits pulls the held target in; a refused request ends control.
        command.activate(true, 103L);
        command.range(-5.0, 5.0);
        assertEquals(5.0, command.target());
        command.activate(false, 104L);
        assertFalse(command.active(104L));
        // Once refused, the lease age reads as -1 and the held target drops back to 0. Setting a
        // minimum above the maximum then throws.
        assertEquals(-1L, command.leaseAgeTicks(104L));
        assertEquals(0.0, command.target());
        assertThrows(IllegalArgumentException.class, () -> command.range(10.0, -10.0));
    }

    @Test
    void oldAndBrokenSavesReadAsPlayerSmartOrTheDefaultRange() {
        // A save carrying only the old boolean key reads as PLAYER when that key is false. A tag
        // with neither key reads as SMART.
        CompoundTag legacy = new CompoundTag();
        legacy.putBoolean("cfc_flap_control_rotation", false);
        assertEquals(ActuatorControlMode.PLAYER, SynaxisFlapSettings.readControlMode(legacy));
        assertEquals(ActuatorControlMode.SMART, SynaxisFlapSettings.readControlMode(new CompoundTag()));

        // Three ranges all fall back to the shared DEFAULT_RANGE instance, as assertSame proves.
        // One is inverted (30 to 10), one has an end at -200 with the other stored as an int, and
        // one lacks its max.
        CompoundTag inverted = new CompoundTag();
        inverted.putDouble("cfc_flap_min", 30.0);
        inverted.putDouble("cfc_flap_max", 10.0);
        assertSame(SynaxisFlapCommand.DEFAULT_RANGE, SynaxisFlapSettings.readRange(inverted));
        CompoundTag outside = new CompoundTag();
        outside.putDouble("cfc_flap_min", -200.0);
        outside.putInt("cfc_flap_max", 0);
        assertSame(SynaxisFlapCommand.DEFAULT_RANGE, SynaxisFlapSettings.readRange(outside));
        CompoundTag oneEnd = new CompoundTag();
        oneEnd.putDouble("cfc_flap_min", -5.0);
        assertSame(SynaxisFlapCommand.DEFAULT_RANGE, SynaxisFlapSettings.readRange(oneEnd));
    }

    /**
     * A local record with lift, drag and angle components. decorativeConfig is expected to return
     * an equal record with lift and drag zeroed and the angle kept.
     */
    record FlapConfig(double liftCoefficient, float dragCoefficient, double maxAngle) {
    }

    @Test
    void withoutSynaxisNoFlapBindsAndADecorativeConfigMakesNoForce() {
        // An anonymous block entity with no type is not a Synaxis flap. Binding it fails, and
        // every later query reports UNBOUND, false or null.
        BlockEntity other = new BlockEntity(null, new BlockPos(0, 0, 0), Blocks.AIR.defaultBlockState()) {
        };
        assertFalse(SynaxisFlapAccess.bind(other));
        assertEquals(SynaxisFlapAccess.Readiness.UNBOUND, SynaxisFlapAccess.readiness(other));
        assertFalse(SynaxisFlapAccess.ready(other));
        assertNull(SynaxisFlapAccess.assembly(other));
        assertNull(SynaxisFlapAccess.geometry(other, 1.0));

        assertEquals(new FlapConfig(0.0, 0.0f, 30.0),
                SynaxisFlapAccess.decorativeConfig(new FlapConfig(1.2, 0.3f, 30.0)));
        Object notARecord = new Object();
        // A non-record argument comes back as the very same object.
        assertSame(notARecord, SynaxisFlapAccess.decorativeConfig(notARecord));
    }
}
