// Stand-in for the host's record software.bernie.geckolib.loading.object.BakedAnimations (GeckoLib): the clips of one
// animation file by name.
package software.bernie.geckolib.loading.object;

import java.util.Map;

import software.bernie.geckolib.animation.Animation;

public record BakedAnimations(Map<String, Animation> animations) {
}
