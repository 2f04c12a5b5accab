// Stand-in for the host's class dev.engine_room.flywheel.lib.material.LightShaders (Flywheel), here an enum: light
// kinds.
package dev.engine_room.flywheel.lib.material;

public enum LightShaders {
    SMOOTH, FLAT
}
