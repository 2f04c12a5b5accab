/*
 * Adds a three-option scroll control to a Create smart block entity that chooses how an analog
 * flap is driven, and hands each choice to the host AnalogFlapControl as an ActuatorControlMode.
 * The scroll index becomes a mode both when the player scrolls, through the callback, and when NBT
 * is read, so the host hears of the mode on both paths. The mode is saved by its enum name rather
 * than by its index. ModeSlot puts the value box on the sides perpendicular to the block's FACING,
 * pulled back and shifted along the remaining axis.
 */
package ace.flight.neoforge.compat;

import ace.flight.control.ActuatorControlMode;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.ValueBoxTransform;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.INamedIconOptions;
import com.simibubi.create.foundation.blockEntity.behaviour.scrollValue.ScrollOptionBehaviour;
import com.simibubi.create.foundation.gui.AllIcons;

import java.util.Locale;

import net.createmod.catnip.math.VecHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

public final class AnalogFlapControlModeBehaviour extends ScrollOptionBehaviour<AnalogFlapControlModeBehaviour.Option> {
    /**
     * Shared behaviour key; the registration code checks it so a second instance is not attached.
     */
    public static final BehaviourType<AnalogFlapControlModeBehaviour> TYPE = new BehaviourType<>();
    /**
     * NBT key under which write stores the mode name and read looks it up.
     */
    public static final String TAG = "cfc_analog_flap_control_mode";

    private final AnalogFlapControl host;

    public AnalogFlapControlModeBehaviour(SmartBlockEntity owner, AnalogFlapControl host) {
        super(Option.class, Component.translatable("gui.create_flight_control.analog_flap.mode"), owner, new ModeSlot());
        this.host = host;
        // Every scroll change passes the new index, converted by
        // ActuatorControlMode.fromControlIndex, on to the host.
        withCallback(index -> host.cfc$applyAnalogControlMode(ActuatorControlMode.fromControlIndex(index)));
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    @Override
    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        // Stores the mode's enum name, not the raw index, so read can parse it back with
        // fromSerializedName.
        tag.putString(TAG, ActuatorControlMode.fromControlIndex(getValue()).name());
    }

    @Override
    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        ActuatorControlMode mode = ActuatorControlMode.fromSerializedName(tag.getString(TAG));
        // Assigning the field directly does not run the scroll callback, so the host is given the
        // mode explicitly on the next line.
        this.value = mode.controlIndex();
        host.cfc$applyAnalogControlMode(mode);
    }

    public enum Option implements INamedIconOptions {
        /**
         * The declaration order sets each option's scroll index, which fromControlIndex turns into
         * a mode; reordering these constants changes which mode each scroll position selects.
         */
        SMART, PLAYER, COMPUTER;

        @Override
        public AllIcons getIcon() {
            return switch (this) {
                case SMART -> AllIcons.I_CONFIG_UNLOCKED;
                case PLAYER -> AllIcons.I_TOOL_ROTATE;
                case COMPUTER -> AllIcons.I_TARGET;
            };
        }

        @Override
        public String getTranslationKey() {
            // Example: PLAYER gives "gui.create_flight_control.analog_flap.mode.player";
            // Locale.ROOT keeps the lowercasing independent of the default locale.
            return "gui.create_flight_control.analog_flap." + "mode." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static final class ModeSlot extends ValueBoxTransform.Sided {
        @Override
        public float getScale() {
            return 0.375f;
        }

        @Override
        protected Vec3 getSouthLocation() {
            // voxelSpace works in sixteenths of a block, so 16.25 puts the box a quarter voxel
            // outside the south face, centred on it.
            return VecHelper.voxelSpace(8, 8, 16.25);
        }

        @Override
        public Vec3 getLocalOffset(net.minecraft.world.level.LevelAccessor level, net.minecraft.core.BlockPos pos, BlockState state) {
            // Returning null shows no value box on this side.
            if (!isSideActive(state, getSide())) {
                return null;
            }
            // FACING is known to exist here because isSideActive checked for it.
            Direction facing = state.getValue(BlockStateProperties.FACING);
            // Shifts the box 0.3125 blocks against the facing direction; facing NORTH, normal
            // (0,0,-1), gives (0,0,0.3125).
            Vec3 rear = Vec3.atLowerCornerOf(facing.getNormal()).scale(-0.3125);
            Vec3 tangentLift = Vec3.ZERO;
            // An active side's axis differs from the facing axis, so exactly one axis survives the
            // skip and sets the lift; facing NORTH with side EAST leaves Y and a lift of
            // (0,0.4375,0).
            for (Direction.Axis axis : Direction.Axis.values()) {
                if (axis == facing.getAxis() || axis == getSide().getAxis()) {
                    continue;
                }

                tangentLift = switch (axis) {
                    case X -> new Vec3(0.4375, 0, 0);
                    case Y -> new Vec3(0, 0.4375, 0);
                    case Z -> new Vec3(0, 0, 0.4375);
                };
            }
            return super.getLocalOffset(level, pos, state).add(rear).add(tangentLift);
        }

        @Override
        protected boolean isSideActive(BlockState state, Direction side) {
            // Only sides perpendicular to FACING are active, and no side is active on a block
            // without a FACING property.
            return state.hasProperty(BlockStateProperties.FACING)
                    && side.getAxis() != state.getValue(BlockStateProperties.FACING).getAxis();
        }
    }
}
