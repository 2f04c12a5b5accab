// Stand-in for the host's interface net.minecraft.client.DeltaTracker (Minecraft): the frame's partial tick.
package net.minecraft.client;

@FunctionalInterface
public interface DeltaTracker {
    /**
     * The game's interface also has getGameTimeDeltaTicks and getRealtimeDeltaTicks.
     */
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
