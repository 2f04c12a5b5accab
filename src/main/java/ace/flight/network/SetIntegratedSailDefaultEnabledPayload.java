/*
 * Sends the integrated sail's enabled default, addressed by an open container id instead of a
 * block position. The codec writes the id as a VarInt and then the flag, and reads them back in
 * that order.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The id identifies the menu the setting applies to, not a block.
 */
public record SetIntegratedSailDefaultEnabledPayload(int containerId, boolean defaultEnabled)
        implements CustomPacketPayload {
    /**
     * The id string must be registered on both sides for this payload to be decoded.
     */
    public static final Type<SetIntegratedSailDefaultEnabledPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_integrated_sail_default_enabled")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetIntegratedSailDefaultEnabledPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetIntegratedSailDefaultEnabledPayload::write,
            SetIntegratedSailDefaultEnabledPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The container id is a VarInt, one byte for ids up to 127.
        buf.writeVarInt(containerId);
        // The flag follows as one byte, so a typical body is two bytes.
        buf.writeBoolean(defaultEnabled);
    }

    private static SetIntegratedSailDefaultEnabledPayload read(RegistryFriendlyByteBuf buf) {
        // Reads go in the same order as the writes: id, then flag.
        return new SetIntegratedSailDefaultEnabledPayload(buf.readVarInt(), buf.readBoolean());
    }
}
