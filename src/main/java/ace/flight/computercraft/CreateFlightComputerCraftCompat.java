/*
 * Connects observation sources to ComputerCraft as a generic peripheral source. register adds one
 * instance to ComputerCraft's registry, and observe is exposed as a Lua function on every
 * ObservableSource. observe returns the values captured at the moment of the call.
 */
package ace.flight.computercraft;

import ace.flight.observation.ObservableSource;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.api.lua.GenericSource;
import dan200.computercraft.api.lua.LuaFunction;

import java.util.Map;

/** ComputerCraft peripherals; registered only when ComputerCraft is loaded. */
public final class CreateFlightComputerCraftCompat implements GenericSource {
    private CreateFlightComputerCraftCompat() {
    }

    /** Every block entity that publishes observations becomes a peripheral that scripts can read. */
    public static void register() {
        ComputerCraftAPI.registerGenericSource(new CreateFlightComputerCraftCompat());
    }

    @Override
    public String id() {
        // The fixed id under which ComputerCraft keys this generic source.
        return "create_flight_control:observations";
    }

    /** The source's named values as a table; read on the server thread, where the block entity lives. */
    @LuaFunction(mainThread = true)
    public Map<String, Object> observe(ObservableSource source) {
        return source.captureObservations().values();
    }
}
