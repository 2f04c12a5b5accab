/*
 * Carries up to 16 string settings from client to server, together with a container id, a session
 * UUID and a revision. The encoder writes containerId, session, revision, the entry count and then
 * each key/value pair in that order, and the decoder reads the same order. The decoder rejects
 * counts outside 0 to 16 and repeated keys, and the constructor then checks size and lengths
 * again.
 */
package ace.flight.neoforge.arrester.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EditDevicePayload(int containerId, UUID session, long revision, Map<String, String> values)
    implements CustomPacketPayload {
    public static final Type<EditDevicePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "arrester_edit"));

    public static final StreamCodec<RegistryFriendlyByteBuf, EditDevicePayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.containerId);
            buf.writeUUID(payload.session);
            buf.writeLong(payload.revision);
            buf.writeVarInt(payload.values.size());
            payload.values.forEach((key, value) -> {
                // The 64 limit matches the constructor's length check, so any payload that was
                // built can be encoded.
                buf.writeUtf(key, 64);
                buf.writeUtf(value, 64);
            });
        },
        buf -> {
            final int id = buf.readVarInt();
            final UUID session = buf.readUUID();
            final long revision = buf.readLong();
            final int count = buf.readVarInt();
            // This is checked before any entry is read, so a negative or huge count fails at once.
            if (count < 0 || count > 16) {
                throw new IllegalArgumentException("Oversized arrester edit");
            }
            final LinkedHashMap<String, String> values = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                // put returns the previous value when a key repeats; e.g. two entries both keyed
                // "mode" fail here instead of the second overwriting the first.
                if (values.put(buf.readUtf(64), buf.readUtf(64)) != null) {
                    throw new IllegalArgumentException("Duplicate setting");
                }
            }
            return new EditDevicePayload(id, session, revision, values);
        });

    public EditDevicePayload {
        // Map.copyOf makes the record's map unmodifiable and throws on null keys or values. The
        // size and 64-character checks then apply to both decoded and locally built payloads.
        values = Map.copyOf(values);
        if (values.size() > 16
            || values.entrySet().stream().anyMatch(entry -> entry.getKey().length() > 64 || entry.getValue().length() > 64)) {
            throw new IllegalArgumentException("Oversized arrester edit");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
