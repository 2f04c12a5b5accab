/*
 * Carries altitude hold settings for the block at pos. These are the default on state, the
 * proportional and derivative gains, the mode, whether a set altitude exists, the preset altitude,
 * the hold-current capture delay in seconds and the preset altitude step. write and read move them
 * in record order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAltitudeHoldGainsPayload(BlockPos pos, boolean defaultEnabled, double kp, double kd, int mode,
        boolean hasSetAltitude, double presetAltitude, double holdCurrentCaptureDelaySeconds,
        double presetAltitudeStep) implements CustomPacketPayload {
    public static final Type<SetAltitudeHoldGainsPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_altitude_hold_gains")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAltitudeHoldGainsPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAltitudeHoldGainsPayload::write, SetAltitudeHoldGainsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        buf.writeDouble(kp);
        buf.writeDouble(kd);
        // mode goes as a raw var-int with no range check here, so any int makes the round trip.
        buf.writeVarInt(mode);
        buf.writeBoolean(hasSetAltitude);
        // presetAltitude is written even when hasSetAltitude is false, which keeps the layout
        // fixed so read never has to branch.
        buf.writeDouble(presetAltitude);
        buf.writeDouble(holdCurrentCaptureDelaySeconds);
        buf.writeDouble(presetAltitudeStep);
    }

    private static SetAltitudeHoldGainsPayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are read in exactly the order write used. Swapping two doubles here would
        // silently swap their values, since all doubles look alike on the wire.
        return new SetAltitudeHoldGainsPayload(
                buf.readBlockPos(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble());
    }
}
