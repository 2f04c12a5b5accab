// Stand-in for the host's class net.neoforged.fml.ModContainer (FML): a loaded mod and the configs it registered.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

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

    /** One config per type; its file is named modid-type.toml. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        if (configs.stream().anyMatch(config -> config.getType() == type)) {
            throw new IllegalStateException("Duplicate " + type + " config for " + modId);
        }
        configs.add(new ModConfig(type, spec, this, modId + "-" + type.extension() + ".toml"));
    }

    public List<ModConfig> getConfigs() {
        return List.copyOf(configs);
    }
}
