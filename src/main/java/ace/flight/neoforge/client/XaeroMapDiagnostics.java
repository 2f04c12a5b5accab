/*
 * Defines two JFR events and helpers that create them only while a recording has enabled them.
 * begin returns a started Process event, or null when it is disabled; XaeroBiomeLookup scopes add
 * lookup counts to it and end and commit it on close. invalidated builds and commits an
 * Invalidation event in a single call.
 */
package ace.flight.neoforge.client;

import jdk.jfr.Category;
import jdk.jfr.Enabled;
import jdk.jfr.Event;
import jdk.jfr.EventType;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.StackTrace;

/**
 * Opt-in JFR events for the Xaero map path. Events are disabled unless a recording enables them.
 * Lookup counts are aggregated per process rather than recorded per individual biome lookup.
 */
public final class XaeroMapDiagnostics {
    /**
     * Event types are looked up once, and the enabled check on each call keeps the disabled path
     * free of allocation.
     */
    private static final EventType PROCESS = EventType.getEventType(Process.class);
    private static final EventType INVALIDATION = EventType.getEventType(Invalidation.class);

    private XaeroMapDiagnostics() {
    }

    static Process begin() {
        if (!PROCESS.isEnabled()) {
            return null;
        }
        Process event = new Process();
        event.begin();
        return event;
    }

    public static void invalidated(int tileChunkX, int tileChunkZ) {
        if (!INVALIDATION.isEnabled()) {
            return;
        }
        Invalidation event = new Invalidation();
        event.tileChunkX = tileChunkX;
        event.tileChunkZ = tileChunkZ;
        event.commit();
    }

    @Name("ace.flight.XaeroMapProcess")
    @Label("Xaero map render process")
    @Category({"Create Flight Control", "Map diagnostics"})
    @Enabled(false)
    @StackTrace(false)
    public static final class Process extends Event {
        // Each scoped lookup adds one here and exactly one to resolutions or hits, so lookups
        // equals resolutions plus hits.
        @Label("Biome lookup requests")
        public long lookups;

        @Label("Registry resolutions")
        public long resolutions;

        @Label("Cache hits")
        public long hits;
    }

    @Name("ace.flight.XaeroBufferInvalidation")
    @Label("Xaero buffer became dirty")
    @Category({"Create Flight Control", "Map diagnostics"})
    @Enabled(false)
    @StackTrace(true)
    public static final class Invalidation extends Event {
        @Label("Native tile chunk X")
        public int tileChunkX;

        @Label("Native tile chunk Z")
        public int tileChunkZ;
    }
}
