/*
 * Gives a rate coupler its linear-velocity behaviour through the base class's overrides: an axis
 * and an action id per index, the measured rate, and how to turn a commanded acceleration into
 * output. The measured rate is the world linear velocity rotated into the body frame. The demand
 * is added to the body-frame force only, and torque is left untouched. For navigation, the same
 * three axes are reported as a body-velocity controller with one PD setting per axis.
 */
package ace.flight.block;

import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Holds the body's velocity along its own X, Y and Z axes (m/s): at rest with no input, or at the
 * target its analog inputs or navigation give. The demand is a body-frame force, mass times the
 * PD acceleration.
 */
public class VelocityCouplerBlockEntity extends RateCouplerBlockEntity {
    /**
     * Indexed by axis 0–2 as X, Y, Z; axis() and the settings snapshot both depend on this order.
     */
    private static final NavigationControlDomain.SemanticAxis[] AXES = {
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X,
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y,
            NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z};
    /**
     * Two entries per axis, positive side first, so actionId reads entry 2·index + side; axis 1
     * with side 1 gives entry 3, negative_y.
     */
    private static final String[] ACTIONS = {
            "positive_x", "negative_x", "positive_y", "negative_y", "positive_z", "negative_z"};

    public VelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.VELOCITY_COUPLER_BE_TYPE, pos, state, 20.0D);
    }

    @Override
    protected String translationKey() {
        return "block.create_flight_control.velocity_coupler";
    }

    @Override
    protected NavigationControlDomain.SemanticAxis axis(int index) {
        return AXES[index];
    }

    @Override
    protected String actionId(int index, int side) {
        return ACTIONS[2 * index + side];
    }

    @Override
    protected Vector3d measuredRate(Object subLevel, RigidBodyHandle handle) throws Exception {
        // getLinearVelocity fills the fresh vector, which is then turned from world into body axes
        // so that each component lines up with its own axis.
        return AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getLinearVelocity(new Vector3d()));
    }

    @Override
    protected void applyDemand(Object subLevel, Vector3d acceleration, Vector3d forceBody, Vector3d torqueBody) {
        // mul scales the passed acceleration vector in place before it is added, so the caller's
        // vector holds the force after this call.
        forceBody.add(acceleration.mul(mass(subLevel)));
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.BODY_VELOCITY;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        // Indices 0, 1 and 2 are X, Y and Z, in the same order as AXES.
        return new NavigationControllerSettings.BodyVelocity(axisPd(0), axisPd(1), axisPd(2));
    }
}
