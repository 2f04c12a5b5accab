/*
 * Defines the NeoForge server config spec that holds one global on/off switch for sonic booms.
 */
package ace.flight.neoforge.sonic;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Server config for sonic booms; each flight computer also keeps its own boom settings. */
public final class SonicBoomConfig {
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    /** Server-wide switch over every computer's own setting. */
    public static final ModConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Whether aircraft passing their sonic boom speed make a boom and a vapour cloud.")
            .define("enabled", true);

    /**
     * Built after every value is defined on BUILDER, so a value added below this line would not be
     * part of SPEC.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private SonicBoomConfig() {
    }
}
