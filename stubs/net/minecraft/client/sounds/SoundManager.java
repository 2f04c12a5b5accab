// Stand-in for the host's class net.minecraft.client.sounds.SoundManager (Minecraft): plays sounds. The stand-in has
// no audio: it keeps what plays, ticks the tickable sounds each client tick and drops them once they stop; with no
// audio to run out, a sound played once stays in the list.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        playing.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    public void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                }
            }
        }
    }

    /** What plays now, in the order it started. */
    public List<SoundInstance> playing() {
        return Collections.unmodifiableList(playing);
    }
}
