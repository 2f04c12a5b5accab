/*
 * Checks that the client has registered the thruster renderers and that they draw a working
 * engine. Each test places an engine in the shared host level and sets its thrust state fields
 * directly. It then runs the registered renderer into one recorder per render type, the same
 * capture pattern DrawnSettingsTest uses. The first test looks only for flame geometry. The second
 * reads the large engine's animation state, a gimbal bone and an aperture that opens over
 * successive frames in real time.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.platform.PlatformHooks;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.GeoBone;

/** E4 from the start: the renderers the client registers draw a thrusting thruster's flame. */
class EngineRendererJobsTest {
    @Test
    @SuppressWarnings("unchecked")
    void theRegisteredRendererDrawsTheFlameOfAThrustingSmallThruster() throws Exception {
        FlightHost host = FlightHost.shared();
        var renderers = host.blockEntityRenderers();
        // Only the lookup is checked for these two types; null means their renderer was not
        // registered.
        for (var type : List.of(PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE,
                PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE)) {
            assertNotNull(renderers.get(type));
        }
        ServerLevel level = host.level();
        // A coordinate far from the other tests' blocks in the shared level.
        BlockPos pos = new BlockPos(-70000, 64, -70000);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "small_smart_vector_thruster")).defaultBlockState(), 3);
        var thruster = (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
        thruster.active = true;
        // Force points down and the exhaust up; the renderer is expected to draw flame from this
        // state.
        thruster.allocatedForce = new double[]{0.0, -3000.0, 0.0};
        thruster.targetExhaustDirection = new double[]{0.0, 1.0, 0.0};

        var renderer = ((BlockEntityRendererProvider<SmartVectorThrusterBlockEntity>) renderers
                .get(PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE))
                .create(new BlockEntityRendererProvider.Context());
        Map<RenderType, ThrusterFlameTest.Recorder> buffers = new HashMap<>();
        renderer.render(thruster, 0.0F, new PoseStack(),
                type -> buffers.computeIfAbsent(type, key -> new ThrusterFlameTest.Recorder()), 0xF000F0, 0);
        // get returns null, and the test fails with an exception, if the renderer never asked for
        // the cone flame type.
        assertFalse(buffers.get(FlightRenderTypes.CONE_FLAME).positions.isEmpty());
    }

    /** E1 from the start: the large engine's renderer poses its placeholder model for a firing, vectored engine. */
    @Test
    @SuppressWarnings("unchecked")
    void theRegisteredRendererTurnsTheLargeEnginesGimbalAndOpensItsAperture() throws Exception {
        FlightHost host = FlightHost.shared();
        ServerLevel level = host.level();
        // Sixteen blocks west of the small thruster, so the two tests' blocks never overlap.
        BlockPos pos = new BlockPos(-70016, 64, -70000);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "smart_vector_thruster")).defaultBlockState(), 3);
        var engine = (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
        engine.hasNozzle = true;
        engine.active = true;
        Direction nozzle = engine.getNozzleDirection();
        // Full thrust, its exhaust turned 20 degrees off the nozzle's axis.
        Vector3d exhaust = new Vector3d(nozzle.getStepX(), nozzle.getStepY(), nozzle.getStepZ())
                .rotateAxis(Math.toRadians(20.0), Math.abs(nozzle.getStepY()), 1.0 - Math.abs(nozzle.getStepY()), 0.0);
        double thrust = engine.getEffectiveMaxThrustForComputer();
        engine.targetExhaustDirection = new double[]{exhaust.x, exhaust.y, exhaust.z};
        // The force is opposite the exhaust and scaled by the engine's effective max thrust, which
        // makes this full thrust.
        engine.allocatedForce = new double[]{-exhaust.x * thrust, -exhaust.y * thrust, -exhaust.z * thrust};

        var renderer = ((BlockEntityRendererProvider<SmartVectorThrusterBlockEntity>) host.blockEntityRenderers()
                .get(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE)).create(new BlockEntityRendererProvider.Context());
        Map<RenderType, ThrusterFlameTest.Recorder> buffers = new HashMap<>();
        renderer.render(engine, 0.0F, new PoseStack(),
                type -> buffers.computeIfAbsent(type, key -> new ThrusterFlameTest.Recorder()), 0xF000F0, 0);
        GeoBone gimbal = SmartVectorEngineVisual.ANIMATIONS.getBone("nozzle_gimbal").orElseThrow();
        // The gimbal's tilt, combined from its x and y rotations, must equal the 20 degree exhaust
        // offset.
        assertEquals(Math.toRadians(20.0), Math.hypot(gimbal.getRotX(), gimbal.getRotY()), 1.0e-4);
        assertEquals(0.0F, SmartVectorEngineVisual.ANIMATIONS.apertureOpen(engine), "the first frame starts shut");
        // Ten frames 60 ms apart give at least 600 ms of wall-clock time, more than the 0.4 s full
        // thrust needs to open the aperture; a shorter sleep or fewer frames could leave it partly
        // open.
        for (int frame = 0; frame < 10; frame++) {
            Thread.sleep(60);
            renderer.render(engine, 0.0F, new PoseStack(),
                    type -> buffers.computeIfAbsent(type, key -> new ThrusterFlameTest.Recorder()), 0xF000F0, 0);
        }
        assertEquals(1.0F, SmartVectorEngineVisual.ANIMATIONS.apertureOpen(engine), 1.0e-6F,
                "full thrust opens it in 0.4 s");
    }
}
