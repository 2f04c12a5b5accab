// Stand-in for the host's class dev.engine_room.flywheel.lib.material.FogShaders (Flywheel), here an enum: fog kinds.
package dev.engine_room.flywheel.lib.material;

public enum FogShaders {
    LINEAR, LINEAR_FADE
}
