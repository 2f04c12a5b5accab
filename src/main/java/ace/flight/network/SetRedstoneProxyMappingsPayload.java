/*
 * Carries a proxy editor's save in a fixed order: container id, proxy id and expected revision,
 * then two assignment lists and a binding list. All three lists are encoded with the static
 * helpers of SyncRedstoneProxyEditorSnapshotPayload, so both packets share one list format. The
 * face assignments are held as an array and the channel assignments as a list, yet both go through
 * the same list writer and reader.
 */
package ace.flight.network;

import ace.flight.redstone.FaceAssignment;
import ace.flight.remote.ProxyControllerBindings;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * The proxy editor's mappings: one assignment per face (in ProxyFace order), one per wireless
 * channel, and the controller bindings. The channels' frequencies come from the menu's draft.
 */
public record SetRedstoneProxyMappingsPayload(int containerId, UUID proxyId, long expectedRevision,
        FaceAssignment[] assignments, List<FaceAssignment> channelAssignments,
        List<ProxyControllerBindings.Binding> controllerBindings) implements CustomPacketPayload {
    public static final Type<SetRedstoneProxyMappingsPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_redstone_proxy_mappings")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetRedstoneProxyMappingsPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetRedstoneProxyMappingsPayload::write, SetRedstoneProxyMappingsPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        buf.writeUUID(proxyId);
        buf.writeLong(expectedRevision);
        // Arrays.asList wraps the array in a fixed-size list view, only so the shared list writer
        // can be reused. Nothing here checks the array's length against the number of faces.
        SyncRedstoneProxyEditorSnapshotPayload.writeAssignments(buf, Arrays.asList(assignments));
        SyncRedstoneProxyEditorSnapshotPayload.writeAssignments(buf, channelAssignments);
        SyncRedstoneProxyEditorSnapshotPayload.writeBindings(buf, controllerBindings);
    }

    private static SetRedstoneProxyMappingsPayload read(RegistryFriendlyByteBuf buf) {
        // The reads must follow the write order exactly. The first assignment list is turned back
        // into the face array, the second stays the channel list, and the bindings come last.
        return new SetRedstoneProxyMappingsPayload(buf.readVarInt(), buf.readUUID(), buf.readLong(),
                SyncRedstoneProxyEditorSnapshotPayload.readAssignments(buf).toArray(FaceAssignment[]::new),
                SyncRedstoneProxyEditorSnapshotPayload.readAssignments(buf),
                SyncRedstoneProxyEditorSnapshotPayload.readBindings(buf));
    }
}
