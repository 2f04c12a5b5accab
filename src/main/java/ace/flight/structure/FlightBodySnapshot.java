/*
 * Keeps one sampled world position per sub-level in a static map with weak keys and synchronized
 * access. Any code holding the sub-level can look up its latest published position, and publishing
 * null withdraws it.
 */
package ace.flight.structure;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The latest sampled state of an assembled flight body, kept per sub-level. While a snapshot is
 * published for a sub-level, its world position stands in for the sub-level's own pose.
 */
public final class FlightBodySnapshot {
    // Weak keys, so a removed sub-level does not stay reachable through its last snapshot.
    private static final Map<Object, FlightBodySnapshot> CURRENT = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The position is copied on the way in and out, so neither the publisher nor a reader can
     * change a published snapshot.
     */
    private final Vector3d positionWorld;

    public FlightBodySnapshot(Vector3dc positionWorld) {
        this.positionWorld = new Vector3d(positionWorld);
    }

    /** The snapshot published for this sub-level, or null. */
    public static FlightBodySnapshot current(Object subLevel) {
        // A null sub-level returns null without touching the map.
        return subLevel == null ? null : CURRENT.get(subLevel);
    }

    /** Publishes the snapshot for the sub-level; null withdraws it. */
    public static void publish(Object subLevel, FlightBodySnapshot snapshot) {
        if (snapshot == null) {
            CURRENT.remove(subLevel);
        } else {
            CURRENT.put(subLevel, snapshot);
        }
    }

    /** A copy, so callers may change it. */
    public Vector3d positionWorld() {
        return new Vector3d(positionWorld);
    }
}
