/*
 * Registers the profile builder block. Its codec rebuilds it from its properties alone, and it
 * creates a NavigationProfileBuilderBlockEntity; all else comes from NavigationProfileHolderBlock.
 */
package ace.flight.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The profile builder; its menu is the profile editor. */
public class NavigationProfileBuilderBlock extends NavigationProfileHolderBlock {
    /**
     * simpleCodec needs only the properties, since the constructor takes nothing else.
     */
    public static final MapCodec<NavigationProfileBuilderBlock> CODEC = simpleCodec(NavigationProfileBuilderBlock::new);

    public NavigationProfileBuilderBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NavigationProfileBuilderBlockEntity(pos, state);
    }
}
