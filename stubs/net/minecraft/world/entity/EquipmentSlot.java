// Stand-in for the host's enum net.minecraft.world.entity.EquipmentSlot (Minecraft): the hands and the armour slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(1),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3),
    BODY(0);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** The slot's place among those of its kind: the hands, or the armour from the feet up. */
    public int getIndex() {
        return index;
    }
}
