// Stand-in for the host's enum net.minecraft.core.Direction (Minecraft).
package net.minecraft.core;

public enum Direction implements net.minecraft.util.StringRepresentable {
    DOWN(0, -1, 0),
    UP(0, 1, 0),
    NORTH(0, 0, -1),
    SOUTH(0, 0, 1),
    WEST(-1, 0, 0),
    EAST(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    @Override
    public String getSerializedName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public Vec3i getNormal() {
        return new Vec3i(stepX, stepY, stepZ);
    }

    public Axis getAxis() {
        return stepX != 0 ? Axis.X : stepY != 0 ? Axis.Y : Axis.Z;
    }

    public enum Axis {
        X, Y, Z
    }

    /** The direction closest to the vector (x, y, z). */
    public static Direction getNearest(double x, double y, double z) {
        Direction nearest = NORTH;
        // Starting from negative infinity, a zero vector gives DOWN, the first value; the game
        // starts from Float.MIN_VALUE, so a zero vector keeps NORTH there.
        double best = Double.NEGATIVE_INFINITY;
        for (Direction direction : values()) {
            double along = x * direction.stepX + y * direction.stepY + z * direction.stepZ;
            if (along > best) {
                best = along;
                nearest = direction;
            }
        }
        return nearest;
    }

    public Direction getOpposite() {
        return values()[ordinal() ^ 1];
    }
}
