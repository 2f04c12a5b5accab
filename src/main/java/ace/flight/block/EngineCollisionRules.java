/*
 * A static helper that reads a game rule from the level to decide whether engines get their full
 * collision shape.
 */
package ace.flight.block;

import ace.flight.neoforge.FlightGameRules;

import net.minecraft.world.level.Level;

/** Whether engines take their full collision (see FlightGameRules.FULL_ENGINE_COLLISION). */
public final class EngineCollisionRules {
    /**
     * Private, so the class is never instantiated.
     */
    private EngineCollisionRules() {
    }

    /** Before the rule is registered the rule's default, full collision, applies. */
    public static boolean isFull(Level level) {
        return FlightGameRules.FULL_ENGINE_COLLISION == null
                || level.getGameRules().getBoolean(FlightGameRules.FULL_ENGINE_COLLISION);
    }
}
