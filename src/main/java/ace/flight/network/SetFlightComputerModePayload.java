/*
 * Sends every setting from the flight computer's screen for the block at pos in one packet: the
 * mode and debug target index, six behaviour flags, and the sonic boom speed threshold and volume
 * multiplier. write lays them out as position, two VarInts, six booleans and two doubles. read
 * rebuilds the record from the same sequence, so the two methods must change together.
 */
package ace.flight.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: the flight computer's mode, debug, test and sonic boom settings from its screen. */
public record SetFlightComputerModePayload(BlockPos pos, int mode, int debugTargetIndex, boolean applyForces,
        boolean workDryRun, boolean considerGravity, boolean working, boolean runAllTests, boolean sonicBoomEnabled,
        double sonicBoomSpeedThreshold, double sonicBoomVolumeMultiplier) implements CustomPacketPayload {
    /**
     * The path reads set_fcc_mode; both sides must use this same id.
     */
    public static final Type<SetFlightComputerModePayload> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("create_flight_control", "set_fcc_mode")
    );
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFlightComputerModePayload> STREAM_CODEC =
        StreamCodec.ofMember(SetFlightComputerModePayload::write, SetFlightComputerModePayload::read);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        // The mode and the debug target index are VarInts, one byte each for values up to 127.
        buf.writeVarInt(mode);
        buf.writeVarInt(debugTargetIndex);
        // Six booleans follow in a fixed order, one byte each; read passes them to the constructor
        // by position, so swapping two writes would swap two settings silently.
        buf.writeBoolean(applyForces);
        buf.writeBoolean(workDryRun);
        buf.writeBoolean(considerGravity);
        buf.writeBoolean(working);
        buf.writeBoolean(runAllTests);
        buf.writeBoolean(sonicBoomEnabled);
        // The doubles are eight bytes each, so the threshold and the multiplier arrive without
        // rounding.
        buf.writeDouble(sonicBoomSpeedThreshold);
        buf.writeDouble(sonicBoomVolumeMultiplier);
    }

    /**
     * With small ids, the body is 8 + 1 + 1 + 6 + 16 = 32 bytes, and read consumes exactly that
     * many.
     */
    private static SetFlightComputerModePayload read(RegistryFriendlyByteBuf buf) {
        return new SetFlightComputerModePayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readDouble(), buf.readDouble());
    }
}
