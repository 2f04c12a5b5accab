// Stand-in for the host's interface dev.engine_room.flywheel.lib.model.QuadMesh (Flywheel): a mesh of quads.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Mesh;

public interface QuadMesh extends Mesh {
}
