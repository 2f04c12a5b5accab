/*
 * Sends one fixed-wing height in metres for the flight computer at pos, with a flag telling the
 * receiver whether it is the takeoff height or the approach height. The order is position, flag,
 * height, and read consumes the values in exactly that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing takeoff (takeoff true) or approach height in metres. */
public record SetFccFlightHeightPayload(BlockPos pos, boolean takeoff, int meters) implements CustomPacketPayload {
    /**
     * The id names the channel that this codec is registered on.
     */
    public static final Type<SetFccFlightHeightPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_flight_height")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccFlightHeightPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccFlightHeightPayload::write, SetFccFlightHeightPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The flag must precede the height on the wire; reading the VarInt first would take the
        // boolean's byte as part of the number.
        buf.writeBoolean(takeoff);
        // A value such as 64 m fits in one VarInt byte.
        buf.writeVarInt(meters);
    }

    private static SetFccFlightHeightPayload read(RegistryFriendlyByteBuf buf) {
        // The constructor takes position, flag and metres in the same order as the writes.
        return new SetFccFlightHeightPayload(buf.readBlockPos(), buf.readBoolean(), buf.readVarInt());
    }
}
