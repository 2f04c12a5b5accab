/*
 * Memoizes registry.get results per thread inside nested scopes. open pushes a new Scope onto a
 * ThreadLocal, linked to the scope it replaces, and the static get routes through the current
 * scope or straight to the registry when no scope is open. Each scope binds to the first registry
 * it sees and answers other registries directly, caching absent results through a sentinel. close
 * restores the previous scope and commits its diagnostics event, so scopes must be closed in the
 * reverse order they were opened, for example with try-with-resources.
 */
package ace.flight.neoforge.client;

import java.util.IdentityHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

import org.jetbrains.annotations.Nullable;

/**
 * Caches registry lookups by key, including missing results, for the active scope on the current
 * thread. Falls back to the registry directly if a different registry object is used or the
 * entry cap is reached.
 */
public final class XaeroBiomeLookup {
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();
    /**
     * IdentityHashMap.get returns null both for an absent key and for a stored null, so a missing
     * registry entry is stored as this sentinel instead.
     */
    private static final Object MISSING = new Object();
    static final int MAX_ENTRIES = 256;

    private XaeroBiomeLookup() {
    }

    public static Scope open() {
        Scope scope = new Scope(ACTIVE.get());
        ACTIVE.set(scope);
        return scope;
    }

    @Nullable
    public static <T> T get(Registry<T> registry, ResourceKey<T> key) {
        Scope scope = ACTIVE.get();
        if (scope == null) {
            return registry.get(key);
        }
        return scope.get(registry, key);
    }

    public static final class Scope implements AutoCloseable {
        private final Scope previous;
        private final XaeroMapDiagnostics.Process event;
        private Registry<?> registry;
        /**
         * Keys are compared by reference, so only the same ResourceKey instance hits; an equal but
         * distinct key instance is resolved again.
         */
        private IdentityHashMap<ResourceKey<?>, Object> entries;
        private boolean closed;

        private Scope(Scope previous) {
            this.previous = previous;
            this.event = XaeroMapDiagnostics.begin();
        }

        @Nullable
        private <T> T get(Registry<T> source, ResourceKey<T> key) {
            if (event != null) {
                event.lookups++;
            }
            // The scope binds to the first registry passed to it, and later lookups against any
            // other registry object bypass the cache.
            if (registry == null) {
                registry = source;
                entries = new IdentityHashMap<>();
            }
            if (registry != source) {
                if (event != null) {
                    event.resolutions++;
                }
                return source.get(key);
            }
            Object cached = entries.get(key);
            if (cached != null) {
                if (event != null) {
                    event.hits++;
                }
                return cached == MISSING ? null : (T) cached;
            }

            if (event != null) {
                event.resolutions++;
            }
            T value = source.get(key);
            // Once 256 keys are stored, new keys are resolved on every call without being cached,
            // while keys already stored still hit.
            if (entries.size() < MAX_ENTRIES) {
                entries.put(key, value == null ? MISSING : value);
            }
            return value;
        }

        @Override
        public void close() {
            // A second close returns early, so it cannot restore the previous scope again or
            // commit the event twice.
            if (closed) {
                return;
            }
            closed = true;
            registry = null;
            entries = null;
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
            if (event != null) {
                event.end();
                event.commit();
            }
        }
    }
}
