// Stand-in for the host's class com.simibubi.create.foundation.events.ClientEvents (Create): Create's client listeners
// on the game bus; here only the one that applies the tooltip modifiers registered for an item. Its ModBusEvents
// register Create's HUD layers; here only the goggle overlay.
package com.simibubi.create.foundation.events;

import com.simibubi.create.content.equipment.goggles.GoggleOverlayRenderer;
import com.simibubi.create.foundation.item.TooltipModifier;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public class ClientEvents {
    @SubscribeEvent
    public static void addToItemTooltip(ItemTooltipEvent event) {
        TooltipModifier modifier = TooltipModifier.REGISTRY.get(event.getItemStack().getItem());
        if (modifier != null) {
            modifier.modify(event);
        }
    }

    public static class ModBusEvents {
        @SubscribeEvent
        public static void registerGuiOverlays(RegisterGuiLayersEvent event) {
            event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("create", "goggle_info"),
                    GoggleOverlayRenderer.OVERLAY);
        }
    }
}
