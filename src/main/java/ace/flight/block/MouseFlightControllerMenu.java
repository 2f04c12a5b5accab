/*
 * Exposes a mouse flight controller's settings to its screen through container data slots, with no
 * item slots. The server-side instance is built with the block entity and computes each slot when
 * it is read in value(), splitting every int across two slots and every double across four with
 * DataSlotCodec. On the client, vanilla sync copies those parts into clientData through
 * ControllerDataSlot.set, and the client instance, built with a null block entity, reads that
 * array back. The public getters decode the same layout on both sides, so the slot constants,
 * value() and doubleData() must stay in step.
 */
package ace.flight.block;

import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

public class MouseFlightControllerMenu extends AbstractContainerMenu {
    /**
     * Slot layout: each int field takes a base index and the index after it, which is why these
     * constants step by two.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_DEFAULT_ENABLED = 8;
    private static final int DATA_BODY_FORWARD = 10;
    /**
     * Twenty-eight doubles start here at four slots each, filling slots 12 to 123; their order is
     * the case order in doubleData.
     */
    private static final int DATA_DOUBLE_BASE = 12;
    private static final int DOUBLE_COUNT = 28;
    /**
     * Works out to 12 + 28 * 4 = 124, so the trailing ints sit at 124, 126, 128 and 130, and
     * DATA_COUNT is 132.
     */
    private static final int DATA_FORWARD_DIRECTION_LOCKED = DATA_DOUBLE_BASE + DOUBLE_COUNT * 4;
    private static final int DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY = DATA_FORWARD_DIRECTION_LOCKED + 2;
    private static final int DATA_TARGET_RETICLE_COLOR = DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY + 2;
    private static final int DATA_AIRCRAFT_RETICLE_COLOR = DATA_TARGET_RETICLE_COLOR + 2;
    private static final int DATA_COUNT = DATA_AIRCRAFT_RETICLE_COLOR + 2;

    private final MouseFlightControllerBlockEntity blockEntity;
    /**
     * Written only by ControllerDataSlot.set and read only when blockEntity is null.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client-side constructor: with no block entity, every getter reads clientData until the
     * server's values arrive.
     */
    public MouseFlightControllerMenu(final int containerId, final Inventory inventory) {
        this(containerId, inventory, null);
    }

    public MouseFlightControllerMenu(final int containerId, final Inventory inventory, final MouseFlightControllerBlockEntity blockEntity) {
        super(PlatformHooks.MOUSE_FLIGHT_CONTROLLER_MENU_TYPE, containerId);
        this.blockEntity = blockEntity;
        // Registers one data slot per index, so each part is synced on its own.
        for (int i = 0; i < clientData.length; i++) addDataSlot(new ControllerDataSlot(i));
    }

    public boolean hasServerData() {
        // The server always reports 1 here, so a zero means the client has not yet received its
        // first sync.
        return intValue(DATA_READY) != 0;
    }

    public BlockPos getBlockPos() {
        return new BlockPos(intValue(DATA_X), intValue(DATA_Y), intValue(DATA_Z));
    }

