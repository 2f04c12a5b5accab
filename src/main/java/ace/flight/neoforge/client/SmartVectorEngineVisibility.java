package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.awt.image.BufferedImage;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.joml.Vector4fc;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Visibility helpers for the smart vector engine: model bounds, frustum
 * tests, occluder triangles and the engine's world placement.
 */
final class SmartVectorEngineVisibility {
    /** Model placement transform for each facing. */
    private static final Matrix4f[] PLACEMENTS = new Matrix4f[Direction.values().length];

    static {
        // The matrix moves to the block's horizontal centre and then applies the renderer's own
        // Placement.rotate, so culling matches drawing.
        for (Direction facing : Direction.values()) {
            PoseStack pose = new PoseStack();
            pose.translate(0.5, 0.0, 0.5);
            SmartVectorEngineRenderer.Placement.rotate(facing, pose);
            PLACEMENTS[facing.ordinal()] = new Matrix4f(pose.last().pose());
        }
    }

    /** Whether a shader pack is in use; unknown counts as in use. */
    private static final BooleanSupplier SHADERS = shaderState();

    private SmartVectorEngineVisibility() {
    }

    /** Iris's shader-pack-in-use check looked up by reflection; false when Iris is absent. */
    private static BooleanSupplier shaderState() {
        // Without Iris this gives false, so custom culling stays on. Any other lookup failure, or
        // a failed call later, gives true and disables it.
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method instance = api.getMethod("getInstance");
            Method enabled = api.getMethod("isShaderPackInUse");
            return () -> {
                try {
                    return (boolean) enabled.invoke(instance.invoke(null));
                } catch (ReflectiveOperationException e) {
                    return true;
                }
            };
        } catch (ClassNotFoundException e) {
            return () -> false;
        } catch (ReflectiveOperationException | LinkageError e) {
            return () -> true;
        }
    }

    /** False while a shader pack is in use; unknown counts as in use. */
    static boolean customCullingAllowed() {
        return !SHADERS.getAsBoolean();
    }

    /** Model-space bounds covering every top-level bone's reach. */
    static AABB envelope(BakedGeoModel model) {
        // Each top-level bone contributes a box around its offset pivot with
        // its reach as half-size; the union is slightly padded.
        AABB envelope = null;
        for (GeoBone bone : model.topLevelBones()) {
            double radius = radius(bone);
            // Dividing pixel units by 16 gives blocks. X subtracts the bone position while Y and Z
            // add it; radius() uses the same rule for children, so both must change together.
            double x = (bone.getPivotX() - bone.getPosX()) / 16.0;
            double y = (bone.getPivotY() + bone.getPosY()) / 16.0;
            double z = (bone.getPivotZ() + bone.getPosZ()) / 16.0;
            AABB bounds = new AABB(x - radius, y - radius, z - radius, x + radius, y + radius, z + radius);
            envelope = envelope == null ? bounds : envelope.minmax(bounds);
        }
        // A model with no top-level bones gets a 16-block cube around the origin.
        return envelope == null ? new AABB(-8, -8, -8, 8, 8, 8) : envelope.inflate(0.002);
    }

    /**
     * Reach from a bone's pivot: the farther of its own geometry and its
     * children carried out by their pivot offsets, scaled by the bone's
     * largest absolute scale.
     */
    private static double radius(GeoBone bone) {
        // Reach is measured from this bone's own pivot, and children are placed by the same
        // pivot/position rule as in envelope().
        double x = bone.getPivotX() / 16.0;
        double y = bone.getPivotY() / 16.0;
        double z = bone.getPivotZ() / 16.0;
        double reach = 0.0;
        if (!bone.getCubes().isEmpty()) {
            Vector4fc sphere = new SmartVectorEngineVisualMesh(bone).boundingSphere();
            reach = Math.sqrt(sq(sphere.x() - x) + sq(sphere.y() - y) + sq(sphere.z() - z)) + sphere.w();
        }
        for (GeoBone child : bone.getChildBones()) {
            double cx = (child.getPivotX() - child.getPosX()) / 16.0;
            double cy = (child.getPivotY() + child.getPosY()) / 16.0;
            double cz = (child.getPivotZ() + child.getPosZ()) / 16.0;
            // The child's reach already carries the child's own scale, and the parent's scale
            // multiplies it again below. A child pivot 0.5 blocks away with reach 0.25 gives 0.75;
            // a parent scale of -2 makes it 1.5.
            reach = Math.max(reach, Math.sqrt(sq(cx - x) + sq(cy - y) + sq(cz - z)) + radius(child));
        }
        return reach * Math.max(Math.abs(bone.getScaleX()),
                Math.max(Math.abs(bone.getScaleY()), Math.abs(bone.getScaleZ())));
    }

    private static double sq(double value) {
        return value * value;
    }

    /**
     * Whether the transformed envelope touches the frustum. A missing frustum
     * or a non-finite corner counts as visible; the box is slightly padded.
     */
    static boolean visible(AABB envelope, Matrix4fc draw, FrustumIntersection frustum) {
        if (frustum == null) {
            return true;
        }
        Vector3f corner = new Vector3f();
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        // Bits 0, 1 and 2 of i pick min or max on x, y and z, covering all 8 corners. The test
        // then uses the axis-aligned box around the transformed corners, which is never smaller
        // than the rotated box.
        for (int i = 0; i < 8; i++) {
            draw.transformPosition(corner.set(
                    (i & 1) == 0 ? (float) envelope.minX : (float) envelope.maxX,
                    (i & 2) == 0 ? (float) envelope.minY : (float) envelope.maxY,
                    (i & 4) == 0 ? (float) envelope.minZ : (float) envelope.maxZ));
            // A non-finite corner would make the test meaningless, so the engine is drawn rather
            // than culled.
            if (!Float.isFinite(corner.x) || !Float.isFinite(corner.y) || !Float.isFinite(corner.z)) {
                return true;
            }
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        float pad = 0.002F;
        return frustum.testAab(minX - pad, minY - pad, minZ - pad, maxX + pad, maxY + pad, maxZ + pad);
    }

    /**
     * Occluder triangles from the opaque quads of the visible, unanimated
     * engine_0 root bone, largest first and at most 32 quads. A quad counts
     * only when every vertex UV is inside 0..1 and every texel its UV box
     * maps to is opaque.
     */
    static float[] occluders(BakedGeoModel model, BakedAnimations animations, BufferedImage texture) {
        if (texture == null || animations == null) {
            return new float[0];
        }
        // Any bone named by any animation track is excluded, since its geometry can move away from
        // the baked occluder.
        Set<String> animated = new HashSet<>();
        animations.animations().values().forEach(animation -> animation.boneAnimations()
                .forEach(track -> animated.add(track.boneName())));

        record Surface(float[][] vertices, float area) {
        }
        List<Surface> surfaces = new ArrayList<>();
        for (GeoBone bone : model.topLevelBones()) {
            if (!"engine_0".equals(bone.getName()) || animated.contains(bone.getName()) || bone.isHidden()) {
                continue;
            }
            // Collect positions and UVs of the baked mesh's quads.
            PoseStack pose = new PoseStack();
            // This applies the bone's own transform to the captured positions.
            RenderUtil.prepMatrixForBone(pose, bone);
            List<float[]> flat = new ArrayList<>();
            // This consumer only captures. Just the full addVertex call records anything, and the
            // builder setters are no-ops. Light, overlay and colour are passed as 0, 0 and -1.
            SmartVectorEngineMesh.bake(bone.getCubes()).render(pose.last(),
                    new VertexConsumer() {
                        @Override
                        public void addVertex(float x, float y, float z, int color, float u, float v,
                                              int overlay, int light, float nx, float ny, float nz) {
                            flat.add(new float[] {x, y, z, u, v});
                        }

                        @Override
                        public VertexConsumer addVertex(float x, float y, float z) {
                            return this;
                        }

                        @Override
                        public VertexConsumer setColor(int r, int g, int b, int a) {
                            return this;
                        }

                        @Override
                        public VertexConsumer setUv(float u, float v) {
                            return this;
                        }

                        @Override
                        public VertexConsumer setUv1(int u, int v) {
                            return this;
                        }

                        @Override
                        public VertexConsumer setUv2(int u, int v) {
                            return this;
                        }

                        @Override
                        public VertexConsumer setNormal(float x, float y, float z) {
                            return this;
                        }
                    },
                    0, 0, -1);
            // Vertices are taken four per quad; a count not divisible by four makes subList throw.
            for (int i = 0; i < flat.size(); i += 4) {
                float[][] quad = flat.subList(i, i + 4).toArray(new float[0][]);
                if (!opaque(quad, texture)) {
                    continue;
                }
                var edge1 = new Vector3f(quad[1][0] - quad[0][0], quad[1][1] - quad[0][1],
                        quad[1][2] - quad[0][2]);
                var edge2 = new Vector3f(quad[3][0] - quad[0][0], quad[3][1] - quad[0][1],
                        quad[3][2] - quad[0][2]);
                // This is twice the area of triangle 0-1-3, which equals the full quad area when
                // the quad is a parallelogram: a 1x1 face gives 1. Faces at or below 0.001 are
                // dropped.
                float doubledArea = edge1.cross(edge2).length();
                // Skip degenerate quads.
                if (Float.isFinite(doubledArea) && doubledArea > 0.001F) {
                    surfaces.add(new Surface(quad, doubledArea));
                }
            }
        }

        // Largest surfaces first; only the first 32 are kept.
        surfaces.sort(Comparator.comparingDouble(Surface::area).reversed());
        int quads = Math.min(32, surfaces.size());
        // Each kept quad becomes two triangles of three xyz vertices, which is 18 floats, so 32
        // quads give at most 576.
        float[] triangles = new float[quads * 6 * 3];
        int n = 0;
        for (int i = 0; i < quads; i++) {
            float[][] quad = surfaces.get(i).vertices();
            float centerX = 0.0F;
            float centerY = 0.0F;
            float centerZ = 0.0F;
            for (float[] vertex : quad) {
                centerX += vertex[0] * 0.25F;
                centerY += vertex[1] * 0.25F;
                centerZ += vertex[2] * 0.25F;
            }
            // Shrunk slightly toward the quad's center, then split as
            // 0-1-2 / 2-3-0.
            for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                // Scaling by 0.995 keeps each triangle just inside the drawn quad's outline: a
                // corner 0.5 blocks from the centre moves in by 0.0025.
                triangles[n++] = centerX + (quad[corner][0] - centerX) * 0.995F;
                triangles[n++] = centerY + (quad[corner][1] - centerY) * 0.995F;
                triangles[n++] = centerZ + (quad[corner][2] - centerZ) * 0.995F;
            }
        }
        return triangles;
    }

    /** Every texel the quad's UV box maps to is fully opaque (alpha 255). */
    private static boolean opaque(float[][] quad, BufferedImage texture) {
        // The bounds start inverted so the first in-range vertex sets both ends.
        float minU = 1;
        float minV = 1;
        float maxU = 0;
        float maxV = 0;
        for (float[] vertex : quad) {
            if (!Float.isFinite(vertex[3]) || !Float.isFinite(vertex[4])
                    || vertex[3] < 0 || vertex[3] > 1 || vertex[4] < 0 || vertex[4] > 1) {
                return false;
            }
            minU = Math.min(minU, vertex[3]);
            maxU = Math.max(maxU, vertex[3]);
            minV = Math.min(minV, vertex[4]);
            maxV = Math.max(maxV, vertex[4]);
        }
        // A minU or minV of 1 leaves an empty box on the texture's far edge.
        if (minU >= 1 || minV >= 1) {
            return false;
        }
        // floor and ceil widen the box to whole texels, clamped to the image. On a 16-wide
        // texture, U 0.25..0.5 checks columns 4 to 8, so the texel on the far boundary is checked
        // too.
        int x0 = Math.max(0, (int) Math.floor(minU * texture.getWidth()));
        int x1 = Math.min(texture.getWidth() - 1, (int) Math.ceil(maxU * texture.getWidth()));
        int y0 = Math.max(0, (int) Math.floor(minV * texture.getHeight()));
        int y1 = Math.min(texture.getHeight() - 1, (int) Math.ceil(maxV * texture.getHeight()));
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                // getRGB returns ARGB, so the top byte is alpha.
                if (texture.getRGB(x, y) >>> 24 != 255) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The engine's world placement: either on a Sable sub-level, followed
     * through its render pose, or directly in the world.
     */
    static final class WorldPose {
        final BlockPos pos;
        /**
         * The sub-level is held weakly so a cached pose does not keep a removed sub-level alive.
         */
        final WeakReference<ClientSubLevel> body;
        /** Whether the placement was positively resolved. */
        final boolean known;

        WorldPose(BlockPos pos, ClientSubLevel body, boolean known) {
            this.pos = pos;
            this.body = body == null ? null : new WeakReference<>(body);
            this.known = known;
        }

        static WorldPose resolve(SmartVectorThrusterBlockEntity engine) {
            try {
                ClientSubLevel body = ClientSubLevelResolver.resolve(engine);
                if (body != null) {
                    return new WorldPose(engine.getBlockPos(), body, true);
                }
                // Not on a sub-level: only known when no plot covers the chunk.
                Minecraft mc = Minecraft.getInstance();
                // The placement stays unknown when a plot covers the chunk but no sub-level was
                // resolved, and also on a missing level or container or any exception.
                if (mc != null && mc.level != null) {
                    ClientSubLevelContainer container = SubLevelContainer.getContainer(mc.level);
                    if (container != null
                            && container.getPlot(new ChunkPos(engine.getBlockPos())) == null) {
                        return new WorldPose(engine.getBlockPos(), null, true);
                    }
                }
            } catch (Throwable ignored) {
            }
            return new WorldPose(engine.getBlockPos(), null, false);
        }

        /**
         * Writes the model matrix relative to the given origin into
         * {@code out}. False when the placement is unknown, its sub-level is
         * gone or the result is not finite.
         */
        boolean matrix(Direction facing, float partialTick, double rootX, double rootY, double rootZ, Matrix4f out) {
            if (!known) {
                return false;
            }
            // A pose that had a sub-level fails once that sub-level is collected or removed; it
            // never falls back to the plain world position.
            ClientSubLevel body = this.body == null ? null : this.body.get();
            if (this.body != null && (body == null || body.isRemoved())) {
                return false;
            }
            if (body == null) {
                // Offsets are subtracted in double before the float cast, keeping precision far
                // from the origin.
                out.translation((float) (pos.getX() - rootX), (float) (pos.getY() - rootY), (float) (pos.getZ() - rootZ));
            } else {
                Pose3dc pose = body.renderPose(partialTick);
                Vector3d anchor = pose.transformPosition(new Vector3d(pos.getX(), pos.getY(), pos.getZ()));
                // Basis vectors taken from the pose keep its rotation and scale.
                Vector3d xLeg = pose.transformPosition(new Vector3d(pos.getX() + 1, pos.getY(), pos.getZ())).sub(anchor);
                Vector3d yLeg = pose.transformPosition(new Vector3d(pos.getX(), pos.getY() + 1, pos.getZ())).sub(anchor);
                Vector3d zLeg = pose.transformPosition(new Vector3d(pos.getX(), pos.getY(), pos.getZ() + 1)).sub(anchor);
                // JOML's set takes the matrix column by column, so the three legs become the x, y
                // and z basis columns and the anchor becomes the translation.
                out.set((float) xLeg.x, (float) xLeg.y, (float) xLeg.z, 0,
                        (float) yLeg.x, (float) yLeg.y, (float) yLeg.z, 0,
                        (float) zLeg.x, (float) zLeg.y, (float) zLeg.z, 0,
                        (float) (anchor.x - rootX), (float) (anchor.y - rootY), (float) (anchor.z - rootZ), 1);
            }
            // The placement is multiplied on the right, so the facing rotation acts in block-local
            // space before the pose.
            out.mul(PLACEMENTS[facing.ordinal()]);
            // The result is false for NaN or infinite entries, such as those from a degenerate
            // pose.
            return out.isFinite();
        }
    }
}
