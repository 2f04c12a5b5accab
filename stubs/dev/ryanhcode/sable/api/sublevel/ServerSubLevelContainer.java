// Stand-in for the host's class dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer (Sable): a server level's
// sub-levels, with the physics system that steps them. Its tick runs the physics step, then does the part of Sable's
// tracking system that brings every body to the clients: the local client's level, when it shows this dimension, gets
// a client sub-level for each body (same id and plot, the body's pose copied), and loses it when the body is removed.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physics;

    public ServerSubLevelContainer(Level level, int logSideLength, int logPlotSize, int originX, int originZ) {
        super(level, logSideLength, logPlotSize, originX, originZ);
        physics = new SubLevelPhysicsSystem((ServerLevel) level);
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physics;
    }

    /** Called every server tick, after the level's block entities. */
    public void tick() {
        physics.tick(this);
        ClientLevel client = Minecraft.getInstance().level;
        if (client != null && client.dimension().equals(getLevel().dimension())) {
            track(getContainer(client));
        }
    }

    private void track(ClientSubLevelContainer client) {
        for (ServerSubLevel body : getAllSubLevels()) {
            SubLevel copy = client.getSubLevel(body.getUniqueId());
            if (copy == null) {
                copy = client.allocateSubLevel(body.getUniqueId(), body.getPlot().plotPos.x - getOrigin().x,
                        body.getPlot().plotPos.z - getOrigin().y, body.logicalPose());
            }
            copy.logicalPose().set(body.logicalPose());
        }
        for (SubLevel copy : List.copyOf(client.getAllSubLevels())) {
            if (getSubLevel(copy.getUniqueId()) == null) {
                client.removeSubLevel(copy, SubLevelRemovalReason.REMOVED);
            }
        }
    }

    @Override
    protected SubLevel createSubLevel(int globalPlotX, int globalPlotZ, Pose3d pose, UUID uuid) {
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), globalPlotX, globalPlotZ, pose);
        subLevel.setUniqueId(uuid);
        return subLevel;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }
}
