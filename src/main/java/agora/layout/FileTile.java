package agora.layout;

import agora.model.FileKind;
import agora.model.ProjectNode;

/**
 * One file lot: a 1x1 buildable parcel. Position is the top-left corner,
 * expressed in world units; the tile spans [x, x+1] x [y, y+1].
 */
public final class FileTile {

    public static final double TILE_FOOTPRINT = 0.86;

    private final String id;
    private final String territoryId;
    private final ProjectNode node;
    private final FileKind kind;
    private final double x;
    private final double y;
    private final boolean recentlyChanged;

    public FileTile(String id, String territoryId, ProjectNode node, FileKind kind,
                    double x, double y, boolean recentlyChanged) {
        this.id = id;
        this.territoryId = territoryId;
        this.node = node;
        this.kind = kind;
        this.x = x;
        this.y = y;
        this.recentlyChanged = recentlyChanged;
    }

    public String getId() { return id; }

    public String getTerritoryId() { return territoryId; }

    public ProjectNode getNode() { return node; }

    public FileKind getKind() { return kind; }

    public double getX() { return x; }

    public double getY() { return y; }

    /** Center of the 1x1 lot. */
    public double centerX() { return x + 0.5; }

    public double centerY() { return y + 0.5; }

    public boolean isRecentlyChanged() { return recentlyChanged; }

    /** Whether a world point lies on this file's lot, ignoring a thin border inset. */
    public boolean containsWorld(double worldX, double worldY) {
        // A point within 0.07 of any lot edge is rejected, so for a lot at x = 0 only worldX in
        // [0.07, 0.93] hits. Because 1 - 2 * 0.07 = 0.86, the accepted square equals
        // TILE_FOOTPRINT on each side.
        double inset = 0.07;
        return worldX >= x + inset && worldX <= x + 1.0 - inset
                && worldY >= y + inset && worldY <= y + 1.0 - inset;
    }
}
