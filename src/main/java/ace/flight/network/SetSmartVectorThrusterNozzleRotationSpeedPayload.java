/*
 * Sends a block position and a nozzle rotation speed in whole degrees per second as one custom
 * packet. The codec links the instance writer to the static reader, which reads the fields in
 * write order.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetSmartVectorThrusterNozzleRotationSpeedPayload(BlockPos pos, int degPerSec)
        implements CustomPacketPayload {
    public static final Type<SetSmartVectorThrusterNozzleRotationSpeedPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_svt_nozzle_rotation_speed")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf,
            SetSmartVectorThrusterNozzleRotationSpeedPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetSmartVectorThrusterNozzleRotationSpeedPayload::write,
            SetSmartVectorThrusterNozzleRotationSpeedPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // As a varint, a speed of 90 takes one byte and 360 takes two, since any value above 127
        // needs a second byte. Negative speeds would take five bytes.
        buf.writeVarInt(degPerSec);
    }

    private static SetSmartVectorThrusterNozzleRotationSpeedPayload read(RegistryFriendlyByteBuf buf) {
        return new SetSmartVectorThrusterNozzleRotationSpeedPayload(buf.readBlockPos(), buf.readVarInt());
    }
}
