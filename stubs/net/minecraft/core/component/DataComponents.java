// Stand-in for the host's class net.minecraft.core.component.DataComponents (Minecraft).
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

/**
 * Of the game's components, only these two.
 */
public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA =
            new DataComponentType<>("minecraft:block_entity_data");

    private DataComponents() {
    }
}
