/*
 * Registers the two arrester menu packets under protocol version "1": a client-to-server edit and
 * a server-to-client sync. Both handlers move their work to the main thread with enqueueWork. They
 * act only when the receiving player's open menu is a DeviceMenu whose containerId equals the
 * packet's, so a packet for a menu that was closed or replaced is dropped.
 */
package ace.flight.neoforge.arrester.network;

import ace.flight.neoforge.arrester.DeviceMenu;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class DeviceNetworking {
    /**
     * Must be given the mod event bus, since RegisterPayloadHandlersEvent is fired there.
     */
    public static void register(final IEventBus bus) {
        bus.addListener(DeviceNetworking::payloads);
    }

    private static void payloads(final RegisterPayloadHandlersEvent event) {
        event.registrar("1")
            .playToServer(EditDevicePayload.TYPE, EditDevicePayload.STREAM_CODEC,
                (EditDevicePayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                    final Player sender = context.player();
                    // The ServerPlayer pattern supplies the type DeviceMenu.edit takes; a missing
                    // or mismatched menu makes the edit a silent no-op.
                    if (sender instanceof ServerPlayer player
                        && player.containerMenu instanceof DeviceMenu menu
                        && menu.containerId == payload.containerId()) {
                        menu.edit(player, payload.session(), payload.revision(), payload.values());
                    }
                }))
            .playToClient(SyncDevicePayload.TYPE, SyncDevicePayload.STREAM_CODEC,
                (SyncDevicePayload payload, IPayloadContext context) -> context.enqueueWork(() -> {
                    if (context.player().containerMenu instanceof DeviceMenu menu
                        && menu.containerId == payload.containerId()) {
                        menu.accept(payload.session(), payload.revision(), payload.serial(),
                            payload.accepted(), payload.snapshot());
                    }
                }));
    }

    private DeviceNetworking() {
    }
}
