// Stand-in for the host's enum dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason (Sable): why a sub-level
// left its container.
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    REMOVED
}
