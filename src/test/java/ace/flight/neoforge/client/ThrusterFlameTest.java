/*
 * Drives the thruster flame pieces at three levels and checks their numbers. One test builds an
 * active engine with a nozzle, facing up, and renders it through
 * SmartVectorThrusterBlockEntityRenderer. The buffer source hands out one Recorder per RenderType,
 * and the test reads back the CONE_FLAME vertices. Another test feeds ThrusterFlameEmissionClock a
 * series of millisecond stamps to check its fractional carry, its stall cap and its reset. The
 * last adds a single particle to ThrusterFlameParticles, renders it at half its life with a
 * ThrusterFlameGeometry, then expires it.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

/** The thruster flame: emission budget, particle boxes, and the renderer joining them. */
class ThrusterFlameTest {
    /** Keeps each vertex as x, y, z and its ARGB colour. */
    static final class Recorder implements VertexConsumer {
        /**
         * One entry per addVertex call; a particle of four quads adds 16 entries here.
         */
        final List<float[]> positions = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        @Override public VertexConsumer addVertex(float x, float y, float z) {
            positions.add(new float[]{x, y, z});
            return this;
        }

        @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs the four channels into one int so a whole colour compares in one assertion;
            // for example alpha 191 with grey 76 gives 191 << 24 | 76 << 16 | 76 << 8 | 76.
            colors.add(alpha << 24 | red << 16 | green << 8 | blue);
            return this;
        }

        /**
         * Texture, light and normal data are dropped, because the tests look only at positions and
         * colours.
         */
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    @Test
    void aThrustingEngineDrawsFlameQuadsAlongItsExhaust() {
        var state = new SmartVectorThrusterBlock(BlockBehaviour.Properties.of()).defaultBlockState()
                .setValue(SmartVectorThrusterBlock.FACING, Direction.UP);
        var engine = new SmartVectorThrusterBlockEntity(new BlockPos(0, 64, 0), state);
        engine.hasNozzle = true;
        engine.active = true;
        engine.flameColor = 0xFF8000;
        // Force pushes down, so the exhaust leaves upward along the facing.
        engine.allocatedForce = new double[]{0.0, -3000.0, 0.0};
        engine.targetExhaustDirection = new double[]{0.0, 1.0, 0.0};

        Map<RenderType, Recorder> buffers = new HashMap<>();
        // The buffer lambda creates a Recorder on the first request for each RenderType, so
        // afterwards buffers holds exactly the types the renderer asked for.
        new SmartVectorThrusterBlockEntityRenderer(new BlockEntityRendererProvider.Context())
                .render(engine, 0.0F, new PoseStack(), type -> buffers.computeIfAbsent(type, key -> new Recorder()),
                        0xF000F0, 0);

        Recorder flame = buffers.get(FlightRenderTypes.CONE_FLAME);
        // A first frame emits one reference frame's worth of exhaust: five particles of four quads.
        assertEquals(5 * 16, flame.positions.size());
        for (float[] vertex : flame.positions) {
            // Streaks start at the nozzle mouth, 28/16 above the block centre, and run up along the exhaust.
            assertTrue(vertex[1] >= 0.5F + 28.0F / 16.0F - 1.0e-4F, "flame vertex below the mouth: " + vertex[1]);
        }
        // Newborn particles are 60% of the way to white: orange 0xFF8000 gives 0xFF, 0xCC, 0x99.
        assertEquals(0xFFCC99, flame.colors.getFirst() & 0xFFFFFF);
    }

    @Test
    void emissionCarriesFractionsAndCapsStalls() {
        var clock = new ThrusterFlameEmissionClock();
        // The first call has no earlier stamp, so it returns the full per-frame count of 3 and
        // starts the clock at 1000 ms.
        assertEquals(3, clock.emit(1_000L, 3));
        // 16 ms at 3 per 60 Hz frame is 2.88 particles: 2 now, 0.88 carried.
        assertEquals(2, clock.emit(1_016L, 3));
        // 3 per 16.67 ms is 0.18 per ms, so 17 ms gives 3.06; adding the carried 0.88 makes 3.94,
        // so 3 are emitted and 0.94 is carried.
        assertEquals(3, clock.emit(1_033L, 3));
        // A one-second stall counts as 50 ms: 0.94 + 9 gives 9, carrying 0.94.
        assertEquals(9, clock.emit(2_033L, 3));
        // The window reports the capped 50 ms span used by the last call, not the real 1000 ms
        // gap.
        assertEquals(50L, clock.windowMs());
        // A clock running backwards, or a zero count, starts afresh.
        assertEquals(3, clock.emit(10L, 3));
        assertEquals(0, clock.emit(20L, 0));
        // After a zero count the window reads 0 as well.
        assertEquals(0L, clock.windowMs());
    }

    @Test
    void particleBoxesFadeAndStayInsideTheNozzleRadius() {
        var particles = new ThrusterFlameParticles();
        // Born at 0, living 100 ms; a box 2 wide across the axis, drawn at half its life.
        particles.add(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 1, 0, 1, 0, 0, 0, 0, 1, 0.5F, 1.0F, 1.0F, 0L, 100L);
        var recorder = new Recorder();
        // Drawn at 50 ms with a black base colour and the axis (0, 1, 0); every vertex below ends
        // up at the 0.5 passed here from that axis.
        particles.render(recorder, new Matrix4f(), 50L, 0x000000, 0, 0, 0, 0, 1, 0, 0.5F, new ThrusterFlameGeometry());

        assertEquals(16, recorder.positions.size());
        for (float[] vertex : recorder.positions) {
            // A box 2 wide across the axis still puts all 16 vertices exactly 0.5 from the y axis,
            // so the width is held to that radius.
            assertEquals(0.5F, (float) Math.hypot(vertex[0], vertex[2]), 1.0e-5F);
            assertEquals(0.5F, Math.abs(vertex[1]), 1.0e-6F);
        }
        // Alpha falls to 1 - 0.5^2 = 0.75 (191); black fades from 0.6 grey halfway back to 0.3 (76).
        assertEquals(191 << 24 | 76 << 16 | 76 << 8 | 76, recorder.colors.getFirst());
        // Expiring at exactly 100 ms, birth plus lifetime, already removes the particle, so the
        // end of life counts as expired.
        particles.expire(100L);
        assertEquals(0, particles.size());
    }
}
