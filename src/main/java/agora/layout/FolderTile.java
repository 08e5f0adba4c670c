/*
 * Immutable value for one folder drawn as a single rectangle in world units. It carries the
 * folder's bounds, its place in the tree (parent territory id, depth, role) and display data such
 * as counts, latest change time, stack summary and child names. The graph layout creates one for
 * each folder it renders as an icon, passing true for topLevelLandmark.
 */
package agora.layout;

import agora.model.TerritoryRole;

import java.util.Collections;
import java.util.List;

/**
 * A folder placed in the scene as a single tile covering
 * [x, x+width] x [y, y+height].
 */
public final class FolderTile {

    private final String id;
    private final String parentTerritoryId;
    private final String name;
    private final String relativePath;
    private final int depth;
    private final TerritoryRole role;
    private final double x;
    private final double y;
    private final double width;
    private final double height;
    private final int fileCount;
    private final int subFolderCount;
    private final long latestModifiedMillis;
    private final String stackSummary;
    private final List<String> childNames;
    private final boolean topLevelLandmark;

    public FolderTile(String id, String parentTerritoryId, String name,
                      String relativePath, int depth, TerritoryRole role,
                      double x, double y, double width, double height,
                      int fileCount, int subFolderCount,
                      long latestModifiedMillis, String stackSummary,
                      List<String> childNames, boolean topLevelLandmark) {
        this.id = id;
        this.parentTerritoryId = parentTerritoryId;
        this.name = name;
        this.relativePath = relativePath;
        this.depth = depth;
        // A null role falls back to FOLDER, so getRole never returns null.
        this.role = role != null ? role : TerritoryRole.FOLDER;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fileCount = fileCount;
        this.subFolderCount = subFolderCount;
        this.latestModifiedMillis = latestModifiedMillis;
        this.stackSummary = stackSummary;
        // Null becomes an empty list. Otherwise the caller's list is wrapped in an unmodifiable
        // view rather than copied, so later changes the caller makes to that list still show
        // through.
        this.childNames = childNames == null ? List.of() : Collections.unmodifiableList(childNames);
        this.topLevelLandmark = topLevelLandmark;
    }

    public String getId() { return id; }

    public String getParentTerritoryId() { return parentTerritoryId; }

    public String getName() { return name; }

    public String getRelativePath() { return relativePath; }

    public int getDepth() { return depth; }

    public TerritoryRole getRole() { return role; }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getWidth() { return width; }

    public double getHeight() { return height; }

    public double getMaxX() { return x + width; }

    public double getMaxY() { return y + height; }

    public double centerX() { return x + width * 0.5; }

    public double centerY() { return y + height * 0.5; }

    public int getFileCount() { return fileCount; }

    public int getSubFolderCount() { return subFolderCount; }

    public long getLatestModifiedMillis() { return latestModifiedMillis; }

    public String getStackSummary() { return stackSummary; }

    public List<String> getChildNames() { return childNames; }

    public boolean isTopLevelLandmark() { return topLevelLandmark; }

    /** Whether a world point lies within this folder's bounds. */
    public boolean containsWorld(double worldX, double worldY) {
        // All four edges are inclusive, with no border inset. A point exactly on an edge shared by
        // two adjacent folders therefore matches both.
        return worldX >= x && worldX <= x + width && worldY >= y && worldY <= y + height;
    }
}
