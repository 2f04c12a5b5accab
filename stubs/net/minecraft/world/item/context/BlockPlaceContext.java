// Stand-in for the host's class net.minecraft.world.item.context.BlockPlaceContext (Minecraft): placing a held block
// against a clicked face.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext {
    private final Level level;
    @Nullable
    private final Player player;
    private final ItemStack itemStack;
    private final BlockHitResult hitResult;
    private final Direction nearestLookingDirection;

    /** The block goes into the cell beside the clicked face; the player looks along nearestLookingDirection. */
    public BlockPlaceContext(Level level, @Nullable Player player, ItemStack itemStack, BlockHitResult hitResult,
            Direction nearestLookingDirection) {
        this.level = level;
        this.player = player;
        this.itemStack = itemStack;
        this.hitResult = hitResult;
        this.nearestLookingDirection = nearestLookingDirection;
    }

    public Level getLevel() {
        return level;
    }

    @Nullable
    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }

    public BlockPos getClickedPos() {
        return hitResult.getBlockPos().relative(hitResult.getDirection());
    }

    public Direction getClickedFace() {
        return hitResult.getDirection();
    }

    public Direction getNearestLookingDirection() {
        return nearestLookingDirection;
    }
}
