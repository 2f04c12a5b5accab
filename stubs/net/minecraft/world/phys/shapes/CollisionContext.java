// Stand-in for the host's interface net.minecraft.world.phys.shapes.CollisionContext (Minecraft).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    /** The context of no entity. */
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    final class Empty implements CollisionContext {
        private static final Empty INSTANCE = new Empty();
    }
}
