// Stand-in for the host's class net.neoforged.neoforge.client.event.RegisterColorHandlersEvent (NeoForge): tint
// registration on the mod bus; the registered tints are kept.
package net.neoforged.neoforge.client.event;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public Block(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            blockColors.register(color, blocks);
        }
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final Map<net.minecraft.world.item.Item, ItemColor> colors = new IdentityHashMap<>();

        public void register(ItemColor color, net.minecraft.world.item.Item... items) {
            for (net.minecraft.world.item.Item item : items) {
                colors.put(item, color);
            }
        }

        public Map<net.minecraft.world.item.Item, ItemColor> colors() {
            return colors;
        }
    }
}
