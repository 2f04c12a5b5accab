// Stand-in for the host's enum dev.engine_room.flywheel.api.material.CardinalLightingMode (Flywheel): how the cardinal
// light directions shade a material.
package dev.engine_room.flywheel.api.material;

public enum CardinalLightingMode {
    OFF, FLAT, ENTITY
}
