/*
 * Turns GeckoLib bone cubes into Flywheel quad meshes. Cubes are baked with SmartVectorEngineMesh,
 * and the position, UV and normal of every emitted vertex are captured into a flat float array,
 * eight floats per vertex. write() then replays them as white vertices with zero light and no
 * overlay. engine_0 is grouped into several meshes by the z position of each cube; every other
 * bone becomes a single mesh.
 */
package ace.flight.neoforge.client;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.lib.model.QuadMesh;

import org.joml.Vector4f;
import org.joml.Vector4fc;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

/**
 * Flywheel mesh view of the vertices baked by {@link SmartVectorEngineMesh}.
 * Except for engine_4, exact duplicate quads are dropped while keeping the
 * order of first occurrence. Also publishes a bounding sphere for culling.
 */
final class SmartVectorEngineVisualMesh implements QuadMesh {
    /**
     * Per-vertex layout: x, y, z, u, v, normal x, normal y, normal z.
     */
    private static final int STRIDE = 8;
    private final float[] vertices;
    /**
     * Sphere centre in x, y, z and radius in w; all zeros for an empty mesh.
     */
    private final Vector4fc bounds;
    private final String boneName;

    SmartVectorEngineVisualMesh(GeoBone bone) {
        this(bone.getName(), bone.getCubes());
    }

