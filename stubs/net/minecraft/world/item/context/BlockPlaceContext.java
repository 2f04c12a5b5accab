// Stand-in for the host's class net.minecraft.world.item.context.BlockPlaceContext (Minecraft): placing a held block
// against a clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(player.level(), player, hand, itemStack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(),
                context.getHitResult());
    }

    /** The block goes into the cell beside the clicked face. */
    @Override
    public BlockPos getClickedPos() {
        // Always beside the face here; Minecraft places into the clicked cell itself when its
        // block can be replaced, as with grass.
        return getHitResult().getBlockPos().relative(getHitResult().getDirection());
    }

    /** The direction the player looks along most; down with no player. */
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) {
            return Direction.DOWN;
        }
        Vec3 look = getPlayer().getLookAngle();
        return Direction.getNearest(look.x, look.y, look.z);
    }
}
