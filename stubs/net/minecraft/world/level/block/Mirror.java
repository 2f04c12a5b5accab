// Stand-in for the host's enum net.minecraft.world.level.block.Mirror (Minecraft).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE,
    /** Flips north and south. */
    LEFT_RIGHT,
    /** Flips east and west. */
    FRONT_BACK;

    public Direction mirror(Direction direction) {
        return switch (this) {
            case LEFT_RIGHT -> direction == Direction.NORTH || direction == Direction.SOUTH
                    ? direction.getOpposite() : direction;
            case FRONT_BACK -> direction == Direction.EAST || direction == Direction.WEST
                    ? direction.getOpposite() : direction;
            case NONE -> direction;
        };
    }
}
