// Stand-in for the host's interface software.bernie.geckolib.loading.math.MathValue (GeckoLib): a keyframe value.
package software.bernie.geckolib.loading.math;

@FunctionalInterface
public interface MathValue {
    double get();
}
