/*
 * Sends a velocity coupler's whole configuration for the block at pos in one packet. The fields
 * are the default-enabled flag, per-axis kp and kd values, and separate positive and negative
 * speed limits for each axis. Every field has a fixed size, so each packet is 8 + 1 + 12 × 8 = 105
 * bytes. The reader must take the values in exactly the order the writer sends them.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetVelocityCouplerConfigPayload(BlockPos pos, boolean defaultEnabled, double kpX, double kpY,
        double kpZ, double kdX, double kdY, double kdZ, double maxVxPos, double maxVxNeg, double maxVyPos,
        double maxVyNeg, double maxVzPos, double maxVzNeg) implements CustomPacketPayload {
    public static final Type<SetVelocityCouplerConfigPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_velocity_coupler_config")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetVelocityCouplerConfigPayload> STREAM_CODEC =
        StreamCodec.ofMember(SetVelocityCouplerConfigPayload::write, SetVelocityCouplerConfigPayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(defaultEnabled);
        // The three kp values come first, in x, y, z order, followed by the three kd values in the
        // same axis order.
        buf.writeDouble(kpX);
        buf.writeDouble(kpY);
        buf.writeDouble(kpZ);
        buf.writeDouble(kdX);
        buf.writeDouble(kdY);
        buf.writeDouble(kdZ);
        // The limits go axis by axis, positive before negative: x+, x-, y+, y-, z+, z-. This
        // matches the order of the record's components.
        buf.writeDouble(maxVxPos);
        buf.writeDouble(maxVxNeg);
        buf.writeDouble(maxVyPos);
        buf.writeDouble(maxVyNeg);
        buf.writeDouble(maxVzPos);
        buf.writeDouble(maxVzNeg);
    }

    private static SetVelocityCouplerConfigPayload read(RegistryFriendlyByteBuf buf) {
        // All twelve doubles are read positionally. Inserting or moving one on either side shifts
        // every later value onto the wrong component without any error.
        return new SetVelocityCouplerConfigPayload(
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
