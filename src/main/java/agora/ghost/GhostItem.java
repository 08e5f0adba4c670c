/*
 * Describes one folder or file square in the ghost preview: its identity, parent, tier level,
 * name, path, rectangle on the tier and the layout object it came from. GhostPyramidBuilder fills
 * territory for folders and fileTile for files, and leaves the other null. The derived getters at
 * the end fall back to fixed defaults when their source is null, so callers can read role, kind or
 * counts without a null check.
 */
package agora.ghost;

import agora.layout.FileTile;
import agora.layout.Territory;
import agora.model.FileKind;
import agora.model.TerritoryRole;

public final class GhostItem {
    public enum Kind {
        FOLDER,
        FILE
    }

    private final String id;
    private final String parentId;
    private final Kind kind;
    private final int level;
    private final String name;
    private final String relativePath;
    private final double rx;
    private final double ry;
    private final double width;
    private final double height;
    /**
     * Set for folders; the builder passes null for files.
     */
    private final Territory territory;
    /**
     * Set for files; the builder passes null for folders.
     */
    private final FileTile fileTile;

    public GhostItem(
            String id,
            String parentId,
            Kind kind,
            int level,
            String name,
            String relativePath,
            double rx,
            double ry,
            double width,
            double height,
            Territory territory,
            FileTile fileTile) {
        this.id = id;
        this.parentId = parentId;
        this.kind = kind;
        this.level = level;
        this.name = name;
        this.relativePath = relativePath;
        this.rx = rx;
        this.ry = ry;
        this.width = width;
        this.height = height;
        this.territory = territory;
        this.fileTile = fileTile;
    }

    public String getId() {
        return id;
    }

    public String getParentId() {
        return parentId;
    }

    public Kind getKind() {
        return kind;
    }

    public boolean isFolder() {
        return kind == Kind.FOLDER;
    }

    public boolean isFile() {
        return kind == Kind.FILE;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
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
     * The item's center on the tier; the builder uses it to order items within a cluster and to
     * position the next level's frontier entry.
     */
    public double centerRx() {
        return rx + width * 0.5;
    }

    public double centerRy() {
        return ry + height * 0.5;
    }

    public Territory getTerritory() {
        return territory;
    }

    public FileTile getFileTile() {
        return fileTile;
    }

    /**
     * Without a territory, as for a file, the role reads as FOLDER.
     */
    public TerritoryRole getTerritoryRole() {
        return territory != null ? territory.getRole() : TerritoryRole.FOLDER;
    }

    public FileKind getFileKind() {
        return fileTile != null ? fileTile.getKind() : FileKind.OTHER;
    }

    /**
     * An item without a territory counts as a subtree of exactly one file with no subfolders.
     */
    public int getSubtreeFileCount() {
        return territory != null ? territory.getFileCount() : 1;
    }

    public int getSubtreeFolderCount() {
        return territory != null ? territory.getSubterritoryCount() : 0;
    }
}
