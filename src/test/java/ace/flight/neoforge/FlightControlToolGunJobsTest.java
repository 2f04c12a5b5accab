/*
 * Exercises FlightControlToolGunItem through the shared host. Each test assembles a fresh body
 * with body(), places blocks on its plot and right-clicks them with the tool gun. click returns
 * the latest chat message the player received, which the tests compare with translatable keys
 * under KEY. The tests cover selecting a computer and linking and unlinking a controller, refusing
 * links across bodies, dropping the selection when the computer is gone, and moving a controller
 * between computers. They also cover binding a seat through a mouse controller, linking to a
 * redstone proxy, passing clicks on other blocks through, and building a group from the tool gun's
 * screen.
 */
package ace.flight.neoforge;

import static ace.flight.neoforge.client.ScreenTests.toolGun;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.block.AttitudeHoldBlockEntity;
import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.block.MouseFlightControllerBlockEntity;
import ace.flight.host.FlightHost;
import ace.flight.item.FlightControlToolGunItem;
import ace.flight.neoforge.client.ScreenTests;

import com.simibubi.create.AllBlocks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Linking with the tool gun, from the start in the stand-in host. */
class FlightControlToolGunJobsTest {
    private static final String KEY = "item.create_flight_control.flight_control_tool_gun.";
    private static ServerLevel level;
    private static ServerPlayer player;
    /**
     * The counter is never reset, so every body() call across all tests gets a new x.
     */
    private static int next;

    @BeforeAll
    static void boot() throws Exception {
        FlightHost host = FlightHost.shared();
        level = host.level();
        player = host.player();
    }

    @AfterEach
    void emptyHand() {
        ScreenTests.hold(ItemStack.EMPTY);
    }

    /** A body Sable holds apart from its plot, the player standing beside it; its plot's centre block. */
    private static BlockPos body() {
        // Each body sits 4 blocks further along x: 20.5, 24.5, 28.5 and so on.
        ServerSubLevel body = ScreenTests.assemble(level, new Vec3(20.5 + 4 * next++, 128.5, 0.5));
        BlockPos origin = body.getPlot().getCenterBlock();
        // Adds mass at the plot's centre block.
        body.getSelfMassTracker().addBlockMass(level, level.getBlockState(origin), origin, 10.0,
                new Vec3(0.1, 0.1, 0.1));
        // Moves the player to every new body, so a test that calls body() twice leaves the player
        // at the second one.
        player.setPos(ScreenTests.inWorld(origin));
        return origin;
    }

