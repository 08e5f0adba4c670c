/*
 * Holds one laid-out rectangle of the scene together with its tree links and summary data. id and
 * parentId tie it to its parent, depth ranks it, and x, y, width and height give its world box.
 * The far edges, centre and containment test are derived from that box. SceneLayout sorts, indexes
 * and hit-tests territories through these values, and every field is fixed at construction.
 */
package agora.layout;

import agora.model.TerritoryRole;

import java.util.Collections;
import java.util.List;

/**
 * Rectangular region of the layout with an assigned role.
 */
public final class Territory {

    private final String id;
    private final String parentId;
    private final String name;
    private final String relativePath;
    private final int depth;
    private final TerritoryRole role;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final int fileCount;
    private final int subterritoryCount;
    private final long latestModifiedMillis;
    private final String stackSummary;
    private final List<String> childTerritoryNames;

    public Territory(
            String id,
            String parentId,
            String name,
            String relativePath,
            int depth,
            TerritoryRole role,
            double x,
            double y,
            double width,
            double height,
            int fileCount,
            int subterritoryCount,
            long latestModifiedMillis,
            String stackSummary,
            List<String> childTerritoryNames) {
        this.id = id;
        this.parentId = parentId;
        this.name = name;
        this.relativePath = relativePath;
        this.depth = depth;
        this.role = role;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fileCount = fileCount;
        this.subterritoryCount = subterritoryCount;
        this.latestModifiedMillis = latestModifiedMillis;
        this.stackSummary = stackSummary;
        // Keeps a read-only view of the caller's list rather than a copy, so later changes by the
        // caller still show through; null becomes an empty list.
        this.childTerritoryNames = childTerritoryNames == null
                ? List.of()
                : Collections.unmodifiableList(childTerritoryNames);
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public int getDepth() {
        return depth;
    }

    public TerritoryRole getRole() {
        return role;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * x and y are the min corner, so the far edges are x + width and y + height.
     */
    public double getMaxX() {
        return x + width;
    }

    public double getMaxY() {
        return y + height;
    }

    /**
     * Centre coordinates; SceneLayout sorts by their sum.
     */
    public double centerX() {
        return x + width * 0.5;
    }

    public double centerY() {
        return y + height * 0.5;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getSubterritoryCount() {
        return subterritoryCount;
    }

    public long getLatestModifiedMillis() {
        return latestModifiedMillis;
    }

    public String getStackSummary() {
        return stackSummary;
    }

    public List<String> getChildTerritoryNames() {
        return childTerritoryNames;
    }

    /**
     * Inclusive on all four edges, so a point on a border shared by adjacent territories matches
     * both. For example, with x 0 and width 4, worldX 4 is inside.
     */
    public boolean containsWorld(double worldX, double worldY) {
        return worldX >= x && worldX <= x + width && worldY >= y && worldY <= y + height;
    }
}
