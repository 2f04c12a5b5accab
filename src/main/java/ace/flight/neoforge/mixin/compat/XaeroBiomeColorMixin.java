/*
 * Sends biome registry lookups inside Xaero's biome colour calculation through
 * XaeroBiomeLookup.get instead of calling the registry directly.
 */
package ace.flight.neoforge.mixin.compat;

import ace.flight.neoforge.client.XaeroBiomeLookup;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Routes Xaero's biome registry lookups through {@link XaeroBiomeLookup}.
 */
@Pseudo
@Mixin(targets = "xaero.map.biome.BiomeColorCalculator", remap = false)
public abstract class XaeroBiomeColorMixin {
    /**
     * With require and allow both 2, exactly two Registry.get call sites in getBiomeColor must
     * match, or the mixin fails to apply.
     */
    @Redirect(method =
            "getBiomeColor(Lnet/minecraft/world/level/ColorResolver;ZLnet/"
                    + "minecraft/core/BlockPos$MutableBlockPos;Lxaero/map/"
                    + "region/MapTile;ILnet/minecraft/core/Registry;Lxaero/"
                    + "map/MapProcessor;)I",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/core/Registry;get(Lnet/minecraft/"
                            + "resources/ResourceKey;)Ljava/lang/Object;"),
            require = 2, allow = 2)
    private Object cfc$resolveBiome(Registry<Biome> registry,
                                    ResourceKey<Biome> key) {
        return XaeroBiomeLookup.get(registry, key);
    }
}
