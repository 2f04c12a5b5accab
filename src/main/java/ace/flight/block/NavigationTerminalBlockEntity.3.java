package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.afn.AfnVariableBatchRequest;
import ace.flight.compat.afn.AfnVariableChannelRequest;
import ace.flight.compat.afn.AfnVariableRemoteState;
import ace.flight.compat.afn.AfnVariableRemoteStatus;
import ace.flight.navigation.NavigationAfnRouteResolver;
import ace.flight.navigation.NavigationAttitudeStatus;
import ace.flight.navigation.NavigationControllerKind;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationRouteBinding;
import ace.flight.navigation.NavigationRouteFollower;
import ace.flight.navigation.NavigationTaskBlockReason;
import ace.flight.navigation.NavigationTaskPhase;
import ace.flight.navigation.NavigationTaskSnapshot;
import ace.flight.navigation.NavigationTerminalAfnAutoEnablePolicy;
import ace.flight.observation.ObservableSource;
import ace.flight.redstone.RedstoneControllable;
import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity that holds a navigation profile and keeps its long-signal (AFN) channel
 * registration in step with it. Every config edit is checked against configRevision, so an editor
 * working from an outdated snapshot gets STALE instead of overwriting newer changes.
 */
public final class NavigationTerminalBlockEntity extends NavigationProfileHolderBlockEntity
        implements WrenchContributor, MenuProvider, RedstoneControllable, IHaveGoggleInformation, ObservableSource {
    private final NavigationAfnRouteResolver afnRouteResolver = new NavigationAfnRouteResolver();
    private final Set<UUID> infiniteRangeChannels = new HashSet<>();
    private UUID afnRemoteDeviceId = UUID.randomUUID();
    private UUID afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
    private AfnVariableRemoteStatus afnRemoteStatus = AfnVariableRemoteStatus.LOCAL_ONLY;
    private String afnRemoteDetail = "local_only";
    private boolean autoAfnInfiniteRange;
    private NavigationProfileDefinition afnRegisteredProfile;
    private UUID afnAutoAuthorizer = AfnVariableBatchRequest.NIL_UUID;
    private long nextAutomaticAfnAttempt = Long.MIN_VALUE;
    private boolean afnAutoAuthorizerOffline;
    private boolean afnLegacyCleanupPending;
    private long configRevision;
    private boolean defaultEnabled;
    /**
     * Volatile so a snapshot replaced on the server thread is seen whole by readers on other
     * threads.
     */
    private volatile NavigationTaskSnapshot taskSnapshot = NavigationTaskSnapshot.blocked(NavigationTaskBlockReason.NO_PROFILE,
            "no_profile", 0L, Long.MIN_VALUE);
    @Nullable
    private NavigationRouteBinding activeRouteBinding;
    @Nullable
    private NavigationRouteFollower routeFollower;

    /**
     * Every outcome carries a fresh editor snapshot, so callers can resync even after STALE or
     * REJECTED.
     */
    public record ConfigResult(ConfigResult.Status status, String reason, EditorSnapshot snapshot) {
        public enum Status { APPLIED, STALE, REJECTED, NOT_READY }

        public static ConfigResult applied(EditorSnapshot s) { return new ConfigResult(Status.APPLIED, "applied", s); }
        public static ConfigResult stale(EditorSnapshot s) { return new ConfigResult(Status.STALE, "stale", s); }
        public static ConfigResult rejected(String r, EditorSnapshot s) { return new ConfigResult(Status.REJECTED, r, s); }
        public static ConfigResult notReady(EditorSnapshot s) { return new ConfigResult(Status.NOT_READY, "not_ready", s); }
    }

    /**
     * Revision check as an optimistic lock. The revision advances only when the value actually
     * changes, but APPLIED is returned either way.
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

    public ConfigResult setAfnAutoInfiniteRange(long expectedConfigRevision, boolean enabled, ServerPlayer player) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) return ConfigResult.stale(getEditorSnapshot());
        // Disabling clears the authorizer and retry schedule. Only the two auto-authorization
        // details are reset to LOCAL_ONLY; any other remote failure detail stays visible.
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

    private ConfigResult enableAutomaticAfnInfiniteRange(ServerPlayer player) {
        autoAfnInfiniteRange = true;
        // A null player keeps whatever authorizer was recorded before.
        if (player != null) {
            afnAutoAuthorizer = player.getUUID();
        }
        afnAutoAuthorizerOffline = false;
        // The first automatic retry comes 100 game ticks after enabling. Long.MIN_VALUE lets the
        // first check pass at once.
        nextAutomaticAfnAttempt = level == null ? Long.MIN_VALUE : level.getGameTime() + 100L;
        requestAutomaticAfnSelection(player);
        advanceConfigRevision();
        return ConfigResult.applied(getEditorSnapshot());
    }

    /**
     * Only SDK-authenticated channels that the profile references are requested. If there are
     * none, this returns without touching the remote state. When no authorization is needed
     * afterwards, the state falls back to LOCAL_ONLY.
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
        if (!waitForAutomaticAfnAuthorization()) {
            applyAfnRemoteState(AfnVariableRemoteState.LOCAL_ONLY);
        }
    }

    @Override
    protected void onProfileSlotInteraction(ServerPlayer player) {
        // Ignored unless the caller is a live, non-spectator player in this level and this entity
        // is still the one at its position.
        if (!isServerMainThread() || player.isSpectator() || !player.isAlive()
                || player.level() != level || level.getBlockEntity(getBlockPos()) != this) {
            return;
        }
        observeProfileSlot();
        if (autoAfnInfiniteRange) {
            // The first player to touch the slot becomes the authorizer when none is recorded.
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
        // The next attempt is scheduled before the authorizer checks. A missing, offline or dead
        // authorizer therefore waits 100 ticks between attempts, for example tick 2000 and then
        // tick 2100, rather than retrying every tick.
        nextAutomaticAfnAttempt = now + 100L;
        if (AfnVariableBatchRequest.NIL_UUID.equals(afnAutoAuthorizer)) {
            return;
        }
        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(afnAutoAuthorizer);
        // This flag only chooses which detail waitForAutomaticAfnAuthorization publishes.
        afnAutoAuthorizerOffline = player == null;
        if (player == null || player.isSpectator() || !player.isAlive()) {
            return;
        }
        // Snapshot taken so the revision advances only when the selection or the registered
        // profile actually changed.
        Set<UUID> before = Set.copyOf(infiniteRangeChannels);
        NavigationProfileDefinition registeredBefore = afnRegisteredProfile;
        requestAutomaticAfnSelection(player);
        if (!before.equals(infiniteRangeChannels)
                || !Objects.equals(registeredBefore, afnRegisteredProfile)) {
            advanceConfigRevision();
        }
    }

    public ConfigResult setAfnInfiniteRange(long expectedConfigRevision, UUID channelId, boolean enabled) {
        return setAfnInfiniteRange(expectedConfigRevision, channelId, enabled, null);
    }

    public ConfigResult setAfnInfiniteRange(
            long expectedConfigRevision, UUID channelId, boolean enabled, ServerPlayer player) {
        if (!isServerMainThread()) return ConfigResult.notReady(getEditorSnapshot());
        if (expectedConfigRevision != configRevision) return ConfigResult.stale(getEditorSnapshot());
        // Per-channel edits are refused while auto mode owns the selection.
        if (autoAfnInfiniteRange) return ConfigResult.rejected("afn_auto_mode_enabled", getEditorSnapshot());
        NavigationProfileDefinition.AfnChannel channel = findCurrentAfnChannel(channelId);
        if (channel == null) return ConfigResult.rejected("afn_channel_not_found", getEditorSnapshot());
        // Enabling needs at least one authenticated side. Disabling is always allowed.
        if (enabled && !sdkAuthenticated(channel)) return ConfigResult.rejected("afn_channel_requires_recapture_or_authentication", getEditorSnapshot());
        // This works on a copy so the stored set stays unchanged if registration fails.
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
     * True when either side of the frequency pair is authenticated.
     */
    private static boolean sdkAuthenticated(NavigationProfileDefinition.AfnChannel channel) {
        return channel.frequency().first().authenticated() || channel.frequency().second().authenticated();
    }

    /**
     * Channels with no stack snapshot on either side are left out. Ids in the set that do not
     * match a profile channel are ignored.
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
     * The order matters here. Pending legacy cleanup runs first. Then any registration for a
     * different profile is cleared. Only after the resolver accepts the new request is the local
     * selection replaced, so a failure at any step leaves infiniteRangeChannels and
     * afnRegisteredProfile as they were.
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
            // If clearing the old registration fails, a new device identity is the only way
            // forward. That happens only with a player present, a non-empty selection, and a
            // resolver that reports it needs one. An empty selection cannot be satisfied that way,
            // so it fails.
            if (player == null || desired.isEmpty() || !afnRouteResolver.requiresNewDeviceIdentity()) {
                return false;
            }
            renewCopiedAfnDeviceIdentity();
        }
        if (profile == null) {
            // A missing or non-waypoint profile can only satisfy a request to enable nothing.
            return desired.isEmpty();
        }
        if (!afnRouteResolver.configureLongSignal(
                player, serverLevel, getBlockPos(), sdkRequest(profile, desired))) {
            // One retry under a fresh identity, on the same conditions as the clearing step above.
            if (player == null || desired.isEmpty() || !afnRouteResolver.requiresNewDeviceIdentity()) {
                return false;
            }
            renewCopiedAfnDeviceIdentity();
            if (!afnRouteResolver.configureLongSignal(
                    player, serverLevel, getBlockPos(), sdkRequest(profile, desired))) {
                return false;
            }
        }
        infiniteRangeChannels.clear();
        infiniteRangeChannels.addAll(desired);
        // An empty selection leaves no profile registered, so a later profile change does not
        // trigger a clear.
        afnRegisteredProfile = desired.isEmpty() ? null : profile;
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
        return true;
    }

    // Drops the current device identity and all registrations tied to it, e.g. after the block was copied.
    private void renewCopiedAfnDeviceIdentity() {
        afnRouteResolver.close();
        // A new random id means later requests register as a different device.
        afnRemoteDeviceId = UUID.randomUUID();
        infiniteRangeChannels.clear();
        afnRegisteredProfile = null;
        afnRemoteOwnerGeneration = AfnVariableBatchRequest.NIL_UUID;
        setChanged();
    }

    public boolean ownsAfnDeviceIdentity(UUID identity) {
        return afnRemoteDeviceId.equals(identity);
    }

    // Disables every previously registered channel by id, using empty frequency addresses.
    private boolean clearLegacyAfnRegistrations() {
        // Runs without a player. With no server level, or when the resolver refuses, the flag
        // stays set so the next caller tries again.
        if (!afnLegacyCleanupPending) {
            return true;
        }
        if (level instanceof ServerLevel serverLevel) {
            AfnFrequencyAddress empty = AfnFrequencyAddress.fromStacks(ItemStack.EMPTY, ItemStack.EMPTY);
            ArrayList<AfnVariableChannelRequest> requests = new ArrayList<>();
            int index = 0;
            for (UUID id : infiniteRangeChannels) {
                // The running index gives each request a distinct name: legacy0, legacy1 and so
                // on.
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

    private boolean clearAfnSdkRegistration() {
        return clearAfnSdkRegistration(null);
    }

    /**
     * This resends the registered profile with nothing enabled, which disables every channel it
     * had. With nothing registered, it returns true without contacting the resolver.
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
     * Returns true while auto mode still needs authorization for the current profile. In that case
     * it publishes REGISTRATION_FAILED and blocks the task. blockAndRelease runs only when the
     * task is not already blocked with the same reason and detail, so repeated attempts do not
     * release it again.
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
     * Returns true only when a registration for a different profile was cleared. The detail then
     * asks the user to reauthorize.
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
     * This throws instead of wrapping, because a wrapped counter would let an old expected
     * revision match again.
     */
    private void advanceConfigRevision() {
        if (configRevision == Long.MAX_VALUE) throw new IllegalStateException("navigation terminal config revision exhausted");
        configRevision++;
        setChanged();
        sendData();
    }

    /**
     * Config edits are accepted only on the server main thread. Any other caller gets NOT_READY.
     */
    private boolean isServerMainThread() { return level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread(); }

    @Nullable
    private NavigationProfileDefinition.AfnChannel findCurrentAfnChannel(UUID channelId) {
        for (NavigationProfileDefinition.AfnChannel channel : currentAfnChannels()) {
            if (NavigationAfnRouteResolver.channelConfigurationId(channel).equals(channelId)) return channel;
        }
        return null;
    }

    /**
     * Empty when the slot has no valid definition or the profile is not a waypoint route.
     */
    private List<NavigationProfileDefinition.AfnChannel> currentAfnChannels() {
        NavigationProfileSlotSnapshot slot = getProfileSlotSnapshot();
        if (!slot.hasValidDefinition()) return List.of();
        NavigationProfileDefinition definition = slot.definition().orElseThrow();
        return definition.isWaypointRoute() ? definition.waypointRoute().afnChannels() : List.of();
    }

    private static Optional<UUID> authenticationOwner(NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        if (first.isPresent() && second.isPresent() && !first.orElseThrow().equals(second.orElseThrow())) {
            return Optional.empty();
        }
        return first.isPresent() ? first : second;
    }

    private static boolean authenticationOwnerMismatch(NavigationProfileDefinition.AfnChannel channel) {
        Optional<UUID> first = channel.frequency().first().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        Optional<UUID> second = channel.frequency().second().boardAddress().flatMap(AfnFrequencyAddress.BoardAddress::owner);
        return first.isPresent() && second.isPresent() && !first.orElseThrow().equals(second.orElseThrow());
    }

    private static Set<String> referencedAfnChannelNames(NavigationProfileDefinition.WaypointRoute route) {
        Set<String> referenced = route.referencedAfnChannelNames();
        return Set.copyOf(referenced);
    }

    public record AfnChannelView(UUID id, String name, NavigationProfileDefinition.AfnValueKind valueKind,
        boolean referenced, boolean infiniteRange, boolean authenticationReady) {}

    /**
     * The attitude mode comes from the follower's current waypoint, capped at the last path, or
     * from the first path when nothing is following. FOLLOW_FLIGHT_TERMINAL makes the flight
     * controller primary; other modes make the angular velocity controller primary. The
     * non-primary one is reported as suppressed, together with every suppressor except altitude
     * hold.
     */
    private NavigationAttitudeStatus attitudeStatus() {
        NavigationProfileDefinition definition = getProfileSlotSnapshot().definition().orElse(null);
        if (definition == null || !definition.isWaypointRoute()) return NavigationAttitudeStatus.EMPTY;
        List<NavigationProfileDefinition.PathEntry> paths = definition.waypointRoute().paths();
        int index = routeFollower == null ? 0 : Math.min(routeFollower.waypointIndex(), paths.size() - 1);
        NavigationProfileDefinition.AttitudeControl mode = paths.get(index).attitudeControl();
        if (activeRouteBinding == null) return new NavigationAttitudeStatus(mode.serializedName(), 0, List.of());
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

}
