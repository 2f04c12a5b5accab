// Stand-in for the host's interface net.minecraft.util.RandomSource (Minecraft): a source of random numbers. The
// stand-in's sounds pick no variant, so nothing draws from it.
package net.minecraft.util;

public interface RandomSource {
    static RandomSource create() {
        return new RandomSource() {
        };
    }
}
