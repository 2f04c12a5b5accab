// Stand-in for the host's interface net.minecraft.core.Position (Minecraft): a point's three coordinates.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
