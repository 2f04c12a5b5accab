// Stand-in for the host's class dev.engine_room.flywheel.lib.material.CutoutShaders (Flywheel), here an enum: alpha
// cutout thresholds.
package dev.engine_room.flywheel.lib.material;

public enum CutoutShaders {
    OFF, ONE_TENTH
}
