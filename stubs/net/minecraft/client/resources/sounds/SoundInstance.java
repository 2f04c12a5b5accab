// Stand-in for the host's interface net.minecraft.client.resources.sounds.SoundInstance (Minecraft): one playing of a
// sound at a place and volume.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    ResourceLocation getLocation();

    float getVolume();

    double getX();

    double getY();

    double getZ();
}
