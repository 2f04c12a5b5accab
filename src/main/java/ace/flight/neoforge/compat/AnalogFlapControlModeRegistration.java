/*
 * Attaches an AnalogFlapControlModeBehaviour to block entities of the analog compact flap bearing
 * type, if that type is registered. It listens to Create's behaviour event at the lowest priority,
 * looks the type up by id, and registers a factory that attaches the behaviour only to owners that
 * implement AnalogFlapControl.
 */
package ace.flight.neoforge.compat;

import com.simibubi.create.api.event.BlockEntityBehaviourEvent;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "create_flight_control")
public final class AnalogFlapControlModeRegistration {
    public static final ResourceLocation BEARING_TYPE =
            ResourceLocation.fromNamespaceAndPath("compactflap", "analog_compact_flap_bearing");

    private AnalogFlapControlModeRegistration() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(BlockEntityBehaviourEvent event) {
        // When the id is absent from the block entity registry, nothing is registered.
        BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(BEARING_TYPE)
                .ifPresent(type -> registerForType(event, (BlockEntityType<SmartBlockEntity>) type));
    }

    static void registerForType(BlockEntityBehaviourEvent event, BlockEntityType<SmartBlockEntity> type) {
        event.forType(type, owner -> {
            // Owners that already carry the behaviour are skipped, so it is never attached twice.
            if (owner instanceof AnalogFlapControl control
                    && owner.getBehaviour(AnalogFlapControlModeBehaviour.TYPE) == null) {
                event.attach(new AnalogFlapControlModeBehaviour(owner, control));
            }
        });
    }
}
