// Stand-in for the host's class net.neoforged.fml.loading.FMLEnvironment (FML); the host sets dist before the mod
// starts.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