    private static FlightControlComputerBlockEntity computer(BlockPos pos) {
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, FlightBlocksNeoForge.FLIGHT_CONTROL_COMPUTER.get().defaultBlockState(), 3);
        // The cast assumes placing the block created a block entity of this type.
        return (FlightControlComputerBlockEntity) level.getBlockEntity(pos);
    }

    private static AttitudeHoldBlockEntity hold(BlockPos pos) {
        level.setBlock(pos, FlightBlocksNeoForge.ATTITUDE_HOLD.get().defaultBlockState(), 3);
        return (AttitudeHoldBlockEntity) level.getBlockEntity(pos);
    }

    /** The player right-clicks a block with the stack in hand; the tool gun takes the click from the block. */
    private static Component click(ItemStack stack, BlockPos pos) {
        // The stacks are compared by identity. The gun keeps its selection on this very stack, and
        // getSelected reads it back from the same object.
        if (player.getItemInHand(InteractionHand.MAIN_HAND) != stack) {
            ScreenTests.hold(stack);
        }
        // Every click on a tool-gun target must return SUCCESS, refusals included; only the
        // message differs.
        assertEquals(InteractionResult.SUCCESS, ScreenTests.use(pos));
        List<Component> messages = player.connection.receivedMessages();
        // Returns null when the player has received no message.
        return messages.isEmpty() ? null : messages.getLast();
    }

    @Test
    void linksAControllerToTheSelectedComputerAndUnlinksItOnASecondClick() {
        BlockPos origin = body();
        FlightControlComputerBlockEntity computer = computer(origin.offset(2, 2, 2));
        AttitudeHoldBlockEntity hold = hold(origin.offset(4, 2, 2));
        ItemStack stack = toolGun();

        // A controller clicked before any computer is selected gets a message and no link.
        assertEquals(Component.translatable(KEY + "no_computer_selected"), click(stack, hold.getBlockPos()));
        assertEquals(Component.translatable(KEY + "computer_selected"), click(stack, computer.getBlockPos()));
        assertEquals(Component.translatable(KEY + "linked"), click(stack, hold.getBlockPos()));
        assertEquals(computer.getBlockPos(), hold.getLinkedComputerPos());
        // The first linked controller gets index 1; 0 means the controller isn't linked.
        assertEquals(1, computer.getControllerIndex(hold.getBlockPos()));

        // A second click on a controller that is already linked removes the link.
        assertEquals(Component.translatable(KEY + "unlinked"), click(stack, hold.getBlockPos()));
        assertNull(hold.getLinkedComputerPos());
        assertEquals(0, computer.getControllerIndex(hold.getBlockPos()));
    }

    @Test
    void aSingleLinkAcrossBodiesIsRefusedAndAGoneComputerDropsTheSelection() {
        // body() is called twice. The computer sits on the first body and the hold at the same
        // offset on the second, with the player left beside the second.
        FlightControlComputerBlockEntity computer = computer(body().offset(2, 2, 2));
        AttitudeHoldBlockEntity elsewhere = hold(body().offset(2, 2, 2));
        ItemStack stack = toolGun();
        click(stack, computer.getBlockPos());

        assertEquals(Component.translatable(KEY + "not_same_sublevel"), click(stack, elsewhere.getBlockPos()));
        assertNull(elsewhere.getLinkedComputerPos());

        // Removing the computer block makes the next link attempt report it missing and clear the
        // stored selection.
        level.setBlock(computer.getBlockPos(), Blocks.AIR.defaultBlockState(), 3);
        assertEquals(Component.translatable(KEY + "computer_missing"), click(stack, elsewhere.getBlockPos()));
        assertNull(FlightControlToolGunItem.getSelected(stack));
    }

    @Test
    void aControllerMovedToAnotherComputerLeavesTheFirstOne() {
        BlockPos origin = body();
        FlightControlComputerBlockEntity first = computer(origin.offset(1, 1, 1));
        FlightControlComputerBlockEntity second = computer(origin.offset(9, 1, 1));
        AttitudeHoldBlockEntity hold = hold(origin.offset(5, 1, 1));
        ItemStack stack = toolGun();
        click(stack, first.getBlockPos());
        click(stack, hold.getBlockPos());
        click(stack, second.getBlockPos());
        click(stack, hold.getBlockPos());

        // Linking to the second computer removes the controller from the first, which now reports
        // index 0.
        assertEquals(0, first.getControllerIndex(hold.getBlockPos()));
        assertEquals(1, second.getControllerIndex(hold.getBlockPos()));
        assertEquals(second.getBlockPos(), hold.getLinkedComputerPos());
    }

    @Test
    void bindsASeatToTheComputersMouseControllerAndUnbindsItOnASecondClick() {
        BlockPos origin = body();
        FlightControlComputerBlockEntity computer = computer(origin.offset(2, 2, 2));
        BlockPos seat = origin.offset(2, 2, 6);
        // The seat is placed standing on stone.
        ScreenTests.placeOnStone(seat, AllBlocks.SEATS.get(DyeColor.RED).asStack());
        level.setBlock(origin.offset(4, 2, 2),
                FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState(), 3);
        MouseFlightControllerBlockEntity mouse =
                (MouseFlightControllerBlockEntity) level.getBlockEntity(origin.offset(4, 2, 2));
        ItemStack stack = toolGun();
        click(stack, computer.getBlockPos());

        // A seat clicked while only a computer is selected is refused until a mouse controller is
        // selected.
        assertEquals(Component.translatable(KEY + "no_mouse_controller"), click(stack, seat));
        // This click selects the mouse controller; its message isn't checked.
        click(stack, mouse.getBlockPos());
        assertEquals(Component.translatable(KEY + "linked"), click(stack, seat));
        assertEquals(seat, mouse.getLinkedMouseSeatPos());

        assertEquals(Component.translatable(KEY + "unlinked"), click(stack, seat));
        assertNull(mouse.getLinkedMouseSeatPos());
    }

    @Test
    void linksAControllerToTheSelectedProxyAndUnlinksItOnASecondClick() {
        BlockPos origin = body();
        level.setBlock(origin.offset(2, 2, 2), FlightBlocksNeoForge.REDSTONE_PROXY.get().defaultBlockState(), 3);
        FlightControlRedstoneProxyBlockEntity proxy =
                (FlightControlRedstoneProxyBlockEntity) level.getBlockEntity(origin.offset(2, 2, 2));
        level.setBlock(origin.offset(4, 2, 2),
                FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER.get().defaultBlockState(), 3);
        MouseFlightControllerBlockEntity mouse =
                (MouseFlightControllerBlockEntity) level.getBlockEntity(origin.offset(4, 2, 2));
        ItemStack stack = toolGun();

        assertEquals(Component.translatable(KEY + "proxy_selected"), click(stack, proxy.getBlockPos()));
        assertEquals(Component.translatable(KEY + "linked"), click(stack, mouse.getBlockPos()));
        // The offset is the controller's position relative to the proxy: offset 4 minus offset 2
        // along x gives (2, 0, 0).
        assertEquals(List.of(new BlockPos(2, 0, 0)), proxy.getLinkedOffsets());
        // The proxy takes slot 1 on the controller, and no computer link is made.
        assertEquals(1, mouse.getProxySlot(proxy.getProxyId(), proxy.getBlockPos()));
        assertNull(mouse.getLinkedComputerPos());

        assertEquals(Component.translatable(KEY + "unlinked"), click(stack, mouse.getBlockPos()));
        assertEquals(List.of(), proxy.getLinkedOffsets());
        assertEquals(0, mouse.getProxySlot(proxy.getProxyId(), proxy.getBlockPos()));
    }

    @Test
    void clicksOnOtherBlocksAreLeftToThem() {
        BlockPos pos = body().offset(3, 3, 3);
        level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        ScreenTests.hold(toolGun());
        // PASS lets the block handle the click itself.
        assertEquals(InteractionResult.PASS, ScreenTests.use(pos));
    }

    /**
     * Presses the screen button whose label key ends in the given suffix.
     */
    private static void press(Screen screen, String key) {
        ScreenTests.click(screen, "screen.create_flight_control.flight_control_tool_gun." + key);
    }

    @Test
    void aGroupMadeAndLoadedFromTheScreenLinksItsMembersAndRefusesOneOnAnotherBody() {
        // far sits on the first body and everything else on the second, where the player ends up.
        AttitudeHoldBlockEntity far = hold(body().offset(3, 3, 3));
        BlockPos origin = body();
        FlightControlComputerBlockEntity computer = computer(origin.offset(2, 2, 2));
        AttitudeHoldBlockEntity near = hold(origin.offset(5, 2, 2));
        ItemStack stack = toolGun();
        ScreenTests.hold(stack);
        // Using the tool gun in the air opens its screen, which the presses below act on.
        ScreenTests.useInAir();
        Screen screen = Minecraft.getInstance().screen;

        press(screen, "begin");
        assertEquals(Component.translatable(KEY + "group_member_added"), click(stack, near.getBlockPos()));
        // far is added to the group too; the message for it isn't checked.
        click(stack, far.getBlockPos());
        press(screen, "finish");
        // The server's tick shows the client the stack, and the screen the new group.
        ScreenTests.tick(1);
        press(screen, "toggle_loaded");
        // With the group loaded, clicking the computer links every member on its body. The last
        // message is the refusal for far, which is on another body.
        assertEquals(Component.translatable(KEY + "not_same_sublevel"), click(stack, computer.getBlockPos()));
        // Closes the screen so it isn't left open for later tests.
        Minecraft.getInstance().setScreen(null);

        assertEquals(computer.getBlockPos(), near.getLinkedComputerPos());
        assertNull(far.getLinkedComputerPos());
    }
}
