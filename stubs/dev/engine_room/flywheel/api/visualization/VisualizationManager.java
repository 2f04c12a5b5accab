// Stand-in for the host's interface dev.engine_room.flywheel.api.visualization.VisualizationManager (Flywheel): a
// level's visuals. The stand-in has no GPU backend, so no level supports visualization.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.LevelAccessor;

import org.jetbrains.annotations.Nullable;

public interface VisualizationManager {
    static boolean supportsVisualization(@Nullable LevelAccessor level) {
        return false;
    }

    @Nullable
    static VisualizationManager get(@Nullable LevelAccessor level) {
        return null;
    }

    Vec3i renderOrigin();
}
