/*
 * Carries attitude hold settings for the block at pos: the proportional and derivative gains, a
 * mode index, a body forward index and the default on state. write and read share one field order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAttitudeHoldConfigPayload(BlockPos pos, double kp, double kd, int modeIndex, int bodyForwardIndex,
        boolean defaultEnabled) implements CustomPacketPayload {
    public static final Type<SetAttitudeHoldConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_hold_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeHoldConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAttitudeHoldConfigPayload::write, SetAttitudeHoldConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeDouble(kp);
        buf.writeDouble(kd);
        // Both indices go as raw var-ints, unchecked here, unlike the creative computer payload,
        // which maps them through its mode enums.
        buf.writeVarInt(modeIndex);
        buf.writeVarInt(bodyForwardIndex);
        buf.writeBoolean(defaultEnabled);
    }

    private static SetAttitudeHoldConfigPayload read(RegistryFriendlyByteBuf buf) {
        // Fields come back in write's order: position, two doubles, two var-ints, then the flag.
        return new SetAttitudeHoldConfigPayload(
                buf.readBlockPos(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readVarInt(),
                buf.readVarInt(),
                buf.readBoolean());
    }
}
