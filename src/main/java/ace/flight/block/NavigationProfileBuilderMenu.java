/*
 * Builds the builder's menu and keeps its probe slots and probe revision in step between server
 * and client. On the server the probe slots write through Probe into the block entity, and the
 * data slots read its live revision. On the client a local ClientProbe and clientData take what
 * the server sends. Clicks on probe slots are handled here as ghost placements, and dragging and
 * pick-all are kept off them, so no item is moved into or out of the probe.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Menu of the profile builder: the two ghost slots of the AFN frequency probe, then the player's
 * rows and hotbar. The probe revision goes to the client as two ints in four data slots, so a
 * capture can name the probe it was made against; the profile itself travels in payloads.
 */
public final class NavigationProfileBuilderMenu extends AbstractContainerMenu {
    public static final int PROBE_SLOTS = 2;
    /**
     * Four ints carry the 64-bit probe revision: its low half and its high half, as two slot
     * values each.
     */
    private static final int DATA_COUNT = 4;

    @Nullable private final NavigationProfileBuilderBlockEntity blockEntity;
    /**
     * Filled only on the client, by ProbeRevisionSlot.set.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public NavigationProfileBuilderMenu(int containerId, Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public NavigationProfileBuilderMenu(int containerId, Inventory playerInventory,
            @Nullable NavigationProfileBuilderBlockEntity blockEntity) {
        super(PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // The client menu has no block entity, so its probe slots are backed by a local copy.
        Container probe = blockEntity == null ? new ClientProbe() : new Probe(blockEntity);
        for (int side = 0; side < PROBE_SLOTS; side++) {
            // Probe slots are menu indices 0 and 1, at x 62 and 98.
            addSlot(new GhostSlot(probe, side, 62 + side * 36, 20));
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Inventory indices 9 to 35 become menu slots 2 to 28; the hotbar, inventory 0 to
                // 8, follows as slots 29 to 37.
                addSlot(new Slot(playerInventory, 9 + row * 9 + column, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            addSlot(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
        for (int index = 0; index < DATA_COUNT; index++) {
            addDataSlot(new ProbeRevisionSlot(index));
        }
    }

    @Nullable
    public NavigationProfileBuilderBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    /** The probe revision: the live one on the server, the synced one on the client. */
    public long probeRevision() {
        int low = DataSlotCodec.decodeInt(dataValue(0), dataValue(1));
        int high = DataSlotCodec.decodeInt(dataValue(2), dataValue(3));
        // The low half is widened as unsigned. A signed widening of a negative low half would set
        // all upper 32 bits and wipe out the high half.
        return (long) high << 32 | Integer.toUnsignedLong(low);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** The client has no block entity to check; the server closes once the builder is gone or out of reach. */
    @Override
    public boolean stillValid(Player player) {
        if (blockEntity == null) {
            return true;
        }
        BlockPos pos = blockEntity.getBlockPos();
        return !blockEntity.isRemoved() && player.level().getBlockEntity(pos) == blockEntity
                && Sable.HELPER.distanceSquaredWithSubLevels(player.level(), player.getEyePosition(),
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * A left click on a probe slot puts one of the carried stack there (an empty hand clears), any
     * other click clears it; the carried stack never changes.
     */
    @Override
    public void clicked(int slot, int button, ClickType type, Player player) {
        // Spectators and players who fail stillValid change nothing.
        if (player.isSpectator() || !stillValid(player)) {
            return;
        }
        if (slot >= 0 && slot < PROBE_SLOTS) {
            boolean place = type == ClickType.PICKUP && button == 0;
            // The slot passes the stack to the probe container, which keeps a one-item copy; the
            // carried stack itself is not touched.
            slots.get(slot).set(place ? getCarried() : ItemStack.EMPTY);
            return;
        }
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        // Dragging and double-click gathering would otherwise treat ghost items as real ones.
        return !(slot instanceof GhostSlot) && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        return !(slot instanceof GhostSlot) && super.canTakeItemForPickAll(stack, slot);
    }

    private int dataValue(int index) {
        if (blockEntity == null) {
            return clientData[index];
        }
        long revision = blockEntity.getProbeRevision();
        // Indices 0 and 1 encode the low half, and 2 and 3 the high half taken with an unsigned
        // shift. index % 2 picks which of DataSlotCodec's two parts of that half to send.
        return DataSlotCodec.encodeIntPart((int) (index < 2 ? revision : revision >>> 32), index % 2);
    }

    private abstract static class ProbeContainer extends GhostContainer {
        @Override
        public int getContainerSize() {
            return PROBE_SLOTS;
        }
    }

    private static final class Probe extends ProbeContainer {
        private final NavigationProfileBuilderBlockEntity builder;

        private Probe(NavigationProfileBuilderBlockEntity builder) {
            this.builder = builder;
        }

        @Override
        public ItemStack getItem(int slot) {
            return builder.getProbeItem(slot);
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            builder.setProbeItem(slot, stack);
        }
    }

    private static final class ClientProbe extends ProbeContainer {
        private final ItemStack[] items = {ItemStack.EMPTY, ItemStack.EMPTY};

        @Override
        public ItemStack getItem(int slot) {
            return items[slot];
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            items[slot] = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1);
        }
    }

    private final class ProbeRevisionSlot extends DataSlot {
        private final int index;

        private ProbeRevisionSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return dataValue(index);
        }

        @Override
        public void set(int value) {
            // Only the client's copy is written; on the server get reads the block entity, so a
            // set there does not change what is sent.
            clientData[index] = value;
        }
    }
}
