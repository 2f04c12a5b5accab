// Stand-in for the host's class net.minecraft.core.BlockPos (Minecraft): an immutable block position.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos immutable() {
        return this;
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction direction) {
        return relative(direction, 1);
    }

    public BlockPos relative(Direction direction, int distance) {
        return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
    }

    @Override
    public String toString() {
        return "BlockPos{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}";
    }
}
