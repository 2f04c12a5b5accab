/*
 * Plays a looping running sound for each active thruster on the client. tickThruster, called on
 * every thruster client tick, starts a sound when the thruster is active, has a volume above zero
 * and has no sound still playing; the shared map remembers the last one started per thruster. Each
 * sound's own tick then follows the volume setting and stops the sound when the thruster is gone,
 * removed or inactive, after which a later active tick starts a fresh one.
 */
package ace.flight.neoforge.client;

import ace.flight.block.SmartVectorThrusterBlockEntity;
import ace.flight.neoforge.FlightBlocksNeoForge;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundSource;

/**
 * An active thruster's running sound at the thruster's volume setting. The thruster's client tick starts it; it
 * follows the setting while it plays and stops itself once the thruster goes inactive or is removed.
 */
final class SmartVectorThrusterSound extends AbstractTickableSoundInstance {
    /** The sound each thruster started last; once it has stopped, the next active tick starts a new one. */
    private static final Map<SmartVectorThrusterBlockEntity, SmartVectorThrusterSound> STARTED = new WeakHashMap<>();

    /** Weak, so that the map's entry goes with a thruster that is gone. */
    private final WeakReference<SmartVectorThrusterBlockEntity> thruster;

    private SmartVectorThrusterSound(SmartVectorThrusterBlockEntity thruster) {
        super(FlightBlocksNeoForge.SMART_VECTOR_THRUSTER_RUNNING.get(), SoundSource.BLOCKS,
                SoundInstance.createUnseededRandom());
        this.thruster = new WeakReference<>(thruster);
        // Looping keeps it going until tick calls stop.
        this.looping = true;
        this.volume = thruster.soundVolumeScale;
        // Placed at the centre of the thruster's block; the position is fixed when the sound
        // starts.
        this.x = thruster.getBlockPos().getX() + 0.5;
        this.y = thruster.getBlockPos().getY() + 0.5;
        this.z = thruster.getBlockPos().getZ() + 0.5;
    }

    /** Each client tick of each thruster in the client's level. */
    static void tickThruster(SmartVectorThrusterBlockEntity thruster) {
        // Nothing starts while inactive or at zero volume; a sound already playing is left to its
        // own tick.
        if (!thruster.active || thruster.soundVolumeScale <= 0.0F) {
            return;
        }
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        SmartVectorThrusterSound sound = STARTED.get(thruster);
        // isActive turns false once the sound manager has finished or dropped the sound, so the
        // thruster gets a new one instead of a second copy.
        if (sound == null || !sounds.isActive(sound)) {
            sound = new SmartVectorThrusterSound(thruster);
            STARTED.put(thruster, sound);
            sounds.play(sound);
        }
    }

    @Override
    public void tick() {
        SmartVectorThrusterBlockEntity source = thruster.get();
        if (source == null || source.isRemoved() || !source.active) {
            stop();
            return;
        }
        // Follows the volume setting each tick while the thruster stays active.
        volume = source.soundVolumeScale;
    }
}
