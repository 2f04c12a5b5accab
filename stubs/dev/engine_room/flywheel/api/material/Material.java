// Stand-in for the host's interface dev.engine_room.flywheel.api.material.Material (Flywheel): how a mesh is shaded.
package dev.engine_room.flywheel.api.material;

public interface Material {
}
