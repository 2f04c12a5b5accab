package ace.flight.redstone;

import net.minecraft.world.item.ItemStack;

/** A Create-style wireless frequency: the two items that name the channel. */
public record WirelessRedstoneFrequency(ItemStack first, ItemStack second) {
}
