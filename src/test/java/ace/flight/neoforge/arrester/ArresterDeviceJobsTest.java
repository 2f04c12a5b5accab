package ace.flight.neoforge.arrester;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.arrester.network.EditDevicePayload;
import ace.flight.platform.PlatformHooks;

import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Editing an arrester device through its menu, from the start in the stand-in host. */
class ArresterDeviceJobsTest {
    private static ServerLevel level;
    private static ServerPlayer player;
    private static Player client;
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
        if (Minecraft.getInstance().player == null) {
            Minecraft.getInstance().player = new LocalPlayer(level, player.getUUID());
        }
        client = Minecraft.getInstance().player;
    }

    /** Places a device, opens it as the player would, and builds the client's copy of the menu. */
    private static DeviceMenu open() {
        BlockPos pos = new BlockPos(60000 + 4 * next++, 1, 60000);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, "arrester_device"))
                .defaultBlockState(), 3);
        player.setPos(Vec3.atCenterOf(pos));
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        DeviceMenu menu = (DeviceMenu) PlatformHooks.ARRESTER_DEVICE_MENU_TYPE.create(player.containerMenu.containerId,
                client.getInventory());
        client.containerMenu = menu;
        // The server's tick pushes the device's settings to the newly opened menu.
        player.containerMenu.broadcastChanges();
        return menu;
    }

    private static void edit(DeviceMenu menu, UUID session, long revision, Map<String, String> values) {
        PacketDistributor.sendToServer(new EditDevicePayload(menu.containerId, session, revision, values));
    }

    @Test
    void takesAnEditUnderItsSessionAndRevisionAndRefusesAStaleOne() {
        DeviceMenu menu = open();
        assertEquals(Map.of("span", "8", "braking", "12", "armed", "true"), menu.snapshot());
        long opened = menu.revision();

        edit(menu, menu.session(), opened, Map.of("span", "20", "armed", "false"));
        assertTrue(menu.lastAccepted());
        assertEquals(opened + 1, menu.revision());
        assertEquals(Map.of("span", "20", "braking", "12", "armed", "false"), menu.snapshot());

        edit(menu, menu.session(), opened, Map.of("span", "4"));
        assertFalse(menu.lastAccepted());
        assertEquals(opened + 1, menu.revision());
        assertEquals("20", menu.snapshot().get("span"));
    }

    @Test
    void refusesAnotherSessionAndInvalidValuesWhole() {
        DeviceMenu menu = open();
        long revision = menu.revision();

        edit(menu, UUID.randomUUID(), revision, Map.of("span", "9"));
        assertFalse(menu.lastAccepted());
        edit(menu, menu.session(), revision, Map.of("span", "9", "braking", "500"));
        assertFalse(menu.lastAccepted());
        edit(menu, menu.session(), revision, Map.of("winch", "1"));
        assertFalse(menu.lastAccepted());
        assertEquals("8", menu.snapshot().get("span"));
        assertEquals(revision, menu.revision());
    }

    @Test
    void theClientKeepsOnlyTheNewestAnswer() {
        DeviceMenu menu = open();
        UUID session = menu.session();
        menu.accept(session, 5, 9, true, Map.of("span", "30"));
        menu.accept(session, 3, 8, false, Map.of("span", "2"));
        assertEquals(5, menu.revision());
        assertEquals(Map.of("span", "30"), menu.snapshot());
        // A new session starts its serials over.
        menu.accept(UUID.randomUUID(), 6, 1, true, Map.of());
        assertEquals(6, menu.revision());
    }
}
