// Stand-in for the host's class com.mojang.blaze3d.platform.Window (Mojang): the game window. The stand-in has no
// window; its GUI-scaled size is that of a 1920x1080 window at GUI scale 3 until a caller sets another.
package com.mojang.blaze3d.platform;

public class Window {
    /**
     * The size is fixed here, whereas the game derives it from the window and GUI scale.
     */
    private int guiScaledWidth = 640;
    private int guiScaledHeight = 360;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** The stand-in's resize: the size screens are laid out in. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }
}
