/*
 * Checks that a frequency address built from a pair of item stacks depends on which items they
 * are, on their order and on their custom data, but not on their counts. It also checks that an
 * address survives a trip through toTag and fromTag. Two items are registered in the built-in item
 * registry when the class loads, and both tests build stacks from them. The second test also
 * assembles a Part by hand with a board address and checks that a tag lacking one side is refused.
 */
package ace.flight.compat.afn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;

class AfnFrequencyAddressTest {
    /**
     * Registered once, at class initialisation, under the afn_test namespace; both tests share
     * these two items.
     */
    private static final Item RED = item("red");
    private static final Item BLUE = item("blue");

    private static Item item(String path) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("afn_test", path),
                new Item(new Item.Properties()));
    }

    @Test
    void stacksOfTheSameItemsInTheSameOrderMakeOneAddress() {
        AfnFrequencyAddress address = AfnFrequencyAddress.fromStacks(new ItemStack(RED, 1), new ItemStack(BLUE, 1));
        // Counts 5 and 3 against 1 and 1 still compare equal, while swapping the two items does
        // not, so the address is ordered and ignores stack size.
        assertEquals(address, AfnFrequencyAddress.fromStacks(new ItemStack(RED, 5), new ItemStack(BLUE, 3)));
        assertNotEquals(address, AfnFrequencyAddress.fromStacks(new ItemStack(BLUE, 1), new ItemStack(RED, 1)));
        ItemStack named = new ItemStack(RED, 1);
        CompoundTag data = new CompoundTag();
        data.putString("name", "north");
        named.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // Same item and count as before, differing only by a custom data tag, and the address
        // changes.
        assertNotEquals(address, AfnFrequencyAddress.fromStacks(named, new ItemStack(BLUE, 1)));
    }

    @Test
    void plainStacksAreUnauthenticatedAndEverySideRoundTrips() {
        // An empty first stack gives a side with no stack snapshot, and neither side of an address
        // built from stacks is authenticated.
        AfnFrequencyAddress plain = AfnFrequencyAddress.fromStacks(ItemStack.EMPTY, new ItemStack(RED, 1));
        assertFalse(plain.first().hasStackSnapshot());
        assertTrue(plain.second().hasStackSnapshot());
        assertFalse(plain.first().authenticated() || plain.second().authenticated());
        assertEquals(plain, AfnFrequencyAddress.fromTag(plain.toTag()));

        // A hand-built side carrying a board address with a random UUID; mixed with a plain side
        // it must still round-trip through the tag.
        AfnFrequencyAddress.Part board = new AfnFrequencyAddress.Part("afn_test:blue", CustomData.EMPTY, true,
                Optional.of(new AfnFrequencyAddress.BoardAddress(Optional.of(UUID.randomUUID()))));
        AfnFrequencyAddress captured = new AfnFrequencyAddress(board, plain.second());
        assertEquals(captured, AfnFrequencyAddress.fromTag(captured.toTag()));

        CompoundTag oneSided = captured.toTag();
        // Dropping the "second" entry makes fromTag throw IllegalArgumentException rather than
        // build a one-sided address.
        oneSided.remove("second");
        assertThrows(IllegalArgumentException.class, () -> AfnFrequencyAddress.fromTag(oneSided));
    }
}
