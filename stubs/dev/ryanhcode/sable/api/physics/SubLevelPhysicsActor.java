// Stand-in for the host's side (Sable) of a block entity that takes part in its body's physics step: Sable calls it
// once per step for each such block entity inside a server sub-level's plot.
package dev.ryanhcode.sable.api.physics;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface SubLevelPhysicsActor {
    void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle handle, double timeStep);
}
