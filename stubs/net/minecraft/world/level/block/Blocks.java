// Stand-in for the host's class net.minecraft.world.level.block.Blocks (Minecraft): air, the state of every empty cell.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().replaceable());

    private Blocks() {
    }
}
