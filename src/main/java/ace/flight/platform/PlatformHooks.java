/*
 * Holds the registered block entity, menu and item types in public static fields that the loader
 * assigns, plus a set of swappable callbacks that common code calls without knowing which loader
 * or side supplies them. Each callback pairs a static forwarding method with a setter. The
 * defaults do nothing, return false or return 0, so calls made before installation have no effect.
 * Callback fields are volatile, so a replacement made by a setter is seen by later calls on any
 * thread. The type fields are plain statics and stay null until assigned.
 */
package ace.flight.platform;

import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.block.NavigationTerminalBlockEntity;
import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.redstone.WirelessRedstoneFrequency;

import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge from the common code to what the loader layer registers and installs. The loader fills
 * the registered objects; the AFN probe defaults to "not installed".
 */
public final class PlatformHooks {
    /**
     * The type fields are read directly, so code that uses them must run after the loader has
     * assigned them; before that each one is null.
     */
    public static BlockEntityType<?> MOUSE_FLIGHT_CONTROLLER_BE_TYPE;
    public static BlockEntityType<?> NAVIGATION_TERMINAL_BE_TYPE;
    public static MenuType<?> MOUSE_FLIGHT_CONTROLLER_MENU_TYPE;
    public static MenuType<?> NAVIGATION_TERMINAL_MENU_TYPE;
    public static MenuType<?> SMART_VECTOR_THRUSTER_MENU_TYPE;
    /** Null while no extension block is registered; thrusters then reserve no cells. */
    @Nullable
    public static Block SMART_VECTOR_ENGINE_EXTENSION_BLOCK;
    /** Null while no nozzle item is registered; thrusters then take no nozzle upgrade. */
    @Nullable
    public static Item SMART_VECTOR_THRUSTER_NOZZLE_ITEM;
    /** Null while no profile item is registered; profile slots then take nothing. */
    @Nullable
    public static Item NAVIGATION_PROFILE_ITEM;
    public static BlockEntityType<?> SMART_VECTOR_THRUSTER_BE_TYPE;
    public static BlockEntityType<?> SMALL_SMART_VECTOR_THRUSTER_BE_TYPE;
    public static BlockEntityType<?> SMALL_SMART_VECTOR_ION_THRUSTER_BE_TYPE;
    public static BlockEntityType<?> CREATIVE_SMALL_SMART_VECTOR_THRUSTER_BE_TYPE;
    public static BlockEntityType<?> FLIGHT_CONTROL_COMPUTER_BE_TYPE;
    public static BlockEntityType<?> CREATIVE_FLIGHT_CONTROL_COMPUTER_BE_TYPE;
    public static MenuType<?> FLIGHT_CONTROL_COMPUTER_MENU_TYPE;
    public static MenuType<?> FLIGHT_CONTROL_COMPUTER_AFN_MENU_TYPE;
    public static MenuType<?> CREATIVE_FLIGHT_CONTROL_COMPUTER_MENU_TYPE;
    public static BlockEntityType<?> ATTITUDE_HOLD_BE_TYPE;
    public static BlockEntityType<?> ALTITUDE_HOLD_BE_TYPE;
    public static BlockEntityType<?> VELOCITY_COUPLER_BE_TYPE;
    public static BlockEntityType<?> DISTANCE_COUPLER_BE_TYPE;
    public static BlockEntityType<?> ANGULAR_VELOCITY_COUPLER_BE_TYPE;
    public static BlockEntityType<?> ATTITUDE_DISPLAY_BE_TYPE;
    public static BlockEntityType<?> HUD_PROJECTOR_BE_TYPE;
    public static BlockEntityType<?> REDSTONE_PROXY_BE_TYPE;
    public static MenuType<?> REDSTONE_PROXY_MENU_TYPE;
    public static BlockEntityType<?> NAVIGATION_PROFILE_BUILDER_BE_TYPE;
    public static MenuType<?> NAVIGATION_PROFILE_BUILDER_MENU_TYPE;
    public static BlockEntityType<?> INTEGRATED_SAIL_BE_TYPE;
    public static MenuType<?> INTEGRATED_SAIL_MENU_TYPE;
    public static BlockEntityType<?> ARRESTER_DEVICE_BE_TYPE;
    public static MenuType<?> ARRESTER_DEVICE_MENU_TYPE;

    /**
     * Defaults to false, which also keeps isAfnOperational false until a supplier is installed.
     */
    private static volatile BooleanSupplier afnInstalled = () -> false;
    /** True only once the AFN adapter has bound AFN's API; installed alone is not enough. */
    private static volatile BooleanSupplier afnOperational = () -> false;
    /** The client's per-tick thruster work (sound, effects); none until the client installs it. */
    private static volatile Consumer<SmartVectorThrusterBlockEntity> smartVectorThrusterClientTicker = thruster -> {
    };
    /** Both do nothing until the loader installs the network side and the client. */
    private static volatile Consumer<MouseFlightControllerBlockEntity> mouseFlightViewResetRequester = controller -> {
    };
    private static volatile Consumer<MouseFlightControllerBlockEntity> mouseFlightControllerClientTicker =
            controller -> {
    };

