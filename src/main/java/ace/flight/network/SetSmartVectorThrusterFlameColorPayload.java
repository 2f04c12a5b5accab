/*
 * Sends a block position and a flame colour as one custom packet. The codec links the instance
 * writer to the static reader, which reads the two fields in the order they were written.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameColorPayload(BlockPos pos, int rgb) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterFlameColorPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame_color")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameColorPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterFlameColorPayload::write,
            SetSmartVectorThrusterFlameColorPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // writeInt sends all four bytes, so the full 32-bit value arrives unchanged, including any
        // bits above the 24 a colour needs. No range is enforced on either side here.
        buf.writeInt(rgb);
    }

    private static SetSmartVectorThrusterFlameColorPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterFlameColorPayload(buf.readBlockPos(), buf.readInt());
    }
}
