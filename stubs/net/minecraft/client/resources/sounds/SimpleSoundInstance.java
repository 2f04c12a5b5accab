// Stand-in for the host's class net.minecraft.client.resources.sounds.SimpleSoundInstance (Minecraft): a sound played
// once at a place.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent soundEvent, SoundSource source, float volume, float pitch,
            RandomSource random, double x, double y, double z) {
        super(soundEvent, source, random);
        this.volume = volume;
        this.pitch = pitch;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
