/*
 * Sends a block position and a half angle in whole degrees as one custom packet. The codec links
 * the instance writer to the static reader, which reads the fields in write order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterHalfAnglePayload(BlockPos pos, int halfAngleDeg) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterHalfAnglePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_half_angle")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterHalfAnglePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterHalfAnglePayload::write,
            SetSmartVectorThrusterHalfAnglePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The angle is a varint: 45 fits in one byte, 200 needs two, and a negative value needs
        // five. No range is checked here.
        buf.writeVarInt(halfAngleDeg);
    }

    private static SetSmartVectorThrusterHalfAnglePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterHalfAnglePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
