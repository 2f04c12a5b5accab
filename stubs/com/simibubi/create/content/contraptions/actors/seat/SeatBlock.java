// Stand-in for the host's class com.simibubi.create.content.contraptions.actors.seat.SeatBlock (Create): a seat of one
// of the dye colours; using it with an empty hand sits the player down, as Create's does.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class SeatBlock extends Block {
    /**
     * The colour is ignored here; Create's seat keeps it.
     */
    public SeatBlock(Properties properties, DyeColor color) {
        super(properties);
    }

    /** A sneaking player passes; otherwise the server sits the player on a new seat entity. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        if (player.isShiftKeyDown()) {
            return InteractionResult.PASS;
        }
        // No occupancy check here: Create's looks for a seat entity already at the block, refuses
        // when a player sits on it and otherwise reuses it.
        sitDown(level, pos, player);
        return InteractionResult.SUCCESS;
    }

    public static void sitDown(Level world, BlockPos pos, Entity entity) {
        if (world.isClientSide) {
            return;
        }
        SeatEntity seat = new SeatEntity(world, pos);
        seat.setPos(pos.getX() + .5f, pos.getY(), pos.getZ() + .5f);
        world.addFreshEntity(seat);
        entity.startRiding(seat, true);
    }
}
