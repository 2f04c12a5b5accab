// Stand-in for the host's class net.minecraft.world.entity.player.Player (Minecraft).
package net.minecraft.world.entity.player;

import dev.ryanhcode.sable.Sable;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final Level level;
    private final UUID uuid;
    private final Inventory inventory = new Inventory(this);
    private final ItemStack[] armor = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};
    private boolean spectator;
    private final Abilities abilities = new Abilities();
    private Vec3 position = Vec3.ZERO;
    @Nullable
    public AbstractContainerMenu containerMenu;
    public final InventoryMenu inventoryMenu = new InventoryMenu();

    protected Player(Level level, UUID uuid) {
        this.level = level;
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    /** Closes the open menu; the stand-in has no inventory menu to fall back to. */
    public void closeContainer() {
        containerMenu = null;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The main hand holds the first hotbar slot (the stand-in's selected slot); the off hand stays empty. */
    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getItem(0) : ItemStack.EMPTY;
    }

    /** The main hand's stack goes into the first hotbar slot; the stand-in's off hand holds nothing. */
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(0, stack);
        }
    }

    /** The main hand's stack, or what the player wears in an armour slot; the off hand and body slots hold nothing. */
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> getItemInHand(InteractionHand.MAIN_HAND);
            case FEET, LEGS, CHEST, HEAD -> armor[slot.getIndex()];
            default -> ItemStack.EMPTY;
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> setItemInHand(InteractionHand.MAIN_HAND, stack);
            case FEET, LEGS, CHEST, HEAD -> armor[slot.getIndex()] = stack;
            // An off-hand stack is dropped here, unlike Minecraft, where the player keeps it in
            // the off-hand slot.
            default -> {
            }
        }
    }

    @Override
    public Vec3 position() {
        return position;
    }

    public void setPos(Vec3 position) {
        this.position = position;
    }

    /** As Sable's mixin makes it: the distance counts across sub-levels, each point carried out of its plot. */
    public double distanceToSqr(double x, double y, double z) {
        return Sable.HELPER.distanceSquaredWithSubLevels(level, position, x, y, z);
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
        // Always false here, since nothing sets the field; in Minecraft the answer follows the
        // game mode.
        return spectator;
    }

    /** overlay = true shows the message above the hotbar instead of in chat. */
    public abstract void displayClientMessage(Component message, boolean overlay);
}
