// Stand-in for the host's class dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder (Sable): a loaded chunk of a plot.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final LevelChunk chunk;

    PlotChunkHolder(LevelChunk chunk) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
