/*
 * Holds one placed group of ghost items that share a parent folder, laid out as a rectangle on a
 * tier. The builder creates one for each parent that has children at a given level. The
 * constructor copies the item list into an unmodifiable list and counts folders and files once, so
 * the getters need no loops.
 */
package agora.ghost;

import agora.model.TerritoryRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GhostCluster {
    private final String parentId;
    private final String parentName;
    private final TerritoryRole parentRole;
    private final int level;
    private final double rx;
    private final double ry;
    private final double width;
    private final double height;
    private final List<GhostItem> items;
    private final int folderCount;
    private final int fileCount;

    public GhostCluster(String parentId, String parentName, TerritoryRole parentRole, int level, double rx, double ry, double width, double height, List<GhostItem> items) {
        this.parentId = parentId;
        this.parentName = parentName;
        // A null role falls back to FOLDER, so getParentRole never returns null.
        this.parentRole = parentRole != null ? parentRole : TerritoryRole.FOLDER;
        this.level = level;
        this.rx = rx;
        this.ry = ry;
        this.width = width;
        this.height = height;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));

        int folders = 0;
        int files = 0;
        // Any item that is not a folder, including one with a null kind, is counted as a file.
        for (GhostItem it : this.items) {
            if (it.isFolder()) folders++;
            else files++;
        }
        this.folderCount = folders;
        this.fileCount = files;
    }

    public String getParentId() {
        return parentId;
    }

    public String getParentName() {
        return parentName;
    }

    public TerritoryRole getParentRole() {
        return parentRole;
    }

    public int getLevel() {
        return level;
    }

    public double getRx() {
        return rx;
    }

    public double getRy() {
        return ry;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /**
     * rx and ry are the rectangle's minimum corner, so the center is half the size further on; for
     * rx 1.0 and width 2.0 it is 2.0.
     */
    public double centerRx() {
        return rx + width * 0.5;
    }

    public double centerRy() {
        return ry + height * 0.5;
    }

    public List<GhostItem> getItems() {
        return items;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public int getFileCount() {
        return fileCount;
    }
}
