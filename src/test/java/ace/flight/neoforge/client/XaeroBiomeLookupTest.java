/*
 * Exercises XaeroBiomeLookup, whose static get answers biome lookups from a cache only while a
 * Scope from open() is held. A CountingRegistry records every key that reaches the registry, so
 * the test can tell cached answers from real reads. Inside the try-with-resources both found
 * biomes and misses are kept, up to a cap. Once the scope closes, every call reads the registry
 * again.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

import org.junit.jupiter.api.Test;

/** The bounded biome cache the Xaero hooks route the map's lookups through. */
class XaeroBiomeLookupTest {
    private static final ResourceKey<Registry<Biome>> BIOMES =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome"));

    static final class CountingRegistry extends Registry<Biome> {
        /**
         * Every key passed to get, in call order, including keys the registry holds no biome for.
         */
        final List<ResourceKey<Biome>> reads = new ArrayList<>();

        CountingRegistry() {
            super(BIOMES);
        }

        @Override
        public Biome get(ResourceKey<Biome> key) {
            reads.add(key);
            // Returns the registry's own answer, which is null for a key never registered, so
            // misses count as reads just like hits.
            return super.get(key);
        }
    }

    private static ResourceKey<Biome> key(String path) {
        return ResourceKey.create(BIOMES, ResourceLocation.withDefaultNamespace(path));
    }

    @Test
    void aRenderPassReadsEachBiomeOnceUpToTheCapAndNoneIsKeptAfterIt() {
        CountingRegistry registry = new CountingRegistry();
        Biome plains = Registry.register(registry, ResourceLocation.withDefaultNamespace("plains"), new Biome());
        ResourceKey<Biome> plainsKey = key("plains");
        ResourceKey<Biome> missing = key("missing");
        try (XaeroBiomeLookup.Scope pass = XaeroBiomeLookup.open()) {
            assertSame(plains, XaeroBiomeLookup.get(registry, plainsKey));
            assertSame(plains, XaeroBiomeLookup.get(registry, plainsKey));
            assertNull(XaeroBiomeLookup.get(registry, missing));
            assertNull(XaeroBiomeLookup.get(registry, missing));
            assertEquals(2, registry.reads.size(), "hits and cached misses skip the registry");

            // 256 entries at most: past the cap results still come back but are read every time.
            List<ResourceKey<Biome>> keys = new ArrayList<>();
            // plains and missing already fill two slots, so b0 to b253 reach the 256 cap, and b254
            // to b299 are read but not stored.
            for (int i = 0; i < 300; i++) keys.add(key("b" + i));
            keys.forEach(each -> XaeroBiomeLookup.get(registry, each));
            registry.reads.clear();
            // b0 went in before the cap, so this lookup is a hit and adds no read; b299 never
            // entered, so both of its lookups read the registry.
            XaeroBiomeLookup.get(registry, keys.getFirst());
            XaeroBiomeLookup.get(registry, keys.getLast());
            XaeroBiomeLookup.get(registry, keys.getLast());
            assertEquals(List.of(keys.getLast(), keys.getLast()), registry.reads);
        }
        // Leaving the try block closed the scope, so even plains, cached before, must now be read
        // on each call.
        registry.reads.clear();
        XaeroBiomeLookup.get(registry, plainsKey);
        XaeroBiomeLookup.get(registry, plainsKey);
        assertEquals(2, registry.reads.size(), "outside a pass every lookup reads the registry");
    }
}
