/*
 * Drives CalculatorItem through the shared host. Using the calculator on a block records the
 * block's position and the mass of the body that holds it, or 0 for a block in the plain world,
 * with ids counting up from 0. Deleting from the calculator's screen removes the matching record
 * and leaves the other ids alone. Delete payloads that name another calculator, a record that
 * doesn't exist, or the empty hand change nothing. Once MAX_RECORDS is reached, the oldest record
 * is dropped. After each test the hand is emptied so the next test starts with nothing held.
 */
package ace.flight.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.host.FlightHost;
import ace.flight.item.CalculatorItem;
import ace.flight.neoforge.client.ScreenTests;
import ace.flight.network.DeleteCalculatorRecordPayload;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The calculator's records, from the start in the stand-in host. */
class CalculatorJobsTest {
    private static FlightHost host;

    @BeforeAll
    static void boot() throws Exception {
        // A single host is shared by every test here, so state such as placed bodies carries
        // across tests.
        host = FlightHost.shared();
    }

    @AfterEach
    void emptyHand() {
        ScreenTests.hold(ItemStack.EMPTY);
    }

    @Test
    void recordsTheClickedBlocksWithTheirBodysMassAndDeletesOneFromTheScreen() {
        // The body is assembled at the given world position; origin is the centre block of its
        // plot.
        ServerSubLevel body = ScreenTests.assemble(host.level(), new Vec3(-60.5, 128.5, 0.5));
        BlockPos origin = body.getPlot().getCenterBlock();
        // 250 mass is added at the origin, and the later record of a block offset from the origin
        // shows 250.0. So the recorded value is the body's mass, not the clicked block's.
        body.getSelfMassTracker().addBlockMass(host.level(), host.level().getBlockState(origin), origin, 250.0, null);
        // Stands the player at the world position of the plot's centre block.
        host.player().setPos(ScreenTests.inWorld(origin));
        ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR.get());
        ScreenTests.use(origin.offset(3, 4, 5), calculator);
        // The second use relies on the calculator still being in hand. This block belongs to no
        // body, so its record carries 0.0.
        ScreenTests.use(new BlockPos(50100, 0, 50100));
        assertEquals(List.of(new CalculatorItem.Record(0, origin.offset(3, 4, 5), 250.0),
                new CalculatorItem.Record(1, new BlockPos(50100, 0, 50100), 0.0)), CalculatorItem.records(calculator));

        // The server's tick shows the client the stack with its records; using it in the air opens the screen.
        ScreenTests.tick(1);
        ScreenTests.useInAir();
        // The delete button removes record 0, and the survivor keeps id 1; ids are not renumbered.
        ScreenTests.click(Minecraft.getInstance().screen, "screen.create_flight_control.calculator.delete");
        Minecraft.getInstance().setScreen(null);
        assertEquals(List.of(1), CalculatorItem.records(calculator).stream().map(CalculatorItem.Record::id).toList());
    }

    @Test
    void aDeleteForAnotherCalculatorAMissingRecordOrAnEmptyHandChangesNothing() {
        ItemStack calculator = new ItemStack(FlightBlocksNeoForge.CALCULATOR.get());
        // Creates a single record with id 0 that the payloads below target.
        ScreenTests.use(new BlockPos(50200, 0, 50200), calculator);
        UUID id = CalculatorItem.calculatorId(calculator);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        // Each payload is wrong in exactly one way: a random calculator id, a record id of 7 that
        // doesn't exist, or the off hand, which holds nothing.
        PacketDistributor.sendToServer(new DeleteCalculatorRecordPayload(hand, UUID.randomUUID(), 0),
                new DeleteCalculatorRecordPayload(hand, id, 7),
                new DeleteCalculatorRecordPayload(InteractionHand.OFF_HAND, id, 0));
        assertEquals(1, CalculatorItem.records(calculator).size());
    }

    @Test
    void theOldestRecordGoesOnceTheCapIsReached() {
        ItemStack calculator = new ItemStack(new CalculatorItem(new Item.Properties()));
        // The <= runs MAX_RECORDS + 1 times, one more than the cap, so record 0 is dropped and the
        // list starts at id 1.
        for (int i = 0; i <= CalculatorItem.MAX_RECORDS; i++) {
            CalculatorItem.record(calculator, host.level(), new BlockPos(i, 0, 0));
        }
        List<CalculatorItem.Record> records = CalculatorItem.records(calculator);
        assertEquals(CalculatorItem.MAX_RECORDS, records.size());
        assertEquals(1, records.getFirst().id());
    }
}
