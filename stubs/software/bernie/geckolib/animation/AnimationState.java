// Stand-in for the host's class software.bernie.geckolib.animation.AnimationState (GeckoLib): the frame an animatable
// is posed for.
package software.bernie.geckolib.animation;

public class AnimationState<T> {
    private final float partialTick;

    /**
     * Only partialTick is kept; GeckoLib's state also returns the animatable, the limb swing and
     * whether it is moving.
     */
    public AnimationState(T animatable, float limbSwing, float limbSwingAmount, float partialTick, boolean isMoving) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }
}
