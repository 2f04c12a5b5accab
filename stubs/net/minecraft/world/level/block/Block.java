// Stand-in for the host's class net.minecraft.world.level.block.Block (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.defaultState = new BlockState(this);
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }
}
