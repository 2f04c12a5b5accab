package ace.flight.item;

import dev.ryanhcode.sable.Sable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/** The linking tool: remembers a selected block on the stack and links others to it. */
public class FlightControlToolGunItem extends Item {
    private static final String SELECTED = "Selected";
    private static final String SELECTION_GROUP_MODE = "SelectionGroupMode";
    private static final String LOADED_SELECTION_GROUP = "LoadedSelectionGroup";

    public FlightControlToolGunItem(Item.Properties properties) {
        super(properties);
    }

    public static boolean isSelectionGroupMode(ItemStack stack) {
        return tag(stack).getBoolean(SELECTION_GROUP_MODE);
    }

    public static boolean hasLoadedSelectionGroup(ItemStack stack) {
        return tag(stack).contains(LOADED_SELECTION_GROUP);
    }

    @Nullable
    public static BlockPos getSelected(ItemStack stack) {
        int[] pos = tag(stack).getIntArray(SELECTED);
        return pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
    }

    public static void setSelected(ItemStack stack, BlockPos pos) {
        CompoundTag tag = tag(stack);
        tag.putIntArray(SELECTED, new int[] { pos.getX(), pos.getY(), pos.getZ() });
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    public static void clearSelected(ItemStack stack) {
        CompoundTag tag = tag(stack);
        tag.remove(SELECTED);
        stack.set(DataComponents.CUSTOM_DATA, tag.isEmpty() ? null : CustomData.of(tag));
    }

    /** Both blocks in the same sub-level, or both in the world itself. */
    public static boolean areSameSublevel(Level level, BlockPos first, @Nullable BlockEntity firstEntity,
            BlockPos second, @Nullable BlockEntity secondEntity) {
        return Sable.HELPER.getContaining(level, first) == Sable.HELPER.getContaining(level, second);
    }

    private static CompoundTag tag(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
