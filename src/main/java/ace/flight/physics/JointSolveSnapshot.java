/*
 * Per-thread debug recorder that can be nested. begin() makes a new snapshot current, put() from
 * any code on that thread writes into it, and close() brings back whatever snapshot was current
 * before. Snapshots must be closed in the reverse order of begin() calls.
 */
package ace.flight.physics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug capture of one joint flap/thrust solve. While a snapshot is open on this thread, put()
 * records named values into it; otherwise put() does nothing.
 */
public final class JointSolveSnapshot implements AutoCloseable {
    private static final ThreadLocal<JointSolveSnapshot> CURRENT = new ThreadLocal<>();

    /**
     * Read before the constructor makes this snapshot current, so close can restore the enclosing
     * one.
     */
    private final JointSolveSnapshot previous = CURRENT.get();
    private final Map<String, Object> values = new LinkedHashMap<>();

    private JointSolveSnapshot() {
        CURRENT.set(this);
    }

    public static JointSolveSnapshot begin() {
        return new JointSolveSnapshot();
    }

    public static boolean active() {
        return CURRENT.get() != null;
    }

    /**
     * A repeated key keeps the latest value.
     */
    public static void put(String key, Object value) {
        JointSolveSnapshot snapshot = CURRENT.get();
        if (snapshot != null) snapshot.values.put(key, value);
    }

    public Map<String, Object> values() {
        // Returns a copy in insertion order, so later puts do not show through in a map that was
        // already handed out.
        return Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    @Override
    public void close() {
        // The outermost close removes the entry instead of storing null, so the thread keeps no
        // value.
        if (previous == null) CURRENT.remove(); else CURRENT.set(previous);
    }
}
