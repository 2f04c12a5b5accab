package ace.flight.neoforge.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;
import ace.flight.network.SetSmartVectorThrusterControlModePayload;
import ace.flight.network.SetSmartVectorThrusterDefaultEnabledPayload;
import ace.flight.network.SetSmartVectorThrusterFlameColorPayload;
import ace.flight.network.SetSmartVectorThrusterFlameLengthPayload;
import ace.flight.network.SetSmartVectorThrusterFlameModePayload;
import ace.flight.network.SetSmartVectorThrusterFlamePayload;
import ace.flight.network.SetSmartVectorThrusterHalfAnglePayload;
import ace.flight.network.SetSmartVectorThrusterNozzleRotationSpeedPayload;
import ace.flight.network.SetSmartVectorThrusterSmallIdleAnglesPayload;
import ace.flight.network.SetSmartVectorThrusterSoundVolumePayload;
import ace.flight.network.SetSmartVectorThrusterThrustLimitPayload;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The payloads reach these handlers as FlightNetworkingNeoForge registers them: decoded, then handled for the sender.
 */
class SmartVectorThrusterServerPayloadHandlersTest {
    private static ServerLevel level;
    private static ServerPlayer player;
    private static IPayloadContext fromPlayer;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
        fromPlayer = new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public PacketFlow flow() {
                return PacketFlow.SERVERBOUND;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }

    static <T> void send(T payload, StreamCodec<RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        assertEquals(payload, decoded);
        handler.handle(decoded, fromPlayer);
    }

