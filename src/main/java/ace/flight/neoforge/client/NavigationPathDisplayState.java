/*
 * Caches one path per terminal position for a single current dimension, with the tick of its last
 * refresh and its built strokes. Changing the dimension empties the map. Payloads for another
 * dimension are ignored, and a payload without a frame removes its terminal's path. expire drops
 * any path that has not been refreshed for 25 ticks.
 */
package ace.flight.neoforge.client;

import ace.flight.network.SyncNavigationPathDisplayPayload;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/// Client-side rendering cache of navigation paths, keyed by terminal position.
final class NavigationPathDisplayState {
    /// Paths not refreshed within this many ticks are dropped.
    private static final int FRESH_TICKS = 25;

    private final Map<BlockPos, Path> paths = new HashMap<>();
    private @Nullable ResourceLocation dimension;

    record Path(SyncNavigationPathDisplayPayload.Frame frame, long received, List<NavigationPathDisplayGeometry.Stroke> strokes) {
    }

    void clear() {
        paths.clear();
    }

    void setDimension(@Nullable ResourceLocation dimension) {
        if (Objects.equals(this.dimension, dimension)) {
            return;
        }
        this.dimension = dimension;
        clear();
    }

    void accept(SyncNavigationPathDisplayPayload payload, long tick) {
        // While no dimension is set, every payload is rejected.
        if (!payload.dimension().equals(dimension)) {
            return;
        }
        var frame = payload.frame();
        if (frame == null) {
            paths.remove(payload.terminal());
            return;
        }
        var old = paths.get(payload.terminal());
        // Strokes are rebuilt only when the frame differs from the stored one; a repeated frame
        // just refreshes the received tick.
        var strokes = old != null && old.frame().equals(frame)
                ? old.strokes()
                : NavigationPathDisplayGeometry.strokes(frame);
        paths.put(payload.terminal(), new Path(frame, tick, strokes));
    }

    void expire(long tick) {
        // A path received at tick 100 survives through tick 124 and is dropped at 125.
        paths.values().removeIf(path -> tick - path.received() >= FRESH_TICKS);
    }

    Collection<Path> visible(ResourceLocation dimension) {
        // Returns the live values view of the map rather than a copy.
        return dimension.equals(this.dimension) ? paths.values() : List.of();
    }
}
