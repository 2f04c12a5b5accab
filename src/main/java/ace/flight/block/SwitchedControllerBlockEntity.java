/*
 * Abstract base for Create-powered flight controllers that combines a stored on/off setting, a
 * redstone master switch, up to two redstone proxy links and a link to a flight computer. The
 * enabled state comes from the setting and the master switch, and navigation participation can
 * override it. Each setting change goes through settingsChanged, which raises navigationRevision,
 * marks the block for saving and syncs it to clients. Computer-link changes run inside a
 * NavigationControlCommitFence write scope. Proxy queries pass straight to the shared
 * RedstoneProxyLinkState.
 */
package ace.flight.block;

import ace.flight.api.WrenchContributor;
import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlCommitFence;
import ace.flight.navigation.NavigationControllerCommandView;
import ace.flight.redstone.ProxyFace;
import ace.flight.redstone.RedstoneControllable;
import ace.flight.redstone.RedstoneProxyLinkState;
import ace.flight.redstone.RedstoneProxySignalSource;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * What the attitude hold and the couplers share: Create power, a master switch that inverts
 * defaultEnabled, up to two redstone proxies and a link to a flight computer.
 */
public abstract class SwitchedControllerBlockEntity extends KineticBlockEntity
        implements WrenchContributor, RedstoneControllable {
    /**
     * Starts true, and read keeps that value when a tag has no defaultEnabled key.
     */
    public boolean defaultEnabled = true;
    /** A high master switch inverts defaultEnabled. */
    protected boolean masterSwitchSignalHigh;
    /** Enabled and powered at the last server tick. */
    protected boolean lastTotalPowered;
    /**
     * Only ever increases: on each settings change and on each NBT read. It is exposed through
     * navigationLocalAuthorityRevision.
     */
    protected long navigationRevision;

    protected final RedstoneProxyLinkState proxyLinks = new RedstoneProxyLinkState();
    /**
     * Proxy sources currently reporting high. While any are present, the master switch counts as
     * high.
     */
    protected final Set<RedstoneProxySignalSource> masterSwitchHighSources = new HashSet<>();
    /** Stored relative to worldPosition, so the link moves with the block. */
    @Nullable
    private BlockPos linkedComputerOffset;
    /**
     * Random for each instance and never written to NBT, so a reloaded block entity gets a new
     * value.
     */
    protected final UUID nodeIncarnation = UUID.randomUUID();

    protected SwitchedControllerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Called when a setting changes what the block targets. */
    protected void settingsChanged() {
        // Raises the revision, then marks the block for saving, then pushes the update to clients.
        navigationRevision++;
        setChanged();
        sendData();
    }

    /** Create rotation reaches the block and its network is not overstressed. */
    public boolean hasWorkPower() {
        // The sign of the speed is ignored, so rotation in either direction counts.
        return Math.abs(getSpeed()) > 0.0F;
    }

    public boolean isEffectivelyEnabled() {
        // Works as an exclusive or: default true with a high switch gives false, and default false
        // with a high switch gives true.
        return defaultEnabled != masterSwitchSignalHigh;
    }

    /** Whether navigation asks the block to act: on, off, or INHERIT its own switch. */
    protected boolean navigationActive(NavigationControllerCommandView view) {
        return navigationActive(view.participation(), isEffectivelyEnabled());
    }

    /** Navigation's participation over a controller's own switch; the creative computer's groups follow it too. */
    static boolean navigationActive(NavigationControlCommand.Participation participation, boolean ownSwitch) {
        // REQUEST_ON and REQUEST_OFF win whatever ownSwitch says. Only INHERIT uses the
        // controller's own state.
        return switch (participation) {
            case REQUEST_ON -> true;
            case REQUEST_OFF -> false;
            case INHERIT -> ownSwitch;
        };
    }

    public void setDefaultEnabled(boolean defaultEnabled) {
        // Skips the revision bump and the client sync when the value is unchanged.
        if (this.defaultEnabled != defaultEnabled) {
            this.defaultEnabled = defaultEnabled;
            settingsChanged();
        }
    }

    /**
     * A master input stays high while any addressed proxy source is high; a signal with no proxy face
     * replaces them all. Returns whether the master switch changed.
     */
    protected boolean applyMasterSwitch(boolean isHigh, @Nullable UUID proxyId, @Nullable BlockPos proxyWorldPos,
            @Nullable ProxyFace proxyFace) {
        boolean previous = masterSwitchSignalHigh;
        // && binds tighter than ||, so this case applies when both id and position are null, or
        // when the face is null. For example, an id with no face still clears every source.
        if (proxyId == null && proxyWorldPos == null || proxyFace == null) {
            masterSwitchHighSources.clear();
            masterSwitchSignalHigh = isHigh;
        } else {
            RedstoneProxySignalSource source = new RedstoneProxySignalSource(proxyId, proxyWorldPos, proxyFace);
            // Example: sources A and B are both high; when A goes low, B keeps the switch high and
            // the method returns false.
            if (isHigh) {
                masterSwitchHighSources.add(source);
            } else {
                masterSwitchHighSources.remove(source);
            }
            masterSwitchSignalHigh = !masterSwitchHighSources.isEmpty();
        }
        return previous != masterSwitchSignalHigh;
    }

    // ---------------------------------------------------------------- computer link

    @Override
    public boolean isLinkedTo(BlockPos computerPos) {
        // Returns false when no computer is linked, because equals(null) is false.
        return computerPos != null && computerPos.equals(getLinkedComputerPos());
    }

    @Override
    public void setLinkedComputer(BlockPos contributorPos, BlockPos computerPos) {
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            // Example: contributor at (10,64,10) and computer at (12,65,8) give an offset of
            // (2,1,-2). settingsChanged runs even when the offset is unchanged.
            linkedComputerOffset = computerPos.subtract(contributorPos).immutable();
            settingsChanged();
        }
    }

    @Override
    public void clearLinkedComputer() {
        // Only an existing link triggers a change, so clearing twice bumps the revision once.
        try (NavigationControlCommitFence.Scope ignored = NavigationControlCommitFence.writeScope()) {
            if (linkedComputerOffset != null) {
                linkedComputerOffset = null;
                settingsChanged();
            }
        }
    }

    @Override
    @Nullable
    public BlockPos getLinkedComputerPos() {
        BlockPos offset = linkedComputerOffset;
        // Adds the offset to the current worldPosition, so the result follows the block when it
        // moves.
        return offset == null ? null : worldPosition.offset(offset);
    }

    public UUID navigationNodeIncarnation() {
        return nodeIncarnation;
    }

    public long navigationLocalAuthorityRevision() {
        return navigationRevision;
    }

    // ---------------------------------------------------------------- proxies

    @Override
    public boolean acceptsProxy(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.acceptsProxy(proxyId, proxyPos);
    }

    @Override
    public int getProxySlot(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getProxySlot(proxyId, proxyPos);
    }

    @Override
    @Nullable
    public UUID getLinkedProxyId(int slot) {
        return proxyLinks.getLinkedProxyId(slot);
    }

    @Override
    @Nullable
    public BlockPos getLinkedProxyPos(int slot) {
        return proxyLinks.getLinkedProxyPos(slot);
    }

    @Override
    public Set<String> getProxyClaimedActions() {
        return proxyLinks.getClaimedActions();
    }

    @Override
    public Set<String> getProxyClaimedActionsExcluding(@Nullable UUID proxyId, @Nullable BlockPos proxyPos) {
        return proxyLinks.getClaimedActionsExcluding(proxyId, proxyPos);
    }

    /**
     * Every subclass uses the attitude_hold translation keys.
     */
    protected static Component onOff(boolean on) {
        return Component.translatable(on
                ? "goggle.create_flight_control.attitude_hold.on"
                : "goggle.create_flight_control.attitude_hold.off");
    }

    // ---------------------------------------------------------------- NBT

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        tag.putBoolean("defaultEnabled", defaultEnabled);
        tag.putBoolean("masterSwitchSignalHigh", masterSwitchSignalHigh);
        // A null offset writes no key, and getOffset later reads that as no link.
        putOffset(tag, "linkedComputer", linkedComputerOffset);
        proxyLinks.save(tag);
        // Live state only goes to clients.
        if (clientPacket) {
            tag.putBoolean("lastTotalPowered", lastTotalPowered);
        }
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        if (tag.contains("defaultEnabled")) defaultEnabled = tag.getBoolean("defaultEnabled");
        // The set of high sources is not stored. After a load the flag can be true with an empty
        // set, until the next addressed signal recomputes it.
        masterSwitchSignalHigh = tag.getBoolean("masterSwitchSignalHigh");
        linkedComputerOffset = getOffset(tag, "linkedComputer");
        proxyLinks.load(tag);
        if (clientPacket) {
            lastTotalPowered = tag.getBoolean("lastTotalPowered");
        }
        // Any loaded or synced state gets a new revision, even when no value changed.
        navigationRevision++;
    }

    protected static void putOffset(CompoundTag tag, String key, @Nullable BlockPos offset) {
        if (offset != null) {
            tag.putIntArray(key, new int[] {offset.getX(), offset.getY(), offset.getZ()});
        }
    }

    @Nullable
    protected static BlockPos getOffset(CompoundTag tag, String key) {
        // A missing key gives an empty array, so an unlinked tag, or any array whose length is not
        // three, yields null.
        int[] offset = tag.getIntArray(key);
        return offset.length == 3 ? new BlockPos(offset[0], offset[1], offset[2]) : null;
    }
}