    static SmartVectorThrusterBlockEntity thruster(String name, BlockPos pos) {
        var block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name));
        level.setBlock(pos, block.defaultBlockState().setValue(SmartVectorThrusterBlock.FACING, Direction.UP), 3);
        player.setPos(Vec3.atCenterOf(pos));
        return (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
    }

    static void halfAngle(BlockPos pos, int degrees) {
        send(new SetSmartVectorThrusterHalfAnglePayload(pos, degrees),
                SetSmartVectorThrusterHalfAnglePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterHalfAngle);
    }

    static void nozzleSpeed(BlockPos pos, int degreesPerSecond) {
        send(new SetSmartVectorThrusterNozzleRotationSpeedPayload(pos, degreesPerSecond),
                SetSmartVectorThrusterNozzleRotationSpeedPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterNozzleRotationSpeed);
    }

    static void thrustLimit(BlockPos pos, float multiplier) {
        send(new SetSmartVectorThrusterThrustLimitPayload(pos, multiplier),
                SetSmartVectorThrusterThrustLimitPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterThrustLimit);
    }

    static void flameLength(BlockPos pos, float multiplier) {
        send(new SetSmartVectorThrusterFlameLengthPayload(pos, multiplier),
                SetSmartVectorThrusterFlameLengthPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameLength);
    }

    static void smallIdle(BlockPos pos, int yaw, int pitch) {
        send(new SetSmartVectorThrusterSmallIdleAnglesPayload(pos, yaw, pitch),
                SetSmartVectorThrusterSmallIdleAnglesPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSmallIdleAngles);
    }

    @Test
    void eachConfigurationPayloadChangesTheClusterController() {
        BlockPos controllerPos = new BlockPos(300, 70, 300);
        for (int dx = 0; dx >= -1; dx--) {
            for (int dz = 0; dz >= -1; dz--) {
                thruster("smart_vector_thruster", controllerPos.offset(dx, 0, dz));
            }
        }
        level.tickBlockEntities();
        SmartVectorThrusterBlockEntity controller =
                (SmartVectorThrusterBlockEntity) level.getBlockEntity(controllerPos);
        assertTrue(controller.isClusterController());
        // Sent for a member, written on the controller.
        BlockPos member = controllerPos.offset(-1, 0, -1);

        send(new SetSmartVectorThrusterControlModePayload(member, ActuatorControlMode.PLAYER.controlIndex()),
                SetSmartVectorThrusterControlModePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterControlMode);
        send(new SetSmartVectorThrusterDefaultEnabledPayload(member, true),
                SetSmartVectorThrusterDefaultEnabledPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterDefaultEnabled);
        halfAngle(member, 25);
        send(new SetSmartVectorThrusterFlameModePayload(member, 1), SetSmartVectorThrusterFlameModePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameMode);
        send(new SetSmartVectorThrusterFlameColorPayload(member, 0xFF8000),
                SetSmartVectorThrusterFlameColorPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameColor);
        nozzleSpeed(member, 360);
        flameLength(member, 1.5F);
        send(new SetSmartVectorThrusterSoundVolumePayload(member, 2.0F),
                SetSmartVectorThrusterSoundVolumePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSoundVolume);
        thrustLimit(member, 0.75F);

        assertEquals(ActuatorControlMode.PLAYER, controller.getControlMode());
        assertTrue(controller.defaultEnabled);
        assertEquals(25.0F, controller.halfAngleDeg);
        assertEquals(1, controller.flameMode);
        assertEquals(0xFF8000, controller.flameColor);
        assertEquals(360, controller.nozzleRotationSpeedDegPerSec);
        assertEquals(1.5F, controller.flameLengthMultiplier);
        assertEquals(2.0F, controller.soundVolumeScale);
        assertEquals(0.75F, controller.getThrustLimitMultiplierForDisplay());

        // The flame toggle switches the length off, and back on at the default length.
        send(new SetSmartVectorThrusterFlamePayload(member, false), SetSmartVectorThrusterFlamePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlame);
        assertEquals(0.0F, controller.flameLengthMultiplier);
        send(new SetSmartVectorThrusterFlamePayload(member, true), SetSmartVectorThrusterFlamePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlame);
        assertEquals(1.0F, controller.flameLengthMultiplier);

        // Idle angles belong to the small thrusters.
        BlockPos small = new BlockPos(310, 70, 300);
        SmartVectorThrusterBlockEntity smallThruster = thruster("small_smart_vector_thruster", small);
        smallIdle(small, 45, -30);
        assertEquals(45.0F, smallThruster.smallIdleYawDeg);
        assertEquals(-30.0F, smallThruster.smallIdlePitchDeg);
    }

    @Test
    void outOfRangeValuesAreClampedAndNonFiniteOrUnknownOnesIgnored() {
        BlockPos pos = new BlockPos(320, 70, 300);
        SmartVectorThrusterBlockEntity be = thruster("smart_vector_thruster", pos);
        halfAngle(pos, 90);
        assertEquals(SmartVectorThrusterBlockEntity.MAX_HALF_ANGLE_DEG, be.halfAngleDeg);
        nozzleSpeed(pos, 5);
        assertEquals(SmartVectorThrusterBlockEntity.MIN_NOZZLE_ROTATION_SPEED, be.nozzleRotationSpeedDegPerSec);
        nozzleSpeed(pos, 5000);
        assertEquals(SmartVectorThrusterBlockEntity.MAX_NOZZLE_ROTATION_SPEED, be.nozzleRotationSpeedDegPerSec);
        thrustLimit(pos, 2.0F);
        assertEquals(1.0F, be.thrustLimitMultiplier);
        thrustLimit(pos, -1.0F);
        assertEquals(0.0F, be.thrustLimitMultiplier);
        thrustLimit(pos, Float.NaN);
        assertEquals(0.0F, be.thrustLimitMultiplier);
        flameLength(pos, 1.25F);
        flameLength(pos, Float.POSITIVE_INFINITY);
        flameLength(pos, Float.NaN);
        assertEquals(1.25F, be.flameLengthMultiplier);
        send(new SetSmartVectorThrusterSoundVolumePayload(pos, Float.NaN),
                SetSmartVectorThrusterSoundVolumePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterSoundVolume);
        assertEquals(1.0F, be.soundVolumeScale);
        send(new SetSmartVectorThrusterFlameColorPayload(pos, 0x7F123456),
                SetSmartVectorThrusterFlameColorPayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameColor);
        assertEquals(0x123456, be.flameColor);
        send(new SetSmartVectorThrusterControlModePayload(pos, 7),
                SetSmartVectorThrusterControlModePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterControlMode);
        assertEquals(ActuatorControlMode.SMART, be.getControlMode());
        send(new SetSmartVectorThrusterFlameModePayload(pos, 2), SetSmartVectorThrusterFlameModePayload.STREAM_CODEC,
                SmartVectorThrusterServerPayloadHandlers::handleSetSmartVectorThrusterFlameMode);
        assertEquals(0, be.flameMode);

        BlockPos small = new BlockPos(322, 70, 300);
        SmartVectorThrusterBlockEntity smallThruster = thruster("creative_small_smart_vector_thruster", small);
        smallIdle(small, 400, -100);
        assertEquals(180.0F, smallThruster.smallIdleYawDeg);
        assertEquals(-90.0F, smallThruster.smallIdlePitchDeg);
    }

    @Test
    void eachVariantTakesOnlyItsOwnSettings() {
        BlockPos small = new BlockPos(330, 70, 300);
        SmartVectorThrusterBlockEntity ion = thruster("small_smart_vector_ion_thruster", small);
        halfAngle(small, 10);
        assertEquals(SmartVectorThrusterBlockEntity.SMALL_HALF_ANGLE_DEG, ion.halfAngleDeg,
                "the small half angle is fixed");

        BlockPos large = new BlockPos(332, 70, 300);
        SmartVectorThrusterBlockEntity be = thruster("smart_vector_thruster", large);
        smallIdle(large, 45, 45);
        assertEquals(0.0F, be.smallIdleYawDeg);
        assertEquals(0.0F, be.smallIdlePitchDeg);
    }

    @Test
    void aPlayerOutOfReachOrAPositionWithoutAThrusterChangesNothing() {
        BlockPos pos = new BlockPos(340, 70, 300);
        SmartVectorThrusterBlockEntity be = thruster("smart_vector_thruster", pos);
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.01, 0, 0)));
        nozzleSpeed(pos, 400);
        assertEquals(180, be.nozzleRotationSpeedDegPerSec);
        player.setPos(Vec3.atCenterOf(pos).add(new Vec3(8.0, 0, 0)));
        nozzleSpeed(pos, 400);
        assertEquals(400, be.nozzleRotationSpeedDegPerSec, "exactly 8 blocks is still in reach");

        BlockPos empty = pos.offset(0, 2, 0);
        nozzleSpeed(empty, 400);
        assertFalse(level.getBlockState(empty).getBlock() instanceof SmartVectorThrusterBlock);
    }
}
