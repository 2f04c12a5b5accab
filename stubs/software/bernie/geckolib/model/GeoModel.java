// Stand-in for the host's class software.bernie.geckolib.model.GeoModel (GeckoLib): names an animatable's model,
// texture and animations, and finds the bones of the model last baked.
package software.bernie.geckolib.model;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;

public abstract class GeoModel<T> {
    @Nullable
    private BakedGeoModel currentModel;

    public abstract ResourceLocation getModelResource(T animatable);

    public abstract ResourceLocation getTextureResource(T animatable);

    public abstract ResourceLocation getAnimationResource(T animatable);

    /** Throws when the model was never loaded. */
    public BakedGeoModel getBakedModel(ResourceLocation location) {
        BakedGeoModel model = GeckoLibCache.getBakedModels().get(location);
        if (model == null) {
            throw new IllegalArgumentException("Unable to find model " + location);
        }
        currentModel = model;
        return model;
    }

    @Nullable
    public Animation getAnimation(T animatable, String name) {
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(getAnimationResource(animatable));
        // A missing animation file gives null here, whereas GeckoLib throws.
        return animations == null ? null : animations.animations().get(name);
    }

    public Optional<GeoBone> getBone(String name) {
        if (currentModel == null) {
            return Optional.empty();
        }
        Deque<GeoBone> open = new ArrayDeque<>(currentModel.topLevelBones());
        while (!open.isEmpty()) {
            GeoBone bone = open.pop();
            if (bone.getName().equals(name)) {
                return Optional.of(bone);
            }
            open.addAll(bone.getChildBones());
        }
        return Optional.empty();
    }

    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
    }
}
