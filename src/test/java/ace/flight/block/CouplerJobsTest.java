package ace.flight.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.control.AttitudeHoldMode;
import ace.flight.control.BodyForwardFacing;
import ace.flight.host.FlightHost;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.SetAltitudeHoldGainsPayload;
import ace.flight.network.SetAngularVelocityCouplerConfigPayload;
import ace.flight.network.SetAttitudeHoldConfigPayload;
import ace.flight.network.SetDistanceCouplerConfigPayload;
import ace.flight.network.SetVelocityCouplerConfigPayload;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The couplers, holds and display devices from the start in the stand-in host: placed as their
 * registered blocks on a body, configured by the payloads the client sends, then flown with their
 * own impulses (unlinked, applying directly) while the test moves the body by its velocities.
 */
class CouplerJobsTest {
    static final double DT = 0.05;
    static ServerLevel level;

    @BeforeAll
    static void boot() throws Exception {
        level = FlightHost.shared().level();
    }

    /**
     * A body in a fresh plot whose centre column, at height 0, sits at the world origin; mass 10 with unit inertia
     * at its device's block.
     */
    static ServerSubLevel body() {
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos center = body.getPlot().getCenterBlock();
        body.logicalPose().position().set(-center.getX(), 0.0, -center.getZ());
        BlockPos pos = blockPos(body);
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(pos), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        return body;
    }

