/*
 * Carries the settings of the distance coupler at pos as one custom payload: an enabled default,
 * the kp and kd gains, a lower and an upper distance, an inverted-range flag and a mode id.
 * STREAM_CODEC joins the private write and read, so the network layer can turn the record into
 * bytes and back. TYPE gives the id that both sides register the payload under.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetDistanceCouplerConfigPayload(BlockPos pos, boolean defaultEnabled, double kp, double kd,
        double lowerDistance, double upperDistance, boolean invertedRange,
        int distanceMode) implements CustomPacketPayload {
    /**
     * Both ends of the connection must use the same namespace and path, or the payload is not
     * matched to its codec.
     */
    public static final Type<SetDistanceCouplerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_distance_coupler_config")
    );
    /**
     * ofMember takes an instance method for encoding and a static factory for decoding, which is
     * why write is non-static and read is static.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetDistanceCouplerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetDistanceCouplerConfigPayload::write, SetDistanceCouplerConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The buffer carries no field names, so read must consume values in exactly this order;
     * swapping two of the four doubles would swap their values with no error raised.
     */
    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        buf.writeDouble(kp);
        buf.writeDouble(kd);
        buf.writeDouble(lowerDistance);
        buf.writeDouble(upperDistance);
        buf.writeBoolean(invertedRange);
        // The mode goes as a VarInt, so ids from 0 to 127 take one byte, while any negative id
        // takes five.
        buf.writeVarInt(distanceMode);
    }

    private static SetDistanceCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        return new SetDistanceCouplerConfigPayload(
                buf.readBlockPos(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readBoolean(),
                buf.readVarInt());
    }
}
