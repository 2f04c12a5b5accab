// Stand-in for the host's class net.minecraft.client.Options (Minecraft): client settings.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    /** Vertical field of view in degrees. */
    public OptionInstance<Integer> fov() {
        return fov;
    }
}
