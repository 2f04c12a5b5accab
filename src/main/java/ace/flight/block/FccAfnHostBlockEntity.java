package ace.flight.block;

import ace.flight.compat.afn.FccAfnHost;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flight control computer's block entity (survival or creative) with its AFN broadcast settings. An accepted write
 * is saved and sent to the client.
 */
abstract class FccAfnHostBlockEntity extends SmartBlockEntity implements FccAfnHost {
    protected final FccAfnSettings afn = new FccAfnSettings();

    FccAfnHostBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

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
        return afnChanged(afn.applyEnabled(expectedConfigRevision, enabled));
    }

    @Override
    public boolean applyAfnBroadcastPose(long expectedConfigRevision, boolean pose) {
        return afnChanged(afn.applyPose(expectedConfigRevision, pose));
    }

    @Override
    public boolean applyAfnBroadcastInfiniteRange(long expectedConfigRevision, boolean infiniteRange,
            ServerPlayer player) {
        return player != null && afnChanged(afn.applyInfiniteRange(expectedConfigRevision, infiniteRange));
    }

    private boolean afnChanged(boolean applied) {
        if (applied) {
            setChanged();
            sendData();
        }
        return applied;
    }
}
