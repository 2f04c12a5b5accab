// Stand-in for the host's class net.minecraft.world.item.DyeItem (Minecraft).
package net.minecraft.world.item;

public class DyeItem extends Item {
    private final DyeColor dyeColor;

    public DyeItem(DyeColor dyeColor, Item.Properties properties) {
        super(properties);
        // Minecraft also files the item for lookup by its colour here, but this stub does not.
        this.dyeColor = dyeColor;
    }

    public DyeColor getDyeColor() {
        return dyeColor;
    }
}
