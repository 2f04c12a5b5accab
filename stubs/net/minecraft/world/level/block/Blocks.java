// Stand-in for the host's class net.minecraft.world.level.block.Blocks (Minecraft): air, the state of every empty cell,
// the two vanilla blocks a copycat is dressed in here, and the lever a player powers redstone with.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    /**
     * Left out of the registry here, unlike Minecraft's air, which is registered.
     */
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().replaceable());
    public static final Block STONE = register("stone");
    public static final Block SPRUCE_LEAVES = register("spruce_leaves");
    public static final Block LEVER = Registry.register(BuiltInRegistries.BLOCK,
            ResourceLocation.withDefaultNamespace("lever"), new LeverBlock(BlockBehaviour.Properties.of()));

    private Blocks() {
    }

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name),
                new Block(BlockBehaviour.Properties.of()));
    }
}
