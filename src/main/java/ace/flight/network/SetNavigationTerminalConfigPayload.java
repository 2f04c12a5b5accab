/*
 * Encodes a single terminal change as five fields: container id, operation, expected revision,
 * channel id and flag. A lambda codec writes and reads them in matching order. The compact
 * constructor rejects a null operation or channel id, so every instance it builds can be written.
 */
package ace.flight.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client to server: one change to the open navigation terminal, guarded by the config revision the
 * client last saw. channelId names the channel for AFN_INFINITE_RANGE; the other operations send
 * AfnVariableBatchRequest.NIL_UUID.
 */
public record SetNavigationTerminalConfigPayload(int containerId, Operation operation, long expectedConfigRevision,
    UUID channelId, boolean enabled) implements CustomPacketPayload {
    public SetNavigationTerminalConfigPayload {
        Objects.requireNonNull(operation);
        Objects.requireNonNull(channelId);
    }

    /**
     * writeEnum sends the constant's ordinal as a varint. Reordering or inserting constants
     * therefore changes what an operation number means to a peer built with the old order.
     */
    public enum Operation {
        DEFAULT_ENABLED,
        AFN_INFINITE_RANGE,
        AFN_AUTO_INFINITE_RANGE
    }

    public static final Type<SetNavigationTerminalConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_navigation_terminal_config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SetNavigationTerminalConfigPayload> STREAM_CODEC =
        StreamCodec.of((buf, value) -> {
            buf.writeVarInt(value.containerId());
            buf.writeEnum(value.operation());
            buf.writeLong(value.expectedConfigRevision());
            // writeUUID always puts sixteen bytes on the wire. That is why channelId may not be
            // null, even for operations that do not use it.
            buf.writeUUID(value.channelId());
            buf.writeBoolean(value.enabled());
        }, buf -> new SetNavigationTerminalConfigPayload(buf.readVarInt(), buf.readEnum(Operation.class),
            buf.readLong(), buf.readUUID(), buf.readBoolean()));

    @Override
    public Type<SetNavigationTerminalConfigPayload> type() {
        return TYPE;
    }
}
