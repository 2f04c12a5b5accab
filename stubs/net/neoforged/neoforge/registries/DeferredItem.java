// Stand-in for the host's class net.neoforged.neoforge.registries.DeferredItem (NeoForge).
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

/**
 * No asItem or toStack here; NeoForge's DeferredItem is also an ItemLike.
 */
public class DeferredItem<T extends Item> extends DeferredHolder<Item, T> {
    protected DeferredItem(ResourceKey<Item> key) {
        super(key);
    }
}
