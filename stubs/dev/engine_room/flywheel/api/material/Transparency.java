// Stand-in for the host's enum dev.engine_room.flywheel.api.material.Transparency (Flywheel): how a material blends.
package dev.engine_room.flywheel.api.material;

public enum Transparency {
    OPAQUE, TRANSLUCENT, ADDITIVE
}
