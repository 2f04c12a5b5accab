/*
 * Sends thruster setting payloads through PacketDistributor.sendToServer as a client would, then
 * reads back the fields the server handlers store on SmartVectorThrusterBlockEntity. One test
 * covers clamped, ignored and unknown values, the on/off flame switch, and the settings each
 * variant accepts. The other covers the reach check for a thruster on a Sable body, where reach is
 * measured from its world position, and a payload aimed at an empty position. Assertions follow
 * the sends directly, so the handlers have run by the time sendToServer returns.
 */
package ace.flight.neoforge.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SetSmartVectorThrusterControlModePayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the thruster's screen never sends (ControllerScreensTest sends the rest), sent as the client sends it: values
 * past the screen's ranges, settings another variant takes, the flame switch no screen has, and a player out of reach.
 */
class SmartVectorThrusterServerPayloadHandlersTest {
    private static ServerLevel level;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    /**
     * Places the named thruster facing up at pos and moves the shared player onto it, so it is in
     * reach. Returns the block entity created by the placement.
     */
    static SmartVectorThrusterBlockEntity thruster(String name, BlockPos pos) {
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name));
        level.setBlock(pos, block.defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, Direction.UP), 3);
        player.setPos(ScreenTests.inWorld(pos));
        return (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
    }

    @Test
    void outOfRangeValuesAreClampedNonFiniteOrUnknownOnesIgnoredAndEachVariantTakesOnlyItsOwn() {
        BlockPos pos = new BlockPos(320, 70, 300);
        SmartVectorThrusterBlockEntity be = thruster("smart_vector_thruster", pos);
        // Every value here lies past what the screen allows. Half angle and nozzle speed clamp to
        // their maxima, and NaN lengths and volumes are ignored, so the 1.0 defaults stay.
        PacketDistributor.sendToServer(new SetSmartVectorThrusterHalfAnglePayload(pos, 90),
                new SetSmartVectorThrusterNozzleRotationSpeedPayload(pos, 5000),
                new SetSmartVectorThrusterThrustLimitPayload(pos, -1.0F),
                new SetSmartVectorThrusterThrustLimitPayload(pos, Float.NaN),
                new SetSmartVectorThrusterFlameLengthPayload(pos, Float.NaN),
                new SetSmartVectorThrusterSoundVolumePayload(pos, Float.NaN),
                new SetSmartVectorThrusterFlameColorPayload(pos, 0x7F123456),
                new SetSmartVectorThrusterControlModePayload(pos, 7),
                new SetSmartVectorThrusterFlameModePayload(pos, 2),
                new SetSmartVectorThrusterSmallIdleAnglesPayload(pos, 45, 45));
        assertEquals(SmartVectorThrusterBlockEntity.MAX_HALF_ANGLE_DEG, be.halfAngleDeg);
        assertEquals(SmartVectorThrusterBlockEntity.MAX_NOZZLE_ROTATION_SPEED, be.nozzleRotationSpeedDegPerSec);
        // The -1 limit clamps to 0, and the NaN sent after it is dropped rather than stored.
        assertEquals(0.0F, be.thrustLimitMultiplier);
        assertEquals(1.0F, be.flameLengthMultiplier);
        assertEquals(1.0F, be.soundVolumeScale);
        // Only the low 24 bits of the colour are kept: 0x7F123456 becomes 0x123456.
        assertEquals(0x123456, be.flameColor);
        // Control mode 7 and flame mode 2 are refused, leaving SMART and 0.
        assertEquals(ActuatorControlMode.SMART, be.getControlMode());
        assertEquals(0, be.flameMode);
        assertEquals(0.0F, be.smallIdleYawDeg, "idle angles belong to the small thrusters");

        // The flame switch turns the length off, and back on at the default length.
        PacketDistributor.sendToServer(new SetSmartVectorThrusterFlameLengthPayload(pos, 1.5F),
                new SetSmartVectorThrusterFlamePayload(pos, false));
        // Turning the flame off zeroes the 1.5 length just set; turning it back on restores 1.0,
        // not 1.5.
        assertEquals(0.0F, be.flameLengthMultiplier);
        PacketDistributor.sendToServer(new SetSmartVectorThrusterFlamePayload(pos, true));
        assertEquals(1.0F, be.flameLengthMultiplier);

        // Two more variants, two and four blocks along x: a creative small thruster that takes
        // idle angles, and a small ion thruster whose half angle cannot be set.
        BlockPos small = pos.offset(2, 0, 0);
        SmartVectorThrusterBlockEntity creative = thruster("creative_small_smart_vector_thruster", small);
        BlockPos ionPos = pos.offset(4, 0, 0);
        SmartVectorThrusterBlockEntity ion = thruster("small_smart_vector_ion_thruster", ionPos);
        PacketDistributor.sendToServer(new SetSmartVectorThrusterSmallIdleAnglesPayload(small, 400, -100),
                new SetSmartVectorThrusterHalfAnglePayload(ionPos, 10));
        // Yaw 400 is clamped to 180 and pitch -100 to -90.
        assertEquals(180.0F, creative.smallIdleYawDeg);
        assertEquals(-90.0F, creative.smallIdlePitchDeg);
        assertEquals(SmartVectorThrusterBlockEntity.SMALL_HALF_ANGLE_DEG, ion.halfAngleDeg,
                "the small half angle is fixed");
    }

    @Test
    void aPlayerOutOfReachOfAThrusterOnABodyOrAPositionWithoutOneChangesNothing() {
        // The thruster sits at the plot centre of a body assembled at (-80.5, 128.5, 0.5), so its
        // block position differs from where it is in the world.
        BlockPos pos = ScreenTests.assemble(level, new Vec3(-80.5, 128.5, 0.5)).getPlot().getCenterBlock();
        SmartVectorThrusterBlockEntity be = thruster("smart_vector_thruster", pos);
        // Reach counts from where Sable holds the thruster in the world.
        player.setPos(ScreenTests.inWorld(pos).add(8.01, 0, 0));
        PacketDistributor.sendToServer(new SetSmartVectorThrusterNozzleRotationSpeedPayload(pos, 400));
        // From 8.01 blocks away along x the request is refused, and the speed stays at its default
        // of 180.
        assertEquals(180, be.nozzleRotationSpeedDegPerSec);
        player.setPos(ScreenTests.inWorld(pos).add(8.0, 0, 0));
        // Two blocks above the thruster there is none, so the payload aimed there must change
        // nothing and place nothing.
        BlockPos empty = pos.offset(0, 2, 0);
        PacketDistributor.sendToServer(new SetSmartVectorThrusterNozzleRotationSpeedPayload(pos, 400),
                new SetSmartVectorThrusterNozzleRotationSpeedPayload(empty, 400));
        assertEquals(400, be.nozzleRotationSpeedDegPerSec, "exactly 8 blocks is still in reach");
        assertFalse(level.getBlockState(empty).getBlock() instanceof SmartVectorThrusterBlock);
    }
}
