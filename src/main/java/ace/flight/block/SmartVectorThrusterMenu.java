/*
 * Exposes a thruster's settings to a container screen as integer data slots. On the server the
 * menu holds the block entity, and each slot's get() computes its value live from it. On the
 * client the block entity is null, so set() stores the synced values in clientData and the getters
 * read them back from there. Every logical value takes two consecutive slots, which DataSlotCodec
 * splits and rejoins, so the getters behave the same on both sides.
 */
package ace.flight.block;

import ace.flight.control.ActuatorControlMode;
import ace.flight.platform.PlatformHooks;
import ace.flight.util.DataSlotCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public class SmartVectorThrusterMenu extends AbstractContainerMenu {
    /**
     * Each constant is the first of a two-slot pair, which is why they step by two.
     */
    private static final int DATA_READY = 0;
    private static final int DATA_X = 2;
    private static final int DATA_Y = 4;
    private static final int DATA_Z = 6;
    private static final int DATA_FLAME = 8;
    private static final int DATA_HALF_ANGLE = 10;
    private static final int DATA_FLAME_MODE = 12;
    private static final int DATA_FLAME_COLOR_R = 14;
    private static final int DATA_FLAME_COLOR_G = 16;
    private static final int DATA_FLAME_COLOR_B = 18;
    private static final int DATA_FLAME_LEN_MULT = 20;
    private static final int DATA_THRUST_LIMIT = 22;
    private static final int DATA_DEFAULT_ENABLED = 24;
    private static final int DATA_MAX_THRUST_PN = 26;
    private static final int DATA_NOZZLE_ROT_SPEED = 28;
    private static final int DATA_FIXED_HALF_ANGLE = 30;
    private static final int DATA_SMALL_IDLE_ANGLES = 32;
    private static final int DATA_SMALL_IDLE_YAW = 34;
    private static final int DATA_SMALL_IDLE_PITCH = 36;
    private static final int DATA_SOUND_VOLUME = 38;
    private static final int DATA_CONTROL_MODE = 40;
    /**
     * Twenty-one values of two slots each. A new value needs the next even index and DATA_COUNT
     * raised by two, because the constructor registers one slot per index up to it.
     */
    private static final int DATA_COUNT = 42;

    private final SmartVectorThrusterBlockEntity blockEntity;
    /**
     * Filled by ThrusterDataSlot.set on the client. It stays zero on the server, where
     * getDataValue never reads it.
     */
    private final int[] clientData = new int[DATA_COUNT];

    /**
     * Client constructor: every read comes from clientData, so getters see zeros until the first
     * sync.
     */
    public SmartVectorThrusterMenu(int id, Inventory playerInventory) {
        this(id, playerInventory, null);
    }

    public SmartVectorThrusterMenu(int id, Inventory playerInventory, SmartVectorThrusterBlockEntity blockEntity) {
        this(id, playerInventory, blockEntity, PlatformHooks.SMART_VECTOR_THRUSTER_MENU_TYPE);
    }

    SmartVectorThrusterMenu(
        int id,
        Inventory playerInventory,
        SmartVectorThrusterBlockEntity blockEntity,
        MenuType<?> menuType
    ) {
        super(menuType, id);
        this.blockEntity = blockEntity;
        // Slots are added in index order, so slot i carries part i%2 of the value based at i -
        // i%2.
        for (int i = 0; i < this.clientData.length; i++) {
            this.addDataSlot(new ThrusterDataSlot(i));
        }
    }

    public BlockPos getBlockPos() {
        return new BlockPos(this.intValue(DATA_X), this.intValue(DATA_Y), this.intValue(DATA_Z));
    }

    public boolean getFlameEffect() {
        return this.intValue(DATA_FLAME) != 0;
    }

    public int getHalfAngleDeg() {
        return this.intValue(DATA_HALF_ANGLE);
    }

    public int getFlameModeIndex() {
        return this.intValue(DATA_FLAME_MODE);
    }

    /**
     * Repacks the three 0–255 channels as 0xRRGGBB; R=255, G=128, B=0 gives 0xFF8000.
     */
    public int getFlameColor() {
        return (this.intValue(DATA_FLAME_COLOR_R) << 16)
            | (this.intValue(DATA_FLAME_COLOR_G) << 8)
            | this.intValue(DATA_FLAME_COLOR_B);
    }

    public int getFlameLengthMultiplierCenti() {
        return this.intValue(DATA_FLAME_LEN_MULT);
    }

    public int getSoundVolumeCenti() {
        return this.intValue(DATA_SOUND_VOLUME);
    }

    public int getThrustLimitMultiplierCenti() {
        return this.intValue(DATA_THRUST_LIMIT);
    }

    /**
     * Never below 1, even before sync, when the slot still reads 0.
     */
    public int getMaxThrustPn() {
        return Math.max(1, this.intValue(DATA_MAX_THRUST_PN));
    }

    public int getNozzleRotationSpeedDegPerSec() {
        return this.intValue(DATA_NOZZLE_ROT_SPEED);
    }

    public boolean hasFixedHalfAngle() {
        return this.intValue(DATA_FIXED_HALF_ANGLE) != 0;
    }

    public boolean hasSmallIdleAngleControls() {
        return this.intValue(DATA_SMALL_IDLE_ANGLES) != 0;
    }

    public int getSmallIdleYawDeg() {
        return this.intValue(DATA_SMALL_IDLE_YAW);
    }

    public int getSmallIdlePitchDeg() {
        return this.intValue(DATA_SMALL_IDLE_PITCH);
    }

    public boolean getDefaultEnabled() {
        return this.intValue(DATA_DEFAULT_ENABLED) != 0;
    }

    public ActuatorControlMode getControlMode() {
        return ActuatorControlMode.fromControlIndex(this.intValue(DATA_CONTROL_MODE));
    }

    /**
     * On the server this is true, since the ready slot is fixed at 1. On the client it becomes
     * true only once that slot has synced.
     */
    public boolean hasServerData() {
        return this.intValue(DATA_READY) != 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is eight squared, so the player must be within eight blocks of the block's centre,
        // and a thruster block entity must still be at that position.
        BlockPos pos = this.getBlockPos();
        return player.level().getBlockEntity(pos) instanceof SmartVectorThrusterBlockEntity
            && player.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D) <= 64.0D;
    }

    /**
     * Returns one half of a value. The pair's base comes from clearing the low bit: for example,
     * index 7 gives base 6 (DATA_Z) and part 1, and encodeIntPart picks that part of the full int.
     */
    private int getDataValue(int index) {
        if (this.blockEntity == null) {
            return this.clientData[index];
        }
        int baseIndex = index - (index % 2);
        int value = switch (baseIndex) {
            case DATA_READY -> 1;
            case DATA_X -> this.blockEntity.getBlockPos().getX();
            case DATA_Y -> this.blockEntity.getBlockPos().getY();
            case DATA_Z -> this.blockEntity.getBlockPos().getZ();
            // The flame toggle is not stored separately; it is derived from the length multiplier
            // being positive.
            case DATA_FLAME -> this.blockEntity.flameLengthMultiplier > 0.0F ? 1 : 0;
            case DATA_HALF_ANGLE -> Math.round(this.blockEntity.halfAngleDeg);
            case DATA_FLAME_MODE -> this.blockEntity.flameMode;
            case DATA_FLAME_COLOR_R -> (this.blockEntity.flameColor >> 16) & 0x000000FF;
            case DATA_FLAME_COLOR_G -> (this.blockEntity.flameColor >> 8) & 0x000000FF;
            case DATA_FLAME_COLOR_B -> this.blockEntity.flameColor & 0x000000FF;
            // Clamped, then sent in hundredths and rounded, so 0.756 becomes 76.
            case DATA_FLAME_LEN_MULT -> Math.round(SmartVectorThrusterBlockEntity.clampFlameLengthMultiplier(this.blockEntity.flameLengthMultiplier) * 100.0F);
            case DATA_THRUST_LIMIT -> Math.round(this.blockEntity.getThrustLimitMultiplierForDisplay() * 100.0F);
            case DATA_DEFAULT_ENABLED -> this.blockEntity.defaultEnabled ? 1 : 0;
            case DATA_MAX_THRUST_PN -> this.getMaxThrustPnForSync();
            case DATA_NOZZLE_ROT_SPEED -> this.blockEntity.nozzleRotationSpeedDegPerSec;
            case DATA_FIXED_HALF_ANGLE -> this.blockEntity instanceof CreativeSmallSmartVectorThrusterBlockEntity
                || this.blockEntity instanceof SmallSmartVectorThrusterBlockEntity
                || this.blockEntity instanceof SmallSmartVectorIonThrusterBlockEntity ? 1 : 0;
            case DATA_SMALL_IDLE_ANGLES -> this.blockEntity.supportsSmallIdleNozzleAngles() ? 1 : 0;
            case DATA_SMALL_IDLE_YAW -> Math.round(this.blockEntity.smallIdleYawDeg);
            case DATA_SMALL_IDLE_PITCH -> Math.round(this.blockEntity.smallIdlePitchDeg);
            case DATA_SOUND_VOLUME -> Math.round(SmartVectorThrusterBlockEntity.clampSoundVolumeScale(this.blockEntity.soundVolumeScale) * 100.0F);
            case DATA_CONTROL_MODE -> this.blockEntity.getControlMode().controlIndex();
            default -> 0;
        };
        return DataSlotCodec.encodeIntPart(value, index - baseIndex);
    }

    /**
     * Expects the even base index and joins it with the slot that follows.
     */
    private int intValue(int baseIndex) {
        return DataSlotCodec.decodeInt(this.getDataValue(baseIndex), this.getDataValue(baseIndex + 1));
    }

    private int getMaxThrustPnForSync() {
        if (this.blockEntity == null) {
            return 1;
        }
        return Math.max(1, Math.round(this.blockEntity.getConfigMaxThrustForDisplay()));
    }

    /**
     * One instance per slot index. Container sync calls get() on the server and set() on the
     * client.
     */
    private final class ThrusterDataSlot extends DataSlot {
        private final int index;

        private ThrusterDataSlot(int index) {
            this.index = index;
        }

        @Override
        public int get() {
            return SmartVectorThrusterMenu.this.getDataValue(this.index);
        }

        @Override
        public void set(int value) {
            SmartVectorThrusterMenu.this.clientData[this.index] = value;
        }
    }
}
