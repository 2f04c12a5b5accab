// Stand-in for the host's interface com.simibubi.create.api.equipment.goggles.IHaveGoggleInformation (Create): a block
// entity that adds lines to the goggle overlay.
package com.simibubi.create.api.equipment.goggles;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IHaveGoggleInformation {
    /** Adds lines; true when any were added. */
    default boolean addToGoggleTooltip(List<Component> tooltip, boolean isPlayerSneaking) {
        return false;
    }
}
