/*
 * Rate coupler for body angular velocity. It gives RateCouplerBlockEntity the three semantic axes
 * and six directional actions. It measures the rate by rotating the world angular velocity into
 * the body frame. It turns the base class's acceleration into torque through the inertia tensor.
 * Navigation sees it as a body-angular-velocity controller with one PD pair per axis.
 */
package ace.flight.block;

import ace.flight.control.CouplerDirectionLabels;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Holds the body's angular velocity about its own X (pitch), Y (yaw) and Z (roll) axes in rad/s:
 * no rotation with no input, or the rate its directional inputs or navigation give. With -Z as the
 * nose, pitch up, yaw left and roll left are the positive rates. The demand is a body-frame torque,
 * the inertia times the PD acceleration.
 */
public class AngularVelocityCouplerBlockEntity extends RateCouplerBlockEntity {
    /**
     * Indexed by axis 0..2 for X, Y and Z; axis(index) throws for any other index.
     */
    private static final NavigationControlDomain.SemanticAxis[] AXES = {
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_X,
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Y,
            NavigationControlDomain.SemanticAxis.BODY_ANGULAR_VELOCITY_Z};
    /**
     * Two actions per axis with the positive side first, looked up as 2·axis + side; for example,
     * axis 1 with side 1 gives entry 3, YAW_RIGHT.
     */
    private static final CouplerDirectionLabels.Motion[] MOTIONS = {
            CouplerDirectionLabels.Motion.PITCH_UP, CouplerDirectionLabels.Motion.PITCH_DOWN,
            CouplerDirectionLabels.Motion.YAW_LEFT, CouplerDirectionLabels.Motion.YAW_RIGHT,
            CouplerDirectionLabels.Motion.ROLL_LEFT, CouplerDirectionLabels.Motion.ROLL_RIGHT};

    public AngularVelocityCouplerBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ANGULAR_VELOCITY_COUPLER_BE_TYPE, pos, state, 1.0D);
    }

    @Override
    protected String translationKey() {
        return "block.create_flight_control.angular_velocity_coupler";
    }

    @Override
    protected NavigationControlDomain.SemanticAxis axis(int index) {
        return AXES[index];
    }

    @Override
    protected String actionId(int index, int side) {
        return MOTIONS[2 * index + side].actionId();
    }

    /** The directional actions share one name that carries the motion's label. */
    @Override
    public Component getRedstoneActionDisplayName(String actionId, int targetIndex) {
        // A null from byActionId marks a non-directional action, which keeps the base class's
        // name.
        CouplerDirectionLabels.Motion motion = CouplerDirectionLabels.Motion.byActionId(actionId);
        return motion == null ? super.getRedstoneActionDisplayName(actionId, targetIndex)
                : Component.translatable("action.create_flight_control.angular_velocity_coupler.directional_velocity",
                        motion.component());
    }

    @Override
    protected Vector3d measuredRate(Object subLevel, RigidBodyHandle handle) throws Exception {
        // The rate is measured in the body frame so it lines up with the body-axis targets and the
        // body-frame torque.
        return AttitudeTargetUtil.rotateWorldToBody(subLevel, handle.getAngularVelocity(new Vector3d()));
    }

    @Override
    protected void applyDemand(Object subLevel, Vector3d acceleration, Vector3d forceBody, Vector3d torqueBody) {
        // The inertia times the body acceleration is added onto torqueBody; forceBody is left
        // alone, so this coupler adds no linear force.
        torqueBody.add(inertia(subLevel).transform(acceleration));
    }

    @Override
    public NavigationControllerKind navigationControllerKind() {
        return NavigationControllerKind.BODY_ANGULAR_VELOCITY;
    }

    @Override
    public NavigationControllerSettings navigationSettingsSnapshot(long gameTime) {
        return new NavigationControllerSettings.BodyAngularVelocity(axisPd(0), axisPd(1), axisPd(2));
    }
}
