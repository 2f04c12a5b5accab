// Stand-in for the host's class net.neoforged.fml.config.ModConfigs (FML): every mod config known to FML.
package net.neoforged.fml.config;

import java.util.Collections;
import java.util.Set;

public final class ModConfigs {
    private ModConfigs() {
    }

    public static Set<ModConfig> getConfigSet(ModConfig.Type type) {
        return Collections.unmodifiableSet(ConfigTracker.INSTANCE.configSets.getOrDefault(type, Set.of()));
    }
}
