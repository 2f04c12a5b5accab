/*
 * Sends one on/off flag as a custom packet. The codec links the instance writer to the static
 * reader, so the single boolean written is the only value read back. Any added field must be
 * handled by both methods in the same order.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: turns the mouse-flight debug output on or off. */
public record SetMouseFlightDebugPayload(boolean enabled) implements CustomPacketPayload {
    public static final Type<SetMouseFlightDebugPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_debug")
    );
    /**
     * ofMember pairs an instance encoder with a static decoder. Changing the wire layout therefore
     * means editing write and read together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SetMouseFlightDebugPayload> STREAM_CODEC = StreamCodec.ofMember(
        SetMouseFlightDebugPayload::write,
        SetMouseFlightDebugPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBoolean(enabled);
    }

    private static SetMouseFlightDebugPayload read(RegistryFriendlyByteBuf buffer) {
        return new SetMouseFlightDebugPayload(buffer.readBoolean());
    }
}
