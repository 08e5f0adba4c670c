package agora.model;

/** Silhouette used to draw a file tile. */
public enum TileShape {
    /**
     * Each FileKind names one shape. SQUARE_SLAB and DOC_SHEET are shared by several kinds.
     */
    SPHERE,
    SQUARE_SLAB,
    OCTAGON,
    HEXAGON,
    BROWSER_CARD,
    DOC_SHEET,
    MEDIA_FRAME,
    CAPSULE_PILL,
    TABLE_GRID
}
