/*
 * Menu for an integrated sail's two settings. On the server it holds the block entity, and its
 * data slots report live values. On the client the block entity is null, and the slots' set
 * methods fill the local fields that getMode and isDefaultEnabled read. Changes come back through
 * applySettings or applyDefaultEnabled, which act only on the server and only while stillValid
 * holds.
 */
package ace.flight.block;

import ace.flight.physics.IntegratedSailMode;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The settings of an integrated sail: its mode and whether it is full when no computer drives it. */
public class IntegratedSailMenu extends AbstractContainerMenu {
    /**
     * Null on the client, where the menu is built without a block entity.
     */
    @Nullable
    private final IntegratedSailBlockEntity sail;
    // Client copies of the synced values: mode ordinal and default-enabled flag.
    private int mode;
    private int defaultEnabled = 1;

    /** Client-side constructor: the values arrive through the data slots. */
    public IntegratedSailMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, null);
    }

    public IntegratedSailMenu(int containerId, Inventory inventory, @Nullable IntegratedSailBlockEntity sail) {
        super(PlatformHooks.INTEGRATED_SAIL_MENU_TYPE, containerId);
        this.sail = sail;
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // The server reports the live mode as its ordinal; the client, which has no sail,
                // answers with its last synced copy.
                return sail != null ? sail.getMode().ordinal() : mode;
            }

            @Override
            public void set(int value) {
                mode = value;
            }
        });
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                return sail != null ? (sail.isDefaultEnabled() ? 1 : 0) : defaultEnabled;
            }

            @Override
            public void set(int value) {
                defaultEnabled = value;
            }
        });
    }

    public IntegratedSailMode getMode() {
        IntegratedSailMode[] modes = IntegratedSailMode.values();
        // floorMod keeps any synced value inside the array, so a value equal to the number of
        // modes maps to the first mode instead of throwing.
        return modes[Math.floorMod(mode, modes.length)];
    }

    public boolean isDefaultEnabled() {
        return defaultEnabled != 0;
    }

    /** Server side: applies both settings while the player may still use the sail. */
    public void applySettings(Player player, boolean defaultEnabled, IntegratedSailMode mode) {
        // On the client sail is null, so these calls change nothing.
        if (sail != null && stillValid(player)) {
            sail.setSettings(defaultEnabled, mode);
        }
    }

    public void applyDefaultEnabled(Player player, boolean defaultEnabled) {
        if (sail != null && stillValid(player)) {
            sail.setDefaultEnabled(defaultEnabled);
        }
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** The sail must still stand where it was and be within the 8-block reach. */
    @Override
    public boolean stillValid(Player player) {
        if (sail == null) {
            // Without a block entity there is nothing to check, so the client side always stays
            // open.
            return true;
        }
        BlockPos pos = sail.getBlockPos();
        // The block entity must be the very one now at its position, so a broken and replaced sail
        // also closes the menu; 64 is 8 squared.
        return !sail.isRemoved() && player.level().getBlockEntity(pos) == sail
                && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
