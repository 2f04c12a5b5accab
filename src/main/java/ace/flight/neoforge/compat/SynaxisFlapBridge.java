/*
 * Declares hooks on a flap bearing for getting and setting its ActuatorControlMode, limiting its
 * angle range in degrees, wrapping native NBT writes and link reads, and releasing the flap.
 */
package ace.flight.neoforge.compat;

import ace.flight.control.ActuatorControlMode;

import net.minecraft.nbt.CompoundTag;

/** Control-mode, range, save/sync and release hooks for a Synaxis flap bearing. */
public interface SynaxisFlapBridge {
    ActuatorControlMode cfc$getFlapControlMode();
    void cfc$setFlapControlMode(ActuatorControlMode mode);
    void cfc$setFlapRange(double minDegrees, double maxDegrees);
    void cfc$beginNativeWrite();
    void cfc$endNativeWrite(CompoundTag tag, boolean clientPacket);
    void cfc$readNativeLink(CompoundTag tag, boolean clientPacket);
    void cfc$releaseFlap();
}
