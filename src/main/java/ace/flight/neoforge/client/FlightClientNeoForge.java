package ace.flight.neoforge.client;

import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.platform.PlatformHooks;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring: screens, renderers, client payload handlers and client ticks. */
public final class FlightClientNeoForge {
    static final PartialModel SMART_VECTOR_THRUSTER_EXHAUST = partial("block/smart_vector_thruster_exhaust");
    static final PartialModel SMART_VECTOR_THRUSTER_2X2_EXHAUST = partial("block/smart_vector_thruster_2x2_exhaust");
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_PAN = partial("block/small_smart_vector_thruster_pan");
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_EXHAUST = partial("block/small_smart_vector_thruster_exhaust");

    private FlightClientNeoForge() {
    }

    public static void init() {
        // Each client feature adds its screens, renderers and payload handlers here as it comes in.
        NavigationPathDisplayClient.register();
        MouseFlightControllerClient.register();
        FlightNetworkingNeoForge.setNavigationTerminalSnapshotHandler(NavigationTerminalScreen::onSnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderSnapshotHandler(NavigationProfileBuilderScreen::onSnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderAfnChannelHandler(NavigationProfileBuilderScreen::onAfnChannel);
        FlightNetworkingNeoForge.setRedstoneProxySnapshotHandler(FlightControlRedstoneProxyScreen::onSnapshot);
        NeoForge.EVENT_BUS.addListener(SmartVectorEngineDepthPrepass::render);
        NeoForge.EVENT_BUS.addListener(ThrusterFlameGpu::endFrame);
    }

    private static PartialModel partial(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control", path));
    }

    @SuppressWarnings("unchecked")
    private static BlockEntityType<SmartVectorThrusterBlockEntity> thrusterType(BlockEntityType<?> type) {
        return (BlockEntityType<SmartVectorThrusterBlockEntity>) type;
    }

    /** The menus' screens, registered on the mod bus. */
    @EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Screens {
        private Screens() {
        }

        @SubscribeEvent
        @SuppressWarnings("unchecked")
        public static void register(RegisterMenuScreensEvent event) {
            event.register((MenuType<MouseFlightControllerMenu>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE,
                    MouseFlightControllerScreen::new);
            event.register((MenuType<SmartVectorThrusterMenu>) PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE,
                    SmartVectorThrusterScreen::new);
            event.register((MenuType<NavigationTerminalMenu>) PlatformHooks.NAVIGATION_TERMINAL_MENU_TYPE,
                    NavigationTerminalScreen::new);
            event.register((MenuType<NavigationProfileBuilderMenu>) PlatformHooks.NAVIGATION_PROFILE_BUILDER_MENU_TYPE,
                    NavigationProfileBuilderScreen::new);
            event.register((MenuType<FlightControlRedstoneProxyMenu>) PlatformHooks.REDSTONE_PROXY_MENU_TYPE,
                    FlightControlRedstoneProxyScreen::new);
        }
    }

    /** Renderers and visuals, registered on the mod bus. */
    @EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Renderers {
        private Renderers() {
        }

        /**
         * The large engine is a GeckoLib model, retained on the GPU where Flywheel runs; its block entity renderer
         * still draws the flames, so the visual does not skip it. The small thrusters draw partial models.
         */
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            BlockEntityType<SmartVectorThrusterBlockEntity> engine = thrusterType(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE);
            event.registerBlockEntityRenderer(engine, SmartVectorEngineRenderer::new);
            SimpleBlockEntityVisualizer.builder(engine)
                    .factory(SmartVectorEngineVisual::new)
                    .skipVanillaRender(blockEntity -> false)
                    .apply();
            for (BlockEntityType<?> small : List.of(PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE,
                    PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE,
                    PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE)) {
                event.registerBlockEntityRenderer(thrusterType(small), SmartVectorThrusterBlockEntityRenderer::new);
            }
        }
    }
}
