// Stand-in for the host's class net.minecraft.world.level.block.BaseEntityBlock (Minecraft): a block with a block
// entity.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Render shape stays MODEL; Minecraft's BaseEntityBlock gives INVISIBLE.
 */
public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected abstract MapCodec<? extends BaseEntityBlock> codec();
}
