// Stand-in for the host's class dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem (Sable): the physics system of
// one level; currentlySteppingSystem is the system stepping on this thread, or null. A step gives each physics actor in
// a body's plot its turn, then moves the body's pose by its velocities. No air, gravity or ground.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.physics.SubLevelPhysicsActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class SubLevelPhysicsSystem {
    public static volatile SubLevelPhysicsSystem currentlySteppingSystem;
    private static final Map<Level, SubLevelPhysicsSystem> SYSTEMS = Collections.synchronizedMap(new WeakHashMap<>());

    private final Level level;
    private final Map<ServerSubLevel, RigidBodyHandle> handles = new WeakHashMap<>();

    public SubLevelPhysicsSystem(Level level) {
        this.level = level;
    }

    /** The level's one system. */
    public static SubLevelPhysicsSystem of(Level level) {
        return SYSTEMS.computeIfAbsent(level, SubLevelPhysicsSystem::new);
    }

    public Level getLevel() {
        return level;
    }

    /** The body's handle, kept from step to step. */
    public RigidBodyHandle handle(ServerSubLevel subLevel) {
        return handles.computeIfAbsent(subLevel, RigidBodyHandle::new);
    }

    /** One physics step of every server sub-level of the level. */
    public void step(double timeStep) {
        SubLevelPhysicsSystem previous = currentlySteppingSystem;
        currentlySteppingSystem = this;
        try {
            for (ServerSubLevel subLevel : Sable.HELPER.getServerSubLevels(level)) {
                RigidBodyHandle handle = handle(subLevel);
                for (SubLevelPhysicsActor actor : actors(subLevel)) {
                    actor.sable$physicsTick(subLevel, handle, timeStep);
                }
                Vector3d velocity = handle.getLinearVelocity(new Vector3d());
                Vector3d spin = handle.getAngularVelocity(new Vector3d());
                subLevel.logicalPose().position().fma(timeStep, velocity);
                double angle = spin.length() * timeStep;
                if (angle > 0.0) {
                    Quaterniond orientation = subLevel.logicalPose().orientation();
                    orientation.premul(new Quaterniond().fromAxisAngleRad(spin.normalize(), angle)).normalize();
                }
            }
        } finally {
            currentlySteppingSystem = previous;
        }
    }

    private static List<SubLevelPhysicsActor> actors(ServerSubLevel subLevel) {
        List<SubLevelPhysicsActor> actors = new ArrayList<>();
        for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            for (Map.Entry<BlockPos, BlockEntity> entry : holder.getChunk().getBlockEntities().entrySet()) {
                BlockPos pos = entry.getKey();
                if (entry.getValue() instanceof SubLevelPhysicsActor actor && !entry.getValue().isRemoved()
                        && subLevel.plotContains(pos.getX(), pos.getY(), pos.getZ())) {
                    actors.add(actor);
                }
            }
        }
        return actors;
    }
}
