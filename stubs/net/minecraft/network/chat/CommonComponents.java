// Stand-in for the host's class net.minecraft.network.chat.CommonComponents (Minecraft): shared texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component EMPTY = Component.literal("");

    private CommonComponents() {
    }
}
