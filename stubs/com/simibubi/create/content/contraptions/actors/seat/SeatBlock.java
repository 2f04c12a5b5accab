// Stand-in for the host's class com.simibubi.create.content.contraptions.actors.seat.SeatBlock (Create): a seat of one
// of the dye colours.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;

public class SeatBlock extends Block {
    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
    }
}
