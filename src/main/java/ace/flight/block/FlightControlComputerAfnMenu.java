package ace.flight.block;

import ace.flight.compat.afn.FccAfnHost;
import ace.flight.platform.PlatformHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The AFN broadcast settings of a flight computer (survival or creative), opened from its main menu. */
public class FlightControlComputerAfnMenu extends AbstractContainerMenu {
    @Nullable
    private final FccAfnHost host;

    public FlightControlComputerAfnMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public FlightControlComputerAfnMenu(int containerId, Inventory inventory, @Nullable FccAfnHost host) {
        super(PlatformHooks.FLIGHT_CONTROL_COMPUTER_AFN_MENU_TYPE, containerId);
        this.host = host;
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
        if (host == null) return true;
        BlockPos pos = host.getBlockPos();
        return !host.isRemoved() && host.getLevel() == player.level()
                && player.level().getBlockEntity(pos) == host
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
