// Stand-in for the host's interface dev.engine_room.flywheel.api.visualization.VisualizationContext (Flywheel): where
// a visual makes its instances.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    Vec3i renderOrigin();
}
