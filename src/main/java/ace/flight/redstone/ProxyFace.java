/*
 * Six constants, DOWN first and EAST last.
 */
package ace.flight.redstone;

/** The six input faces of a redstone proxy, in the order of {@link net.minecraft.core.Direction}. */
public enum ProxyFace {
    DOWN,
    UP,
    NORTH,
    SOUTH,
    WEST,
    EAST
}
