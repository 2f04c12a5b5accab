// Stand-in for the host's class dev.ryanhcode.sable.companion.math.BoundingBox3i (Sable): an integer box, both corners
// inclusive.
package dev.ryanhcode.sable.companion.math;

public record BoundingBox3i(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) implements BoundingBox3ic {
}
