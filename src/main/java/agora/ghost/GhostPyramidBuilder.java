/*
 * Builds a GhostPyramid from a scene layout by walking the folder tree breadth first from a root
 * territory, one tier per depth level. It first groups the layout's ghost territories and file
 * tiles by parent id and sorts each group by name, ignoring case. Each pass then forms a cluster
 * for every frontier parent that has children, measures it, packs the clusters into centered rows
 * and queues every placed folder as a parent for the next pass. Each tier's side and its rise in
 * elevation come from the packed content.
 */
package agora.ghost;

import agora.layout.FileTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class GhostPyramidBuilder {
    /**
     * Caps the number of tiers built, whatever the depth of the tree.
     */
    private static final int MAX_BFS_DEPTH = 48;

    public static final double APEX_SIDE = 1.65;

    private static final double TIER_PAD = 0.56;
    private static final double CLUSTER_GAP = 0.62;
    private static final double CLUSTER_PAD_X = 0.34;
    private static final double CLUSTER_HEADER_H = 0.60;
    private static final double CLUSTER_PAD_TOP_SINGLE = 0.28;
    private static final double CLUSTER_PAD_BOTTOM = 0.30;
    private static final double SECTION_GAP = 0.38;

    private static final double BASE_FOLDER_W = 1.14;
    private static final double BASE_FOLDER_H = 0.96;
    private static final double BASE_FOLDER_PITCH_X = 1.42;
    private static final double BASE_FOLDER_PITCH_Y = 1.24;
    private static final double BASE_FILE_SIZE = 0.76;
    private static final double BASE_FILE_PITCH = 0.96;

    private GhostPyramidBuilder() {}

    public static GhostPyramid build(SceneLayout layout, Territory rootTerritory, double baseZ) {
        // Returns null rather than an empty pyramid when either input is missing.
        if (layout == null || rootTerritory == null) {
            return null;
        }

        Map<String, List<Territory>> subFoldersByParent = new HashMap<>();
        for (Territory t : layout.getGhostTerritories()) {
            String parentId = t.getParentId();
            // Entries with no parent, or that name themselves as parent, are skipped, so a
            // territory is never placed as its own child.
            if (parentId == null || Objects.equals(parentId, t.getId())) continue;
            subFoldersByParent.computeIfAbsent(parentId, k -> new ArrayList<>()).add(t);
        }
        for (List<Territory> list : subFoldersByParent.values()) {
            // This name order becomes the grid order in measureCluster.
            list.sort(Comparator.comparing(Territory::getName, String.CASE_INSENSITIVE_ORDER));
        }

        Map<String, List<FileTile>> filesByParent = new HashMap<>();
        for (FileTile tile : layout.getGhostFileTiles()) {
            filesByParent.computeIfAbsent(tile.getTerritoryId(), k -> new ArrayList<>()).add(tile);
        }
        for (List<FileTile> list : filesByParent.values()) {
            list.sort(Comparator.comparing(tile -> tile.getNode().getName(), String.CASE_INSENSITIVE_ORDER));
        }

        List<GhostTier> builtTiers = new ArrayList<>();
        List<ParentEntry> frontier = new ArrayList<>();
        // The root is the only entry on the first pass; its coordinates matter only for sorting.
        frontier.add(new ParentEntry(rootTerritory, 0.0, 0.0));

        // prevSide starts at the apex, so the first tier's height blends the apex side with its
        // own side.
        double prevSide = APEX_SIDE;
        double z = baseZ;

        for (int level = 1; level <= MAX_BFS_DEPTH && !frontier.isEmpty(); level++) {
            // Orders the next clusters by their parent folder's center in the previous tier, x
            // first, then y.
            frontier.sort(Comparator
                    .comparingDouble((ParentEntry a) -> a.rx)
                    .thenComparingDouble(a -> a.ry));

            List<RawCluster> rawClusters = new ArrayList<>();
            for (ParentEntry parent : frontier) {
                String parentId = parent.territory.getId();
                List<Territory> subDirs = subFoldersByParent.getOrDefault(parentId, List.of());
                List<FileTile> files = filesByParent.getOrDefault(parentId, List.of());
                // Parents with neither subfolders nor files get no cluster; when no parent has
                // any, the loop ends.
                if (subDirs.isEmpty() && files.isEmpty()) {
                    continue;
                }
                rawClusters.add(new RawCluster(parent.territory, subDirs, files));
            }

            if (rawClusters.isEmpty()) {
                break;
            }

            // A lone cluster on level 1 uses the compact form with a small top pad; every other
            // case uses the header pad and a minimum width based on the name.
            boolean expand = rawClusters.size() > 1 || level >= 2;
            List<MeasuredCluster> measured = new ArrayList<>(rawClusters.size());
            double totalClusterArea = 0.0;
            double maxClusterW = 0.0;
            for (RawCluster raw : rawClusters) {
                MeasuredCluster m = measureCluster(raw, level, expand);
                measured.add(m);
                // The area includes one gap on each axis, so the packing width leaves room for
                // spacing.
                double blockArea = (m.width + CLUSTER_GAP) * (m.height + CLUSTER_GAP);
                totalClusterArea += blockArea;
                maxClusterW = Math.max(maxClusterW, m.width);
            }

            // The row width is 1.15 times the side of a square holding all blocks, but never less
            // than the widest cluster. Two 2 by 2 clusters each give about 6.86, about 13.73 in
            // total, whose root is about 3.71, so about 4.26.
            double packWidth = Math.max(maxClusterW, Math.sqrt(totalClusterArea) * 1.15);

            List<List<MeasuredCluster>> rows = new ArrayList<>();
            List<MeasuredCluster> currentRow = new ArrayList<>();
            double cursorW = 0.0;
            for (MeasuredCluster m : measured) {
                // A cluster that would pass packWidth starts a new row unless the row is empty, so
                // an oversized cluster still gets placed. In the example, the second cluster would
                // end at 4.62 and moves to a second row.
                if (!currentRow.isEmpty() && cursorW + m.width > packWidth) {
                    rows.add(currentRow);
                    currentRow = new ArrayList<>();
                    cursorW = 0.0;
                }
                currentRow.add(m);
                cursorW = cursorW + m.width + CLUSTER_GAP;
            }
            if (!currentRow.isEmpty()) {
                rows.add(currentRow);
            }

            double contentW = 0.0;
            double contentH = 0.0;
            double[] rowWidths = new double[rows.size()];
            double[] rowHeights = new double[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                List<MeasuredCluster> row = rows.get(i);
                double rw = 0.0;
                double rh = 0.0;
                for (MeasuredCluster m : row) {
                    rw += m.width + CLUSTER_GAP;
                    rh = Math.max(rh, m.height);
                }
                // Each cluster added a trailing gap; removing one leaves the true row width,
                // floored at zero.
                rw = Math.max(0.0, rw - CLUSTER_GAP);
                rowWidths[i] = rw;
                rowHeights[i] = rh;
                contentW = Math.max(contentW, rw);
                contentH += rh + (i > 0 ? CLUSTER_GAP : 0.0);
            }

            List<GhostCluster> placed = new ArrayList<>(measured.size());
            List<ParentEntry> nextFrontier = new ArrayList<>();
            // Starting at minus half the content height, and each row at minus half its width,
            // centers the whole layout on the origin.
            double cursorY = -contentH * 0.5;
            for (int r = 0; r < rows.size(); r++) {
                List<MeasuredCluster> row = rows.get(r);
                double cx = -rowWidths[r] * 0.5;
                double rh = rowHeights[r];
                for (MeasuredCluster m : row) {
                    double cy = cursorY + (rh - m.height) * 0.5;
                    List<GhostItem> items = new ArrayList<>(m.relItems.size());
                    for (RelItem rel : m.relItems) {
                        double rx = cx + rel.localX;
                        double ry = cy + rel.localY;
                        GhostItem item = new GhostItem(
                                rel.id,
                                rel.parentId,
                                rel.kind,
                                level,
                                rel.name,
                                rel.relativePath,
                                rx,
                                ry,
                                rel.width,
                                rel.height,
                                rel.territory,
                                rel.fileTile);
                        items.add(item);
                        // Only folder items carry a territory, so only they become parents on the
                        // next level, positioned at their center on this tier.
                        if (item.isFolder() && item.getTerritory() != null) {
                            nextFrontier.add(new ParentEntry(item.getTerritory(), item.centerRx(), item.centerRy()));
                        }
                    }
                    // Sorting by rx plus ry sweeps diagonally; it changes only the list order, not
                    // the positions.
                    items.sort(Comparator.comparingDouble(i -> i.centerRx() + i.centerRy()));
                    GhostCluster cluster = new GhostCluster(
                            m.parentTerritory.getId(),
                            m.parentTerritory.getName(),
                            m.parentTerritory.getRole(),
                            level,
                            cx,
                            cy,
                            m.width,
                            m.height,
                            items);
                    placed.add(cluster);
                    cx += m.width + CLUSTER_GAP;
                }
                cursorY += rh + CLUSTER_GAP;
            }

            // The tier must fit the larger content dimension plus padding on both sides and is
            // then raised to a fixed floor, which differs on level 1.
            double neededSide = Math.max(contentW, contentH) + TIER_PAD * 2.0;
            double tierSide = (level == 1) ? Math.max(neededSide, 3.0999999999999996) : Math.max(2.90, neededSide);
            double avgSide = 0.5 * (prevSide + tierSide);
            // Tier height grows with the mean of this side and the previous one, kept within 2.35
            // to 7.20. Sides 1.65 and 4.0 have a mean of 2.825, which gives a height of about
            // 2.61, and z rises by that amount.
            double tierHeight = clamp(1.42 + 0.42 * avgSide, 2.35, 7.20);
            z += tierHeight;

            GhostTier tier = new GhostTier(level, z, tierSide, contentW, contentH, placed);
            builtTiers.add(tier);
            prevSide = tierSide;

            frontier = nextFrontier;
        }

        return new GhostPyramid(rootTerritory, rootTerritory.centerX(), rootTerritory.centerY(), baseZ, APEX_SIDE, builtTiers);
    }

    /**
     * Lays out one parent's children in cluster-local coordinates: a grid of folders on top, then,
     * after a gap, a grid of files, with each section later centered horizontally. localX and
     * localY are offsets from the cluster's top left corner, and the returned size includes the
     * padding.
     */
    private static MeasuredCluster measureCluster(RawCluster raw, int level, boolean stackVertical) {
        int folderCount = raw.subDirs.size();
        int fileCount = raw.files.size();
        int children = folderCount + fileCount;

        double denseScale = 1.0;
        // Clusters with more than 20 children shrink; 40 children give 1.0 minus 0.09, so 0.91,
        // kept between 0.48 and 0.92.
        if (children > 20) {
            denseScale = clamp(1.0 - 0.0045 * (children - 20), 0.48, 0.92);
        }
        // Folders never shrink below 0.68 of their base size or 0.66 of their base pitch, while
        // files take the full scale.
        double folderW = BASE_FOLDER_W * Math.max(0.68, denseScale);
        double folderH = BASE_FOLDER_H * Math.max(0.68, denseScale);
        double folderPitchX = BASE_FOLDER_PITCH_X * Math.max(0.66, denseScale);
        double folderPitchY = BASE_FOLDER_PITCH_Y * Math.max(0.66, denseScale);
        double fileSize = BASE_FILE_SIZE * denseScale;
        double filePitch = BASE_FILE_PITCH * denseScale;
        double padTop = stackVertical ? CLUSTER_HEADER_H : CLUSTER_PAD_TOP_SINGLE;

        double sectionW = 0.0;
        double y = padTop;

        List<RelItem> items = new ArrayList<>(folderCount);
        double folderBlockW = 0.0;

        if (folderCount > 0) {
            // Columns grow with the square root of the count times 1.15, capped at 8; five folders
            // give about 2.40, so 3 columns and 2 rows.
            int folderCols = (folderCount == 2) ? 2 : Math.max(1, Math.min(8, (int) Math.ceil(Math.sqrt(folderCount * 1.15))));
            int folderRows = (int) Math.ceil(folderCount / (double) folderCols);
            folderBlockW = (folderCols - 1) * folderPitchX + folderW;
            double folderBlockH = (folderRows - 1) * folderPitchY + folderH;

            for (int i = 0; i < folderCount; i++) {
                Territory child = raw.subDirs.get(i);
                int col = i % folderCols;
                int row = i / folderCols;
                items.add(new RelItem(
                        child.getId(),
                        raw.parent.getId(),
                        GhostItem.Kind.FOLDER,
                        child.getName(),
                        child.getRelativePath(),
                        CLUSTER_PAD_X + col * folderPitchX,
                        y + row * folderPitchY,
                        folderW,
                        folderH,
                        child,
                        null));
            }
            sectionW = Math.max(sectionW, folderBlockW);
            y += folderBlockH;
        }

        double fileBlockW = 0.0;
        List<RelItem> fileItems = new ArrayList<>(fileCount);
        if (fileCount > 0) {
            if (folderCount > 0) {
                y += SECTION_GAP;
            }
            // Files follow the same rule with a cap of 10, or 14 above 64 files; 100 files give
            // about 10.72, so 11 columns and 10 rows.
            int fileCols = (fileCount == 2) ? 2 : Math.max(1, Math.min(fileCount > 64 ? 14 : 10, (int) Math.ceil(Math.sqrt(fileCount * 1.15))));
            int fileRows = (int) Math.ceil(fileCount / (double) fileCols);
            fileBlockW = (fileCols - 1) * filePitch + fileSize;
            double fileBlockH = (fileRows - 1) * filePitch + fileSize;

            for (int i = 0; i < fileCount; i++) {
                FileTile tile = raw.files.get(i);
                int col = i % fileCols;
                int row = i / fileCols;
                fileItems.add(new RelItem(
                        tile.getId(),
                        raw.parent.getId(),
                        GhostItem.Kind.FILE,
                        tile.getNode().getName(),
                        tile.getNode().getRelativePath(),
                        CLUSTER_PAD_X + col * filePitch,
                        y + row * filePitch,
                        fileSize,
                        fileSize,
                        null,
                        tile));
            }
            sectionW = Math.max(sectionW, fileBlockW);
            y += fileBlockH;
        }

        // In stacked form the section is at least 0.17 per character of the parent name, kept
        // within 1.5 to 3.2, so a 12 character name asks for 2.04. The compact form only requires
        // 1.0.
        sectionW = Math.max(sectionW, stackVertical ? Math.min(3.2, Math.max(1.5, raw.parent.getName().length() * 0.17)) : 1.0);
        double clusterW = sectionW + CLUSTER_PAD_X * 2.0;
        double clusterH = y + CLUSTER_PAD_BOTTOM;

        // center each section horizontally inside the cluster
        List<RelItem> centered = new ArrayList<>(children);
        double folderOffset = 0.0;
        // A block within 0.05 of the section width is left unshifted.
        if (folderCount > 0 && sectionW > folderBlockW + 0.05) {
            folderOffset = (sectionW - folderBlockW) * 0.5;
        }
        for (RelItem it : items) {
            centered.add(it.shiftedX(folderOffset));
        }
        double fileOffset = 0.0;
        if (fileCount > 0 && sectionW > fileBlockW + 0.05) {
            fileOffset = (sectionW - fileBlockW) * 0.5;
        }
        for (RelItem it : fileItems) {
            centered.add(it.shiftedX(fileOffset));
        }

        return new MeasuredCluster(raw.parent, clusterW, clusterH, centered);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private record ParentEntry(Territory territory, double rx, double ry) {}

    private record RawCluster(Territory parent, List<Territory> subDirs, List<FileTile> files) {}

    private record MeasuredCluster(Territory parentTerritory, double width, double height, List<RelItem> relItems) {}

    private record RelItem(
            String id,
            String parentId,
            GhostItem.Kind kind,
            String name,
            String relativePath,
            double localX,
            double localY,
            double width,
            double height,
            Territory territory,
            FileTile fileTile) {
        RelItem shiftedX(double dx) {
            // A zero shift returns the same record without copying.
            if (dx == 0.0) return this;
            return new RelItem(id, parentId, kind, name, relativePath, localX + dx, localY, width, height, territory, fileTile);
        }
    }

}
