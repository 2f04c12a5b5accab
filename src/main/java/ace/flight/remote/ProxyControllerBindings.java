/*
 * Keeps one proxy's controller bindings and the hub block they read, saves both to NBT, and reads
 * channel strengths through a driver installed from outside for the whole process. Calling
 * signals() adds the instance to a static registry keyed by level and hub position. stop(),
 * linkHub, load and releaseWorld take it out again. wirelessInputs uses that registry to tell a
 * hub which wireless channels are being listened to. Every registry change holds the STARTED
 * monitor, and startedIn records the level the instance is registered under, or null.
 */
package ace.flight.remote;

import ace.flight.block.FlightControlRedstoneProxyBlockEntity;
import ace.flight.redstone.FaceAssignment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Links a redstone proxy's inputs to a game-controller hub of another mod: each binding maps one
 * controller channel to an action of a linked target. The loader installs the driver that reads the
 * hubs; without one no type is available.
 */
public final class ProxyControllerBindings {
    /**
     * The limit is checked by canReplace, and load applies it by keeping only the first 32 saved
     * entries.
     */
    public static final int MAX_BINDINGS = 32;
    /** The hub blocks by id: type 0 reads the advanced controller store, type 1 Fire Control. */
    private static final Map<ResourceLocation, Integer> HUB_BLOCKS = Map.of(
            ResourceLocation.fromNamespaceAndPath("drivebywire", "controller_hub"), 0,
            ResourceLocation.fromNamespaceAndPath("create_fire_control", "remote_controller_hub"), 1);
    /** Started bindings by level and hub; weak keys, so an unloaded level drops its entry. */
    private static final Map<Level, Map<BlockPos, Set<ProxyControllerBindings>>> STARTED = new WeakHashMap<>();
    /**
     * It is volatile, so an install from another thread is seen by later reads. Readers copy it
     * into a local once, so the null check and the call use the same driver.
     */
    @Nullable
    private static volatile Driver driver;

    /**
     * Supplies the level that signals() reads in, and is marked changed when the hub link changes.
     */
    private final BlockEntity owner;
    /** The owner's check that an assignment names an action of one of its targets. */
    private final Predicate<FaceAssignment> validTarget;
    /**
     * Always an immutable list from List.copyOf or List.of; it is replaced whole and never edited
     * in place.
     */
    private List<Binding> bindings = List.of();
    /**
     * Set to -1 whenever load finds no hub; otherwise it is the 0 or 1 given to linkHub, and
     * connectedTypes shifts 1 by it.
     */
    private int hubType = -1;
    @Nullable
    private BlockPos hub;
    /**
     * The level under which this instance sits in STARTED, or null when it is not registered;
     * stop() uses it to find the entry to remove.
     */
    @Nullable
    private Level startedIn;

    /** One controller channel driving an action of a linked target. */
    public record Binding(String channel, FaceAssignment assignment) {
    }

    public ProxyControllerBindings(BlockEntity owner, Predicate<FaceAssignment> validTarget) {
        this.owner = owner;
        this.validTarget = validTarget;
    }

    public static void install(Driver installed) {
        driver = installed;
    }

    /** Bit 1 for hub type 0 (advanced controllers), bit 2 for type 1 (Fire Control). */
    public static int availableTypes() {
        Driver current = driver;
        // types() is the bit mask described above, for example 3 when both hub kinds can be read.
        // A missing or unavailable driver reports 0, which makes signals() return nothing.
        return current == null || !current.available() ? 0 : current.types();
    }

