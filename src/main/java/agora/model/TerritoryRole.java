/*
 * Lists the directory roles, each with a display label, a base color and an accent color. The pad
 * methods derive translucent variants from these colors. The fill colors grow more opaque with
 * depth up to a cap. The border and glow colors grow stronger for recently changed directories.
 * Each call returns a new Color, and the stored colors are never changed.
 */
package agora.model;

import java.awt.Color;

/**
 * Role of a directory, with a label and the base and accent colors used to style it.
 */
public enum TerritoryRole {
    ROOT("Project Root", new Color(196, 160, 74), new Color(236, 200, 114)),
    DOCS("Documentation", new Color(184, 136, 68), new Color(232, 184, 110)),
    SPECS("Specifications", new Color(66, 156, 186), new Color(126, 212, 238)),
    SOURCES("Source Code", new Color(68, 132, 204), new Color(132, 192, 250)),
    WEB("Web Frontend", new Color(54, 148, 172), new Color(114, 208, 232)),
    CONFIG("Config & Build", new Color(126, 98, 184), new Color(184, 156, 238)),
    DATA("Data & Storage", new Color(56, 154, 112), new Color(116, 214, 172)),
    TESTS("Tests", new Color(142, 98, 178), new Color(200, 158, 236)),
    FOLDER("Directory", new Color(92, 122, 162), new Color(152, 182, 222));

    private final String label;
    private final Color baseColor;
    private final Color accentColor;

    TerritoryRole(String label, Color baseColor, Color accentColor) {
        this.label = label;
        this.baseColor = baseColor;
        this.accentColor = accentColor;
    }

    public String getLabel() {
        return label;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public Color getAccentColor() {
        return accentColor;
    }

    public Color padFill(int depth) {
        // The alpha rises 12 per depth level, from 42 at depth 0. Depth 3 gives 78, and from depth
        // 4 on it stays capped at 82.
        int alpha = Math.min(82, 42 + depth * 12);
        return new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), alpha);
    }

    public Color padSideFill(int depth) {
        // Each channel is darkened by 28 and clamped at 0; SOURCES (68,132,204) becomes
        // (40,104,176). The alpha goes 78, 92, 106, 120, then caps at 130 from depth 4.
        int alpha = Math.min(130, 78 + depth * 14);
        return new Color(
                Math.max(0, baseColor.getRed() - 28),
                Math.max(0, baseColor.getGreen() - 28),
                Math.max(0, baseColor.getBlue() - 28),
                alpha);
    }

    public Color padBorder(boolean recentlyChanged) {
        // A changed directory gets a nearly opaque border (245) instead of 165, so it stands out
        // against unchanged ones.
        int alpha = recentlyChanged ? 245 : 165;
        return new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), alpha);
    }

    public Color padGlow(boolean recentlyChanged) {
        // The glow for a changed directory is about twice as strong (72 against 34).
        int alpha = recentlyChanged ? 72 : 34;
        return new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), alpha);
    }
}
