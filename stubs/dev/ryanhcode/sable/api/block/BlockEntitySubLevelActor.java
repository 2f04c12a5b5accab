// Stand-in for the host's interface dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor (Sable): a block entity that
// takes part in its body's physics; Sable calls it once per physics step for each such block entity in a server
// sub-level's plot.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    default void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep) {
    }
}
