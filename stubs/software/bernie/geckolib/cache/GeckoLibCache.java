// Stand-in for the host's class software.bernie.geckolib.cache.GeckoLibCache (GeckoLib): loaded models and
// animations by resource location. The stand-in loads no resources; a caller puts what it needs.
package software.bernie.geckolib.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new ConcurrentHashMap<>();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }
}
