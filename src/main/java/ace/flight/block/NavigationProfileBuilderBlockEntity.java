/*
 * Edits the navigation profile stored in the custom data of the item the builder holds.
 * getEditorSnapshot reports the slot's state and stored tag. applyEditorDraft and saveAfnChannel
 * check thread, config revision and content, then go through writeProfile, which settles document
 * id and revision. configRevision is raised by the slot-change hook and probeRevision by every
 * probe write. Each edit names the counters it was made against, and a mismatch is refused as
 * stale. Probe items are saved with the block but left out of sync packets.
 */
package ace.flight.block;

import ace.flight.compat.afn.AfnFrequencyAddress;
import ace.flight.compat.firecontrol.FireControlMapCompat;
import ace.flight.navigation.NavigationProfileCodec;
import ace.flight.navigation.NavigationProfileDefinition;
import ace.flight.navigation.NavigationProfileDefinition.AfnChannel;
import ace.flight.navigation.NavigationProfileSlotSnapshot;
import ace.flight.navigation.NavigationTerminalProfileCompatibility;
import ace.flight.platform.PlatformHooks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The block where a navigation profile is written. The editor works on the profile item in the
 * slot: an applied draft is stored in the item (the builder keeps the document id and counts the
 * revision up when the content changes), and AFN channels of a route are captured from the
 * frequency held in the two probe slots. Edits name the config revision they were made against;
 * any change of the held profile advances it.
 */
public class NavigationProfileBuilderBlockEntity extends NavigationProfileHolderBlockEntity {
    /**
     * Measured after strip, so names must be 1 to 32 characters once outer whitespace is gone.
     */
    public static final int MAX_AFN_CHANNEL_NAME_LENGTH = 32;
    private static final String TAG_CONFIG_REVISION = "ConfigRevision";
    private static final String TAG_PROBE = "AfnProbe";

    /**
     * Saved and synced; raised only in onProfileSlotSnapshotChanged.
     */
    private long configRevision;
    /** Advances on every change of the probe frequency, so a capture names the frequency it saw. */
    private long probeRevision;
    /**
     * Side 0 and side 1 of the probe, each holding one item or EMPTY, never null.
     */
    private final ItemStack[] probe = {ItemStack.EMPTY, ItemStack.EMPTY};

