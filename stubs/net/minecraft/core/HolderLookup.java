// Stand-in for the host's interface net.minecraft.core.HolderLookup (Minecraft): only the registry provider that
// block entity save and load pass along.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
