/*
 * Gives six flight controller items the same stress-impact tooltip section: an empty line, a gray
 * translated heading, and a green line that pairs a progress bar from TooltipHelper with a fixed
 * 64 stress units. The modifier is registered for each item during client setup.
 */
package ace.flight.neoforge.client;

import ace.flight.neoforge.FlightBlocksNeoForge;

import com.simibubi.create.foundation.item.TooltipHelper;
import com.simibubi.create.foundation.item.TooltipModifier;
import com.simibubi.create.foundation.utility.CreateLang;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT)
public final class ControllerStressTooltip {
    /**
     * One instance serves all six items; it appends to the end of the list it is given and leaves
     * earlier lines in place.
     */
    private static final TooltipModifier STRESS_TOOLTIP = event -> {
        final List<Component> tooltip = event.getToolTip();
        tooltip.add(CommonComponents.EMPTY);
        tooltip.add(CreateLang.translateDirect("tooltip.stressImpact")
            .withStyle(ChatFormatting.GRAY));
        // The 64 is a literal and is not read from any stress value, so it must be edited here if
        // the controllers' impact changes.
        tooltip.add(Component.literal(TooltipHelper.makeProgressBar(3, 1) + "64 ")
            .append(CreateLang.translateDirect("generic.unit.stress"))
            .withStyle(ChatFormatting.GREEN));
    };

    private ControllerStressTooltip() {
    }

    @SubscribeEvent
    public static void register(final FMLClientSetupEvent event) {
        // enqueueWork runs the registrations on the main thread instead of the parallel setup
        // worker that dispatches FMLClientSetupEvent.
        event.enqueueWork(() -> {
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.ATTITUDE_HOLD_ITEM.get(), STRESS_TOOLTIP);
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_ITEM.get(), STRESS_TOOLTIP);
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.ALTITUDE_HOLD_ITEM.get(), STRESS_TOOLTIP);
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.VELOCITY_COUPLER_ITEM.get(), STRESS_TOOLTIP);
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.DISTANCE_COUPLER_ITEM.get(), STRESS_TOOLTIP);
            TooltipModifier.REGISTRY.register(FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_ITEM.get(), STRESS_TOOLTIP);
        });
    }
}
