/*
 * A payload that carries a container id and an on/off flag, encoded by an inline codec as a VarInt
 * followed by a boolean and decoded in the same order.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetNavigationPathDisplayPayload(int containerId, boolean enabled)
    implements CustomPacketPayload {
    public static final Type<SetNavigationPathDisplayPayload> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("create_flight_control",
            "set_shared_navigation_path_display"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetNavigationPathDisplayPayload>
        STREAM_CODEC = StreamCodec.of((buf, value) -> {
            // VarInt keeps small ids to one or two bytes.
            buf.writeVarInt(value.containerId());
            buf.writeBoolean(value.enabled());
        }, buf -> new SetNavigationPathDisplayPayload(buf.readVarInt(), buf.readBoolean()));

    @Override
    public Type<SetNavigationPathDisplayPayload> type() { return TYPE; }
}
