// Stand-in for the host's interface dev.ryanhcode.sable.companion.math.BoundingBox3ic (Sable): a read-only integer box,
// both corners inclusive.
package dev.ryanhcode.sable.companion.math;

public interface BoundingBox3ic {
    int minX();

    int minY();

    int minZ();

    int maxX();

    int maxY();

    int maxZ();
}
