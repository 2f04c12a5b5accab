// Stand-in for the host's class com.simibubi.create.foundation.blockEntity.behaviour.ValueSettingsInputHandler
// (Create): handles right-clicks on value-settings boxes. The project names it as a mixin target.
package com.simibubi.create.foundation.blockEntity.behaviour;

public class ValueSettingsInputHandler {
    /** The method the tool gun mixin enters at its head; Create's handling of the click is not modelled. */
    public static void onBlockActivated(
            net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.RightClickBlock event) {
    }
}
