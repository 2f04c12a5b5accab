/*
 * A container menu that carries a flight computer's three AFN broadcast flags and its 64-bit
 * config revision to the client in five data slots. On the server a host is given, and every slot
 * read first refreshes the whole array from the host, so the menu's next broadcast sends whatever
 * a write changed. On the client the host is null and the slots only receive values. The getters
 * decode the same array on either side, and stillValid closes the server menu once the host block
 * is gone or the player moves away.
 */
package ace.flight.block;

import ace.flight.compat.afn.FccAfnHost;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The AFN broadcast settings of a flight computer (survival or creative), opened from its main menu. It syncs the
 * three settings and the config revision that a write must name.
 */
public class FlightControlComputerAfnMenu extends AbstractContainerMenu {
    @Nullable
    private final FccAfnHost host;
    /** The revision's low then high int (two slots each), then enabled, pose and infinite range as bits 0, 1, 2. */
    private final int[] data = new int[5];

    public FlightControlComputerAfnMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public FlightControlComputerAfnMenu(int containerId, Inventory inventory, @Nullable FccAfnHost host) {
        super(PlatformHooks.FLIGHT_CONTROL_COMPUTER_AFN_MENU_TYPE, containerId);
        this.host = host;
        for (int i = 0; i < data.length; i++) {
            // Captured per iteration, so each anonymous slot reads and writes its own element of
            // the array.
            int index = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    // Any slot read re-reads all five elements from the host, so the slots never
                    // mix values taken at different times.
                    if (host != null) takeHostSettings();
                    return data[index];
                }

                @Override
                public void set(int value) {
                    data[index] = value;
                }
            });
        }
    }

    /** On the server the data follows the host, so broadcastChanges sends what a write changed. */
    private void takeHostSettings() {
        long revision = host.getAfnConfigRevision();
        for (int part = 0; part < 2; part++) {
            data[part] = DataSlotCodec.encodeIntPart((int) revision, part);
            data[2 + part] = DataSlotCodec.encodeIntPart((int) (revision >>> 32), part);
        }
        data[4] = (host.isAfnBroadcastEnabled() ? 1 : 0) | (host.isAfnBroadcastPose() ? 2 : 0)
                | (host.isAfnBroadcastInfiniteRange() ? 4 : 0);
    }

    public long getConfigRevision() {
        // The low half is masked to 32 unsigned bits before the OR, else its sign would spread
        // into the high half: a low half of -1 would otherwise set all 64 bits.
        return DataSlotCodec.decodeInt(data[0], data[1]) & 0xFFFFFFFFL
                | (long) DataSlotCodec.decodeInt(data[2], data[3]) << 32;
    }

    public boolean isBroadcastEnabled() {
        return (data[4] & 1) != 0;
    }

    public boolean isBroadcastPose() {
        return (data[4] & 2) != 0;
    }

    public boolean isInfiniteRange() {
        return (data[4] & 4) != 0;
    }

    /** Null on the client. */
    @Nullable
    public FccAfnHost getServerBlockEntity() {
        return host;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** On the server the host must still stand in the player's level, within 8 blocks. */
    @Override
    public boolean stillValid(Player player) {
        // The client-side menu has no host to check against and stays open.
        if (host == null) return true;
        BlockPos pos = host.getBlockPos();
        // The identity check catches a host that was replaced by another block entity at the same
        // position; the distance is taken to the block's centre.
        return !host.isRemoved() && host.getLevel() == player.level()
                && player.level().getBlockEntity(pos) == host
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
