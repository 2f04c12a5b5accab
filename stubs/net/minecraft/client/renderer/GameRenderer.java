// Stand-in for the host's class net.minecraft.client.renderer.GameRenderer (Minecraft): draws each frame from its
// main camera, and picks what the player looks at.
package net.minecraft.client.renderer;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

public class GameRenderer {
    /** A player's reach for blocks, as the game's default block interaction range. */
    private static final double BLOCK_RANGE = 4.5;

    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * Sets the client's hitResult to the first block the player's line of sight enters within reach, seen in the
     * client's level and, as Sable makes the pick, among each body's blocks (the line carried into the body's plot by
     * its pose), or to null. The hit's position is where the line enters the block, in that block's frame.
     */
    public void pick(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        // A miss leaves null, whereas the game stores a miss result; entities are never picked,
        // and partialTicks is not used to place the eye.
        minecraft.hitResult = null;
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getLookAngle();
        List<Pose3dc> frames = new ArrayList<>();
        frames.add(new Pose3d());
        SubLevelContainer.getContainer(minecraft.level).getAllSubLevels()
                .forEach(body -> frames.add(body.logicalPose()));
        BlockPos[] previous = new BlockPos[frames.size()];
        for (double along = 0.0; along <= BLOCK_RANGE; along += 0.01) {
            Vec3 world = eye.add(new Vec3(look.x * along, look.y * along, look.z * along));
            for (int i = 0; i < frames.size(); i++) {
                Vector3d local = frames.get(i).inverseTransformPosition(new Vector3d(world.x, world.y, world.z),
                        new Vector3d());
                Vec3 at = new Vec3(local.x, local.y, local.z);
                BlockPos pos = cell(at);
                // Any non-air block counts as a full cube, unlike the game's trace against block
                // shapes; the line is only sampled every 0.01 blocks.
                if (previous[i] != null && !pos.equals(previous[i]) && !minecraft.level.getBlockState(pos).isAir()) {
                    minecraft.hitResult = new BlockHitResult(at, Direction.getNearest(previous[i].getX() - pos.getX(),
                            previous[i].getY() - pos.getY(), previous[i].getZ() - pos.getZ()), pos, false);
                    return;
                }
                previous[i] = pos;
            }
        }
    }

    private static BlockPos cell(Vec3 at) {
        return new BlockPos((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
    }
}
