package ace.flight.remote;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Links a block's proxy inputs to a game-controller hub of another mod. The loader installs the
 * driver that reads the hubs; without one no type is available.
 */
public final class ProxyControllerBindings {
    @Nullable
    private static volatile Driver driver;

    private int hubType = -1;
    @Nullable
    private BlockPos hub;

    public static void install(Driver installed) {
        driver = installed;
    }

    /** Bit 1 for hub type 0 (advanced controllers), bit 2 for type 1 (Fire Control). */
    public static int availableTypes() {
        Driver current = driver;
        return current == null || !current.available() ? 0 : current.types();
    }

    /** 0 or 1 for a hub block, -1 otherwise; the hub blocks come with the remote-control feature. */
    public static int hubType(Level level, BlockPos pos) {
        return -1;
    }

    /** The bindings a block entity carries, or null; the proxy blocks come with the remote-control feature. */
    @Nullable
    public static ProxyControllerBindings of(@Nullable BlockEntity blockEntity) {
        return null;
    }

    /** Drops what is kept for an unloading level; nothing is kept before the remote-control feature. */
    public static void releaseWorld(Level level) {
    }

    /** Wireless channel names bound to the hub; none before the remote-control feature. */
    public static Set<String> wirelessInputs(Level level, BlockPos hub) {
        return Set.of();
    }

    public void linkHub(int type, BlockPos pos) {
        hubType = type;
        hub = pos.immutable();
    }

    public void stop() {
        hubType = -1;
        hub = null;
    }

    public interface Driver {
        boolean available();

        int types();

        Map<?, ?> signals(Level level, BlockPos hub);
    }
}
