/*
 * Sends a block position with a yaw and a pitch in whole degrees as one custom packet. The codec
 * links the instance writer to the static reader, and both keep the order position, yaw, pitch.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterSmallIdleAnglesPayload(BlockPos pos, int yawDeg, int pitchDeg)
        implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterSmallIdleAnglesPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_small_idle_angles")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SetSmartVectorThrusterSmallIdleAnglesPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterSmallIdleAnglesPayload::write,
            SetSmartVectorThrusterSmallIdleAnglesPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // Yaw must be written before pitch because the reader assigns the first varint to yaw.
        // Swapping either side silently exchanges the two angles. A negative angle such as -10
        // takes five bytes as a varint.
        buf.writeVarInt(yawDeg);
        buf.writeVarInt(pitchDeg);
    }

    private static SetSmartVectorThrusterSmallIdleAnglesPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterSmallIdleAnglesPayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt());
    }
}
