/*
 * Backs the navigation terminal screen. A NavigationRedstoneEditor supplies its item slots and
 * click handling, while eight data slots carry a status word and the block position to the client.
 * On the server the block entity is held and getDataValue computes each slot live; on the client
 * it is null, and values come from clientData, which TerminalDataSlot.set fills. clicked() lets
 * the editor act before vanilla slot handling, and broadcastChanges() sends the editor's updates
 * after the vanilla sync.
 */
package ace.flight.block;

import ace.flight.navigation.redstone.NavigationRedstoneEditor;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class NavigationTerminalMenu extends AbstractContainerMenu {
    /**
     * The status word at DATA_READY packs READY_FLAG and PATH_DISPLAY_FLAG as bits; each int here
     * spans its index and the next.
     */
    static final int DATA_READY = 0;
    static final int DATA_X = 2;
    static final int DATA_Y = 4;
    static final int DATA_Z = 6;
    private static final int DATA_COUNT = 8;
    private static final int READY_FLAG = 1;
    private static final int PATH_DISPLAY_FLAG = 2;

    @Nullable private final NavigationTerminalBlockEntity blockEntity;
    private final NavigationRedstoneEditor redstoneEditor;

    public NavigationRedstoneEditor redstoneEditor() {
        return redstoneEditor;
    }
    /**
     * Receives synced parts on the client; it is read only when blockEntity is null.
     */
    private final int[] clientData = new int[DATA_COUNT];

    public NavigationTerminalMenu(final int containerId, final Inventory playerInventory) {
        this(containerId, playerInventory, null);
    }

    public NavigationTerminalMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationTerminalBlockEntity blockEntity
    ) {
        this(containerId, playerInventory, blockEntity, PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE);
    }

    /**
     * Takes the menu type as a parameter, so another registered type can reuse this layout.
     */
    NavigationTerminalMenu(
        final int containerId,
        final Inventory playerInventory,
        @Nullable final NavigationTerminalBlockEntity blockEntity,
        final MenuType<?> menuType
    ) {
        super(menuType, containerId);
        this.blockEntity = blockEntity;
        // The editor receives the same possibly-null block entity, and its slots are the only item
        // slots this menu adds.
        redstoneEditor = new NavigationRedstoneEditor(blockEntity);
        redstoneEditor.slots(playerInventory).forEach(this::addSlot);
        for (int index = 0; index < DATA_COUNT; index++) addDataSlot(new TerminalDataSlot(index));
    }

    public boolean hasServerData() {
        // The server always sets bit 1, so it stays clear on the client until the first sync
        // arrives.
        return (intValue(DATA_READY) & READY_FLAG) != 0;
    }

    public boolean isPathDisplayEnabled() {
        // Bit 2 mirrors the block entity's path display setting; a status value of 3 means ready
        // with path display on.
        return (intValue(DATA_READY) & PATH_DISPLAY_FLAG) != 0;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    @Nullable
    public NavigationTerminalBlockEntity getServerBlockEntity() {
        return blockEntity;
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        final BlockPos pos = getBlockPos();
        // Server-only check: the held block entity must not be removed and must still be the one
        // at the synced position.
        if (blockEntity != null && (blockEntity.isRemoved() || player.level().getBlockEntity(pos) != blockEntity)) {
            return false;
        }
        // Both sides then need a terminal at that position and the player's eyes within 8 blocks
        // of its centre. The distance is measured by Sable's helper, which also accounts for
        // sub-levels.
        return player.level().getBlockEntity(pos) instanceof NavigationTerminalBlockEntity &&
            Sable.HELPER.distanceSquaredWithSubLevels(
                player.level(),
                player.getEyePosition(),
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5
            ) <= 64.0;
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs after the vanilla data and slot sync, so the editor sends its own state last.
        redstoneEditor.broadcast();
    }

    @Override
    public void clicked(final int slot, final int button, final ClickType type, final Player player) {
        // Order matters: invalid players are rejected first, then the editor may consume the
        // click, then clicks on inactive slots are dropped. Indices outside the slot list skip the
        // active check and go on to the page test.
        if (player.isSpectator() || !stillValid(player)) return;
        if (redstoneEditor.click(slot, button, type, getCarried())) return;
        if (slot >= 0 && slot < slots.size() && !slots.get(slot).isActive()) return;
        // A negative editor page blocks all remaining vanilla slot handling.
        if (redstoneEditor.page() < 0) return;
        super.clicked(slot, button, type, player);
    }

    @Override
    public boolean canDragTo(final Slot slot) {
        // Ghost and inactive slots are excluded from drag-splitting; canTakeItemForPickAll applies
        // the same rule to double-click collection.
        return slot.isActive() && !NavigationRedstoneEditor.ghost(slot) && super.canDragTo(slot);
    }

    @Override
    public boolean canTakeItemForPickAll(final ItemStack stack, final Slot slot) {
        return slot.isActive() && !NavigationRedstoneEditor.ghost(slot) && super.canTakeItemForPickAll(stack, slot);
    }

    // Each int spans two data slots; the server reads live values, the client its synced copy.
    private int getDataValue(final int index) {
        if (blockEntity == null) return clientData[index];
        // Rounds down to the even base index: index 5 gives base 4 (Y) and part 1.
        final int baseIndex = index - index % 2;
        final int value = switch (baseIndex) {
            // The server always sets READY_FLAG and adds PATH_DISPLAY_FLAG when path display is
            // enabled.
            case DATA_READY -> READY_FLAG | (blockEntity.isPathDisplayEnabled() ? PATH_DISPLAY_FLAG : 0);
            case DATA_X -> blockEntity.getBlockPos().getX();
            case DATA_Y -> blockEntity.getBlockPos().getY();
            case DATA_Z -> blockEntity.getBlockPos().getZ();
            // Not reached for indices below DATA_COUNT, which cover every registered slot.
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    private int intValue(final int baseIndex) {
        return DataSlotCodec.decodeInt(getDataValue(baseIndex), getDataValue(baseIndex + 1));
    }

    private final class TerminalDataSlot extends DataSlot {
        private final int index;

        private TerminalDataSlot(final int index) {
            this.index = index;
        }

        @Override
        public int get() {
            // Computed on each read, so block changes reach the client at the next sync.
            return getDataValue(index);
        }

        @Override
        public void set(final int value) {
            clientData[index] = value;
        }
    }
}
