/*
 * Optimistic versioned settings: a caller passes the revision it last saw. A match applies the
 * value and increments the revision, and a mismatch refuses the write. With the revision at 3, two
 * writes that both expect 3 go like this: the first applies and moves the revision to 4, and the
 * second is refused. write and read keep all four fields, so the revision survives saving.
 */
package ace.flight.block;

import net.minecraft.nbt.CompoundTag;

/**
 * A flight computer's AFN broadcast settings. Every accepted write advances the config revision,
 * and a write made against another revision than the current one is refused.
 */
final class FccAfnSettings {
    boolean enabled;
    boolean pose;
    boolean infiniteRange;
    long revision;

    boolean applyEnabled(long expectedRevision, boolean value) {
        if (expectedRevision != revision) return false;
        enabled = value;
        revision++;
        return true;
    }

    boolean applyPose(long expectedRevision, boolean value) {
        if (expectedRevision != revision) return false;
        pose = value;
        revision++;
        return true;
    }

    boolean applyInfiniteRange(long expectedRevision, boolean value) {
        if (expectedRevision != revision) return false;
        infiniteRange = value;
        revision++;
        return true;
    }

    void write(CompoundTag tag) {
        tag.putBoolean("AfnEnabled", enabled);
        tag.putBoolean("AfnPose", pose);
        tag.putBoolean("AfnInfiniteRange", infiniteRange);
        tag.putLong("AfnRevision", revision);
    }

    void read(CompoundTag tag) {
        enabled = tag.getBoolean("AfnEnabled");
        pose = tag.getBoolean("AfnPose");
        infiniteRange = tag.getBoolean("AfnInfiniteRange");
        // Missing keys read as false and 0.
        revision = tag.getLong("AfnRevision");
    }
}
