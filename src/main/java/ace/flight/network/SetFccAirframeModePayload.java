/*
 * Sends the airframe mode for the flight computer at pos as a bare integer id. Nothing here checks
 * the id against a set of modes, so whatever int the sender chose reaches the receiver's handler
 * unchanged. The codec writes the position and then the id.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the flight computer's airframe mode, by id. */
public record SetFccAirframeModePayload(BlockPos pos, int mode) implements CustomPacketPayload {
    /**
     * The TYPE id must be registered under this exact name on both sides.
     */
    public static final Type<SetFccAirframeModePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_airframe_mode")
    );
    /**
     * STREAM_CODEC pairs the instance write with the static read, so the record needs no separate
     * codec class.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAirframeModePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAirframeModePayload::write, SetFccAirframeModePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeBlockPos packs x, y and z into one long, so the position always costs eight bytes.
        buf.writeBlockPos(pos);
        // The mode id is a VarInt; 0 to 127 fit in one byte.
        buf.writeVarInt(mode);
    }

    private static SetFccAirframeModePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAirframeModePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
