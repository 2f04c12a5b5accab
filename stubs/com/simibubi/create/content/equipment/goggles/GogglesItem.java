// Stand-in for the host's class com.simibubi.create.content.equipment.goggles.GogglesItem (Create): the Engineer's
// Goggles, worn on the head; used in the air, they go on, swapped with what the head wore.
package com.simibubi.create.content.equipment.goggles;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class GogglesItem extends Item {
    public GogglesItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack worn = player.getItemBySlot(EquipmentSlot.HEAD);
        player.setItemSlot(EquipmentSlot.HEAD, player.getItemInHand(hand).copy());
        return InteractionResultHolder.sidedSuccess(worn.copy(), level.isClientSide);
    }

    public static boolean isWearingGoggles(Player player) {
        // Only a GogglesItem on the head counts here; Create's also asks predicates that other
        // mods register.
        return player.getItemBySlot(EquipmentSlot.HEAD).getItem() instanceof GogglesItem;
    }
}