    public boolean isDefaultEnabled() {
        return intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public int getBodyForwardIndex() {
        return intValue(DATA_BODY_FORWARD);
    }

    public boolean isForwardDirectionLocked() {
        return intValue(DATA_FORWARD_DIRECTION_LOCKED) != 0;
    }

    public boolean isRedstoneMaxAngularVelocitySynchronized() {
        return intValue(DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY) != 0;
    }

    public int getTargetReticleColor() {
        return intValue(DATA_TARGET_RETICLE_COLOR);
    }

    public int getAircraftReticleColor() {
        return intValue(DATA_AIRCRAFT_RETICLE_COLOR);
    }

    public double getConfigDouble(final int index) {
        // Index n maps to slots 12 + 4n through 15 + 4n; for example, index 2 reads slots 20 to
        // 23, which doubleData fills from pitchKp.
        final int slot = DATA_DOUBLE_BASE + index * 4;
        return DataSlotCodec.decodeDouble(value(slot), value(slot + 1), value(slot + 2), value(slot + 3));
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int index) {
        // The menu has no item slots, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(final Player player) {
        final BlockPos pos = getBlockPos();
        // Requires a controller at the synced position, the same block entity when one is held,
        // and the player within 8 blocks of the block centre (a squared distance of 64).
        return MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(pos)) != null
            && (blockEntity == null || MouseFlightControllerBlockEntity.resolve(player.level().getBlockEntity(pos)) == blockEntity)
            && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    private int intValue(final int baseIndex) {
        // Joins the parts at baseIndex and baseIndex + 1 back into one int.
        return DataSlotCodec.decodeInt(value(baseIndex), value(baseIndex + 1));
    }

    // Each int occupies two data slots and each double four; the server reads live values, the client its synced copy.
    private int value(final int dataIndex) {
        // Client path: returns the raw synced part.
        if (blockEntity == null) return clientData[dataIndex];
        // The tests run in ascending order, so each upper bound also selects the field. For
        // example, index 5 fails the DATA_X and DATA_Y tests, passes the DATA_Z test, and yields
        // part 5 - 4 = 1 of the Y coordinate. A new field needs its test inserted in order.
        if (dataIndex < DATA_X) return intData(dataIndex, DATA_READY, 1);
        if (dataIndex < DATA_Y) return intData(dataIndex, DATA_X, blockEntity.getBlockPos().getX());
        if (dataIndex < DATA_Z) return intData(dataIndex, DATA_Y, blockEntity.getBlockPos().getY());
        if (dataIndex < DATA_DEFAULT_ENABLED) return intData(dataIndex, DATA_Z, blockEntity.getBlockPos().getZ());
        if (dataIndex < DATA_BODY_FORWARD) return intData(dataIndex, DATA_DEFAULT_ENABLED, blockEntity.defaultEnabled ? 1 : 0);
        if (dataIndex < DATA_DOUBLE_BASE) return intData(dataIndex, DATA_BODY_FORWARD, blockEntity.bodyForwardFacing.controlIndex());
        if (dataIndex < DATA_DOUBLE_BASE + DOUBLE_COUNT * 4) return doubleData(dataIndex);
        if (dataIndex < DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY) return intData(dataIndex, DATA_FORWARD_DIRECTION_LOCKED,
            blockEntity.isForwardDirectionLocked() ? 1 : 0);
        if (dataIndex < DATA_TARGET_RETICLE_COLOR) return intData(dataIndex, DATA_SYNC_REDSTONE_MAX_ANGULAR_VELOCITY,
            blockEntity.syncRedstoneMaxAngularVelocity ? 1 : 0);
        if (dataIndex < DATA_AIRCRAFT_RETICLE_COLOR) return intData(dataIndex, DATA_TARGET_RETICLE_COLOR,
            blockEntity.targetReticleColor);
        // Reached by every index from DATA_AIRCRAFT_RETICLE_COLOR upward; with DATA_COUNT at 132,
        // only indices 130 and 131 get here.
        return intData(dataIndex, DATA_AIRCRAFT_RETICLE_COLOR, blockEntity.aircraftReticleColor);
    }

    private static int intData(final int dataIndex, final int baseIndex, final int dataValue) {
        // dataIndex - baseIndex is 0 or 1 and picks which half of the int this slot carries.
        return DataSlotCodec.encodeIntPart(dataValue, dataIndex - baseIndex);
    }

    private int doubleData(final int dataIndex) {
        final int relative = dataIndex - DATA_DOUBLE_BASE;
        // An index outside the block of doubles yields a zero part.
        if (relative < 0 || relative >= DOUBLE_COUNT * 4) return 0;
        // relative / 4 picks the setting and relative % 4 picks the part: slot 21 gives relative
        // 9, which is setting 2 (pitchKp), part 1.
        final double configValue = switch (relative / 4) {
            case 0 -> blockEntity.mouseSensitivity;
            case 1 -> blockEntity.maxAimAngleDegrees;
            case 2 -> blockEntity.pitchKp;
            case 3 -> blockEntity.pitchKd;
            case 4 -> blockEntity.yawKp;
            case 5 -> blockEntity.yawKd;
            case 6 -> blockEntity.rollKp;
            case 7 -> blockEntity.rollKd;
            case 8 -> blockEntity.maxPitchAcceleration;
            case 9 -> blockEntity.maxYawAcceleration;
            case 10 -> blockEntity.maxRollAcceleration;
            case 11 -> blockEntity.maxBankDegrees;
            case 12 -> blockEntity.aggressiveTurnDegrees;
            case 13 -> blockEntity.noseCrosshairDistance;
            case 14 -> blockEntity.maxPitchVelocity;
            case 15 -> blockEntity.maxYawVelocity;
            case 16 -> blockEntity.maxRollVelocity;
            case 17 -> blockEntity.redstonePitchKp;
            case 18 -> blockEntity.redstonePitchKd;
            case 19 -> blockEntity.redstoneYawKp;
            case 20 -> blockEntity.redstoneYawKd;
            case 21 -> blockEntity.redstoneRollKp;
            case 22 -> blockEntity.redstoneRollKd;
            case 23 -> blockEntity.redstoneMaxPitchVelocity;
            case 24 -> blockEntity.redstoneMaxYawVelocity;
            case 25 -> blockEntity.redstoneMaxRollVelocity;
            case 26 -> blockEntity.sableCameraCenterYOffset;
            case 27 -> blockEntity.mouseTargetYOffset;
            default -> 0.0;
        };
        return DataSlotCodec.encodeDoublePart(configValue, relative % 4);
    }

    private final class ControllerDataSlot extends DataSlot {
        private final int index;

        private ControllerDataSlot(final int index) {
            this.index = index;
        }

        @Override
        public int get() {
            // Computed on every read, so server-side changes to the block entity reach an open
            // screen at the next sync.
            return value(index);
        }

        @Override
        public void set(final int value) {
            // Called when a synced value arrives; stores the raw part for value() to return on the
            // client.
            clientData[index] = value;
        }
    }
}
