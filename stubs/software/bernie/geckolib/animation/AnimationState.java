// Stand-in for the host's class software.bernie.geckolib.animation.AnimationState (GeckoLib): the frame an animatable
// is posed for.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
    private final T animatable;
    private final float partialTick;

    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.partialTick = partialTick;
    }

    public T getAnimatable() {
        return animatable;
    }

    public float getPartialTick() {
        return partialTick;
    }
}
