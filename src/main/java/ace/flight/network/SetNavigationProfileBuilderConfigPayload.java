/*
 * Encodes an editor's save request as a container id, the config revision the editor expects, and
 * the whole draft as NBT. The codec pairs the instance writer with the static reader, which reads
 * those three fields back in the same order.
 */
package ace.flight.network;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: the edited profile, in its NBT form, to write against the config revision the
 * editor saw. The server checks the draft; the wire carries it as it is.
 */
public record SetNavigationProfileBuilderConfigPayload(int containerId, long expectedConfigRevision, CompoundTag draft)
    implements CustomPacketPayload {
    public SetNavigationProfileBuilderConfigPayload {
        // The compact constructor rejects a null draft. A sender passing null and a reader given
        // null by readNbt both fail here with a NullPointerException, not later in a handler.
        Objects.requireNonNull(draft);
    }

    public static final Type<SetNavigationProfileBuilderConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_navigation_profile_builder_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetNavigationProfileBuilderConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetNavigationProfileBuilderConfigPayload::write,
            SetNavigationProfileBuilderConfigPayload::read);

    @Override
    public Type<SetNavigationProfileBuilderConfigPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        // The revision goes as a fixed eight-byte long rather than a varint, so any revision value
        // costs the same space.
        buf.writeLong(expectedConfigRevision);
        buf.writeNbt(draft);
    }

    private static SetNavigationProfileBuilderConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetNavigationProfileBuilderConfigPayload(buf.readVarInt(), buf.readLong(), buf.readNbt());
    }
}
