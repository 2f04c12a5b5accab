// Stand-in for the host's class com.simibubi.create.content.decoration.copycat.CopycatBlock (Create): a block that
// wears another block's look (its material), applied by using that block's item on it, and tinted as the material.
package com.simibubi.create.content.decoration.copycat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public abstract class CopycatBlock extends Block {
    public CopycatBlock(Properties properties) {
        super(properties);
    }

    /**
     * A block item whose block is accepted becomes the material of a copycat that has none; the server takes one item
     * from a player not in creative. Anything else goes on to the block's use without an item.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hitResult) {
        BlockState material = player == null ? null
                : getAcceptedBlockState(level, pos, stack, hitResult.getDirection());
        // The stand-in does not cycle a material's states: a copycat with a material keeps it.
        if (material == null || !(level.getBlockEntity(pos) instanceof CopycatBlockEntity copycat)
                || copycat.hasCustomMaterial()) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (level.isClientSide()) {
            return ItemInteractionResult.SUCCESS;
        }
        // No sound plays here; Create's plays the material's place sound when it applies the
        // material.
        copycat.setMaterial(material);
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
            if (stack.isEmpty()) {
                player.setItemInHand(hand, ItemStack.EMPTY);
            }
        }
        return ItemInteractionResult.SUCCESS;
    }

    /** The block of a block item, unless it is a copycat or has a block entity; the stand-in has no tags or shapes. */
    @Nullable
    public BlockState getAcceptedBlockState(Level level, BlockPos pos, ItemStack item,
            @Nullable Direction face) {
        if (!(item.getItem() instanceof BlockItem blockItem) || blockItem.getBlock() instanceof CopycatBlock
                || blockItem.getBlock() instanceof EntityBlock) {
            return null;
        }
        return blockItem.getBlock().defaultBlockState();
    }

    public abstract boolean canConnectTexturesToward(BlockAndTintGetter reader, BlockPos fromPos, BlockPos toPos,
            BlockState state);

    public static BlockState getMaterial(BlockGetter reader, BlockPos targetPos) {
        if (reader.getBlockEntity(targetPos) instanceof CopycatBlockEntity copycat) {
            return copycat.getMaterial();
        }
        return Blocks.AIR.defaultBlockState();
    }

    /** The material's tint; with no level or position, Create gives the default grass colour, the stand-in none. */
    public static BlockColor wrappedColor() {
        return (state, level, pos, tintIndex) -> level == null || pos == null ? -1
                : Minecraft.getInstance().getBlockColors().getColor(getMaterial(level, pos), level, pos, tintIndex);
    }
}
