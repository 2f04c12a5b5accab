// Stand-in for the host's class net.minecraft.world.entity.player.Player (Minecraft).
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Player {
    private final Level level;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(this);
    private boolean spectator;
    private Vec3 position = Vec3.ZERO;

    protected Player(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Vec3 position() {
        return position;
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    /** Eyes 1.62 blocks above the feet, as a standing player's. */
    public Vec3 getEyePosition() {
        return position.add(new Vec3(0.0, 1.62, 0.0));
    }

    /** Players in the stand-in never die. */
    public boolean isAlive() {
        return true;
    }

    public boolean isSpectator() {
        return spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    /** overlay = true shows the message above the hotbar instead of in chat. */
    public abstract void displayClientMessage(Component message, boolean overlay);
}
