// Stand-in for the host's class com.simibubi.create.foundation.block.DyedBlockList (Create): one block of a kind for
// each dye colour.
package com.simibubi.create.foundation.block;

import com.simibubi.create.AllBlocks;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class DyedBlockList<T extends Block> {
    private final Map<DyeColor, AllBlocks.Entry> values = new EnumMap<>(DyeColor.class);

    public DyedBlockList(Function<DyeColor, AllBlocks.Entry> filler) {
        for (DyeColor color : DyeColor.values()) {
            values.put(color, filler.apply(color));
        }
    }

    public AllBlocks.Entry get(DyeColor color) {
        return values.get(color);
    }
}
