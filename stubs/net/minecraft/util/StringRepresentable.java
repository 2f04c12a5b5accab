// Stand-in for the host's interface net.minecraft.util.StringRepresentable (Minecraft).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
