/*
 * Sends the fixed-wing stabilization distance for the flight computer at pos in whole metres. Only
 * an int crosses the wire, so a distance can never carry a fraction. write and read keep the
 * position first and the distance second.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing stabilization distance in metres. */
public record SetFccApproachDistancePayload(BlockPos pos, int meters) implements CustomPacketPayload {
    /**
     * Both sides look the payload up by this id.
     */
    public static final Type<SetFccApproachDistancePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_approach_distance")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccApproachDistancePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccApproachDistancePayload::write, SetFccApproachDistancePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The position is packed into one long by writeBlockPos, eight bytes every time.
        buf.writeBlockPos(pos);
        // As a VarInt, 100 m takes one byte and 500 m takes two, since each byte holds seven bits
        // of value.
        buf.writeVarInt(meters);
    }

    private static SetFccApproachDistancePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccApproachDistancePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
