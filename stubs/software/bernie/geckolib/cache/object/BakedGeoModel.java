// Stand-in for the host's record software.bernie.geckolib.cache.object.BakedGeoModel (GeckoLib): a loaded model.
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
