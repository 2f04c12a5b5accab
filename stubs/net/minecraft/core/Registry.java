// Stand-in for the host's interface net.minecraft.core.Registry (Minecraft), here a class that keeps what is
// registered.
package net.minecraft.core;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    private void add(ResourceLocation id, T value) {
        if (byId.containsKey(id) || byValue.containsKey(value)) {
            throw new IllegalStateException("Duplicate registration of " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
    }

    /**
     * An unknown id gives null here, and getKey gives null for a value never registered, blocks
     * and items included; the game's block and item registries are defaulted and fall back to air.
     */
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    public java.util.Optional<T> getOptional(ResourceLocation id) {
        return java.util.Optional.ofNullable(byId.get(id));
    }

    public T get(ResourceKey<T> key) {
        return byId.get(key.location());
    }

    /** Looks values up by id. */
    public HolderGetter<T> asLookup() {
        return id -> java.util.Optional.ofNullable(byId.get(id));
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(byId.keySet());
    }
}
