// Stand-in for the host's class net.minecraft.core.registries.BuiltInRegistries (Minecraft): the registries, in
// registration order.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK);
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = new Registry<>(Registries.MENU);
    public static final Registry<SoundEvent> SOUND_EVENT = new Registry<>(Registries.SOUND_EVENT);

    /** Blocks come before the items and block entity types that name them. */
    public static final List<Registry<?>> REGISTRIES = List.of(BLOCK, ITEM, BLOCK_ENTITY_TYPE, MENU, SOUND_EVENT);

    private BuiltInRegistries() {
    }
}
