// Stand-in for the host's class com.simibubi.create.content.decoration.copycat.CopycatBlock (Create): a block that
// wears another block's look.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.client.color.block.BlockColor;
import net.minecraft.world.level.block.Block;

public class CopycatBlock extends Block {
    public CopycatBlock(Properties properties) {
        super(properties);
    }

    /** The material's tint; the stand-in applies no material, so there is no tint (-1). */
    public static BlockColor wrappedColor() {
        return (state, level, pos, tintIndex) -> -1;
    }
}
