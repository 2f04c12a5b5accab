// Stand-in for the host's class net.minecraft.core.SectionPos (Minecraft).
package net.minecraft.core;

public final class SectionPos {
    private SectionPos() {
    }

    /** Floors to the 16-block section, negatives included (-1 gives -1). */
    public static int blockToSectionCoord(int coord) {
        return coord >> 4;
    }
}
