// Stand-in for the host's class net.createmod.catnip.render.CachedBuffers (Catnip): cached, transformable model
// buffers.
package net.createmod.catnip.render;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import net.minecraft.world.level.block.state.BlockState;

public final class CachedBuffers {
    private CachedBuffers() {
    }

    public static SuperByteBuffer partial(PartialModel partial, BlockState state) {
        // A new, empty buffer on every call; Catnip's returns a buffer cached per model and state
        // that holds its quads.
        return new SuperByteBuffer();
    }
}
