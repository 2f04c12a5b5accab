/*
 * Sends a block position and a default-enabled flag as one custom packet. The codec links the
 * instance writer to the static reader, and both handle the two fields in the same order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterDefaultEnabledPayload(BlockPos pos, boolean defaultEnabled)
        implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterDefaultEnabledPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_default_enabled")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterDefaultEnabledPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterDefaultEnabledPayload::write,
            SetSmartVectorThrusterDefaultEnabledPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeBlockPos packs the position into one long. The reader must therefore call
        // readBlockPos first, consuming those eight bytes before the one-byte flag.
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
    }

    private static SetSmartVectorThrusterDefaultEnabledPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterDefaultEnabledPayload(buf.readBlockPos(), buf.readBoolean());
    }
}
