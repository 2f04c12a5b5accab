/*
 * Hooks the mod's client side into the game. init is called once and installs network handlers,
 * event-bus listeners, a thruster sound ticker and the screen openers on PlatformHooks and
 * FlightNetworkingNeoForge; openDeviceScreen picks a settings screen for menu-less devices by
 * block entity class. The nested Screens and Renderers classes subscribe on the mod bus and
 * register menu screens, block entity renderers and the engine's Flywheel visual. typed narrows
 * the wildcard block entity types kept in PlatformHooks so they can be registered.
 */
package ace.flight.neoforge.client;

import ace.flight.block.AltitudeHoldBlockEntity;
import ace.flight.block.AngularVelocityCouplerBlockEntity;
import ace.flight.block.AttitudeDisplayBlockEntity;
import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.DistanceCouplerBlockEntity;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerMenu;
import ace.flight.block.FlightControlRedstoneProxyMenu;
import ace.flight.block.HudProjectorBlockEntity;
import ace.flight.block.IntegratedSailMenu;
import ace.flight.block.MouseFlightControllerMenu;
import ace.flight.block.NavigationProfileBuilderMenu;
import ace.flight.block.NavigationTerminalMenu;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.block.SmartVectorThrusterMenu;
import ace.flight.block.VelocityCouplerBlockEntity;
import ace.flight.item.CalculatorItem;
import ace.flight.neoforge.FlightNetworkingNeoForge;
import ace.flight.neoforge.arrester.DeviceMenu;
import ace.flight.platform.PlatformHooks;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.visualization.SimpleBlockEntityVisualizer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client wiring: screens, renderers, client payload handlers and client ticks. */
public final class FlightClientNeoForge {
    /**
     * Partial models created when the class loads, from the create_flight_control namespace; the
     * thruster renderers and visual use them from this package.
     */
    static final PartialModel SMART_VECTOR_THRUSTER_EXHAUST = partial("block/smart_vector_thruster_exhaust");
    static final PartialModel SMART_VECTOR_THRUSTER_2X2_EXHAUST = partial("block/smart_vector_thruster_2x2_exhaust");
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_PAN = partial("block/small_smart_vector_thruster_pan");
    static final PartialModel SMART_VECTOR_THRUSTER_SMALL_EXHAUST =
            partial("block/small_smart_vector_thruster_exhaust");

    private FlightClientNeoForge() {
    }

