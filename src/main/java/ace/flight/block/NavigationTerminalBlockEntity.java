package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationCompletionCheckpoint;
import ace.flight.navigation.NavigationComputer;
import ace.flight.navigation.NavigationControlNetworkSnapshot;
import ace.flight.navigation.NavigationGoggleTelemetry;
import ace.flight.navigation.NavigationLandingResume;
import ace.flight.navigation.NavigationLeaseBroker;
import ace.flight.navigation.NavigationLeaseIdentity;
import ace.flight.navigation.NavigationOrbitResume;
import ace.flight.navigation.NavigationPlanBinding;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileFingerprint;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationRouteSelection;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalDiagnostics;
import ace.flight.navigation.NavigationTerminalVisuals;
import ace.flight.navigation.NavigationVehicleStateSnapshot;
import ace.flight.navigation.redstone.NavigationRedstoneOutput;
import ace.flight.observation.ObservableSource;
import ace.flight.platform.PlatformHooks;
import ace.flight.redstone.RedstoneAction;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;
import ace.flight.redstone.RedstoneSignalType;

import com.mojang.logging.LogUtils;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Block entity of the navigation terminal.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource
{
    private record ReferenceWait(NavigationRouteBinding binding, BlockPos computerPosition, UUID structureId, String dimensionId)
    {
    }
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 750 ms is 750,000,000 ns; a vehicle sample older than this makes liveDisplayIdentity return
     * null.
     */
    private static final long VEHICLE_STATE_MAX_AGE_NANOS = TimeUnit.MILLISECONDS.toNanos(750L);
    private static final long DEBUG_LOG_INTERVAL_TICKS = 20L;
    private static final String TAG_GOGGLE_TELEMETRY = "navigationGoggleTelemetry";
    private static final long GOGGLE_SYNC_INTERVAL_TICKS = 5L;
    private final NavigationRedstoneOutput redstoneOutput = new NavigationRedstoneOutput();
    private boolean redstoneProgressAvailable;
    private boolean redstoneRouteComplete;

    public NavigationRedstoneOutput redstoneOutput()
    {
        return redstoneOutput;
    }

    private final NavigationGoggleTelemetry.Progress goggleProgress = new NavigationGoggleTelemetry.Progress();
    private NavigationCompletionCheckpoint completionCheckpoint;
    private boolean restoreCompletionPending;
    private boolean resumeHoldingAfterLoad;
    private NavigationGoggleTelemetry goggleTelemetry = NavigationGoggleTelemetry.empty();
    @Nullable
    private NavigationGoggleTelemetry lastSyncedGoggleTelemetry;
    /**
     * Long.MIN_VALUE means never synced, so the first interval check always passes.
     */
    private long lastGoggleSyncGameTime = Long.MIN_VALUE;
    private static final String TAG_VISUAL_TARGET = "navigationVisualTarget";
    @Nullable
    private Vector3d visualTargetWorld;
    @Nullable
    private Vector3d lastSyncedVisualTarget;
    private boolean lastVisualWorking;
    private boolean clientVisualWorking;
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
     * Action ids must match the ACTION_ constants. The master switch is an on/off level, while
     * path stepping reacts to pulses.
     */
    private static final List<RedstoneAction> REDSTONE_ACTIONS = List.of(new RedstoneAction("master_switch",
            "action.create_flight_control.navigation_terminal.master_switch", RedstoneSignalType.ON_OFF, true),
            new RedstoneAction("next_path", "action.create_flight_control.navigation_terminal.next_path",
            RedstoneSignalType.PULSE),
            new RedstoneAction("previous_path", "action.create_flight_control.navigation_terminal.previous_path",
            RedstoneSignalType.PULSE));
    private static final NavigationRouteFollower.Constants ROUTE_CONSTANTS = new NavigationRouteFollower.Constants(2.0,
            0.75, 0.25, 0.25, 0.15, 0.02, Math.toRadians(2.0), 2.0, 10, 1.5);
    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    private final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    private final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    /**
     * A fresh id for a newly placed terminal; a disk load replaces it with the stored id.
     */
    private UUID afnRemoteDeviceId = UUID.randomUUID();
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private AfnVariableRemoteStatus afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
    private String afnRemoteDetail = "local_only";
    private boolean autoAfnInfiniteRange;
    private NavigationProfileDefinition afnRegisteredProfile;
    private static final String TAG_AFN_AUTO_AUTHORIZER = "navigationAfnAutoAuthorizer";
    private UUID afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
    /**
     * Long.MIN_VALUE means no wait before the next automatic attempt.
     */
    private long nextAutomaticAfnAttempt = Long.MIN_VALUE;
    private boolean afnAutoAuthorizerOffline;
    private boolean afnLegacyCleanupPending;
    private long configRevision;
    private long nextAutoRetryGameTime = Long.MIN_VALUE;
        private boolean defaultEnabled;
	/** Whether the optional path visualization is enabled. */
	private boolean pathDisplayEnabled;
    private boolean masterSwitchSignalHigh;
    private boolean lastEffectiveEnabled;
        @Nullable
        private volatile BlockPos offsetToComputer;
    /**
     * A new terminal starts unlinked at revision 0.
     */
    private volatile NavigationControlNetworkSnapshot controlNetworkSnapshot = NavigationControlNetworkSnapshot.unavailable(NavigationControlNetworkSnapshot.Status.UNLINKED,
            0L);
    private long nextControlNetworkRevision;
    /**
     * A new terminal starts blocked with no profile until the task logic publishes a real
     * snapshot.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(NavigationTaskBlockReason.NO_PROFILE,
            "no_profile", 0L, Long.MIN_VALUE);
    private long nextTaskRevision;
    /**
     * -1 marks that no revision or binding has been recorded yet.
     */
    private long nextCommandRevision = -1L;
    private long boundSlotGeneration = -1L;
    private long boundTopologyEpoch = -1L;

	/** Server ticks spent dwelling after a waypoint was reached. */
	private int arrivalDwellTicks;

	/** Server-side startup wait for AFN, in game time. */
	private long afnStartupWaitStartGameTime = Long.MIN_VALUE;

	/** Last game tick emitted to the debug control log. */
	private long lastDebugControlLogGameTime = Long.MIN_VALUE;
    private boolean debugControlLoggingActive;
    private String lastLandingEventKey;
    private String lastLandingSafetyKey;
    private String lastLandingReturnArcKey;
    private String lastLandingCandidateKey;
    private long lastLandingCandidateTick = Long.MIN_VALUE;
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
    @Nullable
    private NavigationLeaseBroker.LeaseToken activeLeaseToken;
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
    @Nullable
    private ReferenceWait referenceWait;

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

	public NavigationTerminalBlockEntity(BlockPos pos, BlockState blockState)
    {
        super(PlatformHooks.NAVIGATION_TERMINAL_BE_TYPE, pos, blockState);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean sync)
    {
        super.write(tag, registries, sync);
        // Sync tags go to clients and save tags go to disk, so the two key sets are kept apart.
        if (!sync)
        {
            tag.put("NavigationRedstone", redstoneOutput.save(registries));
            tag.putBoolean("PathDisplayEnabled", pathDisplayEnabled);
        }
        if (sync)
        {
            // Only the server captures fresh telemetry. A client-side write sends back whatever it
            // last received.
            if (level != null && !level.isClientSide)
            {
                goggleTelemetry = captureGoggleTelemetry();
            }
            tag.put(TAG_GOGGLE_TELEMETRY, goggleTelemetry.toTag());
            CompoundTag visual = new CompoundTag();
            boolean working = NavigationTerminalVisuals.working(
                isEffectivelyEnabled(), taskSnapshot.phase());
            visual.putBoolean("working", working);
            // Coordinates are written only while working and with a target. The "target" flag
            // tells read whether x, y and z are present.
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
            // Sync-only keys are stripped so saved data never holds goggle or visual state.
            tag.remove(TAG_GOGGLE_TELEMETRY);
            tag.remove(TAG_VISUAL_TARGET);
            if (completionCheckpoint != null)
            {
                tag.put("navigationCompletion", completionCheckpoint.toTag());
            }
            else
            {
                tag.remove("navigationCompletion");
            }
        }
        // Written for both sync and save. When the offset is null the keys are left out, and read
        // restores null.
        if (offsetToComputer != null)
        {
            tag.putInt("ocx", offsetToComputer.getX());
            tag.putInt("ocy", offsetToComputer.getY());
            tag.putInt("ocz", offsetToComputer.getZ());
        }
        tag.putBoolean(TAG_DEFAULT_ENABLED, defaultEnabled);
        tag.putBoolean(TAG_MASTER_SWITCH_HIGH, masterSwitchSignalHigh);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);
        proxyLinks.save(tag);
        if (!sync)
        {
            tag.putUUID(TAG_AFN_REMOTE_DEVICE_ID, afnRemoteDeviceId);
            // A nil owner generation is left out, and read treats a missing key as nil.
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
            // The authorizer is kept only while automatic infinite range is on. read applies the
            // same condition, so turning auto off drops the stored authorizer.
            if (autoAfnInfiniteRange
                && !AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer))
            {
                tag.putUUID(TAG_AFN_AUTO_AUTHORIZER, afnAutoAuthorizer);
            }
            else
            {
                tag.remove(TAG_AFN_AUTO_AUTHORIZER);
            }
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
            redstoneOutput.load(tag.getCompound("NavigationRedstone"), registries);
            pathDisplayEnabled = tag.getBoolean("PathDisplayEnabled");
            // Progress flags are not persisted. They start false after a load and are worked out
            // again by the server tick.
            redstoneProgressAvailable = false;
            redstoneRouteComplete = false;
        }
        if (sync)
        {
            goggleTelemetry = NavigationGoggleTelemetry.fromTag(
                tag.getCompound(TAG_GOGGLE_TELEMETRY));
            CompoundTag visual = tag.getCompound(TAG_VISUAL_TARGET);
            clientVisualWorking = visual.getBoolean("working");
            // The target is kept only if the server marked the terminal as working and included
            // coordinates.
            visualTargetWorld = clientVisualWorking && visual.getBoolean("target")
                ? new Vector3d(visual.getDouble("x"), visual.getDouble("y"), visual.getDouble("z"))
                : null;
            // Non-finite coordinates from the tag are dropped so rendering never gets NaN or
            // infinite positions.
            if (visualTargetWorld != null && !visualTargetWorld.isFinite())
            {
                visualTargetWorld = null;
            }
        }
        else {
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
        // Only "ocx" decides whether an offset exists. A missing "ocy" or "ocz" reads as 0.
        offsetToComputer = tag.contains("ocx") ? new BlockPos(tag.getInt("ocx"), tag.getInt("ocy"), tag.getInt("ocz")) : null;
        defaultEnabled = tag.getBoolean(TAG_DEFAULT_ENABLED);
        masterSwitchSignalHigh = tag.getBoolean(TAG_MASTER_SWITCH_HIGH);
        // A negative stored revision is clamped to 0.
        configRevision = Math.max(0L, tag.getLong(TAG_CONFIG_REVISION));
        proxyLinks.load(tag);
        if (!sync)
        {
            // A missing or nil device id is replaced with a new random one, so the terminal never
            // runs with a nil id.
            afnRemoteDeviceId = tag.hasUUID(TAG_AFN_REMOTE_DEVICE_ID)
                ? nonZeroOrRandom(tag.getUUID(TAG_AFN_REMOTE_DEVICE_ID))
                : UUID.randomUUID();
            afnRemoteOwnerGeneration = tag.hasUUID(TAG_AFN_REMOTE_OWNER_GENERATION)
                ? nonZeroOrNil(tag.getUUID(TAG_AFN_REMOTE_OWNER_GENERATION))
                : AfnVariableBatchRequest.NIL_UUID;
            infiniteRangeChannels.clear();
            ListTag channels = tag.getList(TAG_AFN_INFINITE_CHANNELS, Tag.TAG_COMPOUND);
            for (int index = 0; index < channels.size(); index++)
            {
                CompoundTag channel = channels.getCompound(index);
                if (channel.hasUUID("id"))
                {
                    UUID id = channel.getUUID("id");
                    // Nil channel ids are dropped. The set holds only real channels with no
                    // duplicates.
                    if (!AfnVariableBatchRequest.NIL_UUID.equals(id))
                    {
                        infiniteRangeChannels.add(id);
                    }
                }
            }
            autoAfnInfiniteRange = tag.getBoolean(TAG_AFN_AUTO_INFINITE_RANGE);
            // A stored profile that fails to decode or is not a waypoint route is discarded as
            // null.
            afnRegisteredProfile = tag.contains("afnRegisteredProfile", Tag.TAG_COMPOUND)
                ? NavigationProfileCodec.decode(tag.getCompound("afnRegisteredProfile"))
                    .definition().filter(NavigationProfileDefinition::isWaypointRoute).orElse(null)
                : null;
            // Channels with no registered waypoint profile to account for them are treated as
            // leftovers, and the next server tick clears them through clearLegacyAfnRegistrations.
            afnLegacyCleanupPending = afnRegisteredProfile == null && !infiniteRangeChannels.isEmpty();
            afnAutoAuthorizer = autoAfnInfiniteRange && tag.hasUUID(TAG_AFN_AUTO_AUTHORIZER)
                ? tag.getUUID(TAG_AFN_AUTO_AUTHORIZER)
                : AfnVariableBatchRequest.NIL_UUID;
            // The automatic attempt schedule and offline flag are reset, so the first server tick
            // after loading may try registration right away.
            nextAutomaticAfnAttempt = Long.MIN_VALUE;
            afnAutoAuthorizerOffline = false;
        }
        // Recomputed only after defaultEnabled and masterSwitchSignalHigh are read, so the cached
        // enable state matches the loaded inputs and not the values from before the load.
        lastEffectiveEnabled = isEffectivelyEnabled();
        if (!sync)
        {
            completionCheckpoint = NavigationCompletionCheckpoint.fromTag(
                tag.getCompound("navigationCompletion"));
            // Restoring is pending only when a checkpoint was actually stored.
            restoreCompletionPending = completionCheckpoint != null;
            resumeHoldingAfterLoad = false;
        }
    }

    /**
     * Replaces the nil UUID with a random one. Any other value is returned unchanged.
     */
    private static UUID nonZeroOrRandom(UUID value)
    {
        return AfnVariableBatchRequest.NIL_UUID.equals(value) ? UUID.randomUUID() : value;
    }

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
        if (level != null && !level.isClientSide)
        {
            // Legacy cleanup runs before automatic registration in the same tick.
            if (afnLegacyCleanupPending)
            {
                clearLegacyAfnRegistrations();
            }
            // The config revision advances only when reconciliation reports a change.
            if (reconcileAutomaticAfnInfiniteRange())
            {
                advanceConfigRevision();
            }
            tickAutomaticAfnRegistration();
            refreshControlNetworkSnapshot();
            reconcileAutomaticEnableState();
            // Reset every tick and set again only if this tick's task work makes progress
            // available.
            redstoneProgressAvailable = false;
            // Cleared before the task runs, so liveDisplayIdentity only ever sees a publication
            // made during the current server tick and a stale one cannot keep a lease identity
            // alive.
            displayPublication = null;
            // The task runs before completion progress is refreshed.
            tickNavigationTask();
            refreshCompletedProgress();
            tickRedstoneOutput();
            refreshGoggleTelemetry(false);
            refreshVisualState();
            if (pathDisplayEnabled)
            {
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
		// Calls from any other thread are ignored without effect.
		if (!isServerMainThread())
		{
			return;
		}
		// setChanged is called only on an actual change, so repeated identical calls do not mark
		// the chunk dirty.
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
		if (publication == null || activeIdentity == null || isRemoved()
			|| !(level instanceof ServerLevel server))
		{
			return null;
		}
		// Only running or holding tasks publish a display identity.
		boolean mode = taskSnapshot.phase() == NavigationTaskPhase.RUNNING
			|| taskSnapshot.phase() == NavigationTaskPhase.HOLDING;
		return mode
			&& publication.vehicle().isFreshAt(nowNanos, VEHICLE_STATE_MAX_AGE_NANOS)
			&& server.hasChunkAt(publication.computer().getBlockPos())
			&& server.getBlockEntity(publication.computer().getBlockPos()) == publication.computer()
			&& publication.computer().isNavigationDisplayPublicationLive(
			activeLeaseToken, publication.commandRevision(), nowNanos)
			? activeIdentity
			: null;
	}

}
