// Stand-in for the host's interface net.minecraft.core.HolderGetter (Minecraft): looks registry entries up by id.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

@FunctionalInterface
public interface HolderGetter<T> {
    /**
     * Looks up by id and gives the value itself; the game's takes a resource key and gives a
     * holder.
     */
    Optional<T> get(ResourceLocation id);
}
