// Stand-in for the host's class net.minecraft.world.item.Items (Minecraft): the block items of the stand-in's vanilla
// blocks, the red dye and the empty bucket.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item STONE = register("stone", Blocks.STONE);
    public static final Item SPRUCE_LEAVES = register("spruce_leaves", Blocks.SPRUCE_LEAVES);
    public static final Item LEVER = register("lever", Blocks.LEVER);
    public static final Item RED_DYE = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.withDefaultNamespace("red_dye"), new DyeItem(DyeColor.RED, new Item.Properties()));
    /**
     * Minecraft gives the empty bucket a stack size of 16 and the empty fluid, but these
     * properties set no stack size.
     */
    public static final Item BUCKET = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.withDefaultNamespace("bucket"), new BucketItem(new Item.Properties()));

    private Items() {
    }

    private static Item register(String name, Block block) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name),
                new BlockItem(block, new Item.Properties()));
    }
}
