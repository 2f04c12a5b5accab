// Stand-in for the host's interface dev.engine_room.flywheel.api.visualization.VisualEmbedding (Flywheel): a context
// embedded in a moving structure.
package dev.engine_room.flywheel.api.visualization;

public interface VisualEmbedding extends VisualizationContext {
}
