// Stand-in for the host's class com.simibubi.create.AllItems (Create): Create's items; only the goggles are named.
package com.simibubi.create;

import com.simibubi.create.content.equipment.goggles.GogglesItem;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class AllItems {
    /**
     * Registered straight into the item registry when this class loads, whereas Create registers
     * its goggles through its registration helper.
     */
    public static final Entry GOGGLES = new Entry(Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("create", "goggles"), new GogglesItem(new Item.Properties())));

    private AllItems() {
    }

    public record Entry(Item item) {
        public Item get() {
            return item;
        }

        public ItemStack asStack() {
            return new ItemStack(item);
        }
    }
}
