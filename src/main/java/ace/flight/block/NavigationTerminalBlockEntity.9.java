package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Terminal block entity that follows a navigation profile. It handles the "next_path",
 * "previous_path" and "master_switch" redstone actions and keeps its computer link as an offset
 * from its own position. It never produces physics forces.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity
        implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    private NavigationCompletionCheckpoint completionCheckpoint;
    private boolean restoreCompletionPending;
    private boolean resumeHoldingAfterLoad;
    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private boolean autoAfnInfiniteRange;
    /**
     * Long.MIN_VALUE is the value written back on every profile slot change.
     */
    private long nextAutomaticAfnAttempt = Long.MIN_VALUE;
    private boolean afnAutoAuthorizerOffline;
    private boolean masterSwitchSignalHigh;
    private boolean lastEffectiveEnabled;
    /**
     * Stored relative to worldPosition. Terminal (10,64,10) and computer (12,64,8) give an offset
     * of (2,0,-2).
     */
    @Nullable private volatile BlockPos offsetToComputer;
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot =
            NavigationControlNetworkSnapshot.unavailable(NavigationControlNetworkSnapshot.Status.UNLINKED, 0L);
    private long nextControlNetworkRevision;
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE, "no_profile", 0L, Long.MIN_VALUE);
    @Nullable private NavigationRouteFollower routeFollower;
    private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();

    @Override
    protected void onProfileSlotSnapshotChanged(NavigationProfileSlotSnapshot previous,
            NavigationProfileSlotSnapshot current) {
        if (level == null || level.isClientSide) {
            return;
        }
        // A profile change resets the automatic AFN schedule and the offline flag. It then
        // releases the lease and clears the binding before republishing.
        nextAutomaticAfnAttempt = Long.MIN_VALUE;
        afnAutoAuthorizerOffline = false;
        releaseActiveLease();
        clearProfileBinding();
        boolean afnChannelSetChanged = false;
        if (autoAfnInfiniteRange) {
            afnChannelSetChanged = reconcileAutomaticAfnInfiniteRange();
        } else if (current.hasValidDefinition()
                && current.definition().orElseThrow().isWaypointRoute()) {
            Set<UUID> validChannels = new HashSet<>();
            for (NavigationProfileDefinition.AfnChannel channel : current.definition()
                    .orElseThrow().waypointRoute().afnChannels()) {
                validChannels.add(NavigationAfnRouteResolver.channelConfigurationId(channel));
            }
            // retainAll returns true only if some channel was dropped. Channels are dropped when
            // they no longer belong to the new route. Emptying the set also resets the remote
            // owner generation to NIL_UUID.
            if (infiniteRangeChannels.retainAll(validChannels)) {
                if (infiniteRangeChannels.isEmpty()) {
                    afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
                }
                afnChannelSetChanged = true;
            }
        } else if (!infiniteRangeChannels.isEmpty()) {
            infiniteRangeChannels.clear();
            afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
            afnChannelSetChanged = true;
        }
        // The config revision advances only when the channel set actually changed.
        if (afnChannelSetChanged) {
            advanceConfigRevision();
        }
        publishIdleState(current, "profile_slot_changed");
        // Runs after publishIdleState, so a restored completion replaces the idle state just
        // published.
        restoreCompletionAfterLoad(current);
    }

    /**
     * One-shot after load. The pending flag is consumed on the first profile snapshot, whether or
     * not the checkpoint matches.
     */
    private void restoreCompletionAfterLoad(NavigationProfileSlotSnapshot current) {
        if (!restoreCompletionPending) {
            return;
        }
        restoreCompletionPending = false;
        // A checkpoint that does not match the current slot is discarded and marked dirty, so it
        // is not saved again.
        if (completionCheckpoint == null || !completionCheckpoint.matches(current)) {
            completionCheckpoint = null;
            setChanged();
            return;
        }
        NavigationProfileDefinition definition = current.definition().orElseThrow();
        // The index of the final path: 4 paths give 3, a non-route profile gives 0. An empty path
        // list would give -1.
        int last = definition.isWaypointRoute()
                ? definition.waypointRoute().paths().size() - 1
                : 0;
        routeSelection.acknowledge(last);
        if (completionCheckpoint.endBehavior().releasesControl()) {
            // Restore the finished progress and completed state of a route that released control.
            goggleProgress.sample(last, 0.0, true);
            lastEffectiveEnabled = isEffectivelyEnabled();
            publishTaskState(NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "restored_completion",
                    completionCheckpoint.fingerprint(),
                    null,
                    -1L);
        }
    }

    private record ExecutionContext(NavigationProfileDefinition definition,
                                    NavigationControlNetworkSnapshot network,
                                    NavigationComputer computer,
                                    NavigationVehicleStateSnapshot vehicle) {
    }

    /**
     * Server only. The checks run in order: link present, computer loaded at the target, computer
     * links back. Only a fully confirmed link asks the computer for a snapshot.
     */
    private void refreshControlNetworkSnapshot() {
        if (level == null || level.isClientSide) {
            return;
        }
        long gameTime = level.getGameTime();
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos == null) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.UNLINKED, null, gameTime));
            return;
        }
        if (!(level.getBlockEntity(computerPos) instanceof NavigationComputer computer)) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.COMPUTER_UNAVAILABLE, computerPos, gameTime));
            return;
        }
        // A one-sided link, where the computer does not list this terminal, is reported as
        // LINK_MISMATCH.
        if (!computer.hasReciprocalControllerAt(worldPosition)) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.LINK_MISMATCH, computerPos, gameTime));
            return;
        }
        publishControlNetwork(computer.snapshotControlNetwork(worldPosition, gameTime));
    }

    /**
     * Placeholder snapshot: not working, mode -1, epoch 0, no controllers. Its revision 0 is
     * overwritten in publishControlNetwork. The dimension is null when there is no level.
     */
    private NavigationControlNetworkSnapshot unavailableSnapshot(
            NavigationControlNetworkSnapshot.Status status,
            @Nullable BlockPos computerPos,
            long gameTime) {
        String dimensionId = level == null ? null : level.dimension().location().toString();
        return new NavigationControlNetworkSnapshot(
                status, dimensionId, computerPos, false, -1, 0L, gameTime, List.of());
    }

    private void publishControlNetwork(NavigationControlNetworkSnapshot candidate) {
        NavigationControlNetworkSnapshot previous = controlNetworkSnapshot;
        // The revision moves only when content fields differ. sampledGameTime and the candidate's
        // own revision are ignored, so re-sampling an unchanged network keeps the same revision.
        boolean changed = previous.status() != candidate.status()
                || !Objects.equals(previous.dimensionId(), candidate.dimensionId())
                || !Objects.equals(previous.computerPosition(), candidate.computerPosition())
                || previous.computerWorking() != candidate.computerWorking()
                || previous.computerMode() != candidate.computerMode()
                || previous.topologyEpoch() != candidate.topologyEpoch()
                || !previous.controllers().equals(candidate.controllers());
        if (changed) {
            nextControlNetworkRevision++;
        }
        // The candidate's revision is always replaced by this terminal's counter, so revisions
        // stay monotonic per terminal whatever source built the snapshot.
        controlNetworkSnapshot = new NavigationControlNetworkSnapshot(
                candidate.status(),
                candidate.dimensionId(),
                candidate.computerPosition(),
                candidate.computerWorking(),
                candidate.computerMode(),
                candidate.topologyEpoch(),
                nextControlNetworkRevision,
                candidate.sampledGameTime(),
                candidate.controllers());
    }

    @Override
    public void invalidate() {
        redstoneOutput.reset();
        super.invalidate();
    }

    @Override
    public void destroy() {
        redstoneOutput.reset();
        super.destroy();
    }

    /**
     * Chunk unload closes the resolver but keeps the lease, the AFN registration and the computer
     * link.
     */
    @Override
    public void onChunkUnloaded() {
        redstoneOutput.reset();
        afnRouteResolver.close();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        redstoneOutput.reset();
        // AFN registration is cleared and the computer is unlinked only when the block itself is
        // being removed. The lease and the resolver are released on every removal.
        if (BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            clearAfnSdkRegistration();
        }
        releaseActiveLease();
        afnRouteResolver.close();
        if (level != null && offsetToComputer != null && BlockEntityRemovalUtil.isBlockBeingRemoved(this)) {
            BlockPos computerPos = worldPosition.offset(offsetToComputer);
            if (level.getBlockEntity(computerPos) instanceof NavigationComputer computer) {
                computer.removeControllerAt(worldPosition);
            }
        }
        super.remove();
    }

    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.navigation_terminal");
    }

    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new NavigationTerminalMenu(containerId, playerInventory, this);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, null, null);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        applyRedstoneSignal(actionId, isHigh, isRisingEdge, strength, null, proxyWorldPos, proxyFace);
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength,
            @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos, @Nullable ProxyFace proxyFace) {
        // Route pulses are server only and are ignored unless the slot holds a valid, executable
        // waypoint route.
        if ("next_path".equals(actionId) || "previous_path".equals(actionId)) {
            if (level == null || level.isClientSide) {
                return;
            }
            int previousWaypoint = routeSelection.waypointIndex();
            NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
            if (!slot.hasValidDefinition()) {
                debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos,
                        proxyFace, slot, previousWaypoint, false, "ignored_invalid_profile_slot");
                return;
            }
            NavigationProfileDefinition definition = slot.definition().orElseThrow();
            if (!isExecutableWaypointRoute(definition)) {
                debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos,
                        proxyFace, slot, previousWaypoint, false, "ignored_unexecutable_route");
                return;
            }
            // Direction is +1 for next_path and -1 for previous_path, bounded by the route's path
            // count.
            boolean changed = routeSelection.pulse(
                    "next_path".equals(actionId) ? 1 : -1,
                    definition.waypointRoute().paths().size(),
                    isHigh,
                    isRisingEdge);
            if (changed) {
                // A route edit discards any restored completion or hold state.
                completionCheckpoint = null;
                resumeHoldingAfterLoad = false;
                setChanged();
            }
            debugRoutePulse(actionId, isHigh, isRisingEdge, strength, proxyId, proxyWorldPos,
                    proxyFace, slot, previousWaypoint, changed, null);
            // A selection change while enabled restarts a task that had already completed.
            if (changed && isEffectivelyEnabled()
                    && taskSnapshot.phase() == NavigationTaskPhase.COMPLETED) {
                requestStart();
            }
            return;
        }

        if (!"master_switch".equals(actionId)) return;
        boolean previous = masterSwitchSignalHigh;
        // && binds tighter than ||, so this reads (proxyId == null && proxyWorldPos == null) ||
        // proxyFace == null. A missing face alone is enough to take this branch.
        if (proxyId == null && proxyWorldPos == null || proxyFace == null) {
            // Without a full proxy address the signal replaces every tracked source.
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source =
                    new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            // The switch stays high while any addressed source is still high.
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        // Marks dirty and syncs only when the effective switch level flipped, not on every source
        // change.
        if (previous != masterSwitchSignalHigh) {
            setChanged();
            sendData();
        }
    }

    private void debugRoutePulse(String action, boolean high, boolean rising, int strength,
                                 @Nullable UUID proxyId, @Nullable BlockPos proxyPos,
                                 @Nullable ProxyFace face, NavigationProfileSlotSnapshot slot,
                                 int before, boolean changed, @Nullable String rejection) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) {
            return;
        }
        // Throwable is caught so logging can never interrupt pulse handling.
        try {
            NavigationProfileDefinition definition = slot.definition().orElse(null);
            // -1 marks a slot with no waypoint route.
            int pathCount = definition != null && definition.isWaypointRoute()
                    ? definition.waypointRoute().paths().size()
                    : -1;
            String outcome = rejection != null
                    ? rejection
                    : NavigationTerminalDiagnostics.routePulseOutcome(high, rising, changed,
                    "next_path".equals(action) ? 1 : -1, before, pathCount);
            LOGGER.info("[NavigationTerminal] event=route_pulse gameTime={} dimension={} terminal={} "
                            + "proxy={} proxyId={} face={} action={} high={} rising={} strength={} "
                            + "outcome={} from={} to={} waypointCount={} followerIndex={} pending={} "
                            + "enabled={} phase={} taskId={} slotStatus={} slotReason={} slotGeneration={} "
                            + "profileSchema={} profileHash={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    proxyPos,
                    proxyId,
                    face,
                    action,
                    high,
                    rising,
                    strength,
                    outcome,
                    before,
                    routeSelection.waypointIndex(),
                    pathCount,
                    routeFollower == null ? -1 : routeFollower.waypointIndex(),
                    routeSelection.pending(),
                    isEffectivelyEnabled(),
                    taskSnapshot.phase(),
                    taskSnapshot.taskId(),
                    slot.status(),
                    slot.reason(),
                    slot.slotGeneration(),
                    definition == null ? null : definition.schemaVersion(),
                    slot.fingerprint()
                            .map(fingerprint -> shortProfileHash(fingerprint.canonicalHash()))
                            .orElse(null));
        } catch (Throwable diagnosticFailure) {
            // Diagnostic failures must never affect route handling.
        }
    }

    /**
     * Both ids null clears every source. Returns true only when the effective switch level
     * flipped.
     */
    private boolean removeMasterSwitchSourcesForProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        boolean previous = masterSwitchSignalHigh;
        if (proxyId == null && proxyPos == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = false;
        } else {
            masterSwitchHighSources.removeIf(source -> source.belongsTo(proxyId, proxyPos));
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    @Override
    public void notifyProxyLink(boolean isLinked, int proxySlot, @Nullable BlockPos proxyWorldPos) {
        notifyProxyLink(isLinked, proxySlot, null, proxyWorldPos);
    }

    @Override
    public void notifyProxyLink(boolean isLinked, int proxySlot, @Nullable UUID proxyId,
            @Nullable BlockPos proxyWorldPos) {
        // Returns the actions held by the proxy that is leaving. Master switch sources are dropped
        // only if it held master_switch.
        Set<String> departing = proxyLinks.notifyProxyLink(isLinked, proxySlot, proxyId, proxyWorldPos);
        boolean masterSwitchChanged = false;
        if (!isLinked && departing.contains("master_switch")) {
            masterSwitchChanged = removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        }
        // Once the last proxy unlinks, no source may keep the switch high.
        if (!isLinked && proxyLinks.isEmpty()) {
            masterSwitchChanged |= removeMasterSwitchSourcesForProxy(null, null);
        }
        // Marked dirty and synced on every link change, whether or not the switch level moved.
        setChanged();
        sendData();
    }

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return proxyLinks.acceptsProxy(proxyId, proxyWorldPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos) {
        return proxyLinks.getProxySlot(proxyId, proxyWorldPos);
    }

    @Override
    @Nullable
    public BlockPos getLinkedProxy1Pos() {
        return proxyLinks.getLinkedProxyPos(1);
    }

    @Override
    @Nullable
    public BlockPos getLinkedProxy2Pos() {
        return proxyLinks.getLinkedProxyPos(2);
    }

    @Override
    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    public void updateProxyActionClaims(@Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
            Set<String> claimedActions) {
        // Short-circuits. Sources are dropped only when the proxy no longer claims master_switch,
        // and this runs before the claims are updated.
        boolean masterSwitchChanged = !claimedActions.contains("master_switch")
                && removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        boolean routeClaimChanged = proxyLinks.updateClaims(proxyId, proxyWorldPos, claimedActions);
        if (masterSwitchChanged || routeClaimChanged) {
            setChanged();
            sendData();
        }
    }

    @Override
    public void updateProxyActionClaims(BlockPos proxyWorldPos, Set<String> claimedActions) {
        updateProxyActionClaims(null, proxyWorldPos, claimedActions);
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return proxyLinks.getClaimedActions();
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable BlockPos proxyWorldPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyWorldPos);
    }

    @Override
    public void contributeWrench(Object subLevel, RigidBodyHandle handle, double dt,
                                  double[] forceOut, double[] torqueOut) {
        // Navigation Terminal never produces physics forces
    }

    @Override
    public boolean isContributing() {
        return false; // Never contributes physics forces
    }

    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        BlockPos previous = getLinkedComputerPos();
        // The old computer is detached only when it differs from the new target and its chunk is
        // loaded.
        if (level != null && previous != null && !previous.equals(computerPos)
                && level.isLoaded(previous)
                && level.getBlockEntity(previous) instanceof NavigationComputer oldComputer) {
            oldComputer.removeControllerAt(worldPosition);
        }
        releaseActiveLease();
        offsetToComputer = computerPos.subtract(contributorPos);
        // Stays COMPUTER_UNAVAILABLE until the next refresh confirms the new link. A missing level
        // records Long.MIN_VALUE as the sample time.
        publishControlNetwork(unavailableSnapshot(
                NavigationControlNetworkSnapshot.Status.COMPUTER_UNAVAILABLE,
                computerPos,
                level == null ? Long.MIN_VALUE : level.getGameTime()));
        setChanged();
        sendData();
    }

    @Override
    public void clearLinkedComputer() {
        releaseActiveLease();
        // Clearing the offset makes getLinkedComputerPos return null, so the next refresh reports
        // UNLINKED.
        offsetToComputer = null;
        publishControlNetwork(unavailableSnapshot(
                NavigationControlNetworkSnapshot.Status.UNLINKED,
                null,
                level == null ? Long.MIN_VALUE : level.getGameTime()));
        setChanged();
        sendData();
    }

    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        // False whenever no computer is linked.
        return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    @Nullable
    @Override
    public BlockPos getLinkedComputerPos() {
        return offsetToComputer == null ? null : worldPosition.offset(offsetToComputer);
    }
}
