/*
 * Builds the tooltip a hovered stack of each controller item shows and checks its lines. The host
 * is started once beforehand so that the items and their tooltip modifiers exist. All six
 * controllers are expected to carry the same stress line, so one loop checks each with the same
 * assertions.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ace.flight.host.FlightHost;
import ace.flight.neoforge.FlightBlocksNeoForge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The stress line on the controllers' tooltips, from the start in the stand-in host. */
class ControllerStressTooltipTest {
    @BeforeAll
    static void boot() throws Exception {
        // Only the start is needed; the returned host is not kept.
        FlightHost.shared();
    }

    @Test
    void controllersShowTheirStressImpact() {
        for (var item : List.of(FlightBlocksNeoForge.ATTITUDE_HOLD_ITEM,
                FlightBlocksNeoForge.MOUSE_FLIGHT_CONTROLLER_ITEM,
                FlightBlocksNeoForge.ALTITUDE_HOLD_ITEM, FlightBlocksNeoForge.VELOCITY_COUPLER_ITEM,
                FlightBlocksNeoForge.DISTANCE_COUPLER_ITEM, FlightBlocksNeoForge.ANGULAR_VELOCITY_COUPLER_ITEM)) {
            // The tooltip a hovered stack shows: its name, then Create's modifier's lines.
            List<Component> lines = Screen.getTooltipFromItem(Minecraft.getInstance(), new ItemStack(item.get()));
            // Four lines: the item's name, a blank line, the stress heading and the stress value.
            // Each is compared by the text getString returns.
            assertEquals(4, lines.size());
            assertEquals("", lines.get(1).getString());
            assertEquals("create.tooltip.stressImpact", lines.get(2).getString());
            assertEquals("\u2588\u2592\u2592 64 create.generic.unit.stress", lines.get(3).getString());
            assertEquals(List.of(ChatFormatting.GREEN), ((MutableComponent) lines.get(3)).getStyle());
        }
    }
}
