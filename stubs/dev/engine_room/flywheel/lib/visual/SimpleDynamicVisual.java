// Stand-in for the host's interface dev.engine_room.flywheel.lib.visual.SimpleDynamicVisual (Flywheel): a dynamic
// visual told of each frame.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;

public interface SimpleDynamicVisual extends DynamicVisual {
    void beginFrame(DynamicVisual.Context context);
}
