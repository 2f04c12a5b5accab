/*
 * Sends a block position and a flame mode code as one custom packet. The codec links the instance
 * writer to the static reader, and both handle position then code in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameModePayload(BlockPos pos, int flameMode) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterFlameModePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame_mode")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameModePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterFlameModePayload::write,
            SetSmartVectorThrusterFlameModePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // flameMode is written as a varint. A small code such as 2 takes one byte, while any
        // negative code would take five.
        buf.writeVarInt(flameMode);
    }

    private static SetSmartVectorThrusterFlameModePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterFlameModePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