    /** The registered block placed at local (3, 3, 3) of the body, its block entity powered. */
    static <T> T device(ServerSubLevel body, String name, Class<T> type) {
        BlockPos pos = blockPos(body);
        Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, name));
        level.setBlock(pos, block.defaultBlockState(), 3);
        T device = type.cast(level.getBlockEntity(pos));
        if (device instanceof com.simibubi.create.content.kinetics.base.KineticBlockEntity kinetic) {
            kinetic.setSpeed(32.0F);
        }
        return device;
    }

    static BlockPos blockPos(ServerSubLevel body) {
        Vector3d origin = new Vector3d(body.logicalPose().position()).negate();
        return new BlockPos((int) origin.x + 3, 3, (int) origin.z + 3);
    }

    /** The payload as the server receives it: encoded by the client and decoded. */
    static <T> T sent(StreamCodec<RegistryFriendlyByteBuf, T> codec, T payload) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        T decoded = codec.decode(buffer);
        assertEquals(payload, decoded);
        return decoded;
    }

    /** One physics step: the device's own impulse, then the body moves by its velocities. */
    static void fly(ServerSubLevel body, RigidBodyHandle handle, Runnable physicsTick, int steps) {
        for (int i = 0; i < steps; i++) {
            level.tickBlockEntities();
            physicsTick.run();
            Vector3d velocity = handle.getLinearVelocity(new Vector3d());
            Vector3d spin = handle.getAngularVelocity(new Vector3d());
            body.logicalPose().position().fma(DT, velocity);
            body.logicalPose().orientation().premul(new Quaterniond().integrate(DT, spin.x, spin.y, spin.z))
                    .normalize();
        }
    }

    @Test
    void anAttitudeHoldLevelsTheBodyAndKeepsItLevel() {
        ServerSubLevel body = body();
        AttitudeHoldBlockEntity hold = device(body, "attitude_hold", AttitudeHoldBlockEntity.class);
        SetAttitudeHoldConfigPayload payload = sent(SetAttitudeHoldConfigPayload.STREAM_CODEC,
                new SetAttitudeHoldConfigPayload(hold.getBlockPos(), 4.0, 4.0, AttitudeHoldMode.LEVEL.controlIndex(),
                        BodyForwardFacing.NORTH.controlIndex(), true));
        hold.setConfig(payload.kp(), payload.kd(), AttitudeHoldMode.fromControlIndex(payload.modeIndex()),
                BodyForwardFacing.fromControlIndex(payload.bodyForwardIndex()), payload.defaultEnabled());
        hold.applyTorqueDirectly = true;
        body.logicalPose().orientation().rotationZ(Math.toRadians(30.0)).rotateX(Math.toRadians(-15.0));
        RigidBodyHandle handle = RigidBodyHandle.of(body);

        fly(body, handle, () -> hold.sable$physicsTick(body, handle, DT), 200);

        Vector3d up = body.logicalPose().orientation().transform(new Vector3d(0.0, 1.0, 0.0));
        assertTrue(up.y > Math.cos(Math.toRadians(1.0)), "tilt left: " + Math.toDegrees(Math.acos(up.y)));
    }

    @Test
    void anAltitudeHoldFliesTheBodyToItsPresetHeightAndHoldsIt() {
        ServerSubLevel body = body();
        AltitudeHoldBlockEntity hold = device(body, "altitude_hold", AltitudeHoldBlockEntity.class);
        SetAltitudeHoldGainsPayload payload = sent(SetAltitudeHoldGainsPayload.STREAM_CODEC,
                new SetAltitudeHoldGainsPayload(hold.getBlockPos(), true, 1.0, 2.0,
                        AltitudeHoldBlockEntity.Mode.PRESET.ordinal(), true, 12.0, 0.5, 2.0));
        hold.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.mode(), payload.hasSetAltitude(),
                payload.presetAltitude(), payload.holdCurrentCaptureDelaySeconds(), payload.presetAltitudeStep());
        hold.applyDirectly = true;
        RigidBodyHandle handle = RigidBodyHandle.of(body);

        fly(body, handle, () -> hold.sable$physicsTick(body, handle, DT), 300);

        assertEquals(12.0, body.logicalPose().position().y, 0.1);
        assertEquals(0.0, handle.getLinearVelocity(new Vector3d()).y, 0.05);
    }

    @Test
    void aVelocityCouplerBringsTheBodyToTheVelocityItsInputsAsk() {
        ServerSubLevel body = body();
        VelocityCouplerBlockEntity coupler = device(body, "velocity_coupler", VelocityCouplerBlockEntity.class);
        SetVelocityCouplerConfigPayload payload = sent(SetVelocityCouplerConfigPayload.STREAM_CODEC,
                new SetVelocityCouplerConfigPayload(coupler.getBlockPos(), true, 2.0, 2.0, 2.0, 0.05, 0.05, 0.05,
                        10.0, 10.0, 10.0, 10.0, 4.0, 4.0));
        coupler.setConfig(payload.defaultEnabled(), payload.kpX(), payload.kpY(), payload.kpZ(), payload.kdX(),
                payload.kdY(), payload.kdZ(), payload.maxVxPos(), payload.maxVxNeg(), payload.maxVyPos(),
                payload.maxVyNeg(), payload.maxVzPos(), payload.maxVzNeg());
        coupler.applyDirectly = true;
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        handle.applyLinearAndAngularImpulse(new Vector3d(50.0, 0.0, 0.0), new Vector3d(), true);
        // Strength 7 on +Z asks for 7/15 of its 4 m/s limit.
        coupler.applyRedstoneSignal("positive_z", true, true, 7, null, null);

        fly(body, handle, () -> coupler.sable$physicsTick(body, handle, DT), 200);

        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        assertEquals(0.0, velocity.x, 0.02);
        assertEquals(4.0 * 7 / 15, velocity.z, 0.02);
    }

    @Test
    void anAngularVelocityCouplerSpinsTheBodyAtTheRateItsInputsAsk() {
        ServerSubLevel body = body();
        AngularVelocityCouplerBlockEntity coupler = device(body, "angular_velocity_coupler",
                AngularVelocityCouplerBlockEntity.class);
        SetAngularVelocityCouplerConfigPayload payload = sent(SetAngularVelocityCouplerConfigPayload.STREAM_CODEC,
                new SetAngularVelocityCouplerConfigPayload(coupler.getBlockPos(), true, 3.0, 3.0, 3.0, 0.05, 0.05, 0.05,
                        1.0, 1.0, 1.0, 1.0, 0.6, 0.6));
        coupler.setConfig(payload.defaultEnabled(), payload.kpX(), payload.kpY(), payload.kpZ(), payload.kdX(),
                payload.kdY(), payload.kdZ(), payload.maxWxPos(), payload.maxWxNeg(), payload.maxWyPos(),
                payload.maxWyNeg(), payload.maxWzPos(), payload.maxWzNeg());
        ScreenTests.use(ScreenTests.levers(coupler.getBlockPos().offset(-2, 2, 0), coupler, "roll_left")[0]);
        coupler.applyDirectly = true;
        RigidBodyHandle handle = RigidBodyHandle.of(body);
        handle.applyLinearAndAngularImpulse(new Vector3d(), new Vector3d(0.0, 1.0, 0.0), true);

        fly(body, handle, () -> coupler.sable$physicsTick(body, handle, DT), 200);

        Vector3d bodyRate = body.logicalPose().orientation()
                .transformInverse(handle.getAngularVelocity(new Vector3d()));
        assertEquals(0.0, bodyRate.y, 0.01);
        assertEquals(0.6, bodyRate.z, 0.01);
    }

    @Test
    void aDistanceCouplerKeepsTheBodyAtItsDistanceAboveTheGround() throws Exception {
        ServerSubLevel body = body();
        DistanceCouplerBlockEntity coupler = device(body, "distance_coupler", DistanceCouplerBlockEntity.class);
        body.logicalPose().position().y = 20.0;
        // Ground under the block's world column (3, y, 3): its top face is at y = 5.
        level.setBlock(new BlockPos(3, 4, 3), new Block(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        SetDistanceCouplerConfigPayload payload = sent(SetDistanceCouplerConfigPayload.STREAM_CODEC,
                new SetDistanceCouplerConfigPayload(coupler.getBlockPos(), true, 1.0, 2.0, 6.0, 10.0, true,
                        DistanceCouplerBlockEntity.DistanceMode.GROUND.ordinal()));
        coupler.setConfig(payload.defaultEnabled(), payload.kp(), payload.kd(), payload.lowerDistance(),
                payload.upperDistance(), payload.invertedRange(),
                DistanceCouplerBlockEntity.DistanceMode.byId(payload.distanceMode()));
        coupler.applyDirectly = true;
        RigidBodyHandle handle = RigidBodyHandle.of(body);

        // Inverted, no signal asks for the upper distance: the block (at 23.5) sinks to 15.
        fly(body, handle, () -> coupler.sable$physicsTick(body, handle, DT), 300);

        assertEquals(10.0, coupler.measureDistance(body).orElseThrow(), 0.1);
    }

    @Test
    void theDisplaysShowTheBodysFlight() {
        ServerSubLevel body = body();
        HudProjectorBlockEntity hud = device(body, "hud_projector", HudProjectorBlockEntity.class);
        BlockPos displayPos = hud.getBlockPos().offset(0, 1, 0);
        Block displayBlock = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "attitude_display"));
        level.setBlock(displayPos, displayBlock.defaultBlockState(), 3);
        AttitudeDisplayBlockEntity display = (AttitudeDisplayBlockEntity) level.getBlockEntity(displayPos);

        // The body, nose east (+X), pitched 10 degrees up, climbs at 2 blocks per second.
        hud.setConfig(1.5, 3.0, 2.0, BodyForwardFacing.EAST);
        body.logicalPose().orientation().rotationZ(Math.toRadians(10.0));
        body.logicalPose().position().y = 30.0;
        level.tickBlockEntities();
        body.logicalPose().position().add(0.0, 0.1, 0.0);
        level.tickBlockEntities();

        // What the projector draws and the attitude the display sends its clients.
        HudProjectorBlockEntity.Readout readout = hud.readout();
        assertEquals(90.0, readout.headingDegrees(), 1.0e-6);
        assertEquals(10.0, readout.pitchDegrees(), 1.0e-6);
        assertEquals(30.1, readout.altitude(), 1.0e-9);
        assertEquals(2.0, readout.verticalSpeed(), 1.0e-6);
        assertTrue(shownAttitude(display).equals(body.logicalPose().orientation(), 1.0e-9));
    }

    /** The attitude the display sends its clients. */
    static Quaterniond shownAttitude(AttitudeDisplayBlockEntity display) {
        CompoundTag tag = display.getUpdateTag(new HolderLookup.Provider() {
        });
        return new Quaterniond(tag.getDouble("qx"), tag.getDouble("qy"), tag.getDouble("qz"), tag.getDouble("qw"));
    }
}
