/*
 * Serves both halves of the arrester settings menu. On the server it holds the device and a random
 * session. edit lets device.apply take the values only under a matching session and revision, and
 * sync sends the result. broadcastChanges pushes a sync whenever the device's revision differs
 * from the one last sent. On the client it has no device; accept stores the fields of incoming
 * syncs, which the screen reads through the getters. revision and serial mean "last sent" on the
 * server and "last taken" on the client.
 */
package ace.flight.neoforge.arrester;

import ace.flight.neoforge.arrester.network.SyncDevicePayload;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * The key/value settings menu of an arrester device. Each opening on the server is a session; the
 * client edits under the session and the revision it last saw. The server answers every edit with
 * the device's snapshot, accepted or not, and pushes the snapshot whenever the revision moved
 * without an edit from this menu (on opening, or another player's edit). The serial orders the
 * answers within a session.
 */
public class DeviceMenu extends AbstractContainerMenu {
    /**
     * The client's session until the first sync replaces it.
     */
    private static final UUID NO_SESSION = new UUID(0L, 0L);

    @Nullable
    private final ArresterDeviceBlockEntity device;
    @Nullable
    private final ServerPlayer viewer;
    private UUID session;
    /**
     * On the server, the revision last sent to the viewer; on the client, the revision last taken.
     */
    private long revision = -1L;
    private int serial;
    private boolean accepted;
    private Map<String, String> snapshot = Map.of();

    /** Client-side constructor: the session and snapshot arrive with the first sync. */
    public DeviceMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public DeviceMenu(int containerId, Inventory inventory, @Nullable ArresterDeviceBlockEntity device) {
        super(PlatformHooks.ARRESTER_DEVICE_MENU_TYPE, containerId);
        this.device = device;
        // Only a server-side menu with a device gets a viewer, so only it ever pushes.
        this.viewer = device != null && inventory.player instanceof ServerPlayer player ? player : null;
        this.session = device != null ? UUID.randomUUID() : NO_SESSION;
    }

    /** Server side: applies the values when the session and revision match and every value is valid. */
    public void edit(ServerPlayer player, UUID session, long revision, Map<String, String> values) {
        // A menu without a device is the client's and takes no edits; stillValid drops edits from
        // a player who is too far away or whose device block was replaced.
        if (device == null || !stillValid(player)) {
            return;
        }
        // The && chain runs apply only when the session and revision match. A stale edit therefore
        // changes nothing and is answered with false and the current snapshot, so the client can
        // retry under the new revision.
        boolean applied = this.session.equals(session) && revision == device.getRevision() && device.apply(values);
        sync(player, applied);
    }

    /** Client side: keeps the newest answer of the newest session. */
    public void accept(UUID session, long revision, int serial, boolean accepted, Map<String, String> snapshot) {
        // An older or repeated answer of the same session is dropped; a different session is
        // always taken, which restarts the serial order. For example, if serial 3 is followed by
        // serial 2, serial 2 is ignored.
        if (session.equals(this.session) && serial <= this.serial) {
            return;
        }
        this.session = session;
        this.revision = revision;
        this.serial = serial;
        this.accepted = accepted;
        this.snapshot = Map.copyOf(snapshot);
    }

    public UUID session() {
        return session;
    }

    public long revision() {
        return revision;
    }

    /** The serial of the newest answer or push the client took. */
    public int serial() {
        return serial;
    }

    public boolean lastAccepted() {
        return accepted;
    }

    public Map<String, String> snapshot() {
        return snapshot;
    }

    /** Runs every server tick while open: a revision this viewer has not seen is pushed to it. */
    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // sync sets revision after an edit, so the edit's own answer is not pushed again here;
        // pushes always report true.
        if (device != null && viewer != null && device.getRevision() != revision) {
            sync(viewer, true);
        }
    }

    private void sync(ServerPlayer player, boolean applied) {
        // The pre-increment makes the first sync of a session carry serial 1, above the client's
        // starting 0.
        revision = device.getRevision();
        PacketDistributor.sendToPlayer(player,
            new SyncDevicePayload(containerId, session, revision, ++serial, applied, device.snapshot()));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client-side menu is always valid. The server requires the same block entity at its
        // position and the eye within 8 blocks of its centre (64 = 8 squared), measured through
        // sub-levels.
        if (device == null) {
            return true;
        }
        BlockPos pos = device.getBlockPos();
        return !device.isRemoved() && player.level().getBlockEntity(pos) == device
            && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
