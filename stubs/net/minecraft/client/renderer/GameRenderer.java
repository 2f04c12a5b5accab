// Stand-in for the host's class net.minecraft.client.renderer.GameRenderer (Minecraft): draws each frame from its
// main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
