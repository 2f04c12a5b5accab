/*
 * Sends the fixed-wing cruise height for the flight computer at pos as an integer number of
 * metres. The position goes as a packed long and the height as a VarInt, read back in the same
 * order. No bounds are applied here.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing cruise height in metres. */
public record SetFccCruiseHeightPayload(BlockPos pos, int height) implements CustomPacketPayload {
    /**
     * Both sides must register this exact id.
     */
    public static final Type<SetFccCruiseHeightPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_cruise_height")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccCruiseHeightPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccCruiseHeightPayload::write, SetFccCruiseHeightPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeBlockPos always takes eight bytes, so the height begins at the ninth byte.
        buf.writeBlockPos(pos);
        // As a VarInt, a height up to 127 takes one byte, while 300 needs two, because each byte
        // carries seven bits.
        buf.writeVarInt(height);
    }

    private static SetFccCruiseHeightPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccCruiseHeightPayload(buf.readBlockPos(), buf.readVarInt());
    }
}
