/*
 * Caches a nozzle's GeckoLib cubes as flat arrays, so drawing needs no per-cube matrix work. bake
 * applies each cube's pivot rotation once and stores each distinct position, and each distinct
 * normal with its flags, a single time. It also records a normal index for each quad and a
 * position index and UV pair for each vertex. render transforms the unique entries with the
 * frame's pose into reused scratch arrays and streams the quads from them, while matches tells a
 * caller whether the cube list the cache was built from is still the one in use.
 */
package ace.flight.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Render-only cache of a GeckoLib smart-vector nozzle.
 *
 * <p>The cubes are baked once into deduplicated positions and normals; each
 * frame those are transformed once and submitted as four vertices per quad.</p>
 */
final class SmartVectorEngineMesh {
    /**
     * Kept only so that matches can compare cube identity.
     */
    private final GeoCube[] sourceCubes;
    private final float[] positions;
    private final float[] normals;
    /**
     * One entry per unique normal; bits 1, 2 and 4 allow its x, y and z component to be flipped
     * positive at render time.
     */
    private final int[] normalFlags;
    /**
     * One entry per submitted vertex, in bake order, each indexing a triple in positions.
     */
    private final int[] vertexIndices;
    /**
     * Two entries (u, v) per submitted vertex, parallel to vertexIndices.
     */
    private final float[] textureCoordinates;
    /**
     * One entry per quad, each indexing a triple in normals; render reads four vertices per quad,
     * so every baked quad must have exactly four.
     */
    private final int[] quadNormals;
    /**
     * Scratch buffers sized like positions and normals and overwritten on every render call.
     */
    private final float[] transformedPositions;
    private final float[] transformedNormals;

    private SmartVectorEngineMesh(List<GeoCube> sourceCubes,
                                  List<Float> positions,
                                  List<Float> normals,
                                  List<Integer> normalFlags,
                                  List<Integer> vertexIndices,
                                  List<Float> textureCoordinates,
                                  List<Integer> quadNormals) {
        this.sourceCubes = sourceCubes.toArray(GeoCube[]::new);
        this.positions = floats(positions);
        this.normals = floats(normals);
        this.normalFlags = integers(normalFlags);
        this.vertexIndices = integers(vertexIndices);
        this.textureCoordinates = floats(textureCoordinates);
        this.quadNormals = integers(quadNormals);
        transformedPositions = new float[this.positions.length];
        transformedNormals = new float[this.normals.length];
    }

    /**
     * Builds the cache in cube order, which is the order matches later compares against.
     */
    static SmartVectorEngineMesh bake(List<GeoCube> sourceCubes) {
        List<Float> positions = new ArrayList<>();
        List<Float> normals = new ArrayList<>();
        List<Float> textureCoordinates = new ArrayList<>();
        List<Integer> normalFlags = new ArrayList<>();
        List<Integer> vertexIndices = new ArrayList<>();
        List<Integer> quadNormals = new ArrayList<>();
        Map<Position, Integer> uniquePositions = new HashMap<>();
        Map<Normal, Integer> uniqueNormals = new HashMap<>();
        PoseStack localPose = new PoseStack();

        for (GeoCube cube : sourceCubes) {
            // Each cube's pivot transform is pushed and popped so it does not leak into the next
            // cube.
            localPose.pushPose();
            RenderUtil.translateToPivotPoint(localPose, cube);
            RenderUtil.rotateMatrixAroundCube(localPose, cube);
            RenderUtil.translateAwayFromPivotPoint(localPose, cube);
            Matrix4f matrix = localPose.last().pose();
            Matrix3f normalMatrix = localPose.last().normal();
            // Bit per axis whose normal may be flipped because the cube is flat across it.
            int flags = (cube.size().y != 0.0 && cube.size().z != 0.0 ? 0 : 1)
                    | (cube.size().x != 0.0 && cube.size().z != 0.0 ? 0 : 2)
                    | (cube.size().x != 0.0 && cube.size().y != 0.0 ? 0 : 4);

            for (GeoQuad quad : cube.quads()) {
                if (quad == null) continue;
                Vector3f transformedNormal = normalMatrix.transform(new Vector3f(quad.normal()));
                // Normals merge only when both the bit pattern and the flags agree, since two
                // cubes can share a direction yet differ in which axes may flip.
                Normal key = new Normal(new Position(transformedNormal.x,
                        transformedNormal.y, transformedNormal.z), flags);
                Integer normalIndex = uniqueNormals.get(key);
                if (normalIndex == null) {
                    // The new index is the triple count before adding, so indices stay dense from
                    // 0.
                    normalIndex = normals.size() / 3;
                    uniqueNormals.put(key, normalIndex);
                    add(normals, transformedNormal.x, transformedNormal.y, transformedNormal.z);
                    normalFlags.add(flags);
                }
                quadNormals.add(normalIndex);

                for (GeoVertex vertex : quad.vertices()) {
                    // Positions are baked in model space with the cube rotation applied, leaving
                    // only the frame pose for render.
                    Vector3f transformedPosition = matrix.transformPosition(new Vector3f(vertex.position()));
                    Position positionKey = new Position(
                            transformedPosition.x, transformedPosition.y, transformedPosition.z);
                    // Bit-exact keys merge only identical coordinates, so 0.0 and −0.0 stay
                    // separate entries.
                    Integer positionIndex = uniquePositions.get(positionKey);
                    if (positionIndex == null) {
                        positionIndex = positions.size() / 3;
                        uniquePositions.put(positionKey, positionIndex);
                        add(positions, transformedPosition.x,
                                transformedPosition.y, transformedPosition.z);
                    }
                    vertexIndices.add(positionIndex);
                    textureCoordinates.add(vertex.texU());
                    textureCoordinates.add(vertex.texV());
                }
            }
            localPose.popPose();
        }

        return new SmartVectorEngineMesh(sourceCubes, positions, normals,
                normalFlags, vertexIndices, textureCoordinates, quadNormals);
    }

