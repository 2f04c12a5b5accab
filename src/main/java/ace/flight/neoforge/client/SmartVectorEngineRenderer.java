package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.specialty.DynamicGeoBlockRenderer;

/**
 * GeckoLib renderer for the smart vector engine.
 * <p>
 * With Flywheel visualization the model is drawn elsewhere; {@link #render}
 * then only advances the aperture while the model is off-screen and forwards
 * to the effects renderer. Without visualization the base class draws the
 * model too and {@link #boneRenderOverride} adds the emissive pass on
 * engine_4.
 */
public final class SmartVectorEngineRenderer extends DynamicGeoBlockRenderer<SmartVectorThrusterBlockEntity> {
    private static final ResourceLocation EMISSIVE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control", "textures/block/smart_vector_engine_emissive.png");

    private static final ResourceLocation EMISSIVE_TEXTURE_2X2 = ResourceLocation.fromNamespaceAndPath(
            "create_flight_control", "textures/block/smart_vector_engine_2x2_emissive.png");

    /**
     * The same instance as SmartVectorEngineVisual.ANIMATIONS; render locks on it around every use
     * of its aperture state.
     */
    private final SmartVectorEngineGeoModel engineModel;
    private final SmartVectorThrusterBlockEntityRenderer effects;

    // Baked bone meshes for one model; reset when a different model is selected.
    private static final class MeshCache {
        BakedGeoModel model;
        final Map<GeoBone, SmartVectorEngineMesh> bones = new IdentityHashMap<>();

        void select(BakedGeoModel model) {
            if (this.model != model) {
                this.model = model;
                this.bones.clear();
            }
        }
    }

    /**
     * Single engines and cluster controllers get separate caches, so drawing both kinds in one
     * frame does not make select() clear the bones on every switch.
     */
    private final MeshCache singleMeshes = new MeshCache();
    private final MeshCache clusterMeshes = new MeshCache();
    private MeshCache currentMeshes = singleMeshes;

    public SmartVectorEngineRenderer(BlockEntityRendererProvider.Context context) {
        this(context, SmartVectorEngineVisual.ANIMATIONS);
    }

    private SmartVectorEngineRenderer(BlockEntityRendererProvider.Context context, SmartVectorEngineGeoModel model) {
        super(model);
        this.engineModel = model;
        this.effects = new SmartVectorThrusterBlockEntityRenderer(context, false);
    }

    @Override
    public void render(SmartVectorThrusterBlockEntity engine, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Cluster members return before drawing anything, effects included.
        if (engine.isClusterMember()) {
            return;
        }

        // Without visualization the model is drawn here; with it, the aperture
        // is only advanced here while the model is off-screen.
        float open;
        // The base render, the aperture advance and the aperture read all hold this lock; the
        // effects call below runs outside it.
        synchronized (engineModel) {
            if (!VisualizationManager.supportsVisualization(engine.getLevel())) {
                super.render(engine, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
            } else if (SmartVectorEngineDepthPrepass.modelOffscreen(engine)) {
                engineModel.advanceApertureOpen(engine);
            }
            float target = SmartVectorEngineGeoModel.apertureOpenTarget(SmartVectorEngineGeoModel.thrustFraction(engine));
            // The target for the current thrust caps the opening, so the effects never open wider
            // than thrust calls for: open 0.8 with target 0.3 gives 0.3.
            open = Math.min(engineModel.apertureOpen(engine), target);
        }
        effects.renderWithAperture(engine, partialTick, poseStack, bufferSource, packedLight, packedOverlay, open);
    }

    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // SmartVectorEngineVisibility builds its placement matrices from the same
        // Placement.rotate, so drawing and culling agree on orientation.
        SmartVectorEngineRenderer.Placement.rotate(facing, poseStack);
    }

    /**
     * Turns the model toward the given facing, rotating around the point half
     * a block up.
     */
    static final class Placement {
        private Placement() {
        }

