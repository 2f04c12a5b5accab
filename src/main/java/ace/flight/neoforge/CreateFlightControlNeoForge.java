/*
 * Acts as the NeoForge entry point: its constructor runs when the mod loads and wires the core
 * init, the optional integrations, config, block registration and the server-side hooks. Optional
 * integrations are set up only when their mod is present, and client-only setup runs only on the
 * physical client.
 */
package ace.flight.neoforge;

import ace.flight.computercraft.CreateFlightComputerCraftCompat;
import ace.flight.core.CreateFlightControl;
import ace.flight.neoforge.arrester.ArresterWires;
import ace.flight.neoforge.client.FlightClientNeoForge;
import ace.flight.neoforge.compat.afn.AfnPositionBroadcastNeoForge;
import ace.flight.neoforge.compat.toolgun.ToolgunBlueprintRepairQueue;
import ace.flight.neoforge.compat.toolgun.ToolgunMixinConfigPlugin;
import ace.flight.neoforge.redstone.RedstoneOutputNeoForge;
import ace.flight.neoforge.remote.ProxyControllerCompat;
import ace.flight.neoforge.sonic.SonicBoomConfig;
import ace.flight.neoforge.sonic.SonicBoomPhysicsHandler;
import ace.flight.physics.SubstepImpulseDiagnostics;
import ace.flight.platform.PlatformHooks;

import com.mojang.logging.LogUtils;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;

@Mod("create_flight_control")
public final class CreateFlightControlNeoForge {
    private static final Logger LOGGER = LogUtils.getLogger();

    public CreateFlightControlNeoForge(IEventBus modEventBus, ModContainer modContainer) {
        CreateFlightControl.init();
        ProxyControllerCompat.install(modEventBus);

        // Game rule registration is deferred into the common setup event's enqueued work instead
        // of running in the constructor.
        modEventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(FlightGameRules::register));
        // The AFN supplier is set before the adapter installs, and an install failure is only
        // logged, so loading continues without the adapter.
        if (ModList.get().isLoaded("create_afn")) {
            PlatformHooks.setAfnInstalledSupplier(() -> true);
            try {
                AfnPositionBroadcastNeoForge.install();
            } catch (RuntimeException | LinkageError exception) {
                LOGGER.error("AFN is installed, but the optional CFC adapter failed to initialize", exception);
            }
        }
        if (ModList.get().isLoaded("computercraft")) {
            CreateFlightComputerCraftCompat.register();
        }
        // Registers SonicBoomConfig as a server-type config.
        modContainer.registerConfig(ModConfig.Type.SERVER, SonicBoomConfig.SPEC);
        FlightBlocksNeoForge.register(modEventBus);
        ArresterWires.register(modEventBus);
        RedstoneOutputNeoForge.register(modEventBus);
        FlightControlToolGunInteractionHandler.register();
        CalculatorInteractions.register();
        MouseFlightControlAuthority.register();
        NavigationPathDisplayServer.register();
        ActuatorLinkMaintenance.register();
        // The blueprint repair queue is registered only when the toolgun compatibility flag is
        // enabled.
        if (ToolgunMixinConfigPlugin.isCompatibilityEnabled()) {
            ToolgunBlueprintRepairQueue.register();
        }
        SubstepImpulseDiagnostics.registerHooks();
        SonicBoomPhysicsHandler.registerHooks();

        // Client initialization is skipped on dedicated servers.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            FlightClientNeoForge.init();
        }
    }
}
