/*
 * Carries the client's request to leave the AFN menu for the flight computer's main menu. The open
 * container id is its only field, encoded as one var-int.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: goes back from the open AFN menu to the computer's main menu. */
public record RequestOpenFccMainMenuPayload(int containerId) implements CustomPacketPayload {
    public static final Type<RequestOpenFccMainMenuPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "request_open_fcc_main_menu")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestOpenFccMainMenuPayload> STREAM_CODEC =
        StreamCodec.ofMember(RequestOpenFccMainMenuPayload::write, RequestOpenFccMainMenuPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // As a var-int, the id takes one byte below 128 and at most five bytes.
        buf.writeVarInt(containerId);
    }

    private static RequestOpenFccMainMenuPayload read(RegistryFriendlyByteBuf buf) {
        return new RequestOpenFccMainMenuPayload(buf.readVarInt());
    }
}
