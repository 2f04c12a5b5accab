// Stand-in for the host's class net.minecraft.world.item.BucketItem (Minecraft).
package net.minecraft.world.item;

public class BucketItem extends Item {
    /**
     * Holds no fluid here, unlike Minecraft's bucket.
     */
    public BucketItem(Item.Properties properties) {
        super(properties);
    }
}
