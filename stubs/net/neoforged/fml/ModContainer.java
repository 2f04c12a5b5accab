// Stand-in for the host's class net.neoforged.fml.ModContainer (FML): a loaded mod and the configs it registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final String modId;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** One config per type. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        if (configs.stream().anyMatch(config -> config.getType() == type)) {
            throw new IllegalStateException("Duplicate " + type + " config for " + modId);
        }
        configs.add(ConfigTracker.INSTANCE.registerConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
