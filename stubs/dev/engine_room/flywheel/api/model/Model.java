// Stand-in for the host's interface dev.engine_room.flywheel.api.model.Model (Flywheel): meshes with materials.
package dev.engine_room.flywheel.api.model;

public interface Model {
}
