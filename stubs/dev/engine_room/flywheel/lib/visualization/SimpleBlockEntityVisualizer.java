// Stand-in for the host's class dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer (Flywheel):
// registers a visual factory for a block entity type; the registered visualizers are kept.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.visual.AbstractBlockEntityVisual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * Builder.apply stores each visualizer in this stub's own static map by block entity type, which
 * get reads back, where Flywheel registers it with its visualizer registry; a factory never set
 * stays null here.
 */
public record SimpleBlockEntityVisualizer<T extends BlockEntity>(Factory<T> factory, Predicate<T> skipVanillaRender) {
    private static final Map<BlockEntityType<?>, SimpleBlockEntityVisualizer<?>> VISUALIZERS =
            new ConcurrentHashMap<>();

    public static <T extends BlockEntity> Builder<T> builder(BlockEntityType<T> type) {
        return new Builder<>(type);
    }

    public static SimpleBlockEntityVisualizer<?> get(BlockEntityType<?> type) {
        return VISUALIZERS.get(type);
    }

    @FunctionalInterface
    public interface Factory<T extends BlockEntity> {
        AbstractBlockEntityVisual<? super T> create(VisualizationContext context, T blockEntity, float partialTick);
    }

    public static final class Builder<T extends BlockEntity> {
        private final BlockEntityType<T> type;
        private Factory<T> factory;
        private Predicate<T> skipVanillaRender = blockEntity -> true;

        private Builder(BlockEntityType<T> type) {
            this.type = type;
        }

        public Builder<T> factory(Factory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Builder<T> skipVanillaRender(Predicate<T> skipVanillaRender) {
            this.skipVanillaRender = skipVanillaRender;
            return this;
        }

        public SimpleBlockEntityVisualizer<T> apply() {
            SimpleBlockEntityVisualizer<T> visualizer = new SimpleBlockEntityVisualizer<>(factory, skipVanillaRender);
            VISUALIZERS.put(type, visualizer);
            return visualizer;
        }
    }
}
