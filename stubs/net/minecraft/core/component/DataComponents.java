// Stand-in for the host's class net.minecraft.core.component.DataComponents (Minecraft).
package net.minecraft.core.component;

import net.minecraft.world.item.component.CustomData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data");

    private DataComponents() {
    }
}
