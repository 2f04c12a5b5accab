/*
 * Checks the selection groups a tool gun keeps on its ItemStack. A group is begun, members are
 * toggled in, and finishing it against the level stores it; a stored group can then be loaded by
 * index, deleted or reopened for editing. Each test makes its own stacks, but all place
 * controllers in the shared host level, and the static counter gives every controller a fresh
 * position so tests do not collide. The cases cover how the loaded index follows deletions, how
 * editing replaces a group and removes an emptied one, and which members finishing keeps.
 */
package ace.flight.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.host.FlightHost;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The selection-group rules the tool gun keeps on its stack. */
class FlightControlToolGunItemTest {
    private static ServerLevel level;
    /**
     * Shared across tests and never reset; each controller takes the next x two blocks further
     * along.
     */
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        level = FlightHost.shared().level();
    }

    private static BlockPos controller() {
        BlockPos pos = new BlockPos(30000 + 2 * next++, 5, 30000);
        // Only the block entity is set; its first constructor argument is null and the state given
        // is air.
        level.setBlockEntity(new AttitudeHoldBlockEntity(null, pos, Blocks.AIR.defaultBlockState()));
        return pos;
    }

    private static ItemStack group(ItemStack stack, BlockPos... members) {
        // Begins a group, toggles each member in, then finishes, returning the same stack so calls
        // can nest.
        FlightControlToolGunItem.beginSelectionGroup(stack);
        for (BlockPos member : members) {
            FlightControlToolGunItem.toggleSelectionGroupMember(stack, member);
        }
        FlightControlToolGunItem.finishSelectionGroup(stack, level);
        return stack;
    }

    @Test
    void deletingAGroupMovesTheLoadedIndexWithTheGroupsAfterIt() {
        BlockPos a = controller();
        BlockPos b = controller();
        // The inner call stores [a] as group 0, the outer stores [b] as group 1, and group 1 is
        // then loaded.
        ItemStack stack = group(group(new ItemStack(new FlightControlToolGunItem(new Item.Properties())), a), b);
        FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, 1, level);

        // Deleting group 0 shifts [b] down to index 0 and the loaded index moves with it, so [b]
        // stays loaded; deleting again removes the loaded group itself.
        FlightControlToolGunItem.deleteSelectionGroup(stack, 0);
        assertEquals(List.of(b), FlightControlToolGunItem.getLoadedSelectionGroup(stack));
        FlightControlToolGunItem.deleteSelectionGroup(stack, 0);
        assertFalse(FlightControlToolGunItem.hasLoadedSelectionGroup(stack));
        assertEquals(0, FlightControlToolGunItem.getSelectionGroupCount(stack));
    }

    @Test
    void editingReplacesTheGroupAndEmptyingItDeletesIt() {
        BlockPos a = controller();
        BlockPos b = controller();
        ItemStack stack = group(new ItemStack(new FlightControlToolGunItem(new Item.Properties())), a);

        FlightControlToolGunItem.beginEditingSelectionGroup(stack, 0, level);
        // The toggle returns true when it adds a member and false when it removes one, so the
        // edited group becomes [b].
        assertTrue(FlightControlToolGunItem.toggleSelectionGroupMember(stack, b));
        assertFalse(FlightControlToolGunItem.toggleSelectionGroupMember(stack, a));
        FlightControlToolGunItem.finishSelectionGroup(stack, level);
        FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, 0, level);
        assertEquals(List.of(b), FlightControlToolGunItem.getLoadedSelectionGroup(stack));
        // Toggling the loaded index a second time unloads it.
        FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, 0, level);
        assertFalse(FlightControlToolGunItem.hasLoadedSelectionGroup(stack));

        FlightControlToolGunItem.beginEditingSelectionGroup(stack, 0, level);
        // Removing the only member and finishing deletes the group instead of storing an empty
        // one.
        FlightControlToolGunItem.toggleSelectionGroupMember(stack, b);
        FlightControlToolGunItem.finishSelectionGroup(stack, level);
        assertEquals(0, FlightControlToolGunItem.getSelectionGroupCount(stack));
    }

    @Test
    void finishingDropsMembersThatAreNoLongerTargetsButKeepsUnloadedOnes() {
        BlockPos kept = controller();
        BlockPos gone = controller();
        // Nothing is placed here, yet the test expects the position to survive finishing.
        BlockPos unloaded = new BlockPos(-40000, 5, -40000);
        ItemStack stack = new ItemStack(new FlightControlToolGunItem(new Item.Properties()));
        FlightControlToolGunItem.beginSelectionGroup(stack);
        for (BlockPos member : new BlockPos[] { kept, gone, unloaded }) {
            FlightControlToolGunItem.toggleSelectionGroupMember(stack, member);
        }
        // The block entity is removed between selection and finishing, so finishing drops gone
        // while keeping kept and unloaded in their selection order.
        level.removeBlockEntity(gone);
        FlightControlToolGunItem.finishSelectionGroup(stack, level);
        FlightControlToolGunItem.toggleLoadedSelectionGroup(stack, 0, level);
        assertEquals(List.of(kept, unloaded), FlightControlToolGunItem.getLoadedSelectionGroup(stack));
    }
}
