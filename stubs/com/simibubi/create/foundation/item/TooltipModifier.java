// Stand-in for the host's interface com.simibubi.create.foundation.item.TooltipModifier (Create): extra tooltip lines
// for an item, kept in a registry by item and applied while the item's tooltip is built.
package com.simibubi.create.foundation.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface TooltipModifier {
    Registry REGISTRY = new Registry();

    void modify(ItemTooltipEvent context);

    final class Registry {
        private final Map<Item, TooltipModifier> modifiers = new IdentityHashMap<>();

        public synchronized void register(Item item, TooltipModifier modifier) {
            modifiers.put(item, modifier);
        }

        @Nullable
        public synchronized TooltipModifier get(Item item) {
            return modifiers.get(item);
        }
    }
}
