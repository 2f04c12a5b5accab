// Stand-in for the host's record software.bernie.geckolib.cache.object.GeoCube (GeckoLib): a cube of a bone. Faces may
// be null; pivot and size are in pixels, rotation in radians.
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
}
