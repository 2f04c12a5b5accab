/*
 * Adds translated compatibility notes to the tooltips of items from optional mods, keyed by
 * registry id so those mods need not be present. onItemTooltip works out the stack's item id and
 * the Shift state. appendCompatibilityTooltip then looks up that id's TooltipSpec: without Shift
 * it adds one yellow hint line, and with Shift it adds the spec's numbered lines, each styled by
 * its position.
 */
package ace.flight.neoforge.client;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds concise, localized Shift-details to optional flight-compatible blocks.
 * The text remains in ordinary lang files and this class never requires the
 * companion mods at compile time.
 */
@EventBusSubscriber(modid = "create_flight_control", value = Dist.CLIENT)
public final class FlightCompatTooltipHandler {
    /**
     * Map.ofEntries throws on a duplicate key when the class loads, so each namespace and path
     * pair here must be distinct. Several entries may still share a key suffix, as the swivel
     * entries do.
     */
    private static final Map<ResourceLocation, TooltipSpec> TOOLTIP_SPECS = Map.ofEntries(
        entry("create", "mechanical_bearing", "flap_bearing", 7),
        entry("compactflap", "analog_compact_flap_bearing", "analog_flap_bearing", 8),
        entry("control_engineering", "thrust_core", "control_engineering", 7),
        entry("synaxis", "compact_flap", "synaxis_flap", 7),
        entry("simulated", "swivel_bearing", "swivel_mount", 6),
        entry("compactflap", "analog_swivel_bearing", "swivel_mount", 6),
        entry("compactflap", "compact_swivel_flap", "swivel_mount", 6),
        entry("compact_flap", "analog_swivel_bearing", "swivel_mount", 6),
        entry("compact_flap", "compact_swivel_flap", "swivel_mount", 6),
        entry("simulated", "optical_sensor", "optical_sensor", 6),
        entry("aeronautics", "gyroscopic_propeller_bearing", "gyroscopic_propeller_bearing", 7),
        entry("aeronautics", "propeller_bearing", "aeronautics_propeller", 7),
        entry("aeronautics", "smart_propeller", "aeronautics_propeller", 7),
        entry("aeronautics", "andesite_propeller", "aeronautics_propeller", 7),
        entry("aeronautics", "wooden_propeller", "aeronautics_propeller", 7),
        entry("aeroengineering", "engine_fan", "aero_engine", 7),
        entry("aeroengineering", "large_engine_fan", "aero_engine", 7),
        entry("aeroengineering", "engine_propeller", "aero_engine", 7),
        entry("createthrusters", "thruster", "gadgets_thruster", 7),
        entry("createthrusters", "small_thruster", "gadgets_thruster", 7),
        entry("createthrusters", "rcs_thruster", "gadgets_rcs_thruster", 7),
        entry("createthrusters", "creative_rcs_thruster", "gadgets_rcs_thruster", 7),
        entry("create", "encased_fan", "encased_fan", 7),
        entry("aeronautics", "adjustable_burner", "aeronautics_lift", 6),
        entry("aeronautics", "steam_vent", "aeronautics_lift", 6),
        entry("aero_reformation", "rcs_thruster", "rcs_thruster", 6),
        entry("createpropulsion", "thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "creative_thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "ion_thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "vector_thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "liquid_vector_thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "creative_vector_thruster", "createpropulsion_thruster", 6),
        entry("createpropulsion", "solid_fuel_thruster", "createpropulsion_thruster", 6)
    );

    private FlightCompatTooltipHandler() {
    }

    @SubscribeEvent
    public static void onItemTooltip(final ItemTooltipEvent event) {
        final ItemStack stack = event.getItemStack();
        // An empty stack gets nothing, even if its item id would match an entry.
        if (stack.isEmpty()) {
            return;
        }
        appendCompatibilityTooltip(BuiltInRegistries.ITEM.getKey(stack.getItem()),
            Screen.hasShiftDown(), event.getToolTip());
    }

    /**
     * Takes the id and the Shift state as arguments instead of reading them, so its result depends
     * only on its inputs and the list it appends to. An id with no entry adds nothing.
     */
    static void appendCompatibilityTooltip(final ResourceLocation itemId, final boolean expanded,
        final List<Component> tooltip) {
        final TooltipSpec spec = TOOLTIP_SPECS.get(itemId);
        if (spec == null) {
            return;
        }
        if (!expanded) {
            tooltip.add(Component.translatable("tooltip.create_flight_control.compat.hold_shift")
                .withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Builds each key from the prefix and the line number; e.g. create:mechanical_bearing with
        // Shift held adds keys ending flap_bearing.line.1 through flap_bearing.line.7. Each key
        // needs a lang entry, or the raw key is shown.
        for (int line = 1; line <= spec.lineCount(); line++) {
            tooltip.add(styleLine(
                Component.translatable(spec.keyPrefix() + ".line." + line), line));
        }
    }

    private static Component styleLine(final Component line, final int lineNumber) {
        return switch (lineNumber) {
            case 1 -> line.copy().withStyle(ChatFormatting.DARK_GRAY);
            case 2 -> line.copy().withStyle(ChatFormatting.YELLOW);
            case 3 -> line.copy().withStyle(ChatFormatting.DARK_GRAY);
            case 4 -> line.copy().withStyle(ChatFormatting.WHITE, ChatFormatting.BOLD);
            default -> line.copy().withStyle(ChatFormatting.GRAY);
        };
    }

    /**
     * The lookup key comes from the namespace and path, and the translation prefix is keySuffix
     * appended to the shared compat key base.
     */
    private static Map.Entry<ResourceLocation, TooltipSpec> entry(final String namespace,
        final String itemPath, final String keySuffix, final int lineCount) {
        return Map.entry(ResourceLocation.fromNamespaceAndPath(namespace, itemPath),
            new TooltipSpec("tooltip.create_flight_control.compat." + keySuffix, lineCount));
    }

    /**
     * keyPrefix leaves out the ".line.N" ending; lineCount is how many numbered lines exist,
     * counting from 1.
     */
    private record TooltipSpec(String keyPrefix, int lineCount) {
    }
}
