/*
 * All state lives in the stack's custom data: a selected computer position, a group-mode flag with
 * the members being gathered and, when editing, the edited index, the saved groups as flat x,y,z
 * int arrays, and the loaded group's index. Each public method copies the tag, edits it and writes
 * it back through save, which removes the component when the tag is left empty. Starting group
 * mode or loading a group drops the selected computer, and starting group mode also unloads any
 * group. Saved members that are no longer link targets are pruned when a group is finished, loaded
 * or opened for editing.
 */
package ace.flight.item;

import ace.flight.api.IFCCFlapBearing;
import ace.flight.api.WrenchContributor;
import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.Sable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The linking tool: remembers a selected computer on the stack and links others to it. Selection
 * groups keep batches of link targets: a group is gathered in group mode, saved on finish, and a
 * loaded group is linked as a whole to the next computer clicked.
 */
public class FlightControlToolGunItem extends Item {
    /**
     * Finishing a new group when 16 exist discards it; a gathered group takes at most 64 members.
     */
    public static final int MAX_SELECTION_GROUPS = 16;
    public static final int MAX_GROUP_MEMBERS = 64;
    private static final String SELECTED = "Selected";
    private static final String SELECTION_GROUP_MODE = "SelectionGroupMode";
    private static final String LOADED_SELECTION_GROUP = "LoadedSelectionGroup";
    private static final String EDITING_SELECTION_GROUP = "EditingSelectionGroup";
    private static final String CURRENT_SELECTION_GROUP = "CurrentSelectionGroup";
    private static final String SELECTION_GROUPS = "SelectionGroups";
    private static final String MEMBERS = "Members";

    public FlightControlToolGunItem(Item.Properties properties) {
        super(properties);
    }

    /** Used in the air, it opens its screen on the client. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        if (level.isClientSide) {
            PlatformHooks.openItemScreen(player, hand);
        }
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    public static boolean isSelectionGroupMode(ItemStack stack) {
        return tag(stack).getBoolean(SELECTION_GROUP_MODE);
    }

    public static boolean hasLoadedSelectionGroup(ItemStack stack) {
        return tag(stack).contains(LOADED_SELECTION_GROUP);
    }

    @Nullable
    public static BlockPos getSelected(ItemStack stack) {
        // A missing key gives an empty array, which reads as no selection.
        int[] pos = tag(stack).getIntArray(SELECTED);
        return pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
    }

    public static void setSelected(ItemStack stack, BlockPos pos) {
        CompoundTag tag = tag(stack);
        tag.putIntArray(SELECTED, new int[] { pos.getX(), pos.getY(), pos.getZ() });
        save(stack, tag);
    }

    public static void clearSelected(ItemStack stack) {
        CompoundTag tag = tag(stack);
        tag.remove(SELECTED);
        save(stack, tag);
    }

    /** Both blocks in the same sub-level, or both in the world itself. */
    public static boolean areSameSublevel(Level level, BlockPos first, @Nullable BlockEntity firstEntity,
            BlockPos second, @Nullable BlockEntity secondEntity) {
        // The block entities are not used; only the containing sub-level found for each position
        // decides.
        return Sable.HELPER.getContaining(level, first) == Sable.HELPER.getContaining(level, second);
    }

    /** Blocks the tool gun links to a computer: controllers and flap bearings (the computer finds thrusters itself). */
    public static boolean isLinkTarget(@Nullable BlockEntity blockEntity) {
        // Any WrenchContributor counts, but a flap bearing counts only when it reports support.
        return blockEntity instanceof WrenchContributor
                || blockEntity instanceof IFCCFlapBearing flap && flap.isFCCFlapBearingSupported();
    }

    /** Starts gathering a new group; the computer selection and any loaded group are dropped. */
    public static void beginSelectionGroup(ItemStack stack) {
        CompoundTag tag = tag(stack);
        tag.putBoolean(SELECTION_GROUP_MODE, true);
        // An empty array starts the group from nothing and discards any unfinished one.
        tag.putIntArray(CURRENT_SELECTION_GROUP, new int[0]);
        tag.remove(EDITING_SELECTION_GROUP);
        tag.remove(LOADED_SELECTION_GROUP);
        tag.remove(SELECTED);
        save(stack, tag);
    }

