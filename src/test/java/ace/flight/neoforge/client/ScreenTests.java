package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.block.FlightControlComputerBlockEntity;
import ace.flight.block.SmartVectorThrusterBlock;
import ace.flight.host.FlightHost;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * What the screen tests share: the client beside the host's player, a player's clicks and typing on a screen, and a
 * device flying its body as a player's does.
 */
public final class ScreenTests {
    public static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {
    };

    private ScreenTests() {
    }

    /** The client's level, and the player as the client holds it. */
    public static Minecraft connect(Player player) {
        Minecraft client = Minecraft.getInstance();
        client.level = new ClientLevel(Level.OVERWORLD);
        client.player = new LocalPlayer(client.level, player.getUUID());
        return client;
    }

    /** No screen, level or player on the client any more. */
    public static void disconnect() {
        Minecraft client = Minecraft.getInstance();
        client.setScreen(null);
        client.player = null;
        client.level = null;
    }

    /** The client's level gets the block and its synced data, as a block update brings them. */
    public static void copyToClient(Level level, BlockPos pos) {
        ClientLevel client = Minecraft.getInstance().level;
        client.setBlock(pos, level.getBlockState(pos), 3);
        ((SmartBlockEntity) client.getBlockEntity(pos)).handleUpdateTag(
                level.getBlockEntity(pos).getUpdateTag(REGISTRIES), REGISTRIES);
    }

    /** The server's tick sends the open menu's data; the screen's tick takes it in. */
    public static <T extends Screen> T shown(Player player, Class<T> type) {
        player.containerMenu.broadcastChanges();
        Minecraft.getInstance().screen.tick();
        return type.cast(Minecraft.getInstance().screen);
    }

    public static AbstractWidget widget(Screen screen, String message) {
        return screen.children().stream().filter(widget -> widget.visible
                && widget.getMessage().getString().equals(message)).findFirst()
                .orElseThrow(() -> new AssertionError("no widget " + message));
    }

    /** Presses and lets go in the middle of the widget showing the message. */
    public static void click(Screen screen, String message) {
        AbstractWidget widget = widget(screen, message);
        double x = widget.getX() + widget.getWidth() / 2.0;
        double y = widget.getY() + widget.getHeight() / 2.0;
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
    }

    /** Clicks into the field showing the message, selects all, deletes it and types the text. */
    public static void type(Screen screen, String message, String text) {
        click(screen, message);
        screen.keyPressed(65, 0, 2);
        screen.keyPressed(259, 0, 0);
        for (char c : text.toCharArray()) {
            screen.charTyped(c, 0);
        }
    }

    /**
     * As a player flies it: the device linked to a working computer that drives a small thruster 3 blocks out on each
     * side of the body's centre of mass and pivot, both moved to the device, with a unit-less inertia of 10.
     */
    public static <T extends BlockEntity> T throughAComputer(T device) {
        Level level = device.getLevel();
        BlockPos pos = device.getBlockPos();
        ServerSubLevel body = (ServerSubLevel) Sable.HELPER.getContaining(level, pos);
        Vector3d center = new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        body.getSelfMassTracker().addBlockMass(level, device.getBlockState(), pos, 10.0, new Vec3(1.0, 1.0, 1.0));
        body.logicalPose().rotationPoint().set(center);
        body.logicalPose().position().set(center);
        Block thruster = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(FlightHost.MOD_ID,
                "small_smart_vector_thruster"));
        for (Direction facing : Direction.values()) {
            level.setBlock(pos.relative(facing, 3), thruster.defaultBlockState()
                    .setValue(SmartVectorThrusterBlock.FACING, facing), 3);
        }
        level.setBlock(pos.offset(-2, -2, -2), BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(
                FlightHost.MOD_ID, "flight_control_computer")).defaultBlockState(), 3);
        FlightControlComputerBlockEntity computer = (FlightControlComputerBlockEntity) level.getBlockEntity(
                pos.offset(-2, -2, -2));
        computer.setWorking(true);
        assertTrue(computer.linkController(pos));
        return device;
    }
}
