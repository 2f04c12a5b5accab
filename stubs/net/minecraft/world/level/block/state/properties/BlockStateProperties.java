// Stand-in for the host's class net.minecraft.world.level.block.state.properties.BlockStateProperties (Minecraft).
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final DirectionProperty FACING = DirectionProperty.create("facing");

    private BlockStateProperties() {
    }
}