    /**
     * Saves the gathered group (over the edited one when editing) and leaves group mode. Members
     * that are no longer link targets are dropped; an empty group is not kept, and emptying an
     * edited group deletes it. A new group beyond the cap is not saved.
     */
    public static void finishSelectionGroup(ItemStack stack, Level level) {
        CompoundTag tag = tag(stack);
        if (!tag.getBoolean(SELECTION_GROUP_MODE)) {
            return;
        }
        List<BlockPos> members = prune(positions(tag.getIntArray(CURRENT_SELECTION_GROUP)), level);
        // -1 marks a new group rather than an edit.
        int editing = tag.contains(EDITING_SELECTION_GROUP) ? tag.getInt(EDITING_SELECTION_GROUP) : -1;
        List<int[]> groups = groups(tag);
        // The mode keys are cleared and saved first, because deleteSelectionGroup reads the tag
        // again from the stack, and the stack must leave group mode on that path too.
        tag.remove(SELECTION_GROUP_MODE);
        tag.remove(CURRENT_SELECTION_GROUP);
        tag.remove(EDITING_SELECTION_GROUP);
        save(stack, tag);
        // An edit index that is out of range, such as a group deleted while it was being edited,
        // falls through and is saved as a new group.
        if (editing >= 0 && editing < groups.size()) {
            if (members.isEmpty()) {
                deleteSelectionGroup(stack, editing);
                return;
            }
            groups.set(editing, ints(members));
        } else if (!members.isEmpty() && groups.size() < MAX_SELECTION_GROUPS) {
            groups.add(ints(members));
        }
        putGroups(tag, groups);
        save(stack, tag);
    }

    /** Loads the group at index, or unloads it when it is the loaded one. Ignored in group mode. */
    public static void toggleLoadedSelectionGroup(ItemStack stack, int index, Level level) {
        CompoundTag tag = tag(stack);
        List<int[]> groups = groups(tag);
        // Group mode and an out-of-range index leave the stack unchanged.
        if (tag.getBoolean(SELECTION_GROUP_MODE) || index < 0 || index >= groups.size()) {
            return;
        }
        // getInt gives 0 when the key is absent, so contains is checked first to keep index 0 from
        // reading as loaded.
        if (tag.contains(LOADED_SELECTION_GROUP) && tag.getInt(LOADED_SELECTION_GROUP) == index) {
            tag.remove(LOADED_SELECTION_GROUP);
        } else {
            // The pruned members are written back into the saved group, so loading also cleans the
            // stored list.
            groups.set(index, ints(prune(positions(groups.get(index)), level)));
            putGroups(tag, groups);
            tag.putInt(LOADED_SELECTION_GROUP, index);
            tag.remove(SELECTED);
        }
        save(stack, tag);
    }

    /** Deletes the group at index; the loaded and edited indices follow the groups after it. */
    public static void deleteSelectionGroup(ItemStack stack, int index) {
        CompoundTag tag = tag(stack);
        List<int[]> groups = groups(tag);
        if (index < 0 || index >= groups.size()) {
            return;
        }
        groups.remove(index);
        putGroups(tag, groups);
        // Example: with groups 0 to 3, loaded 3 and editing 1, deleting group 1 leaves loaded at 2
        // and removes the editing key.
        for (String key : new String[] { LOADED_SELECTION_GROUP, EDITING_SELECTION_GROUP }) {
            if (!tag.contains(key)) {
                continue;
            }
            int at = tag.getInt(key);
            if (at == index) {
                tag.remove(key);
            } else if (at > index) {
                tag.putInt(key, at - 1);
            }
        }
        save(stack, tag);
    }

    /** Enters group mode with the members of the group at index; finishing replaces that group. */
    public static void beginEditingSelectionGroup(ItemStack stack, int index, Level level) {
        CompoundTag tag = tag(stack);
        List<int[]> groups = groups(tag);
        if (index < 0 || index >= groups.size()) {
            return;
        }
        tag.putBoolean(SELECTION_GROUP_MODE, true);
        // The edit starts from the pruned members, so stale targets are already gone when it is
        // finished.
        tag.putIntArray(CURRENT_SELECTION_GROUP, ints(prune(positions(groups.get(index)), level)));
        tag.putInt(EDITING_SELECTION_GROUP, index);
        tag.remove(LOADED_SELECTION_GROUP);
        tag.remove(SELECTED);
        save(stack, tag);
    }

