package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationProgressObservation;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalEnablement;
import ace.flight.navigation.NavigationTerminalVisuals;
import ace.flight.navigation.NavigationTrajectoryCapture;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneSignals;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.observation.NavigationTerminalObservations;
import ace.flight.observation.ObservableSchema;
import ace.flight.observation.ObservableSource;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneControllable;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    /**
     * Vehicle snapshots older than 750 ms are rejected when observing progress after completion.
     */
    private static final long VEHICLE_STATE_MAX_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(750);
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private boolean redstoneProgressAvailable;
    private boolean redstoneRouteComplete;

    private final NavigationGoggleTelemetry.Progress goggleProgress =
            new NavigationGoggleTelemetry.Progress();
    private NavigationCompletionCheckpoint completionCheckpoint;
    private NavigationGoggleTelemetry goggleTelemetry = NavigationGoggleTelemetry.empty();
    @Nullable private NavigationGoggleTelemetry lastSyncedGoggleTelemetry;
    /**
     * Long.MIN_VALUE means "never synced". It is tested explicitly because now minus
     * Long.MIN_VALUE would overflow.
     */
    private long lastGoggleSyncGameTime = Long.MIN_VALUE;
    @Nullable private Vector3d visualTargetWorld;
    @Nullable private Vector3d lastSyncedVisualTarget;
    private boolean lastVisualWorking;
    private boolean clientVisualWorking;
    private long visualStartedAt;
    private long lastVisualSyncGameTime = Long.MIN_VALUE;
    private static final NavigationRouteFollower.Constants ROUTE_CONSTANTS =
            new NavigationRouteFollower.Constants(2.0, 0.75, 0.25, 0.25,
                    0.15, 0.02, Math.toRadians(2.0), 2.0, 10, 1.5);
    private final NavigationAfnRouteResolver afnRouteResolver=new NavigationAfnRouteResolver();
    private final Set<UUID> infiniteRangeChannels=new HashSet<>();
    private AfnVariableRemoteStatus afnRemoteStatus=AfnVariableRemoteStatus.LOCAL_ONLY;
    private String afnRemoteDetail="local_only";
    private boolean autoAfnInfiniteRange;
    private long configRevision;
    /**
     * Starting at Long.MIN_VALUE lets the first blocked retry fire immediately.
     */
    private long nextAutoRetryGameTime = Long.MIN_VALUE;
    private boolean defaultEnabled;
    private boolean masterSwitchSignalHigh; private boolean lastEffectiveEnabled;
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot=NavigationControlNetworkSnapshot.unavailable(
            NavigationControlNetworkSnapshot.Status.UNLINKED,0L);
    private volatile NavigationTaskSnapshot taskSnapshot=NavigationTaskSnapshot.blocked(
            NavigationTaskBlockReason.NO_PROFILE,"no_profile",0L,Long.MIN_VALUE);
    private long boundSlotGeneration=-1L; @Nullable private NavigationLeaseIdentity activeIdentity;
    @Nullable private DisplayPublication displayPublication;
    @Nullable private NavigationLeaseBroker.LeaseToken activeLeaseToken; @Nullable private NavigationPlanBinding activeBinding;
    @Nullable private NavigationRouteBinding activeRouteBinding;
    @Nullable private NavigationRouteFollower routeFollower;
    private record DisplayPublication(NavigationComputer computer,NavigationVehicleStateSnapshot vehicle,
            NavigationProfileDefinition legacy,long commandRevision){}
    private final NavigationRouteSelection routeSelection=new NavigationRouteSelection();
    public record AfnChannelView(UUID id,String name,NavigationProfileDefinition.AfnValueKind valueKind,boolean referenced,
            boolean infiniteRange,boolean authenticationReady){}
    public record EditorSnapshot(long configRevision,boolean defaultEnabled,boolean effectiveEnabled,
            boolean autoAfnInfiniteRange,NavigationProfileSlotSnapshot.Status profileStatus,
            NavigationTaskPhase taskPhase,NavigationTaskBlockReason blockReason,String taskDetail,
            boolean afnInstalled,boolean afnOperational,AfnVariableRemoteStatus remoteStatus,
            String remoteDetail,List<AfnChannelView> afnChannels,NavigationAttitudeStatus attitudeStatus){
        /**
         * The channel list is copied so the snapshot cannot change later, and a null remote detail
         * becomes an empty string.
         */
        public EditorSnapshot{afnChannels=List.copyOf(afnChannels);
            remoteDetail=remoteDetail==null?"":remoteDetail;}
    }
    @Nullable public NavigationTrajectoryInput captureDisplayTrajectory(long displayRevision,long nowNanos){
        NavigationLeaseIdentity identity=liveDisplayIdentity(nowNanos); if(identity==null)return null;
        // The publication is read once into a local, so every later access in this method uses the
        // same instance.
        DisplayPublication publication=displayPublication;
        NavigationVehicleStateSnapshot vehicle=publication.vehicle();boolean legacy=publication.legacy()!=null;
        NavigationTrajectoryInput.Identity previewIdentity=new NavigationTrajectoryInput.Identity(
                identity.taskId(),identity.planningSession(),displayRevision,identity.dimensionId(),
                legacy?0:routeFollower.waypointIndex(),vehicle.sampledNanos(),vehicle.physicsTimeSeconds());
        return legacy?NavigationTrajectoryCapture.directFlyTo(previewIdentity,publication.legacy(),vehicle):
                routeFollower.captureTrajectory(previewIdentity,vehicle,routeFollower.trajectoryDisplaySettings());
    }
    /**
     * Returns 0 when nothing is published or when the published definition is a legacy one.
     */
    public int displayWaypointIndex(){return displayPublication!=null&&displayPublication.legacy()==null?
            routeFollower.waypointIndex():0;}
    @Nullable public Vector3d getVisualTargetWorld(){
        // Returns a copy so callers can't mutate the stored target. The result is null unless the
        // client-side visual state is working.
        return clientVisualWorking&&visualTargetWorld!=null?new Vector3d(visualTargetWorld):null;}

    // Updates the block state animation and syncs the visual target to clients, throttled to every 4 ticks.
    private void refreshVisualState(){
        if(level==null||level.isClientSide)return;
        boolean enabled=isEffectivelyEnabled();
        boolean working=NavigationTerminalVisuals.working(enabled,taskSnapshot.phase());
        long now=level.getGameTime();
        // Records the start tick on the rising edge of working, so animation frames count from 0
        // for each run.
        if(working&&!lastVisualWorking)visualStartedAt=now;
        if(!working)visualTargetWorld=null;
        int frame=working?NavigationTerminalVisuals.frame(now-visualStartedAt):0;
        int progress=NavigationTerminalVisuals.progress(isEffectivelyEnabled(),
                taskSnapshot.phase(),captureGoggleTelemetry().percent());
        BlockState state=getBlockState();
        // The block is rewritten only when it has the animation property and frame, progress or
        // enabled actually differ. This avoids a client update every tick.
        if(state.hasProperty(NavigationTerminalBlock.ANIMATION_FRAME)&&
                (state.getValue(NavigationTerminalBlock.ANIMATION_FRAME)!=frame||
                        state.getValue(NavigationTerminalBlock.PROGRESS)!=progress||
                        state.getValue(NavigationTerminalBlock.ENABLED)!=enabled))
            level.setBlock(worldPosition,state.setValue(NavigationTerminalBlock.ANIMATION_FRAME,frame)
                    .setValue(NavigationTerminalBlock.PROGRESS,progress)
                    .setValue(NavigationTerminalBlock.ENABLED,enabled),Block.UPDATE_CLIENTS);
        boolean changed=!Objects.equals(lastSyncedVisualTarget,visualTargetWorld);
        // A change in working state syncs at once. Target-only changes are throttled to one sync
        // per 4 ticks: after a sync at tick 100, a change at tick 102 waits until tick 104 or
        // later. Because lastSyncedVisualTarget stays unchanged, the pending change is still
        // detected on later calls.
        if(working!=lastVisualWorking||(changed&&
                (lastVisualSyncGameTime==Long.MIN_VALUE||now-lastVisualSyncGameTime>=4L))){
            // A copy is stored so that later changes to visualTargetWorld still compare as
            // different.
            lastSyncedVisualTarget=visualTargetWorld==null?null:new Vector3d(visualTargetWorld);
            lastVisualSyncGameTime=now; sendData();
        }
        lastVisualWorking=working;
    }

    private void sampleRouteGoggleProgress(NavigationRouteFollower.Output output) {
        // Marking progress as available stops refreshCompletedProgress from overriding follower
        // samples.
        redstoneProgressAvailable=true;redstoneRouteComplete=output.routeComplete();
        if(routeFollower!=null&&level!=null){
            NavigationRouteFollower.FlightEvents events=routeFollower.flightEvents();
            NavigationComputer computer=linkedComputer();
            redstoneOutput.events(level.getGameTime(),computer!=null&&
                            computer.getFixedWingNavigationSettings()!=null,events.takeoffComplete(),
                    events.approachStarted(),events.landed());
        }
        NavigationRouteFollower.OrbitTelemetry orbit=routeFollower==null?null:routeFollower.orbitTelemetry();
        // During an orbit, distance is the circle error and "reached" means the vehicle is no
        // longer entering the orbit.
        goggleProgress.sample(output.waypointIndex(),
                orbit==null?output.distanceToWaypoint():orbit.circleError(),
                orbit==null?output.positionReached():!orbit.entering());
        if(orbit!=null)
            goggleProgress.sampleOrbitPhase(output.waypointIndex(),orbit.entering());
    }

    private void tickRedstoneOutput(){
        if(!(level instanceof ServerLevel server))return;
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();
        NavigationComputer computer=linkedComputer();
        boolean wing=computer!=null&&computer.getFixedWingNavigationSettings()!=null;
        NavigationGoggleTelemetry telemetry=captureGoggleTelemetry();
        boolean executing=taskSnapshot.phase()==NavigationTaskPhase.RUNNING||
                taskSnapshot.phase()==NavigationTaskPhase.HOLDING||
                taskSnapshot.phase()==NavigationTaskPhase.COMPLETED;
        // Outside RUNNING, HOLDING and COMPLETED, or without a valid definition, all redstone
        // outputs are reset instead of ticked.
        if(!executing||!slot.hasValidDefinition()){redstoneOutput.reset();return;}
        redstoneOutput.tick(server,worldPosition,new NavigationRedstoneSignals.Sample(
                slot.hasValidDefinition()&&executing,wing,
                redstoneProgressAvailable&&executing,telemetry.waypointNumber(),
                telemetry.waypointCount(),telemetry.percent(),
                taskSnapshot.phase()==NavigationTaskPhase.COMPLETED||redstoneRouteComplete,
                NavigationRedstoneSignals.completedFlyThrough(
                        slot,taskSnapshot.phase(),completionCheckpoint)));
    }

    // After completion, observes the vehicle against the final target so progress can be reported again.
    private void refreshCompletedProgress(){
        // This runs only after completion and only until progress has been sampled once, either by
        // the route follower or by a successful observation below.
        if(taskSnapshot.phase()!=NavigationTaskPhase.COMPLETED||redstoneProgressAvailable)return;
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();
        NavigationProfileDefinition definition=slot.definition().orElse(null);
        NavigationComputer computer=linkedComputer();
        if(definition==null||computer==null||level==null)return;
        ResourceLocation dimension=definition.isWaypointRoute()?definition.waypointRoute().dimension()
                :definition.target().dimension();
        // Progress is observed only when the route's dimension matches this terminal's level.
        if(!dimension.equals(level.dimension().location()))return;
        NavigationVehicleStateSnapshot vehicle=computer.getNavigationVehicleStateSnapshot();
        if(!NavigationProgressObservation.fresh(vehicle,level.dimension().location().toString(),
                System.nanoTime(),VEHICLE_STATE_MAX_AGE_NANOS))return;
        try{
            if(definition.isWaypointRoute()){
                NavigationProfileDefinition.WaypointRoute inputs=resolveRouteInputs(
                        definition.waypointRoute(),vehicle,true);
                if(inputs==null)return;
                // The final path entry is the route's end target. An empty path list throws here,
                // the catch below swallows it, and progress stays unavailable.
                int index=inputs.paths().size()-1;
                NavigationProfileDefinition.PathEntry path=inputs.paths().get(index);
                // Without a live route follower, a self-static reference can't be resolved against
                // the vehicle. Observing the final target is skipped rather than guessed.
                if(routeFollower==null&&Stream.of(path.xReference(),path.yReference(),
                        path.zReference()).flatMap(Optional::stream).anyMatch(
                        NavigationProfileDefinition.SelfStaticVariableReference.class::isInstance))
                    return;
                NavigationProfileDefinition.WaypointRoute resolved=routeFollower==null?inputs:
                        routeFollower.observedRoute(inputs,vehicle);
                NavigationProfileDefinition.Waypoint target=resolved.paths().get(index).waypoint();
                // A fixed-wing vehicle parking after an approach landing counts as arrived within
                // 10 blocks, instead of the normal route arrival tolerance.
                boolean fixedWingParking=computer.getFixedWingNavigationSettings()!=null&&
                        definition.waypointRoute().endBehavior()==
                                NavigationProfileDefinition.EndBehavior.APPROACH_LANDING;
                NavigationProgressObservation.route(goggleProgress,index,target,vehicle,
                        fixedWingParking?10.0:ROUTE_CONSTANTS.arrivalPositionTolerance());
            }else NavigationProgressObservation.direct(goggleProgress,definition,vehicle);
            redstoneProgressAvailable=true;
        }catch(RuntimeException ignored){}
    }

    private NavigationGoggleTelemetry captureGoggleTelemetry(){
        return NavigationGoggleTelemetry.capture(isEffectivelyEnabled(),getProfileSlotSnapshot(),
                taskSnapshot.phase(),routeSelection.waypointIndex(),goggleProgress);
    }

    private void refreshGoggleTelemetry(boolean immediate) {
        if (level == null || level.isClientSide) return;
        NavigationGoggleTelemetry next = captureGoggleTelemetry();
        goggleTelemetry = next;
        // Identical telemetry is never resent, even when immediate is requested.
        if (next.equals(lastSyncedGoggleTelemetry)) return;
        long now = level.getGameTime();
        // Immediate requests and context changes are sent at once. Same-context updates are
        // limited to one per 5 ticks.
        if (!immediate && next.sameContext(lastSyncedGoggleTelemetry)
                && lastGoggleSyncGameTime != Long.MIN_VALUE && now - lastGoggleSyncGameTime < 5L)
            return;
        lastSyncedGoggleTelemetry = next;
        lastGoggleSyncGameTime = now;
        sendData();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        goggleTelemetry.appendTooltip(tooltip); return true;
    }

    public NavigationControlNetworkSnapshot getControlNetworkSnapshot(){
        return controlNetworkSnapshot;
    }
    public NavigationTaskSnapshot getTaskSnapshot(){return taskSnapshot;}
    @Override
    public ObservableSchema.Snapshot captureObservations(){
        return NavigationTerminalObservations.SCHEMA.sample(NavigationTerminalObservations.capture(
                getTaskSnapshot(),isEffectivelyEnabled(),hasNavigationProfile(),getProfileSlotSnapshot(),
                activeRouteBinding!=null&&routeFollower!=null?routeFollower.waypointIndex()
                        :activeBinding!=null?0:-1,
                activeIdentity!=null&&activeLeaseToken!=null&&boundSlotGeneration==getSlotGeneration()));
    }
    public boolean isDefaultEnabled(){return defaultEnabled;}
    public boolean isEffectivelyEnabled(){
        return NavigationTerminalEnablement.effectiveEnabled(defaultEnabled,masterSwitchSignalHigh);
    }
    public long getConfigRevision(){return configRevision;}
    // Pauses when disabled; when enabled, starts, resumes or retries a blocked task (at most once per 20 ticks).
    private void reconcileAutomaticEnableState(){
        // Completion restored after load is checked before enablement, so the phase tests below
        // see the restored state.
        restoreCompletionAfterLoad(getProfileSlotSnapshot());
        boolean effectiveEnabled=isEffectivelyEnabled();boolean risingEdge=effectiveEnabled&&!lastEffectiveEnabled;
        lastEffectiveEnabled=effectiveEnabled;
        // When disabled, active phases are paused. Other phases, except COMPLETED, close the AFN
        // resolver.
        if(!effectiveEnabled){NavigationTaskPhase phase=taskSnapshot.phase();
            if(phase==NavigationTaskPhase.STARTING||phase==NavigationTaskPhase.WAITING_REFERENCE||
                    phase==NavigationTaskPhase.RUNNING||phase==NavigationTaskPhase.HOLDING)requestPause();
            else if(phase!=NavigationTaskPhase.COMPLETED)afnRouteResolver.close();
            return;
        }
        // While automatic AFN authorization is pending, no start, resume or retry is issued.
        if(waitForAutomaticAfnAuthorization())return;
        NavigationTaskPhase phase=taskSnapshot.phase();
        // COMPLETED restarts only on a rising enable edge, so a finished route is not restarted
        // every tick while the terminal stays enabled.
        if(phase==NavigationTaskPhase.READY||(risingEdge&&phase==NavigationTaskPhase.COMPLETED))requestStart(true);
        else if(phase==NavigationTaskPhase.PAUSED||phase==NavigationTaskPhase.PREEMPTED)requestResume();
        else if(phase==NavigationTaskPhase.BLOCKED&&getProfileSlotSnapshot().hasValidDefinition()&&
                level instanceof ServerLevel serverLevel){
            long gameTime=serverLevel.getGameTime();
            // Blocked tasks retry at most once per 20 ticks. A task first retried at tick 100 is
            // retried again at tick 120, 140 and so on, while it stays blocked.
            if(gameTime>=nextAutoRetryGameTime){nextAutoRetryGameTime=gameTime+20L;
                requestStart(true);}
        }
    }
    public EditorSnapshot getEditorSnapshot(){
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();List<AfnChannelView> channels=List.of();
        // Channel views exist only for a valid waypoint-route definition. Otherwise the list is
        // empty.
        if(slot.hasValidDefinition()&&slot.definition().orElseThrow().isWaypointRoute()){
            NavigationProfileDefinition.WaypointRoute route=slot.definition().orElseThrow().waypointRoute();
            Set<String>referenced=referencedAfnChannelNames(route);
            channels=route.afnChannels().stream().map(channel->{
                UUID id=NavigationAfnRouteResolver.channelConfigurationId(channel);
                return new AfnChannelView(id,channel.name(),channel.valueKind(),referenced.contains(channel.name()),
                        infiniteRangeChannels.contains(id),sdkAuthenticated(channel)||authenticationOwner(channel).isPresent());
            }).toList();
        }
        NavigationTaskSnapshot task=taskSnapshot; return new EditorSnapshot(configRevision,defaultEnabled,
                isEffectivelyEnabled(),autoAfnInfiniteRange,slot.status(),task.phase(),
                task.blockReason(),task.detail(),PlatformHooks.isAfnInstalled(),PlatformHooks.isAfnOperational(),
                afnRemoteStatus,afnRemoteDetail,channels,attitudeStatus());
    }
}
