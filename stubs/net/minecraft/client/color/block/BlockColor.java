// Stand-in for the host's interface net.minecraft.client.color.block.BlockColor (Minecraft): a block's tint.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface BlockColor {
    int getColor(BlockState state, @Nullable BlockGetter level, @Nullable BlockPos pos, int tintIndex);
}
