// Stand-in for the host's class net.neoforged.neoforge.registries.DeferredBlock (NeoForge).
package net.neoforged.neoforge.registries;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;

/**
 * No asItem or toStack here; NeoForge's DeferredBlock is also an ItemLike.
 */
public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> {
    protected DeferredBlock(ResourceKey<Block> key) {
        super(key);
    }
}
