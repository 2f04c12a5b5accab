package ace.flight.platform;

import java.util.function.BooleanSupplier;

import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jetbrains.annotations.Nullable;

/**
 * Bridge from the common code to what the loader layer registers and installs. The loader fills
 * the registered objects; the AFN probe defaults to "not installed".
 */
public final class PlatformHooks {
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

    private static volatile BooleanSupplier afnInstalled = () -> false;

    private PlatformHooks() {
    }

    public static boolean isAfnInstalled() {
        return afnInstalled.getAsBoolean();
    }

    public static void setAfnInstalledSupplier(BooleanSupplier supplier) {
        afnInstalled = supplier;
    }
}
