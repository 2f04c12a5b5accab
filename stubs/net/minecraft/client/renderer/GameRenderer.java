// Stand-in for the host's class net.minecraft.client.renderer.GameRenderer (Minecraft): draws each frame from its
// main camera, and picks what the player looks at.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    /** A player's reach for blocks, as the game's default block interaction range. */
    private static final double BLOCK_RANGE = 4.5;

    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    /**
     * Sets the client's hitResult to the first block the player's line of sight enters within reach, seen in the
     * client's level (where a body's blocks stand in its plot), or to null.
     */
    public void pick(float partialTicks) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.hitResult = null;
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        Vec3 eye = minecraft.player.getEyePosition();
        Vec3 look = minecraft.player.getLookAngle();
        BlockPos previous = cell(eye);
        for (double along = 0.0; along <= BLOCK_RANGE; along += 0.01) {
            Vec3 at = eye.add(new Vec3(look.x * along, look.y * along, look.z * along));
            BlockPos pos = cell(at);
            if (!pos.equals(previous) && !minecraft.level.getBlockState(pos).isAir()) {
                minecraft.hitResult = new BlockHitResult(at, Direction.getNearest(previous.getX() - pos.getX(),
                        previous.getY() - pos.getY(), previous.getZ() - pos.getZ()), pos, false);
                return;
            }
            previous = pos;
        }
    }

    private static BlockPos cell(Vec3 at) {
        return new BlockPos((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
    }
}
