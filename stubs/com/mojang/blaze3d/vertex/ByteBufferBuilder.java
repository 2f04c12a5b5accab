// Stand-in for the host's class com.mojang.blaze3d.vertex.ByteBufferBuilder (Mojang): native vertex memory; the
// stand-in holds none.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    /**
     * This allocates nothing, unlike the game's native memory.
     */
    public ByteBufferBuilder(int capacity) {
    }

    @Override
    public void close() {
    }
}
