// Stand-in for the host's enum net.minecraft.world.item.DyeColor (Minecraft): the colours the project's tests use.
package net.minecraft.world.item;

public enum DyeColor {
    RED(0xB3312C);

    private final int fireworkColor;

    DyeColor(int fireworkColor) {
        this.fireworkColor = fireworkColor;
    }

    public int getFireworkColor() {
        return fireworkColor;
    }
}
