/*
 * Shows a flight control computer in a menu with no item slots, syncing five int values to the
 * client: the block's x, y and z, the fixed-wing cruise height, and whether the fixed-wing page is
 * open. The server constructor fills these from the block entity, while the client constructor
 * starts with zeros and receives them through the data slots. Writes go through putInt and are
 * then sent with broadcastChanges. The two refresh methods re-read the computer after it has
 * changed.
 */
package ace.flight.block;

import ace.flight.physics.FccAirframeMode;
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
 * The flight computer's menu, with no item slots. It syncs the position, the cruise height the menu
 * shows and whether the fixed-wing page is open; the page state lives in the menu only, and the
 * page opens only while the computer flies as a fixed wing.
 */
public class FlightControlComputerMenu extends AbstractContainerMenu {
    /**
     * Each synced value takes two consecutive slots, written as parts 0 and 1 by DataSlotCodec and
     * read back together, so every index is even and DATA_COUNT is twice the five values.
     */
    private static final int DATA_X = 0;
    private static final int DATA_Y = 2;
    private static final int DATA_Z = 4;
    private static final int DATA_CRUISE = 6;
    private static final int DATA_PAGE = 8;
    private static final int DATA_COUNT = 10;

    @Nullable
    private final FlightControlComputerBlockEntity blockEntity;
    /**
     * Backing store for the data slots. The server constructor fills it; on the client it stays
     * zero until slot updates arrive. Nothing sets DATA_PAGE at construction, so the page starts
     * closed on both sides.
     */
    private final int[] data = new int[DATA_COUNT];

    public FlightControlComputerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public FlightControlComputerMenu(int containerId, Inventory inventory,
            @Nullable FlightControlComputerBlockEntity blockEntity) {
        super(PlatformHooks.FLIGHT_CONTROL_COMPUTER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        if (blockEntity != null) {
            BlockPos pos = blockEntity.getBlockPos();
            putInt(DATA_X, pos.getX());
            putInt(DATA_Y, pos.getY());
            putInt(DATA_Z, pos.getZ());
            putInt(DATA_CRUISE, blockEntity.getFixedWingCruiseHeight());
        }
        // Each slot reads and writes one array cell, so sync moves the encoded parts and intAt
        // decodes them on either side.
        for (int i = 0; i < DATA_COUNT; i++) {
            int index = i;
            addDataSlot(new DataSlot() {
                @Override
                public int get() {
                    return data[index];
                }

                @Override
                public void set(int value) {
                    data[index] = value;
                }
            });
        }
    }

    private void putInt(int index, int value) {
        data[index] = DataSlotCodec.encodeIntPart(value, 0);
        data[index + 1] = DataSlotCodec.encodeIntPart(value, 1);
    }

    private int intAt(int index) {
        return DataSlotCodec.decodeInt(data[index], data[index + 1]);
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intAt(DATA_X), intAt(DATA_Y), intAt(DATA_Z));
    }

    /** Null on the client. */
    @Nullable
    public FlightControlComputerBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    public int getFixedWingCruiseHeight() {
        return intAt(DATA_CRUISE);
    }

    public boolean isFixedWingPageActive() {
        return intAt(DATA_PAGE) != 0;
    }

    public void setFixedWingPageActive(boolean active) {
        // With no block entity, as on the client, the mode check is skipped and the request is
        // taken as is. On the server the page stays closed unless the airframe mode is FIXED_WING.
        boolean fixedWing = blockEntity == null || blockEntity.getAirframeMode() == FccAirframeMode.FIXED_WING;
        putInt(DATA_PAGE, active && fixedWing ? 1 : 0);
        broadcastChanges();
    }

    /** Takes the computer's cruise height again, after it changed. */
    public void refreshFixedWingCruise() {
        if (blockEntity != null) putInt(DATA_CRUISE, blockEntity.getFixedWingCruiseHeight());
        broadcastChanges();
    }

    /** Closes the fixed-wing page once the computer no longer flies as a fixed wing. */
    public void refreshFixedWingPage() {
        // Reapplies the current page state through the mode check, so an open page is written back
        // as 0 once the mode is no longer FIXED_WING.
        setFixedWingPageActive(isFixedWingPageActive());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** The same computer must still stand at the position, within 8 blocks of the player. */
    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // The client menu has no block entity, so only the server compares identity; 64.0 is 8
        // squared, measured to the block's centre.
        return player.level().getBlockEntity(pos) instanceof FlightControlComputerBlockEntity computer
                && (blockEntity == null || computer == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
