/*
 * Defines the fixed set of file categories. Each category carries a short badge, a display name,
 * the tile silhouette used to draw it, fill and border colors, and an optional header accent
 * color. The constructor stores these values and the getters only return them, so every constant
 * is fixed once the enum loads. Several kinds share a silhouette: JS, TS, TEST and OTHER all use
 * SQUARE_SLAB.
 */
package agora.model;

import java.awt.Color;

/**
 * Visual archetype for files: badge text, display name, tile shape, fill and
 * border colors, and an optional header accent color.
 */
public enum FileKind {
    JAVA("JAVA", "Java source", TileShape.SPHERE,
            new Color(144, 88, 52), new Color(228, 178, 138), null),
    JS("JS", "JavaScript", TileShape.SQUARE_SLAB,
            new Color(158, 48, 56), new Color(238, 134, 142), null),
    CSS("CSS", "Stylesheet", TileShape.OCTAGON,
            new Color(52, 118, 188), new Color(136, 196, 248), null),
    TS("TS", "TypeScript", TileShape.SQUARE_SLAB,
            new Color(46, 128, 168), new Color(122, 198, 236), null),
    HTML("HTML", "HTML document", TileShape.BROWSER_CARD,
            new Color(196, 98, 52), new Color(246, 156, 108),
            new Color(232, 134, 84)),
    MARKDOWN("MD", "Markdown doc", TileShape.DOC_SHEET,
            new Color(170, 146, 96), new Color(238, 216, 168), null),
    /**
     * The badge reads TXT, but SemanticClassifier also maps doc, docx, rst and adoc files to this
     * kind.
     */
    DOC("TXT", "Text document", TileShape.DOC_SHEET,
            new Color(98, 118, 142), new Color(180, 200, 224), null),
    PDF("PDF", "PDF document", TileShape.DOC_SHEET,
            new Color(148, 136, 150), new Color(238, 136, 150),
            new Color(196, 54, 72)),
    IMAGE("IMG", "Image asset", TileShape.MEDIA_FRAME,
            new Color(52, 144, 152), new Color(134, 222, 228), null),
    /**
     * Besides bat, cmd, sh and ps1, SemanticClassifier also sends gradle and mk files here, so
     * they get the BAT badge too.
     */
    SCRIPT("BAT", "Script / Batch", TileShape.CAPSULE_PILL,
            new Color(62, 134, 108), new Color(144, 216, 190), null),
    DATA("SQL", "Data / SQL Table", TileShape.TABLE_GRID,
            new Color(48, 140, 98), new Color(128, 220, 176),
            new Color(34, 106, 74)),
    CONFIG("CFG", "Configuration", TileShape.HEXAGON,
            new Color(114, 94, 168), new Color(186, 166, 238), null),
    /**
     * SemanticClassifier picks TEST only from the path (a test/ or tests/ folder), and only when
     * the extension alone would give OTHER.
     */
    TEST("TST", "Test file", TileShape.SQUARE_SLAB,
            new Color(132, 92, 176), new Color(194, 154, 236), null),
    /**
     * This is the fallback when neither the extension, the special names nor the path match.
     */
    OTHER("FILE", "File", TileShape.SQUARE_SLAB,
            new Color(90, 104, 126), new Color(154, 170, 194), null);

    private final String badge;
    private final String displayName;
    private final TileShape shape;
    private final Color fillColor;
    private final Color borderColor;
    private final Color headerAccent;

    FileKind(String badge, String displayName, TileShape shape,
             Color fillColor, Color borderColor, Color headerAccent) {
        this.badge = badge;
        this.displayName = displayName;
        this.shape = shape;
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.headerAccent = headerAccent;
    }

    public String getBadge() {
        return badge;
    }

    public String getDisplayName() {
        return displayName;
    }

    public TileShape getShape() {
        return shape;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    /**
     * Only HTML, PDF and DATA set an accent; every other kind returns null here, so callers must
     * handle a missing color.
     */
    public Color getHeaderAccent() {
        return headerAccent;
    }
}
