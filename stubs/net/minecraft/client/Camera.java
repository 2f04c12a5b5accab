// Stand-in for the host's class net.minecraft.client.Camera (Minecraft): the render camera.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private final Vec3 position = Vec3.ZERO;

    public Vec3 getPosition() {
        return position;
    }
}
