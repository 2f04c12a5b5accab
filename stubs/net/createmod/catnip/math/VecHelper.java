// Stand-in for the host's class net.createmod.catnip.math.VecHelper (Catnip).
package net.createmod.catnip.math;

import net.minecraft.world.phys.Vec3;

public class VecHelper {
    /** Pixel coordinates (sixteenths of a block) to block space. */
    public static Vec3 voxelSpace(double x, double y, double z) {
        return new Vec3(x, y, z).scale(1 / 16.0);
    }
}
