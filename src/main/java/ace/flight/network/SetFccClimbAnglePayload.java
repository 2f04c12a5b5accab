/*
 * Sends the fixed-wing climb angle for the flight computer at pos in whole degrees. Fractions of a
 * degree cannot be expressed, because only an int is sent. The position is written first and the
 * angle second, and read mirrors that.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the fixed-wing climb angle in degrees. */
public record SetFccClimbAnglePayload(BlockPos pos, int degrees) implements CustomPacketPayload {
    /**
     * This id is what routes the bytes to this codec.
     */
    public static final Type<SetFccClimbAnglePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_climb_angle")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFccClimbAnglePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFccClimbAnglePayload::write, SetFccClimbAnglePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // A climb of 12 degrees is one VarInt byte; a negative angle would cost five bytes.
        buf.writeVarInt(degrees);
    }

    private static SetFccClimbAnglePayload read(RegistryFriendlyByteBuf buf) {
        // Arguments are read in constructor order, position then degrees.
        return new SetFccClimbAnglePayload(buf.readBlockPos(), buf.readVarInt());
    }
}
