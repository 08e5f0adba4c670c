/*
 * Holds the fixed palette for the grid view and builds grid-line, axis and origin colours whose
 * alpha depends on zoom scale and a brightness multiplier. Each line-colour method computes a
 * visibility weight with smoothstep and multiplies its base alpha by it. tunedColor then applies
 * brightness, caps the alpha and returns null when the line would be practically invisible.
 */
package agora.ui.grid;

import java.awt.Color;

public final class GridStyle {
    public static final double MIN_BRIGHTNESS = 0.0;
    public static final double MAX_BRIGHTNESS = 2.4;
    public static final double BRIGHTNESS_STEP = 0.2;

    public static final Color FIELD_BACKGROUND = new Color(18, 22, 29);
    public static final Color TOP_BAR_BACKGROUND = new Color(25, 30, 39);
    public static final Color TOP_BAR_DIVIDER = new Color(45, 53, 68);
    public static final Color STATUS_BAR_BACKGROUND = new Color(21, 26, 34);
    public static final Color STATUS_BAR_TEXT = new Color(156, 172, 196);
    public static final Color STATUS_BAR_MUTED = new Color(102, 116, 140);
    public static final Color STATUS_BAR_LINK = new Color(192, 214, 242);
    public static final Color CONTROL_TRACK_BG = new Color(16, 20, 27);
    public static final Color CONTROL_TRACK_BORDER = new Color(56, 67, 86);
    public static final Color CONTROL_ACTIVE_FILL = new Color(56, 108, 168);
    public static final Color CONTROL_ACTIVE_BORDER = new Color(102, 160, 224);
    public static final Color CONTROL_HOVER_BG = new Color(34, 42, 56);
    public static final Color CONTROL_TEXT_ACTIVE = new Color(238, 245, 255);
    public static final Color CONTROL_TEXT_INACTIVE = new Color(142, 156, 178);
    public static final Color CONTROL_TEXT_HOVER = new Color(196, 210, 232);

    /**
     * RGB triples read by tunedColor; alpha comes separately from the matching base alpha below.
     */
    private static final int[] MINOR_RGB = { 140, 162, 192 };
    private static final int[] MAJOR_RGB = { 160, 184, 216 };
    private static final int[] SUPER_MAJOR_RGB = { 180, 204, 236 };
    private static final int[] AXIS_X_RGB = { 104, 176, 224 };
    private static final int[] AXIS_Y_RGB = { 206, 160, 114 };
    private static final int[] ORIGIN_PIP_RGB = { 190, 216, 244 };

    private static final double MINOR_BASE_ALPHA = 0.14;
    private static final double MAJOR_BASE_ALPHA = 0.25;
    private static final double SUPER_MAJOR_BASE_ALPHA = 0.36;
    private static final double AXIS_X_BASE_ALPHA = 0.28;
    private static final double AXIS_Y_BASE_ALPHA = 0.24;
    private static final double ORIGIN_PIP_BASE_ALPHA = 0.45;

    public static final Color HOVER_TILE_FILL = new Color(110, 176, 236, 22);
    public static final Color HOVER_TILE_BORDER = new Color(146, 204, 250, 115);

    public static final Color HUD_BG = new Color(18, 22, 29, 205);
    public static final Color HUD_BORDER = new Color(58, 70, 90, 160);
    public static final Color HUD_TEXT = new Color(168, 184, 208, 225);

    public static final Color CARD_BG = new Color(22, 28, 39, 242);
    public static final Color CARD_SHADOW = new Color(4, 7, 12, 130);
    public static final Color CARD_TITLE = new Color(238, 244, 255);
    public static final Color CARD_LABEL = new Color(130, 146, 172);
    public static final Color CARD_VALUE = new Color(206, 218, 236);
    public static final Color CARD_HINT = new Color(116, 152, 198);

    /**
     * Multiplies every tuned alpha: at 0 every tuned colour is null, and values above 1 brighten
     * up to the alpha cap.
     */
    private double brightnessScale = 1.0;

    public double getBrightnessScale() {
        return brightnessScale;
    }

    public void setBrightnessScale(double value) {
        // Clamped to the brightness range and rounded to two decimals.
        brightnessScale = Math.round(Math.max(MIN_BRIGHTNESS, Math.min(MAX_BRIGHTNESS, value)) * 100.0) / 100.0;
    }

    public void adjustBrightness(double delta) {
        setBrightnessScale(brightnessScale + delta);
    }

    /**
     * 1.0 is already in range and rounded, so it is assigned directly.
     */
    public void resetBrightness() {
        brightnessScale = 1.0;
    }

    /**
     * Scale is in pixels per world unit. Minor lines are null at 8 px or less and at full weight
     * from 24 px. Example at 16 px: smoothstep gives 0.5, alpha 0.07 and an alpha byte of 18.
     */
    public Color minorLineColor(double scale) {
        double visibility = smoothstep(8.0, 24.0, scale);
        return tunedColor(MINOR_RGB, MINOR_BASE_ALPHA * visibility);
    }

    public Color majorLineColor(double scale) {
        // Evaluated at five times the scale, so major lines fade in as scale rises from 2 to 5.6.
        double visibility = smoothstep(10.0, 28.0, scale * 5.0);
        return tunedColor(MAJOR_RGB, MAJOR_BASE_ALPHA * visibility);
    }

    public Color superMajorLineColor(double scale) {
        // Never fades out entirely: the weight falls from 1 to 0.78 as scale rises from 20 to 60.
        double visibility = 1.0 - 0.22 * smoothstep(20.0, 60.0, scale);
        return tunedColor(SUPER_MAJOR_RGB, SUPER_MAJOR_BASE_ALPHA * visibility);
    }

    public Color xAxisColor() {
        return tunedColor(AXIS_X_RGB, AXIS_X_BASE_ALPHA);
    }

    public Color yAxisColor() {
        return tunedColor(AXIS_Y_RGB, AXIS_Y_BASE_ALPHA);
    }

    public Color originPipColor() {
        return tunedColor(ORIGIN_PIP_RGB, ORIGIN_PIP_BASE_ALPHA);
    }

    /**
     * Callers must skip drawing on null, returned when the scaled alpha is at most 0.004. Alpha is
     * capped at 0.92, byte 235, however high brightness goes.
     */
    private Color tunedColor(int[] rgb, double alpha) {
        double scaled = alpha * brightnessScale;
        if (scaled <= 0.004) {
            return null;
        }
        int alphaByte = (int) Math.round(Math.min(0.92, scaled) * 255.0);
        return new Color(rgb[0], rgb[1], rgb[2], alphaByte);
    }

    /**
     * Cubic 3t^2 - 2t^3 on t clamped to 0..1; edge0 must differ from edge1 or the division breaks.
     */
    public static double smoothstep(double edge0, double edge1, double x) {
        double t = (x - edge0) / (edge1 - edge0);
        if (t <= 0.0) {
            return 0.0;
        }
        if (t >= 1.0) {
            return 1.0;
        }
        return t * t * (3.0 - 2.0 * t);
    }
}