    private static volatile Consumer<NavigationTerminalBlockEntity> navigationPathDisplayObserver = terminal -> {
    };
    /** The client screens of blocks with no menu and of held items; none until the client installs the openers. */
    private static volatile Consumer<BlockEntity> blockEntityScreenOpener = blockEntity -> {
    };
    private static volatile BiConsumer<Player, InteractionHand> itemScreenOpener = (player, hand) -> {
    };

    /**
     * Only static members are used, so no instance is ever made.
     */
    private PlatformHooks() {
    }

    /**
     * The supplier is asked on every call and nothing is cached, so its answer may change between
     * calls.
     */
    public static boolean isAfnInstalled() {
        return afnInstalled.getAsBoolean();
    }

    /**
     * The supplier must not be null, because every later check calls it; a second call replaces
     * the first supplier rather than combining with it.
     */
    public static void setAfnInstalledSupplier(BooleanSupplier supplier) {
        afnInstalled = supplier;
    }

    public static boolean isAfnOperational() {
        // The check short-circuits, so the operational supplier is not asked while AFN is not
        // installed; installed false with operational true gives false.
        return isAfnInstalled() && afnOperational.getAsBoolean();
    }

    public static void setAfnOperationalSupplier(BooleanSupplier supplier) {
        afnOperational = supplier;
    }

    public static void tickSmartVectorThrusterClient(SmartVectorThrusterBlockEntity thruster) {
        // Forwards to the installed ticker; on a side that never installs one, the call does
        // nothing.
        smartVectorThrusterClientTicker.accept(thruster);
    }

    /**
     * Setters replace the previous callback outright, so only the last one installed is ever run.
     */
    public static void setSmartVectorThrusterClientTicker(Consumer<SmartVectorThrusterBlockEntity> ticker) {
        smartVectorThrusterClientTicker = ticker;
    }

    /** Asks the player steering the controller to re-centre the view. */
    public static void requestMouseFlightViewReset(MouseFlightControllerBlockEntity controller) {
        // The default requester ignores the controller, so without an installed requester no reset
        // reaches any player.
        mouseFlightViewResetRequester.accept(controller);
    }

    public static void setMouseFlightViewResetRequester(Consumer<MouseFlightControllerBlockEntity> requester) {
        mouseFlightViewResetRequester = requester;
    }

    public static void tickMouseFlightControllerClient(MouseFlightControllerBlockEntity controller) {
        // Called for each controller tick; with the default ticker nothing happens.
        mouseFlightControllerClientTicker.accept(controller);
    }

    public static void setMouseFlightControllerClientTicker(Consumer<MouseFlightControllerBlockEntity> ticker) {
        mouseFlightControllerClientTicker = ticker;
    }

    /** The strength a receiver at a position reads on a two-item wireless frequency. */
    public interface WirelessReceiver {
        /**
         * Returns the strength a receiver reads; the shown code places no range on it.
         */
        int received(Level level, BlockPos receiver, WirelessRedstoneFrequency frequency);
    }

    /** No wireless network until the loader connects one. */
    private static volatile WirelessReceiver wirelessReceiver = (level, receiver, frequency) -> 0;

    /**
     * The result comes solely from the installed receiver; the default gives 0 for every level,
     * position and frequency, so wireless inputs read as off until a network is connected.
     */
    public static int receivedWireless(Level level, BlockPos receiver, WirelessRedstoneFrequency frequency) {
        return wirelessReceiver.received(level, receiver, frequency);
    }

    /**
     * The receiver must not be null, because every later read calls it.
     */
    public static void setWirelessReceiver(WirelessReceiver receiver) {
        wirelessReceiver = receiver;
    }

    /** Shares a terminal's planned path with nearby players; nothing until the path display server installs it. */
    public static void observeNavigationPathDisplay(NavigationTerminalBlockEntity terminal) {
        // With the default observer this does nothing, so terminals may call it unconditionally.
        navigationPathDisplayObserver.accept(terminal);
    }

    public static void setNavigationPathDisplayObserver(Consumer<NavigationTerminalBlockEntity> observer) {
        navigationPathDisplayObserver = observer;
    }

    /** Opens the client's screen for a block entity (on the client; a block with no menu). */
    public static void openBlockEntityScreen(BlockEntity blockEntity) {
        // With the default opener nothing opens, so a call made where no client has installed one
        // is ignored.
        blockEntityScreenOpener.accept(blockEntity);
    }

    public static void setBlockEntityScreenOpener(Consumer<BlockEntity> opener) {
        blockEntityScreenOpener = opener;
    }

    /** Opens the client's screen for the item the player holds in the hand. */
    public static void openItemScreen(Player player, InteractionHand hand) {
        // The default opener ignores both player and hand.
        itemScreenOpener.accept(player, hand);
    }

    public static void setItemScreenOpener(BiConsumer<Player, InteractionHand> opener) {
        itemScreenOpener = opener;
    }
}
