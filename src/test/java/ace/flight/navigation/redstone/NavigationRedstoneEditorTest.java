/*
 * Checks the ghost slots of NavigationRedstoneEditor. The editor offers
 * NavigationRedstoneOutput.SLOTS editable slots followed by the player's 36 inventory slots.
 * Clicks act only once a page is shown. A left click stores a one-item copy of the carried kind
 * without taking from the carried stack, and a right click empties the slot. Slots that belong to
 * another page stay inactive and ignore clicks.
 */
package ace.flight.navigation.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NavigationRedstoneEditorTest {
    /**
     * A test item registered once, when the class loads, into the built-in item registry under a
     * test namespace.
     */
    private static final Item GEM = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("terminal_misc_test", "gem"), new Item(new Item.Properties()));

    @Test
    void ghostSlotsCopyTheCarriedKindOnTheShownPageOnly() {
        NavigationRedstoneEditor editor = new NavigationRedstoneEditor(null);
        List<Slot> slots = editor.slots(new Inventory(null));
        // 36 is the player inventory: 27 main slots plus 9 hotbar slots.
        assertEquals(NavigationRedstoneOutput.SLOTS + 36, slots.size());
        assertTrue(NavigationRedstoneEditor.ghost(slots.getFirst()));
        assertFalse(NavigationRedstoneEditor.ghost(slots.getLast()));
        ItemStack carried = new ItemStack(GEM, 7);

        // The status view hides the editor and the inventory.
        assertEquals(-1, editor.page());
        assertFalse(editor.click(0, 0, ClickType.PICKUP, carried));
        assertFalse(slots.getFirst().isActive() || slots.getLast().isActive());

        // A click with button 1 on PAGE_SLOT moves the editor from the status view to page 0.
        assertTrue(editor.click(NavigationRedstoneEditor.PAGE_SLOT, 1, ClickType.PICKUP, ItemStack.EMPTY));
        assertEquals(0, editor.page());
        assertTrue(editor.click(0, 0, ClickType.PICKUP, carried));
        assertSame(GEM, slots.getFirst().getItem().getItem());
        assertEquals(1, slots.getFirst().getItem().getCount(), "a copy of one item");
        assertEquals(7, carried.getCount(), "the carried stack stays");
        // Index SIGNALS_PER_PAGE * 2 is the first slot past page 0, so it must be inactive and
        // ignore clicks while page 0 is shown.
        int nextPage = NavigationRedstoneEditor.SIGNALS_PER_PAGE * 2;
        assertFalse(slots.get(nextPage).isActive());
        assertFalse(editor.click(nextPage, 0, ClickType.PICKUP, carried));
        assertTrue(editor.click(0, 1, ClickType.PICKUP, carried));
        assertTrue(slots.getFirst().getItem().isEmpty(), "a right click clears");
        // A ghost slot refuses ordinary placement, so it changes only through editor clicks.
        assertFalse(slots.getFirst().mayPlace(carried));
    }
}
