/*
 * Stores the device's settings as strings under fixed keys. valid screens every write, from apply
 * as well as from loading. span, braking and armed parse them for ArresterWires, while the menu
 * reads snapshot and getRevision and writes through apply. lastSeen and caught are runtime wire
 * state and are never saved.
 */
package ace.flight.neoforge.arrester;

import ace.flight.platform.PlatformHooks;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * An arrester wire device and its settings: the wire's span in blocks, the braking deceleration
 * it may give a caught craft (m/s²), and whether it is armed. Each accepted change moves the
 * revision on, so edits made against an older state can be told apart.
 */
public class ArresterDeviceBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * These keys serve both as setting names and as NBT tag names.
     */
    static final String SPAN = "span";
    static final String BRAKING = "braking";
    static final String ARMED = "armed";

    /**
     * The defaults 8, 12 and true all pass valid. The LinkedHashMap keeps save order fixed.
     */
    private final Map<String, String> settings = new LinkedHashMap<>(Map.of(SPAN, "8", BRAKING, "12", ARMED, "true"));
    /**
     * Starts at 0 and rises only through apply; loading restores the saved value.
     */
    private long revision;
    /** The wire's state between ticks (ArresterWires): each body's last centre of mass, and the body it holds. */
    final Map<ServerSubLevel, Vector3d> lastSeen = new WeakHashMap<>();
    @Nullable
    ServerSubLevel caught;

    public ArresterDeviceBlockEntity(BlockPos pos, BlockState state) {
        super(PlatformHooks.ARRESTER_DEVICE_BE_TYPE, pos, state);
    }

    public long getRevision() {
        return revision;
    }

    /**
     * An immutable copy, so callers cannot change settings through it.
     */
    public Map<String, String> snapshot() {
        return Map.copyOf(settings);
    }

    int span() {
        // Cannot fail, because only values that passed valid are ever stored.
        return Integer.parseInt(settings.get(SPAN));
    }

    int braking() {
        return Integer.parseInt(settings.get(BRAKING));
    }

    boolean armed() {
        return Boolean.parseBoolean(settings.get(ARMED));
    }

    /** Applies all values or none: every key must be a setting and every value valid for it. */
    public boolean apply(Map<String, String> values) {
        // Everything is validated before anything is written, so a map with one bad entry changes
        // nothing. An empty map returns true and changes nothing.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (!valid(entry.getKey(), entry.getValue())) {
                return false;
            }
        }
        // The revision moves only when some value differs. At revision 3, applying span=8 while
        // span is 8 keeps 3; applying span=10 gives 4.
        if (!settings.entrySet().containsAll(values.entrySet())) {
            settings.putAll(values);
            revision++;
            setChanged();
        }
        return true;
    }

    /** Whether the device takes the value for the setting. */
    public static boolean valid(String key, String value) {
        // Unknown keys are refused. armed accepts only the exact lowercase words.
        return switch (key) {
            case SPAN -> intIn(value, 2, 32);
            case BRAKING -> intIn(value, 1, 50);
            case ARMED -> value.equals("true") || value.equals("false");
            default -> false;
        };
    }

    private static boolean intIn(String value, int min, int max) {
        try {
            int parsed = Integer.parseInt(value);
            return parsed >= min && parsed <= max;
        } catch (NumberFormatException notANumber) {
            return false;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Each setting is written as a string tag under its own key.
        settings.forEach(tag::putString);
        tag.putLong("Revision", revision);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only known keys are read. A missing or invalid tag keeps the current value, which is the
        // default on a fresh entity.
        for (String key : settings.keySet()) {
            if (tag.contains(key) && valid(key, tag.getString(key))) {
                settings.put(key, tag.getString(key));
            }
        }
        // A tag without Revision yields 0.
        revision = tag.getLong("Revision");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.create_flight_control.arrester_device");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu works directly on this block entity.
        return new DeviceMenu(containerId, inventory, this);
    }
}
