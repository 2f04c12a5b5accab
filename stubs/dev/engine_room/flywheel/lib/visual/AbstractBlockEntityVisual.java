// Stand-in for the host's class dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual (Flywheel): the visual of
// one block entity.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class AbstractBlockEntityVisual<T extends BlockEntity> {
    protected final VisualizationContext visualizationContext;
    protected final T blockEntity;
    /** The block position relative to the context's render origin. */
    protected final BlockPos visualPos;

    protected AbstractBlockEntityVisual(VisualizationContext context, T blockEntity, float partialTick) {
        this.visualizationContext = context;
        this.blockEntity = blockEntity;
        this.visualPos = blockEntity.getBlockPos().subtract(context.renderOrigin());
    }

    protected InstancerProvider instancerProvider() {
        return visualizationContext.instancerProvider();
    }

    public void update(float partialTick) {
    }

    public void updateLight(float partialTick) {
    }

    public void collectCrumblingInstances(Consumer<Instance> consumer) {
    }

    /** Light packed as sky << 20 | block << 4; the stand-in's levels are fully lit. */
    protected int computePackedLight() {
        return 15 << 20 | 15 << 4;
    }

    public final void delete() {
        _delete();
    }

    protected abstract void _delete();
}
