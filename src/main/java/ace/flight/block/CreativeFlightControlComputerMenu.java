/*
 * A container menu with no item slots that carries the computer's block position and a
 * flap-binding flag to the client through seven synced data slots. On the server the block entity
 * is passed in, and each coordinate is split into two slots with DataSlotCodec. The client
 * constructor starts with all zeros and is filled in as slot updates arrive. getBlockPos joins the
 * pairs back into a position, and stillValid relies on that position on both sides.
 */
package ace.flight.block;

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
 * The creative computer's menu, with no item slots. While it is picking flap bindings it takes no
 * flap config.
 */
public class CreativeFlightControlComputerMenu extends AbstractContainerMenu {
    @Nullable
    private final CreativeFlightControlComputerBlockEntity blockEntity;
    /** Position x, y, z (two slots each), then the flap-binding flag. */
    private final int[] data = new int[7];

    public CreativeFlightControlComputerMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public CreativeFlightControlComputerMenu(int containerId, Inventory inventory,
            @Nullable CreativeFlightControlComputerBlockEntity blockEntity) {
        super(PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        if (blockEntity != null) {
            BlockPos pos = blockEntity.getBlockPos();
            int[] coordinates = {pos.getX(), pos.getY(), pos.getZ()};
            // Coordinate k fills slots 2k and 2k+1 with parts 0 and 1; getBlockPos passes each
            // pair back to decodeInt in the same order.
            for (int k = 0; k < 3; k++) {
                data[2 * k] = DataSlotCodec.encodeIntPart(coordinates[k], 0);
                data[2 * k + 1] = DataSlotCodec.encodeIntPart(coordinates[k], 1);
            }
        }
        // Every array element, including the flag at index 6, gets a slot whose get and set work
        // on the array directly, so synced values land straight in data.
        for (int i = 0; i < data.length; i++) {
            // A per-iteration copy is needed because the anonymous class can only capture an
            // effectively final local, not the loop variable.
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

    public BlockPos getBlockPos() {
        return new BlockPos(DataSlotCodec.decodeInt(data[0], data[1]), DataSlotCodec.decodeInt(data[2], data[3]),
                DataSlotCodec.decodeInt(data[4], data[5]));
    }

    /** Null on the client. */
    @Nullable
    public CreativeFlightControlComputerBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    public boolean isFlapBindingSelection() {
        // Any nonzero value counts as true.
        return data[6] != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // With no slots there is nothing to shift-click, so the empty stack ends the move.
        return ItemStack.EMPTY;
    }

    /** The same creative computer must still stand at the position, within 8 blocks of the player. */
    @Override
    public boolean stillValid(Player player) {
        BlockPos pos = getBlockPos();
        // On the client blockEntity is null, so only the type at the position and the distance are
        // checked. The limit 64.0 is 8 squared, measured to the block's centre.
        return player.level().getBlockEntity(pos) instanceof CreativeFlightControlComputerBlockEntity computer
                && (blockEntity == null || computer == blockEntity)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
