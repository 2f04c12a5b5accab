/*
 * Shared steps for the client tests that act as a player would against the shared FlightHost. They
 * tick the server, put a stack in the hand, right-click blocks through the client's game mode, and
 * find, click and type into widgets by their message. Higher-level builders combine these:
 * assemble allocates a Sable body, placePowered adds a creative motor under rotation-driven
 * blocks, and switchOnAndLink, throughAComputer, mouseFlight and levers set devices up through
 * their real screens and the tool gun. Most steps end with a tick so the client's copy catches up.
 * Several move the player onto a block before opening its screen, and put it back where a caller
 * relies on its position.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.host.FlightHost;
import ace.flight.redstone.RedstoneControllable;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * What the tests share: the host's ticks, a player's clicks on blocks and in the air and typing on a screen, and a
 * device flying its body as a player's does.
 */
public final class ScreenTests {
    public static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private ScreenTests() {
    }

    /** The host's server ticks, and its client after each tick. */
    public static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            host().server().tickServer();
        }
    }

    /** The host's player takes the stack into the main hand; the next tick brings it to the client's player. */
    public static void hold(ItemStack stack) {
        // Slot 0 is the first hotbar slot, which use treats as the main hand.
        host().player().getInventory().setItem(0, stack);
        tick(1);
    }

    /** The player right-clicks the block's top face with what the main hand holds, on the client as the game does. */
    public static InteractionResult use(BlockPos pos) {
        Minecraft client = Minecraft.getInstance();
        // A hit at the block's centre on the UP face, as a click on its top produces.
        return client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** The player takes the stack into the main hand and right-clicks the block with it. */
    public static InteractionResult use(BlockPos pos, ItemStack stack) {
        hold(stack);
        return use(pos);
    }

    /**
     * A body assembled where Sable puts one: its blocks go in a fresh plot, and its pose carries the plot's centre
     * block to the world position, apart from the plot.
     */
    public static ServerSubLevel assemble(Level level, Vec3 at) {
        // A fresh sub-level at an identity pose; its rotation point and position are set next.
        ServerSubLevel body = (ServerSubLevel) SubLevelContainer.getContainer(level).allocateNewSubLevel(new Pose3d());
        BlockPos centre = body.getPlot().getCenterBlock();
        // With the rotation point at the centre block's middle, the position is where that middle
        // lands, so at (-100.5, 128.5, 0.5) puts it exactly there.
        body.logicalPose().rotationPoint().set(centre.getX() + 0.5, centre.getY() + 0.5, centre.getZ() + 0.5);
        body.logicalPose().position().set(at.x, at.y, at.z);
        return body;
    }

    /** Where the middle of the block stands in the world: a body's plot position carried out by Sable. */
    public static Vec3 inWorld(BlockPos pos) {
        return Sable.HELPER.projectOutOfSubLevel(host().level(), Vec3.atCenterOf(pos));
    }

    /** The player stands on the block and uses it with an empty hand; the screen it opened, after the next tick. */
    public static <T extends Screen> T openStandingOn(BlockPos pos, Class<T> type) {
        // One block above the middle puts the player's feet on the block's top, within reach of
        // it.
        host().player().setPos(inWorld(pos).add(0.0, 1.0, 0.0));
        hold(ItemStack.EMPTY);
        return open(pos, type);
    }

    /** The player clicks the block with what the main hand holds; the screen it opened, after the next tick. */
    public static <T extends Screen> T open(BlockPos pos, Class<T> type) {
        use(pos);
        return shown(type);
    }

    /** The screen shown after the next tick, which brings an open menu's data to it. */
    public static <T extends Screen> T shown(Class<T> type) {
        tick(1);
        // Class.cast returns null when no screen is open and throws when a different screen is
        // shown, so a wrong screen fails here.
        return type.cast(Minecraft.getInstance().screen);
    }

    /** The mod's block with the id set at the position in the host's level; its block entity, if it has one. */
    @SuppressWarnings("unchecked")
    public static <T extends BlockEntity> T place(BlockPos pos, String id) {
        Level level = host().level();
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(pos, BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID, id))
                .defaultBlockState(), 3);
        // Unchecked: the caller's T must match the block entity, or the cast fails where the
        // result is used; null when the block has none.
        return (T) level.getBlockEntity(pos);
    }

    /** As place, and a block that runs on rotation gets a creative motor placed under it, which turns it. */
    public static <T extends BlockEntity> T placePowered(BlockPos pos, String id) {
        T placed = place(pos, id);
        // Only kinetic block entities get a motor.
        if (placed instanceof KineticBlockEntity) {
            motorUnder(pos);
        }
        return placed;
    }

    /** The player places a creative motor by use under the block, its shaft up into it. */
    public static void motorUnder(BlockPos pos) {
        // The motor goes one below pos and stands on stone two below it.
        placeOnStone(pos.offset(0, -1, 0), AllBlocks.CREATIVE_MOTOR.asStack());
    }

    /** The player places the stack's block at pos by use on the top of stone set below it. */
    public static void placeOnStone(BlockPos pos, ItemStack stack) {
        host().level().setBlock(pos.offset(0, -1, 0), Blocks.STONE.defaultBlockState(), 3);
        // Using the stone's top face places the stack's block one above it, at pos.
        use(pos.offset(0, -1, 0), stack);
    }

    /**
     * As a player wires redstone to the target: a redstone proxy set at pos and linked to it by the tool gun, a lever
     * placed on stone beside each of its faces down, north, south, west, east in turn, and the actions stepped to on
     * those faces' buttons in its screen, the player standing on it and going back after Apply; the levers, off.
     */
    public static BlockPos[] levers(BlockPos pos, BlockEntity target, String... actions) {
        place(pos, "flight_control_redstone_proxy");
        use(pos, toolGun());
        // The tool gun used on the proxy and then on the target links the two.
        use(target.getBlockPos());
        BlockPos[] levers = new BlockPos[actions.length];
        for (int i = 0; i < actions.length; i++) {
            // Direction.values() runs down, up, north, south, west, east; skipping up puts lever 0
            // below and levers 1 to 4 on north, south, west and east, so more than five actions
            // run past the array.
            Direction face = Direction.values()[i == 0 ? 0 : i + 1];
            placeOnStone(levers[i] = pos.relative(face), new ItemStack(Items.LEVER));
        }
        // Saved so the player can be put back after openStandingOn moves it onto the proxy.
        Vec3 stood = host().player().position();
        Screen screen = openStandingOn(pos, FlightControlRedstoneProxyScreen.class);
        for (int i = 0; i < actions.length; i++) {
            // With one link, the down face's button is 8 widgets from the end, the east one 3.
            choose(screen, i == 0 ? 8 : 7 - i, action(1, (RedstoneControllable) target, actions[i]));
        }
        click(screen, "screen.create_flight_control.common.apply");
        host().player().setPos(stood);
        return levers;
    }

    /** The screen's button that many widgets from its end (Apply, Cancel are the last two), clicked on to show it. */
    public static void choose(Screen screen, int fromEnd, Component shown) {
        // Up to 60 clicks cycle the button through its choices; the label is checked before each
        // click, so a button that already shows it is not clicked.
        for (int i = 0; i < 60; i++) {
            AbstractWidget button = screen.children().get(screen.children().size() - fromEnd);
            if (button.getMessage().equals(shown)) {
                return;
            }
            screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
            screen.mouseReleased(button.getX() + 1, button.getY() + 1, 0);
        }
        // Reached only if 60 clicks never show the label.
        throw new AssertionError("no " + shown);
    }

    /** A proxy's action button label: the action of the linked block with the number in the screen's table. */
    public static Component action(int number, RedstoneControllable target, String action) {
        return Component.translatable("screen.create_flight_control.flight_control_redstone_proxy.action", number,
                target.getRedstoneActionDisplayName(action, 0));
    }

    /** A fresh flight control tool gun, as a player takes one. */
    public static ItemStack toolGun() {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "flight_control_tool_gun")));
    }

    /** The player uses what the main hand holds in the air. */
    public static InteractionResult useInAir() {
        Minecraft client = Minecraft.getInstance();
        return client.gameMode.useItem(client.player, InteractionHand.MAIN_HAND);
    }

    private static FlightHost host() {
        try {
            // The checked exception from shared() is wrapped so the helpers need no throws clause.
            return FlightHost.shared();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first visible child whose message text equals message; hidden widgets are skipped, and a
     * missing one fails with an AssertionError.
     */
    public static AbstractWidget widget(Screen screen, String message) {
        return screen.children().stream().filter(widget -> widget.visible
                && widget.getMessage().getString().equals(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + message));
    }

    /** Presses and lets go in the middle of the widget showing the message. */
    public static void click(Screen screen, String message) {
        AbstractWidget widget = widget(screen, message);
        // The widget's middle, so the click lands inside it whatever its size.
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Presses and lets go on the open menu's slot with the index, on the container screen drawn at scale 1. */
    public static void clickSlot(AbstractContainerScreen<?> screen, int index) {
        Slot slot = Minecraft.getInstance().player.containerMenu.slots.get(index);
        // Slot x and y are relative to the screen's left and top; +8 is the middle of a 16-pixel
        // slot.
        double x = screen.getGuiLeft() + slot.x + 8;
        double y = screen.getGuiTop() + slot.y + 8;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Clicks into the field showing the message, selects all, deletes it and types the text. */
    public static void type(Screen screen, String message, String text) {
        type(screen, widget(screen, message), text);
    }

    /** Clicks into the field, selects all, deletes it and types the text. */
    public static void type(Screen screen, AbstractWidget field, String text) {
        double x = field.getX() + field.getWidth() / 2.0;
        double y = field.getY() + field.getHeight() / 2.0;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        // GLFW codes: 65 with modifier 2 is Ctrl+A, which selects all, and 259 is Backspace, which
        // deletes the selection.
        screen.keyPressed(65, 0, 2);
        screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) {
            // Each character goes through charTyped, as typed text arrives one key at a time.
            screen.charTyped(c, 0);
        }
    }

    /**
     * As a player flies it: a small thruster 3 blocks out on each side of the body's centre of mass, at the device,
     * with a unit-less inertia of 10, and a computer the player switches on in its screen and links the device to with
     * the tool gun, going back to where it stood with an empty hand.
     */
    public static <T extends BlockEntity> T throughAComputer(T device) {
        Level level = device.getLevel();
        BlockPos pos = device.getBlockPos();
        ServerSubLevel body = (ServerSubLevel) Sable.HELPER.getContaining(level, pos);
        // Adds 10 at the device's block, with (1, 1, 1) as the last argument.
        body.getSelfMassTracker().addBlockMass(level, device.getBlockState(), pos, 10.0, new Vec3(1.0, 1.0, 1.0));
        Block thruster = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "small_smart_vector_thruster"));
        // Six thrusters 3 blocks from the device, one per direction, each facing along it.
        for (Direction facing : Direction.values()) {
            level.setBlock(pos.relative(facing, 3), thruster.defaultBlockState()
                    .setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
        // The computer sits 2 toward minus x, 2 down and 2 toward minus z of the device, placed
        // without a motor.
        BlockPos computer = pos.offset(-2, -2, -2);
        place(computer, "flight_control_computer");
        // Kept so the player can be put back after switchOnAndLink moves it onto the computer.
        Vec3 stood = host().player().position();
        switchOnAndLink(computer, pos);
        host().player().setPos(stood);
        return device;
    }

    /** The player switches the computer on in its screen and links the blocks to it with the tool gun. */
    public static void switchOnAndLink(BlockPos computer, BlockPos... linked) {
        Screen screen = openStandingOn(computer, FlightControlComputerScreen.class);
        // The working toggle shows off; clicking it switches the computer on, and Apply sends the
        // change.
        click(screen, "screen.create_flight_control.flight_control_computer.working.off");
        click(screen, "screen.create_flight_control.common.apply");
        // The tool gun used on the computer first and then on each block in turn links them to it.
        use(computer, toolGun());
        for (BlockPos pos : linked) {
            use(pos);
        }
        // Empties the hand so that later clicks do not use the tool gun again.
        hold(ItemStack.EMPTY);
    }

    /**
     * A mouse flight controller as a player sets one up at pos on a body, which weighs 10 more there: placed with a
     * creative motor under it and switched on in its screen, then linked by the tool gun to a computer set 2 east, 2
     * down and 2 north of it, which binds a red seat placed 2 south to it; the player stands by the seat, hand empty.
     */
    public static <T extends BlockEntity> T mouseFlight(BlockPos pos) {
        Level level = host().level();
        T controller = placePowered(pos, "mouse_flight_controller");
        ((ServerSubLevel) Sable.HELPER.getContaining(level, pos)).getSelfMassTracker().addBlockMass(level,
                controller.getBlockState(), pos, 10.0, new Vec3(0.1, 0.1, 0.1));
        BlockPos seat = pos.offset(0, 0, 2);
        // The seat goes 2 south, along plus z, on stone that placeOnStone sets below it.
        placeOnStone(seat, AllBlocks.SEATS.get(DyeColor.RED).asStack());
        Screen screen = openStandingOn(pos, MouseFlightControllerScreen.class);
        click(screen, "screen.create_flight_control.mouse_flight_controller.default.off");
        click(screen, "screen.create_flight_control.common.apply");
        // Offset (2, -2, -2) is 2 east, 2 down and 2 north of the controller.
        place(pos.offset(2, -2, -2), "flight_control_computer");
        // The tool gun used on the computer and then on the controller and the seat links both to
        // it.
        use(pos.offset(2, -2, -2), toolGun());
        use(pos);
        use(seat);
        hold(ItemStack.EMPTY);
        // Stands the player at the seat's middle in the world, within reach for sit.
        host().player().setPos(inWorld(seat));
        return controller;
    }

    /** The player sits on the seat and looks level at the yaw; the client's player. */
    public static LocalPlayer sit(BlockPos seat, float yaw) {
        LocalPlayer pilot = Minecraft.getInstance().player;
        // Using the seat mounts it; the yaw and pitch are set on the client afterwards.
        use(seat);
        pilot.setYRot(yaw);
        pilot.setXRot(0.0F);
        return pilot;
    }

    /** The player sneaks off what it rides. */
    public static void getOff() {
        LocalPlayer pilot = Minecraft.getInstance().player;
        pilot.setShiftKeyDown(true);
        // Two ticks with sneak held take the dismount to the server and bring it back to the
        // client.
        tick(2);
        pilot.setShiftKeyDown(false);
    }
}
