// Stand-in for the host's class net.minecraft.client.gui.LayeredDraw (Minecraft): the in-game HUD drawn as layers.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;

public class LayeredDraw {
    /** One layer of the HUD, drawn each frame. */
    @FunctionalInterface
    public interface Layer {
        void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker);
    }
}
