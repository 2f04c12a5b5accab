/*
 * Carries a server message telling the steering player's client to re-centre the mouse-flight view
 * for the controller at pos. The position is the only field; writeBlockPos packs it into one long
 * and readBlockPos unpacks it.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to the steering player: re-centre the mouse-flight view of the controller at pos. */
public record ResetMouseFlightViewPayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<ResetMouseFlightViewPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "reset_mouse_flight_view")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf,
            ResetMouseFlightViewPayload> STREAM_CODEC = StreamCodec.ofMember(
        ResetMouseFlightViewPayload::write,
        ResetMouseFlightViewPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // writeBlockPos packs x, y and z into a single long, so coordinates outside the packable
        // range do not come back unchanged.
        buffer.writeBlockPos(pos);
    }

    private static ResetMouseFlightViewPayload read(RegistryFriendlyByteBuf buffer) {
        return new ResetMouseFlightViewPayload(buffer.readBlockPos());
    }
}