    /**
     * Compares by reference, element by element and in order, so an equal but rebuilt cube list
     * counts as a mismatch.
     */
    boolean matches(List<GeoCube> cubes) {
        if (sourceCubes.length != cubes.size()) return false;
        for (int index = 0; index < sourceCubes.length; index++) {
            if (sourceCubes[index] != cubes.get(index)) return false;
        }
        return true;
    }

    /**
     * Positions transformed per render, compared with vertices submitted per render.
     */
    int uniquePositionCount() { return positions.length / 3; }

    int submittedVertexCount() { return vertexIndices.length; }

    /**
     * Transforms every unique position and normal once with the given pose,
     * then submits four vertices per quad. Negative normal components on flat
     * axes are flipped to face positive.
     */
    void render(PoseStack.Pose pose,
                VertexConsumer consumer,
                int packedLight,
                int packedOverlay,
                int color) {
        // The same affine product as Matrix4f.transformPosition, written out with JOML's
        // column-major mCR fields, where m30..m32 hold the translation.
        Matrix4f matrix = pose.pose();
        for (int index = 0; index < positions.length; index += 3) {
            float x = positions[index];
            float y = positions[index + 1];
            float z = positions[index + 2];
            transformedPositions[index] = matrix.m00() * x + matrix.m10() * y
                    + matrix.m20() * z + matrix.m30();
            transformedPositions[index + 1] = matrix.m01() * x + matrix.m11() * y
                    + matrix.m21() * z + matrix.m31();
            transformedPositions[index + 2] = matrix.m02() * x + matrix.m12() * y
                    + matrix.m22() * z + matrix.m32();
        }

        // Normals get the 3x3 normal matrix without translation and are not renormalised.
        Matrix3f normalMatrix = pose.normal();
        for (int index = 0; index < normals.length; index += 3) {
            float x = normals[index];
            float y = normals[index + 1];
            float z = normals[index + 2];
            float transformedX = normalMatrix.m00() * x
                    + normalMatrix.m10() * y + normalMatrix.m20() * z;
            float transformedY = normalMatrix.m01() * x
                    + normalMatrix.m11() * y + normalMatrix.m21() * z;
            float transformedZ = normalMatrix.m02() * x
                    + normalMatrix.m12() * y + normalMatrix.m22() * z;
            // Flags are indexed per triple; e.g. a normal with bit 1 set and a transformed x of
            // −0.6 is sent as 0.6.
            int flags = normalFlags[index / 3];
            transformedNormals[index] = transformedX < 0f && (flags & 1) != 0
                    ? -transformedX : transformedX;
            transformedNormals[index + 1] = transformedY < 0f && (flags & 2) != 0
                    ? -transformedY : transformedY;
            transformedNormals[index + 2] = transformedZ < 0f && (flags & 4) != 0
                    ? -transformedZ : transformedZ;
        }

        // vertex walks vertexIndices and textureCoordinates in bake order and advances four per
        // quad.
        int vertex = 0;
        for (int quad = 0; quad < quadNormals.length; quad++) {
            int normal = quadNormals[quad] * 3;
            for (int corner = 0; corner < 4; corner++, vertex++) {
                int position = vertexIndices[vertex] * 3;
                int texture = vertex * 2;
                consumer.addVertex(
                        transformedPositions[position], transformedPositions[position + 1],
                        transformedPositions[position + 2], color,
                        textureCoordinates[texture], textureCoordinates[texture + 1],
                        packedOverlay, packedLight, transformedNormals[normal],
                        transformedNormals[normal + 1], transformedNormals[normal + 2]);
            }
        }
    }

    private static void add(List<Float> values, float x, float y, float z) {
        values.add(x);
        values.add(y);
        values.add(z);
    }

    private static float[] floats(List<Float> values) {
        float[] result = new float[values.size()];
        for (int index = 0; index < result.length; index++) result[index] = values.get(index);
        return result;
    }

    private static int[] integers(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int index = 0; index < result.length; index++) result[index] = values.get(index);
        return result;
    }

    /**
     * Keys on float bit patterns, so equality and hashing are exact and consistent with each
     * other.
     */
    private record Position(int x, int y, int z) {
        Position(float x, float y, float z) {
            this(Float.floatToIntBits(x), Float.floatToIntBits(y), Float.floatToIntBits(z));
        }
    }

    /**
     * Key for a normal: its direction bits plus the cube's flat-axis flags.
     */
    private record Normal(Position direction, int flatFlags) {}
}
