// Stand-in for the host's interface net.minecraft.world.level.LevelAccessor (Minecraft).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();
}
