/*
 * A record that carries a block position, a revision number, three direction components, a
 * leveling angle in radians and a follow-nose flag as a custom network payload. Its codec writes
 * the fields in declaration order, and read takes them back in that same order, so the two methods
 * must always be changed together. The shorter constructors fill in defaults for the trailing
 * fields.
 */
package ace.flight.network;

import ace.flight.control.MouseFlightReticle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetMouseFlightTargetPayload(BlockPos pos, long appliedRevision, float directionX, float directionY,
                                          float directionZ, float levelingAngleRadians,
                                          boolean followNose) implements CustomPacketPayload {
    /**
     * Six-argument form: followNose defaults to false.
     */
    public SetMouseFlightTargetPayload(
        BlockPos pos,
        long appliedRevision,
        float directionX,
        float directionY,
        float directionZ,
        float levelingAngleRadians
    ) {
        this(pos, appliedRevision, directionX, directionY, directionZ, levelingAngleRadians, false);
    }

    /**
     * Chains through the six-argument constructor, so the reticle's default leveling angle is
     * narrowed to float and followNose still ends up false.
     */
    public SetMouseFlightTargetPayload(BlockPos pos, long appliedRevision, float directionX, float directionY, float directionZ) {
        this(pos, appliedRevision, directionX, directionY, directionZ, (float) MouseFlightReticle.DEFAULT_LEVELING_ANGLE);
    }

    public static final Type<SetMouseFlightTargetPayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_mouse_flight_target")
    );
    /**
     * ofMember pairs the instance writer with the static reader; both are private, so this codec
     * is the only way the payload is serialized.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetMouseFlightTargetPayload> STREAM_CODEC = StreamCodec.ofMember(
        SetMouseFlightTargetPayload::write,
        SetMouseFlightTargetPayload::read
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Wire layout is block position, long, four floats, boolean; reordering any of these breaks
     * read.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeBlockPos(pos);
        buffer.writeLong(appliedRevision);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(levelingAngleRadians);
        buffer.writeBoolean(followNose);
    }

    /**
     * Java evaluates constructor arguments left to right, so each read happens in the order write
     * produced the values; the canonical seven-argument constructor is used so followNose is
     * carried across.
     */
    private static SetMouseFlightTargetPayload read(RegistryFriendlyByteBuf buffer) {
        return new SetMouseFlightTargetPayload(
            buffer.readBlockPos(), buffer.readLong(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
            buffer.readFloat(), buffer.readBoolean()
        );
    }
}
