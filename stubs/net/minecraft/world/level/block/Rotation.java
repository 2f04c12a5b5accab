// Stand-in for the host's enum net.minecraft.world.level.block.Rotation (Minecraft): quarter turns about the vertical
// axis, clockwise seen from above.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    public Direction rotate(Direction direction) {
        if (direction == Direction.UP || direction == Direction.DOWN) {
            return direction;
        }
        Direction[] clockwise = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};
        int index = java.util.Arrays.asList(clockwise).indexOf(direction);
        return clockwise[(index + ordinal()) % 4];
    }
}
