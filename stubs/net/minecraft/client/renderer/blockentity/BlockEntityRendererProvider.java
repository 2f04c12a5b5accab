// Stand-in for the host's interface net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider
// (Minecraft): makes a block entity renderer from the renderer context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * The context carries nothing here; the game's hands the new renderer its dispatchers, model
     * set and font.
     */
    class Context {
    }
}
