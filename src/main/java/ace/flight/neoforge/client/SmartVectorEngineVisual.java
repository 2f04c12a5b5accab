/*
 * Renders a Smart Vector Engine with Flywheel instances built from its GeckoLib baked model. Each
 * bone that has cubes gets one opaque instance per mesh part, and engine_4 also gets an additive
 * glow instance. animate() rebuilds the instances when the baked model changes. It then poses
 * every bone from the GeckoLib animation and the nozzle rotation, walking the bones in the same
 * depth-first order used when the instances were created. beginFrame can hide everything and skip
 * animation while the engine's culling envelope is outside the frustum, and it shares that
 * offscreen flag with the depth-prepass entry. Cluster members drop all of their instances.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.material.CardinalLightingMode;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.material.WriteMask;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visual.DynamicVisual;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.lib.instance.AbstractInstance;
import dev.engine_room.flywheel.lib.instance.InstanceTypes;
import dev.engine_room.flywheel.lib.instance.TransformedInstance;
import dev.engine_room.flywheel.lib.material.CutoutShaders;
import dev.engine_room.flywheel.lib.material.FogShaders;
import dev.engine_room.flywheel.lib.material.LightShaders;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.model.SingleMeshModel;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;
import dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.util.RenderUtil;

/**
 * Retained GPU visual for one Smart Vector Engine.
 * Owns its bone instances and the packed light applied to them.
 */
