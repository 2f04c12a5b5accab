// Stand-in for the host's interface dan200.computercraft.api.lua.GenericSource (ComputerCraft): a source of
// script methods that apply to any object of their first parameter's type.
package dan200.computercraft.api.lua;

public interface GenericSource {
    String id();
}
