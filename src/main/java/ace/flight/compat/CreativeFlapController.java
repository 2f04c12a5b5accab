/*
 * Stores a creative computer's bound flap positions and its decorative setting, persists both to a
 * tag, and syncs changes through its owner block entity. bind and config mark the owner changed
 * and send data only when something actually changed. The static decorative check is the entry
 * point for a flap. It follows the flap's linked computer position to a loaded Host, then asks
 * that host's controller whether the config is decorative and the flap is bound.
 */
package ace.flight.compat;

import ace.flight.api.IFCCFlapBearing;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * A creative flight computer's decorative flaps: the flap bearings the tool gun links to it. The
 * computer makes the body's forces itself, so while the config says decorative, the bound flaps'
 * own aerodynamics are swapped for the decorative (force-free) variant.
 */
public final class CreativeFlapController {
    /** The block entity that holds a controller. */
    public interface Host {
        CreativeFlapController getDecorativeFlaps();
    }

    /** decorative: bound flaps make no force of their own. */
    public record Config(boolean decorative) {
        public static final Config DEFAULT = new Config(true);
    }

    private final BlockEntity owner;
    // Bound flaps as offsets from the computer, so they stay right when the body moves.
    private final Set<BlockPos> flapOffsets = new LinkedHashSet<>();
    private Config config = Config.DEFAULT;

    public CreativeFlapController(BlockEntity owner) {
        this.owner = owner;
    }

    public Config config() {
        return config;
    }

    public void config(Config config) {
        // An equal record is a no-op, so setting the same config again causes no save and no sync.
        if (config.equals(this.config)) return;
        this.config = config;
        changed();
    }

    public boolean bind(BlockPos flapPos) {
        // Binding the same flap twice adds nothing and returns false. Example: with the owner at
        // (10,64,10), a flap at (12,64,9) is stored as (2,0,-1).
        boolean added = flapOffsets.add(flapPos.subtract(owner.getBlockPos()));
        if (added) changed();
        return added;
    }

    public boolean isBound(BlockPos flapPos) {
        // The offset is taken against the owner's position at call time, not its position when the
        // flap was bound.
        return flapOffsets.contains(flapPos.subtract(owner.getBlockPos()));
    }

    /** Every change is saved and sent to clients, as the owner does after its own setters. */
    private void changed() {
        owner.setChanged();
        // Only SmartBlockEntity owners are synced to clients; any other owner is only marked
        // changed.
        if (owner instanceof SmartBlockEntity smart) smart.sendData();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("decorative", config.decorative());
        // Flattened as x, y, z triples in set order, so two flaps make an array of six ints.
        int[] offsets = new int[flapOffsets.size() * 3];
        int i = 0;
        for (BlockPos offset : flapOffsets) {
            offsets[i++] = offset.getX();
            offsets[i++] = offset.getY();
            offsets[i++] = offset.getZ();
        }
        tag.putIntArray("flaps", offsets);
        return tag;
    }

    /** A tag without settings restores the default config. */
    public void load(CompoundTag tag) {
        config = tag.contains("decorative") ? new Config(tag.getBoolean("decorative")) : Config.DEFAULT;
        flapOffsets.clear();
        int[] offsets = tag.getIntArray("flaps");
        // The i + 2 < length test reads whole triples only, so a trailing partial triple is
        // ignored; a missing array reads as empty.
        for (int i = 0; i + 2 < offsets.length; i += 3) {
            flapOffsets.add(new BlockPos(offsets[i], offsets[i + 1], offsets[i + 2]));
        }
    }

    /**
     * True when the flap is linked to a creative computer that binds it and whose config is
     * decorative. Never loads a chunk; a flap not yet in a level is not decorative.
     */
    public static boolean decorative(BlockEntity flap) {
        Level level = flap.getLevel();
        if (level == null || !(flap instanceof IFCCFlapBearing bearing)) return false;
        BlockPos owner = bearing.getFCCFlapBearingLinkedComputerPos();
        // The chunk is checked before the block entity is fetched, so a computer in an unloaded
        // chunk makes the flap non-decorative.
        if (owner == null || !level.hasChunkAt(owner)
                || !(level.getBlockEntity(owner) instanceof Host host)) {
            return false;
        }
        CreativeFlapController controller = host.getDecorativeFlaps();
        // Both conditions are required: a bound flap under a non-decorative config keeps its own
        // aerodynamics.
        return controller.config().decorative() && controller.isBound(flap.getBlockPos());
    }
}
