// Stand-in for the host's class net.minecraft.sounds.SoundEvent (Minecraft): a sound's id, whose files sounds.json
// names, heard over a distance that follows the volume or over a fixed range.
package net.minecraft.sounds;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;
    private final Optional<Float> fixedRange;

    private SoundEvent(ResourceLocation location, Optional<Float> fixedRange) {
        this.location = location;
        this.fixedRange = fixedRange;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, Optional.empty());
    }

    public static SoundEvent createFixedRangeEvent(ResourceLocation location, float range) {
        return new SoundEvent(location, Optional.of(range));
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
