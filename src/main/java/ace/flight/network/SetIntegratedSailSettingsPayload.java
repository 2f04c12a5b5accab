/*
 * Sends the integrated sail's enabled default and its IntegratedSailMode together, addressed by
 * container id. write sends the id, the flag and then the enum, and read rebuilds them in that
 * order, so the two sides need the same enum constants in the same order.
 */
package ace.flight.network;

import ace.flight.physics.IntegratedSailMode;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetIntegratedSailSettingsPayload(int containerId, boolean defaultEnabled, IntegratedSailMode mode)
        implements CustomPacketPayload {
    /**
     * This id names the payload on the wire and must match on both ends.
     */
    public static final Type<SetIntegratedSailSettingsPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_integrated_sail_settings")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetIntegratedSailSettingsPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetIntegratedSailSettingsPayload::write, SetIntegratedSailSettingsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The container id comes first as a VarInt.
        buf.writeVarInt(containerId);
        buf.writeBoolean(defaultEnabled);
        // writeEnum sends the constant's ordinal as a VarInt, and readEnum maps the number back by
        // position, so reordering IntegratedSailMode's constants changes which mode a given number
        // selects.
        buf.writeEnum(mode);
    }

    private static SetIntegratedSailSettingsPayload read(RegistryFriendlyByteBuf buf) {
        // The class argument tells readEnum which enum to index into.
        return new SetIntegratedSailSettingsPayload(buf.readVarInt(), buf.readBoolean(),
            buf.readEnum(IntegratedSailMode.class));
    }
}
