/*
 * Builds an AnalogBearing block entity through the BEARING type registered under
 * AnalogFlapControlModeRegistration.BEARING_TYPE and checks that loading it adds an
 * AnalogFlapControlModeBehaviour slot. Setting the slot's value applies the matching
 * ActuatorControlMode to the bearing. Saving writes the mode's name under the slot's TAG, and
 * loading that tag into a fresh bearing applies the mode once. A block entity of the same type
 * that does not implement AnalogFlapControl gets no slot, so the type alone is not enough.
 */
package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ace.flight.control.ActuatorControlMode;
import ace.flight.host.FlightHost;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** The analog Compact Flap bearing's mode slot: attached to the bearing type, it hands each mode to the bearing. */
class CompactFlapControlModeTest {
    /** The bearing's block entity type, through which the game builds its block entities. */
    private static final BlockEntityType<AnalogBearing> BEARING = new BlockEntityType<>(AnalogBearing::new, Set.of());

    static final class AnalogBearing extends SmartBlockEntity implements AnalogFlapControl {
        /**
         * Every mode the slot hands over, in order, so a test can check both the latest mode and
         * how many times one was applied.
         */
        final List<ActuatorControlMode> applied = new ArrayList<>();

        AnalogBearing(BlockPos pos, BlockState state) {
            super(BEARING, pos, state);
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        }

        @Override
        public ActuatorControlMode cfc$getAnalogControlMode() {
            // SMART is reported until the first mode is applied; after that the latest applied
            // mode is reported.
            return applied.isEmpty() ? ActuatorControlMode.SMART : applied.getLast();
        }

        @Override
        public void cfc$applyAnalogControlMode(ActuatorControlMode mode) {
            applied.add(mode);
        }

        @Override
        public boolean cfc$hasAnalogPlayerInput() {
            // No player input is ever reported and input changes are ignored, so only the slot
            // changes the mode in this test.
            return false;
        }

        @Override
        public void cfc$analogInputsChanged(int pitchAxis, int yawAxis) {
        }
    }

    @Test
    void modeSlotOnTheAnalogBearingSetsAndRestoresItsControlMode() throws Exception {
        FlightHost.shared();
        // BEARING is registered under the id that AnalogFlapControlModeRegistration names as the
        // bearing type, before any bearing is created or loaded.
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, AnalogFlapControlModeRegistration.BEARING_TYPE, BEARING);
        BlockPos pos = new BlockPos(0, 64, 0);
        // As the game loads a bearing saved before the mod came: its first read posts Create's behaviour event, which
        // the mod's subscribed listener answers with the slot.
        AnalogBearing bearing = BEARING.create(pos, Blocks.AIR.defaultBlockState());
        // Loading from an empty tag is the bearing's first read, and the slot is looked up only
        // after it.
        bearing.loadWithComponents(new CompoundTag(), null);
        AnalogFlapControlModeBehaviour slot = bearing.getBehaviour(AnalogFlapControlModeBehaviour.TYPE);

        // The slot holds an int taken from controlIndex rather than the enum, and setting it
        // passes COMPUTER on to the bearing.
        slot.setValue(ActuatorControlMode.COMPUTER.controlIndex());
        assertEquals(ActuatorControlMode.COMPUTER, bearing.cfc$getAnalogControlMode());
        CompoundTag saved = bearing.saveWithoutMetadata(null);
        // The mode is stored as its enum name in string form.
        assertEquals("COMPUTER", saved.getString(AnalogFlapControlModeBehaviour.TAG));

        AnalogBearing loaded = BEARING.create(pos, Blocks.AIR.defaultBlockState());
        loaded.loadWithComponents(saved, null);
        // A single entry: the saved mode reaches the freshly loaded bearing exactly once.
        assertEquals(List.of(ActuatorControlMode.COMPUTER), loaded.applied);

        // Another block entity of the same type without the analog hook gets no slot.
        SmartBlockEntity plain = new SmartBlockEntity(BEARING, pos, Blocks.AIR.defaultBlockState()) {
            @Override
            public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            }
        };
        // Same type and same load as the bearing, but without AnalogFlapControl, so getBehaviour
        // finds no slot.
        plain.loadWithComponents(new CompoundTag(), null);
        assertNull(plain.getBehaviour(AnalogFlapControlModeBehaviour.TYPE));
    }
}
