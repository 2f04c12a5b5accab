/*
 * Carries one flag that turns the motion debug overlay on or off. The payload names no block, menu
 * or container, so it is not addressed to any particular computer. The codec writes and reads just
 * the boolean.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Server to client: turns the flight computer's motion debug overlay on or off. */
public record SetFccMotionDebugPayload(boolean enabled) implements CustomPacketPayload {
    /**
     * The receiving side matches the payload to this codec by this id.
     */
    public static final Type<SetFccMotionDebugPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_motion_debug")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccMotionDebugPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccMotionDebugPayload::write, SetFccMotionDebugPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // A boolean is a single byte, so the whole payload body is one byte long.
        buf.writeBoolean(enabled);
    }

    private static SetFccMotionDebugPayload read(RegistryFriendlyByteBuf buf) {
        // The flag is the only field, so no ordering can go wrong here.
        return new SetFccMotionDebugPayload(buf.readBoolean());
    }
}