    public static void init() {
        NavigationPathDisplayClient.register();
        MouseFlightControllerClient.register();
        // The ticker PlatformHooks calls for each smart vector thruster on the client drives its
        // sound.
        PlatformHooks.setSmartVectorThrusterClientTicker(SmartVectorThrusterSound::tickThruster);
        // Incoming payloads reach the client only through these handlers, so they must be set
        // before such payloads arrive.
        FlightNetworkingNeoForge.setSonicBoomCloudHandler(SonicBoomClient::onCloud);
        FlightNetworkingNeoForge.setNavigationTerminalSnapshotHandler(NavigationTerminalScreen::onSnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderSnapshotHandler(NavigationProfileBuilderScreen::onSnapshot);
        FlightNetworkingNeoForge.setNavigationProfileBuilderAfnChannelHandler(
                NavigationProfileBuilderScreen::onAfnChannel);
        FlightNetworkingNeoForge.setRedstoneProxySnapshotHandler(FlightControlRedstoneProxyScreen::onSnapshot);
        // Listeners on the game event bus, not the mod bus that the nested classes use.
        NeoForge.EVENT_BUS.addListener(SmartVectorEngineDepthPrepass::render);
        NeoForge.EVENT_BUS.addListener(ThrusterFlameGpu::endFrame);
        PlatformHooks.setBlockEntityScreenOpener(FlightClientNeoForge::openDeviceScreen);
        // A held calculator opens CalculatorScreen; any other held item opens the tool gun screen.
        PlatformHooks.setItemScreenOpener((player, hand) -> Minecraft.getInstance().setScreen(
                player.getItemInHand(hand).getItem() instanceof CalculatorItem ? new CalculatorScreen(hand)
                        : new FlightControlToolGunScreen(hand)));
    }

    /** The screen of a flight device with no menu, chosen by its block entity's class. */
    private static void openDeviceScreen(BlockEntity blockEntity) {
        // Pattern cases are tested in order, and the case null branch means a null block entity
        // also gives no screen instead of an exception.
        Screen screen = switch (blockEntity) {
            case AttitudeHoldBlockEntity hold -> new AttitudeHoldScreen(hold);
            case AltitudeHoldBlockEntity hold -> new AltitudeHoldScreen(hold);
            // Velocity and angular velocity couplers share RateCouplerScreen, through its two
            // constructors.
            case VelocityCouplerBlockEntity coupler -> new RateCouplerScreen(coupler);
            case DistanceCouplerBlockEntity coupler -> new DistanceCouplerScreen(coupler);
            case AngularVelocityCouplerBlockEntity coupler -> new RateCouplerScreen(coupler);
            case AttitudeDisplayBlockEntity display -> new AttitudeDisplayScreen(display);
            case HudProjectorBlockEntity projector -> new HudProjectorScreen(projector);
            case null, default -> null;
        };
        // An unknown block entity type leaves the current screen open.
        if (screen != null) {
            Minecraft.getInstance().setScreen(screen);
        }
    }

    private static PartialModel partial(String path) {
        return PartialModel.of(ResourceLocation.fromNamespaceAndPath("create_flight_control", path));
    }

    /**
     * The cast is unchecked; a type passed with the wrong T only fails later, where the block
     * entity is used.
     */
    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> BlockEntityType<T> typed(BlockEntityType<?> type) {
        return (BlockEntityType<T>) type;
    }

    /** The menus' screens, registered on the mod bus. */
    @EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class Screens {
        private Screens() {
        }

        @SubscribeEvent
        @SuppressWarnings("unchecked")
        public static void register(RegisterMenuScreensEvent event) {
            // The menu types in PlatformHooks are declared without their type arguments, so each
            // is cast to match its screen's constructor.
            event.register((MenuType<MouseFlightControllerMenu>) PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE,
                    MouseFlightControllerScreen::new);
            event.register((MenuType<SmartVectorThrusterMenu>) PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE,
                    SmartVectorThrusterScreen::new);
            event.register((MenuType<FlightControlComputerMenu>) PlatformHooks.FLIGHT_CONTROL_COMPUTER_MENU_TYPE,
                    FlightControlComputerScreen::new);
            event.register((MenuType<FlightControlComputerAfnMenu>) PlatformHooks.FLIGHT_CONTROL_COMPUTER_AFN_MENU_TYPE,
                    FlightControlComputerAfnScreen::new);
            event.register((MenuType<CreativeFlightControlComputerMenu>)
                    PlatformHooks.CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU_TYPE, CreativeFlightControlComputerScreen::new);
            event.register((MenuType<IntegratedSailMenu>) PlatformHooks.INTEGRATED_SAIL_MENU_TYPE,
                    IntegratedSailScreen::new);
            event.register((MenuType<DeviceMenu>) PlatformHooks.ARRESTER_DEVICE_MENU_TYPE, ArresterDeviceScreen::new);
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
         * still draws the flames, so the visual does not skip it. The small thrusters draw partial models. The HUD
         * projector and the attitude display draw their quads.
         */
        @SubscribeEvent
        public static void register(EntityRenderersEvent.RegisterRenderers event) {
            // The engine gets a block entity renderer and a Flywheel visual at once;
            // skipVanillaRender returns false, so the block entity renderer keeps running next to
            // the visual.
            BlockEntityType<SmartVectorThrusterBlockEntity> engine = typed(PlatformHooks.SMART_VECTOR_THRUSTER_BE_TYPE);
            event.registerBlockEntityRenderer(engine, SmartVectorEngineRenderer::new);
            SimpleBlockEntityVisualizer.builder(engine)
                    .factory(SmartVectorEngineVisual::new)
                    .skipVanillaRender(blockEntity -> false)
                    .apply();
            // The three small thruster types share one renderer class.
            for (BlockEntityType<?> small : List.of(PlatformHooks.SMALL_SMART_VECTOR_THRUSTER_BE_TYPE,
                    PlatformHooks.SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE,
                    PlatformHooks.CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE)) {
                event.registerBlockEntityRenderer(typed(small), SmartVectorThrusterBlockEntityRenderer::new);
            }
            // The explicit type witness lets typed produce the exact BlockEntityType that the
            // renderer constructor needs.
            event.registerBlockEntityRenderer(FlightClientNeoForge.<HudProjectorBlockEntity>typed(
                    PlatformHooks.HUD_PROJECTOR_BE_TYPE), HudProjectorRenderer::new);
            event.registerBlockEntityRenderer(FlightClientNeoForge.<AttitudeDisplayBlockEntity>typed(
                    PlatformHooks.ATTITUDE_DISPLAY_BE_TYPE), AttitudeDisplayRenderer::new);
        }
    }
}
