// Stand-in for the host's class net.minecraft.client.Options (Minecraft): client settings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    /**
     * Fixed at first person; the game's can be changed with setCameraType.
     */
    private final CameraType cameraType = CameraType.FIRST_PERSON;

    /** Vertical field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }
}
