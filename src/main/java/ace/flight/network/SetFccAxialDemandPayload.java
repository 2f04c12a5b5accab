/*
 * Sends the fixed-wing axial demand for the flight computer at pos, with one flag choosing between
 * thrust and braking and the amount in hundredths. The payload carries both the open container id
 * and the block position. STREAM_CODEC writes them as container id, position, flag, amount, and
 * reads them back in the same order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing thrust (braking false) or braking demand in hundredths. */
public record SetFccAxialDemandPayload(int containerId, BlockPos pos, boolean braking, int centi)
        implements CustomPacketPayload {
    /**
     * The id must match the one registered on the receiving side.
     */
    public static final Type<SetFccAxialDemandPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_axial_demand")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAxialDemandPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAxialDemandPayload::write, SetFccAxialDemandPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The container id goes first, ahead of the position, so read must take the VarInt before
        // readBlockPos.
        buf.writeVarInt(containerId);
        buf.writeBlockPos(pos);
        // The boolean decides which of the two demands the centi value applies to; one packet
        // never sets both.
        buf.writeBoolean(braking);
        // A demand of 0.75 goes as 75 hundredths, which fits a one-byte VarInt; 1.5 goes as 150
        // and needs two bytes.
        buf.writeVarInt(centi);
    }

    private static SetFccAxialDemandPayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAxialDemandPayload(buf.readVarInt(), buf.readBlockPos(), buf.readBoolean(), buf.readVarInt());
    }
}
