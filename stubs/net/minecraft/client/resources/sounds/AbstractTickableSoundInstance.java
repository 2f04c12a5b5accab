// Stand-in for the host's class net.minecraft.client.resources.sounds.AbstractTickableSoundInstance (Minecraft): a
// sound the sound manager ticks while it plays, until it stops itself.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractTickableSoundInstance extends AbstractSoundInstance {
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        super(soundEvent, source, random);
    }

    public abstract void tick();

    public boolean isStopped() {
        return stopped;
    }

    protected final void stop() {
        stopped = true;
        looping = false;
    }
}