    /**
     * Returned meshes are ordered by ascending section key, and within a section the cubes keep
     * the bone's order.
     */
    static java.util.List<SmartVectorEngineVisualMesh> parts(GeoBone bone) {
        if (!"engine_0".equals(bone.getName())) return java.util.List.of(new SmartVectorEngineVisualMesh(bone));
        // engine_0 is split into one mesh per section, keyed by the floored
        // centre of each cube's z extent.
        var sections = new java.util.TreeMap<Integer, java.util.List<GeoCube>>();
        for (GeoCube cube : bone.getCubes()) {
            // Minimum and maximum z seen; both stay infinite if the cube emits no vertices, and
            // that cube then falls into section 0.
            float[] planes = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
            // Each cube is baked on its own with an identity pose, and only the z of each vertex
            // is recorded.
            SmartVectorEngineMesh.bake(java.util.List.of(cube)).render(new com.mojang.blaze3d.vertex.PoseStack().last(),
                    new com.mojang.blaze3d.vertex.VertexConsumer() {
                        public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
                            planes[0] = Math.min(planes[0], z);
                            planes[1] = Math.max(planes[1], z);
                            return this;
                        }
                        public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                        public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float v) { return this; }
                        public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int v) { return this; }
                        public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int u, int v) { return this; }
                        public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) { return this; }
                    }, 0, 0, -1);
            // Example: z from 2.0 to 5.0 gives centre 3.5 and key 3; z from -1.0 to 0.0 gives
            // -0.5, which floors to -1.
            int plane = Float.isFinite(planes[0]) && Float.isFinite(planes[1])
                    ? (int) Math.floor((planes[0] + planes[1]) * 0.5F) : 0;
            sections.computeIfAbsent(plane, ignored -> new java.util.ArrayList<>()).add(cube);
        }
        return sections.values().stream()
                .map(sectionCubes -> new SmartVectorEngineVisualMesh(bone.getName(), sectionCubes))
                .toList();
    }

    private SmartVectorEngineVisualMesh(String boneName, java.util.List<GeoCube> cubes) {
        this.boneName = boneName;
        SmartVectorEngineMesh source = SmartVectorEngineMesh.bake(cubes);
        // The array is sized by submittedVertexCount, so render must emit exactly that many
        // vertices.
        float[] raw = new float[source.submittedVertexCount() * STRIDE];
        source.render(new com.mojang.blaze3d.vertex.PoseStack().last(),
                new com.mojang.blaze3d.vertex.VertexConsumer() {
                    // Starts one stride before 0 so the first addVertex lands at 0; setUv and
                    // setNormal write into the vertex added last, so they must follow its
                    // addVertex.
                    private int v = -STRIDE;
                    public com.mojang.blaze3d.vertex.VertexConsumer addVertex(float x, float y, float z) {
                        v += STRIDE; raw[v] = x; raw[v + 1] = y; raw[v + 2] = z; return this;
                    }
                    public com.mojang.blaze3d.vertex.VertexConsumer setUv(float u, float uv) {
                        raw[v + 3] = u; raw[v + 4] = uv; return this;
                    }
                    public com.mojang.blaze3d.vertex.VertexConsumer setNormal(float x, float y, float z) {
                        raw[v + 5] = x; raw[v + 6] = y; raw[v + 7] = z; return this;
                    }
                    public com.mojang.blaze3d.vertex.VertexConsumer setColor(int r, int g, int b, int a) { return this; }
                    public com.mojang.blaze3d.vertex.VertexConsumer setUv1(int u, int uv) { return this; }
                    public com.mojang.blaze3d.vertex.VertexConsumer setUv2(int light, int overlay) { return this; }
                },
                0,
                net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY, -1);
        // engine_4 keeps every quad, duplicates included.
        vertices = "engine_4".equals(boneName) ? raw : uniqueOpaqueQuads(raw);

        // Finds the axis-aligned box first; the sphere is centred on the box and reaches the
        // farthest vertex, e.g. vertices at (0,0,0) and (2,0,0) give centre (1,0,0) and radius 1
        // plus epsilon.
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (int i = 0; i < vertices.length; i += STRIDE) {
            minX = Math.min(minX, vertices[i]); maxX = Math.max(maxX, vertices[i]);
            minY = Math.min(minY, vertices[i + 1]); maxY = Math.max(maxY, vertices[i + 1]);
            minZ = Math.min(minZ, vertices[i + 2]); maxZ = Math.max(maxZ, vertices[i + 2]);
        }
        // With no vertices the centre is not finite, which is why bounds falls back to a zero
        // vector below.
        float x = (minX + maxX) * 0.5F, y = (minY + maxY) * 0.5F, z = (minZ + maxZ) * 0.5F;
        float radiusSq = 0F;
        for (int i = 0; i < vertices.length; i += STRIDE) {
            float dx = vertices[i] - x, dy = vertices[i + 1] - y, dz = vertices[i + 2] - z;
            radiusSq = Math.max(radiusSq, dx * dx + dy * dy + dz * dz);
        }
        // A small epsilon keeps vertices lying on the sphere inside it.
        bounds = vertices.length == 0 ? new Vector4f()
                : new Vector4f(x, y, z, (float) Math.sqrt(radiusSq) + 1.0e-4F);
    }

    @Override
    public int vertexCount() { return vertices.length / STRIDE; }

    /** Name of the bone this mesh was built from. */
    String boneName() { return boneName; }

    @Override
    public org.joml.Vector4fc boundingSphere() { return bounds; }

    /**
     * A record with an array component compares arrays by reference by default, so equality and
     * hashing are overridden to compare contents.
     */
    private record QuadKey(int[] bits) {
        public int hashCode() { return java.util.Arrays.hashCode(bits); }
        public boolean equals(Object other) {
            return other instanceof QuadKey key && java.util.Arrays.equals(bits, key.bits);
        }
    }

    /**
     * Two quads match only when all 32 floats are bit-identical, so 0.0 and -0.0 differ and the
     * same corners in another order are kept; raw must hold whole quads or the key loop runs past
     * its end.
     */
    private static float[] uniqueOpaqueQuads(float[] raw) {
        final int floatsPerQuad = STRIDE * 4;
        int kept = 0;
        var seen = new java.util.HashSet<QuadKey>();
        // Sized for the case where nothing is dropped, then trimmed to the kept length.
        float[] compact = new float[raw.length];
        for (int quad = 0; quad < raw.length; quad += floatsPerQuad) {
            int[] key = new int[floatsPerQuad];
            for (int i = 0; i < key.length; i++) key[i] = Float.floatToIntBits(raw[quad + i]);
            if (seen.add(new QuadKey(key))) {
                System.arraycopy(raw, quad, compact, kept, floatsPerQuad);
                kept += floatsPerQuad;
            }
        }
        return java.util.Arrays.copyOf(compact, kept);
    }

    @Override
    public void write(MutableVertexList target) {
        // Every vertex is written opaque white with light 0 and no overlay; only position, UV and
        // normal come from the baked data.
        for (int vertex = 0, source = 0; source < vertices.length; vertex++, source += STRIDE) {
            target.x(vertex, vertices[source]);
            target.y(vertex, vertices[source + 1]);
            target.z(vertex, vertices[source + 2]);
            target.u(vertex, vertices[source + 3]);
            target.v(vertex, vertices[source + 4]);
            target.normalX(vertex, vertices[source + 5]);
            target.normalY(vertex, vertices[source + 6]);
            target.normalZ(vertex, vertices[source + 7]);
            target.r(vertex, 1F);
            target.g(vertex, 1F);
            target.b(vertex, 1F);
            target.a(vertex, 1F);
            target.light(vertex, 0);
            target.overlay(vertex, net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }
}
