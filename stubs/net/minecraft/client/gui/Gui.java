// Stand-in for the host's class net.minecraft.client.gui.Gui (Minecraft, with NeoForge's layer manager): the in-game
// HUD. It draws the layers registered through NeoForge's RegisterGuiLayersEvent, bottom first, unless the GUI is
// hidden. The stand-in has no vanilla layers and no render loop: a caller draws a frame with render.
package net.minecraft.client.gui;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class Gui {
    private final Minecraft minecraft;
    private final Map<ResourceLocation, LayeredDraw.Layer> layers = new LinkedHashMap<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        if (!minecraft.options.hideGui) {
            // Draws the layers directly; NeoForge's layer manager also posts
            // RenderGuiLayerEvent.Pre and Post around each, and a cancelled Pre skips that layer.
            layers.values().forEach(layer -> layer.render(guiGraphics, deltaTracker));
        }
    }

    /** The registered layers by name, bottom first, as NeoForge's layer manager keeps them. */
    public Map<ResourceLocation, LayeredDraw.Layer> layers() {
        return layers;
    }
}
