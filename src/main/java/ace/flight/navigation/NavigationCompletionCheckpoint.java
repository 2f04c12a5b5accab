/*
 * Stores and restores a completion marker so a reloaded terminal can tell whether its current
 * profile version already finished. toTag and fromTag use the same four keys. matches compares the
 * stored fingerprint with a slot's fingerprint and requires the slot's definition to be valid.
 */
package ace.flight.navigation;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * Remembers, across a save and load, that the profile with this fingerprint completed (or reached
 * its final hold) and how its route ends, so the terminal can restore that state instead of
 * flying the route again.
 */
public record NavigationCompletionCheckpoint(NavigationProfileFingerprint fingerprint,
        NavigationProfileDefinition.EndBehavior endBehavior) {
    public NavigationCompletionCheckpoint {
        // Both parts are required, so a checkpoint built without one fails here rather than when
        // it is saved.
        Objects.requireNonNull(fingerprint, "fingerprint");
        Objects.requireNonNull(endBehavior, "endBehavior");
    }

    /** Null for an empty tag or one that does not hold a whole checkpoint. */
    @Nullable
    public static NavigationCompletionCheckpoint fromTag(CompoundTag tag) {
        // All four keys must be present. A partial tag, such as one saved without endBehavior,
        // gives null instead of a checkpoint with defaults.
        if (!tag.hasUUID("documentId") || !tag.contains("revision") || !tag.contains("hash")
                || !tag.contains("endBehavior")) {
            return null;
        }
        try {
            // EndBehavior.valueOf throws IllegalArgumentException for an unknown name. The catch
            // turns that, and any IllegalArgumentException raised while building, into null.
            return new NavigationCompletionCheckpoint(
                    new NavigationProfileFingerprint(tag.getUUID("documentId"), tag.getLong("revision"),
                            tag.getString("hash")),
                    NavigationProfileDefinition.EndBehavior.valueOf(tag.getString("endBehavior")));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Written under the same keys that fromTag reads, so toTag followed by fromTag restores an
        // equal checkpoint.
        tag.putUUID("documentId", fingerprint.documentId());
        tag.putLong("revision", fingerprint.definitionRevision());
        tag.putString("hash", fingerprint.canonicalHash());
        tag.putString("endBehavior", endBehavior.name());
        return tag;
    }

    /** The slot holds a valid definition of exactly this profile version. */
    public boolean matches(NavigationProfileSlotSnapshot slot) {
        // An equal fingerprint alone is not enough: a slot whose definition is invalid never
        // matches.
        return slot.hasValidDefinition() && slot.fingerprint().filter(fingerprint::equals).isPresent();
    }
}
