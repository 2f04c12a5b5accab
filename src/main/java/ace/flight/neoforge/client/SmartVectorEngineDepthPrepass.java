/*
 * Writes the depth of smart vector thruster engine models into the main framebuffer just after
 * cutout blocks, using one instanced, depth-only draw per shared model geometry. register builds
 * occluder geometry once per variant, keyed by the baked model instance, and records an Entry that
 * is tracked in ENTRIES and LOOKUP. Each frame, render walks the entries, drops dead owners,
 * frustum-culls each pose and packs the visible pose matrices into one Batch per Geometry.
 * Gpu.draw then uploads those matrices as instance data and restores every GL state it changed.
 * Any runtime exception from the GPU path disables the prepass for the rest of the session.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.logging.LogUtils;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

final class SmartVectorEngineDepthPrepass {
    /**
     * Shared, immutable model data: the envelope is used only for frustum tests, and triangles
     * holds x, y, z floats per vertex. BATCHES and the Gpu mesh cache compare keys by identity, so
     * each Geometry object gets its own batch and its own GPU mesh.
     */
    static final class Geometry {
        final AABB envelope;
        final float[] triangles;
        Geometry(AABB envelope, float[] triangles) { this.envelope = envelope; this.triangles = triangles; }
    }

    /**
     * One per registration; weak references keep the block entity and level collectable even while
     * the entry is still listed.
     */
    static final class Entry implements AutoCloseable {
        final WeakReference<SmartVectorThrusterBlockEntity> owner;
        final WeakReference<Level> clientWorld;
        final SmartVectorEngineVisibility.WorldPose worldPose;
        final Geometry geometry;
        /**
         * Volatile so that a write made on one thread is visible to modelOffscreen when it is read
         * on another thread.
         */
        volatile boolean offscreen;

        Entry(SmartVectorThrusterBlockEntity owner, SmartVectorEngineVisibility.WorldPose worldPose, Geometry geometry) {
            this.owner = new WeakReference<>(owner);
            this.worldPose = worldPose;
            this.geometry = geometry;
            Minecraft client = Minecraft.getInstance();
            // Captures the level current at registration; render skips the entry whenever the
            // client's level is a different object.
            clientWorld = new WeakReference<>(client == null ? null : client.level);
        }
        @Override public void close() {
            ENTRIES.remove(this);
            SmartVectorThrusterBlockEntity engine = owner.get();
            // Removes the LOOKUP mapping only if it still points at this entry, so closing an
            // older entry cannot unlink a newer registration for the same owner; the lock makes
            // the check and the removal one step.
            if (engine != null) synchronized (LOOKUP) { WeakReference<Entry> ref = LOOKUP.get(engine); if (ref != null && ref.get() == this) LOOKUP.remove(engine); }
        }
    }

    /**
     * A concurrent key set lets render iterate while register adds entries and close removes them,
     * without ConcurrentModificationException.
     */
    private static final Set<Entry> ENTRIES = ConcurrentHashMap.newKeySet();
    /**
     * WeakHashMap drops the mapping once the owner is collected; the synchronized wrapper is
     * needed because WeakHashMap itself is not thread-safe.
     */
    private static final Map<SmartVectorThrusterBlockEntity, WeakReference<Entry>> LOOKUP = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Index 1 is used for cluster controllers and 0 for all others; a slot's geometry is rebuilt
     * only when a different baked model object arrives.
     */
    private static final BakedGeoModel[] MODELS = new BakedGeoModel[2];
    private static final Geometry[] GEOMETRIES = new Geometry[2];
    /**
     * Reused across frames: counts are reset each frame, and empty batches are pruned at the end
     * of render.
     */
    private static final Map<Geometry, Batch> BATCHES = new IdentityHashMap<>();
    private static final Gpu GPU = new Gpu();
    /**
     * Once set, render returns at its first check on every later frame.
     */
    private static boolean failed;
    private static boolean reported;

    /**
     * Synchronized on the class, so the MODELS and GEOMETRIES slots are updated together.
     */
    static synchronized Entry register(SmartVectorThrusterBlockEntity owner, BakedGeoModel model, SmartVectorEngineVisibility.WorldPose worldPose) {
        int variant = owner.isClusterController() ? 1 : 0;
        if (MODELS[variant] != model) {
            BufferedImage texture = null;
            try {
                Minecraft client = Minecraft.getInstance();
                ResourceLocation texturePath = SmartVectorEngineVisual.ANIMATIONS.getTextureResource(owner);
                if (client != null) {
                    Optional<Resource> resource = client.getResourceManager().getResource(texturePath);
                    if (resource.isPresent()) {
                        try (InputStream input = resource.get().open()) { texture = ImageIO.read(input); }
                    }
                }
            } catch (Exception ignored) {}
            BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(SmartVectorEngineVisual.ANIMATIONS.getAnimationResource(owner));
            GEOMETRIES[variant] = new Geometry(SmartVectorEngineVisibility.envelope(model), SmartVectorEngineVisibility.occluders(model, animations, texture));
            MODELS[variant] = model;
        }
        Entry entry = new Entry(owner, worldPose, GEOMETRIES[variant]);
        ENTRIES.add(entry);
        // Replaces an earlier mapping for the same owner; the earlier entry stays in ENTRIES until
        // it is closed.
        LOOKUP.put(owner, new WeakReference<>(entry));
        return entry;
    }

    /**
     * Returns false when the owner has no registration or its entry has already been collected.
     */
    static boolean modelOffscreen(SmartVectorThrusterBlockEntity owner) {
        WeakReference<Entry> ref = LOOKUP.get(owner);
        Entry entry = ref == null ? null : ref.get();
        return entry != null && entry.offscreen;
    }

    static void render(RenderLevelStageEvent event) {
        if (failed || event.getStage() != RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS || !SmartVectorEngineVisibility.customCullingAllowed()) return;
        Minecraft client = Minecraft.getInstance();
        // Only draws into the main render target, so that another bound framebuffer never receives
        // this depth.
        if (client.level == null || GL30.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING) != client.getMainRenderTarget().frameBufferId) return;
        int depthFunction = GL30.glGetInteger(GL11.GL_DEPTH_FUNC);
        // The prepass draws with LEQUAL, so it runs only when the frame already uses a less-than
        // style depth comparison.
        if (depthFunction != GL11.GL_LESS && depthFunction != GL11.GL_LEQUAL) return;

        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        // Projection times model-view, so a vertex is transformed as P·MV·v; the shader then also
        // applies each instance pose.
        Matrix4f viewProjection = new Matrix4f(event.getProjectionMatrix()).mul(event.getModelViewMatrix());
        FrustumIntersection frustum = new FrustumIntersection(viewProjection);
        Vec3 camera = event.getCamera().getPosition();
        // One scratch matrix serves every entry, which works because Batch.add copies its 16
        // values.
        Matrix4f matrix = new Matrix4f();
        BATCHES.values().forEach(Batch::clear);
        for (Entry entry : ENTRIES) {
            SmartVectorThrusterBlockEntity owner = entry.owner.get();
            // Entries whose owner is gone or removed unregister themselves during iteration, which
            // the concurrent set allows.
            if (owner == null || owner.isRemoved()) { entry.close(); continue; }
            if (entry.clientWorld.get() != client.level || entry.worldPose.body != null) continue;
            // Skips cluster members, empty geometry, poses that matrix() rejects and envelopes
            // that are outside the frustum.
            if (owner.isClusterMember() || entry.geometry.triangles.length == 0
                    || !entry.worldPose.matrix(owner.getNozzleDirection(), partialTick, camera.x, camera.y, camera.z, matrix)
                    || !SmartVectorEngineVisibility.visible(entry.geometry.envelope, matrix, frustum)) continue;
            BATCHES.computeIfAbsent(entry.geometry, ignored -> new Batch()).add(matrix);
        }

        // The prepass writes depth only; exhaust rendering is left untouched.
        try {
            GPU.draw(BATCHES, viewProjection);
            // The number of instances drawn this frame, summed over all batches.
            int models = BATCHES.values().stream().mapToInt(batch -> batch.count).sum();
            if (!reported && models > 0) {
                reported = true;
                LogUtils.getLogger().info("Engine model occlusion prepass active: {} owner models; exhaust remains independent", models);
            }
        } catch (RuntimeException exception) {
            // Setting failed stops every later frame; the GL state has already been restored by
            // the finally block in draw.
            failed = true;
            LogUtils.getLogger().warn("Engine depth prepass unavailable; retaining normal engine visibility", exception);
        }
        // Dropping zero-count batches lets unused geometries leave BATCHES; their meshes then age
        // out inside Gpu.
        BATCHES.entrySet().removeIf(entry -> entry.getValue().count == 0);
    }

    static final class Batch {
        /**
         * Starts with room for 32 column-major matrices. On the 33rd add, offset is 512 and 512 <
         * 528, so the array doubles to 1024; one doubling is always enough because each add needs
         * only 16 more floats.
         */
        float[] matrices = new float[512];
        int count;
        void clear() { count = 0; }
        void add(Matrix4f matrix) {
            int offset = count++ * 16;
            if (matrices.length < offset + 16) matrices = Arrays.copyOf(matrices, matrices.length * 2);
            float[] value = matrices;
            // JOML's mCR naming means each group of four is one column, which matches the
            // per-column attribute layout in Mesh.
            value[offset++] = matrix.m00(); value[offset++] = matrix.m01(); value[offset++] = matrix.m02(); value[offset++] = matrix.m03();
            value[offset++] = matrix.m10(); value[offset++] = matrix.m11(); value[offset++] = matrix.m12(); value[offset++] = matrix.m13();
            value[offset++] = matrix.m20(); value[offset++] = matrix.m21(); value[offset++] = matrix.m22(); value[offset++] = matrix.m23();
            value[offset++] = matrix.m30(); value[offset++] = matrix.m31(); value[offset++] = matrix.m32(); value[offset] = matrix.m33();
        }
    }

    /**
     * Owns the shader program and one mesh per Geometry, so every call must run on the thread that
     * holds the GL context.
     */
    static final class Gpu implements AutoCloseable {
        /**
         * A mat4 attribute takes four consecutive locations, so InstancePose occupies locations 1
         * to 4.
         */
        private static final String VERTEX = """
                #version 330 core
                layout(location = 0) in vec3 Position;
                layout(location = 1) in mat4 InstancePose;
                uniform mat4 ViewProjection;
                void main() { gl_Position = ViewProjection * InstancePose * vec4(Position, 1.0); }
                """;
        /**
         * Empty because color writes are masked; only the depth stage produces output.
         */
        private static final String FRAGMENT = "#version 330 core\nvoid main() { }\n";
        private final Map<Geometry, Mesh> meshes = new IdentityHashMap<>();
        private int program;
        private int uniform;
        /**
         * Frame counter used to age out meshes that are no longer drawn.
         */
        private int frame;

        void draw(Map<Geometry, Batch> batches, Matrix4f viewProjection) {
            frame++;
            // Returns before any GL state is read or changed when there is nothing to draw.
            if (batches.values().stream().noneMatch(batch -> batch.count > 0)) return;
            int previousProgram = GL30.glGetInteger(GL20.GL_CURRENT_PROGRAM);
            int previousVao = GL30.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
            int previousBuffer = GL30.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
            int previousDepth = GL30.glGetInteger(GL11.GL_DEPTH_FUNC);
            boolean previousDepthMask = GL30.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
            boolean depthTest = GL30.glIsEnabled(GL11.GL_DEPTH_TEST);
            boolean cull = GL30.glIsEnabled(GL11.GL_CULL_FACE);
            boolean offset = GL30.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
            float offsetFactor = GL30.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
            float offsetUnits = GL30.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
            try (MemoryStack stack = MemoryStack.stackPush()) {
                ByteBuffer previousColorMask = stack.malloc(4);
                GL30.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, previousColorMask);
                try {
                    // The program is linked lazily on the first non-empty draw; a link failure
                    // throws up to render, which then sets failed.
                    if (program == 0) {
                        program = link(VERTEX, FRAGMENT);
                        uniform = GL30.glGetUniformLocation(program, "ViewProjection");
                    }
                    // Depth-only output: color writes are disabled.
                    GL30.glColorMask(false, false, false, false);
                    GL30.glEnable(GL11.GL_DEPTH_TEST);
                    GL30.glDepthFunc(GL11.GL_LEQUAL);
                    GL30.glDepthMask(true);
                    // Culling is off so triangles write depth whatever their winding.
                    GL30.glDisable(GL11.GL_CULL_FACE);
                    GL30.glEnable(GL11.GL_POLYGON_OFFSET_FILL);
                    // The positive offset pushes this depth slightly farther away, so surfaces
                    // drawn later in the same place pass LEQUAL instead of z-fighting with the
                    // prepass.
                    GL30.glPolygonOffset(1.0F, 4.0F);
                    GL30.glUseProgram(program);
                    GL30.glUniformMatrix4fv(uniform, false, viewProjection.get(stack.mallocFloat(16)));
                    for (Map.Entry<Geometry, Batch> item : batches.entrySet()) {
                        Batch batch = item.getValue();
                        if (batch.count == 0) continue;
                        // A mesh is created and uploaded the first time a geometry has instances
                        // to draw.
                        Mesh mesh = meshes.computeIfAbsent(item.getKey(), Mesh::new);
                        mesh.lastFrame = frame;
                        mesh.draw(batch);
                    }
                    Iterator<Mesh> iterator = meshes.values().iterator();
                    while (iterator.hasNext()) {
                        Mesh mesh = iterator.next();
                        // Example: a mesh last drawn at frame 10 survives frames 11 and 12 and is
                        // deleted at frame 13, because 10 < 13 - 2.
                        if (mesh.lastFrame < frame - 2) { mesh.close(); iterator.remove(); }
                    }
                } finally {
                    GL30.glUseProgram(previousProgram);
                    GL30.glBindVertexArray(previousVao);
                    GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, previousBuffer);
                    GL30.glColorMask(previousColorMask.get(0) != 0, previousColorMask.get(1) != 0,
                            previousColorMask.get(2) != 0, previousColorMask.get(3) != 0);
                    GL30.glDepthMask(previousDepthMask);
                    GL30.glDepthFunc(previousDepth);
                    // Depth test was enabled above, so it is disabled again only if it was off
                    // before; cull and polygon offset are restored the same way.
                    if (!depthTest) GL30.glDisable(GL11.GL_DEPTH_TEST);
                    if (cull) GL30.glEnable(GL11.GL_CULL_FACE);
                    GL30.glPolygonOffset(offsetFactor, offsetUnits);
                    if (!offset) GL30.glDisable(GL11.GL_POLYGON_OFFSET_FILL);
                }
            }
        }

        /**
         * Compiles one stage; on failure the shader is deleted and its info log becomes the
         * exception message.
         */
        private static int shader(int type, String source) {
            int shader = GL30.glCreateShader(type);
            GL30.glShaderSource(shader, source);
            GL30.glCompileShader(shader);
            if (GL30.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == 0) {
                String log = GL30.glGetShaderInfoLog(shader);
                GL30.glDeleteShader(shader);
                throw new IllegalStateException(log);
            }
            return shader;
        }
        /**
         * The shaders are deleted in the finally block on every path, because a linked program
         * keeps its own code; on link failure the program is deleted too and the exception is
         * rethrown.
         */
        private static int link(String vertexSource, String fragmentSource) {
            int vertex = shader(GL20.GL_VERTEX_SHADER, vertexSource);
            int fragment = shader(GL20.GL_FRAGMENT_SHADER, fragmentSource);
            int program = GL30.glCreateProgram();
            try {
                GL30.glAttachShader(program, vertex); GL30.glAttachShader(program, fragment); GL30.glLinkProgram(program);
                if (GL30.glGetProgrami(program, GL20.GL_LINK_STATUS) == 0) throw new IllegalStateException(GL30.glGetProgramInfoLog(program));
                return program;
            } catch (RuntimeException exception) {
                GL30.glDeleteProgram(program);
                throw exception;
            } finally {
                GL30.glDeleteShader(vertex); GL30.glDeleteShader(fragment);
            }
        }
        @Override public void close() {
            meshes.values().forEach(Mesh::close); meshes.clear();
            if (program != 0) { GL30.glDeleteProgram(program); program = 0; }
        }

        private static final class Mesh implements AutoCloseable {
            /**
             * GL names are generated in field initializers, so constructing a Mesh needs a current
             * GL context.
             */
            final int vao = GL30.glGenVertexArrays();
            final int vertices = GL30.glGenBuffers();
            final int instances = GL30.glGenBuffers();
            final int vertexCount;
            FloatBuffer upload;
            int lastFrame;

            Mesh(Geometry geometry) {
                // Three floats per vertex, so 9 triangle floats give 3 vertices, which is one
                // triangle.
                vertexCount = geometry.triangles.length / 3;
                GL30.glBindVertexArray(vao);
                GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, vertices);
                GL30.glBufferData(GL15.GL_ARRAY_BUFFER, geometry.triangles, GL15.GL_STATIC_DRAW);
                GL30.glEnableVertexAttribArray(0);
                GL30.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 12, 0L);
                GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, instances);
                for (int column = 0; column < 4; column++) {
                    GL30.glEnableVertexAttribArray(1 + column);
                    // Each instance is 64 bytes and each column is 16 bytes further in; divisor 1
                    // advances these attributes once per instance rather than once per vertex.
                    GL30.glVertexAttribPointer(1 + column, 4, GL11.GL_FLOAT, false, 16 * Float.BYTES, column * 16L);
                    GL33.glVertexAttribDivisor(1 + column, 1);
                }
            }
            void draw(Batch batch) {
                int required = batch.count * 16;
                if (upload == null || upload.capacity() < required) {
                    if (upload != null) MemoryUtil.memFree(upload);
                    // Grows to the next power of two at or above the required size, with a minimum
                    // of 64. For example, 1 instance needs 16 floats: max(32, 15) = 32, shifted
                    // once to 64. 5 instances need 80 floats: 79 becomes 64, then 128.
                    upload = MemoryUtil.memAllocFloat(Integer.highestOneBit(Math.max(32, required - 1)) << 1);
                }
                // clear, put and flip set position 0 and limit to required, so only this frame's
                // matrices are uploaded.
                upload.clear(); upload.put(batch.matrices, 0, required).flip();
                GL30.glBindVertexArray(vao);
                GL30.glBindBuffer(GL15.GL_ARRAY_BUFFER, instances);
                // Re-specifies the whole instance buffer on every draw, sized to this batch.
                GL30.glBufferData(GL15.GL_ARRAY_BUFFER, upload, GL15.GL_STREAM_DRAW);
                GL31.glDrawArraysInstanced(GL11.GL_TRIANGLES, 0, vertexCount, batch.count);
            }
            @Override public void close() {
                GL30.glDeleteVertexArrays(vao); GL30.glDeleteBuffers(vertices); GL30.glDeleteBuffers(instances);
                if (upload != null) { MemoryUtil.memFree(upload); upload = null; }
            }
        }
    }
}