    /** 0 or 1 for a hub block, -1 otherwise. */
    public static int hubType(Level level, BlockPos pos) {
        // The block is looked up by its registry id, so any block not in HUB_BLOCKS, including
        // air, gives -1.
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());
        return id == null ? -1 : HUB_BLOCKS.getOrDefault(id, -1);
    }

    /** The bindings a block entity carries, or null. */
    @Nullable
    public static ProxyControllerBindings of(@Nullable BlockEntity blockEntity) {
        // Only the proxy block entity carries bindings; any other block entity, or null, gives
        // null.
        return blockEntity instanceof FlightControlRedstoneProxyBlockEntity proxy ? proxy.controllerBindings() : null;
    }

    /** Drops the started bindings of an unloading level. */
    public static void releaseWorld(Level level) {
        synchronized (STARTED) {
            Map<BlockPos, Set<ProxyControllerBindings>> byHub = STARTED.remove(level);
            if (byHub != null) {
                // Clearing startedIn lets a later signals() call register again, because start()
                // skips registration whenever startedIn already equals the level.
                byHub.values().forEach(started -> started.forEach(bindings -> bindings.startedIn = null));
            }
        }
    }

    /** The wireless channels that started bindings on this hub listen to: the inputs the hub may offer. */
    public static Set<String> wirelessInputs(Level level, BlockPos hub) {
        Set<String> channels = new HashSet<>();
        synchronized (STARTED) {
            Map<BlockPos, Set<ProxyControllerBindings>> byHub = STARTED.get(level);
            // A level or hub with no entry counts as having no started bindings, so the result is
            // empty.
            for (ProxyControllerBindings bindings : byHub == null ? Set.<ProxyControllerBindings>of()
                    : byHub.getOrDefault(hub, Set.of())) {
                for (Binding binding : bindings.bindings) {
                    // Only the names wireless_1 to wireless_16 count; gamepad keys are skipped.
                    if (RemoteInput.wirelessKey(binding.channel())) {
                        channels.add(binding.channel());
                    }
                }
            }
        }
        // The names collected under the lock are returned as an unmodifiable copy.
        return Set.copyOf(channels);
    }

    public List<Binding> bindings() {
        return bindings;
    }

    /** The bit of the linked hub's type, 0 with no hub. */
    public int connectedTypes() {
        // For example, a type 1 hub gives 1 << 1 = 2, which matches bit 2 of availableTypes().
        return hub == null ? 0 : 1 << hubType;
    }

    /**
     * True when the list may replace the bindings: at most MAX_BINDINGS, each on a known channel
     * named once, each assignment empty or naming an action of a linked target.
     */
    public boolean canReplace(@Nullable List<Binding> replacement) {
        // A null list, or one with 33 or more entries, fails before any entry is examined.
        if (replacement == null || replacement.size() > MAX_BINDINGS) {
            return false;
        }
        Set<String> channels = new HashSet<>();
        for (Binding binding : replacement) {
            // Set.add returns false for a channel already seen, so a duplicate fails. An empty
            // assignment skips the target check, because && binds before ||.
            if (binding == null || binding.assignment() == null || !RemoteInput.known(binding.channel())
                    || !channels.add(binding.channel())
                    || binding.assignment().hasAssignment() && !validTarget.test(binding.assignment())) {
                return false;
            }
        }
        return true;
    }

    public void replace(List<Binding> replacement) {
        // This method checks nothing itself; only canReplace applies the rules. List.copyOf stores
        // an immutable copy and throws on null entries.
        bindings = List.copyOf(replacement);
    }

    public void linkHub(int type, BlockPos pos) {
        // This call must come before hub changes. stop() finds the registry entry under the
        // current hub, so changing hub first would leave a registration behind under the old
        // position.
        stop();
        hubType = type;
        hub = pos.immutable();
        // Marks the owner dirty so the new hub is saved; the bindings are kept unchanged.
        owner.setChanged();
    }

    /** Stops listening to the hub until the next read; the hub and bindings are kept. */
    public void stop() {
        synchronized (STARTED) {
            // When the instance is not registered, startedIn is null and both lookups give null
            // without touching the registry.
            Map<BlockPos, Set<ProxyControllerBindings>> byHub = startedIn == null ? null : STARTED.get(startedIn);
            Set<ProxyControllerBindings> started = byHub == null ? null : byHub.get(hub);
            // A hub set that becomes empty is removed, so the registry keeps no empty entries.
            if (started != null && started.remove(this) && started.isEmpty()) {
                byHub.remove(hub);
            }
            startedIn = null;
        }
    }

    /**
     * The hub's channel strengths (0..15) in the owner's level; reading starts the bindings on the
     * hub. Empty with no hub, on the client, or while the hub's type is not available.
     */
    public Map<String, Integer> signals() {
        Level level = owner.getLevel();
        Driver current = driver;
        // Each condition returns an empty map. For example, availableTypes 1 with a type 1 hub
        // gives 1 & 2 = 0, so nothing is read.
        if (hub == null || level == null || level.isClientSide || current == null
                || (availableTypes() & connectedTypes()) == 0) {
            return Map.of();
        }
        // Registration comes before the read, so wirelessInputs reports this instance's channels
        // from its first read on.
        start(level);
        Map<String, Integer> strengths = new HashMap<>();
        // The driver returns an untyped map. Only String keys with Number values are kept; other
        // entries are dropped without notice. Strengths are clamped, so 20 becomes 15 and -3
        // becomes 0.
        current.signals(level, hub).forEach((channel, power) -> {
            if (channel instanceof String name && power instanceof Number number) {
                strengths.put(name, Math.clamp(number.intValue(), 0, 15));
            }
        });
        return strengths;
    }

    private void start(Level level) {
        synchronized (STARTED) {
            // This is an identity comparison. A repeat read in the same level does nothing, while
            // a read in another level first unregisters from the old one. stop() takes the same
            // monitor again, which Java allows for the thread that already holds it.
            if (startedIn != level) {
                stop();
                // Registration uses the current hub; linkHub and load change the hub only after
                // calling stop().
                STARTED.computeIfAbsent(level, ignored -> new HashMap<>())
                        .computeIfAbsent(hub, ignored -> new HashSet<>()).add(this);
                startedIn = level;
            }
        }
    }

    public void save(CompoundTag tag) {
        CompoundTag saved = new CompoundTag();
        // With no hub, neither HubType nor Hub is written, so load reads back no hub.
        if (hub != null) {
            saved.putInt("HubType", hubType);
            saved.putIntArray("Hub", new int[] { hub.getX(), hub.getY(), hub.getZ() });
        }
        ListTag list = new ListTag();
        for (Binding binding : bindings) {
            // The channel is stored in the same compound as the assignment's own fields.
            CompoundTag entry = FlightControlRedstoneProxyBlockEntity.saveAssignment(binding.assignment());
            entry.putString("Channel", binding.channel());
            list.add(entry);
        }
        saved.put("Bindings", list);
        tag.put("ControllerBindings", saved);
    }

    public void load(CompoundTag tag) {
        // Unregisters first, because the hub read below may differ from the one registered.
        stop();
        CompoundTag saved = tag.getCompound("ControllerBindings");
        int[] pos = saved.getIntArray("Hub");
        // A missing compound or Hub array, or an array of any length other than 3, means no hub.
        hub = pos.length == 3 ? new BlockPos(pos[0], pos[1], pos[2]) : null;
        hubType = hub == null ? -1 : saved.getInt("HubType");
        ListTag list = saved.getList("Bindings", Tag.TAG_COMPOUND);
        // Entries beyond MAX_BINDINGS are dropped, so 40 saved entries load as 32. Channels are
        // not checked against RemoteInput here.
        Binding[] loaded = new Binding[Math.min(list.size(), MAX_BINDINGS)];
        for (int i = 0; i < loaded.length; i++) {
            CompoundTag entry = list.getCompound(i);
            loaded[i] = new Binding(entry.getString("Channel"),
                    FlightControlRedstoneProxyBlockEntity.loadAssignment(entry));
        }
        bindings = List.of(loaded);
    }

    /**
     * available() gates every read, types() is the bit mask that availableTypes passes on, and
     * signals() returns raw channel-to-strength entries that the instance method filters and
     * clamps.
     */
    public interface Driver {
        boolean available();

        int types();

        Map<?, ?> signals(Level level, BlockPos hub);
    }
}
