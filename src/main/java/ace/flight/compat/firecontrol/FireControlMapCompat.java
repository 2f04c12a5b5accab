/*
 * Reports why a fire-control map source cannot be sampled. sample never returns; it always throws,
 * with one message when the mod is not loaded and another when it is.
 */
package ace.flight.compat.firecontrol;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

/**
 * Reads map markers of Create: Fire Control. The mod is optional and reached only by its id; no
 * class of it is named here, so without it every source is unavailable.
 */
public final class FireControlMapCompat {
    public static final String MOD_ID = "create_fire_control";

    private FireControlMapCompat() {
    }

    /**
     * @throws IllegalStateException naming why the source can't be read
     */
    public static Object sample(ServerLevel level, Object source) {
        // The mod check comes first, so an absent mod is told apart from a source that cannot be
        // read.
        if (!ModList.get().isLoaded(MOD_ID)) {
            throw new IllegalStateException("fcmap_mod_absent");
        }
        throw new IllegalStateException("fcmap_source_unavailable");
    }
}
