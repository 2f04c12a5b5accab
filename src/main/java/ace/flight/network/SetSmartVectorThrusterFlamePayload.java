/*
 * Sends a block position and a flame on/off flag as one custom packet. The codec links the
 * instance writer to the static reader, and both handle position then flag.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlamePayload(BlockPos pos, boolean flame) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterFlamePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlamePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterFlamePayload::write, SetSmartVectorThrusterFlamePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The flag follows the eight-byte packed position, so the whole payload is always nine
        // bytes.
        buf.writeBoolean(flame);
    }

    private static SetSmartVectorThrusterFlamePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterFlamePayload(buf.readBlockPos(), buf.readBoolean());
    }
}
