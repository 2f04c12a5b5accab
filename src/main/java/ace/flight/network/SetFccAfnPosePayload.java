/*
 * Carries the pose flag for the AFN broadcast, addressed by container id and stamped with the
 * config revision the sender expected. write sends a VarInt id, a long revision and a boolean, and
 * read rebuilds the record from the same three values in the same order.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: whether the AFN broadcast carries the craft's orientation too. */
public record SetFccAfnPosePayload(int containerId, long expectedConfigRevision, boolean pose)
        implements CustomPacketPayload {
    /**
     * The channel id is what the receiving side uses to pick this codec.
     */
    public static final Type<SetFccAfnPosePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_afn_pose")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccAfnPosePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccAfnPosePayload::write, SetFccAfnPosePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(containerId);
        // The long is always eight bytes, so the boolean that follows starts at a fixed offset
        // after the VarInt id.
        buf.writeLong(expectedConfigRevision);
        buf.writeBoolean(pose);
    }

    /**
     * Reads are positional; inserting a field in write without inserting it here at the same place
     * breaks decoding of the pose flag.
     */
    private static SetFccAfnPosePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFccAfnPosePayload(buf.readVarInt(), buf.readLong(), buf.readBoolean());
    }
}
