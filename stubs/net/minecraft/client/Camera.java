// Stand-in for the host's class net.minecraft.client.Camera (Minecraft): the render camera. The stand-in draws no
// level, so its camera is always where the game sets up its first-person camera: at the client player's eyes, looking
// as the player looks (at the origin looking south while there is no player).
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    public Vec3 getPosition() {
        LocalPlayer player = Minecraft.getInstance().player;
        // The eyes at the current tick, not interpolated by the frame's partial tick as the game's
        // camera is.
        return player == null ? Vec3.ZERO : player.getEyePosition();
    }

    public Vector3f getLookVector() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return new Vector3f(0.0F, 0.0F, 1.0F);
        }
        Vec3 look = player.getLookAngle();
        return new Vector3f((float) look.x, (float) look.y, (float) look.z);
    }

    /** The camera's left, level: the view has no roll. */
    public Vector3f getLeftVector() {
        LocalPlayer player = Minecraft.getInstance().player;
        double yaw = player == null ? 0.0 : Math.toRadians(player.getYRot());
        return new Vector3f((float) Math.cos(yaw), 0.0F, (float) Math.sin(yaw));
    }

    public Vector3f getUpVector() {
        return getLookVector().cross(getLeftVector());
    }
}
