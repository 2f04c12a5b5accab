/*
 * Checks the tooltip lines the mod adds to another mod's item. Items are registered under the
 * create namespace and their tooltips are read through Screen.getTooltipFromItem with the shift
 * key simulated up and down. The name line is dropped, so only the added lines are compared. Shift
 * is always put back up so the shared client state doesn't leak into other tests.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ace.flight.host.FlightHost;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Compatibility lines for other mods' flight blocks, from the start in the stand-in host. */
class FlightCompatTooltipHandlerTest {
    @BeforeAll
    static void boot() throws Exception {
        // Only started for its side effects: the shared host must be up before items are
        // registered or tooltips built.
        FlightHost.shared();
    }

    /** The hovered stack's tooltip below its name. */
    private static List<Component> tooltip(Item item) {
        List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), new ItemStack(item));
        return lines.subList(1, lines.size());
    }

    @Test
    void compatibleBlocksShowAHintThenTheirDetailsWithShift() {
        // Create's encased fan, as Create would register it.
        Item fan = Registry.register(BuiltInRegistries.ITEM,
                ResourceLocation.fromNamespaceAndPath("create", "encased_fan"), new Item(new Item.Properties()));
        // A second item under the same namespace that must get no lines, so matching is by item
        // id, not by namespace.
        Item other = Registry.register(BuiltInRegistries.ITEM,
                ResourceLocation.fromNamespaceAndPath("create", "cogwheel"), new Item(new Item.Properties()));
        try {
            // Without shift, the single hint line is the whole tooltip.
            Screen.setShiftDown(false);
            assertEquals(List.of(Component.translatable("tooltip.create_flight_control.compat.hold_shift")),
                    tooltip(fan));
            Screen.setShiftDown(true);
            List<Component> details = tooltip(fan);
            // With shift, seven detail lines replace the hint; the last is compared against its
            // own key string.
            assertEquals(7, details.size());
            assertEquals("tooltip.create_flight_control.compat.encased_fan.line.7", details.getLast().getString());
            assertEquals(List.of(ChatFormatting.WHITE, ChatFormatting.BOLD),
                    ((MutableComponent) details.get(3)).getStyle());
            // The cogwheel adds nothing, shift held or not.
            assertTrue(tooltip(other).isEmpty());
        } finally {
            // Reset in finally, so a failed assertion never leaves shift held.
            Screen.setShiftDown(false);
        }
    }
}
