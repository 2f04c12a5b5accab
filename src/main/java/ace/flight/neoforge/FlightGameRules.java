/*
 * Holds the key of the mod's single boolean game rule. The key stays null until register has run,
 * and the rule defaults to true.
 */
package ace.flight.neoforge;

import net.minecraft.world.level.GameRules;

/** The mod's game rules, registered on the main thread during common setup. */
public final class FlightGameRules {
    /**
     * True: a Smart Vector engine takes its full collision with three extension cells; false: a
     * plain block outline.
     */
    public static GameRules.Key<GameRules.BooleanValue> FULL_ENGINE_COLLISION;

    private FlightGameRules() {
    }

    static void register() {
        FULL_ENGINE_COLLISION = GameRules.register("cfcFullEngineCollision", GameRules.Category.MISC,
                GameRules.BooleanValue.create(true));
    }
}
