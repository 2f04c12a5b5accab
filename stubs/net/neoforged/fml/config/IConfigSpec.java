// Stand-in for the host's interface net.neoforged.fml.config.IConfigSpec (FML).
package net.neoforged.fml.config;

public interface IConfigSpec {
}
