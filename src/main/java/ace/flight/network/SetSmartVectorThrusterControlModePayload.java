/*
 * A record that carries a block position and an integer mode, encoded as the block position
 * followed by a VarInt. The codec does not check the mode, so any int value is written and read
 * back unchanged.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterControlModePayload(BlockPos pos, int mode) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterControlModePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_control_mode")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterControlModePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterControlModePayload::write, SetSmartVectorThrusterControlModePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // VarInt is compact for small non-negative modes; a negative mode still round-trips but
        // takes five bytes.
        buf.writeVarInt(mode);
    }

    private static SetSmartVectorThrusterControlModePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterControlModePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
