/*
 * Sends a block position and a flame length multiplier as one custom packet. The codec links the
 * instance writer to the static reader, and both handle position then float in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterFlameLengthPayload(BlockPos pos, float multiplier) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterFlameLengthPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_flame_length")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterFlameLengthPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterFlameLengthPayload::write,
            SetSmartVectorThrusterFlameLengthPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The multiplier travels as a raw four-byte float. NaN, infinities and negative values
        // pass through unchanged, because this codec checks no range.
        buf.writeFloat(multiplier);
    }

    private static SetSmartVectorThrusterFlameLengthPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterFlameLengthPayload(buf.readBlockPos(), buf.readFloat());
    }
}
