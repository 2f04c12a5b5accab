// Stand-in for the host's enum dev.engine_room.flywheel.api.material.WriteMask (Flywheel): which buffers a material
// writes.
package dev.engine_room.flywheel.api.material;

public enum WriteMask {
    COLOR_DEPTH, COLOR, DEPTH
}
