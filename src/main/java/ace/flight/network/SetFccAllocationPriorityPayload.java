/*
 * Sends the allocation priority for the flight computer at pos as an integer id. The position
 * comes first and the id second, and read takes them back in that order. The range of the id is
 * not limited here, so the receiving handler decides what to do with an unknown value.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the flight computer's allocation priority, by id. */
public record SetFccAllocationPriorityPayload(BlockPos pos, int priority) implements CustomPacketPayload {
    /**
     * The resource path is the wire name; renaming it breaks compatibility between a client and a
     * server built separately.
     */
    public static final Type<SetFccAllocationPriorityPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_allocation_priority")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAllocationPriorityPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAllocationPriorityPayload::write, SetFccAllocationPriorityPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The priority travels as a VarInt: a value such as 2 costs one byte, and a negative value
        // costs five.
        buf.writeVarInt(priority);
    }

    private static SetFccAllocationPriorityPayload read(RegistryFriendlyByteBuf buf) {
        // The constructor order mirrors the write order, position then priority.
        return new SetFccAllocationPriorityPayload(buf.readBlockPos(), buf.readVarInt());
    }
}
