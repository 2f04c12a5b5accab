package ace.flight.neoforge;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mod's blocks, items, block entity types and menu types, and hands the objects the
 * common code needs to PlatformHooks once they are registered. Each entry is one line here, e.g.
 * {@code BLOCKS.registerBlock(..)}, or {@code toHooks(MENU_TYPES.register(..), type -> PlatformHooks.X = type)}
 * for an object the common code reads.
 */
public final class FlightBlocksNeoForge {
    private static final String MOD_ID = "create_flight_control";
    /** Hands to PlatformHooks whose object is not registered yet. */
    private static final List<PendingHook<?, ?>> PENDING_HOOKS = new ArrayList<>();

    static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(MOD_ID);
    static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MOD_ID);
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);
    static final DeferredRegister<MenuType<?>> MENU_TYPES = DeferredRegister.create(Registries.MENU, MOD_ID);

    private FlightBlocksNeoForge() {
    }

    public static void register(IEventBus modEventBus) {
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        // LOWEST runs after the registers above have filled and bound this registry's entries.
        modEventBus.addListener(EventPriority.LOWEST, (RegisterEvent event) -> PENDING_HOOKS.removeIf(PendingHook::handOver));
    }

    /** Passes the holder's object to hook right after the object's registration. */
    static <R, T extends R, H extends DeferredHolder<R, T>> H toHooks(H holder, Consumer<? super T> hook) {
        PENDING_HOOKS.add(new PendingHook<>(holder, hook));
        return holder;
    }

    private record PendingHook<R, T extends R>(DeferredHolder<R, T> holder, Consumer<? super T> hook) {
        boolean handOver() {
            if (!holder.isBound()) {
                return false;
            }
            hook.accept(holder.get());
            return true;
        }
    }
}
