// Stand-in for the host's enum net.minecraft.sounds.SoundSource (Minecraft): the volume slider a sound answers to.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS
}
