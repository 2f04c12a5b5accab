// Stand-in for the host's interface net.minecraft.client.color.item.ItemColor (Minecraft): an item's tint.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
