/*
 * Boots the shared host and checks what mod setup leaves behind. The mod registers exactly one
 * config: the server config backed by SonicBoomConfig.SPEC, under a fixed file name. The
 * full-engine-collision game rule is registered and reads true in the host's level. Every entry of
 * the mod's block, item, block-entity and menu registers is bound. Each listed event subscriber
 * class that exists in the build is subscribed, and no proxy controller driver is installed.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.remote.ProxyControllerBindings;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.level.GameRules;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.junit.jupiter.api.Test;

class CreateFlightControlNeoForgeTest {
    /** The mod's top-level @EventBusSubscriber classes; each one must be subscribed. */
    private static final List<String> SUBSCRIBERS = List.of(
            "ace.flight.neoforge.FlightNetworkingNeoForge",
            "ace.flight.neoforge.compat.AnalogFlapControlModeRegistration",
            "ace.flight.neoforge.client.IntegratedSailClient",
            "ace.flight.neoforge.client.FlightCompatTooltipHandler",
            "ace.flight.neoforge.client.ControllerStressTooltip");

    @Test
    void bootRegistersContentConfigGameRulesAndSubscribers() throws Exception {
        FlightHost host = FlightHost.shared();

        // Gathers the configs of every type and keeps those owned by the mod.
        List<ModConfig> configs = Arrays.stream(ModConfig.Type.values())
                .flatMap(type -> ModConfigs.getConfigSet(type).stream())
                .filter(config -> config.getModId().equals(FlightHost.MOD_ID)).toList();
        assertEquals(1, configs.size());
        assertEquals(ModConfig.Type.SERVER, configs.getFirst().getType());
        assertEquals(SonicBoomConfig.SPEC, configs.getFirst().getSpec());
        assertEquals("create_flight_control-server.toml", configs.getFirst().getFileName());

        // Common setup ran the game-rule registration, so a level made afterwards has the rule.
        assertNotNull(FlightGameRules.FULL_ENGINE_COLLISION);
        assertTrue(GameRules.registeredTypes().containsKey(FlightGameRules.FULL_ENGINE_COLLISION));
        // The rule reads true in the host's level.
        assertTrue(host.level().getGameRules().getBoolean(FlightGameRules.FULL_ENGINE_COLLISION));

        for (DeferredRegister<?> register : List.of(FlightBlocksNeoForge.BLOCKS, FlightBlocksNeoForge.ITEMS,
                FlightBlocksNeoForge.BLOCK_ENTITY_TYPES, FlightBlocksNeoForge.MENU_TYPES)) {
            // After boot, every deferred entry must be bound to a registered object.
            register.getEntries().forEach(holder -> assertTrue(holder.isBound(),
                    holder.getId() + " is not registered"));
        }

        for (String name : SUBSCRIBERS) {
            Class<?> subscriber;
            try {
                subscriber = Class.forName(name);
            } catch (ClassNotFoundException notInBuild) {
                // A class that isn't in the build is skipped rather than failed, so the list can
                // name classes the build may leave out.
                continue;
            }
            // The host's subscribers are keyed by class, so each class found must appear among
            // them.
            assertTrue(host.subscribers().containsKey(subscriber), name + " is not on its bus");
        }

        // Neither controller mod is loaded, so the proxy compatibility installed no driver.
        assertEquals(0, ProxyControllerBindings.availableTypes());
    }
}
