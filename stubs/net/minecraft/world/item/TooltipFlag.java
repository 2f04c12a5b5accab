// Stand-in for the host's interface net.minecraft.world.item.TooltipFlag (Minecraft): whether a tooltip shows the
// advanced (F3+H) lines.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
