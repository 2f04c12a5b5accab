// Stand-in for the host's class dev.engine_room.flywheel.lib.model.SingleMeshModel (Flywheel): one mesh, one material.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;

public record SingleMeshModel(Mesh mesh, Material material) implements Model {
}
