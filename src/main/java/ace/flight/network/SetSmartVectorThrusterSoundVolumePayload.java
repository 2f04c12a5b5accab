/*
 * Sends a block position and a sound volume scale as one custom packet. The codec links the
 * instance writer to the static reader, and both handle position then float in that order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterSoundVolumePayload(BlockPos pos, float scale) implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterSoundVolumePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_sound_volume")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetSmartVectorThrusterSoundVolumePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterSoundVolumePayload::write,
            SetSmartVectorThrusterSoundVolumePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The scale goes as a raw four-byte float, so any value, negative or not finite, reaches
        // the receiver unchanged. This codec enforces no bounds.
        buf.writeFloat(scale);
    }

    private static SetSmartVectorThrusterSoundVolumePayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterSoundVolumePayload(buf.readBlockPos(), buf.readFloat());
    }
}
