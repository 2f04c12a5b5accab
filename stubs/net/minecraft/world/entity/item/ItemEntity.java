// Stand-in for the host's class net.minecraft.world.entity.item.ItemEntity (Minecraft): a dropped stack.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final Vec3 position;
    private final ItemStack item;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        // The level is not kept here, unlike Minecraft, where the entity belongs to it.
        this.position = new Vec3(x, y, z);
        this.item = item;
    }

    @Override
    public Vec3 position() {
        return position;
    }

    public ItemStack getItem() {
        return item;
    }
}
