// Stand-in for the host's record software.bernie.geckolib.animation.Animation (GeckoLib): a named clip of bone tracks.
package software.bernie.geckolib.animation;

import java.util.List;

import software.bernie.geckolib.animation.keyframe.BoneAnimation;

/** length is in ticks. */
public record Animation(String name, double length, List<BoneAnimation> boneAnimations) {
}
