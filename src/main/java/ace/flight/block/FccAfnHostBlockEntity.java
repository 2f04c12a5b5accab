/*
 * A shared base for flight computer block entities that holds the AFN broadcast settings and a
 * snapshot of the vehicle. AFN writes go through FccAfnSettings' revision check. An accepted write
 * marks the entity changed and sends its data, and a refused one changes nothing. sampleVehicle
 * replaces the snapshot each physics step, and navigation readers fetch it through
 * getNavigationVehicleStateSnapshot. Until the first sample the snapshot is UNAVAILABLE with the
 * reason "not_sampled".
 */
package ace.flight.block;

import ace.flight.compat.afn.FccAfnHost;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.physics.CreativeMouseBodySample;
import ace.flight.physics.FlightPhysicsController;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * A flight control computer's block entity (survival or creative) with its AFN broadcast settings and the sample of
 * its body that a navigation terminal reads. An accepted AFN write is saved and sent to the client.
 */
abstract class FccAfnHostBlockEntity extends SmartBlockEntity implements FccAfnHost {
    protected final FccAfnSettings afn = new FccAfnSettings();
    /**
     * The sum of every timeStep passed to sampleVehicle, so it tracks simulated time, not wall
     * time.
     */
    protected double physicsTimeSeconds;
    /**
     * volatile, so a reading thread sees the latest assigned snapshot. Each sample replaces the
     * whole object rather than editing its fields.
     */
    protected volatile NavigationVehicleStateSnapshot vehicleState = unavailableVehicle("not_sampled");

    FccAfnHostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /**
     * Left empty: these block entities attach no Create behaviours.
     */
    @Override
    public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
    }

    @Override
    public long getAfnConfigRevision() {
        return afn.revision;
    }

    @Override
    public boolean isAfnBroadcastEnabled() {
        return afn.enabled;
    }

    @Override
    public boolean isAfnBroadcastPose() {
        return afn.pose;
    }

    @Override
    public boolean isAfnBroadcastInfiniteRange() {
        return afn.infiniteRange;
    }

    @Override
    public boolean applyAfnBroadcastEnabled(long expectedConfigRevision, boolean enabled) {
        // expectedConfigRevision must equal the current revision, or the write is refused and
        // false is returned.
        return afnChanged(afn.applyEnabled(expectedConfigRevision, enabled));
    }

    @Override
    public boolean applyAfnBroadcastPose(long expectedConfigRevision, boolean pose) {
        return afnChanged(afn.applyPose(expectedConfigRevision, pose));
    }

    @Override
    public boolean applyAfnBroadcastInfiniteRange(long expectedConfigRevision, boolean infiniteRange,
            ServerPlayer player) {
        // A null player is refused before the settings are touched, so the revision stays the
        // same.
        return player != null && afnChanged(afn.applyInfiniteRange(expectedConfigRevision, infiniteRange));
    }

    private boolean afnChanged(boolean applied) {
        if (applied) {
            // Marks the entity for saving and syncs it to clients, and only after an accepted
            // write.
            setChanged();
            sendData();
        }
        return applied;
    }

    @Nullable
    protected SubLevel body() {
        return level == null ? null : Sable.HELPER.getContaining(level, worldPosition);
    }

    /** Each physics step starts by sampling the body: its centre of mass in the world, velocities and attitude. */
    protected void sampleVehicle(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
        physicsTimeSeconds += timeStep;
        // When capture gives null, the block's centre stands in for the centre of mass.
        FlightPhysicsController.BodyStateOverride mass = CreativeMouseBodySample.capture(subLevel);
        Vector3d center = mass == null ? new Vector3d(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5,
                worldPosition.getZ() + 0.5) : mass.centerOfMass();
        // The logical pose maps the local point into world coordinates.
        Vector3d position = subLevel.logicalPose().transformPosition(center, new Vector3d());
        Vector3d velocity = handle.getLinearVelocity(new Vector3d());
        Quaterniond orientation = new Quaterniond(subLevel.logicalPose().orientation());
        // transformInverse rotates the angular velocity into the body frame. The linear velocity
        // is stored as the handle returns it.
        Vector3d angular = orientation.transformInverse(handle.getAngularVelocity(new Vector3d()));
        // System.nanoTime stamps when the sample was taken, and physicsTimeSeconds carries the
        // simulated clock.
        vehicleState = new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.AVAILABLE, "",
                dimensionId(), subLevel.getUniqueId(), System.nanoTime(), physicsTimeSeconds,
                position.x, position.y, position.z, velocity.x, velocity.y, velocity.z,
                orientation.x, orientation.y, orientation.z, orientation.w, angular.x, angular.y, angular.z);
    }

    private static NavigationVehicleStateSnapshot unavailableVehicle(String reason) {
        // Zero motion, identity attitude (w = 1), an empty dimension and a null body id, with
        // Long.MIN_VALUE as the timestamp.
        return new NavigationVehicleStateSnapshot(NavigationVehicleStateSnapshot.Status.UNAVAILABLE, reason,
                "", null, Long.MIN_VALUE, 0.0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0);
    }

    protected String dimensionId() {
        // A dimension key as text, such as "minecraft:overworld", or empty when there is no level.
        return level == null ? "" : level.dimension().location().toString();
    }

    public NavigationVehicleStateSnapshot getNavigationVehicleStateSnapshot() {
        return vehicleState;
    }

    @Nullable
    public Object navigationBodyIdentity() {
        // The body's unique id, or null when no body is found.
        SubLevel body = body();
        return body == null ? null : body.getUniqueId();
    }
}