    public NavigationProfileBuilderBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.NAVIGATION_PROFILE_BUILDER_BE_TYPE, pos, state);
    }

    /** What the slot holds, for the editor. */
    public enum ConfigurationState {
        EMPTY,
        UNCONFIGURED,
        INVALID,
        CONFIGURED
    }

    /** The draft is the held profile's tag (also when it is refused), empty when there is none. */
    public record EditorSnapshot(ConfigurationState state, long configRevision, CompoundTag draft,
            FcMapSource fcMapSource) {
    }

    /** Whether Create: Fire Control map markers can be read here, and why not. */
    public record FcMapSource(boolean available, String reason) {
    }

    public record ApplyResult(Status status, String reason, EditorSnapshot snapshot) {
        public enum Status {
            APPLIED,
            STALE,
            INVALID,
            NOT_READY
        }
    }

    /** Captured is true once the change is stored; a deleted channel comes back null. */
    public record SaveResult(boolean captured, @Nullable AfnChannel channel, String reason) {
    }

    public EditorSnapshot getEditorSnapshot() {
        CompoundTag stored = storedProfile();
        // Checked in order: no profile item gives EMPTY, an item without a profile tag gives
        // UNCONFIGURED, and a tag that fails decoding or the terminal check gives INVALID.
        ConfigurationState state = !hasNavigationProfile() ? ConfigurationState.EMPTY
                : stored == null ? ConfigurationState.UNCONFIGURED
                : check(stored).definition().isEmpty() ? ConfigurationState.INVALID
                : ConfigurationState.CONFIGURED;
        return new EditorSnapshot(state, configRevision, stored == null ? new CompoundTag() : stored, fcMapSource());
    }

    /**
     * Writes the draft (a profile tag) to the held item. It needs the server thread and a profile
     * item, the current config revision, and a profile that decodes and that the terminal can run.
     */
    public ApplyResult applyEditorDraft(long expectedConfigRevision, CompoundTag draft) {
        // The checks run in this order, and every refusal still carries a fresh snapshot, so the
        // editor can reload the current state and revision.
        if (!isServerMainThread() || !hasNavigationProfile()) {
            return new ApplyResult(ApplyResult.Status.NOT_READY, "not_ready", getEditorSnapshot());
        }
        // A draft made against an older revision is refused even when its content would be valid.
        if (expectedConfigRevision != configRevision) {
            return new ApplyResult(ApplyResult.Status.STALE, "stale", getEditorSnapshot());
        }
        NavigationProfileCodec.Result checked = check(draft);
        if (checked.definition().isEmpty()) {
            return new ApplyResult(ApplyResult.Status.INVALID, checked.reason(), getEditorSnapshot());
        }
        writeProfile(checked.definition().get());
        return new ApplyResult(ApplyResult.Status.APPLIED, "applied", getEditorSnapshot());
    }

    /**
     * Stores the probe's frequency as the route's AFN channel at replaceIndex (-1 appends), or
     * deletes the channel there. A channel some waypoint reads is neither deleted nor renamed.
     */
    public SaveResult saveAfnChannel(long expectedConfigRevision, long expectedProbeRevision, int replaceIndex,
            String channelName, boolean delete) {
        if (!isServerMainThread()) {
            return refused("not_ready");
        }
        if (expectedConfigRevision != configRevision) {
            return refused("stale_config");
        }
        // A delete reads no frequency, so only captures must match the probe revision.
        if (!delete && expectedProbeRevision != probeRevision) {
            return refused("stale_probe");
        }
        NavigationProfileDefinition current = heldDefinition();
        // Only a stored waypoint route that decodes and passes the terminal check has channels to
        // edit.
        if (current == null || !current.isWaypointRoute()) {
            return refused("no_route");
        }
        NavigationProfileDefinition.WaypointRoute route = current.waypointRoute();
        List<AfnChannel> channels = new ArrayList<>(route.afnChannels());
        // Example with three channels: a save accepts indices -1 to 2, where -1 appends, while a
        // delete accepts only 0 to 2.
        if (replaceIndex < -1 || replaceIndex >= channels.size() || (delete && replaceIndex < 0)) {
            return refused("invalid_index");
        }
        AfnChannel previous = replaceIndex < 0 ? null : channels.get(replaceIndex);
        String name = channelName.strip();
        // A new channel, with previous null, is never counted as referenced.
        boolean referenced = previous != null && route.referencedAfnChannelNames().contains(previous.name());
        if (delete) {
            if (referenced) {
                return refused("channel_referenced");
            }
            channels.remove(replaceIndex);
            writeChannels(current, channels);
            return new SaveResult(true, null, "deleted");
        }
        if (name.isEmpty() || name.length() > MAX_AFN_CHANNEL_NAME_LENGTH) {
            return refused("invalid_name");
        }
        // The replaced channel is compared by identity and left out, so saving it again under its
        // own name is no duplicate.
        if (channels.stream().anyMatch(channel -> channel != previous && channel.name().equals(name))) {
            return refused("duplicate_name");
        }
        // A referenced channel may have its frequency captured again as long as its name stays the
        // same.
        if (referenced && !previous.name().equals(name)) {
            return refused("channel_referenced");
        }
        // At least one probe side must hold an item for there to be a frequency.
        if (probe[0].isEmpty() && probe[1].isEmpty()) {
            return refused("empty_frequency");
        }
        // A new channel starts as SCALAR; a replaced one keeps its value kind, so only its name
        // and frequency change.
        AfnChannel channel = new AfnChannel(name,
                previous == null ? NavigationProfileDefinition.AfnValueKind.SCALAR : previous.valueKind(),
                AfnFrequencyAddress.fromStacks(probe[0], probe[1]));
        if (previous == null) {
            channels.add(channel);
        } else {
            channels.set(replaceIndex, channel);
        }
        writeChannels(current, channels);
        return new SaveResult(true, channel, "captured");
    }

    public ItemStack getProbeItem(int side) {
        return probe[side];
    }

    /** One item of the stack's kind and data goes into the probe side; an empty stack clears it. */
    public void setProbeItem(int side, ItemStack stack) {
        // The revision rises on every call, even when the same item is set again or an empty side
        // is cleared, so a capture pending against the old revision goes stale.
        probe[side] = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        probeRevision++;
        setChanged();
    }

    public long getProbeRevision() {
        return probeRevision;
    }

    @Override
    protected void onProfileSlotSnapshotChanged(NavigationProfileSlotSnapshot previous,
            NavigationProfileSlotSnapshot current) {
        // Any reported slot change moves the revision on, so pending drafts and captures made
        // before it are refused as stale.
        configRevision++;
        setChanged();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.navigation_profile_builder");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new NavigationProfileBuilderMenu(containerId, playerInventory, this);
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean sync) {
        super.write(tag, registries, sync);
        tag.putLong(TAG_CONFIG_REVISION, configRevision);
        // Probe items go only into saved data, not into sync packets, while the config revision
        // goes into both.
        if (!sync) {
            CompoundTag probeTag = new CompoundTag();
            for (int side = 0; side < probe.length; side++) {
                if (!probe[side].isEmpty()) {
                    probeTag.put(Integer.toString(side), probe[side].saveOptional(registries));
                }
            }
            tag.put(TAG_PROBE, probeTag);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean sync) {
        super.read(tag, registries, sync);
        // A missing tag reads as 0, and max keeps a negative saved value at 0.
        configRevision = Math.max(0L, tag.getLong(TAG_CONFIG_REVISION));
        if (!sync) {
            CompoundTag probeTag = tag.getCompound(TAG_PROBE);
            for (int side = 0; side < probe.length; side++) {
                String key = Integer.toString(side);
                // A side missing from the tag, or stored under another tag type, loads as EMPTY.
                probe[side] = probeTag.contains(key, Tag.TAG_COMPOUND)
                        ? ItemStack.parseOptional(registries, probeTag.getCompound(key)) : ItemStack.EMPTY;
            }
        }
    }

    /** The profile tag in the held item's data, or null when there is none. */
    @Nullable
    private CompoundTag storedProfile() {
        // Reading works on a copied tag and never alters the item; an item without custom data
        // yields an empty tag and thus null.
        CompoundTag data = getProfileItem().getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return data.contains(PROFILE_DATA_KEY, Tag.TAG_COMPOUND) ? data.getCompound(PROFILE_DATA_KEY) : null;
    }

    @Nullable
    private NavigationProfileDefinition heldDefinition() {
        CompoundTag stored = storedProfile();
        // A tag that fails the checks counts the same as no profile.
        return stored == null ? null : check(stored).definition().orElse(null);
    }

    /** The codec's checks, then the terminal's: a profile it cannot run is refused too. */
    private static NavigationProfileCodec.Result check(CompoundTag profile) {
        // A decode that succeeds but cannot run on the terminal becomes an empty result with the
        // reason unsupported_profile.
        NavigationProfileCodec.Result result = NavigationProfileCodec.decode(profile);
        if (result.definition().isPresent()
                && !NavigationTerminalProfileCompatibility.isExecutable(result.definition().get())) {
            return new NavigationProfileCodec.Result(Optional.empty(), "unsupported_profile");
        }
        return result;
    }

    private void writeChannels(NavigationProfileDefinition current, List<AfnChannel> channels) {
        NavigationProfileDefinition.WaypointRoute route = current.waypointRoute();
        // Every field of the held definition is carried over except the route's channel list;
        // writeProfile then settles the id and revision.
        writeProfile(new NavigationProfileDefinition(current.schemaVersion(), current.documentId(),
                current.definitionRevision(), current.target(), current.directFlyTo(),
                new NavigationProfileDefinition.WaypointRoute(route.paths(), route.dimension(), route.endBehavior(),
                        route.flyThroughFinalWaypoint(), route.hoverAttitude(), channels, route.profileName())));
    }

    /**
     * Stores the content under the held document's id; a changed content gets the next revision.
     * An item without a valid profile starts a new document at revision 1.
     */
    private void writeProfile(NavigationProfileDefinition content) {
        NavigationProfileDefinition held = heldDefinition();
        // Without a valid held profile a new random id is made, so replacing an invalid profile
        // starts a new document.
        UUID documentId = held == null ? UUID.randomUUID() : held.documentId();
        // Example: with held revision 4, content with the same canonical hash stays at 4 and
        // changed content becomes 5.
        long revision = held == null ? 1L
                : held.definitionRevision() + (held.canonicalHash().equals(content.canonicalHash()) ? 0L : 1L);
        // The incoming content's own id and revision are dropped in favour of the ones just worked
        // out.
        NavigationProfileDefinition written = new NavigationProfileDefinition(content.schemaVersion(), documentId,
                revision, content.target(), content.directFlyTo(), content.waypointRoute());
        // A one-item copy is changed and put back with setProfileItem, and observeProfileSlot is
        // called once the slot holds the new item.
        ItemStack item = getProfileItem().copyWithCount(1);
        CompoundTag data = item.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        data.put(PROFILE_DATA_KEY, NavigationProfileCodec.encode(written));
        item.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        setProfileItem(item);
        observeProfileSlot();
    }

    private FcMapSource fcMapSource() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return new FcMapSource(false, "fcmap_source_unavailable");
        }
        try {
            // The sample is taken only to see whether it throws. Its result is discarded, and the
            // exception's message, or a fixed key when it has none, becomes the reason.
            FireControlMapCompat.sample(serverLevel, worldPosition);
            return new FcMapSource(true, "");
        } catch (RuntimeException unavailable) {
            return new FcMapSource(false,
                    Objects.requireNonNullElse(unavailable.getMessage(), "fcmap_source_unavailable"));
        }
    }

    private static SaveResult refused(String reason) {
        return new SaveResult(false, null, reason);
    }

    /** Edits are taken on the server thread only. */
    private boolean isServerMainThread() {
        // Requires a server level and a call on that server's own thread; on the client this is
        // always false.
        return level instanceof ServerLevel serverLevel && serverLevel.getServer().isSameThread();
    }
}
