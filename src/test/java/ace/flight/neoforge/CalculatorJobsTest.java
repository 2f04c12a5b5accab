package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;
import ace.flight.item.CalculatorItem;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.DeleteCalculatorRecordPayload;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The calculator's records, from the start in the stand-in host. */
class CalculatorJobsTest {
    private static FlightHost host;
    private static ServerPlayer player;

    @BeforeAll
    static void boot() throws Exception {
        host = FlightHost.shared();
        player = host.player();
    }

    private static void click(ItemStack stack, BlockPos pos) {
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, stack));
    }

    /** The delete request as the client sends it; the server's handler deletes from the stack in that hand. */
    private static boolean delete(ItemStack inHand, UUID calculatorId, int recordId) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        DeleteCalculatorRecordPayload.STREAM_CODEC.encode(buf,
                new DeleteCalculatorRecordPayload(InteractionHand.OFF_HAND, calculatorId, recordId));
        DeleteCalculatorRecordPayload payload = DeleteCalculatorRecordPayload.STREAM_CODEC.decode(buf);
        assertEquals(InteractionHand.OFF_HAND, payload.hand());
        return CalculatorItem.delete(inHand, payload.calculatorId(), payload.recordId());
    }

    @Test
    void keepsARecordOfTheClickedBodyAndDeletesItOnRequest() {
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(host.level())
                .allocateNewSubLevel(new Pose3d());
        BlockPos origin = body.getPlot().getCenterBlock();
        body.getSelfMassTracker().addBlockMass(host.level(), host.level().getBlockState(origin), origin, 250.0, null);
        ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR.get());

        click(calculator, origin.offset(3, 4, 5));
        click(calculator, new BlockPos(50100, 0, 50100));
        List<CalculatorItem.Record> records = CalculatorItem.records(calculator);
        assertEquals(List.of(new CalculatorItem.Record(0, origin.offset(3, 4, 5), 250.0),
                new CalculatorItem.Record(1, new BlockPos(50100, 0, 50100), 0.0)), records);

        assertTrue(delete(calculator, CalculatorItem.calculatorId(calculator), 0));
        assertEquals(List.of(1), CalculatorItem.records(calculator).stream().map(CalculatorItem.Record::id).toList());
    }

    @Test
    void aDeleteForAnotherCalculatorOrAMissingRecordChangesNothing() {
        ItemStack calculator = new ItemStack(new CalculatorItem(new Item.Properties()));
        CalculatorItem.record(calculator, host.level(), new BlockPos(0, 0, 0));
        ItemStack other = new ItemStack(new CalculatorItem(new Item.Properties()));
        CalculatorItem.record(other, host.level(), new BlockPos(0, 0, 0));

        assertFalse(delete(calculator, CalculatorItem.calculatorId(other), 0));
        assertFalse(delete(calculator, CalculatorItem.calculatorId(calculator), 7));
        assertFalse(delete(ItemStack.EMPTY, CalculatorItem.calculatorId(calculator), 0));
        assertEquals(1, CalculatorItem.records(calculator).size());
    }

    @Test
    void theOldestRecordGoesOnceTheCapIsReached() {
        ItemStack calculator = new ItemStack(new CalculatorItem(new Item.Properties()));
        for (int i = 0; i <= CalculatorItem.MAX_RECORDS; i++) {
            CalculatorItem.record(calculator, host.level(), new BlockPos(i, 0, 0));
        }
        List<CalculatorItem.Record> records = CalculatorItem.records(calculator);
        assertEquals(CalculatorItem.MAX_RECORDS, records.size());
        assertEquals(1, records.getFirst().id());
    }

    @Test
    void aRecordIsDeletedFromTheCalculatorScreen() {
        ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR.get());
        click(calculator, new BlockPos(-132500, 1, -132500));
        click(calculator, new BlockPos(-132600, 1, -132500));
        player.getInventory().setItem(0, calculator);
        Minecraft client = ScreenTests.connect(player);
        // The inventory sync shows the client the server's stack; using it in the air opens the screen.
        client.player.getInventory().setItem(0, calculator.copyWithCount(1));
        client.player.getItemInHand(InteractionHand.MAIN_HAND).use(client.player.level(), client.player, InteractionHand.MAIN_HAND);
        ScreenTests.click(client.screen, "screen.create_flight_control.calculator.delete");
        ScreenTests.disconnect();
        player.getInventory().setItem(0, ItemStack.EMPTY);

        assertEquals(List.of(1), CalculatorItem.records(calculator).stream().map(CalculatorItem.Record::id).toList());
    }
}
