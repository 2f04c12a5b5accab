/*
 * Carries angular velocity coupler settings for the block at pos: the default on state, a
 * proportional and a derivative gain per axis, and separate positive and negative angular rate
 * limits per axis. Twelve doubles of eight bytes each follow the boolean in a fixed order, and
 * read must match it.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetAngularVelocityCouplerConfigPayload(BlockPos pos, boolean defaultEnabled, double kpX, double kpY,
        double kpZ, double kdX, double kdY, double kdZ, double maxWxPos, double maxWxNeg, double maxWyPos,
        double maxWyNeg, double maxWzPos, double maxWzNeg) implements CustomPacketPayload {
    public static final Type<SetAngularVelocityCouplerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_angular_velocity_coupler_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetAngularVelocityCouplerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetAngularVelocityCouplerConfigPayload::write,
            SetAngularVelocityCouplerConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        // Gains go x, y, z for kp, then x, y, z for kd.
        buf.writeDouble(kpX);
        buf.writeDouble(kpY);
        buf.writeDouble(kpZ);
        buf.writeDouble(kdX);
        buf.writeDouble(kdY);
        buf.writeDouble(kdZ);
        // Limits go axis by axis, positive before negative, so the twelve doubles after the
        // boolean are six gains followed by six limits.
        buf.writeDouble(maxWxPos);
        buf.writeDouble(maxWxNeg);
        buf.writeDouble(maxWyPos);
        buf.writeDouble(maxWyNeg);
        buf.writeDouble(maxWzPos);
        buf.writeDouble(maxWzNeg);
    }

    private static SetAngularVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // The twelve readDouble calls map by position to the constructor's doubles, so reordering
        // the record components means changing write as well.
        return new SetAngularVelocityCouplerConfigPayload(
                buf.readBlockPos(),
                buf.readBoolean(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble(),
                buf.readDouble());
    }
}
