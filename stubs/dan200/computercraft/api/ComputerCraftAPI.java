// Stand-in for the host's class dan200.computercraft.api.ComputerCraftAPI (ComputerCraft): keeps the generic
// sources registered with it.
package dan200.computercraft.api;

import dan200.computercraft.api.lua.GenericSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ComputerCraftAPI {
    private static final List<GenericSource> GENERIC_SOURCES = new ArrayList<>();

    private ComputerCraftAPI() {
    }

    public static void registerGenericSource(GenericSource source) {
        GENERIC_SOURCES.add(source);
    }

    /** What was registered, in order. */
    public static List<GenericSource> genericSources() {
        // Only this stub offers such a getter; ComputerCraft's API has none.
        return Collections.unmodifiableList(GENERIC_SOURCES);
    }
}
