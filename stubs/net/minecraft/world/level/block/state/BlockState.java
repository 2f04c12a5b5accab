// Stand-in for the host's class net.minecraft.world.level.block.state.BlockState (Minecraft): a block's state.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean canBeReplaced() {
        return block.properties().replaceable;
    }

    @Override
    public String toString() {
        return "BlockState{" + block + "}";
    }
}
