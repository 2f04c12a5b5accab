package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.navigation.FixedWingReferenceUnavailableException;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationAfnStartupPolicy;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControlDomain;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationControllerSettings;
import ace.flight.navigation.NavigationControllerSnapshot;
import ace.flight.navigation.NavigationDirectFlyToPlanner;
import ace.flight.navigation.NavigationFcMapRouteResolver;
import ace.flight.navigation.NavigationForwardReferenceSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationPlanRequirements;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationProgressObservation;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteCommandFactory;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteRequirements;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationSelfRouteResolver;
import ace.flight.navigation.NavigationTaskAction;
import ace.flight.navigation.NavigationTaskActionResult;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalAfnAutoEnablePolicy;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationTerminalEnablement;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.navigation.NavigationTerminalVisuals;
import ace.flight.navigation.NavigationTrajectoryCapture;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.navigation.redstone.NavigationRedstoneSignals;
import ace.flight.navigation.trajectory.NavigationTrajectoryInput;
import ace.flight.observation.NavigationTerminalObservations;
import ace.flight.observation.ObservableSchema;
import ace.flight.observation.ObservableSource;
import ace.flight.physics.AttitudeTargetUtil;
import ace.flight.physics.PhysicsStructureIdentity;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;
import ace.flight.util.BlockEntityRemovalUtil;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Block entity of the navigation terminal.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource
{
    /**
     * Saved when route guidance throws FixedWingReferenceUnavailableException. Before the next
     * start, validateReferenceWait compares the computer position, structure id, dimension,
     * topology epoch and lease contract against this record. requestPause and requestResume save
     * this field and restore it after releaseActiveLease, because that method always nulls it.
     */
    private record ReferenceWait(NavigationRouteBinding binding, BlockPos computerPosition, UUID structureId, String dimensionId)
    {
    }
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 750 ms as nanoseconds (750,000,000). A vehicle sample older than this blocks the task with
     * VEHICLE_STATE_STALE in resolveExecutionContext, hides the display in liveDisplayIdentity,
     * and stops refreshCompletedProgress.
     */
    private static final long VEHICLE_STATE_MAX_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(750L);
    /**
     * Minimum gap in game ticks between control_sample log lines whose logged state has not
     * changed; shouldLogControlSample applies it.
     */
    private static final long DEBUG_LOG_INTERVAL_TICKS = 20L;
    private static final String TAG_GOGGLE_TELEMETRY = "navigationGoggleTelemetry";
    /**
     * refreshGoggleTelemetry holds back non-immediate updates in the same context until 5 ticks
     * have passed since the last sync.
     */
    private static final long GOGGLE_SYNC_INTERVAL_TICKS = 5L;
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    /**
     * Cleared near the start of every server tick and set only when this tick produced a progress
     * sample (task run or refreshCompletedProgress); tickRedstoneOutput reports progress only
     * while it is set.
     */
    private boolean redstoneProgressAvailable;
    /**
     * Copy of the last route follower output's routeComplete flag, read by tickRedstoneOutput;
     * read() and requestStart reset it to false.
     */
    private boolean redstoneRouteComplete;

    /**
     * Returns the live output object itself, so callers see and change the same state this
     * terminal ticks.
     */
    public NavigationRedstoneOutput redstoneOutput()
    {
        return redstoneOutput;
    }

    /**
     * Accumulates waypoint progress from route, orbit and direct samples for telemetry and
     * redstone. It is reset whenever a start, a route selection change, a profile change or a load
     * makes the old progress meaningless.
     */
    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    /**
     * Persisted under "navigationCompletion" on disk saves only. It is recorded by
     * publishTaskState on COMPLETED or HOLDING, and dropped by a manual restart, a route pulse or
     * a profile change.
     */
    private NavigationCompletionCheckpoint completionCheckpoint;
    /**
     * Set by read() when a checkpoint was loaded. restoreCompletionAfterLoad consumes it once,
     * after the profile slot snapshot is available.
     */
    private boolean restoreCompletionPending;
    /**
     * Set by an automatic start that matches a checkpoint whose end behavior keeps control.
     * startRouteTask consumes it to call resumeFinalHold once, so the vehicle goes back to holding
     * the final target.
     */
    private boolean resumeHoldingAfterLoad;
    private NavigationGoggleTelemetry goggleTelemetry = NavigationGoggleTelemetry.empty();
    @Nullable
    private NavigationGoggleTelemetry lastSyncedGoggleTelemetry;
    /**
     * Long.MIN_VALUE means nothing has been synced yet, and the throttle in refreshGoggleTelemetry
     * treats that as due.
     */
    private long lastGoggleSyncGameTime = Long.MIN_VALUE;
    private static final String TAG_VISUAL_TARGET = "navigationVisualTarget";
    /**
     * On the server, task runs set this from the waypoint or follow reference, and
     * refreshVisualState nulls it when idle. On the client, it is filled from the sync tag.
     */
    @Nullable
    private Vector3d visualTargetWorld;
    @Nullable
    private Vector3d lastSyncedVisualTarget;
    private boolean lastVisualWorking;
    /**
     * Client copy of the server's 'working' flag from the sync tag. getVisualTargetWorld returns
     * nothing while it is false.
     */
    private boolean clientVisualWorking;
    /**
     * Game time at which working last became true. Animation frames count the ticks elapsed since
     * then, so each working period starts at frame 0.
     */
    private long visualStartedAt;
    private long lastVisualSyncGameTime = Long.MIN_VALUE;
    private static final long AUTO_RETRY_INTERVAL_TICKS = 20L;
    private static final String TAG_DEFAULT_ENABLED = "navigationTerminalDefaultEnabled";
    private static final String TAG_MASTER_SWITCH_HIGH = "navigationTerminalMasterSwitchHigh";
    private static final String TAG_CONFIG_REVISION = "navigationTerminalConfigRevision";
    private static final String TAG_AFN_REMOTE_DEVICE_ID = "navigationAfnRemoteDeviceId";
    private static final String TAG_AFN_REMOTE_OWNER_GENERATION = "navigationAfnRemoteOwnerGeneration";
    private static final String TAG_AFN_INFINITE_CHANNELS = "navigationAfnInfiniteChannels";
    private static final String TAG_AFN_AUTO_INFINITE_RANGE = "navigationAfnAutoInfiniteRange";
    public static final String ACTION_MASTER_SWITCH = "master_switch";
    public static final String ACTION_NEXT_PATH = "next_path";
    public static final String ACTION_PREVIOUS_PATH = "previous_path";
    /**
     * The ids match ACTION_MASTER_SWITCH, ACTION_NEXT_PATH and ACTION_PREVIOUS_PATH and the
     * literals compared in applyRedstoneSignal. The master switch is an on/off level, while the
     * path actions react to pulses.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(new RedstoneAction("master_switch",
            "action.create_flight_control.navigation_terminal.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction("next_path", "action.create_flight_control.navigation_terminal.next_path",
            RedstoneSignalType.PULSE),
            new RedstoneAction("previous_path", "action.create_flight_control.navigation_terminal.previous_path",
            RedstoneSignalType.PULSE));
    /**
     * A single shared instance is passed to every new NavigationRouteFollower.
     * refreshCompletedProgress also reads its arrivalPositionTolerance for routes that do not park
     * a fixed-wing craft.
     */
    private static final NavigationRouteFollower.Constants ROUTE_CONSTANTS = new NavigationRouteFollower.Constants(2.0,
            0.75, 0.25, 0.25, 0.15, 0.02, Math.toRadians(2.0), 2.0, 10, 1.5);
    /**
     * One resolver per terminal. It is closed when a lease is released without keeping progress
     * observation, when the terminal is disabled outside COMPLETED, when registrations are
     * cleared, on chunk unload and on removal.
     */
    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    /**
     * Master-switch sources identified by proxy id, position and face that are currently high. The
     * switch level is high while this set is non-empty.
     */
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Configuration ids of channels currently registered for infinite range. The set is persisted,
     * read() skips NIL ids, and it is sent as the enabled set in SDK requests.
     */
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    /**
     * Random per terminal and persisted. read() replaces a missing or NIL value with a fresh
     * random id, and renewCopiedAfnDeviceIdentity swaps it out when the resolver asks for a new
     * identity.
     */
    private UUID afnRemoteDeviceId = UUID.randomUUID();
    /**
     * NIL means no owner generation is recorded. The value is updated from remote state reports
     * and reset to NIL after each successful registration.
     */
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private AfnVariableRemoteStatus afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
    /**
     * Detail strings here are matched literally elsewhere: "afn_auto_authorization_required",
     * "afn_auto_authorizer_offline" and "afn_registration_anchor_mismatch" drive the auto-mode
     * logic.
     */
    private String afnRemoteDetail = "local_only";
    /**
     * Automatic long-signal mode. While it is on, setAfnInfiniteRange rejects manual channel
     * changes with "afn_auto_mode_enabled".
     */
    private boolean autoAfnInfiniteRange;
    /**
     * Profile whose channels are currently registered remotely. When the slot's profile no longer
     * equals it, the registration is cleared before anything new is registered.
     */
    private NavigationProfileDefinition afnRegisteredProfile;
    private static final String TAG_AFN_AUTO_AUTHORIZER = "navigationAfnAutoAuthorizer";
    /**
     * Player whose id is used for automatic registrations. It is persisted only while auto mode is
     * on and the id is not NIL; the first player to interact with the slot fills it in when it is
     * empty.
     */
    private UUID afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
    /**
     * Earliest game time for the next automatic registration attempt. Attempts are spaced 100
     * ticks apart, and Long.MIN_VALUE means one may run at once.
     */
    private long nextAutomaticAfnAttempt = Long.MIN_VALUE;
    /**
     * Chooses between the "offline" and "authorization required" detail strings while auto mode
     * waits for authorization.
     */
    private boolean afnAutoAuthorizerOffline;
    /**
     * Set on load when channel ids exist but no registered profile was saved. Those ids are then
     * disabled one by one before any new registration is attempted.
     */
    private boolean afnLegacyCleanupPending;
    /**
     * Editor writes must quote this revision. A mismatch returns STALE, and every accepted change
     * increments it, saves and syncs it to clients.
     */
    private long configRevision;
    /**
     * Gate for automatic retries of a BLOCKED task; reconcileAutomaticEnableState moves it 20
     * ticks ahead on each retry.
     */
    private long nextAutoRetryGameTime = Long.MIN_VALUE;
        /**
         * Editor-set enable preference. NavigationTerminalEnablement.effectiveEnabled combines it
         * with the master-switch level.
         */
        private boolean defaultEnabled;
	/** Whether the optional path visualization is enabled. */
	private boolean pathDisplayEnabled;
    private boolean masterSwitchSignalHigh;
    /**
     * Effective enablement seen on the previous reconcile, used to detect the rising edge that
     * restarts a completed task.
     */
    private boolean lastEffectiveEnabled;
        /**
         * Stored as an offset from this block, so the linked computer's position is always
         * worldPosition plus this offset; null means unlinked.
         */
        @Nullable
        private volatile BlockPos offsetToComputer;
    /**
     * Replaced as a whole on every server tick by refreshControlNetworkSnapshot and on link
     * changes, and never changed in place.
     */
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot = NavigationControlNetworkSnapshot.unavailable(NavigationControlNetworkSnapshot.Status.UNLINKED,
            0L);
    /**
     * Increments only when a new network sample differs in content, so equal samples keep the same
     * revision.
     */
    private long nextControlNetworkRevision;
    /**
     * Swapped whole by publishTaskState (new revision) or refreshRunningSnapshot (same revision)
     * and never changed in place; it starts as BLOCKED/NO_PROFILE.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(NavigationTaskBlockReason.NO_PROFILE,
            "no_profile", 0L, Long.MIN_VALUE);
    /**
     * Source of task revisions; publishTaskState increments it once per publication and throws
     * rather than wrap past Long.MAX_VALUE.
     */
    private long nextTaskRevision;
    /**
     * -1 means no lease is held; 0 is the bundle published with the lease acquisition, and every
     * later run tick publishes at the next value.
     */
    private long nextCommandRevision = -1L;
    /**
     * Slot generation captured at start; profileBindingMatches requires the current slot to still
     * have it, and -1 means nothing is bound.
     */
    private long boundSlotGeneration = -1L;
    /**
     * Topology epoch under which the lease was acquired. Run ticks block with TOPOLOGY_CHANGED
     * when the network reports another epoch.
     */
    private long boundTopologyEpoch = -1L;

	/** Server ticks spent dwelling after a waypoint was reached. */
	private int arrivalDwellTicks;

	/** Server-side startup wait for AFN, in game time. */
	private long afnStartupWaitStartGameTime = Long.MIN_VALUE;

	/** Last game tick emitted to the debug control log. */
	private long lastDebugControlLogGameTime = Long.MIN_VALUE;
    private boolean debugControlLoggingActive;
    /**
     * The four keys below hold the last logged landing event, safety, return-arc and candidate
     * keys, so the route diagnostics log each one only when it changes.
     */
    private String lastLandingEventKey;
    private String lastLandingSafetyKey;
    private String lastLandingReturnArcKey;
    private String lastLandingCandidateKey;
    private long lastLandingCandidateTick = Long.MIN_VALUE;
    /**
     * Rate limiter for orbit_budget log lines, fed with physics time and a task-scoped orbit key.
     */
    private final NavigationTerminalDiagnostics.ManeuverSampler orbitBudgetSampler = new NavigationTerminalDiagnostics.ManeuverSampler();

	/** Previous debug state, used to log only changes. */
	private boolean lastDebugArrived;
	private boolean lastDebugCaptureActive;
	private int lastDebugWaypointIndex = -1;
    @Nullable
    private UUID lastDebugTaskId;
    @Nullable
    private NavigationProfileFingerprint boundFingerprint;

	/** Identity of the lease currently publishing remote display. */
	@Nullable
	private NavigationLeaseIdentity activeIdentity;

	/** Display tuple of this tick; the command revision pairs with the vehicle sample. */
	@Nullable
	private DisplayPublication displayPublication;
    /**
     * Token from tryAcquireAndPublishNavigationLease; renew, publish and release calls all present
     * it with activeIdentity.
     */
    @Nullable
    private NavigationLeaseBroker.LeaseToken activeLeaseToken;
    /**
     * Binding for direct fly-to tasks only; route tasks null it and use activeRouteBinding
     * instead.
     */
    @Nullable
    private NavigationPlanBinding activeBinding;

	/** Route binding currently held for lease renewal. */
	@Nullable
	private NavigationRouteBinding activeRouteBinding;

	/** Last published route landing resume. */
	private NavigationLandingResume lastRoutePublication;

	/** Landing resume state across final approach. */
	private NavigationLandingResume landingResume;

	/** Last published orbit resume. */
	private NavigationOrbitResume lastOrbitPublication;

	/** Orbit resume state. */
	private NavigationOrbitResume orbitResume;

	/** Monotonic time of the last route renewal. */
	private long lastRouteRenewNanos;

	/** Monotonic timestamp of when the landing lease was lost. */
	private long landingLeaseLostNanos;

	/** Cached route follower. */
	@Nullable
	private NavigationRouteFollower routeFollower;
    /**
     * Pending wait for a fixed-wing reference, or null.
     */
    @Nullable
    private ReferenceWait referenceWait;

	/**
	 * legacy holds the direct fly-to definition and is null for route tasks, which switches
	 * captureDisplayTrajectory between the two capture paths. commandRevision is checked with the
	 * computer to confirm this is still the live publication.
	 */
	private record DisplayPublication(
		NavigationComputer computer, NavigationVehicleStateSnapshot vehicle,
		NavigationProfileDefinition legacy, long commandRevision
	)
	{
	}

	/** Route selection is kept separate from the rest of the task state. */
	private final NavigationRouteSelection routeSelection = new NavigationRouteSelection();

	/** Position of the computer that owns the currently bound plan. */
	@Nullable
	private BlockPos activeComputerPos;

	/**
	 * Registers with the platform's navigation terminal block entity type.
	 */
	public NavigationTerminalBlockEntity(BlockPos pos, BlockState blockState)
    {
        super(PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, pos, blockState);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean sync)
    {
        // The base class writes its state first, and the fields below are added to the same tag.
        super.write(tag, registries, sync);
        // Redstone output state and the path display flag go only into full saves, never into
        // client sync packets.
        if (!sync)
        {
            tag.put("NavigationRedstone", redstoneOutput.save(registries));
            tag.putBoolean("PathDisplayEnabled", pathDisplayEnabled);
        }
        if (sync)
        {
            // On the server, the telemetry is recaptured at write time so the packet carries
            // current values; a client-side write reuses the last received telemetry.
            if (level != null && !level.isClientSide)
            {
                goggleTelemetry = captureGoggleTelemetry();
            }
            tag.put(TAG_GOGGLE_TELEMETRY, goggleTelemetry.toTag());
            CompoundTag visual = new CompoundTag();
            // Uses the same working rule as refreshVisualState, so the client shows a target only
            // while the server considers the terminal working.
            boolean working = NavigationTerminalVisuals.working(
                isEffectivelyEnabled(), taskSnapshot.phase());
            visual.putBoolean("working", working);
            // Coordinates are written only while working with a target, and the "target" flag
            // tells read() that they are present.
            if (working && visualTargetWorld != null)
            {
                visual.putDouble("x", visualTargetWorld.x);
                visual.putDouble("y", visualTargetWorld.y);
                visual.putDouble("z", visualTargetWorld.z);
                visual.putBoolean("target", true);
            }
            tag.put(TAG_VISUAL_TARGET, visual);
        }
        else {
            // A full save removes the sync-only tags, so persisted data never carries client
            // telemetry or a visual target.
            tag.remove(TAG_GOGGLE_TELEMETRY);
            tag.remove(TAG_VISUAL_TARGET);
            // The completion checkpoint is written on disk saves and removed when absent, so a
            // cleared checkpoint does not reappear after a reload.
            if (completionCheckpoint != null)
            {
                tag.put("navigationCompletion", completionCheckpoint.toTag());
            }
            else
            {
                tag.remove("navigationCompletion");
            }
        }
        // Written for both saves and syncs. A missing "ocx" key is how read() recognises an
        // unlinked terminal.
        if (offsetToComputer != null)
        {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        // Enablement, master-switch level, config revision and proxy links are also synced, so
        // client editors see the current revision to quote back.
        tag.putBoolean(TAG_DEFAULT_ENABLED, defaultEnabled);
        tag.putBoolean(TAG_MASTER_SWITCH_HIGH, masterSwitchSignalHigh);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);
        proxyLinks.save(tag);
        // The AFN device identity and registrations are persisted but never sent to clients.
        if (!sync)
        {
            tag.putUUID(TAG_AFN_REMOTE_DEVICE_ID, afnRemoteDeviceId);
            // A NIL owner generation is omitted, and read() maps the missing key back to NIL.
            if (!AfnVariableBatchRequest.NIL_UUID.equals(afnRemoteOwnerGeneration))
            {
                tag.putUUID(TAG_AFN_REMOTE_OWNER_GENERATION, afnRemoteOwnerGeneration);
            }
            ListTag channels = new ListTag();
            for (UUID channelId : infiniteRangeChannels)
            {
                CompoundTag channel = new CompoundTag();
                channel.putUUID("id", channelId);
                channels.add(channel);
            }
            tag.put(TAG_AFN_INFINITE_CHANNELS, channels);
            tag.putBoolean(TAG_AFN_AUTO_INFINITE_RANGE, autoAfnInfiniteRange);
            // The authorizer is stored only while auto mode is on and a player is known; otherwise
            // the key is removed so it cannot come back on load.
            if (autoAfnInfiniteRange
                && !AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer))
            {
                tag.putUUID(TAG_AFN_AUTO_AUTHORIZER, afnAutoAuthorizer);
            }
            else
            {
                tag.remove(TAG_AFN_AUTO_AUTHORIZER);
            }
            // The registered profile is encoded so that after a load the terminal can compare it
            // with the slot's profile and clear stale registrations.
            if (afnRegisteredProfile != null)
            {
                tag.put("afnRegisteredProfile",
                    NavigationProfileCodec.encode(afnRegisteredProfile));
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean sync)
    {
        super.read(tag, registries, sync);
        if (!sync)
        {
            // Full load path for the fields that only full saves carry.
            redstoneOutput.load(tag.getCompound("NavigationRedstone"), registries);
            pathDisplayEnabled = tag.getBoolean("PathDisplayEnabled");
            // Progress flags never survive a load; the first server tick recomputes them.
            redstoneProgressAvailable = false;
            redstoneRouteComplete = false;
        }
        if (sync)
        {
            // Client sync path: takes the server's telemetry and visual target as sent.
            goggleTelemetry = NavigationGoggleTelemetry.fromTag(
                tag.getCompound(TAG_GOGGLE_TELEMETRY));
            CompoundTag visual = tag.getCompound(TAG_VISUAL_TARGET);
            clientVisualWorking = visual.getBoolean("working");
            // A target is used only when the packet says working and carries the target flag.
            visualTargetWorld = clientVisualWorking && visual.getBoolean("target")
                ? new Vector3d(visual.getDouble("x"), visual.getDouble("y"), visual.getDouble("z"))
                : null;
            // A target with non-finite coordinates is dropped rather than rendered.
            if (visualTargetWorld != null && !visualTargetWorld.isFinite())
            {
                visualTargetWorld = null;
            }
        }
        else {
            // A full load resets every sync cache; the Long.MIN_VALUE and null sentinels make the
            // next tick resync telemetry and visuals without waiting for a throttle.
            goggleProgress.reset();
            goggleTelemetry = NavigationGoggleTelemetry.empty();
            lastSyncedGoggleTelemetry = null;
            lastGoggleSyncGameTime = Long.MIN_VALUE;
            visualTargetWorld = null;
            lastSyncedVisualTarget = null;
            lastVisualWorking = false;
            clientVisualWorking = false;
            lastVisualSyncGameTime = Long.MIN_VALUE;
        }
        // The presence of "ocx" decides whether the terminal is linked; the three coordinates are
        // read together.
        offsetToComputer = tag.contains("ocx") ? new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz")) : null;
        defaultEnabled = tag.getBoolean(TAG_DEFAULT_ENABLED);
        masterSwitchSignalHigh = tag.getBoolean(TAG_MASTER_SWITCH_HIGH);
        // A negative stored revision is clamped to 0, so revisions read back are never negative.
        configRevision = Math.max(0L, tag.getLong(TAG_CONFIG_REVISION));
        proxyLinks.load(tag);
        if (!sync)
        {
            // A missing or NIL device id becomes a fresh random id, so the terminal always has a
            // non-NIL identity.
            afnRemoteDeviceId = tag.hasUUID(TAG_AFN_REMOTE_DEVICE_ID)
                ? nonZeroOrRandom(tag.getUUID(TAG_AFN_REMOTE_DEVICE_ID))
                : UUID.randomUUID();
            afnRemoteOwnerGeneration = tag.hasUUID(TAG_AFN_REMOTE_OWNER_GENERATION)
                ? nonZeroOrNil(tag.getUUID(TAG_AFN_REMOTE_OWNER_GENERATION))
                : AfnVariableBatchRequest.NIL_UUID;
            // The channel set is rebuilt from scratch; entries without an id or with the NIL id
            // are skipped.
            infiniteRangeChannels.clear();
            ListTag channels = tag.getList(TAG_AFN_INFINITE_CHANNELS, Tag.TAG_COMPOUND);
            for (int index = 0; index < channels.size(); index++)
            {
                CompoundTag channel = channels.getCompound(index);
                if (channel.hasUUID("id"))
                {
                    UUID id = channel.getUUID("id");
                    if (!AfnVariableBatchRequest.NIL_UUID.equals(id))
                    {
                        infiniteRangeChannels.add(id);
                    }
                }
            }
            autoAfnInfiniteRange = tag.getBoolean(TAG_AFN_AUTO_INFINITE_RANGE);
            // The profile is kept only if it decodes and is a waypoint route; anything else loads
            // as null.
            afnRegisteredProfile = tag.contains("afnRegisteredProfile", Tag.TAG_COMPOUND)
                ? NavigationProfileCodec.decode(tag.getCompound("afnRegisteredProfile"))
                    .definition().filter(NavigationProfileDefinition::isWaypointRoute).orElse(null)
                : null;
            // For example, a tag with two channel ids and no "afnRegisteredProfile" sets this
            // flag, and the next server tick sends disabling requests for both ids.
            afnLegacyCleanupPending = afnRegisteredProfile == null && !infiniteRangeChannels.isEmpty();
            // The authorizer is read only while auto mode is on; otherwise it is NIL.
            afnAutoAuthorizer = autoAfnInfiniteRange && tag.hasUUID(TAG_AFN_AUTO_AUTHORIZER)
                ? tag.getUUID(TAG_AFN_AUTO_AUTHORIZER)
                : AfnVariableBatchRequest.NIL_UUID;
            nextAutomaticAfnAttempt = Long.MIN_VALUE;
            afnAutoAuthorizerOffline = false;
        }
        // Taken from the loaded state, so a load does not look like an enable rising edge to
        // reconcileAutomaticEnableState.
        lastEffectiveEnabled = isEffectivelyEnabled();
        if (!sync)
        {
            // The checkpoint is only loaded here. Matching it against the profile waits for
            // restoreCompletionAfterLoad, which runs once the slot snapshot exists.
            completionCheckpoint = NavigationCompletionCheckpoint.fromTag(
                tag.getCompound("navigationCompletion"));
            restoreCompletionPending = completionCheckpoint != null;
            resumeHoldingAfterLoad = false;
        }
    }

    /**
     * Treats the NIL id as missing and replaces it with a random id; any other value is returned
     * unchanged.
     */
    private static UUID nonZeroOrRandom(UUID value)
    {
        return AfnVariableBatchRequest.NIL_UUID.equals(value) ? UUID.randomUUID() : value;
    }

    /**
     * Maps any NIL-equal value to the shared NIL constant and returns other ids unchanged.
     */
    private static UUID nonZeroOrNil(UUID value)
    {
        return AfnVariableBatchRequest.NIL_UUID.equals(value)
            ? AfnVariableBatchRequest.NIL_UUID
            : value;
    }

    @Override
    public void tick()
    {
        super.tick();
        // All task, AFN and output logic runs only on the server.
        if (level != null && !level.isClientSide)
        {
            // Legacy cleanup is retried every tick until clearLegacyAfnRegistrations succeeds.
            if (afnLegacyCleanupPending)
            {
                clearLegacyAfnRegistrations();
            }
            // Clearing a registration left over from a changed profile changes what the editor
            // shows, so the revision advances only when a clear actually happened.
            if (reconcileAutomaticAfnInfiniteRange())
            {
                advanceConfigRevision();
            }
            tickAutomaticAfnRegistration();
            refreshControlNetworkSnapshot();
            reconcileAutomaticEnableState();
            // These two are cleared before the task step, so only samples and publications made
            // during this tick count for redstone output and liveDisplayIdentity.
            redstoneProgressAvailable = false;
            displayPublication = null;
            // The task runs before completion progress is refreshed.
            tickNavigationTask();
            refreshCompletedProgress();
            tickRedstoneOutput();
            // Non-immediate: repeated changes in the same context are throttled to
            // GOGGLE_SYNC_INTERVAL_TICKS.
            refreshGoggleTelemetry(false);
            refreshVisualState();
            if (pathDisplayEnabled)
            {
                // Path display observation runs after the task step, so it sees this tick's
                // display publication.
                PlatformHooks.observeNavigationPathDisplay(this);
            }
        }
    }

    /**
	 * Whether the optional path display is enabled. Off by default.
	 */
	public boolean isPathDisplayEnabled()
	{
		return pathDisplayEnabled;
	}

	/** Sets the display preference and marks the terminal changed. */
	public void setPathDisplayEnabled(boolean enabled)
	{
		// Calls off the server main thread are ignored without an error.
		if (!isServerMainThread())
		{
			return;
		}
		// The terminal is marked changed only when the value actually flips.
		if (pathDisplayEnabled != enabled)
		{
			pathDisplayEnabled = enabled;
			setChanged();
		}
	}

	/**
	 * Returns the active lease identity while a fresh and live display
	 * publication exists for a running or holding task, otherwise null.
	 */
	@Nullable
	public NavigationLeaseIdentity liveDisplayIdentity(long nowNanos)
	{
		DisplayPublication publication = displayPublication;
		// displayPublication is nulled at the start of every tick and after any lease release, so
		// a stale publication cannot pass.
		if (publication == null || activeIdentity == null || isRemoved()
			|| !(level instanceof ServerLevel server))
		{
			return null;
		}
		boolean runningOrHolding = taskSnapshot.phase() == NavigationTaskPhase.RUNNING
			|| taskSnapshot.phase() == NavigationTaskPhase.HOLDING;
		// Besides the phase, it requires a vehicle sample no older than 750 ms, a loaded chunk at
		// the computer (checked before getBlockEntity), the very same computer instance, and the
		// computer's confirmation that this lease token and command revision are still its live
		// publication.
		return runningOrHolding
			&& publication.vehicle().isFreshAt(nowNanos, VEHICLE_STATE_MAX_AGE_NANOS)
			&& server.hasChunkAt(publication.computer().getBlockPos())
			&& server.getBlockEntity(publication.computer().getBlockPos()) == publication.computer()
			&& publication.computer().isNavigationDisplayPublicationLive(
			activeLeaseToken, publication.commandRevision(), nowNanos)
			? activeIdentity
			: null;
	}

    /**
     * referenced is true when the route uses the channel name. authenticationReady is true when
     * either frequency half is authenticated or a single board owner can be found.
     */
    public record AfnChannelView(UUID id,String name,NavigationProfileDefinition.AfnValueKind valueKind,boolean referenced,
            boolean infiniteRange,boolean authenticationReady){}
    /**
     * Immutable view that editors read and then quote configRevision from on their next write.
     */
    public record EditorSnapshot(long configRevision,boolean defaultEnabled,boolean effectiveEnabled,
            boolean autoAfnInfiniteRange,NavigationProfileSlotSnapshot.Status profileStatus,
            NavigationTaskPhase taskPhase,NavigationTaskBlockReason blockReason,String taskDetail,
            boolean afnInstalled,boolean afnOperational,AfnVariableRemoteStatus remoteStatus,
            String remoteDetail,List<AfnChannelView> afnChannels,NavigationAttitudeStatus attitudeStatus){
        /**
         * The channel list is copied, and a null remote detail becomes an empty string.
         */
        public EditorSnapshot{afnChannels=List.copyOf(afnChannels);
            remoteDetail=remoteDetail==null?"":remoteDetail;}
    }
    /**
     * Returns null unless liveDisplayIdentity passes. A direct fly-to publication is captured with
     * waypoint index 0 through NavigationTrajectoryCapture; a route publication is captured by the
     * follower with its own display settings.
     */
    @Nullable public NavigationTrajectoryInput captureDisplayTrajectory(long displayRevision,long nowNanos){
        NavigationLeaseIdentity identity=liveDisplayIdentity(nowNanos); if(identity==null)return null;
        DisplayPublication publication=displayPublication;
        NavigationVehicleStateSnapshot vehicle=publication.vehicle();boolean legacy=publication.legacy()!=null;
        NavigationTrajectoryInput.Identity previewIdentity=new NavigationTrajectoryInput.Identity(
                identity.taskId(),identity.planningSession(),displayRevision,identity.dimensionId(),
                legacy?0:routeFollower.waypointIndex(),vehicle.sampledNanos(),vehicle.physicsTimeSeconds());
        return legacy?NavigationTrajectoryCapture.directFlyTo(previewIdentity,publication.legacy(),vehicle):
                routeFollower.captureTrajectory(previewIdentity,vehicle,routeFollower.trajectoryDisplaySettings());
    }
    /**
     * Reports the follower's waypoint only while this tick published a route (legacy is null), and
     * 0 otherwise.
     */
    public int displayWaypointIndex(){return displayPublication!=null&&displayPublication.legacy()==null?
            routeFollower.waypointIndex():0;}
    /**
     * Returns a copy, so callers cannot change the stored target.
     */
    @Nullable public Vector3d getVisualTargetWorld(){
        return clientVisualWorking&&visualTargetWorld!=null?new Vector3d(visualTargetWorld):null;}

    // Updates the block state animation and syncs the visual target to clients, throttled to every 4 ticks.
    private void refreshVisualState(){
        if(level==null||level.isClientSide)return;
        boolean enabled=isEffectivelyEnabled();
        boolean working=NavigationTerminalVisuals.working(enabled,taskSnapshot.phase());
        long now=level.getGameTime();
        // On the tick that working turns on, the start time is recorded, so the animation frame
        // counts from 0.
        if(working&&!lastVisualWorking)visualStartedAt=now;
        if(!working)visualTargetWorld=null;
        int frame=working?NavigationTerminalVisuals.frame(now-visualStartedAt):0;
        // The progress level comes from the telemetry percent, and NavigationTerminalVisuals maps
        // it with the phase and enablement.
        int progress=NavigationTerminalVisuals.progress(isEffectivelyEnabled(),
                taskSnapshot.phase(),captureGoggleTelemetry().percent());
        BlockState state=getBlockState();
        // The block state is written only when the block has these properties and one of frame,
        // progress or enabled differs, which avoids a block update every tick.
        if(state.hasProperty(NavigationTerminalBlock.ANIMATION_FRAME)&&
                (state.getValue(NavigationTerminalBlock.ANIMATION_FRAME)!=frame||
                        state.getValue(NavigationTerminalBlock.PROGRESS)!=progress||
                        state.getValue(NavigationTerminalBlock.ENABLED)!=enabled))
            level.setBlock(worldPosition,state.setValue(NavigationTerminalBlock.ANIMATION_FRAME,frame)
                    .setValue(NavigationTerminalBlock.PROGRESS,progress)
                    .setValue(NavigationTerminalBlock.ENABLED,enabled),Block.UPDATE_CLIENTS);
        // A change in working always syncs; a target change syncs at most every 4 ticks. For
        // example, targets changing at ticks 100, 101, 103 and 104 sync at 100 and then 104.
        boolean changed=!Objects.equals(lastSyncedVisualTarget,visualTargetWorld);
        if(working!=lastVisualWorking||(changed&&
                (lastVisualSyncGameTime==Long.MIN_VALUE||now-lastVisualSyncGameTime>=4L))){
            lastSyncedVisualTarget=visualTargetWorld==null?null:new Vector3d(visualTargetWorld);
            lastVisualSyncGameTime=now; sendData();
        }
        lastVisualWorking=working;
    }

    /**
     * Feeds both the redstone flags and the goggle sampler from one route follower output.
     */
    private void sampleRouteGoggleProgress(NavigationRouteFollower.Output output) {
        redstoneProgressAvailable=true;redstoneRouteComplete=output.routeComplete();
        if(routeFollower!=null&&level!=null){
            NavigationRouteFollower.FlightEvents events=routeFollower.flightEvents();
            NavigationComputer computer=linkedComputer();
            // Takeoff, approach and landing events go to redstone, with a flag saying whether the
            // linked computer has fixed-wing settings.
            redstoneOutput.events(level.getGameTime(),computer!=null&&
                            computer.getFixedWingNavigationSettings()!=null,events.takeoffComplete(),
                    events.approachStarted(),events.landed());
        }
        // In an orbit, progress measures circle error instead of waypoint distance and counts as
        // reached once the craft is no longer entering the circle; the orbit phase is also sampled
        // separately.
        NavigationRouteFollower.OrbitTelemetry orbit=routeFollower==null?null:routeFollower.orbitTelemetry();
        goggleProgress.sample(output.waypointIndex(),
                orbit==null?output.distanceToWaypoint():orbit.circleError(),
                orbit==null?output.positionReached():!orbit.entering());
        if(orbit!=null)
            goggleProgress.sampleOrbitPhase(output.waypointIndex(),orbit.entering());
    }

    private void tickRedstoneOutput(){
        // Only a server level can drive redstone output.
        if(!(level instanceof ServerLevel server))return;
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();
        NavigationComputer computer=linkedComputer();
        boolean wing=computer!=null&&computer.getFixedWingNavigationSettings()!=null;
        NavigationGoggleTelemetry telemetry=captureGoggleTelemetry();
        boolean executing=taskSnapshot.phase()==NavigationTaskPhase.RUNNING||
                taskSnapshot.phase()==NavigationTaskPhase.HOLDING||
                taskSnapshot.phase()==NavigationTaskPhase.COMPLETED;
        // Outside RUNNING, HOLDING and COMPLETED, or without a valid profile, the outputs are
        // reset instead of ticked.
        if(!executing||!slot.hasValidDefinition()){redstoneOutput.reset();return;}
        // Waypoint progress is only reported when a sample was taken this tick. Route completion
        // counts either as phase COMPLETED or as the follower's last routeComplete flag.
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
        // Runs only after completion and only when the task step did not already produce a sample
        // this tick.
        if(taskSnapshot.phase()!=NavigationTaskPhase.COMPLETED||redstoneProgressAvailable)return;
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();
        NavigationProfileDefinition definition=slot.definition().orElse(null);
        NavigationComputer computer=linkedComputer();
        if(definition==null||computer==null||level==null)return;
        ResourceLocation dimension=definition.isWaypointRoute()?definition.waypointRoute().dimension()
                :definition.target().dimension();
        // The profile's dimension must be the terminal's own dimension, or there is nothing to
        // observe.
        if(!dimension.equals(level.dimension().location()))return;
        NavigationVehicleStateSnapshot vehicle=computer.getNavigationVehicleStateSnapshot();
        // The vehicle sample must be fresh, within the same 750 ms limit, and from this dimension.
        if(!NavigationProgressObservation.fresh(vehicle,level.dimension().location().toString(),
                System.nanoTime(),VEHICLE_STATE_MAX_AGE_NANOS))return;
        try{
            if(definition.isWaypointRoute()){
                // observeOnly is true, so resolution failures return null without blocking or
                // releasing anything.
                NavigationProfileDefinition.WaypointRoute inputs=resolveRouteInputs(
                        definition.waypointRoute(),vehicle,true);
                if(inputs==null)return;
                // Completion is measured against the last path entry of the route.
                int index=inputs.paths().size()-1;
                NavigationProfileDefinition.PathEntry path=inputs.paths().get(index);
                // A final waypoint with a self static variable reference cannot be placed without
                // a follower, so observation is skipped in that case.
                if(routeFollower==null&&Stream.of(path.xReference(),path.yReference(),
                        path.zReference()).flatMap(Optional::stream).anyMatch(
                        NavigationProfileDefinition.SelfStaticVariableReference.class::isInstance))
                    return;
                NavigationProfileDefinition.WaypointRoute resolved=routeFollower==null?inputs:
                        routeFollower.observedRoute(inputs,vehicle);
                NavigationProfileDefinition.Waypoint target=resolved.paths().get(index).waypoint();
                // A fixed-wing route ending in APPROACH_LANDING is judged with a 10-block
                // tolerance instead of the route tolerance.
                boolean fixedWingParking=computer.getFixedWingNavigationSettings()!=null&&
                        definition.waypointRoute().endBehavior()==
                                NavigationProfileDefinition.EndBehavior.APPROACH_LANDING;
                NavigationProgressObservation.route(goggleProgress,index,target,vehicle,
                        fixedWingParking?10.0:ROUTE_CONSTANTS.arrivalPositionTolerance());
            }else NavigationProgressObservation.direct(goggleProgress,definition,vehicle);
            redstoneProgressAvailable=true;
        }catch(RuntimeException ignored){}
    }

    /**
     * Built from enablement, the profile slot, the phase, the selected waypoint index and the
     * accumulated progress.
     */
    private NavigationGoggleTelemetry captureGoggleTelemetry(){
        return NavigationGoggleTelemetry.capture(isEffectivelyEnabled(),getProfileSlotSnapshot(),
                taskSnapshot.phase(),routeSelection.waypointIndex(),goggleProgress);
    }

    private void refreshGoggleTelemetry(boolean immediate) {
        if (level == null || level.isClientSide) return;
        NavigationGoggleTelemetry next = captureGoggleTelemetry();
        goggleTelemetry = next;
        // Skips when nothing changed since the last sync.
        if (next.equals(lastSyncedGoggleTelemetry)) return;
        long now = level.getGameTime();
        // A non-immediate update in the same context is deferred until 5 ticks have passed since
        // the last sync; immediate updates (from publishTaskState) and context changes sync at
        // once.
        if (!immediate && next.sameContext(lastSyncedGoggleTelemetry)
                && lastGoggleSyncGameTime != Long.MIN_VALUE && now - lastGoggleSyncGameTime < GOGGLE_SYNC_INTERVAL_TICKS)
            return;
        lastSyncedGoggleTelemetry = next;
        lastGoggleSyncGameTime = now;
        sendData();
    }

    @Override
    public boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        // Always returns true, so the goggle tooltip is always shown with whatever telemetry was
        // last received.
        goggleTelemetry.appendTooltip(tooltip); return true;
    }

    public NavigationControlNetworkSnapshot getControlNetworkSnapshot(){
        return controlNetworkSnapshot;
    }
    public NavigationTaskSnapshot getTaskSnapshot(){return taskSnapshot;}
    @Override
    public ObservableSchema.Snapshot captureObservations(){
        // The waypoint index is the follower's for a route lease, 0 for a direct fly-to binding,
        // and -1 without a binding. The lease counts as active only while identity and token exist
        // and the slot generation still matches.
        return NavigationTerminalObservations.SCHEMA.sample(NavigationTerminalObservations.capture(
                getTaskSnapshot(),isEffectivelyEnabled(),hasNavigationProfile(),getProfileSlotSnapshot(),
                activeRouteBinding!=null&&routeFollower!=null?routeFollower.waypointIndex()
                        :activeBinding!=null?0:-1,
                activeIdentity!=null&&activeLeaseToken!=null&&boundSlotGeneration==getSlotGeneration()));
    }
    public boolean isDefaultEnabled(){return defaultEnabled;}
    public boolean isEffectivelyEnabled(){
        // Combines the editor preference with the master-switch level through
        // NavigationTerminalEnablement.
        return NavigationTerminalEnablement.effectiveEnabled(defaultEnabled,masterSwitchSignalHigh);
    }
    public long getConfigRevision(){return configRevision;}
    // Pauses when disabled; when enabled, starts, resumes or retries a blocked task (at most once per 20 ticks).
    private void reconcileAutomaticEnableState(){
        // A pending completion restore runs first, so a restored COMPLETED phase is seen before
        // deciding what to start.
        restoreCompletionAfterLoad(getProfileSlotSnapshot());
        // The rising edge is computed before lastEffectiveEnabled is overwritten.
        boolean effectiveEnabled=isEffectivelyEnabled();boolean risingEdge=effectiveEnabled&&!lastEffectiveEnabled;
        lastEffectiveEnabled=effectiveEnabled;
        // While disabled, an active task is paused. Otherwise the resolver is closed, except in
        // COMPLETED, where refreshCompletedProgress still resolves route inputs through it.
        if(!effectiveEnabled){NavigationTaskPhase phase=taskSnapshot.phase();
            if(phase==NavigationTaskPhase.STARTING||phase==NavigationTaskPhase.WAITING_REFERENCE||
                    phase==NavigationTaskPhase.RUNNING||phase==NavigationTaskPhase.HOLDING)requestPause();
            else if(phase!=NavigationTaskPhase.COMPLETED)afnRouteResolver.close();
            return;
        }
        // While auto mode still needs authorization, nothing is started.
        if(waitForAutomaticAfnAuthorization())return;
        NavigationTaskPhase phase=taskSnapshot.phase();
        // READY starts at once, and COMPLETED restarts only on an enable rising edge. PAUSED and
        // PREEMPTED resume.
        if(phase==NavigationTaskPhase.READY||(risingEdge&&phase==NavigationTaskPhase.COMPLETED))requestStart(true);
        else if(phase==NavigationTaskPhase.PAUSED||phase==NavigationTaskPhase.PREEMPTED)requestResume();
        else if(phase==NavigationTaskPhase.BLOCKED&&getProfileSlotSnapshot().hasValidDefinition()&&
                level instanceof ServerLevel serverLevel){
            long gameTime=serverLevel.getGameTime();
            if(gameTime>=nextAutoRetryGameTime){nextAutoRetryGameTime=gameTime+AUTO_RETRY_INTERVAL_TICKS;
                requestStart(true);}
        }
    }
    public EditorSnapshot getEditorSnapshot(){
        // Channel views are built only for a valid waypoint route; other profiles show an empty
        // list.
        NavigationProfileSlotSnapshot slot=getProfileSlotSnapshot();List<AfnChannelView> channels=List.of();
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

    /**
     * Result of an editor write, always carrying a fresh snapshot so the caller can update its
     * revision.
     */
    public record ConfigResult(ConfigResult.Status status, String reason, EditorSnapshot snapshot) {
        public enum Status { APPLIED, STALE, REJECTED, NOT_READY }

        public static ConfigResult applied(EditorSnapshot s) { return new ConfigResult(Status.APPLIED, "applied", s); }
        public static ConfigResult stale(EditorSnapshot s) { return new ConfigResult(Status.STALE, "stale", s); }
        public static ConfigResult rejected(String r, EditorSnapshot s) { return new ConfigResult(Status.REJECTED, r, s); }
        public static ConfigResult notReady(EditorSnapshot s) { return new ConfigResult(Status.NOT_READY, "not_ready", s); }
    }

    /**
     * Checks run in order: server main thread, then revision match, then apply. The revision
     * advances only on a real change, but the result is APPLIED either way.
     */
    public ConfigResult setDefaultEnabled(long expectedConfigRevision, boolean enabled) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) return ConfigResult.stale(getEditorSnapshot());
        if (defaultEnabled != enabled) { defaultEnabled = enabled; advanceConfigRevision(); }
        return ConfigResult.applied(getEditorSnapshot());
    }

    public ConfigResult setAfnAutoInfiniteRange(long expectedConfigRevision, boolean enabled) {
        return setAfnAutoInfiniteRange(expectedConfigRevision, enabled, null);
    }

    /**
     * Disabling clears the authorizer and retry state, and resets the remote state to LOCAL_ONLY
     * only when its detail is one of the two auto-mode waiting strings. It always advances the
     * revision.
     */
    public ConfigResult setAfnAutoInfiniteRange(long expectedConfigRevision, boolean enabled, ServerPlayer player) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) return ConfigResult.stale(getEditorSnapshot());
        if (!enabled) {
            autoAfnInfiniteRange = false;
            afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
            afnAutoAuthorizerOffline = false;
            nextAutomaticAfnAttempt = Long.MIN_VALUE;
            if ("afn_auto_authorization_required".equals(afnRemoteDetail)
                    || "afn_auto_authorizer_offline".equals(afnRemoteDetail)) {
                applyAfnRemoteState(AfnVariableRemoteState.LOCAL_ONLY);
            }
            advanceConfigRevision();
            return ConfigResult.applied(getEditorSnapshot());
        }
        return enableAutomaticAfnInfiniteRange(player);
    }

    /**
     * The given player becomes the authorizer, if one is given. An immediate selection attempt is
     * made, and the first automatic retry is scheduled 100 ticks later.
     */
    private ConfigResult enableAutomaticAfnInfiniteRange(ServerPlayer player) {
        autoAfnInfiniteRange = true;
        if (player != null) {
            afnAutoAuthorizer = player.getUUID();
        }
        afnAutoAuthorizerOffline = false;
        nextAutomaticAfnAttempt = level == null ? Long.MIN_VALUE : level.getGameTime() + 100L;
        requestAutomaticAfnSelection(player);
        advanceConfigRevision();
        return ConfigResult.applied(getEditorSnapshot());
    }

    /**
     * Only referenced channels that are SDK-authenticated are selected; with none selected nothing
     * is registered. The policy registers the channels that are available through
     * applyAfnSdkSelection.
     */
    private void requestAutomaticAfnSelection(ServerPlayer player) {
        NavigationProfileDefinition profile = getProfileSlotSnapshot().definition().orElse(null);
        Set<UUID> desired = NavigationTerminalAfnAutoEnablePolicy.selectSdkAuthenticatedReferencedChannels(profile);
        if (desired.isEmpty()) {
            return;
        }
        NavigationTerminalAfnAutoEnablePolicy.registerAvailableChannels(
                desired,
                infiniteRangeChannels,
                selected -> applyAfnSdkSelection(player, selected)
        );
        // If authorization is no longer required, the remote state falls back to LOCAL_ONLY.
        if (!waitForAutomaticAfnAuthorization()) {
            applyAfnRemoteState(AfnVariableRemoteState.LOCAL_ONLY);
        }
    }

    @Override
    protected void onProfileSlotInteraction(ServerPlayer player) {
        // The interaction is ignored off the main thread, for spectators or dead players, for a
        // player in another level, or if this block entity is no longer the one at its position.
        if (!isServerMainThread() || player.isSpectator() || !player.isAlive()
                || player.level() != level || level.getBlockEntity(getBlockPos()) != this) {
            return;
        }
        observeProfileSlot();
        if (autoAfnInfiniteRange) {
            // In auto mode, the first interacting player becomes the authorizer when none is set,
            // and a registration attempt follows at once.
            if (AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer)) {
                afnAutoAuthorizer = player.getUUID();
                advanceConfigRevision();
            }
            tickAutomaticAfnRegistration();
        }
    }

    private void tickAutomaticAfnRegistration() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Recovery is needed while auto mode's policy still requires authorization, or while the
        // remote side reported an anchor mismatch.
        boolean needsRecovery = autoAfnInfiniteRange && (
                NavigationTerminalAfnAutoEnablePolicy.requiresAuthorization(
                        true,
                        getProfileSlotSnapshot().definition().orElse(null),
                        afnRegisteredProfile,
                        infiniteRangeChannels) || "afn_registration_anchor_mismatch".equals(afnRemoteDetail));
        if (!needsRecovery) {
            return;
        }
        long now = level.getGameTime();
        if (now < nextAutomaticAfnAttempt) {
            return;
        }
        // The next attempt time is set before the authorizer checks, so an unknown or offline
        // authorizer is polled only every 100 ticks.
        nextAutomaticAfnAttempt = now + 100L;
        if (AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer)) {
            return;
        }
        // The authorizer must be online, alive and not spectating; otherwise the offline flag
        // decides which detail string the wait shows.
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(afnAutoAuthorizer);
        afnAutoAuthorizerOffline = player == null;
        if (player == null || player.isSpectator() || !player.isAlive()) {
            return;
        }
        Set<UUID> before = Set.copyOf(infiniteRangeChannels);
        NavigationProfileDefinition registeredBefore = afnRegisteredProfile;
        requestAutomaticAfnSelection(player);
        // The revision advances only when the attempt actually changed the channel set or the
        // registered profile.
        if (!before.equals(infiniteRangeChannels)
                || !Objects.equals(registeredBefore, afnRegisteredProfile)) {
            advanceConfigRevision();
        }
    }

    public ConfigResult setAfnInfiniteRange(long expectedConfigRevision, UUID channelId, boolean enabled) {
        return setAfnInfiniteRange(expectedConfigRevision, channelId, enabled, null);
    }

    /**
     * In auto mode it rejects; the channel must belong to the current valid route. Enabling
     * requires an SDK-authenticated frequency half, while disabling does not.
     */
    public ConfigResult setAfnInfiniteRange(
            long expectedConfigRevision, UUID channelId, boolean enabled, ServerPlayer player) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) return ConfigResult.stale(getEditorSnapshot());
        if (autoAfnInfiniteRange) return ConfigResult.rejected("afn_auto_mode_enabled", getEditorSnapshot());
        NavigationProfileDefinition.AfnChannel channel = findCurrentAfnChannel(channelId);
        if (channel == null) return ConfigResult.rejected("afn_channel_not_found", getEditorSnapshot());
        if (enabled && !sdkAuthenticated(channel)) return ConfigResult.rejected("afn_channel_requires_recapture_or_authentication", getEditorSnapshot());
        // The desired set is a copy, so a failed registration leaves infiniteRangeChannels
        // untouched.
        Set<UUID> desired = new HashSet<>(infiniteRangeChannels);
        if (enabled) desired.add(channelId);
        else desired.remove(channelId);
        if (!applyAfnSdkSelection(player, desired)) {
            return ConfigResult.rejected("afn_long_signal_authorization_failed", getEditorSnapshot());
        }
        advanceConfigRevision();
        return ConfigResult.applied(getEditorSnapshot());
    }

    /**
     * True if either half of the channel's frequency pair is authenticated.
     */
    private static boolean sdkAuthenticated(NavigationProfileDefinition.AfnChannel channel) {
        return channel.frequency().first().authenticated() || channel.frequency().second().authenticated();
    }

    /**
     * Lists every route channel with a stack snapshot on either frequency half, and marks it
     * enabled if its configuration id is in the given set. Channels without snapshots are omitted,
     * and the owner generation sent is always NIL.
     */
    private AfnVariableBatchRequest sdkRequest(NavigationProfileDefinition profile, Set<UUID> enabled) {
        ArrayList<AfnVariableChannelRequest> requests = new ArrayList<>();
        if (profile != null) {
            for (NavigationProfileDefinition.AfnChannel channel : profile.waypointRoute().afnChannels()) {
                if (!channel.frequency().first().hasStackSnapshot()
                        && !channel.frequency().second().hasStackSnapshot()) {
                    continue;
                }
                UUID id = NavigationAfnRouteResolver.channelConfigurationId(channel);
                requests.add(new AfnVariableChannelRequest(channel.name(), id, channel.frequency(), enabled.contains(id)));
            }
        }
        return new AfnVariableBatchRequest(afnRemoteDeviceId, AfnVariableBatchRequest.NIL_UUID, requests);
    }

    /**
     * Order: finish legacy cleanup, clear a registration that belongs to another profile, then
     * configure the new selection. A failed clear or configure continues only when a player is
     * given, the desired set is non-empty and the resolver asks for a new device identity; then
     * the identity is renewed and configuration is tried once more.
     */
    private boolean applyAfnSdkSelection(ServerPlayer player, Set<UUID> desired) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        if (afnLegacyCleanupPending && !clearLegacyAfnRegistrations()) {
            return false;
        }
        NavigationProfileDefinition profile = getProfileSlotSnapshot().definition()
                .filter(NavigationProfileDefinition::isWaypointRoute)
                .orElse(null);
        if (afnRegisteredProfile != null && !afnRegisteredProfile.equals(profile)
                && !clearAfnSdkRegistration(player)) {
            if (player == null || desired.isEmpty() || !afnRouteResolver.requiresNewDeviceIdentity()) {
                return false;
            }
            renewCopiedAfnDeviceIdentity();
        }
        if (profile == null) {
            // Without a waypoint-route profile, only an empty selection can succeed.
            return desired.isEmpty();
        }
        if (!afnRouteResolver.configureLongSignal(
                player, serverLevel, getBlockPos(), sdkRequest(profile, desired))) {
            if (player == null || desired.isEmpty() || !afnRouteResolver.requiresNewDeviceIdentity()) {
                return false;
            }
            renewCopiedAfnDeviceIdentity();
            if (!afnRouteResolver.configureLongSignal(
                    player, serverLevel, getBlockPos(), sdkRequest(profile, desired))) {
                return false;
            }
        }
        // State is committed only after the remote configuration succeeded.
        infiniteRangeChannels.clear();
        infiniteRangeChannels.addAll(desired);
        // The registered profile is null when nothing is enabled, so an empty selection leaves
        // nothing to clear later.
        afnRegisteredProfile = desired.isEmpty() ? null : profile;
        // The owner generation is reset so the next remote report sets it afresh.
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
        return true;
    }

    // Drops the current device identity and all registrations tied to it, e.g. after the block was copied.
    private void renewCopiedAfnDeviceIdentity() {
        afnRouteResolver.close();
        afnRemoteDeviceId = UUID.randomUUID();
        infiniteRangeChannels.clear();
        afnRegisteredProfile = null;
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
    }

    /**
     * True only for this terminal's current device id.
     */
    public boolean ownsAfnDeviceIdentity(UUID identity) {
        return afnRemoteDeviceId.equals(identity);
    }

    // Disables every previously registered channel by id, using empty frequency addresses.
    private boolean clearLegacyAfnRegistrations() {
        if (!afnLegacyCleanupPending) {
            return true;
        }
        if (level instanceof ServerLevel serverLevel) {
            AfnFrequencyAddress empty = AfnFrequencyAddress.fromStacks(ItemStack.EMPTY, ItemStack.EMPTY);
            ArrayList<AfnVariableChannelRequest> requests = new ArrayList<>();
            int index = 0;
            for (UUID id : infiniteRangeChannels) {
                requests.add(new AfnVariableChannelRequest("legacy" + index++, id, empty, false));
            }
            if (!afnRouteResolver.configureLongSignal(
                    null,
                    serverLevel,
                    getBlockPos(),
                    new AfnVariableBatchRequest(afnRemoteDeviceId, AfnVariableBatchRequest.NIL_UUID, requests))) {
                return false;
            }
            infiniteRangeChannels.clear();
            afnLegacyCleanupPending = false;
            afnRouteResolver.close();
            advanceConfigRevision();
            return true;
        }
        return false;
    }

    /**
     * Clears with no player.
     */
    private boolean clearAfnSdkRegistration() {
        return clearAfnSdkRegistration(null);
    }

    /**
     * Disables every channel of the registered profile by sending its request with an empty
     * enabled set. Returns true at once when nothing is registered.
     */
    private boolean clearAfnSdkRegistration(ServerPlayer player) {
        if (afnLegacyCleanupPending && !clearLegacyAfnRegistrations()) {
            return false;
        }
        if (afnRegisteredProfile == null) {
            return true;
        }
        if (level instanceof ServerLevel serverLevel) {
            if (!afnRouteResolver.configureLongSignal(
                    player,
                    serverLevel,
                    getBlockPos(),
                    sdkRequest(afnRegisteredProfile, Set.of()))) {
                return false;
            }
            afnRegisteredProfile = null;
            infiniteRangeChannels.clear();
            afnRouteResolver.close();
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Returns true while auto mode still needs authorization and publishes REGISTRATION_FAILED
     * with the matching detail. The task is blocked again only when its phase, reason or detail
     * differ, so waiting does not bump the task revision every tick.
     */
    private boolean waitForAutomaticAfnAuthorization() {
        NavigationProfileDefinition profile = getProfileSlotSnapshot().definition().orElse(null);
        if (!NavigationTerminalAfnAutoEnablePolicy.requiresAuthorization(
                autoAfnInfiniteRange, profile, afnRegisteredProfile, infiniteRangeChannels)) {
            return false;
        }
        String detail = afnAutoAuthorizerOffline
                ? "afn_auto_authorizer_offline"
                : "afn_auto_authorization_required";
        applyAfnRemoteState(new AfnVariableRemoteState(
                AfnVariableRemoteStatus.REGISTRATION_FAILED,
                AfnVariableBatchRequest.NIL_UUID,
                false,
                detail));
        if (taskSnapshot.phase() != NavigationTaskPhase.BLOCKED
                || taskSnapshot.blockReason() != NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE
                || !detail.equals(taskSnapshot.detail())) {
            blockAndRelease(NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE, detail);
        }
        return true;
    }

    /**
     * Returns true only when a registration for a profile other than the slot's was cleared; the
     * remote detail then asks for long-signal reauthorization.
     */
    private boolean reconcileAutomaticAfnInfiniteRange() {
        NavigationProfileDefinition profile = getProfileSlotSnapshot().definition().orElse(null);
        if (afnRegisteredProfile != null && !afnRegisteredProfile.equals(profile)) {
            if (!clearAfnSdkRegistration()) {
                return false;
            }
            afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
            afnRemoteDetail = "profile_changed_reauthorize_long_signal";
            return true;
        }
        return false;
    }

    /**
     * Throws at Long.MAX_VALUE instead of wrapping; each increment is saved and synced at once.
     */
    private void advanceConfigRevision() {
        if (configRevision == Long.MAX_VALUE) throw new IllegalStateException("navigation terminal config revision exhausted");
        configRevision++;
        setChanged();
        sendData();
    }

    /**
     * True only inside a server level and on that server's own thread.
     */
    private boolean isServerMainThread() { return level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread(); }

    @Nullable
    private NavigationProfileDefinition.AfnChannel findCurrentAfnChannel(UUID channelId) {
        // Matches on the derived configuration id, not on the channel name.
        for (NavigationProfileDefinition.AfnChannel channel : currentAfnChannels()) {
            if (NavigationAfnRouteResolver.channelConfigurationId(channel).equals(channelId)) return channel;
        }
        return null;
    }

    private List<NavigationProfileDefinition.AfnChannel> currentAfnChannels() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        // Invalid slots and non-route profiles have no AFN channels.
        if (!slot.hasValidDefinition()) return List.of();
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        return definition.isWaypointRoute() ? definition.waypointRoute().afnChannels() : List.of();
    }

    /**
     * When both frequency halves name a board owner and the owners differ, the result is empty.
     * Otherwise the first half's owner is preferred and the second's is used if only it exists.
     */
    private static Optional<UUID> authenticationOwner(NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        if (first.isPresent() && second.isPresent() && !first.orElseThrow().equals(second.orElseThrow())) {
            return Optional.empty();
        }
        return first.isPresent() ? first : second;
    }

    /**
     * True exactly when both halves name owners that differ, the case in which authenticationOwner
     * returns empty.
     */
    private static boolean authenticationOwnerMismatch(NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        return first.isPresent() && second.isPresent() && !first.orElseThrow().equals(second.orElseThrow());
    }

    private static Set<String> referencedAfnChannelNames(NavigationProfileDefinition.WaypointRoute route) {
        // Immutable copy of the route's referenced channel names.
        return Set.copyOf(route.referencedAfnChannelNames());
    }

    /**
     * The path index is clamped to the last path. Without a route binding only the mode is
     * reported, with controller 0.
     */
    private NavigationAttitudeStatus attitudeStatus() {
        NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
        if (definition == null || !definition.isWaypointRoute()) return NavigationAttitudeStatus.EMPTY;
        List<NavigationProfileDefinition.PathEntry> paths = definition.waypointRoute().paths();
        int index = routeFollower == null ? 0 : Math.min(routeFollower.waypointIndex(), paths.size() - 1);
        NavigationProfileDefinition.AttitudeControl mode = paths.get(index).attitudeControl();
        if (activeRouteBinding == null) return new NavigationAttitudeStatus(mode.serializedName(), 0, List.of());
        // With FOLLOW_FLIGHT_TERMINAL the flight controller is primary; otherwise the angular
        // velocity controller is. Non-altitude suppressors and the other controller are listed as
        // suppressed. For example, flight controller 3, angular controller 5 and suppressors
        // altitude 2 and attitude 4 give primary 3 and suppressed [4, 5].
        boolean follow = mode == NavigationProfileDefinition.AttitudeControl.FOLLOW_FLIGHT_TERMINAL;
        NavigationRouteBinding.Controller primary = follow ? activeRouteBinding.flightController() : activeRouteBinding.angularVelocityController();
        ArrayList<Integer> suppressed = new ArrayList<>();
        for (NavigationRouteBinding.Controller c : activeRouteBinding.suppressors()) {
            if (c.kind() != NavigationControllerKind.ALTITUDE_HOLD) suppressed.add(c.index());
        }
        NavigationRouteBinding.Controller other = follow ? activeRouteBinding.angularVelocityController() : activeRouteBinding.flightController();
        if (other != null) suppressed.add(other.index());
        return new NavigationAttitudeStatus(mode.serializedName(), primary == null ? 0 : primary.index(), suppressed);
    }

    /**
     * Inputs checked by resolveExecutionContext and shared by one start or run step.
     */
    private record ExecutionContext(
            NavigationProfileDefinition definition,
            NavigationControlNetworkSnapshot network,
            NavigationComputer computer,
            NavigationVehicleStateSnapshot vehicle) {
    }

    /**
     * Quotes the current snapshot's own revision, generation and fingerprint, so the staleness
     * check passes unless the snapshot is replaced between the two reads.
     */
    public NavigationTaskActionResult requestAction(NavigationTaskAction action) {
        NavigationTaskSnapshot current = taskSnapshot;
        return requestAction(
                action,
                current.revision(),
                current.slotGeneration(),
                current.profileFingerprint());
    }

    public NavigationTaskActionResult requestAction(
            NavigationTaskAction action,
            long expectedTaskRevision,
            long expectedSlotGeneration,
            @Nullable NavigationProfileFingerprint expectedFingerprint) {
        Objects.requireNonNull(action, "action");
        NavigationTaskSnapshot current = taskSnapshot;
        // Calls off the server thread get INVALID_TRANSITION together with the current snapshot.
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()) {
            return new NavigationTaskActionResult(NavigationTaskActionResult.Status.INVALID_TRANSITION, current);
        }
        // Any mismatch in task revision, slot generation or fingerprint means the caller acted on
        // an outdated view.
        if (current.revision() != expectedTaskRevision ||
                current.slotGeneration() != expectedSlotGeneration ||
                !Objects.equals(current.profileFingerprint(), expectedFingerprint)) {
            return new NavigationTaskActionResult(NavigationTaskActionResult.Status.STALE_VIEW, current);
        }
        boolean accepted = switch (action) {
            case START -> requestStart();
            case PAUSE -> requestPause();
            case RESUME -> requestResume();
            // CANCEL is always accepted: it releases the lease, drops the profile binding and
            // republishes the idle state for the current slot.
            case CANCEL -> {
                releaseActiveLease();
                clearProfileBinding();
                publishIdleState(getProfileSlotSnapshot(), "cancelled");
                yield true;
            }
        };
        // The result carries the snapshot as it is after the action.
        return new NavigationTaskActionResult(
                accepted ? NavigationTaskActionResult.Status.ACCEPTED : NavigationTaskActionResult.Status.INVALID_TRANSITION,
                taskSnapshot);
    }

    private boolean requestStart() {
        return requestStart(false);
    }

    /**
     * Allowed only from READY, COMPLETED or BLOCKED. An invalid profile or unsupported schema
     * publishes the idle state and refuses, and an AFN authorization wait also refuses.
     */
    private boolean requestStart(boolean automatic) {
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.READY && phase != NavigationTaskPhase.COMPLETED &&
                phase != NavigationTaskPhase.BLOCKED) {
            return false;
        }
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!slot.hasValidDefinition()) {
            publishIdleState(slot, "start_without_valid_profile");
            return false;
        }
        NavigationTaskBlockReason schemaReason = NavigationTerminalProfileCompatibility.blockReason(
                slot.definition().orElseThrow());
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            publishIdleState(slot, "start_unsupported_profile_schema");
            return false;
        }
        if (waitForAutomaticAfnAuthorization()) {
            return false;
        }
        releaseActiveLease();
        // For example, an automatic start after a load whose checkpoint matches the slot and whose
        // end behavior keeps control sets this flag, selects the last waypoint and keeps the
        // checkpoint. A manual start drops the checkpoint instead.
        resumeHoldingAfterLoad = automatic &&
                completionCheckpoint != null &&
                completionCheckpoint.matches(slot) &&
                !completionCheckpoint.endBehavior().releasesControl();
        if (resumeHoldingAfterLoad) {
            routeSelection.acknowledge(slot.definition().orElseThrow().waypointRoute().paths().size() - 1);
        } else {
            completionCheckpoint = null;
        }
        setChanged();
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        goggleProgress.reset();
        // An automatic retry from BLOCKED keeps the follower and the orbit checkpoint only if the
        // profile binding still matches and no route selection is pending; every other start
        // rebuilds the follower.
        boolean orbitRetry = automatic &&
                phase == NavigationTaskPhase.BLOCKED &&
                orbitResume != null &&
                routeFollower != null &&
                profileBindingMatches(slot) &&
                !routeSelection.pending();
        if (!orbitRetry) {
            routeFollower = null;
            orbitResume = null;
        }
        lastOrbitPublication = null;
        landingResume = null;
        lastRoutePublication = null;
        // Restarting after completion goes back to the first selection, unless a redstone pulse
        // already picked a waypoint.
        if (phase == NavigationTaskPhase.COMPLETED && !routeSelection.pending()) {
            routeSelection.reset();
        }
        boundSlotGeneration = slot.slotGeneration();
        boundFingerprint = slot.fingerprint().orElseThrow();
        // The topology epoch and command revision are reset; startTask sets them when the lease is
        // acquired.
        boundTopologyEpoch = -1L;
        nextCommandRevision = -1L;
        arrivalDwellTicks = 0;
        // Publishes STARTING with a new random task id. The lease is acquired on the next tick by
        // startTask.
        publishTaskState(
                NavigationTaskPhase.STARTING,
                NavigationTaskBlockReason.NONE,
                "starting",
                boundFingerprint,
                UUID.randomUUID(),
                -1L);
        return true;
    }

    private boolean requestPause() {
        // Resume checkpoints are dropped even when the pause is refused.
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.STARTING && phase != NavigationTaskPhase.WAITING_REFERENCE &&
                phase != NavigationTaskPhase.RUNNING && phase != NavigationTaskPhase.HOLDING) {
            return false;
        }
        UUID taskId = taskSnapshot.taskId();
        // The reference wait is saved and restored around releaseActiveLease, which always nulls
        // it, so a paused wait can still be validated on resume.
        ReferenceWait waiting = referenceWait;
        releaseActiveLease();
        referenceWait = waiting;
        publishTaskState(
                NavigationTaskPhase.PAUSED,
                NavigationTaskBlockReason.NONE,
                "paused",
                boundFingerprint,
                taskId,
                -1L);
        return true;
    }

    /**
     * Resuming requires a matching profile binding; otherwise the task falls back to idle.
     */
    private boolean requestResume() {
        NavigationTaskPhase phase = taskSnapshot.phase();
        if (phase != NavigationTaskPhase.PAUSED && phase != NavigationTaskPhase.PREEMPTED) {
            return false;
        }
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!profileBindingMatches(slot)) {
            releaseActiveLease();
            clearProfileBinding();
            publishIdleState(slot, "resume_profile_changed");
            return false;
        }
        ReferenceWait waiting = referenceWait;
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        referenceWait = waiting;
        publishTaskState(
                NavigationTaskPhase.STARTING,
                NavigationTaskBlockReason.NONE,
                "resuming",
                boundFingerprint,
                waiting == null ? UUID.randomUUID() : taskId,
                -1L);
        return true;
    }

    private void tickNavigationTask() {
        // Only the STARTING, WAITING_REFERENCE, RUNNING and HOLDING phases do work; others are
        // left unchanged.
        switch (taskSnapshot.phase()) {
            case STARTING, WAITING_REFERENCE -> startTask();
            case RUNNING, HOLDING -> runTask();
            default -> {
            }
        }
    }

    /**
     * Waypoint routes go to startRouteTask. What remains is a direct fly-to, which fixed-wing
     * computers refuse.
     */
    private void startTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) {
            return;
        }
        if (isExecutableWaypointRoute(context.definition())) {
            startRouteTask(context);
            return;
        }
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "fixed_wing_requires_waypoint_route");
            return;
        }
        // Resolves which controllers and domains the plan needs; a local authority conflict is
        // reported apart from missing ports.
        NavigationPlanRequirements.Result requirements = NavigationPlanRequirements.resolve(
                context.network(),
                context.definition().directFlyTo().requestAttitudeHold());
        if (!requirements.ready()) {
            NavigationTaskBlockReason reason = requirements.status() == NavigationPlanRequirements.Status.LOCAL_AUTHORITY_CONFLICT
                    ? NavigationTaskBlockReason.AUTHORITY_CONFLICT
                    : NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            blockAndRelease(reason, requirements.reason());
            return;
        }
        UUID taskId = taskSnapshot.taskId();
        // A lease identity needs a task id, a vehicle structure id and a dimension.
        if (taskId == null || context.vehicle().structureId() == null || context.network().dimensionId() == null) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE, "missing_task_or_vehicle_identity");
            return;
        }
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(),
                context.vehicle().structureId(),
                worldPosition.asLong(),
                taskId);
        NavigationPlanBinding binding = requirements.binding();
        NavigationDirectFlyToPlanner.Output output;
        // Planner exceptions block the task with INVALID_PROFILE and the exception message.
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        // The first bundle is published at revision 0 together with the lease acquisition.
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult acquired = context.computer().tryAcquireAndPublishNavigationLease(
                identity,
                context.network().topologyEpoch(),
                binding.domains(),
                nextCommandRevision,
                createCommands(binding, output));
        if (!acquired.succeeded() || acquired.token() == null) {
            // Acquisition failures map to conflict, topology change or inactive computer; any
            // other status counts as unavailable ports.
            NavigationTaskBlockReason reason = switch (acquired.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "lease_acquire:" + acquired.status());
            return;
        }
        // Lease state is committed only after a successful acquisition.
        activeIdentity = identity;
        activeLeaseToken = acquired.token();
        activeBinding = binding;
        activeComputerPos = context.computer().getBlockPos();
        boundTopologyEpoch = context.network().topologyEpoch();
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                context.definition(),
                nextCommandRevision);
        redstoneProgressAvailable = true;
        // Progress distance is the hypotenuse of the horizontal and vertical errors, for example 3
        // and 4 give 5. The target counts as reached only when both are within the profile's
        // tolerances.
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()), output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance() && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(), context.definition().target().y(), context.definition().target().z());
        publishTaskState(
                NavigationTaskPhase.RUNNING,
                NavigationTaskBlockReason.NONE,
                "running",
                boundFingerprint,
                taskId,
                nextCommandRevision);
        debugLegacyControlSample(context, binding, output, nextCommandRevision, acquired.status().name(), true);
    }

    /**
     * Each run step checks, in order: topology epoch, lease state, renewal, guidance, revision
     * space, and publication. Any failure ends the step.
     */
    private void runTask() {
        ExecutionContext context = resolveExecutionContext();
        if (context == null) {
            return;
        }
        if (isExecutableWaypointRoute(context.definition())) {
            runRouteTask(context);
            return;
        }
        if (context.computer().getFixedWingNavigationSettings() != null) {
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "fixed_wing_requires_waypoint_route");
            return;
        }
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED, "controller_topology_changed");
            return;
        }
        // Missing lease state counts as preemption, not as a block.
        if (activeIdentity == null || activeLeaseToken == null || activeBinding == null) {
            markPreempted("lease_runtime_missing");
            return;
        }
        NavigationLeaseBroker.Status renewed = context.computer().renewNavigationLease(activeIdentity, activeLeaseToken);
        // An inactive computer blocks the task; any other renewal failure counts as preemption.
        if (renewed != NavigationLeaseBroker.Status.RENEWED) {
            if (renewed == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(NavigationTaskBlockReason.COMPUTER_NOT_WORKING, "lease_renew:" + renewed);
            } else {
                markPreempted("lease_renew:" + renewed);
            }
            return;
        }
        NavigationDirectFlyToPlanner.Output output;
        try {
            output = NavigationDirectFlyToPlanner.compute(context.definition(), context.vehicle());
        } catch (RuntimeException invalidGuidance) {
            debugDirectionFailure(invalidGuidance, context.vehicle());
            blockAndRelease(NavigationTaskBlockReason.INVALID_PROFILE, "guidance_failed:" + invalidGuidance.getMessage());
            return;
        }
        // Blocks rather than wrap the command revision.
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED, "command_revision_exhausted");
            return;
        }
        long publishedRevision = ++nextCommandRevision;
        NavigationLeaseBroker.Status published = context.computer().publishNavigationCommands(
                activeIdentity,
                activeLeaseToken,
                publishedRevision,
                createCommands(activeBinding, output));
        if (published != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("command_publish:" + published);
            return;
        }
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                context.definition(),
                publishedRevision);
        if (output.arrived()) {
            // The dwell counter stops at Integer.MAX_VALUE instead of overflowing, and any
            // non-arrived tick resets it.
            if (arrivalDwellTicks < Integer.MAX_VALUE) {
                arrivalDwellTicks++;
            }
        } else {
            arrivalDwellTicks = 0;
        }
        // With dwellTicks 3, arrival on three consecutive ticks completes on the third; an
        // interruption starts the count again.
        boolean completed = output.arrived() &&
                arrivalDwellTicks >= context.definition().directFlyTo().dwellTicks();
        redstoneProgressAvailable = true;
        goggleProgress.sample(0, Math.hypot(output.horizontalDistance(), output.verticalError()), output.horizontalDistance() <= context.definition().directFlyTo().horizontalTolerance() && Math.abs(output.verticalError()) <= context.definition().directFlyTo().verticalTolerance());
        visualTargetWorld = new Vector3d(context.definition().target().x(), context.definition().target().y(), context.definition().target().z());
        debugLegacyControlSample(context, activeBinding, output, publishedRevision, published.name(), completed);
        if (completed) {
            UUID completedTask = taskSnapshot.taskId();
            // The lease is released with progress observation kept, so the resolver stays open for
            // refreshCompletedProgress.
            releaseActiveLease(true);
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed",
                    boundFingerprint,
                    completedTask,
                    publishedRevision);
            return;
        }
        // A plain running tick updates the command revision without publishing a new task
        // revision.
        refreshRunningSnapshot(publishedRevision);
    }

    private void startRouteTask(ExecutionContext context) {
        // APPROACH_LANDING is accepted only with fixed-wing settings.
        if (context.definition().waypointRoute().endBehavior()
                == NavigationProfileDefinition.EndBehavior.APPROACH_LANDING
                && context.computer().getFixedWingNavigationSettings() == null) {
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "approach_landing_requires_fixed_wing"
            );
            return;
        }
        // Requirements are resolved against the fingerprint and slot generation bound at start.
        NavigationRouteRequirements.Result requirements =
                NavigationRouteRequirements.resolve(
                        context.network(),
                        Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                        boundSlotGeneration,
                        context.definition().waypointRoute()
                );
        if (!requirements.ready()) {
            blockRouteRequirements(requirements);
            return;
        }
        UUID taskId = taskSnapshot.taskId();
        if (taskId == null
                || context.vehicle().structureId() == null
                || context.network().dimensionId() == null) {
            blockAndRelease(
                    NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "missing_task_or_vehicle_identity"
            );
            return;
        }
        NavigationRouteBinding binding = requirements.binding();
        ReferenceWait previousWait = this.referenceWait;
        // A stored reference wait must still match the vehicle, topology and lease contract, or
        // the task is blocked.
        if (previousWait != null && !validateReferenceWait(context, binding, previousWait)) {
            return;
        }
        // Null means the task is already blocked, or is still waiting for an AFN startup payload.
        NavigationProfileDefinition.WaypointRoute routeDefinition =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        if (routeDefinition == null) {
            return;
        }
        // The planning session defaults to the task id and is replaced by a resumed checkpoint's
        // session.
        UUID sessionId = taskId;
        NavigationRouteFollower nextFollower;
        try {
            // With no follower a new one is built. After a reference wait the existing follower
            // takes the new route, and its controller settings are updated only if the binding
            // changed.
            if (routeFollower == null) {
                nextFollower = new NavigationRouteFollower(
                        routeDefinition,
                        binding.bodyForward(),
                        binding.velocitySettings(),
                        binding.angularVelocitySettings(),
                        ROUTE_CONSTANTS,
                        context.vehicle()
                );
            } else if (previousWait != null) {
                nextFollower = routeFollower.withResolvedRoute(
                        routeDefinition,
                        context.vehicle()
                );
                if (!previousWait.binding().equals(binding)) {
                    nextFollower = nextFollower.withControllerSettings(
                            binding.velocitySettings(),
                            binding.angularVelocitySettings(),
                            context.vehicle()
                    );
                }
            } else {
                // Otherwise this is a resume after pause, preemption or a blocked retry. The orbit
                // or landing checkpoint is asked why it cannot resume, and "none" means it can.
                boolean orbitReturn = routeFollower.hasOrbitResumeState();
                String leaseRejection = orbitReturn
                        ? orbitResume == null ? "no_checkpoint" : orbitResume.rejection(
                        binding,
                        context.vehicle(),
                        context.computer().getBlockPos().asLong(),
                        System.nanoTime(),
                        NavigationLandingResume.configuration(
                                context.computer().getFixedWingNavigationSettings()
                        ),
                        context.computer(),
                        context.computer().navigationBodyIdentity()
                )
                        : !routeFollower.hasLandingResumeState() ? "not_landing"
                        : landingResume == null
                        ? "no_checkpoint"
                        : landingResume.rejection(
                        binding,
                        context.vehicle(),
                        context.computer().getBlockPos().asLong(),
                        System.nanoTime(),
                        NavigationLandingResume.configuration(
                                context.computer().getFixedWingNavigationSettings()
                        ),
                        context.computer()
                );
                nextFollower = routeFollower.withResolvedRoute(
                        routeDefinition,
                        context.vehicle()
                );
                // The resolved target must also be unchanged for a checkpoint to be used.
                boolean sameTarget = routeFollower.resolvedRoute().equals(
                        nextFollower.resolvedRoute()
                );
                // With an accepted checkpoint and an unchanged target, the follower resumes the
                // orbit or landing and keeps the checkpoint's planning session. Otherwise it is
                // rebound to the current binding.
                if ("none".equals(leaseRejection) && sameTarget) {
                    nextFollower = orbitReturn
                            ? nextFollower.resumeOrbit(context.vehicle())
                            : nextFollower.resumeLanding(context.vehicle());
                    NavigationLandingResume resumedCheckpoint = orbitReturn
                            ? orbitResume.publication()
                            : landingResume;
                    if (resumedCheckpoint.planningSession() != null) {
                        sessionId = resumedCheckpoint.planningSession();
                    }
                } else {
                    nextFollower = nextFollower.rebind(
                            binding.bodyForward(),
                            binding.velocitySettings(),
                            binding.angularVelocitySettings(),
                            context.vehicle()
                    );
                }
                // Diagnostic logging of the resume decision and the time since the last
                // publication, the lease loss and the last renewal.
                NavigationLandingResume diagnostic = orbitReturn && orbitResume != null
                        ? orbitResume.publication() : landingResume;
                if (diagnostic != null
                        && NavigationTerminalDiagnostics.isEnabled()) {
                    LOGGER.info(
                            "[NavigationTerminal] event={} retained={} reason={} publicationAgeMs={} leaseLostAgeMs={} lastRenewAgeMs={} physicalGap={} terminal={}",
                            orbitReturn ? "orbit_lease_resume" : "landing_lease_resume",
                            "none".equals(leaseRejection) && sameTarget,
                            sameTarget ? leaseRejection : "target_changed",
                            (System.nanoTime() - diagnostic.publishedNanos()) / 1_000_000.0,
                            (System.nanoTime() - landingLeaseLostNanos) / 1_000_000.0,
                            (System.nanoTime() - lastRouteRenewNanos) / 1_000_000.0,
                            context.vehicle().physicsTimeSeconds()
                                    - diagnostic.vehicle().physicsTimeSeconds(),
                            worldPosition
                    );
                }
            }
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_follower_init_failed:" + exception.getMessage()
            );
            return;
        }
        // Index before this step, used by the route control log.
        int previousWaypointIndex = nextFollower.waypointIndex();
        NavigationRouteFollower.Output output;
        try {
            // A pending route selection is applied first; a final-hold resume requested at load is
            // applied once and then cleared.
            applyRouteSelection(nextFollower, context.vehicle());
            if (resumeHoldingAfterLoad) {
                nextFollower.resumeFinalHold(context.vehicle());
                resumeHoldingAfterLoad = false;
            }
            // Observation time is game time in seconds, at 20 ticks per second; for example tick
            // 400 gives 20.0.
            output = nextFollower.withFlightTerminalSettings(binding.flightSettings())
                    .withObservationTime(level.getGameTime() / 20.0)
                    .updateFromComputer(
                    context.vehicle(),
                    context.computer(),
                    binding.velocityController().index()
            );
            routeDefinition = nextFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException exception) {
            // A missing fixed-wing reference keeps the new follower if there was none, and
            // switches to waiting instead of blocking.
            if (routeFollower == null) {
                routeFollower = nextFollower;
            }
            waitForReference(context, binding);
            return;
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + exception.getMessage()
            );
            return;
        }
        // The lease identity includes the planning session, so a resumed landing or orbit keeps
        // its session.
        NavigationLeaseIdentity identity = new NavigationLeaseIdentity(
                context.network().dimensionId(),
                context.vehicle().structureId(),
                worldPosition.asLong(),
                taskId,
                sessionId
        );
        nextCommandRevision = 0L;
        NavigationLeaseBroker.BundleResult result = context.computer()
                .tryAcquireAndPublishNavigationLease(
                        identity,
                        context.network().topologyEpoch(),
                        binding.domains(),
                        nextCommandRevision,
                        createRouteCommands(binding, output)
                );
        if (!result.succeeded() || result.token() == null) {
            NavigationTaskBlockReason reason = switch (result.status()) {
                case CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
                case TOPOLOGY_MISMATCH -> NavigationTaskBlockReason.TOPOLOGY_CHANGED;
                case COMPUTER_INACTIVE -> NavigationTaskBlockReason.COMPUTER_NOT_WORKING;
                default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
            };
            blockAndRelease(reason, "route_lease_acquire:" + result.status());
            return;
        }
        // Resume checkpoints are consumed once the new lease is held.
        activeIdentity = identity;
        routeFollower = nextFollower;
        routeSelection.acknowledge(output.waypointIndex());
        landingResume = null;
        orbitResume = null;
        lastRouteRenewNanos = System.nanoTime();
        // A fresh route publication checkpoint, from which a later preemption or transient block
        // can resume.
        lastRoutePublication = new NavigationLandingResume(
                binding,
                context.vehicle(),
                context.computer().getBlockPos().asLong(),
                lastRouteRenewNanos,
                NavigationLandingResume.configuration(
                        context.computer().getFixedWingNavigationSettings()
                ),
                context.computer(),
                identity.planningSession()
        );
        rememberOrbitPublication(context.computer());
        referenceWait = null;
        activeLeaseToken = result.token();
        activeRouteBinding = binding;
        activeBinding = null;
        activeComputerPos = context.computer().getBlockPos();
        boundTopologyEpoch = context.network().topologyEpoch();
        displayPublication = new DisplayPublication(
                context.computer(),
                context.vehicle(),
                null,
                nextCommandRevision
        );
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint target =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        // The visual target is the follow reference if there is one, otherwise the current
        // waypoint.
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(target.x(), target.y(), target.z());
        NavigationTaskPhase phase = output.holding()
                ? NavigationTaskPhase.HOLDING
                : NavigationTaskPhase.RUNNING;
        publishTaskState(
                phase,
                NavigationTaskBlockReason.NONE,
                output.holding() ? holdingTaskMessage(context.definition().waypointRoute(), output)
                        : "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint,
                taskId,
                nextCommandRevision
        );
        debugRouteControlSample(
                context,
                binding,
                routeDefinition,
                output,
                previousWaypointIndex,
                nextCommandRevision,
                result.status().name(),
                true
        );
        // When the route is complete and its end behavior releases control, the lease is released
        // at once. The execution context is passed only while the flight direction is tracking, so
        // the flight controller can capture the final direction.
        if (output.routeComplete()
                && context.definition().waypointRoute().endBehavior().releasesControl()) {
            long completedRevision = nextCommandRevision;
            releaseActiveLease(
                    true,
                    output.flightDirection().tracking() ? context : null
            );
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed_route",
                    boundFingerprint,
                    taskId,
                    completedRevision
            );
        }
    }

    /**
     * Each run step checks, in order: topology, lease state, requirements, lease contract, inputs,
     * renewal, guidance, revision space and publication.
     */
    private void runRouteTask(ExecutionContext context) {
        if (context.network().topologyEpoch() != boundTopologyEpoch) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED, "controller_topology_changed");
            return;
        }
        if (activeIdentity == null
                || activeLeaseToken == null
                || activeRouteBinding == null
                || routeFollower == null) {
            markPreempted("route_lease_runtime_missing");
            return;
        }
        NavigationRouteRequirements.Result requirements =
                NavigationRouteRequirements.resolve(
                        context.network(),
                        Objects.requireNonNull(boundFingerprint, "boundFingerprint"),
                        boundSlotGeneration,
                        context.definition().waypointRoute()
                );
        if (!requirements.ready()) {
            blockRouteRequirements(requirements);
            return;
        }
        NavigationRouteBinding binding = requirements.binding();
        // A change to the lease contract blocks the task. Other binding differences only update
        // controller settings in the follower below.
        if (!activeRouteBinding.sameLeaseContractAs(binding)) {
            blockAndRelease(
                    NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "route_binding_changed"
            );
            return;
        }
        // Inputs are resolved before renewal, so an input failure blocks without renewing.
        NavigationProfileDefinition.WaypointRoute routeDefinition =
                resolveRouteInputs(context.definition().waypointRoute(), context.vehicle());
        if (routeDefinition == null) {
            return;
        }
        NavigationLeaseBroker.Status renewStatus = context.computer()
                .renewNavigationLease(activeIdentity, activeLeaseToken);
        if (renewStatus != NavigationLeaseBroker.Status.RENEWED) {
            if (renewStatus == NavigationLeaseBroker.Status.COMPUTER_INACTIVE) {
                blockAndRelease(
                        NavigationTaskBlockReason.COMPUTER_NOT_WORKING,
                        "route_lease_renew:" + renewStatus
                );
            } else {
                markPreempted("route_lease_renew:" + renewStatus);
            }
            return;
        }
        int previousWaypointIndex = routeFollower.waypointIndex();
        lastRouteRenewNanos = System.nanoTime();
        NavigationRouteFollower nextFollower;
        NavigationRouteFollower.Output output;
        try {
            nextFollower = routeFollower.withResolvedRoute(
                    routeDefinition,
                    context.vehicle()
            );
            if (!activeRouteBinding.equals(binding)) {
                nextFollower = nextFollower.withControllerSettings(
                        binding.velocitySettings(),
                        binding.angularVelocitySettings(),
                        context.vehicle()
                );
            }
            applyRouteSelection(nextFollower, context.vehicle());
            output = nextFollower.withFlightTerminalSettings(binding.flightSettings())
                    .withObservationTime(level.getGameTime() / 20.0)
                    .updateFromComputer(
                    context.vehicle(),
                    context.computer(),
                    binding.velocityController().index()
            );
            routeDefinition = nextFollower.resolvedRoute();
        } catch (FixedWingReferenceUnavailableException exception) {
            // A missing reference during a run releases the lease and waits, using the active
            // binding.
            waitForReference(context, activeRouteBinding);
            return;
        } catch (RuntimeException exception) {
            debugDirectionFailure(exception, context.vehicle());
            blockAndRelease(
                    NavigationTaskBlockReason.INVALID_PROFILE,
                    "route_guidance_failed:" + exception.getMessage()
            );
            return;
        }
        if (nextCommandRevision == Long.MAX_VALUE) {
            blockAndRelease(NavigationTaskBlockReason.PUBLISH_REJECTED, "command_revision_exhausted");
            return;
        }
        long revision = ++nextCommandRevision;
        NavigationLeaseBroker.Status publishStatus =
                context.computer().publishNavigationCommands(
                        activeIdentity,
                        activeLeaseToken,
                        revision,
                        createRouteCommands(binding, output)
                );
        if (publishStatus != NavigationLeaseBroker.Status.PUBLISHED) {
            markPreempted("route_command_publish:" + publishStatus);
            return;
        }
        // The follower and binding are committed only after the bundle is published, so a failed
        // publication leaves the previous follower in place.
        routeFollower = nextFollower;
        activeRouteBinding = binding;
        displayPublication = new DisplayPublication(context.computer(), context.vehicle(), null, revision);
        routeSelection.acknowledge(output.waypointIndex());
        lastRoutePublication = new NavigationLandingResume(
                binding,
                context.vehicle(),
                context.computer().getBlockPos().asLong(),
                System.nanoTime(),
                NavigationLandingResume.configuration(
                        context.computer().getFixedWingNavigationSettings()
                ),
                context.computer(),
                activeIdentity.planningSession()
        );
        rememberOrbitPublication(context.computer());
        // True only on the tick the follower first reports holding.
        boolean holdingEntered = output.holding()
                && taskSnapshot.phase() != NavigationTaskPhase.HOLDING;
        sampleRouteGoggleProgress(output);
        NavigationProfileDefinition.Waypoint target =
                routeFollower.resolvedRoute().paths().get(output.waypointIndex()).waypoint();
        visualTargetWorld = routeFollower.followReference() != null
                ? routeFollower.followReference()
                : new Vector3d(target.x(), target.y(), target.z());
        // Logging is forced on a waypoint advance, on completion outside a hold, and on entering a
        // hold.
        debugRouteControlSample(
                context,
                activeRouteBinding,
                routeDefinition,
                output,
                previousWaypointIndex,
                revision,
                publishStatus.name(),
                output.advancedWaypoint()
                        || output.routeComplete()
                        && taskSnapshot.phase() != NavigationTaskPhase.HOLDING
                        || holdingEntered
        );
        if (output.routeComplete()
                && context.definition().waypointRoute().endBehavior().releasesControl()) {
            UUID completedTaskId = taskSnapshot.taskId();
            releaseActiveLease(
                    true,
                    output.flightDirection().tracking() ? context : null
            );
            publishTaskState(
                    NavigationTaskPhase.COMPLETED,
                    NavigationTaskBlockReason.NONE,
                    "completed_route",
                    boundFingerprint,
                    completedTaskId,
                    revision
            );
            return;
        }
        // Entering a hold publishes HOLDING as a new task revision.
        if (holdingEntered) {
            publishTaskState(
                    NavigationTaskPhase.HOLDING,
                    NavigationTaskBlockReason.NONE,
                    holdingTaskMessage(context.definition().waypointRoute(), output),
                    boundFingerprint,
                    taskSnapshot.taskId(),
                    revision
            );
            return;
        }
        // With no advance and no change between holding and running, only the command revision is
        // refreshed. The remaining cases (an advance, or leaving a hold) publish RUNNING.
        if (!output.advancedWaypoint()
                && (output.holding()
                || taskSnapshot.phase() != NavigationTaskPhase.HOLDING)) {
            refreshRunningSnapshot(revision);
            return;
        }
        publishTaskState(
                NavigationTaskPhase.RUNNING,
                NavigationTaskBlockReason.NONE,
                "running_route:waypoint=" + output.waypointIndex(),
                boundFingerprint,
                taskSnapshot.taskId(),
                revision
        );
    }
    /**
     * Applies the selection when it is pending or the follower's index differs. Goggle progress is
     * reset, since it belonged to the old waypoint.
     */
    private void applyRouteSelection(
            NavigationRouteFollower follower,
            NavigationVehicleStateSnapshot vehicle
    ) {
        if (routeSelection.pending()
                || follower.waypointIndex() != routeSelection.waypointIndex()) {
            int previous = follower.waypointIndex();
            goggleProgress.reset();
            follower.selectWaypoint(routeSelection.waypointIndex(), vehicle);
            debugRouteSelectionApplied(previous, follower.waypointIndex());
        }
    }

    private void debugRouteSelectionApplied(int from, int to) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) {
            return;
        }
        try {
            LOGGER.info("[NavigationTerminal] event=route_selection_applied"
                            + " gameTime={} dimension={} terminal={}"
                            + " taskId={} phase={} from={} to={} pending={} slotGeneration={}",
                    level.getGameTime(),
                    level.dimension().location(),
                    worldPosition,
                    taskSnapshot.taskId(),
                    taskSnapshot.phase(),
                    from,
                    to,
                    routeSelection.pending(),
                    boundSlotGeneration);
        } catch (Throwable ignored) {
            // 诊断日志的异常不能打断调用方。
        }
    }

    /**
     * Maps route requirement failures to block reasons, with ambiguous primary controllers
     * reported separately.
     */
    private void blockRouteRequirements(NavigationRouteRequirements.Result requirements) {
        NavigationTaskBlockReason reason = switch (requirements.status()) {
            case LOCAL_AUTHORITY_CONFLICT -> NavigationTaskBlockReason.AUTHORITY_CONFLICT;
            case AMBIGUOUS_PRIMARY -> NavigationTaskBlockReason.CONTROL_PORT_AMBIGUOUS;
            default -> NavigationTaskBlockReason.CONTROL_PORTS_UNAVAILABLE;
        };
        blockAndRelease(reason, requirements.reason());
    }

    /**
     * A route profile is run as a route only when the compatibility check says it is executable.
     */
    private static boolean isExecutableWaypointRoute(NavigationProfileDefinition definition) {
        return definition.isWaypointRoute()
                && NavigationTerminalProfileCompatibility.isExecutable(definition);
    }

    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle) {
        return resolveRouteInputs(route, vehicle, false);
    }

    /**
     * Runs a pipeline: self frames, AFN variables, fire-control map sources, then self references.
     * Returns null on any failure, which blocks the task unless observeOnly is set.
     */
    @Nullable
    private NavigationProfileDefinition.WaypointRoute resolveRouteInputs(
            NavigationProfileDefinition.WaypointRoute route, NavigationVehicleStateSnapshot vehicle,
            boolean observeOnly) {
        if (!(level instanceof ServerLevel serverLevel)) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE,
                        "afn_server_level_unavailable");
            }
            return null;
        }
        try {
            // The first self pass resolves only frames, before AFN values are substituted.
            if (NavigationSelfRouteResolver.usesSelf(route)) {
                UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                        AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
                route = NavigationSelfRouteResolver.resolveFrames(
                        route, vehicle, terminalStructureId);
            }
        } catch (Exception invalidSelf) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                        "self_resolution_failed:" + invalidSelf.getMessage());
            }
            return null;
        }
        // The resolver gets a copy of the channel set, so it cannot change this terminal's set.
        NavigationAfnRouteResolver.Result resolved = afnRouteResolver.resolve(
                serverLevel, worldPosition, route, afnRemoteDeviceId, afnRemoteOwnerGeneration,
                Set.copyOf(infiniteRangeChannels));
        // The remote state is applied even when resolution fails, so the editor shows why.
        applyAfnRemoteState(resolved.remoteState());
        if (!resolved.ready()) {
            // 启动阶段仍在宽限期内等待 AFN payload 时，不阻塞任务。
            if (!observeOnly && resolved.waitingForPayload()
                    && keepWaitingForAfnStartupPayload(serverLevel.getGameTime(), resolved.reason())) {
                return null;
            }
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.AFN_INPUT_UNAVAILABLE, resolved.reason());
            }
            return null;
        }
        // A ready resolution ends any startup wait.
        afnStartupWaitStartGameTime = Long.MIN_VALUE;
        NavigationProfileDefinition.WaypointRoute mapResolved;
        try {
            mapResolved = NavigationFcMapRouteResolver.resolve(
                    resolved.route(), source -> FireControlMapCompat.sample(serverLevel, source));
        } catch (RuntimeException unavailable) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.FCMAP_INPUT_UNAVAILABLE,
                        Objects.requireNonNullElse(unavailable.getMessage(), "fcmap_source_unavailable"));
            }
            return null;
        }
        // The second self pass runs only if the resolved route still uses self references.
        if (!NavigationSelfRouteResolver.usesSelf(mapResolved)) {
            return mapResolved;
        }
        try {
            UUID terminalStructureId = PhysicsStructureIdentity.getUuid(
                    AttitudeTargetUtil.getContainingSubLevel(level, worldPosition, this));
            return NavigationSelfRouteResolver.resolve(
                    mapResolved, vehicle, terminalStructureId);
        } catch (Exception invalidSelf) {
            if (!observeOnly) {
                blockAndRelease(
                        NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                        "self_resolution_failed:" + invalidSelf.getMessage());
            }
            return null;
        }
    }

    /**
     * Applies a remote status and detail. A cleared configuration drops all channels, resets the
     * owner generation and increments configRevision in place, throwing at Long.MAX_VALUE. A
     * different non-NIL owner generation is recorded. Any change is saved and synced once.
     */
    private void applyAfnRemoteState(AfnVariableRemoteState state) {
        boolean changed = afnRemoteStatus != state.status()
                || !Objects.equals(afnRemoteDetail, state.detail());
        afnRemoteStatus = state.status();
        afnRemoteDetail = state.detail();
        if (state.configurationCleared()) {
            if (!infiniteRangeChannels.isEmpty()) {
                infiniteRangeChannels.clear();
                afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
                if (configRevision == Long.MAX_VALUE) {
                    throw new IllegalStateException("navigation terminal config revision exhausted");
                }
                configRevision++;
                changed = true;
            }
        } else if (!AfnVariableBatchRequest.NIL_UUID.equals(state.ownerGeneration())
                && !state.ownerGeneration().equals(afnRemoteOwnerGeneration)) {
            // 记录远端报告的新 owner 代际。
            afnRemoteOwnerGeneration = state.ownerGeneration();
            changed = true;
        }
        if (changed) {
            setChanged();
            sendData();
        }
    }

    /**
     * Only STARTING waits. The first call, or a game time earlier than the stored start, records a
     * new start and publishes STARTING with the detail once; NavigationAfnStartupPolicy then
     * decides whether the grace period still holds.
     */
    private boolean keepWaitingForAfnStartupPayload(long gameTime, String detail) {
        if (taskSnapshot.phase() != NavigationTaskPhase.STARTING) {
            return false;
        }
        if (afnStartupWaitStartGameTime == Long.MIN_VALUE
                || gameTime < afnStartupWaitStartGameTime) {
            afnStartupWaitStartGameTime = gameTime;
            publishTaskState(NavigationTaskPhase.STARTING, NavigationTaskBlockReason.NONE,
                    detail, boundFingerprint, taskSnapshot.taskId(), -1L);
        }
        return NavigationAfnStartupPolicy.withinGrace(afnStartupWaitStartGameTime, gameTime);
    }

    private static String holdingTaskMessage(NavigationProfileDefinition.WaypointRoute route,
            NavigationRouteFollower.Output output) {
        // "hovering_at_route_target" only for a hovering output with a HOVER end behavior; every
        // other hold gets the generic message.
        return output.hovering() && route.endBehavior() == NavigationProfileDefinition.EndBehavior.HOVER
                ? "hovering_at_route_target" : "holding_last_route_target";
    }

    /**
     * Checks run in order and the first failure blocks with its own reason: profile binding,
     * schema, AFN authorization, network status, computer working, computer mode, target
     * dimension, linked computer, vehicle availability, freshness and vehicle dimension.
     */
    @Nullable
    private ExecutionContext resolveExecutionContext() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!profileBindingMatches(slot)) {
            blockAndRelease(NavigationTaskBlockReason.PROFILE_CHANGED, "profile_binding_changed");
            return null;
        }
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        NavigationTaskBlockReason schemaReason =
                NavigationTerminalProfileCompatibility.blockReason(definition);
        if (schemaReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(schemaReason, "unsupported_profile_schema:"
                    + definition.schemaVersion());
            return null;
        }
        if (waitForAutomaticAfnAuthorization()) {
            return null;
        }
        NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
        NavigationTaskBlockReason networkReason = switch (network.status()) {
            case UNLINKED -> NavigationTaskBlockReason.UNLINKED;
            case COMPUTER_UNAVAILABLE -> NavigationTaskBlockReason.COMPUTER_UNAVAILABLE;
            case LINK_MISMATCH -> NavigationTaskBlockReason.LINK_MISMATCH;
            case AVAILABLE -> NavigationTaskBlockReason.NONE;
        };
        if (networkReason != NavigationTaskBlockReason.NONE) {
            blockAndRelease(networkReason, "network:" + network.status());
            return null;
        }
        if (!network.computerWorking()) {
            blockAndRelease(
                    NavigationTaskBlockReason.COMPUTER_NOT_WORKING, "computer_not_working");
            return null;
        }
        // 模式 0 为工作模式。
        if (network.computerMode() != FlightControlComputerBlockEntity.MODE_WORK) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_COMPUTER_MODE,
                    "computer_not_in_work_mode");
            return null;
        }
        // The profile's dimension comes from the route or from the direct target, depending on the
        // profile kind.
        String profileDimension = definition.isWaypointRoute()
                ? definition.waypointRoute().dimension().toString()
                : definition.target().dimension().toString();
        if (network.dimensionId() == null || !profileDimension.equals(network.dimensionId())) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_DIMENSION, "target_dimension_mismatch");
            return null;
        }
        NavigationComputer computer = linkedComputer();
        if (computer == null) {
            blockAndRelease(NavigationTaskBlockReason.COMPUTER_UNAVAILABLE, "linked_computer_unavailable");
            return null;
        }
        NavigationVehicleStateSnapshot vehicle = computer.getNavigationVehicleStateSnapshot();
        if (!vehicle.available()) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE, vehicle.reason());
            return null;
        }
        if (!vehicle.isFreshAt(System.nanoTime(), VEHICLE_STATE_MAX_AGE_NANOS)) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_STALE, "vehicle_state_stale");
            return null;
        }
        // The vehicle must be in the same dimension the network reports.
        if (!Objects.equals(network.dimensionId(), vehicle.dimensionId())) {
            blockAndRelease(
                    NavigationTaskBlockReason.WRONG_DIMENSION, "vehicle_dimension_mismatch");
            return null;
        }
        return new ExecutionContext(definition, network, computer, vehicle);
    }

    /**
     * Builds the direct fly-to bundle: velocity Y is suppressed if bound, velocity X and Z track
     * the planner, and altitude tracks its target. Velocity, altitude and, with attitude hold,
     * attitude participation are requested on; every other participation domain is requested off.
     */
    private Map<NavigationControlDomain, NavigationControlCommand> createCommands(
            NavigationPlanBinding binding, NavigationDirectFlyToPlanner.Output output) {
        Map<NavigationControlDomain, NavigationControlCommand> commands = new HashMap<>();
        NavigationControlDomain velocityY = NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Y);
        if (binding.domains().contains(velocityY)) {
            commands.put(velocityY, NavigationControlCommand.Axis.SUPPRESS);
        }
        commands.put(NavigationControlDomain.participation(
                        binding.velocityControllerIndex(), binding.velocityNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.BODY_VELOCITY_X),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityX()));
        commands.put(NavigationControlDomain.axis(
                binding.velocityControllerIndex(), binding.velocityNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.BODY_VELOCITY_Z),
                NavigationControlCommand.Axis.track(output.desiredBodyVelocityZ()));
        commands.put(NavigationControlDomain.participation(
                        binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation()),
                NavigationControlCommand.Participation.REQUEST_ON);
        commands.put(NavigationControlDomain.axis(
                        binding.altitudeControllerIndex(), binding.altitudeNodeIncarnation(),
                        NavigationControlDomain.SemanticAxis.ALTITUDE),
                NavigationControlCommand.Axis.track(output.altitudeTarget()));
        if (binding.usesAttitudeHold()) {
            commands.put(NavigationControlDomain.participation(
                            binding.attitudeControllerIndex(), binding.attitudeNodeIncarnation()),
                    NavigationControlCommand.Participation.REQUEST_ON);
        }
        for (NavigationControlDomain domain : binding.domains()) {
            if (domain instanceof NavigationControlDomain.Participation && !commands.containsKey(domain)) {
                commands.put(domain, NavigationControlCommand.Participation.REQUEST_OFF);
            }
        }
        // The bundle must cover exactly the bound domains, or an IllegalStateException is thrown
        // before anything is published.
        if (!commands.keySet().equals(binding.domains())) {
            throw new IllegalStateException("navigation command bundle is incomplete");
        }
        return Map.copyOf(commands);
    }

    private Map<NavigationControlDomain, NavigationControlCommand> createRouteCommands(
            NavigationRouteBinding binding, NavigationRouteFollower.Output output) {
        // Route bundles are built entirely by NavigationRouteCommandFactory.
        return NavigationRouteCommandFactory.create(binding, output);
    }

    /**
     * Logs a direct fly-to sample with waypoint -1 and capture off. Any failure while logging is
     * swallowed.
     */
    private void debugLegacyControlSample(ExecutionContext context, NavigationPlanBinding binding,
            NavigationDirectFlyToPlanner.Output output, long commandRevision, String publishStatus, boolean force) {
        UUID taskId = taskSnapshot.taskId();
        if (!shouldLogControlSample(taskId, -1, output.arrived(), false, force)) {
            return;
        }
        try {
            NavigationVehicleStateSnapshot vehicle = context.vehicle();
            NavigationProfileDefinition definition = context.definition();
            NavigationProfileDefinition.Target target = definition.target();
            double errorBodyX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
            double errorBodyZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
            LOGGER.info("[NavigationTerminal] event=control_sample plan=direct_fly_to gameTime={} dimension={} terminal={} " +
                            "computer={} structureUuid={} taskId={} phase={} profileSchema={} " +
                            "profileDocumentId={} profileDefinitionRevision={} profileHash={} slotGeneration={} " +
                            "topologyEpoch={} networkRevision={} commandRevision={} publishStatus={} " +
                            "vehicleSampleAgeMs={} targetWorld=({},{},{}) horizontalDistance={} verticalError={} " +
                            "positionReached={} speedReached={} arrived={} dwell={}/{} inputPositionWorld=({},{},{}) " +
                            "inputOrientationQuaternion=({},{},{},{}) inputVelocityWorld=({},{},{}) " +
                            "inputVelocityBody=({},{},{}) publishedTargetVelocityBodyXZ=({},{}) " +
                            "velocityErrorBodyXZ=({},{}) publishedAltitudeTarget={} controllers=(velocity={},altitude={},attitude={})",
                    new Object[]{
                            level.getGameTime(), context.network().dimensionId(), worldPosition,
                            context.network().computerPosition(), vehicle.structureId(), taskId,
                            taskSnapshot.phase(), definition.schemaVersion(),
                            definition.documentId(), definition.definitionRevision(),
                            shortProfileHash(definition.canonicalHash()), boundSlotGeneration,
                            context.network().topologyEpoch(),
                            context.network().revision(), commandRevision, publishStatus,
                            vehicleSampleAgeMillis(vehicle), target.x(), target.y(), target.z(),
                            output.horizontalDistance(), output.verticalError(),
                            output.positionReached(), output.speedReached(), output.arrived(),
                            arrivalDwellTicks, definition.directFlyTo().dwellTicks(),
                            vehicle.positionX(), vehicle.positionY(), vehicle.positionZ(),
                            vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                            vehicle.quaternionW(), vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ(), vehicle.bodyVelocityX(), vehicle.bodyVelocityY(),
                            vehicle.bodyVelocityZ(), output.desiredBodyVelocityX(),
                            output.desiredBodyVelocityZ(), errorBodyX, errorBodyZ, output.altitudeTarget(),
                            binding.velocityControllerIndex(), binding.altitudeControllerIndex(),
                            binding.attitudeControllerIndex()
                    });
        } catch (Throwable ignored) {
        }
    }

    private void debugRouteControlSample(ExecutionContext context, NavigationRouteBinding binding,
            NavigationProfileDefinition.WaypointRoute resolvedRoute, NavigationRouteFollower.Output output,
            int waypointFrom, long commandRevision, String publishStatus, boolean force) {
        UUID taskId = taskSnapshot.taskId();
        // With diagnostics off, the landing keys are cleared so the next enable logs them again.
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            lastLandingCandidateKey = null;
            lastLandingEventKey = null;
            lastLandingCandidateTick = Long.MIN_VALUE;
            lastLandingSafetyKey = null;
        } else if (routeFollower != null) {
            // The event key is scoped to the task id, so a new task logs its first landing state
            // even if the state is the same.
            String key = taskId + ":" + routeFollower.fixedWingEventKey();
            if (!key.equals(lastLandingEventKey)) {
                lastLandingEventKey = key;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_plan_change " +
                                    "taskId={} commandRevision={} vehicle={} state={} detail={} output={}",
                            taskId, commandRevision, context.vehicle(), key,
                            routeFollower.fixedWingLandingTelemetry(), output);
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (NavigationTerminalDiagnostics.isEnabled() && routeFollower != null) {
            String safetyKey = taskId + ":" + routeFollower.fixedWingLandingSafetyKey();
            if (!"none".equals(routeFollower.fixedWingLandingSafetyKey()) &&
                    !safetyKey.equals(lastLandingSafetyKey)) {
                lastLandingSafetyKey = safetyKey;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_safety_transition taskId={} " +
                                    "commandRevision={} publishStatus={} vehicle={} detail={}",
                            taskId, commandRevision, publishStatus, context.vehicle(),
                            routeFollower.fixedWingLandingSafetyTelemetry());
                } catch (RuntimeException ignored) {
                }
            }
            String returnArc = routeFollower.fixedWingReturnConnectorDiagnosticKey();
            if (returnArc != null) {
                String returnArcKey = taskId + ":" + returnArc;
                if (!returnArcKey.equals(lastLandingReturnArcKey)) {
                    lastLandingReturnArcKey = returnArcKey;
                    NavigationVehicleStateSnapshot vehicle = context.vehicle();
                    try {
                        LOGGER.info("[NavigationTerminal] event=landing_return_arc_transition " +
                                        "structureUuid={} terminal={} taskId={} commandRevision={} " +
                                        "publishStatus={} physicsTime={} " +
                                        "sampledNanos={} {}",
                                vehicle.structureId(), worldPosition, taskId, commandRevision,
                                publishStatus, vehicle.physicsTimeSeconds(), vehicle.sampledNanos(),
                                routeFollower.fixedWingReturnConnectorDiagnostic());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
            try {
                String orbitKey = routeFollower.fixedWingOrbitBudgetKey();
                // Orbit budgets are logged as the sampler allows, by physics time and the
                // task-scoped key.
                if (!"none".equals(orbitKey) && orbitBudgetSampler.sample(
                        context.vehicle().physicsTimeSeconds(), taskId + ":" + orbitKey)) {
                    LOGGER.info("[NavigationTerminal] event=orbit_budget structureUuid={} terminal={} " +
                                    "taskId={} physicsTime={} sampledNanos={} commandRevision={} publishStatus={} orbit={} " +
                                    "detail={} meaning=planning_budget_not_maximum_speed",
                            context.vehicle().structureId(), worldPosition, taskId,
                            context.vehicle().physicsTimeSeconds(), context.vehicle().sampledNanos(),
                            commandRevision, publishStatus, routeFollower.orbitTelemetry(),
                            routeFollower.fixedWingOrbitBudgetTelemetry());
                }
            } catch (RuntimeException ignored) {
            }
        } else {
            // The orbit sampler is reset when diagnostics are off or there is no follower.
            orbitBudgetSampler.reset();
        }
        if (NavigationTerminalDiagnostics.isEnabled() && routeFollower != null && level != null && !level.isClientSide) {
            String candidateKey = taskId + ":" + routeFollower.fixedWingLandingCandidateKey();
            long now = level.getGameTime();
            // Candidate samples are rate-limited by NavigationTerminalDiagnostics, and a key
            // change is passed in as a reason to sample.
            if (!"none".equals(routeFollower.fixedWingLandingCandidateKey()) &&
                    NavigationTerminalDiagnostics.shouldSampleRouteSignal(
                            now, lastLandingCandidateTick, !candidateKey.equals(lastLandingCandidateKey))) {
                lastLandingCandidateTick = now;
                lastLandingCandidateKey = candidateKey;
                try {
                    LOGGER.info("[NavigationTerminal] event=landing_candidate_sample taskId={} " +
                                    "commandRevision={} vehicle={} detail={}",
                            taskId, commandRevision, context.vehicle(),
                            routeFollower.fixedWingLandingCandidateTelemetry());
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (!shouldLogControlSample(taskId, output.waypointIndex(), output.arrived(),
                output.captureActive(), force)) {
            return;
        }
        try {
            NavigationVehicleStateSnapshot vehicle = context.vehicle();
            NavigationProfileDefinition definition = context.definition();
            NavigationProfileDefinition.WaypointRoute route = definition.waypointRoute();
            NavigationProfileDefinition.PathEntry profilePath =
                    route.paths().get(output.waypointIndex());
            NavigationProfileDefinition.PathEntry path = resolvedRoute.paths().get(output.waypointIndex());
            NavigationProfileDefinition.Waypoint profileTarget = profilePath.waypoint();
            NavigationProfileDefinition.Waypoint target = path.waypoint();
            NavigationProfileDefinition.AxisSetting effectivePitch = path.pitch();
            NavigationProfileDefinition.AxisSetting effectiveRoll = path.roll();
            NavigationProfileDefinition.AxisSetting effectiveYaw = path.yaw();
            // While hovering, the logged axes are the route's hover attitude instead of the path's
            // axes.
            if (output.hovering()) {
                NavigationProfileDefinition.HoverAttitude hover = route.hoverAttitude().orElseThrow();
                effectivePitch = new NavigationProfileDefinition.FixedAngle(hover.pitchDegrees());
                effectiveRoll = new NavigationProfileDefinition.FixedAngle(hover.rollDegrees());
                effectiveYaw = new NavigationProfileDefinition.FixedAngle(hover.yawDegrees());
            }
            NavigationControllerSettings.BodyVelocity linear = binding.velocitySettings();
            NavigationControllerSettings.BodyAngularVelocity angular =
                    binding.angularVelocitySettings();
            NavigationForwardReferenceSnapshot forward = binding.forwardReference();
            double errorVelocityX = output.desiredBodyVelocityX() - vehicle.bodyVelocityX();
            double errorVelocityY = output.desiredBodyVelocityY() - vehicle.bodyVelocityY();
            double errorVelocityZ = output.desiredBodyVelocityZ() - vehicle.bodyVelocityZ();
            double errorAngularVelocityX = output.desiredBodyAngularVelocityX() - vehicle.bodyAngularVelocityX();
            double errorAngularVelocityY = output.desiredBodyAngularVelocityY() - vehicle.bodyAngularVelocityY();
            double errorAngularVelocityZ = output.desiredBodyAngularVelocityZ() - vehicle.bodyAngularVelocityZ();
            LOGGER.info("[NavigationTerminal] event=attitude_sample mode={} controller={} suppressed={} direction={}",
                    path.attitudeControl().serializedName(), output.flightDirection().tracking()
                            ? binding.flightController().index() : binding.angularVelocityController().index(),
                    controllerIndexes(binding.suppressors()), output.flightDirection());

            LOGGER.info("[NavigationTerminal] event=control_sample plan=waypoint_route gameTime={} dimension={} " +
                            "terminal={} computer={} structureUuid={} taskId={} phase={} " +
                            "profileSchema={} profileName={} profileDocumentId={} profileDefinitionRevision={} " +
                            "profileHash={} slotGeneration={} topologyEpoch={} networkRevision={} commandRevision={} " +
                            "publishStatus={} vehicleSampleAgeMs={} waypointFrom={} waypointTo={} waypointCount={} " +
                            "profileTarget=({},{},{}) targetWorld=({},{},{}) " +
                            "distance={} flightPreset={} orbit={} follow={} smooth={} fixedWingStage={} landing={} braking=(active={},approachSpeed={},availableDeceleration={},responseDistance={},estimatedStoppingDistance={},targetSpeed={}) " +
                            "endBehavior={} final={} advanced={} arrival=(positionReached={},speedReached={},attitudeSettled={},captureActive={}) arrived={} routeComplete={} holding={} hovering={} " +
                            "dwell={} profileThrottle=(linear={},angular={}) profileAxes=(pitch={},roll={},yaw={}) " +
                            "inputPositionWorld=({},{},{}) inputOrientationQuaternion=({},{},{},{}) " +
                            "inputVelocityWorld=({},{},{}) inputVelocityBody=({},{},{}) inputAngularVelocityBody=({},{},{}) " +
                            "publishedTargetVelocityBody=({},{},{}) velocityErrorBody=({},{},{}) " +
                            "publishedTargetAngularVelocityBody=({},{},{}) angularVelocityErrorBody=({},{},{}) " +
                            "controllers=(velocity={}:{},angular={}:{}) " +
                            "suppressors=(altitude={},attitude={}) " +
                            "forward=(status={},facing={},source={},revision={}) " +
                            "linearAxisConfig=(x={},y={},z={}) angularAxisConfig=(x={},y={},z={})",
                    new Object[]{
                            level.getGameTime(), context.network().dimensionId(), worldPosition,
                            context.network().computerPosition(), vehicle.structureId(), taskId,
                            taskSnapshot.phase(), definition.schemaVersion(), route.profileName(),
                            definition.documentId(), definition.definitionRevision(),
                            shortProfileHash(definition.canonicalHash()), boundSlotGeneration,
                            context.network().topologyEpoch(), context.network().revision(),
                            commandRevision, publishStatus, vehicleSampleAgeMillis(vehicle),
                            waypointFrom, output.waypointIndex(), route.paths().size(),
                            profileTarget.x(), profileTarget.y(), profileTarget.z(),
                            target.x(), target.y(), target.z(),
                            output.distanceToWaypoint(), path.flightPreset(),
                            routeFollower == null ? null : routeFollower.orbitTelemetry(),
                            routeFollower == null ? null : routeFollower.followTelemetry(),
                            routeFollower == null ? null : routeFollower.smoothTelemetry(),
                            routeFollower == null ? "none" : routeFollower.fixedWingStage(),
                            routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(),
                            output.brakingActive(), output.approachSpeed(),
                            output.availableBrakingDeceleration(),
                            output.brakingResponseDistance(),
                            output.estimatedStoppingDistance(),
                            output.brakingTargetSpeed(),
                            route.endBehavior(),
                            output.finalWaypoint(), output.advancedWaypoint(), output.positionReached(),
                            output.speedReached(), output.attitudeSettled(), output.captureActive(),
                            output.arrived(), output.routeComplete(), output.holding(), output.hovering(),
                            output.arrivalDwellTicks(), path.linearVelocityThrottle(), path.angularVelocityThrottle(),
                            effectivePitch, effectiveRoll, effectiveYaw,
                            vehicle.positionX(), vehicle.positionY(), vehicle.positionZ(),
                            vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(),
                            vehicle.quaternionW(), vehicle.worldVelocityX(), vehicle.worldVelocityY(),
                            vehicle.worldVelocityZ(), vehicle.bodyVelocityX(), vehicle.bodyVelocityY(),
                            vehicle.bodyVelocityZ(), vehicle.bodyAngularVelocityX(),
                            vehicle.bodyAngularVelocityY(), vehicle.bodyAngularVelocityZ(),
                            output.desiredBodyVelocityX(), output.desiredBodyVelocityY(),
                            output.desiredBodyVelocityZ(), errorVelocityX, errorVelocityY, errorVelocityZ,
                            output.desiredBodyAngularVelocityX(), output.desiredBodyAngularVelocityY(),
                            output.desiredBodyAngularVelocityZ(), errorAngularVelocityX,
                            errorAngularVelocityY, errorAngularVelocityZ,
                            binding.velocityController().index(), binding.velocityController().nodeIncarnation(),
                            binding.angularVelocityController() == null ? 0 : binding.angularVelocityController().index(),
                            binding.angularVelocityController() == null
                                    ? null
                                    : binding.angularVelocityController().nodeIncarnation(),
                            controllerIndexes(binding.altitudeSuppressors()),
                            controllerIndexes(binding.attitudeSuppressors()),
                            forward.status(), forward.facing(), forward.sourcePos(), forward.revision(),
                            linear.x(), linear.y(), linear.z(),
                            angular == null ? null : angular.x(),
                            angular == null ? null : angular.y(),
                            angular == null ? null : angular.z()
                    });
        } catch (Throwable ignored) {
        }
    }

    /**
     * Updates the remembered state before deciding. A first sample, a waypoint, arrival or capture
     * change, or force logs at once; unchanged samples log at most every 20 ticks. For example,
     * samples at ticks 100, 110 and 120 with nothing changing log at 100 and 120.
     */
    private boolean shouldLogControlSample(@Nullable UUID taskId, int waypointIndex, boolean arrived,
            boolean captureActive, boolean force) {
        if (!NavigationTerminalDiagnostics.isEnabled()) {
            // Disabled diagnostics reset the state, so re-enabling starts with a first sample.
            resetDebugControlState();
            return false;
        }
        if (level == null || level.isClientSide) {
            return false;
        }
        long gameTime = level.getGameTime();
        boolean firstSample = !debugControlLoggingActive || !Objects.equals(lastDebugTaskId, taskId);
        boolean waypointChanged = waypointIndex >= 0 && waypointIndex != lastDebugWaypointIndex;
        boolean arrivalChanged = arrived != lastDebugArrived;
        boolean captureChanged = captureActive != lastDebugCaptureActive;
        debugControlLoggingActive = true;
        lastDebugTaskId = taskId;
        lastDebugWaypointIndex = waypointIndex;
        lastDebugArrived = arrived;
        lastDebugCaptureActive = captureActive;
        // Unchanged samples are logged at most once every 20 ticks.
        if (!firstSample && !waypointChanged && !arrivalChanged && !captureChanged && !force
                && lastDebugControlLogGameTime != Long.MIN_VALUE
                && gameTime - lastDebugControlLogGameTime < DEBUG_LOG_INTERVAL_TICKS) {
            return false;
        }
        lastDebugControlLogGameTime = gameTime;
        return true;
    }

    private void resetDebugControlState() {
        lastDebugControlLogGameTime = Long.MIN_VALUE;
        debugControlLoggingActive = false;
        lastDebugArrived = false;
        lastDebugCaptureActive = false;
        lastDebugWaypointIndex = -1;
        lastDebugTaskId = null;
    }

    /**
     * Logs every task transition with network and profile context. Any exception is swallowed.
     */
    private void debugTaskStateTransition(NavigationTaskSnapshot previous, NavigationTaskSnapshot current) {
        if (!NavigationTerminalDiagnostics.isEnabled() || level == null || level.isClientSide) {
            return;
        }
        try {
            NavigationControlNetworkSnapshot network = controlNetworkSnapshot;
            NavigationProfileFingerprint fingerprint = current.profileFingerprint() != null
                    ? current.profileFingerprint() : previous.profileFingerprint();
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            // The structure id comes from the active lease, or else from the linked computer's
            // current vehicle sample.
            UUID structureId = activeIdentity == null ? debugStructureId() : activeIdentity.structureId();
            LOGGER.info(
                    "[NavigationTerminal] event=task_state gameTime={} dimension={} terminal={} computer={} "
                            + "structureUuid={} taskId={} previousTaskId={} phase={}=>{} blockReason={} detail={} "
                            + "taskRevision={} slotGeneration={} commandRevision={} profileSchema={} "
                            + "profileDocumentId={} profileDefinitionRevision={} profileHash={} networkStatus={} "
                            + "topologyEpoch={} networkRevision={} leaseActive={}",
                    level.getGameTime(), network.dimensionId(), worldPosition,
                    network.computerPosition(), structureId, current.taskId(),
                    previous.taskId(), previous.phase(), current.phase(),
                    current.blockReason(), current.detail(), current.revision(), current.slotGeneration(),
                    current.commandRevision(),
                    definition == null ? null : definition.schemaVersion(),
                    fingerprint == null ? null : fingerprint.documentId(),
                    fingerprint == null ? null : fingerprint.definitionRevision(),
                    fingerprint == null ? null : shortProfileHash(fingerprint.canonicalHash()),
                    network.status(), network.topologyEpoch(), network.revision(),
                    activeIdentity != null && activeLeaseToken != null);
        } catch (Throwable ignored) {
            // Diagnostic failures are ignored.
        }
    }

    private @Nullable UUID debugStructureId() {
        NavigationComputer computer = linkedComputer();
        if (computer == null) {
            return null;
        }
        return computer.getNavigationVehicleStateSnapshot().structureId();
    }

    /**
     * Age in milliseconds, with negative ages clamped to 0; for example 2,500,000 ns gives 2.5.
     */
    private static double vehicleSampleAgeMillis(NavigationVehicleStateSnapshot vehicle) {
        long ageNanos = System.nanoTime() - vehicle.sampledNanos();
        return Math.max(0L, ageNanos) / 1_000_000.0D;
    }

    /**
     * First 12 characters of the hash, or the whole hash if it is shorter.
     */
    private static String shortProfileHash(String canonicalHash) {
        return canonicalHash.substring(0, Math.min(12, canonicalHash.length()));
    }

    private static List<Integer> controllerIndexes(List<NavigationRouteBinding.Controller> controllers) {
        return controllers.stream().map(NavigationRouteBinding.Controller::index).toList();
    }

    /**
     * Returns the computer only if it exists at the linked position and also lists this terminal
     * as its controller.
     */
    private @Nullable NavigationComputer linkedComputer() {
        if (level == null) {
            return null;
        }
        BlockPos computerPos = getLinkedComputerPos();
        if (computerPos != null && level.getBlockEntity(computerPos) instanceof NavigationComputer computer
                && computer.hasReciprocalControllerAt(worldPosition)) {
            return computer;
        }
        return null;
    }

    /**
     * The slot must be valid, with the generation and fingerprint bound at start.
     */
    private boolean profileBindingMatches(NavigationProfileSlotSnapshot slot) {
        return slot.hasValidDefinition()
                && slot.slotGeneration() == boundSlotGeneration
                && Objects.equals(slot.fingerprint().orElse(null), boundFingerprint);
    }

    /**
     * Already waiting in WAITING_REFERENCE means nothing to do. A new wait captures the computer,
     * vehicle and binding, then releases the lease keeping progress observation. The wait is
     * stored after the release, because the release nulls it.
     */
    private void waitForReference(ExecutionContext context, NavigationRouteBinding binding) {
        if (referenceWait != null) {
            if (taskSnapshot.phase() == NavigationTaskPhase.WAITING_REFERENCE) {
                return;
            }
        }
        UUID taskId = taskSnapshot.taskId();
        if (referenceWait == null) {
            ReferenceWait waiting = new ReferenceWait(binding, context.computer().getBlockPos(),
                    context.vehicle().structureId(), context.vehicle().dimensionId());
            releaseActiveLease(true);
            referenceWait = waiting;
        }
        publishTaskState(NavigationTaskPhase.WAITING_REFERENCE, NavigationTaskBlockReason.NONE,
                "waiting_for_fixed_wing_reference", boundFingerprint, taskId, -1L);
    }

    /**
     * The computer, vehicle structure and dimension must be unchanged, then the topology epoch,
     * then the lease contract; each failure blocks with its own detail.
     */
    private boolean validateReferenceWait(
            ExecutionContext context,
            NavigationRouteBinding binding,
            ReferenceWait waiting) {
        if (!waiting.computerPosition().equals(context.computer().getBlockPos())
                || !Objects.equals(waiting.structureId(), context.vehicle().structureId())
                || !Objects.equals(waiting.dimensionId(), context.vehicle().dimensionId())) {
            blockAndRelease(NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE,
                    "reference_wait_vehicle_changed");
            return false;
        }
        if (waiting.binding().topologyEpoch() != context.network().topologyEpoch()) {
            blockAndRelease(NavigationTaskBlockReason.TOPOLOGY_CHANGED,
                    "reference_wait_topology_changed");
            return false;
        }
        if (!waiting.binding().sameLeaseContractAs(binding)) {
            blockAndRelease(NavigationTaskBlockReason.CONTROL_CONFIGURATION_CHANGED,
                    "reference_wait_binding_changed");
            return false;
        }
        return true;
    }

    /**
     * Logs only when the diagnostics class returns details for this failure.
     */
    private void debugDirectionFailure(
            RuntimeException failure,
            NavigationVehicleStateSnapshot vehicle) {
        String detail = NavigationTerminalDiagnostics.directionFailureDetails(failure);
        if (detail == null) {
            return;
        }
        try {
            LOGGER.info(
                    "[NavigationTerminal] event=invalid_direction terminal={} task={} commandRevision={} "
                            + "physicsTime={} vehicle={} previousStage={} previousLanding={} {}",
                    worldPosition, taskSnapshot.taskId(), nextCommandRevision, vehicle.physicsTimeSeconds(),
                    vehicle, routeFollower == null ? "none" : routeFollower.fixedWingStage(),
                    routeFollower == null ? "none" : routeFollower.fixedWingLandingTelemetry(), detail);
        } catch (RuntimeException ignored) {
            // Logging failures are ignored.
        }
    }

    /**
     * An orbit checkpoint is kept only while the follower is in an orbit. It pairs the last route
     * publication with the computer's body identity.
     */
    private void rememberOrbitPublication(NavigationComputer computer) {
        Object body = routeFollower != null && routeFollower.hasOrbitResumeState()
                ? computer.navigationBodyIdentity() : null;
        lastOrbitPublication = body == null ? null : new NavigationOrbitResume(lastRoutePublication, body);
    }

    /**
     * A stale or unavailable vehicle sample keeps the last orbit checkpoint for a later retry.
     * Other reasons drop it, and a transient block without an orbit leaves any existing orbit
     * resume unchanged.
     */
    private void blockAndRelease(NavigationTaskBlockReason reason, String detail) {
        boolean transientSample = reason == NavigationTaskBlockReason.VEHICLE_STATE_STALE
                || reason == NavigationTaskBlockReason.VEHICLE_STATE_UNAVAILABLE;
        if (transientSample && lastOrbitPublication != null && routeFollower != null
                && routeFollower.hasOrbitResumeState()) {
            orbitResume = lastOrbitPublication;
            landingLeaseLostNanos = System.nanoTime();
        } else if (!transientSample) {
            orbitResume = null;
        }
        lastOrbitPublication = null;
        lastRoutePublication = null;
        landingResume = null;
        UUID taskId = taskSnapshot.taskId();
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.BLOCKED, reason, detail,
                boundFingerprint, taskId, -1L);
    }

    /**
     * The landing checkpoint survives only a STALE_TOKEN on renewal or publication, and the orbit
     * checkpoint only together with it; both carry the time the lease was lost.
     */
    private void markPreempted(String detail) {
        UUID taskId = taskSnapshot.taskId();
        landingLeaseLostNanos = System.nanoTime();
        landingResume = detail.equals("route_lease_renew:STALE_TOKEN")
                || detail.equals("route_command_publish:STALE_TOKEN")
                ? lastRoutePublication : null;
        orbitResume = landingResume == null ? null : lastOrbitPublication;
        lastOrbitPublication = null;
        lastRoutePublication = null;
        releaseActiveLease();
        publishTaskState(NavigationTaskPhase.PREEMPTED, NavigationTaskBlockReason.LEASE_LOST, detail,
                boundFingerprint, taskId, -1L);
    }

    private void releaseActiveLease() {
        releaseActiveLease(false);
    }

    private void releaseActiveLease(boolean keepProgressObservation) {
        releaseActiveLease(keepProgressObservation, null);
    }

    /**
     * Runs inside a write fence. A held lease is released on the computer if it is still there.
     * After a RELEASED status with a completion context, the matching flight controller captures
     * the final direction, but only if its incarnation, authority revision and link all match.
     */
    private void releaseActiveLease(boolean keepProgressObservation, ExecutionContext completionContext) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (activeIdentity != null && activeLeaseToken != null && activeComputerPos != null
                    && level != null
                    && level.getBlockEntity(activeComputerPos) instanceof NavigationComputer computer) {
                NavigationLeaseBroker.Status released =
                        computer.releaseNavigationLease(activeIdentity, activeLeaseToken);
                if (released == NavigationLeaseBroker.Status.RELEASED && completionContext != null
                        && activeRouteBinding != null && activeRouteBinding.flightController() != null) {
                    NavigationRouteBinding.Controller binding = activeRouteBinding.flightController();
                    NavigationControllerSnapshot matchedNode = completionContext.network().controllers().stream()
                            .filter(node -> node.index() == binding.index()
                                    && binding.nodeIncarnation().equals(node.nodeIncarnation()))
                            .findFirst()
                            .orElse(null);
                    if (matchedNode != null) {
                        MouseFlightControllerBlockEntity terminal =
                                MouseFlightControllerBlockEntity.resolve(level.getBlockEntity(matchedNode.position()));
                        if (terminal != null
                                && binding.nodeIncarnation().equals(terminal.navigationNodeIncarnation())
                                && binding.localAuthorityRevision() == terminal.navigationLocalAuthorityRevision()
                                && terminal.isLinkedTo(activeComputerPos)) {
                            terminal.captureNavigationCompletionDirection(completionContext.vehicle());
                        }
                    }
                }
            }
            // All lease fields are cleared whether or not the release succeeded.
            activeIdentity = null;
            displayPublication = null;
            referenceWait = null;
            activeLeaseToken = null;
            activeBinding = null;
            activeRouteBinding = null;
            activeComputerPos = null;
            boundTopologyEpoch = -1L;
            nextCommandRevision = -1L;
            arrivalDwellTicks = 0;
            afnStartupWaitStartGameTime = Long.MIN_VALUE;
            // The resolver stays open only when progress observation is kept.
            if (!keepProgressObservation) {
                afnRouteResolver.close();
            }
        }
    }

    /**
     * Drops every resume checkpoint, output and selection tied to the bound profile. A checkpoint
     * still waiting to be restored after a load is kept.
     */
    private void clearProfileBinding() {
        lastRoutePublication = null;
        landingResume = null;
        lastOrbitPublication = null;
        orbitResume = null;
        redstoneOutput.reset();
        redstoneProgressAvailable = false;
        redstoneRouteComplete = false;
        if (!restoreCompletionPending && completionCheckpoint != null) {
            completionCheckpoint = null;
            setChanged();
        }
        resumeHoldingAfterLoad = false;
        goggleProgress.reset();
        boundSlotGeneration = -1L;
        boundFingerprint = null;
        routeFollower = null;
        routeSelection.reset();
    }

    /**
     * Maps the slot status to an idle snapshot: a valid profile is READY unless its schema is
     * unsupported, and each other status is BLOCKED with its own reason. Idle snapshots carry no
     * task id.
     */
    private void publishIdleState(NavigationProfileSlotSnapshot slot, String detail) {
        switch (slot.status()) {
            case VALID -> {
                NavigationProfileDefinition definition = slot.definition().orElseThrow();
                NavigationTaskBlockReason schemaReason =
                        NavigationTerminalProfileCompatibility.blockReason(definition);
                if (schemaReason != NavigationTaskBlockReason.NONE) {
                    publishTaskState(NavigationTaskPhase.BLOCKED, schemaReason,
                            "unsupported_profile_schema:" + definition.schemaVersion(),
                            slot.fingerprint().orElseThrow(), null, -1L);
                } else {
                    publishTaskState(NavigationTaskPhase.READY, NavigationTaskBlockReason.NONE,
                            detail, slot.fingerprint().orElseThrow(), null, -1L);
                }
            }
            case EMPTY -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.NO_PROFILE, "no_profile", null, null, -1L);
            case UNCONFIGURED -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.UNCONFIGURED_PROFILE, slot.reason(), null, null, -1L);
            case INVALID -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.INVALID_PROFILE, slot.reason(), null, null, -1L);
            case TRANSITIONING -> publishTaskState(NavigationTaskPhase.BLOCKED,
                    NavigationTaskBlockReason.PROFILE_CHANGED, slot.reason(), null, null, -1L);
            default -> {
            }
        }
    }

    /**
     * Each publication gets the next task revision. On COMPLETED or HOLDING with a fingerprint, a
     * completion checkpoint is recorded, with RELEASE_CONTROL standing for direct fly-to.
     * Telemetry is then synced immediately.
     */
    private void publishTaskState(
            NavigationTaskPhase phase,
            NavigationTaskBlockReason reason,
            String detail,
            @Nullable NavigationProfileFingerprint fingerprint,
            @Nullable UUID taskId,
            long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        if (nextTaskRevision == Long.MAX_VALUE) {
            throw new IllegalStateException("navigation task revision exhausted");
        }
        nextTaskRevision++;
        taskSnapshot = new NavigationTaskSnapshot(phase, reason, detail == null ? "" : detail,
                nextTaskRevision, getSlotGeneration(), fingerprint, taskId, commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
        debugTaskStateTransition(previous, taskSnapshot);
        if (fingerprint != null
                && (phase == NavigationTaskPhase.COMPLETED || phase == NavigationTaskPhase.HOLDING)) {
            NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
            if (definition != null) {
                NavigationCompletionCheckpoint checkpoint = new NavigationCompletionCheckpoint(fingerprint,
                        definition.isWaypointRoute()
                                ? definition.waypointRoute().endBehavior()
                                : NavigationProfileDefinition.EndBehavior.RELEASE_CONTROL);
                if (!checkpoint.equals(completionCheckpoint)) {
                    completionCheckpoint = checkpoint;
                    setChanged();
                }
            }
        }
        refreshGoggleTelemetry(true);
    }

    /**
     * Keeps the task revision and only updates the slot generation, command revision and time, so
     * editors quoting the revision are not made stale.
     */
    private void refreshRunningSnapshot(long commandRevision) {
        NavigationTaskSnapshot previous = taskSnapshot;
        taskSnapshot = new NavigationTaskSnapshot(previous.phase(), previous.blockReason(),
                previous.detail(), previous.revision(), getSlotGeneration(),
                previous.profileFingerprint(), previous.taskId(), commandRevision,
                level == null ? Long.MIN_VALUE : level.getGameTime());
    }

    /**
     * A profile change on the server releases the lease and drops the binding. The channel set is
     * reconciled: cleared registrations in auto mode, trimmed to the new route's channels in
     * manual mode, or emptied otherwise.
     */
    @Override
    protected void onProfileSlotSnapshotChanged(NavigationProfileSlotSnapshot previous,
            NavigationProfileSlotSnapshot current) {
        if (level == null || level.isClientSide) {
            return;
        }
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
            // For example, channels {A, B} with a new route defining only B keep {B}. If nothing
            // remains, the owner generation is reset.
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
        if (afnChannelSetChanged) {
            advanceConfigRevision();
        }
        publishIdleState(current, "profile_slot_changed");
        restoreCompletionAfterLoad(current);
    }

    /**
     * One-shot after a load. A checkpoint that does not match the slot is discarded. A matching
     * one selects the last waypoint; with a control-releasing end behavior, progress and COMPLETED
     * are restored and lastEffectiveEnabled is updated, so the same tick does not restart the
     * task.
     */
    private void restoreCompletionAfterLoad(NavigationProfileSlotSnapshot current) {
        if (!restoreCompletionPending) {
            return;
        }
        restoreCompletionPending = false;
        if (completionCheckpoint == null || !completionCheckpoint.matches(current)) {
            completionCheckpoint = null;
            setChanged();
            return;
        }
        NavigationProfileDefinition definition = current.definition().orElseThrow();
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

    /**
     * Publishes UNLINKED, COMPUTER_UNAVAILABLE or LINK_MISMATCH for each failed link check;
     * otherwise the computer's own snapshot.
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
        if (!computer.hasReciprocalControllerAt(worldPosition)) {
            publishControlNetwork(unavailableSnapshot(
                    NavigationControlNetworkSnapshot.Status.LINK_MISMATCH, computerPos, gameTime));
            return;
        }
        publishControlNetwork(computer.snapshotControlNetwork(worldPosition, gameTime));
    }

    /**
     * Not working, mode -1, epoch 0 and no controllers, with the terminal's dimension.
     */
    private NavigationControlNetworkSnapshot unavailableSnapshot(
            NavigationControlNetworkSnapshot.Status status,
            @Nullable BlockPos computerPos,
            long gameTime) {
        String dimensionId = level == null ? null : level.dimension().location().toString();
        return new NavigationControlNetworkSnapshot(
                status, dimensionId, computerPos, false, -1, 0L, gameTime, List.of());
    }

    /**
     * The revision advances only when status, dimension, computer, working flag, mode, epoch or
     * controllers differ. The sample time is ignored, and the candidate's own revision is replaced
     * with this counter.
     */
    private void publishControlNetwork(NavigationControlNetworkSnapshot candidate) {
        NavigationControlNetworkSnapshot previous = controlNetworkSnapshot;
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
        // Redstone output is reset before the base invalidation.
        redstoneOutput.reset();
        super.invalidate();
    }

    @Override
    public void destroy() {
        redstoneOutput.reset();
        super.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        // Chunk unload resets outputs and closes the resolver but keeps the AFN registrations.
        redstoneOutput.reset();
        afnRouteResolver.close();
        super.onChunkUnloaded();
    }

    @Override
    public void remove() {
        // AFN registrations are cleared and the computer unregistered only when the block is
        // really being removed. The lease is released in every case.
        redstoneOutput.reset();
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
        // The menu holds this block entity directly.
        return new NavigationTerminalMenu(containerId, playerInventory, this);
    }

    @Override
    public List<RedstoneAction> getRedstoneActions() {
        return REDSTONE_ACTIONS;
    }

    @Override
    public void applyRedstoneSignal(String actionId, boolean isHigh, boolean isRisingEdge, int strength) {
        // Without a proxy address, the signal counts as a direct signal.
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
        // Path pulses are handled only on the server with a valid, executable route; each outcome
        // is logged.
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
            // The selection moves by +1 or -1 within the route's path count, and pulse reports
            // whether anything changed.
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
            // A changed selection while enabled and completed restarts the task with the new
            // waypoint.
            if (changed && isEffectivelyEnabled()
                    && taskSnapshot.phase() == NavigationTaskPhase.COMPLETED) {
                requestStart();
            }
            return;
        }

        if (!"master_switch".equals(actionId)) return;
        boolean previous = masterSwitchSignalHigh;
        // The condition reads as (no id and no position) or no face, so a missing face alone also
        // counts as unaddressed.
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
        // Save and sync happen only when the combined level flips.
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
        try {
            NavigationProfileDefinition definition = slot.definition().orElse(null);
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
     * With neither id nor position, every source is dropped; otherwise only the sources that
     * belong to that proxy. Returns whether the combined level flipped.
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
        // The link state reports which claimed actions left with the proxy.
        Set<String> departing = proxyLinks.notifyProxyLink(isLinked, proxySlot, proxyId, proxyWorldPos);
        boolean masterSwitchChanged = false;
        if (!isLinked && departing.contains("master_switch")) {
            masterSwitchChanged = removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        }
        // When the last proxy unlinks, every remaining master-switch source is dropped.
        if (!isLinked && proxyLinks.isEmpty()) {
            masterSwitchChanged |= removeMasterSwitchSourcesForProxy(null, null);
        }
        // Every link notification saves and syncs, whether or not anything changed.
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
        // A proxy that no longer claims master_switch loses its high sources.
        boolean masterSwitchChanged = !claimedActions.contains("master_switch")
                && removeMasterSwitchSourcesForProxy(proxyId, proxyWorldPos);
        boolean routeClaimChanged = proxyLinks.updateClaims(proxyId, proxyWorldPos, claimedActions);
        // Saves and syncs only when a source or a claim changed.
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
        // Always false, matching the empty contributeWrench.
        return false; // Never contributes physics forces
    }

    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        // A different, loaded old computer is told to drop this terminal before the link moves.
        BlockPos previous = getLinkedComputerPos();
        if (level != null && previous != null && !previous.equals(computerPos)
                && level.isLoaded(previous)
                && level.getBlockEntity(previous) instanceof NavigationComputer oldComputer) {
            oldComputer.removeControllerAt(worldPosition);
        }
        // Any lease on the old computer is released before relinking.
        releaseActiveLease();
        offsetToComputer = computerPos.subtract(contributorPos);
        // Until the next tick's refresh, the network shows the new computer as unavailable.
        publishControlNetwork(unavailableSnapshot(
                NavigationControlNetworkSnapshot.Status.COMPUTER_UNAVAILABLE,
                computerPos,
                level == null ? Long.MIN_VALUE : level.getGameTime()));
        setChanged();
        sendData();
    }

    @Override
    public void clearLinkedComputer() {
        // Unlinking releases the lease and publishes UNLINKED at once.
        releaseActiveLease();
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
        // Compares the absolute position derived from the stored offset.
        return offsetToComputer != null && worldPosition.offset(offsetToComputer).equals(computerPos);
    }

    @Nullable
    @Override
    public BlockPos getLinkedComputerPos() {
        // Null when unlinked; otherwise the position derived from the stored offset.
        return offsetToComputer == null ? null : worldPosition.offset(offsetToComputer);
    }
}
