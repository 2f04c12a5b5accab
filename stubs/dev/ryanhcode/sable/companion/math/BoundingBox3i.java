// Stand-in for the host's class dev.ryanhcode.sable.companion.math.BoundingBox3i (Sable): an integer box, both corners
// inclusive.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
    /** The box of nothing: its minimum above its maximum. */
    public static final BoundingBox3ic EMPTY = new BoundingBox3i(Integer.MAX_VALUE, Integer.MAX_VALUE,
            Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
}
