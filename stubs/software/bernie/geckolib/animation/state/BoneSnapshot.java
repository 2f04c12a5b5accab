// Stand-in for the host's class software.bernie.geckolib.animation.state.BoneSnapshot (GeckoLib): a bone's rotation at
// one moment.
package software.bernie.geckolib.animation.state;

/**
 * Rotation only; GeckoLib's snapshot, taken from a bone, also holds offset and scale.
 */
public class BoneSnapshot {
    private final float rotX;
    private final float rotY;
    private final float rotZ;

    public BoneSnapshot(float rotX, float rotY, float rotZ) {
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
    }

    public float getRotX() {
        return rotX;
    }

    public float getRotY() {
        return rotY;
    }

    public float getRotZ() {
        return rotZ;
    }
}
