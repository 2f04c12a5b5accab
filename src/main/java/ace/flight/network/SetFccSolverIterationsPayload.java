/*
 * Sends the allocation solver's iteration count for the flight computer at pos. The count is a
 * bare int with no bounds applied, written after the position and read back in the same order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the flight computer's allocation solver iterations. */
public record SetFccSolverIterationsPayload(BlockPos pos, int iterations) implements CustomPacketPayload {
    /**
     * The id must match the one registered on the other side.
     */
    public static final Type<SetFccSolverIterationsPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_solver_iterations")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccSolverIterationsPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccSolverIterationsPayload::write, SetFccSolverIterationsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // writeBlockPos stores the coordinates as one packed long of eight bytes.
        buf.writeBlockPos(pos);
        // An iteration count such as 20 fits one VarInt byte, and 200 needs two; a zero or
        // negative count is sent just as given.
        buf.writeVarInt(iterations);
    }

    private static SetFccSolverIterationsPayload read(RegistryFriendlyByteBuf buf) {
        // The constructor arguments follow the write order.
        return new SetFccSolverIterationsPayload(buf.readBlockPos(), buf.readVarInt());
    }
}
