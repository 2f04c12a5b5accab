// Stand-in for the host's record software.bernie.geckolib.animation.keyframe.Keyframe (GeckoLib): one step of a
// track, from a start value to an end value over length ticks.
package software.bernie.geckolib.animation.keyframe;

/**
 * GeckoLib's keyframe also carries an easing type and its arguments.
 */
public record Keyframe<T>(double length, T startValue, T endValue) {
}
