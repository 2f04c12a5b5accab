/*
 * Pins down how ReticleColorDraft behaves. It checks hsvToRgb round the hue circle, and how
 * selecting a hue or a colour keeps the stored hue and saturation when the colour itself has none.
 * It also checks that a hex edit either sets the colour or marks the draft invalid while keeping
 * the text that was typed. The draft holds hue, saturation and value next to its rgb result, and
 * reset goes back to the colour the draft was built with.
 */
package ace.flight.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The colour picker's draft: HSV conversion, markers that stay put, and hex edits. */
class ReticleColorDraftTest {
    @Test
    void hsvTurnsIntoRgbRoundTheHueCircle() {
        assertEquals(0xFF0000, ReticleColorDraft.hsvToRgb(0.0, 1.0, 1.0));
        assertEquals(0x00FF00, ReticleColorDraft.hsvToRgb(1.0 / 3.0, 1.0, 1.0));
        assertEquals(0x0000FF, ReticleColorDraft.hsvToRgb(2.0 / 3.0, 1.0, 1.0));
        assertEquals(0xFF0000, ReticleColorDraft.hsvToRgb(1.0, 1.0, 1.0), "the bottom of the hue strip is red again");
        assertEquals(0xFFFFFF, ReticleColorDraft.hsvToRgb(0.4, 0.0, 1.0));
        assertEquals(0x000000, ReticleColorDraft.hsvToRgb(0.4, 1.0, 0.0));
        // Hue 1/12 is 30 degrees, half way from red to yellow; value 128/255 gives red 0x80, and
        // green is half of that, 0x40.
        assertEquals(0x804000, ReticleColorDraft.hsvToRgb(1.0 / 12.0, 1.0, 128 / 255.0));
    }

    @Test
    void thePickerKeepsTheHueOfAGreyAndTheSaturationOfBlack() {
        // 0x14FF00 has a full channel, so its value reads 1.
        ReticleColorDraft draft = new ReticleColorDraft(0x14FF00);
        assertEquals(0x14FF00, draft.rgb());
        assertEquals(1.0, draft.value());

        draft.selectHue(0.5);
        assertEquals(0x00FFFF, draft.rgb());
        // Saturation 0 at value 0.5 gives grey; 0.5 of 255 is 127.5, which rounds to 0x80 in each
        // channel.
        draft.selectColor(0.0, 0.5);
        assertEquals(0x808080, draft.rgb());
        assertEquals(0.5, draft.hue(), "a grey does not move the hue marker");
        draft.selectColor(1.0, 1.0);
        assertEquals(0x00FFFF, draft.rgb());

        // Black carries no hue or saturation to read back, so both markers stay where they were.
        draft.setRgb(0x000000);
        assertEquals(1.0, draft.saturation(), "black leaves the saturation where it was");
        assertEquals(0.5, draft.hue());
        assertEquals(0.0, draft.value());
    }

    @Test
    void aHexEditOfSixDigitsSetsTheColourAndAnythingElseMarksTheDraftInvalid() {
        ReticleColorDraft draft = new ReticleColorDraft(0xFFFFFF);
        // Lower case and a leading # are both accepted; hex() gives the digits back in upper case.
        draft.editHex("#12ab34");
        assertTrue(draft.valid());
        assertEquals(0x12AB34, draft.rgb());
        assertEquals("#12AB34", draft.hex());
        draft.editHex("00ff00");
        assertEquals(0x00FF00, draft.rgb(), "the # is optional");

        // Five digits make the draft invalid.
        draft.editHex("#12AB3");
        assertFalse(draft.valid());
        assertEquals(0x00FF00, draft.rgb(), "the colour stays the last good one");
        assertEquals("#12AB3", draft.hex(), "the field keeps what was typed");

        // reset goes back to 0xFFFFFF, the colour the draft was built with, and clears the invalid
        // mark.
        draft.reset();
        assertTrue(draft.valid());
        assertEquals(0xFFFFFF, draft.rgb());
        assertEquals("#FFFFFF", draft.hex());
    }
}
