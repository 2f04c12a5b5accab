/*
 * Carries the arrester settings sync from server to client. The encoder writes the fields in a
 * fixed order and the decoder must read them back in that same order. The size limits are checked
 * in both the decoder and the compact constructor. An oversized or duplicated snapshot therefore
 * fails whether it is being built on the server or read on the client.
 */
package ace.flight.neoforge.arrester.network;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The server's answer to an edit, or its push of the device's settings: the session and revision
 * the client must edit under next, a serial that orders the answers, and the settings snapshot.
 */
public record SyncDevicePayload(int containerId, UUID session, long revision, int serial, boolean accepted,
    Map<String, String> snapshot) implements CustomPacketPayload {
    public static final Type<SyncDevicePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "arrester_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncDevicePayload> STREAM_CODEC = StreamCodec.of(
        (buf, payload) -> {
            buf.writeVarInt(payload.containerId);
            buf.writeUUID(payload.session);
            buf.writeLong(payload.revision);
            buf.writeVarInt(payload.serial);
            buf.writeBoolean(payload.accepted);
            // The entry count goes first so the reader knows how many key/value pairs follow; each
            // string is written with a 64-character cap.
            buf.writeVarInt(payload.snapshot.size());
            payload.snapshot.forEach((key, value) -> {
                buf.writeUtf(key, 64);
                buf.writeUtf(value, 64);
            });
        },
        buf -> {
            final int id = buf.readVarInt();
            final UUID session = buf.readUUID();
            final long revision = buf.readLong();
            final int serial = buf.readVarInt();
            final boolean accepted = buf.readBoolean();
            final int count = buf.readVarInt();
            // Same cap as EditDevicePayload, checked before anything is read.
            if (count < 0 || count > 16) {
                throw new IllegalArgumentException("Oversized arrester snapshot");
            }
            final LinkedHashMap<String, String> snapshot = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                // put returns the earlier value when a key repeats; that payload is refused, so a
                // later value can never silently replace an earlier one.
                if (snapshot.put(buf.readUtf(64), buf.readUtf(64)) != null) {
                    throw new IllegalArgumentException("Duplicate setting");
                }
            }
            return new SyncDevicePayload(id, session, revision, serial, accepted, snapshot);
        });

    /**
     * The compact constructor runs for decoded and server-built payloads alike. Map.copyOf makes
     * the snapshot unmodifiable and throws on null keys or values. The 16-entry and 64-character
     * limits are the ones the codec uses, so a payload that builds can also be encoded.
     */
    public SyncDevicePayload {
        snapshot = Map.copyOf(snapshot);
        if (snapshot.size() > 16
            || snapshot.entrySet().stream().anyMatch(entry -> entry.getKey().length() > 64
                    || entry.getValue().length() > 64)) {
            throw new IllegalArgumentException("Oversized arrester snapshot");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
