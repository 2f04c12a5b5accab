// Stand-in for the host's record software.bernie.geckolib.cache.object.GeoVertex (GeckoLib): a model vertex in blocks.
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
