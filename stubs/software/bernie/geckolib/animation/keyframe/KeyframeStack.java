// Stand-in for the host's record software.bernie.geckolib.animation.keyframe.KeyframeStack (GeckoLib): the x, y and z
// tracks of one channel.
package software.bernie.geckolib.animation.keyframe;

import java.util.List;

public record KeyframeStack<T extends Keyframe<?>>(List<T> xKeyframes, List<T> yKeyframes, List<T> zKeyframes) {
}
