// Stand-in for the host's class net.neoforged.fml.config.ConfigTracker (FML): the configs the mods registered, by type.
package net.neoforged.fml.config;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.neoforged.fml.ModContainer;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    final EnumMap<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
    }

    /** A config of the mod, its file named modid-type.toml. */
    public ModConfig registerConfig(ModConfig.Type type, IConfigSpec spec, ModContainer container) {
        ModConfig config = new ModConfig(type, spec, container,
                String.format(Locale.ROOT, "%s-%s.toml", container.getModId(), type.extension()));
        configSets.computeIfAbsent(type, key -> new LinkedHashSet<>()).add(config);
        return config;
    }
}
