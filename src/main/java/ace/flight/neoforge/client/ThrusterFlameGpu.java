/*
 * Batches thruster flame particles so that each queued flame becomes one instanced OpenGL draw,
 * with a CPU fallback. trySubmit copies a flame's particle data and a snapshot of the current
 * render state into the shared PENDING batch. It also writes one placeholder quad into the main
 * buffer source under a custom render type. When that buffer flushes, DeferredType.draw either
 * uploads the whole batch once and issues the instanced draws through Gpu, or replays the
 * snapshots as ordinary quads. A failure sets the failed flag, which keeps the GPU path off until
 * reset runs, and endFrame catches batches that were never flushed.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

final class ThrusterFlameGpu {
    /**
     * Read once when the class loads, from a JVM system property, so it cannot be switched while
     * the game runs.
     */
    private static final boolean ENABLED = Boolean.getBoolean("createflightcontrol.experimentalGpuFlames");

    /**
     * Single shared queue; trySubmit and reset only touch it on the render thread.
     */
    private static final Batch PENDING = new Batch();
    /**
     * Created lazily at the first flush and released by reset.
     */
    private static Gpu gpu;
    /**
     * Latches the GPU path off after a flush error or an unflushed frame; only reset clears it.
     */
    private static boolean failed;
    /**
     * Makes the success message log only once per reset.
     */
    private static boolean reported;

    private ThrusterFlameGpu() {
    }

    static boolean enabled() {
        return ENABLED && !failed;
    }

    static boolean trySubmit(ThrusterFlameParticles particles, MultiBufferSource buffers, Matrix4f pose, long nowGameTime,
            int color, float originX, float originY, float originZ, float axisX, float axisY, float axisZ, float radius) {
        // The pose's bottom row must be (0, 0, 0, 1), so only affine transforms are accepted. A
        // false result means nothing was queued.
        if (!ENABLED || failed || !RenderSystem.isOnRenderThread() || pose.m03() != 0.0F || pose.m13() != 0.0F
                || pose.m23() != 0.0F || pose.m33() != 1.0F) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        // The placeholder must go into the client's main buffer source, whose flush of Holder.TYPE
        // drains PENDING. OpenGL 3.3 is required for the per-instance attribute divisors, and the
        // main render target must be bound because the flush checks it again. canAdd rejects empty
        // particle sets and full batches.
        if (client == null || client.level == null || buffers != client.renderBuffers().bufferSource()
                || !SmartVectorEngineVisibility.customCullingAllowed()
                || !GL.getCapabilities().OpenGL33
                || GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != client.getMainRenderTarget().frameBufferId
                || !PENDING.canAdd(particles.size())) {
            return false;
        }

        // The first use here initialises Holder and so creates the render type.
        VertexConsumer builder = buffers.getBuffer(Holder.TYPE);
        // The render-state fields are captured now because the flush happens later, when
        // RenderSystem's matrices, fog and shader colour may differ; the modulator is copied into
        // the draw's own array.
        Draw draw = PENDING.add(particles, pose, nowGameTime, color, originX, originY, originZ, axisX, axisY, axisZ, radius);
        draw.viewProjection.set(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        draw.fogStart = RenderSystem.getShaderFogStart();
        draw.fogEnd = RenderSystem.getShaderFogEnd();
        draw.fogShape = RenderSystem.getShaderFogShape().getIndex();
        System.arraycopy(RenderSystem.getShaderColor(), 0, draw.modulator, 0, 4);
        // Four identical vertices at the pose's translation form one degenerate white placeholder
        // quad. The flush requires exactly four vertices per queued draw, so 3 draws must arrive
        // as 12 vertices.
        for (int i = 0; i < 4; i++) {
            builder.addVertex(pose.m30(), pose.m31(), pose.m32()).setColor(-1);
        }
        return true;
    }

    static void endFrame(RenderFrameEvent.Post event) {
        // Draws still pending at frame end mean the placeholder quads were never flushed through
        // DeferredType.draw. The queued data is dropped and the GPU path is turned off.
        if (PENDING.draws != 0) {
            PENDING.clear();
            failed = true;
            LogUtils.getLogger().warn("GPU flame buffer did not flush in its frame; using CPU flames");
        }
    }

    static void reset() {
        if (!ENABLED) {
            return;
        }
        // GL objects have to be deleted on the render thread, so a call from elsewhere is queued
        // to run there.
        if (!RenderSystem.isOnRenderThread()) {
            RenderSystem.recordRenderCall(ThrusterFlameGpu::reset);
            return;
        }
        PENDING.clear();
        if (gpu != null) {
            gpu.close();
            gpu = null;
        }
        // Clearing both flags lets the next submission try the GPU path again and log its message
        // anew.
        reported = false;
        failed = false;
    }

    private static String resource(String extension) throws IOException {
        // For example, extension "vsh" resolves to shaders/core/thruster_flame_instanced.vsh in
        // the create_flight_control namespace. A missing file throws IOException, which the flush
        // turns into a CPU replay.
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "create_flight_control", "shaders/core/thruster_flame_instanced." + extension);
        try (InputStream input = Minecraft.getInstance().getResourceManager().open(location)) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Defers building the render type until trySubmit first asks for its buffer.
     */
    private static final class Holder {
        static final RenderType TYPE = new DeferredType();
    }

    /**
     * Render type whose vertices are only placeholders. It shares CONE_FLAME's render-state setup
     * and teardown, and overrides draw so the flush renders PENDING instead of the placeholder
     * mesh.
     */
    private static final class DeferredType extends RenderType {
        DeferredType() {
            super("create_flight_control_instanced_flames", DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.QUADS,
                    256, false, false,
                    FlightRenderTypes.CONE_FLAME::setupRenderState,
                    FlightRenderTypes.CONE_FLAME::clearRenderState);
        }

        @Override
        public void draw(MeshData markers) {
            try {
                // With nothing queued, only the finally block runs, closing the markers.
                if (PENDING.draws == 0) {
                    return;
                }

                /*
                 * Each queued command contributes one marker quad, so the flushed vertex
                 * count must match the command list exactly.
                 */
                if (markers.drawState().vertexCount() != PENDING.draws * 4) {
                    throw new IllegalStateException("Flame command/marker count mismatch");
                }

                Minecraft client = Minecraft.getInstance();
                // Culling permission and the bound framebuffer can change between submit and
                // flush. If either no longer matches, the snapshots are drawn on the CPU instead.
                if (client == null || !SmartVectorEngineVisibility.customCullingAllowed()
                        || GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != client.getMainRenderTarget().frameBufferId) {
                    replayCpu(PENDING);
                    return;
                }

                // The GPU draw runs inside CONE_FLAME's render state, and clearRenderState runs
                // even if the draw throws.
                setupRenderState();
                try {
                    if (gpu == null) {
                        // Shaders are loaded, compiled and linked on the first flush; any error
                        // there lands in the catch below.
                        gpu = new Gpu(resource("vsh"), resource("fsh"));
                    }
                    gpu.draw(PENDING);
                    if (!reported) {
                        reported = true;
                        LogUtils.getLogger().info("Experimental ordered GPU flames active; CPU compatibility fallback retained");
                    }
                } finally {
                    clearRenderState();
                }
            } catch (IOException | RuntimeException unavailable) {
                failed = true;
                LogUtils.getLogger().warn("GPU flames unavailable; replaying queued flame snapshots on CPU", unavailable);
                replayCpu(PENDING);
            } finally {
                markers.close();
                PENDING.clear();
            }
        }
    }

    private static void replayCpu(Batch batch) {
        if (batch.draws == 0) {
            return;
        }
        // Builds every queued flame into one temporary quad buffer, starting at 65536 bytes, and
        // draws it once through CONE_FLAME. The try closes the buffer afterwards.
        try (ByteBufferBuilder buffer = new ByteBufferBuilder(65536)) {
            BufferBuilder builder = new BufferBuilder(buffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            // Scratch storage reused across all draws in the loop.
            ThrusterFlameGeometry geometry = new ThrusterFlameGeometry();
            float[] center = new float[3];
            float[] x = new float[8];
            float[] y = new float[8];
            float[] z = new float[8];
            for (int i = 0; i < batch.draws; i++) {
                Draw draw = batch.commands.get(i);
                // Renders from batch.instances, the snapshot written at submit, using each draw's
                // own float offset, count, pose, colour, origin, axis and radius.
                ThrusterFlameParticles.renderInstances(batch.instances, null, draw.offset, draw.count, 0L, builder,
                        draw.pose, draw.color, draw.ox, draw.oy, draw.oz, draw.ax, draw.ay, draw.az, draw.radius,
                        geometry, center, x, y, z);
            }
            FlightRenderTypes.CONE_FLAME.draw(builder.buildOrThrow());
        }
    }

    /**
     * One queued flame: its slice of Batch.instances plus the transform, colour, nozzle and
     * render-state values captured at submit. Records are recycled, so add and trySubmit overwrite
     * every field, and the defaults only show before first use.
     */
    static final class Draw {
        final Matrix4f pose = new Matrix4f();
        final Matrix4f viewProjection = new Matrix4f();
        final float[] modulator = {1.0F, 1.0F, 1.0F, 1.0F};
        int offset;
        int count;
        int color;
        float ox;
        float oy;
        float oz;
        float ax;
        float ay;
        float az;
        float radius;
        float fogStart = 1000.0F;
        float fogEnd = 2000.0F;
        int fogShape;
    }

    /**
     * Accumulates a frame's flames in one float array plus a list of reusable Draw records. clear
     * only resets the counters, keeping both for the next frame.
     */
    static final class Batch {
        /**
         * Limits per flush: at most 65536 particles across all draws, and at most 2048 draws.
         */
        private static final int MAX_PARTICLES = 65536;
        private static final int MAX_DRAWS = 2048;

        /* Six float4 attributes per particle, expressed in floats. */
        float[] instances = new float[ThrusterFlameParticles.STRIDE * 256];
        final ArrayList<Draw> commands = new ArrayList<>();
        /**
         * particles counts particles, not floats. draws is the number of live entries at the front
         * of commands, which may hold more records that are already allocated.
         */
        int particles;
        int draws;

        boolean canAdd(int size) {
            // Written as size <= MAX - particles so the sum cannot overflow. For example, with
            // 65000 queued, a size of 600 fails because only 536 remain.
            return size > 0 && size <= MAX_PARTICLES - particles && draws < MAX_DRAWS;
        }

        Draw add(ThrusterFlameParticles particles, Matrix4f pose, long nowGameTime, int color,
                float originX, float originY, float originZ, float axisX, float axisY, float axisZ, float radius) {
            if (!canAdd(particles.size())) {
                throw new IllegalArgumentException("Flame batch limit");
            }
            // A new Draw is allocated only when every existing one is in use; otherwise the next
            // unused record is reused.
            if (draws == commands.size()) {
                commands.add(new Draw());
            }
            Draw draw = commands.get(draws++);
            // Offsets are in floats. With six float4 attributes (24 floats) per particle, a draw
            // queued after 10 particles starts at 240.
            draw.offset = this.particles * ThrusterFlameParticles.STRIDE;
            draw.count = particles.size();
            this.particles += draw.count;
            int requiredFloats = this.particles * ThrusterFlameParticles.STRIDE;
            // Grows by doubling, but at least to the required size and never past the cap. For
            // example, 6144 floats needing 6500 grows to 12288.
            if (instances.length < requiredFloats) {
                instances = Arrays.copyOf(instances, Math.min(MAX_PARTICLES * ThrusterFlameParticles.STRIDE,
                        Math.max(requiredFloats, instances.length * 2)));
            }
            // Writes this flame's per-particle data for nowGameTime into its slice.
            particles.copyInstances(instances, draw.offset, nowGameTime);
            draw.pose.set(pose);
            draw.color = color;
            draw.ox = originX;
            draw.oy = originY;
            draw.oz = originZ;
            draw.ax = axisX;
            draw.ay = axisY;
            draw.az = axisZ;
            draw.radius = radius;
            return draw;
        }

        void clear() {
            draws = 0;
            particles = 0;
        }
    }

    /**
     * Owns the GL program, the static 16-vertex box mesh and its index buffer, the per-instance
     * buffer, and a native upload buffer. All are created on the first draw and released together
     * by close.
     */
    static final class Gpu implements AutoCloseable {
        private final String vertex;
        private final String fragment;
        private int program;
        private int vao;
        private int vertices;
        private int indices;
        private int instances;
        private int poseUniform;
        private int projectionUniform;
        private int colorUniform;
        private int originUniform;
        private int axisUniform;
        private int radiusUniform;
        private int fogStartUniform;
        private int fogEndUniform;
        private int fogShapeUniform;
        private int modulatorUniform;
        private FloatBuffer upload;

        Gpu(String vertex, String fragment) {
            this.vertex = vertex;
            this.fragment = fragment;
        }

        void draw(Batch batch) {
            if (batch.draws == 0) {
                return;
            }
            // The previous program, vertex array and array buffer are saved here and restored in
            // finally.
            int oldProgram = GL30.glGetInteger(GL30.GL_CURRENT_PROGRAM);
            int oldVao = GL30.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int oldBuffer = GL30.glGetInteger(GL30.GL_ARRAY_BUFFER_BINDING);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                if (program == 0) {
                    initialize();
                }
                int length = batch.particles * ThrusterFlameParticles.STRIDE;
                if (upload == null || upload.capacity() < length) {
                    if (upload != null) {
                        MemoryUtil.memFree(upload);
                    }
                    // The native buffer grows to a power of two, with a 64-float minimum. Length
                    // 100 gives highestOneBit(99) = 64, then 128; length 10 gives 32, then 64. The
                    // old block is freed first.
                    upload = MemoryUtil.memAllocFloat(Integer.highestOneBit(Math.max(32, length - 1)) << 1);
                }
                upload.clear();
                upload.put(batch.instances, 0, length).flip();

                GL30.glBindVertexArray(vao);
                GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, instances);
                // The whole batch is uploaded once per flush; each draw below only re-points the
                // instance attributes into its own slice.
                GL30.glBufferData(GL30.GL_ARRAY_BUFFER, upload, GL30.GL_STREAM_DRAW);
                GL30.glUseProgram(program);

                FloatBuffer matrix = stack.mallocFloat(16);
                for (int i = 0; i < batch.draws; i++) {
                    Draw draw = batch.commands.get(i);
                    for (int attribute = 0; attribute < 6; attribute++) {
                        // Attributes 1 to 6 are a particle's six float4 values, 96 bytes apart.
                        // The byte offset rebases them to the draw's slice: offset 240 with
                        // attribute 2 gives (240 + 8) × 4 = 992.
                        GL30.glVertexAttribPointer(attribute + 1, 4, GL30.GL_FLOAT, false, 96,
                                (draw.offset + attribute * 4) * 4L);
                    }
                    GL30.glUniformMatrix4fv(poseUniform, false, draw.pose.get(matrix));
                    GL30.glUniformMatrix4fv(projectionUniform, false, draw.viewProjection.get(matrix));
                    // Only the RGB bytes of the packed colour are used; the top byte is ignored.
                    GL30.glUniform3f(colorUniform, ((draw.color >> 16) & 255) / 255.0F,
                            ((draw.color >> 8) & 255) / 255.0F, (draw.color & 255) / 255.0F);
                    GL30.glUniform3f(originUniform, draw.ox, draw.oy, draw.oz);
                    GL30.glUniform3f(axisUniform, draw.ax, draw.ay, draw.az);
                    // A non-finite radius is sent as -1 instead.
                    GL30.glUniform1f(radiusUniform, Float.isFinite(draw.radius) ? draw.radius : -1.0F);
                    GL30.glUniform1f(fogStartUniform, draw.fogStart);
                    GL30.glUniform1f(fogEndUniform, draw.fogEnd);
                    GL30.glUniform1i(fogShapeUniform, draw.fogShape);
                    GL30.glUniform4f(modulatorUniform, draw.modulator[0], draw.modulator[1],
                            draw.modulator[2], draw.modulator[3]);
                    // 24 indices make four quads of two triangles each, drawn once per particle in
                    // this draw.
                    GL31.glDrawElementsInstanced(GL30.GL_TRIANGLES, 24, GL30.GL_UNSIGNED_INT, 0L, draw.count);
                }
            } finally {
                GL30.glUseProgram(oldProgram);
                GL30.glBindVertexArray(oldVao);
                GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, oldBuffer);
            }
        }

        private void initialize() {
            program = link(vertex, fragment);
            try {
                poseUniform = uniform("Pose");
                projectionUniform = uniform("ViewProjection");
                colorUniform = uniform("FlameColor");
                originUniform = uniform("NozzleOrigin");
                axisUniform = uniform("NozzleAxis");
                radiusUniform = uniform("Radius");
                fogStartUniform = uniform("FogStart");
                fogEndUniform = uniform("FogEnd");
                fogShapeUniform = uniform("FogShape");
                modulatorUniform = uniform("ColorModulator");

                vao = GL30.glGenVertexArrays();
                vertices = GL30.glGenBuffers();
                indices = GL30.glGenBuffers();
                instances = GL30.glGenBuffers();
                GL30.glBindVertexArray(vao);

                // Each corner index encodes a box corner in its bits: bit 0 is x, bit 1 is y, bit
                // 2 is z, with clear meaning -1 and set meaning +1. For example, corner 5 (101) is
                // (1, -1, 1). The lists match ThrusterFlameGeometry's four faces, and each face
                // gets its own four vertices.
                int[] corners = {0, 4, 5, 1, 2, 3, 7, 6, 0, 1, 3, 2, 4, 6, 7, 5};
                float[] positions = new float[48];
                for (int i = 0; i < 16; i++) {
                    for (int axis = 0; axis < 3; axis++) {
                        positions[i * 3 + axis] = (corners[i] & (1 << axis)) == 0 ? -1.0F : 1.0F;
                    }
                }
                // Each quad becomes two triangles from its four vertices; quad 1 gives 4, 5, 6, 6,
                // 7, 4.
                int[] triangles = new int[24];
                int[] face = {0, 1, 2, 2, 3, 0};
                for (int quad = 0; quad < 4; quad++) {
                    for (int i = 0; i < 6; i++) {
                        triangles[quad * 6 + i] = quad * 4 + face[i];
                    }
                }

                GL30.glBindBuffer(GL30.GL_ARRAY_BUFFER, vertices);
                GL30.glBufferData(GL30.GL_ARRAY_BUFFER, positions, GL30.GL_STATIC_DRAW);
                GL30.glEnableVertexAttribArray(0);
                GL30.glVertexAttribPointer(0, 3, GL30.GL_FLOAT, false, 12, 0L);
                // The element buffer binding is recorded in the bound vertex array, so draw only
                // needs to bind vao.
                GL30.glBindBuffer(GL30.GL_ELEMENT_ARRAY_BUFFER, indices);
                GL30.glBufferData(GL30.GL_ELEMENT_ARRAY_BUFFER, triangles, GL30.GL_STATIC_DRAW);

                // Attributes 1 to 6 advance once per instance. Their pointers are set in draw, per
                // command, because each command's offset differs.
                for (int i = 1; i <= 6; i++) {
                    GL30.glEnableVertexAttribArray(i);
                    GL33.glVertexAttribDivisor(i, 1);
                }
            } catch (RuntimeException failure) {
                close();
                throw failure;
            }
        }

        private int uniform(String name) {
            int location = GL30.glGetUniformLocation(program, name);
            // A name that is not an active uniform returns -1 and is treated as a failure.
            if (location < 0) {
                throw new IllegalStateException("Missing flame uniform " + name);
            }
            return location;
        }

        private static int shader(int type, String source) {
            int shader = GL30.glCreateShader(type);
            GL30.glShaderSource(shader, source);
            GL30.glCompileShader(shader);
            // On a compile error, the shader is deleted and its info log becomes the exception
            // message.
            if (GL30.glGetShaderi(shader, GL30.GL_COMPILE_STATUS) == GL30.GL_FALSE) {
                String log = GL30.glGetShaderInfoLog(shader);
                GL30.glDeleteShader(shader);
                throw new IllegalStateException(log);
            }
            return shader;
        }

        private static int link(String vertex, String fragment) {
            int vertexShader = shader(GL30.GL_VERTEX_SHADER, vertex);
            int fragmentShader = 0;
            int linked = 0;
            try {
                fragmentShader = shader(GL30.GL_FRAGMENT_SHADER, fragment);
                linked = GL30.glCreateProgram();
                GL30.glAttachShader(linked, vertexShader);
                GL30.glAttachShader(linked, fragmentShader);
                GL30.glLinkProgram(linked);
                if (GL30.glGetProgrami(linked, GL30.GL_LINK_STATUS) == GL30.GL_FALSE) {
                    throw new IllegalStateException(GL30.glGetProgramInfoLog(linked));
                }
                return linked;
            } catch (RuntimeException failure) {
                if (linked != 0) {
                    GL30.glDeleteProgram(linked);
                }
                throw failure;
            } finally {
                GL30.glDeleteShader(vertexShader);
                if (fragmentShader != 0) {
                    GL30.glDeleteShader(fragmentShader);
                }
            }
        }

        @Override
        public void close() {
            // Each handle is freed only if set, and all are zeroed afterwards. A second close
            // therefore does nothing, and a later draw would initialise again.
            if (program != 0) {
                GL30.glDeleteProgram(program);
            }
            if (vao != 0) {
                GL30.glDeleteVertexArrays(vao);
            }
            if (vertices != 0) {
                GL30.glDeleteBuffers(vertices);
            }
            if (indices != 0) {
                GL30.glDeleteBuffers(indices);
            }
            if (instances != 0) {
                GL30.glDeleteBuffers(instances);
            }
            if (upload != null) {
                MemoryUtil.memFree(upload);
            }
            program = vao = vertices = indices = instances = 0;
            upload = null;
        }
    }
}
