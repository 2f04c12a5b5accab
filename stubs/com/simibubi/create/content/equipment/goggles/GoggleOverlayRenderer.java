// Stand-in for the host's class com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer (Create): the HUD
// layer that shows, to a player wearing goggles, what the block entity looked at adds to the goggle tooltip (sneaking
// asks it for more), as a tooltip by the crosshair.
package com.simibubi.create.content.equipment.goggles;

import com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.BlockHitResult;

public class GoggleOverlayRenderer {
    public static final LayeredDraw.Layer OVERLAY = GoggleOverlayRenderer::renderOverlay;

    public static void renderOverlay(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null || mc.player.isSpectator()
                || !(mc.hitResult instanceof BlockHitResult result)) {
            return;
        }
        List<Component> tooltip = new ArrayList<>();
        // Only goggle lines, and only with goggles worn, show here; Create's also shows hovering
        // information without goggles and draws its own styled box.
        if (GogglesItem.isWearingGoggles(mc.player)
                && mc.level.getBlockEntity(result.getBlockPos()) instanceof IHaveGoggleInformation information
                && information.addToGoggleTooltip(tooltip, mc.player.isShiftKeyDown())) {
            guiGraphics.renderComponentTooltip(mc.font, tooltip, mc.getWindow().getGuiScaledWidth() / 2,
                    mc.getWindow().getGuiScaledHeight() / 2);
        }
    }
}
