/*
 * Finds out at startup which optional controller integrations are present and records them as a
 * bit mask. It then installs itself as the driver behind ProxyControllerBindings. Fire Control
 * provider registration is deferred to common-setup work, and a failure there clears that bit
 * again. It also hooks game events. A right-click with the tool gun either selects a hub or links
 * a selected computer to a hub, and chunk and world unloads drop the stored signals and stop the
 * affected bindings. signals routes each hub to the advanced or the Fire Control store according
 * to its hub type.
 */
package ace.flight.neoforge.remote;

import ace.flight.item.FlightControlToolGunItem;
import ace.flight.remote.ProxyControllerBindings;

import com.mojang.logging.LogUtils;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class ProxyControllerCompat implements ProxyControllerBindings.Driver {
    // Bit mask: 1 = DriveByWire signal store, 2 = Fire Control
    private int types;

    ProxyControllerCompat(int types) {
        this.types = types;
    }

    public static void install(IEventBus eventBus) {
        // Bit 2 is set on mod presence alone; registerFireProvider may clear it later if the API
        // cannot be reached.
        int types = ModList.get().isLoaded("create_fire_control") ? 2 : 0;
        if (ModList.get().isLoaded("drivebywire") && ModList.get().isLoaded("create_tweaked_controllers")) {
            try {
                Class<?> store = Class.forName(
                        "edn.stratodonut.drivebywire.compat.ControllerSignalStore",
                        false, ProxyControllerCompat.class.getClassLoader()
                );
                // These lookups only check that both methods exist; a missing one throws and
                // leaves bit 1 unset.
                store.getMethod("setSignal", Level.class, BlockPos.class, String.class, int.class);
                store.getMethod("clear", Level.class, BlockPos.class);
                types |= 1;
            } catch (ReflectiveOperationException | LinkageError error) {
                LogUtils.getLogger().warn(
                        "Optional DriveByWire signal API is unavailable; Fire Control support remains independent",
                        error
                );
            }
        }
        // With neither integration present, no driver or listener is installed.
        if (types == 0)
            return;
        ProxyControllerCompat adapter = new ProxyControllerCompat(types);
        ProxyControllerBindings.install(adapter);
        if ((types & 2) != 0)
            eventBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(adapter::registerFireProvider));
        // HIGH priority makes this run before NORMAL and lower listeners, so it can cancel the
        // click before they handle it.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, ProxyControllerCompat::onUse);
        NeoForge.EVENT_BUS.addListener(ProxyControllerCompat::onChunkUnload);
        NeoForge.EVENT_BUS.addListener(ProxyControllerCompat::onLevelUnload);
    }

    @Override
    public boolean available() {
        return types != 0;
    }

    @Override
    public int types() {
        return types;
    }

    private void registerFireProvider() {
        try {
            fireRegistration = FireControlActionBridge.register();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
            // Clearing bit 2 makes types and available reflect the failure; if bit 1 is also
            // unset, available returns false.
            types &= ~2;
            LogUtils.getLogger().warn(
                    "Optional Fire Control controller API is unavailable; advanced controller support remains independent",
                    error
            );
        }
    }

    @Override
    public Map<?, ?> signals(Level level, BlockPos hub) {
        // Hub type 0 reads the advanced store and type 1 the Fire Control store; any other value,
        // including a negative one for a non-hub, gives an empty map.
        return switch (ProxyControllerBindings.hubType(level, hub)) {
            case 0 -> ControllerSignalInputs.ADVANCED.signals(level, hub);
            case 1 -> ControllerSignalInputs.FIRE_CONTROL.signals(level, hub);
            default -> Map.of();
        };
    }

    private static void onChunkUnload(ChunkEvent.Unload event) {
        // Only server worlds and full LevelChunks are handled, because only a LevelChunk exposes
        // its block entities here.
        if (!(event.getLevel() instanceof Level level) || level.isClientSide || !(event.getChunk() instanceof LevelChunk chunk))
            return;
        ControllerSignalInputs.ADVANCED.clearChunk(level, chunk.getPos());
        ControllerSignalInputs.FIRE_CONTROL.clearChunk(level, chunk.getPos());
        // Each block entity in the unloading chunk that has bindings is stopped.
        for (BlockEntity block : chunk.getBlockEntities().values()) {
            ProxyControllerBindings bindings = ProxyControllerBindings.of(block);
            if (bindings != null)
                bindings.stop();
        }
    }

    private static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide)
            return;
        // Bindings for the world are released before both signal stores drop it.
        ProxyControllerBindings.releaseWorld(level);
        ControllerSignalInputs.ADVANCED.clearWorld(level);
        ControllerSignalInputs.FIRE_CONTROL.clearWorld(level);
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        // Only a tool gun that is outside selection-group mode and has no loaded group takes this
        // path.
        if (!(event.getItemStack().getItem() instanceof FlightControlToolGunItem)
                || FlightControlToolGunItem.isSelectionGroupMode(event.getItemStack())
                || FlightControlToolGunItem.hasLoadedSelectionGroup(event.getItemStack())) return;
        Level level = event.getLevel();
        BlockPos clicked = event.getPos();
        if (event.getEntity().isSpectator() || !level.mayInteract(event.getEntity(), clicked))
            return;
        BlockPos selected = FlightControlToolGunItem.getSelected(event.getItemStack());
        BlockPos computerPos = selected;
        BlockPos hubPos = clicked;
        // If the clicked block is not a hub but the selected one is loaded, the roles swap: for
        // example, selected hub A and clicked computer B give hubPos = A and computerPos = B.
        int type = ProxyControllerBindings.hubType(level, clicked);
        if (type < 0 && selected != null && level.hasChunkAt(selected)) {
            type = ProxyControllerBindings.hubType(level, selected);
            computerPos = clicked;
            hubPos = selected;
        }
        // A type must have its bit in availableTypes; type 1 needs bit 2 (1 << 1).
        if (type < 0 || (ProxyControllerBindings.availableTypes() & 1 << type) == 0)
            return;
        BlockEntity computer = computerPos == null || !level.hasChunkAt(computerPos) ? null : level.getBlockEntity(computerPos);
        ProxyControllerBindings bindings = ProxyControllerBindings.of(computer);
        // Without computer bindings, the click only counts when it hit the hub itself, which then
        // becomes the selection.
        if (bindings == null && !hubPos.equals(clicked))
            return;
        if (bindings != null && !level.mayInteract(event.getEntity(), computerPos))
            return;
        // The client skips state changes and messages but still cancels below, so both sides agree
        // that the click was used.
        if (!level.isClientSide) {
            if (bindings == null) {
                FlightControlToolGunItem.setSelected(event.getItemStack(), clicked);
                event.getEntity().displayClientMessage(Component.translatable("gui.create_flight_control.remote.hub_selected"), true);
            } else if (!FlightControlToolGunItem.areSameSublevel(level, computerPos, computer, hubPos, level.getBlockEntity(hubPos))) {
                event.getEntity().displayClientMessage(Component.translatable("item.create_flight_control.flight_control_tool_gun.not_same_sublevel"), true);
            } else {
                bindings.linkHub(type, hubPos);
                FlightControlToolGunItem.clearSelected(event.getItemStack());
                event.getEntity().displayClientMessage(Component.translatable("gui.create_flight_control.remote.hub_changed"), true);
            }
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Cancelling stops the block's own right-click behaviour from also running.
        event.setCanceled(true);
    }

    /**
     * Holds the value returned by registerActions.
     */
    private static Object fireRegistration;

}
