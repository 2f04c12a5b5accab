/*
 * Sends the fixed-wing landing pitch in whole degrees for the flight computer at pos. The payload
 * has no field naming which kind of computer it is, so the block found at pos is all that tells
 * them apart. Position, then degrees, are written and read.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing landing pitch in degrees, for the survival or creative computer. */
public record SetFccLandingPitchPayload(BlockPos pos, int degrees) implements CustomPacketPayload {
    /**
     * The id must be registered identically on both sides.
     */
    public static final Type<SetFccLandingPitchPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_landing_pitch")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccLandingPitchPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccLandingPitchPayload::write, SetFccLandingPitchPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The pitch is a VarInt: 5 degrees takes one byte, and any negative pitch takes five.
        buf.writeVarInt(degrees);
    }

    private static SetFccLandingPitchPayload read(RegistryFriendlyByteBuf buf) {
        // Reads follow the same position-then-degrees order as the writes.
        return new SetFccLandingPitchPayload(buf.readBlockPos(), buf.readVarInt());
    }
}
