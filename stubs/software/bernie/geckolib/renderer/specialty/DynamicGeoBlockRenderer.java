// Stand-in for the host's class software.bernie.geckolib.renderer.specialty.DynamicGeoBlockRenderer (GeckoLib): a
// block entity renderer for a GeckoLib model whose bones may be drawn differently per frame. The stand-in draws
// nothing: render records the animatable, poses the model's bones for the frame and runs the pre-render step.
package software.bernie.geckolib.renderer.specialty;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class DynamicGeoBlockRenderer<T extends BlockEntity> implements BlockEntityRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    /** Set while bones should be drawn with another texture. */
    @Nullable
    protected ResourceLocation textureOverride;

    public DynamicGeoBlockRenderer(GeoModel<T> model) {
        this.model = model;
    }

    @Override
    public void render(T animatable, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, int packedOverlay) {
        this.animatable = animatable;
        BakedGeoModel baked = model.getBakedModel(model.getModelResource(animatable));
        // Only setCustomAnimations runs, so no animation clips are played on the bones, whereas
        // GeckoLib runs the animatable's controllers first.
        model.setCustomAnimations(animatable, animatable.getBlockPos().asLong(),
                new AnimationState<>(animatable, 0.0F, 0.0F, partialTick, false));
        preRender(poseStack, animatable, baked, bufferSource, null, false, partialTick, packedLight, packedOverlay, -1);
    }

    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model,
            @Nullable MultiBufferSource bufferSource,
            @Nullable VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
            int colour) {
    }

    /**
     * The body is empty in this stub, whereas GeckoLib's version draws each of the bone's cubes.
     */
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight,
            int packedOverlay, int colour) {
    }
}
