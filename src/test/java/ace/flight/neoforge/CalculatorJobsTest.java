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
        ScreenTests.hold(calculator);

        ScreenTests.use(origin.offset(3, 4, 5));
        ScreenTests.use(new BlockPos(50100, 0, 50100));
        ScreenTests.hold(ItemStack.EMPTY);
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
        ScreenTests.hold(calculator);
        ScreenTests.use(new BlockPos(-132500, 1, -132500));
        ScreenTests.use(new BlockPos(-132600, 1, -132500));
        // The server's tick shows the client the stack with its records; using it in the air opens the screen.
        ScreenTests.tick(1);
        ScreenTests.useInAir();
        ScreenTests.click(Minecraft.getInstance().screen, "screen.create_flight_control.calculator.delete");
        Minecraft.getInstance().setScreen(null);
        ScreenTests.hold(ItemStack.EMPTY);

        assertEquals(List.of(1), CalculatorItem.records(calculator).stream().map(CalculatorItem.Record::id).toList());
    }
}