    /** Adds pos to the group being gathered, or takes it out; true when it was added. */
    public static boolean toggleSelectionGroupMember(ItemStack stack, BlockPos pos) {
        CompoundTag tag = tag(stack);
        List<BlockPos> members = positions(tag.getIntArray(CURRENT_SELECTION_GROUP));
        // remove returns true when pos was a member, which makes added false; otherwise pos is
        // added only below the member cap, so a full group refuses new members silently.
        boolean added = !members.remove(pos) && members.size() < MAX_GROUP_MEMBERS;
        if (added) {
            // Stored immutable so that a mutable caller position cannot change the member later.
            members.add(pos.immutable());
        }
        tag.putIntArray(CURRENT_SELECTION_GROUP, ints(members));
        save(stack, tag);
        return added;
    }

    public static int getSelectionGroupCount(ItemStack stack) {
        return groups(tag(stack)).size();
    }

    /** The members of the loaded group; empty when none is loaded. */
    public static List<BlockPos> getLoadedSelectionGroup(ItemStack stack) {
        CompoundTag tag = tag(stack);
        List<int[]> groups = groups(tag);
        int index = tag.contains(LOADED_SELECTION_GROUP) ? tag.getInt(LOADED_SELECTION_GROUP) : -1;
        // A stored index out of range counts as no group loaded.
        return index >= 0 && index < groups.size() ? positions(groups.get(index)) : List.of();
    }

    /** Members in unloaded chunks are kept, as nothing can be told of them. */
    private static List<BlockPos> prune(List<BlockPos> members, Level level) {
        // hasChunkAt is checked first, so block entities are looked up only in loaded chunks.
        members.removeIf(pos -> level.hasChunkAt(pos) && !isLinkTarget(level.getBlockEntity(pos)));
        return members;
    }

    private static List<int[]> groups(CompoundTag tag) {
        List<int[]> groups = new ArrayList<>();
        ListTag list = tag.getList(SELECTION_GROUPS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            // Each group is returned as its raw flat int array, read fresh from the tag on every
            // call.
            groups.add(list.getCompound(i).getIntArray(MEMBERS));
        }
        return groups;
    }

    private static void putGroups(CompoundTag tag, List<int[]> groups) {
        ListTag list = new ListTag();
        for (int[] members : groups) {
            CompoundTag group = new CompoundTag();
            group.putIntArray(MEMBERS, members);
            list.add(group);
        }
        // An empty list removes the key, so deleting the last group can leave the tag empty and
        // save then removes the component.
        if (list.isEmpty()) {
            tag.remove(SELECTION_GROUPS);
        } else {
            tag.put(SELECTION_GROUPS, list);
        }
    }

    private static List<BlockPos> positions(int[] flat) {
        List<BlockPos> positions = new ArrayList<>();
        // i + 2 < length drops a trailing partial triple; e.g. 7 ints give two positions.
        for (int i = 0; i + 2 < flat.length; i += 3) {
            positions.add(new BlockPos(flat[i], flat[i + 1], flat[i + 2]));
        }
        return positions;
    }

    private static int[] ints(List<BlockPos> positions) {
        int[] flat = new int[positions.size() * 3];
        for (int i = 0; i < positions.size(); i++) {
            flat[3 * i] = positions.get(i).getX();
            flat[3 * i + 1] = positions.get(i).getY();
            flat[3 * i + 2] = positions.get(i).getZ();
        }
        return flat;
    }

    private static void save(ItemStack stack, CompoundTag tag) {
        // Setting null removes the custom data component instead of storing an empty tag.
        stack.set(DataComponents.CUSTOM_DATA, tag.isEmpty() ? null : CustomData.of(tag));
    }

    private static CompoundTag tag(ItemStack stack) {
        // copyTag gives a copy, so edits to it reach the stack only through save.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }
}
