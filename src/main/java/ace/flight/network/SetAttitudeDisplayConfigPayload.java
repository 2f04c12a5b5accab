/*
 * Carries attitude display settings for the block at pos. Display height, scale and ground plane
 * height go as doubles, followed by the flags for showing the ground plane and the axes. write and
 * read keep the same order, three doubles before two booleans.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAttitudeDisplayConfigPayload(BlockPos pos, double displayHeight, double displayScale,
        double groundPlaneHeight, boolean showGroundPlane, boolean showAxes) implements CustomPacketPayload {
    public static final Type<SetAttitudeDisplayConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_attitude_display_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAttitudeDisplayConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAttitudeDisplayConfigPayload::write, SetAttitudeDisplayConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeDouble(displayHeight);
        buf.writeDouble(displayScale);
        buf.writeDouble(groundPlaneHeight);
        // Each boolean takes one byte, after the 24 bytes of doubles.
        buf.writeBoolean(showGroundPlane);
        buf.writeBoolean(showAxes);
    }

    private static SetAttitudeDisplayConfigPayload read(RegistryFriendlyByteBuf buf) {
        // read mirrors write, and this codec checks no range, so a zero or negative scale arrives
        // as it was sent.
        return new SetAttitudeDisplayConfigPayload(
                buf.readBlockPos(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean(),
                buf.readBoolean());
    }
}
