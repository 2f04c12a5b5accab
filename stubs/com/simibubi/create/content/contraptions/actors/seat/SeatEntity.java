// Stand-in for the host's class com.simibubi.create.content.contraptions.actors.seat.SeatEntity (Create): the entity a
// seat's rider sits on, at the seat.
package com.simibubi.create.content.contraptions.actors.seat;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SeatEntity extends Entity {
    private Vec3 position;

    /**
     * The level is ignored here, and the seat only holds a position.
     */
    public SeatEntity(Level world, BlockPos pos) {
        position = Vec3.atCenterOf(pos);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
    }

    @Override
    public Vec3 position() {
        return position;
    }
}
