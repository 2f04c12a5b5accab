/*
 * Sends the fixed-wing glide slope for the flight computer at pos as a whole number of degrees.
 * Only the position and one VarInt are sent, written and read in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing glide slope in degrees. */
public record SetFccGlideAnglePayload(BlockPos pos, int degrees) implements CustomPacketPayload {
    /**
     * The TYPE id must match on the client and the server for decoding to happen.
     */
    public static final Type<SetFccGlideAnglePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_glide_angle")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccGlideAnglePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccGlideAnglePayload::write, SetFccGlideAnglePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The position is packed into a single long, eight bytes.
        buf.writeBlockPos(pos);
        // A glide slope of 3 degrees costs one byte; a fraction such as 2.5 cannot be expressed,
        // because the value is an int.
        buf.writeVarInt(degrees);
    }

    private static SetFccGlideAnglePayload read(RegistryFriendlyByteBuf buf) {
        // The read order is fixed: position first, then degrees.
        return new SetFccGlideAnglePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
