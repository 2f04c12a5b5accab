// Stand-in for the host's record software.bernie.geckolib.animation.keyframe.BoneAnimation (GeckoLib): one bone's
// tracks in a clip; only rotation is used.
package software.bernie.geckolib.animation.keyframe;

import software.bernie.geckolib.loading.math.MathValue;

/**
 * GeckoLib's record also carries position and scale stacks.
 */
public record BoneAnimation(String boneName, KeyframeStack<Keyframe<MathValue>> rotationKeyFrames) {
}
