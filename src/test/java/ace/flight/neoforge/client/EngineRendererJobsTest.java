package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;

/** E4 from the start: the renderers the client registers draw a thrusting thruster's flame. */
class EngineRendererJobsTest {
    @Test
    @SuppressWarnings("unchecked")
    void theRegisteredRendererDrawsTheFlameOfAThrustingSmallThruster() throws Exception {
        FlightHost host = FlightHost.shared();
        var renderers = host.blockEntityRenderers();
        for (var type : List.of(PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE,
                PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE)) {
            assertNotNull(renderers.get(type));
        }
        // The large engine's GeckoLib renderer needs its geo model, which is not in the tree (see README).
        assertTrue(((BlockEntityRendererProvider<?>) renderers.get(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE))
                .create(new BlockEntityRendererProvider.Context()) instanceof SmartVectorEngineRenderer);

        ServerLevel level = host.level();
        BlockPos pos = new BlockPos(-70000, 64, -70000);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "small_smart_vector_thruster")).defaultBlockState(), 3);
        var thruster = (SmartVectorThrusterBlockEntity) level.getBlockEntity(pos);
        thruster.active = true;
        thruster.allocatedForce = new double[]{0.0, -3000.0, 0.0};
        thruster.targetExhaustDirection = new double[]{0.0, 1.0, 0.0};

        var renderer = ((BlockEntityRendererProvider<SmartVectorThrusterBlockEntity>) renderers
                .get(PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE)).create(new BlockEntityRendererProvider.Context());
        Map<RenderType, ThrusterFlameTest.Recorder> buffers = new HashMap<>();
        renderer.render(thruster, 0.0F, new PoseStack(),
                type -> buffers.computeIfAbsent(type, key -> new ThrusterFlameTest.Recorder()), 0xF000F0, 0);
        assertFalse(buffers.get(FlightRenderTypes.CONE_FLAME).positions.isEmpty());
    }
}
