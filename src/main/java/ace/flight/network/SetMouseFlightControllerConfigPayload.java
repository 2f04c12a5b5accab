/*
 * Packs the mouse flight controller's entire configuration into one payload, so a single send
 * replaces every setting at once instead of one packet per field. The record holds the position,
 * an enabled default, a body-forward index, twenty-eight doubles, a sync flag and two reticle
 * colours. write and read walk the components in declaration order, and read passes its values to
 * the canonical constructor by position, so adding or moving a component means changing the
 * record, write and read in the same place.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the whole configuration of the mouse flight controller at pos, as its screen applies it. */
public record SetMouseFlightControllerConfigPayload(
        BlockPos pos,
        boolean defaultEnabled,
        int bodyForwardIndex,
        double mouseSensitivity,
        double maxAimAngleDegrees,
        double pitchKp,
        double pitchKd,
        double yawKp,
        double yawKd,
        double rollKp,
        double rollKd,
        double maxPitchAcceleration,
        double maxYawAcceleration,
        double maxRollAcceleration,
        double maxBankDegrees,
        double aggressiveTurnDegrees,
        double noseCrosshairDistance,
        double maxPitchVelocity,
        double maxYawVelocity,
        double maxRollVelocity,
        double redstonePitchKp,
        double redstonePitchKd,
        double redstoneYawKp,
        double redstoneYawKd,
        double redstoneRollKp,
        double redstoneRollKd,
        double redstoneMaxPitchVelocity,
        double redstoneMaxYawVelocity,
        double redstoneMaxRollVelocity,
        double sableCameraCenterYOffset,
        double mouseTargetYOffset,
        boolean syncRedstoneMaxAngularVelocity,
        int targetReticleColor,
        int aircraftReticleColor) implements CustomPacketPayload {
    /**
     * Both sides must register the payload under this exact id.
     */
    public static final Type<SetMouseFlightControllerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_controller_config")
    );
    /**
     * ofMember takes the instance write for encoding and the static read for decoding.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SetMouseFlightControllerConfigPayload> STREAM_CODEC = StreamCodec.ofMember(
        SetMouseFlightControllerConfigPayload::write,
        SetMouseFlightControllerConfigPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /** The order matches read; colours are 24-bit RGB, so they go as plain ints. */
    private void write(RegistryFriendlyByteBuf buffer) {
        // The position is a packed long of eight bytes.
        buffer.writeBlockPos(pos);
        // The default flag is one byte; it is read back with readBoolean at the same place.
        buffer.writeBoolean(defaultEnabled);
        // The body-forward index is the only VarInt, so small values cost one byte.
        buffer.writeVarInt(bodyForwardIndex);
        // From here, twenty-eight doubles follow at eight bytes each, 224 bytes in all; adding up
        // every field gives 8 + 1 + 1 + 224 + 1 + 8 = 243 bytes for a small index.
        buffer.writeDouble(mouseSensitivity);
        buffer.writeDouble(maxAimAngleDegrees);
        // The gains go in pitch, yaw, roll order, each axis as Kp then Kd; read has no names, so
        // this pairing is kept only by the order.
        buffer.writeDouble(pitchKp);
        buffer.writeDouble(pitchKd);
        buffer.writeDouble(yawKp);
        buffer.writeDouble(yawKd);
        buffer.writeDouble(rollKp);
        buffer.writeDouble(rollKd);
        buffer.writeDouble(maxPitchAcceleration);
        buffer.writeDouble(maxYawAcceleration);
        buffer.writeDouble(maxRollAcceleration);
        buffer.writeDouble(maxBankDegrees);
        buffer.writeDouble(aggressiveTurnDegrees);
        buffer.writeDouble(noseCrosshairDistance);
        buffer.writeDouble(maxPitchVelocity);
        buffer.writeDouble(maxYawVelocity);
        buffer.writeDouble(maxRollVelocity);
        // The redstone gains and velocity limits repeat the same axis order as the mouse set above
        // them, and must stay in step with read.
        buffer.writeDouble(redstonePitchKp);
        buffer.writeDouble(redstonePitchKd);
        buffer.writeDouble(redstoneYawKp);
        buffer.writeDouble(redstoneYawKd);
        buffer.writeDouble(redstoneRollKp);
        buffer.writeDouble(redstoneRollKd);
        buffer.writeDouble(redstoneMaxPitchVelocity);
        buffer.writeDouble(redstoneMaxYawVelocity);
        buffer.writeDouble(redstoneMaxRollVelocity);
        buffer.writeDouble(sableCameraCenterYOffset);
        buffer.writeDouble(mouseTargetYOffset);
        // The sync flag sits between the last double and the colours; read takes readBoolean at
        // this same place.
        buffer.writeBoolean(syncRedstoneMaxAngularVelocity);
        // writeInt is a fixed four bytes, so each colour adds exactly four bytes whatever its
        // value.
        buffer.writeInt(targetReticleColor);
        buffer.writeInt(aircraftReticleColor);
    }

    private static SetMouseFlightControllerConfigPayload read(RegistryFriendlyByteBuf buffer) {
        // Each read lines up with one write in the same position: one boolean, one VarInt,
        // twenty-eight doubles, one boolean and two ints after the position.
        return new SetMouseFlightControllerConfigPayload(
            buffer.readBlockPos(),
            buffer.readBoolean(),
            buffer.readVarInt(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readBoolean(),
            buffer.readInt(),
            buffer.readInt()
        );
    }
}
