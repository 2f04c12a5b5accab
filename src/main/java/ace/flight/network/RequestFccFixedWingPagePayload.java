/*
 * Carries the client's request to open or close the fixed-wing page of the flight computer menu,
 * naming both the container id and the computer's block position. write sends them as a var-int, a
 * packed position and a boolean, and read rebuilds the record in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: opens or closes the fixed-wing page of the open flight computer menu. */
public record RequestFccFixedWingPagePayload(int containerId, BlockPos pos, boolean active)
        implements CustomPacketPayload {
    public static final Type<RequestFccFixedWingPagePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_fcc_fixed_wing_page")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestFccFixedWingPagePayload> STREAM_CODEC =
        StreamCodec.ofMember(RequestFccFixedWingPagePayload::write, RequestFccFixedWingPagePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeBlockPos(pos);
        // true opens the page and false closes it, so one payload type serves both directions.
        buf.writeBoolean(active);
    }

    private static RequestFccFixedWingPagePayload read(RegistryFriendlyByteBuf buf) {
        return new RequestFccFixedWingPagePayload(buf.readVarInt(), buf.readBlockPos(), buf.readBoolean());
    }
}
