package ace.flight.navigation;

import net.minecraft.resources.ResourceLocation;

/**
 * A saved navigation profile: its schema version and, for a direct fly-to profile, the target.
 * Waypoint routes and the document identity belong here too and come with the route model.
 */
public record NavigationProfileDefinition(int schemaVersion, Target target) {
    public static final int DIRECT_FLY_TO_V1 = 1;

    /** A direct fly-to profile in the first schema: a target to fly to. */
    public boolean isDirectFlyToV1() {
        return schemaVersion == DIRECT_FLY_TO_V1 && target != null;
    }

    /** A point in a dimension. */
    public record Target(ResourceLocation dimension, double x, double y, double z) {
    }
}
