/*
 * Holds a colour being edited both as 0xRRGGBB and as hue, saturation and value. setRgb derives
 * the three from the colour; selectColor and selectHue set them and rebuild the colour through
 * hsvToRgb. editHex parses typed text into setRgb or marks the draft invalid, and reset returns to
 * the colour it was made with.
 */
package ace.flight.neoforge.client;

import java.util.Locale;

/**
 * An unsaved reticle colour behind the colour picker. It keeps its own hue, saturation and value, so the picker's
 * markers stay where they were put even where the colour alone does not fix them (the hue of a grey, the saturation of
 * black). A hex edit that does not read as six hex digits leaves the colour as it was and marks the draft invalid.
 */
final class ReticleColorDraft {
    private final int initialRgb;
    private int rgb;
    private double hue;
    private double saturation;
    private double value;
    private boolean valid = true;
    /** The text of the last hex edit while it is invalid; null while the draft is valid. */
    private String invalidHex;

    ReticleColorDraft(int rgb) {
        // Only the low 24 bits are kept, so an alpha byte in the input is dropped.
        this.initialRgb = rgb & 0xFFFFFF;
        setRgb(rgb);
    }

    int rgb() {
        return rgb;
    }

    void setRgb(int rgb) {
        this.rgb = rgb & 0xFFFFFF;
        valid = true;
        invalidHex = null;
        int r = this.rgb >> 16 & 0xFF;
        int g = this.rgb >> 8 & 0xFF;
        int b = this.rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        value = max / 255.0D;
        // Black has no saturation and a grey no hue: the earlier ones are kept.
        if (max == 0) {
            return;
        }
        // For 200, 100, 50 this gives (200 - 50) / 200 = 0.75.
        saturation = (max - min) / (double) max;
        if (max == min) {
            return;
        }
        double delta = max - min;
        // Red-based example 255, 0, 128: max is r, so the sector is (0 - 128) / 255, about -0.502,
        // and adding 1 before the modulus wraps it to a hue of about 0.916; pure blue gives 4 / 6,
        // about 0.667.
        double sector = max == r ? (g - b) / delta : max == g ? 2.0D + (b - r) / delta : 4.0D + (r - g) / delta;
        hue = (sector / 6.0D + 1.0D) % 1.0D;
    }

    boolean valid() {
        return valid;
    }

    /** "#RRGGBB", or the text of an invalid edit as typed. */
    String hex() {
        return invalidHex != null ? invalidHex : String.format(Locale.ROOT, "#%06X", rgb);
    }

    void editHex(String text) {
        String digits = text.startsWith("#") ? text.substring(1) : text;
        // Exactly six characters that each read as a hex digit, with an optional leading #; a sign
        // or a seventh digit fails, so parseInt always fits.
        if (digits.length() != 6 || !digits.chars().allMatch(c -> Character.digit(c, 16) >= 0)) {
            valid = false;
            // Kept as typed, so hex() shows the bad text back instead of the last good colour.
            invalidHex = text;
            return;
        }
        setRgb(Integer.parseInt(digits, 16));
    }

    /** Back to the colour the draft was made with. */
    void reset() {
        setRgb(initialRgb);
    }

    double hue() {
        return hue;
    }

    double saturation() {
        return saturation;
    }

    double value() {
        return value;
    }

    void selectColor(double saturation, double value) {
        this.saturation = clamp01(saturation);
        this.value = clamp01(value);
        applyHsv();
    }

    void selectHue(double hue) {
        this.hue = clamp01(hue);
        applyHsv();
    }

    private void applyHsv() {
        rgb = hsvToRgb(hue, saturation, value);
        valid = true;
        // Any picker move replaces an invalid hex edit with a valid colour.
        invalidHex = null;
    }

    /** Hue, saturation and value each from 0 to 1 (a hue of 1 is red again), to 0xRRGGBB. */
    static int hsvToRgb(double hue, double saturation, double value) {
        double h = clamp01(hue) * 6.0D;
        double s = clamp01(saturation);
        double v = clamp01(value);
        // A hue of 1 gives h = 6, and % 6 turns it back to sector 0, red, with f = 0.
        int sector = (int) Math.floor(h) % 6;
        double f = h - Math.floor(h);
        double p = v * (1.0D - s);
        double q = v * (1.0D - s * f);
        double t = v * (1.0D - s * (1.0D - f));
        double[] rgb = switch (sector) {
            case 0 -> new double[] {v, t, p};
            case 1 -> new double[] {q, v, p};
            case 2 -> new double[] {p, v, t};
            case 3 -> new double[] {p, q, v};
            case 4 -> new double[] {t, p, v};
            // Sector 5, magenta to red.
            default -> new double[] {v, p, q};
        };
        return channel(rgb[0]) << 16 | channel(rgb[1]) << 8 | channel(rgb[2]);
    }

    private static int channel(double fraction) {
        // Rounded, so 0.5 becomes 128, not 127.
        return (int) Math.round(fraction * 255.0D);
    }

    private static double clamp01(double value) {
        // NaN falls to 0.
        return value > 0.0D ? Math.min(value, 1.0D) : 0.0D;
    }
}
