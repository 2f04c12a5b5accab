// Stand-in for the host's class dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem (Sable): the physics system
// of one server level, ticked by the level's sub-level container; currentlySteppingSystem is the system stepping on
// this thread, or null. A tick is one physics step of 1/20 s for each body of the container: each block entity actor in
// its plot gets its sable$physicsTick, then the body's pose moves by its velocities, turning about the centre of mass.
// No air, gravity or ground.
package dev.ryanhcode.sable.sublevel.system;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class SubLevelPhysicsSystem {
    public static volatile SubLevelPhysicsSystem currentlySteppingSystem;

    private final ServerLevel level;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public void tick(SubLevelContainer container) {
        double timeStep = 1.0 / 20.0;
        SubLevelPhysicsSystem previous = currentlySteppingSystem;
        currentlySteppingSystem = this;
        try {
            for (SubLevel body : List.copyOf(container.getAllSubLevels())) {
                ServerSubLevel subLevel = (ServerSubLevel) body;
                RigidBodyHandle handle = RigidBodyHandle.of(subLevel);
                // As Sable's pipeline keeps it: the pose turns about the centre of mass, the body staying in place.
                Vector3dc centerOfMass = subLevel.getMassTracker().getCenterOfMass();
                Pose3d pose = subLevel.logicalPose();
                if (centerOfMass != null && !pose.rotationPoint().equals(centerOfMass)) {
                    pose.position().add(pose.orientation().transform(new Vector3d(centerOfMass)
                            .sub(pose.rotationPoint()).mul(pose.scale())));
                    pose.rotationPoint().set(centerOfMass);
                }
                for (BlockEntitySubLevelActor actor : subLevel.getPlot().getBlockEntityActors()) {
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
}
