/*
 * Drives BrassPresetSlider through mouse, tick and key events and watches which preset indices
 * reach its choose callback, which collects them in chosen. The slider helper builds a widget at
 * (100, 100) with three options and starts it on index 0, so each test begins from the first
 * preset. A short left click steps one preset. A right button held for HOLD_TICKS ticks opens the
 * strip, which must be laid out with layoutPopup before a release can pick a cell by pointer
 * position. Keys open, walk, confirm or cancel the same strip.
 */
package ace.flight.neoforge.client.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/** The preset selector: a click steps, a hold opens the strip, the keys walk it. */
class BrassPresetSliderTest {
    /**
     * Filled by the choose callback, one entry per preset actually chosen; cancelling adds
     * nothing.
     */
    private final List<Integer> chosen = new ArrayList<>();

    private BrassPresetSlider slider() {
        List<BrassPresetSlider.Option> options = List.of(new BrassPresetSlider.Option(Component.literal("a"), 0, 0),
                new BrassPresetSlider.Option(Component.literal("b"), 0, 15),
                new BrassPresetSlider.Option(Component.literal("c"), 0, 30));
        BrassPresetSlider slider = new BrassPresetSlider(100, 100,
                ResourceLocation.fromNamespaceAndPath("test", "t.png"),
                Component.literal("mode"), options, Component.literal("a"), Component.literal("hold"),
                button -> Component.literal("release " + button), Component.literal("keys"), chosen::add, lines -> {
                });
        slider.setSelected(0);
        return slider;
    }

    @Test
    void aClickStepsAndAHeldButtonChoosesThePresetUnderThePointer() {
        BrassPresetSlider slider = slider();
        assertTrue(slider.mouseClicked(110, 110, 0));
        assertTrue(slider.mouseReleased(110, 110, 0));
        // Release after a short click steps from index 0 to 1, which is what reaches the callback.
        assertEquals(List.of(1), chosen);

        // Held with the right button: the strip opens after the hold time.
        assertTrue(slider.mouseClicked(110, 110, 1));
        for (int tick = 1; tick < BrassPresetSlider.HOLD_TICKS; tick++) {
            slider.tick();
        }
        assertFalse(slider.isInteracting());
        slider.tick();
        assertTrue(slider.isInteracting());
        slider.layoutPopup(new Font(), 0, 0, 400, 300);
        // Three cells of 26 pixels, centred on the widget: 81..159; the pointer is over the third.
        assertTrue(slider.mouseReleased(150, 70, 0));
        assertTrue(slider.isInteracting(), "letting go of the other button chooses nothing");
        assertTrue(slider.mouseReleased(150, 70, 1));
        assertFalse(slider.isInteracting());
        assertEquals(List.of(1, 2), chosen);
        assertEquals(2, slider.getSelected());

        slider.active = false;
        assertFalse(slider.mouseClicked(110, 110, 0), "an inactive selector takes no clicks");
    }

    @Test
    void theKeysOpenWalkChooseAndCancel() {
        BrassPresetSlider slider = slider();
        // Key 257 on a closed slider opens the strip and reports the key as handled.
        assertTrue(slider.keyPressed(257, 0, 0));
        assertTrue(slider.isInteracting());
        slider.keyPressed(262, 0, 0);
        // Key 256 closes the strip after one step of key 262, and nothing reaches chosen, so
        // selection stays at index 0.
        slider.keyPressed(256, 0, 0);
        assertFalse(slider.isInteracting());
        assertTrue(chosen.isEmpty(), "Escape chooses nothing");

        // Key 32 opens the strip again from index 0; three presses of key 262 would pass index 2,
        // but only indices 0 to 2 exist, so key 257 then chooses 2.
        slider.keyPressed(32, 0, 0);
        slider.keyPressed(262, 0, 0);
        slider.keyPressed(262, 0, 0);
        slider.keyPressed(262, 0, 0);
        slider.keyPressed(257, 0, 0);
        assertEquals(List.of(2), chosen, "the walk stops at the last preset");
    }
}
