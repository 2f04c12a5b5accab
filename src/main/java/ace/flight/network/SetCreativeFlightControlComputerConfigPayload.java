/*
 * Carries every setting of the creative flight computer screen in one payload for the block at
 * pos. write lays out the position and the fixed-wing config through its own codec, then each
 * controller's default on flag followed by its numbers, and finally the gravity and sonic boom
 * settings. read must pull them in exactly that order. The altitude mode stays a raw int, unlike
 * the two attitude enums.
 */
package ace.flight.network;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: every setting of the creative flight computer's screen at once. The two modes
 * cross the wire as control indices, so an unknown index reads as the mode's fallback.
 */
public record SetCreativeFlightControlComputerConfigPayload(
        BlockPos pos, CreativeFlightControlComputerBlockEntity.FixedWingConfig fixedWing,
        boolean computerDefaultEnabled,
        boolean attitudeDefaultEnabled, AttitudeHoldMode attitudeMode, BodyForwardFacing bodyForwardFacing,
        double attitudeKp, double attitudeKd,
        boolean altitudeDefaultEnabled, int altitudeMode, boolean altitudeHasSetAltitude,
        double altitudeKp, double altitudeKd, double presetAltitude,
        boolean velocityDefaultEnabled,
        double velocityKpX, double velocityKpY, double velocityKpZ,
        double velocityKdX, double velocityKdY, double velocityKdZ,
        double maxVxPos, double maxVxNeg, double maxVyPos, double maxVyNeg, double maxVzPos, double maxVzNeg,
        boolean angularDefaultEnabled,
        double angularKpX, double angularKpY, double angularKpZ,
        double angularKdX, double angularKdY, double angularKdZ,
        double maxWxPos, double maxWxNeg, double maxWyPos, double maxWyNeg, double maxWzPos, double maxWzNeg,
        boolean considerGravity, boolean sonicBoomEnabled,
        double sonicBoomSpeedThreshold, double sonicBoomVolumeMultiplier) implements CustomPacketPayload {
    public static final Type<SetCreativeFlightControlComputerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_creative_fcc_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SetCreativeFlightControlComputerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetCreativeFlightControlComputerConfigPayload::write,
            SetCreativeFlightControlComputerConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The fixed-wing config uses its own STREAM_CODEC, nested between the position and the
        // flags. Its layout is therefore set by FixedWingConfig, and it must decode exactly as
        // many bytes as it encodes, or every field after it is misread.
        CreativeFlightControlComputerBlockEntity.FixedWingConfig.STREAM_CODEC.encode(buf, fixedWing);
        buf.writeBoolean(computerDefaultEnabled);
        buf.writeBoolean(attitudeDefaultEnabled);
        // Written as controlIndex values, not ordinals, and read pairs each one with the matching
        // fromControlIndex call.
        buf.writeVarInt(attitudeMode.controlIndex());
        buf.writeVarInt(bodyForwardFacing.controlIndex());
        writeDoubles(buf, attitudeKp, attitudeKd);
        buf.writeBoolean(altitudeDefaultEnabled);
        // The altitude mode is a plain int, so it crosses without any mapping, unlike the attitude
        // mode and facing.
        buf.writeVarInt(altitudeMode);
        buf.writeBoolean(altitudeHasSetAltitude);
        // presetAltitude is written whatever altitudeHasSetAltitude says, so every field keeps a
        // fixed place.
        writeDoubles(buf, altitudeKp, altitudeKd, presetAltitude);
        buf.writeBoolean(velocityDefaultEnabled);
        // Twelve velocity doubles: kp for x, y, z, then kd for x, y, z, then the positive and
        // negative limits for x, then y, then z.
        writeDoubles(buf, velocityKpX, velocityKpY, velocityKpZ, velocityKdX, velocityKdY, velocityKdZ,
            maxVxPos, maxVxNeg, maxVyPos, maxVyNeg, maxVzPos, maxVzNeg);
        buf.writeBoolean(angularDefaultEnabled);
        // The angular block uses the same order of twelve doubles as the velocity block.
        writeDoubles(buf, angularKpX, angularKpY, angularKpZ, angularKdX, angularKdY, angularKdZ,
            maxWxPos, maxWxNeg, maxWyPos, maxWyNeg, maxWzPos, maxWzNeg);
        buf.writeBoolean(considerGravity);
        buf.writeBoolean(sonicBoomEnabled);
        // In all, 31 doubles are written (2 attitude, 3 altitude, 12 velocity, 12 angular and 2
        // sonic boom), which is 248 bytes besides the flags, indices and nested config.
        writeDoubles(buf, sonicBoomSpeedThreshold, sonicBoomVolumeMultiplier);
    }

    /**
     * Writes the values in argument order. The varargs array only groups the calls, so the wire
     * sees plain consecutive doubles with no count in front of them.
     */
    private static void writeDoubles(RegistryFriendlyByteBuf buf, double... values) {
        for (double value : values) {
            buf.writeDouble(value);
        }
    }

    private static SetCreativeFlightControlComputerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Each group here matches one write step: the position and fixed wing, the computer flag,
        // then the attitude flag, modes and two gains. Next come the altitude flag, mode, set flag
        // and three doubles, then the velocity and angular blocks of one flag and twelve doubles
        // each, and last two flags and two doubles. Java evaluates arguments left to right, which
        // is what lets this single expression read the buffer in order.
        return new SetCreativeFlightControlComputerConfigPayload(
            buf.readBlockPos(), CreativeFlightControlComputerBlockEntity.FixedWingConfig.STREAM_CODEC.decode(buf),
            buf.readBoolean(),
            buf.readBoolean(), AttitudeHoldMode.fromControlIndex(buf.readVarInt()),
            BodyForwardFacing.fromControlIndex(buf.readVarInt()),
            buf.readDouble(), buf.readDouble(),
            buf.readBoolean(), buf.readVarInt(), buf.readBoolean(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readBoolean(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readBoolean(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readBoolean(), buf.readBoolean(),
            buf.readDouble(), buf.readDouble());
    }
}
