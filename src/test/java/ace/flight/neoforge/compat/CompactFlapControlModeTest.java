package ace.flight.neoforge.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import ace.flight.control.ActuatorControlMode;

import com.simibubi.create.api.event.BlockEntityBehaviourEvent;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.junit.jupiter.api.Test;

/** The analog Compact Flap bearing's mode slot: attached to the bearing type, it hands each mode to the bearing. */
class CompactFlapControlModeTest {
    static final class AnalogBearing extends SmartBlockEntity implements AnalogFlapControl {
        final List<ActuatorControlMode> applied = new ArrayList<>();

        AnalogBearing(BlockEntityType<?> type) {
            super(type, new BlockPos(0, 64, 0), Blocks.AIR.defaultBlockState());
        }

        @Override
        public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
        }

        @Override
        public ActuatorControlMode cfc$getAnalogControlMode() {
            return applied.isEmpty() ? ActuatorControlMode.SMART : applied.getLast();
        }

        @Override
        public void cfc$applyAnalogControlMode(ActuatorControlMode mode) {
            applied.add(mode);
        }

        @Override
        public boolean cfc$hasAnalogPlayerInput() {
            return false;
        }

        @Override
        public void cfc$analogInputsChanged(int pitchAxis, int yawAxis) {
        }
    }

    @Test
    void modeSlotOnTheAnalogBearingSetsAndRestoresItsControlMode() {
        BlockEntityType<AnalogBearing> type = new BlockEntityType<>((pos, state) -> null, Set.of());
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, AnalogFlapControlModeRegistration.BEARING_TYPE, type);
        AnalogBearing bearing = new AnalogBearing(type);
        // As Create builds the block entity: the event carries the behaviours it gets, which then go on it.
        Map<BehaviourType<?>, BlockEntityBehaviour> behaviours = new HashMap<>();
        BlockEntityBehaviourEvent event = new BlockEntityBehaviourEvent(bearing, behaviours);
        AnalogFlapControlModeRegistration.register(event);
        behaviours.values().forEach(bearing::attachBehaviourLate);
        AnalogFlapControlModeBehaviour slot = bearing.getBehaviour(AnalogFlapControlModeBehaviour.TYPE);
        AnalogFlapControlModeRegistration.register(event);
        assertSame(slot, behaviours.get(AnalogFlapControlModeBehaviour.TYPE), "attached once");

        slot.setValue(ActuatorControlMode.COMPUTER.controlIndex());
        assertEquals(List.of(ActuatorControlMode.COMPUTER), bearing.applied);
        CompoundTag saved = new CompoundTag();
        slot.write(saved, null, false);
        assertEquals("COMPUTER", saved.getString(AnalogFlapControlModeBehaviour.TAG));

        AnalogBearing loaded = new AnalogBearing(type);
        new AnalogFlapControlModeBehaviour(loaded, loaded).read(saved, null, false);
        assertEquals(List.of(ActuatorControlMode.COMPUTER), loaded.applied);

        // Another block entity of the same type without the analog hook gets no slot.
        SmartBlockEntity plain = new SmartBlockEntity(type, new BlockPos(1, 64, 0), Blocks.AIR.defaultBlockState()) {
            @Override
            public void addBehaviours(List<BlockEntityBehaviour> behaviours) {
            }
        };
        Map<BehaviourType<?>, BlockEntityBehaviour> none = new HashMap<>();
        AnalogFlapControlModeRegistration.register(new BlockEntityBehaviourEvent(plain, none));
        assertNull(none.get(AnalogFlapControlModeBehaviour.TYPE));
    }
}
