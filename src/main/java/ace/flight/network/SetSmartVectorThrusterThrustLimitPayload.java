/*
 * Sends a block position and a thrust limit multiplier as one custom packet. The codec links the
 * instance writer to the static reader, and both handle position then float in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterThrustLimitPayload(BlockPos pos, float multiplier) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterThrustLimitPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_thrust_limit")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterThrustLimitPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterThrustLimitPayload::write,
            SetSmartVectorThrusterThrustLimitPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The multiplier goes as a raw four-byte float, so values outside any sensible range reach
        // the receiver unchanged. This codec enforces no bounds.
        buf.writeFloat(multiplier);
    }

    private static SetSmartVectorThrusterThrustLimitPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterThrustLimitPayload(buf.readBlockPos(), buf.readFloat());
    }
}
