/*
 * Holds one level of the ghost pyramid: its elevation, its square side, the measured size of its
 * packed content and the clusters placed on it. The constructor copies the clusters into an
 * unmodifiable list and sums their folder and file counts once, so the counts always match the
 * clusters given at construction.
 */
package agora.ghost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GhostTier {
    private final int level;
    private final double z;
    /**
     * As GhostPyramidBuilder sets it, the side is the larger content dimension plus padding, or a
     * floor, so it is never smaller than contentWidth or contentHeight.
     */
    private final double side;
    private final double contentWidth;
    private final double contentHeight;
    private final List<GhostCluster> clusters;
    private final int folderCount;
    private final int fileCount;

    public GhostTier(int level, double z, double side, double contentWidth, double contentHeight, List<GhostCluster> clusters) {
        this.level = level;
        this.z = z;
        this.side = side;
        this.contentWidth = contentWidth;
        this.contentHeight = contentHeight;
        this.clusters = Collections.unmodifiableList(new ArrayList<>(clusters));

        int folders = 0;
        int files = 0;
        for (GhostCluster cluster : this.clusters) {
            folders += cluster.getFolderCount();
            files += cluster.getFileCount();
        }
        this.folderCount = folders;
        this.fileCount = files;
    }

    public int getLevel() {
        return level;
    }

    public double getZ() {
        return z;
    }

    public double getSide() {
        return side;
    }

    public double halfSide() {
        return side * 0.5;
    }

    public double getContentWidth() {
        return contentWidth;
    }

    public double getContentHeight() {
        return contentHeight;
    }

    public List<GhostCluster> getClusters() {
        return clusters;
    }

    public int getFolderCount() {
        return folderCount;
    }

    public int getFileCount() {
        return fileCount;
    }

    public int getTotalItemCount() {
        return folderCount + fileCount;
    }
}
