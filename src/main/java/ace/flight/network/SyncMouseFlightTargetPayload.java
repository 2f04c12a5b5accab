/*
 * Sends the controller position, an aim revision, a follow-nose flag and an aim direction as one
 * custom packet. The codec links the instance writer to the static reader. The reader takes
 * position, revision, flag and the three direction floats in the order they were written.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to the steering player: the aim direction the server holds for the controller at pos,
 * stamped with the revision the client must echo back before its own aim is taken again.
 */
public record SyncMouseFlightTargetPayload(BlockPos pos, long revision, boolean followNose, float directionX,
                                           float directionY, float directionZ) implements CustomPacketPayload {
    public static final Type<SyncMouseFlightTargetPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sync_mouse_flight_target")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SyncMouseFlightTargetPayload> STREAM_CODEC = StreamCodec.ofMember(
        SyncMouseFlightTargetPayload::write,
        SyncMouseFlightTargetPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        // The revision is a fixed eight-byte long, so it keeps its full value however large it
        // grows.
        buffer.writeLong(revision);
        buffer.writeBoolean(followNose);
        // The direction components are written as given, x then y then z. Nothing here normalises
        // the vector or checks it for zero length.
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
    }

    private static SyncMouseFlightTargetPayload read(RegistryFriendlyByteBuf buffer) {
        // Arguments are evaluated left to right, so this single expression consumes the buffer in
        // the same order write filled it.
        return new SyncMouseFlightTargetPayload(
            buffer.readBlockPos(), buffer.readLong(), buffer.readBoolean(), buffer.readFloat(), buffer.readFloat(),
            buffer.readFloat()
        );
    }
}