final class SmartVectorEngineVisual extends AbstractBlockEntityVisual<SmartVectorThrusterBlockEntity>
        implements SimpleDynamicVisual {
    /**
     * Shared by every visual; animate() holds its lock while it applies animations and reads the
     * resulting bone poses, so visuals do not interleave on it.
     */
    static final SmartVectorEngineGeoModel ANIMATIONS = new SmartVectorEngineGeoModel();
    /**
     * Static, so meshes are shared between visuals; animate() picks CLUSTER for cluster
     * controllers and SINGLE otherwise, and each cache only holds bones of the last baked model
     * selected on it.
     */
    private static final ModelCache SINGLE = new ModelCache();
    private static final ModelCache CLUSTER = new ModelCache();

    /**
     * One entry per bone with cubes, in the depth-first order of createInstances; updateBone reads
     * them by a running index, so that order and the bone walk must match.
     */
    private final List<BoneInstance> bones = new ArrayList<>();
    /**
     * Model the current instances were built from, compared by identity; set to null for cluster
     * members so a later return forces a rebuild.
     */
    private BakedGeoModel bakedModel;
    /**
     * Light for the opaque instances only; the glow instance keeps its own fixed value.
     */
    private int packedLight;
    private final SmartVectorEngineVisibility.WorldPose worldPose;
    /**
     * Origin passed to the culling matrix; null turns off custom culling.
     */
    private final Vec3i rootOrigin;

    /**
     * Scratch matrix that worldPose.matrix fills each frame before the frustum test.
     */
    private final Matrix4f cullingMatrix = new Matrix4f();
    /**
     * Depth-prepass registration for the current baked model; closed when the model changes, when
     * the engine becomes a cluster member, or on delete.
     */
    private SmartVectorEngineDepthPrepass.Entry visibility;
    /**
     * True after beginFrame found the envelope off screen; update() then skips animation, so the
     * hidden instances stay hidden.
     */
    private boolean offscreen;

    /** Built GPU meshes for a concrete bone in a single or cluster-renderer model. */
    private record BoneModels(List<Model> opaque, Model emissive) {}

    /** Flywheel instances for one bone, in hierarchy order. */
    private record BoneInstance(List<TransformedInstance> opaque, TransformedInstance emissive) {}

    /** Per-bone models, rebuilt whenever the baked model changes. */
    private static final class ModelCache {
        private BakedGeoModel source;
        private final Map<GeoBone, BoneModels> models = new IdentityHashMap<>();
        /**
         * Keys are bones of one baked model, so selecting a different model discards every cached
         * entry.
         */
        void select(BakedGeoModel model) {
            if (source == model) return;
            source = model;
            models.clear();
        }
        /**
         * Builds on the first request for a bone and returns the cached entry afterwards; the
         * texture arguments are read only during that first build.
         */
        BoneModels get(GeoBone bone, ResourceLocation texture, ResourceLocation emissive) {
            return models.computeIfAbsent(bone, ignored -> {
                // One mesh for most bones; engine_0 comes back split into several sections.
                List<SmartVectorEngineVisualMesh> meshes = SmartVectorEngineVisualMesh.parts(bone);
                // Flat lighting without ambient occlusion, both faces drawn, and texels below
                // one-tenth alpha cut out.
                Material opaque = SimpleMaterial.builder()
                        .texture(texture)
                        .mipmap(false)
                        .backfaceCulling(false)
                        .ambientOcclusion(false)
                        .light(LightShaders.FLAT)
                        .cutout(CutoutShaders.ONE_TENTH)
                        .build();
                // Only engine_4 gets a glow model, taken from its first mesh part; additive
                // blending with a colour-only write mask brightens what lies behind it without
                // writing depth.
                Model glow = null;
                if ("engine_4".equals(bone.getName())) {
                    Material glowMaterial = SimpleMaterial.builderOf(opaque)
                            .texture(emissive)
                            .fog(FogShaders.LINEAR_FADE)
                            .cutout(CutoutShaders.OFF)
                            .transparency(Transparency.ADDITIVE)
                            .writeMask(WriteMask.COLOR)
                            .useLight(false)
                            .useOverlay(false)
                            .cardinalLightingMode(CardinalLightingMode.OFF)
                            .build();
                    glow = new SingleMeshModel(meshes.getFirst(), glowMaterial);
                }
                // One opaque model per mesh part, kept in part order.
                return new BoneModels(meshes.stream()
                        .map(mesh -> (Model) new SingleMeshModel(mesh, opaque))
                        .toList(), glow);
            });
        }
    }

    SmartVectorEngineVisual(VisualizationContext context, SmartVectorThrusterBlockEntity engine, float partialTick) {
        this(context, engine, partialTick, SmartVectorEngineVisibility.WorldPose.resolve(engine));
    }

    SmartVectorEngineVisual(VisualizationContext context, SmartVectorThrusterBlockEntity engine,
                            float partialTick, SmartVectorEngineVisibility.WorldPose worldPose) {
        super(context, engine, partialTick);
        // Embedded visuals without a body fall back to the plain block pose.
        this.worldPose = context instanceof VisualEmbedding
                && worldPose.body == null
                ? new SmartVectorEngineVisibility.WorldPose(engine.getBlockPos(), null, false)
                : worldPose;
        // Uses this.worldPose, so the embedded fallback above is already applied.
        this.rootOrigin = rootOrigin(context, this.worldPose);
        // Must run before animate(), because createInstances stamps packedLight onto each new
        // opaque instance.
        this.packedLight = computePackedLight();
        animate(partialTick);
    }

    /**
     * With no body the context's own render origin is used; with a body the level-wide manager's
     * origin is used, and a missing manager or any thrown error yields null.
     */
    private static Vec3i rootOrigin(VisualizationContext context, SmartVectorEngineVisibility.WorldPose pose) {
        if (pose.body == null) return context.renderOrigin();
        try {
            VisualizationManager manager = VisualizationManager.get(Minecraft.getInstance().level);
            if (manager == null) return null;
            return new BlockPos(manager.renderOrigin());
        } catch (Throwable ignored) {
            // A null origin disables custom culling for this visual.
            return null;
        }
    }

    @Override
    public void beginFrame(DynamicVisual.Context context) {
        final var engine = (SmartVectorThrusterBlockEntity) blockEntity;
        // animate() tears down instances for cluster members, so the culling test is skipped.
        if (engine.isClusterMember()) {
            animate(context.partialTick());
            return;
        }

        // Rebuild when GeckoLib's baked model for this resource has been replaced.
        if (bakedModel != GeckoLibCache.getBakedModels()
                .get(ANIMATIONS.getModelResource(engine))) animate(context.partialTick());

        // Culls only with a prepass entry, no body, a known root origin and culling allowed; &&
        // order matters because matrix() must fill cullingMatrix before visible() reads it, and a
        // false return from matrix() keeps the engine drawn.
        if (visibility != null && worldPose.body == null && rootOrigin != null
                && SmartVectorEngineVisibility.customCullingAllowed()
                && worldPose.matrix(engine.getNozzleDirection(), context.partialTick(),
                rootOrigin.getX(), rootOrigin.getY(), rootOrigin.getZ(), cullingMatrix)
                && !SmartVectorEngineVisibility.visible(visibility.geometry.envelope,
                cullingMatrix, context.frustum())) {
            // Instances are hidden only on the transition to offscreen, so frames that stay off
            // screen do no per-instance work.
            if (!offscreen) for (var bone : bones) {
                bone.opaque().forEach(instance -> instance.setVisible(false));
                if (bone.emissive() != null) bone.emissive().setVisible(false);
            }
            offscreen = true;
            if (visibility != null) visibility.offscreen = true;
            return;
        }
        // Back on screen: animate() calls updateBone, which sets every instance's visibility
        // again.
        offscreen = false;
        if (visibility != null) visibility.offscreen = false;
        animate(context.partialTick());
    }

    @Override
    public void update(float partialTick) {
        // When offscreen, beginFrame decides when animation resumes.
        if (!offscreen) animate(partialTick);
    }

    /**
     * Rebuilds instances if the baked model changed, then applies the GeckoLib animation and
     * writes each bone's pose, visibility and glow into its instances.
     */
    private void animate(float partialTick) {
        final var engine = (SmartVectorThrusterBlockEntity) blockEntity;
        // Dropping bakedModel here means animate() rebuilds everything if the engine later stops
        // being a cluster member.
        if (engine.isClusterMember()) {
            clearInstances();
            if (visibility != null) {
                visibility.close();
                visibility = null;
            }
            bakedModel = null;
            offscreen = false;
            return;
        }
        synchronized (ANIMATIONS) {
            var model = ANIMATIONS.getBakedModel(ANIMATIONS.getModelResource(engine));
            // Identity check: any replacement deletes the old instances, re-registers the prepass
            // entry, and recreates instances from the chosen cache.
            if (model != bakedModel) {
                clearInstances();
                bakedModel = model;
                offscreen = false;
                if (visibility != null) visibility.close();
                visibility = SmartVectorEngineDepthPrepass.register(engine, model, worldPose);
                ModelCache cache = engine.isClusterController() ? CLUSTER : SINGLE;
                cache.select(model);
                createInstances(model.topLevelBones(), cache);
            }

            // The block position packed as a long serves as the animation instance id for this
            // engine.
            ANIMATIONS.setCustomAnimations(engine, engine.getBlockPos().asLong(),
                    new AnimationState<>(engine, 0, 0, partialTick, false));
            // Starts at the block's bottom centre in visual space, then turns the model toward the
            // nozzle direction.
            PoseStack pose = new PoseStack();
            pose.translate(visualPos.getX() + 0.5, visualPos.getY(), visualPos.getZ() + 0.5);
            SmartVectorEngineRenderer.Placement.rotate(engine.getNozzleDirection(), pose);
            // Single-element array used as a cursor that recursive updateBone calls advance in
            // step through bones.
            int[] next = {0};
            // Drives glow visibility and brightness in updateBone.
            float thrust = SmartVectorEngineGeoModel.thrustFraction(engine);
            for (GeoBone topLevel : model.topLevelBones()) updateBone(topLevel, pose, true, thrust, next);
        }
    }

    /**
     * Pre-order walk: a bone's entry is added before its children's entries, bones without cubes
     * add nothing, but their children are still visited.
     */
    private void createInstances(List<GeoBone> roots, ModelCache cache) {
        for (GeoBone bone : roots) {
            if (!bone.getCubes().isEmpty()) {
                BoneModels models = cache.get(bone,
                        ANIMATIONS.getTextureResource((SmartVectorThrusterBlockEntity) blockEntity),
                        SmartVectorEngineRenderer.emissiveTexture((SmartVectorThrusterBlockEntity) blockEntity));
                List<TransformedInstance> opaque = models.opaque().stream().map(model -> {
                    // New opaque instances start with the light computed most recently;
                    // updateLight refreshes them later.
                    var instance = instancerProvider().instancer(InstanceTypes.TRANSFORMED, model).createInstance();
                    instance.light(packedLight);
                    return instance;
                }).toList();
                TransformedInstance emissive = models.emissive() == null ? null
                        : instancerProvider().instancer(InstanceTypes.TRANSFORMED, models.emissive(), 1).createInstance();
                // Fullbright is part of the material, so this instance intentionally
                // ignores the light returned by computePackedLight().
                if (emissive != null) emissive.light(15728880);
                bones.add(new BoneInstance(opaque, emissive));
            }
            createInstances(bone.getChildBones(), cache);
        }
    }

    /**
     * Pushes the parent pose, applies this bone's transform so its children inherit it, and pops
     * it afterwards so the parent pose is restored for the siblings.
     */
    private void updateBone(GeoBone bone, PoseStack pose, boolean parentVisible, float thrustFraction, int[] next) {
        pose.pushPose();
        RenderUtil.prepMatrixForBone(pose, bone);
        if (!bone.getCubes().isEmpty()) {
            BoneInstance instance = bones.get(next[0]++);
            // A bone is hidden if it is hidden itself or if any ancestor hides its children.
            boolean visible = parentVisible && !bone.isHidden();
            instance.opaque().forEach(part -> {
                part.setVisible(visible);
                part.setTransform(pose);
                part.setChanged();
            });
            if (instance.emissive() != null) {
                // Glow is shown only while thrust is above zero.
                instance.emissive().setVisible(visible && thrustFraction > 0F);
                instance.emissive().setTransform(pose);
                // Thrust maps to a grey level; for example 0.5 gives round(127.5) = 128, and
                // values outside 0..1 are clamped to 0 or 255.
                int brightness = Math.clamp(Math.round(thrustFraction * 255F), 0, 255);
                instance.emissive().color(brightness, brightness, brightness);
                instance.emissive().setChanged();
            }
        }
        // Hidden bones are still walked so the instance cursor stays aligned
        // with the order used by createInstances.
        boolean childVisible = parentVisible && !bone.isHidingChildren();
        for (GeoBone child : bone.getChildBones()) updateBone(child, pose, childVisible, thrustFraction, next);
        pose.popPose();
    }

    /**
     * Recomputes light and pushes it to the opaque instances only.
     */
    @Override
    public void updateLight(float partialTick) {
        packedLight = computePackedLight();
        for (var bone : bones) for (var instance : bone.opaque()) {
            instance.light(packedLight);
            instance.setChanged();
        }
    }

    /**
     * Only opaque instances receive the block-breaking overlay; the glow instance is left out.
     */
    @Override
    public void collectCrumblingInstances(Consumer<Instance> consumer) {
        for (var bone : bones) bone.opaque().forEach(consumer);
    }

    /**
     * Deletes the GPU instances and empties the list, so the cursor in updateBone starts again
     * from zero on the next build.
     */
    private void clearInstances() {
        for (var bone : bones) {
            bone.opaque().forEach(AbstractInstance::delete);
            if (bone.emissive() != null) bone.emissive().delete();
        }
        bones.clear();
    }

    /**
     * Releases the instances and the prepass entry; runs when the visual itself is removed.
     */
    @Override
    protected void _delete() {
        clearInstances();
        if (visibility != null) {
            visibility.close();
            visibility = null;
        }
    }
}