        /**
         * SOUTH falls to the default and is the model's unrotated facing.
         */
        static void rotate(Direction facing, PoseStack poseStack) {
            poseStack.translate(0.0, 0.5, 0.0);
            switch (facing) {
                case UP -> poseStack.mulPose(Axis.XN.rotationDegrees(90.0F));
                case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
                case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
                case WEST -> poseStack.mulPose(Axis.YN.rotationDegrees(90.0F));
                case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(90.0F));
                default -> {
                }
            }
            poseStack.translate(0.0, -0.5, 0.0);
        }
    }

    /**
     * Returning false leaves the bone to the base renderer; returning true marks it as drawn here.
     */
    protected boolean boneRenderOverride(PoseStack poseStack, GeoBone bone, MultiBufferSource bufferSource,
                                         VertexConsumer buffer, float partialTick, int packedLight,
                                         int packedOverlay, int colour) {
        // Only engine_4 is handled here; its cubes render normally first.
        if (!"engine_4".equals(bone.getName())) {
            return false;
        }
        // textureOverride is still null here, so this call goes through the cached baked mesh.
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
        SmartVectorThrusterBlockEntity engine = animatable;

        // Full-bright emissive pass, tinted grey by the thrust fraction.
        float fraction = SmartVectorEngineGeoModel.thrustFraction(engine);
        if (fraction > 0.0F) {
            ResourceLocation emissive = emissiveTexture(engine);
            // A fraction of 0.5 gives 128, i.e. colour 0xFF808080; alpha is always 0xFF.
            int value = Math.clamp(Math.round(fraction * 255.0F), 0, 255);
            int opaqueGrey = 0xFF000000 | (value << 16) | (value << 8) | value;
            // This marks the emissive pass. The finally clears it even when drawing throws, or
            // every later call would bypass the baked mesh cache.
            textureOverride = emissive;
            try {
                // 0xF000F0 is full block and sky light, so the glow ignores world lighting.
                super.renderCubesOfBone(poseStack, bone,
                        bufferSource.getBuffer(RenderType.eyes(emissive)), 0xF000F0, packedOverlay, opaqueGrey);
            } finally {
                textureOverride = null;
            }
        }
        return true;
    }

    /**
     * Cluster controllers use the 2x2 emissive texture, single engines the
     * regular one.
     */
    static ResourceLocation emissiveTexture(SmartVectorThrusterBlockEntity engine) {
        return engine.isClusterController() ? EMISSIVE_TEXTURE_2X2 : EMISSIVE_TEXTURE;
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, int colour) {
        if (bone.isHidden()) {
            return;
        }

        // textureOverride is set only during the emissive pass, which keeps the
        // default cube build; every other pass draws the cached baked mesh.
        if (textureOverride != null) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, colour);
            return;
        }

        List<GeoCube> cubes = bone.getCubes();
        if (cubes.isEmpty()) {
            return;
        }

        SmartVectorEngineMesh mesh = currentMeshes.bones.get(bone);
        // The mesh is re-baked when the bone is new or its cube list no longer matches the cached
        // mesh.
        if (mesh == null || !mesh.matches(cubes)) {
            mesh = SmartVectorEngineMesh.bake(cubes);
            currentMeshes.bones.put(bone, mesh);
        }
        mesh.render(poseStack.last(), buffer, packedLight, packedOverlay, colour);
    }

    @Override
    public void preRender(PoseStack poseStack, SmartVectorThrusterBlockEntity engine, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int colour) {
        super.preRender(poseStack, engine, model, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, colour);
        // Choose the mesh cache before any bone renders.
        this.currentMeshes = engine.isClusterController() ? clusterMeshes : singleMeshes;
        // This empties the chosen cache when the baked model instance differs from the last one.
        currentMeshes.select(model);
    }

    public int getViewDistance() {
        // View distance, off-screen rendering and bounds all come from the effects renderer, so
        // the model is culled on the same terms as its effects.
        return effects.getViewDistance();
    }

    @Override
    public boolean shouldRenderOffScreen(SmartVectorThrusterBlockEntity engine) {
        return effects.shouldRenderOffScreen(engine);
    }

    @Override
    public AABB getRenderBoundingBox(SmartVectorThrusterBlockEntity engine) {
        return effects.getRenderBoundingBox(engine);
    }
}
