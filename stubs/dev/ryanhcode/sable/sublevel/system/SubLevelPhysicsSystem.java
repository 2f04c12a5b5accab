// Stand-in for the host's class dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem (Sable): the
// physics system of one level; currentlySteppingSystem is the system stepping on this thread, or null.
package dev.ryanhcode.sable.sublevel.system;

import net.minecraft.world.level.Level;

public class SubLevelPhysicsSystem {
    public static volatile SubLevelPhysicsSystem currentlySteppingSystem;

    private final Level level;

    public SubLevelPhysicsSystem(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
