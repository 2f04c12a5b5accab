package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.CreativeFlightControlComputerBlockEntity;
import ace.flight.block.CreativeFlightControlComputerMenu;
import ace.flight.block.FlightControlComputerAfnMenu;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.network.RequestOpenFccAfnConfigPayload;
import ace.flight.network.RequestOpenFccMainMenuPayload;
import ace.flight.network.SetFccAfnEnabledPayload;
import ace.flight.platform.PlatformHooks;

import dan200.computercraft.api.ComputerCraftAPI;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** AFN and ComputerCraft jobs, from the start in the stand-in host, where neither mod is loaded. */
class OptionalCompatJobsTest {
    private static FlightHost host;
    private static ServerLevel level;
    private static ServerPlayer player;
    private static int plots;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    @AfterEach
    void afnAbsentAgain() {
        PlatformHooks.setAfnInstalledSupplier(() -> false);
        player.closeContainer();
    }

    @SuppressWarnings("unchecked")
    private static <T extends BlockEntity> T place(String id) {
        BlockPos pos = new BlockPos(-4000 + 16 * plots++, 64, -4000);
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id))
                .defaultBlockState(), 3);
        player.setPos(Vec3.atCenterOf(pos));
        return (T) level.getBlockEntity(pos);
    }

    /** A click on the block, as the player opens its menu. */
    private static AbstractContainerMenu use(BlockEntity computer) {
        BlockPos pos = computer.getBlockPos();
        player.gameMode.useItemOn(player, level, ItemStack.EMPTY, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return player.containerMenu;
    }

    private static void send(CustomPacketPayload payload) {
        host.connection().sendToServer(payload);
    }

    /** With AFN reported installed, as the start does when it is loaded, the main menu asks for the AFN menu. */
    private static FlightControlComputerAfnMenu openAfn(BlockEntity computer) {
        PlatformHooks.setAfnInstalledSupplier(() -> true);
        send(new RequestOpenFccAfnConfigPayload(use(computer).containerId));
        return (FlightControlComputerAfnMenu) player.containerMenu;
    }

    @Test
    void withAfnAndComputerCraftAbsentTheStartSkipsThem() {
        assertFalse(PlatformHooks.isAfnInstalled());
        assertFalse(PlatformHooks.isAfnOperational());
        assertTrue(ComputerCraftAPI.genericSources().isEmpty());
        // Nor does a computer open AFN settings: the request is ignored and its own menu stays.
        AbstractContainerMenu main = use(place("flight_control_computer"));
        send(new RequestOpenFccAfnConfigPayload(main.containerId));
        assertSame(main, player.containerMenu);
    }

    @Test
    void aWriteMadeAgainstAnOlderRevisionIsRefused() {
        FlightControlComputerBlockEntity computer = place("flight_control_computer");
        FlightControlComputerAfnMenu afn = openAfn(computer);
        long revision = computer.getAfnConfigRevision();
        send(new SetFccAfnEnabledPayload(afn.containerId, revision, true));
        // A second client that saw the same revision is too late.
        send(new SetFccAfnEnabledPayload(afn.containerId, revision, false));
        assertTrue(computer.isAfnBroadcastEnabled());
        assertEquals(revision + 1, computer.getAfnConfigRevision());
    }

    @Test
    void requestsForAnotherMenuOrAGoneComputerChangeNothing() {
        FlightControlComputerBlockEntity computer = place("flight_control_computer");
        FlightControlComputerAfnMenu afn = openAfn(computer);
        long revision = computer.getAfnConfigRevision();
        send(new RequestOpenFccMainMenuPayload(afn.containerId + 1));
        send(new SetFccAfnEnabledPayload(afn.containerId + 1, revision, true));
        assertSame(afn, player.containerMenu);
        assertFalse(computer.isAfnBroadcastEnabled());

        // Once the computer is broken its AFN menu closes on the next write, which is dropped.
        level.removeBlock(computer.getBlockPos(), false);
        send(new SetFccAfnEnabledPayload(afn.containerId, revision, true));
        assertNull(player.containerMenu);
        assertFalse(computer.isAfnBroadcastEnabled());
    }

    @Test
    void theCreativeComputerOpensItsAfnMenuAndReturnsToItsOwn() {
        CreativeFlightControlComputerBlockEntity computer = place("creative_flight_control_computer");
        FlightControlComputerAfnMenu afn = openAfn(computer);
        assertSame(computer, afn.getServerBlockEntity());

        send(new RequestOpenFccMainMenuPayload(afn.containerId));
        assertSame(computer, ((CreativeFlightControlComputerMenu) player.containerMenu).getServerBlockEntity());
    }
}
