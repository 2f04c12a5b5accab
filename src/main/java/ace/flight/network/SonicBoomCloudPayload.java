/*
 * Carries the point and motion of a sonic boom as one custom packet. The position is sent as full
 * doubles, while velocity and volume are floats. The codec links the instance writer to the static
 * reader, which takes the seven values in write order, for 3 × 8 + 4 × 4 = 40 bytes per packet.
 */
package ace.flight.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server to client: a body broke its sonic boom speed here. The client spawns the vapour cloud
 * along the velocity and plays the boom at the given volume.
 */
public record SonicBoomCloudPayload(double x, double y, double z, float velocityX, float velocityY, float velocityZ,
                                    float volume) implements CustomPacketPayload {
    public static final Type<SonicBoomCloudPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "sonic_boom_cloud")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SonicBoomCloudPayload> STREAM_CODEC =
        StreamCodec.ofMember(SonicBoomCloudPayload::write, SonicBoomCloudPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        // The position keeps double precision, so a far-off world coordinate arrives exactly.
        // Velocity and volume only need float precision and cost four bytes each.
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(velocityX);
        buf.writeFloat(velocityY);
        buf.writeFloat(velocityZ);
        // The volume is sent as given, with no clamping in this codec.
        buf.writeFloat(volume);
    }

    private static SonicBoomCloudPayload read(RegistryFriendlyByteBuf buf) {
        return new SonicBoomCloudPayload(buf.readDouble(), buf.readDouble(), buf.readDouble(),
            buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
    }
}
