/*
 * Lays out a directory tree as nested rectangular territories. fromDirectory turns ProjectNodes
 * into a GroupSpec tree, optionally merging chains of folders that hold a single subfolder and
 * nothing else. measure then turns each spec into a MeasuredBox with its size and its contents'
 * positions relative to the box's top-left corner, using packBoxes2D to arrange child boxes. emit
 * walks the measured tree and appends absolute Territory, FileTile and FolderTile objects to lists
 * the caller supplies, so the calls run in that order. Folders shown only as tiles still have
 * their whole subtree added to the "all" lists through emitGhostSubtree, placed on the tile.
 */
package agora.layout;

import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.model.SemanticClassifier;
import agora.model.TerritoryRole;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Static-only helper; every size below is in the same abstract layout units, and a file tile
 * counts as 1.0 wide and 1.0 tall when grid extents are summed.
 */
final class TerritoryPacker {
    private TerritoryPacker() {}

    /**
     * PAD_X is the inset on both the left and right of the content; HEADER_H is the y where
     * content starts inside a box.
     */
    static final double PAD_X = 0.60;
    static final double HEADER_H = 1.05;
    static final double PAD_BOTTOM = 0.65;
    /**
     * Distance between neighbouring file tiles, so a row of c files spans (c - 1) * 1.42 + 1.0.
     */
    static final double FILE_PITCH = 1.42;
    static final double SECTION_GAP = 0.70;
    static final double CHILD_GAP = 0.75;
    static final double MIN_WIDTH = 2.8;
    static final double MIN_HEIGHT = 2.3;
    /**
     * Compact subfolder tiles are 1.56 x 1.24 on a 1.88 x 1.56 pitch, which leaves a 0.32 gap both
     * ways.
     */
    static final double COMPACT_SUB_W = 1.56;
    static final double COMPACT_SUB_H = 1.24;
    static final double COMPACT_SUB_PITCH_X = 1.88;
    static final double COMPACT_SUB_PITCH_Y = 1.56;
    /**
     * A landmark box is a fixed-size box holding a single folder tile inset by LANDMARK_PAD.
     */
    static final double LANDMARK_PAD = 0.36;
    static final double LANDMARK_TILE_W = 2.15;
    static final double LANDMARK_TILE_H = 1.72;
    // Tile size plus LANDMARK_PAD on each side.
    static final double LANDMARK_BOX_W = 2.87;
    static final double LANDMARK_BOX_H = 2.44;

    /**
     * One folder in the layout tree; fromDirectory sets both id and relativePath to the relative
     * path of the directory the chain ends on.
     */
    static final class GroupSpec {
        final String id;
        final String name;
        final String relativePath;
        final TerritoryRole role;
        final List<ProjectNode> directFiles;
        final List<GroupSpec> subGroups;
        final long latestModifiedMillis;
        final String stackSummary;

        GroupSpec(String id, String name, String relativePath, TerritoryRole role,
                  List<ProjectNode> directFiles, List<GroupSpec> subGroups,
                  long latestModifiedMillis, String stackSummary) {
            this.id = id;
            this.name = name;
            this.relativePath = relativePath;
            this.role = role;
            this.directFiles = directFiles;
            this.subGroups = subGroups;
            this.latestModifiedMillis = latestModifiedMillis;
            this.stackSummary = stackSummary;
        }

        /**
         * Counts files in the whole subtree, not just this folder.
         */
        int totalFileCount() {
            int count = directFiles.size();
            for (GroupSpec sub : subGroups) {
                count += sub.totalFileCount();
            }
            return count;
        }

        /**
         * Counts every descendant group but not this one; two children with one child each give 2
         * + 1 + 1 = 4.
         */
        int totalSubterritoryCount() {
            int count = subGroups.size();
            for (GroupSpec sub : subGroups) {
                count += sub.totalSubterritoryCount();
            }
            return count;
        }

        /**
         * Only immediate children, in subGroups order.
         */
        List<String> childNames() {
            List<String> names = new ArrayList<>(subGroups.size());
            for (GroupSpec sub : subGroups) {
                names.add(sub.name);
            }
            return names;
        }
    }

    /**
     * A spec with its computed size and contents placed relative to its own top-left; landmark
     * boxes carry empty lists and the fixed landmark size.
     */
    static final class MeasuredBox {
        final GroupSpec spec;
        final double width;
        final double height;
        final boolean landmarkFolderOnly;
        final List<RelFile> relFiles;
        final List<RelChild> relChildren;
        final List<RelCompactFolder> relCompactFolders;

        MeasuredBox(GroupSpec spec, double width, double height,
                    boolean landmarkFolderOnly,
                    List<RelFile> relFiles, List<RelChild> relChildren,
                    List<RelCompactFolder> relCompactFolders) {
            this.spec = spec;
            this.width = width;
            this.height = height;
            this.landmarkFolderOnly = landmarkFolderOnly;
            this.relFiles = relFiles;
            this.relChildren = relChildren;
            this.relCompactFolders = relCompactFolders;
        }
    }

    /**
     * rx and ry are offsets from the origin of the enclosing box or packed area.
     */
    record RelFile(ProjectNode node, double rx, double ry) {}
    record RelChild(MeasuredBox child, double rx, double ry) {}
    record RelCompactFolder(GroupSpec spec, double rx, double ry, double w, double h) {}

    /**
     * width and height are the extent actually covered by items, with no trailing gap.
     */
    record PackedGrid(double width, double height, List<RelChild> items) {}

    /**
     * A free region tracked by packIntoWidth; these may overlap one another.
     */
    private record FreeRect(double x, double y, double w, double h) {}

    /**
     * Packs the boxes at several candidate widths and keeps the layout with the
     * smallest area, penalised for aspect ratios far from 1.18.
     */
    static PackedGrid packBoxes2D(List<MeasuredBox> boxes, double minWidth, double gap) {
        // Null or empty input yields a zero-size grid with no items.
        if (boxes == null || boxes.isEmpty()) {
            return new PackedGrid(0, 0, List.of());
        }

        // A single box sits at the origin without any search, so minWidth is not applied here.
        if (boxes.size() == 1) {
            MeasuredBox only = boxes.get(0);
            return new PackedGrid(only.width, only.height, List.of(new RelChild(only, 0, 0)));
        }

        // Sorts a copy tallest first, then by larger area, then by name so that ties give the same
        // layout every run.
        List<MeasuredBox> sorted = new ArrayList<>(boxes);
        sorted.sort(Comparator
                .comparingDouble((MeasuredBox box) -> -box.height)
                .thenComparingDouble(box -> -(box.width * box.height))
                .thenComparing(box -> box.spec.name));

        // hardMaxWidth is the width of all boxes in one row with gaps between them; totalArea pads
        // each box by the gap so sqrtArea approximates the side of a square that holds them all.
        double widestBox = 0;
        double stripWidth = 0;
        double totalArea = 0;
        for (MeasuredBox box : sorted) {
            widestBox = Math.max(widestBox, box.width);
            stripWidth += box.width + gap;
            totalArea += (box.width + gap) * (box.height + gap);
        }
        double hardMaxWidth = Math.max(widestBox, stripWidth - gap);
        double base = Math.max(widestBox, minWidth);
        double sqrtArea = Math.sqrt(totalArea);

        // Each candidate width is sqrtArea times a ratio, clamped to at least base and at most
        // hardMaxWidth; if base exceeds hardMaxWidth the clamp yields base.
        double[] ratios = {0.82, 0.94, 1.05, 1.16, 1.28, 1.42, 1.58, 1.78, 2.05};
        List<Double> candidates = new ArrayList<>(ratios.length + 3);
        candidates.add(base);
        for (double ratio : ratios) {
            candidates.add(Math.max(base, Math.min(hardMaxWidth, sqrtArea * ratio)));
        }
        candidates.add(Math.max(base, hardMaxWidth));

        PackedGrid best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        // Scores each packing by area times a penalty for straying from a 1.18 aspect; 10 x 8
        // gives ratio 1.25 and score about 80.1, while 20 x 4 gives ratio 5 and about 140, so the
        // first wins. Because the test is strict, equal scores keep the earlier candidate.
        for (double width : candidates) {
            PackedGrid packed = packIntoWidth(sorted, width, gap);
            double area = packed.width() * packed.height();
            // Flooring the height at 0.5 keeps the ratio finite when the packed height is zero.
            double ratio = packed.width() / Math.max(0.5, packed.height());
            double squareDelta = Math.log(ratio / 1.18);
            double score = area * (1.0 + 0.36 * squareDelta * squareDelta);
            if (score < bestScore) {
                bestScore = score;
                best = packed;
            }
        }
        return best;
    }

    /**
     * Maximal-rectangles packing into a bin of fixed width: each box goes to the
     * topmost, then leftmost free rectangle that fits it.
     */
    private static PackedGrid packIntoWidth(List<MeasuredBox> boxes, double binWidth, double gap) {
        // Starts with one free rectangle spanning the bin width and an effectively unbounded
        // height of 1e6.
        List<FreeRect> free = new ArrayList<>();
        free.add(new FreeRect(0, 0, binWidth, 1_000_000.0));

        List<RelChild> out = new ArrayList<>(boxes.size());
        double usedWidth = 0;
        double usedHeight = 0;

        for (MeasuredBox box : boxes) {
            int bestIdx = -1;
            double bestY = Double.POSITIVE_INFINITY;
            double bestX = Double.POSITIVE_INFINITY;

            // Picks the fitting rectangle with the smallest y and, within 1e-6 of that y, the
            // smallest x; the 1e-6 slack lets a box fit a rectangle of exactly its own size
            // despite rounding.
            for (int i = 0; i < free.size(); i++) {
                FreeRect rect = free.get(i);
                if (rect.w + 1e-6 >= box.width && rect.h + 1e-6 >= box.height
                        && (rect.y < bestY - 1e-6
                        || (Math.abs(rect.y - bestY) <= 1e-6 && rect.x < bestX))) {
                    bestY = rect.y;
                    bestX = rect.x;
                    bestIdx = i;
                }
            }

            double x;
            double y;
            if (bestIdx >= 0) {
                FreeRect rect = free.get(bestIdx);
                x = rect.x;
                y = rect.y;
            } else {
                x = 0;
                y = usedHeight + gap;
            }

            out.add(new RelChild(box, x, y));
            // Extents track the boxes themselves, so the gap is never added past the last box.
            usedWidth = Math.max(usedWidth, x + box.width);
            usedHeight = Math.max(usedHeight, y + box.height);

            // The placed box grown by the gap is cut out of every free rectangle it overlaps.
            double obsX1 = x - gap;
            double obsY1 = y - gap;
            double obsX2 = x + box.width + gap;
            double obsY2 = y + box.height + gap;

            List<FreeRect> next = new ArrayList<>(free.size() + 4);
            for (FreeRect rect : free) {
                // Touching edges, within 1e-6, count as disjoint, so a rectangle that merely abuts
                // the grown box is kept as is.
                boolean disjoint = obsX1 >= rect.x + rect.w - 1e-6
                        || obsX2 <= rect.x + 1e-6
                        || obsY1 >= rect.y + rect.h - 1e-6
                        || obsY2 <= rect.y + 1e-6;
                if (disjoint) {
                    next.add(rect);
                    continue;
                }
                // Splits an overlapped rectangle into up to four maximal strips left of, right of,
                // above and below the obstacle. For free (0,0,10,100) and a 3 x 2 box at the
                // origin with gap 0.75, only (3.75,0,6.25,100) and (0,2.75,10,97.25) remain.
                if (obsX1 > rect.x + 1e-6) {
                    next.add(new FreeRect(rect.x, rect.y, obsX1 - rect.x, rect.h));
                }
                if (obsX2 < rect.x + rect.w - 1e-6) {
                    next.add(new FreeRect(obsX2, rect.y, rect.x + rect.w - obsX2, rect.h));
                }
                if (obsY1 > rect.y + 1e-6) {
                    next.add(new FreeRect(rect.x, rect.y, rect.w, obsY1 - rect.y));
                }
                if (obsY2 < rect.y + rect.h - 1e-6) {
                    next.add(new FreeRect(rect.x, obsY2, rect.w, rect.y + rect.h - obsY2));
                }
            }

            // Drop free rectangles contained in another one (keeping the first of equal duplicates).
            free.clear();
            for (int i = 0; i < next.size(); i++) {
                FreeRect rect = next.get(i);
                boolean contained = false;
                for (int j = 0; j < next.size(); j++) {
                    if (i == j) continue;
                    FreeRect other = next.get(j);
                    // A rectangle is dropped if it lies inside another one and is either strictly
                    // smaller or an equal duplicate appearing later, so exactly one of identical
                    // copies survives.
                    if (rect.x >= other.x - 1e-6 && rect.y >= other.y - 1e-6
                            && rect.x + rect.w <= other.x + other.w + 1e-6
                            && rect.y + rect.h <= other.y + other.h + 1e-6
                            && (j < i || rect.w < other.w - 1e-6 || rect.h < other.h - 1e-6)) {
                        contained = true;
                        break;
                    }
                }
                if (!contained) {
                    free.add(rect);
                }
            }
        }

        return new PackedGrid(usedWidth, usedHeight, out);
    }

    /**
     * Builds the spec tree recursively; with collapsing on, a folder with no files and one
     * subfolder merges into it, so a/b/c shows as one group named "a/b/c".
     */
    static GroupSpec fromDirectory(ProjectNode directory, boolean collapseSingleChildChains) {
        ProjectNode effectiveDir = directory;
        StringBuilder displayNameBuilder = new StringBuilder(directory.getName());
        if (collapseSingleChildChains) {
            while (effectiveDir.getDirectFiles().isEmpty()
                    && effectiveDir.getDirectDirectories().size() == 1) {
                ProjectNode only = effectiveDir.getDirectDirectories().get(0);
                effectiveDir = only;
                displayNameBuilder.append('/').append(effectiveDir.getName());
            }
        }
        List<GroupSpec> subGroups = new ArrayList<>();
        // Children come from the directory the chain ends on, and each of them collapses by the
        // same flag.
        for (ProjectNode childDirectory : effectiveDir.getDirectDirectories()) {
            subGroups.add(fromDirectory(childDirectory, collapseSingleChildChains));
        }

        // The starting directory's role wins unless it is missing, or it is generic FOLDER while
        // the end of the chain has a more specific role.
        TerritoryRole role = directory.getRole() != null ? directory.getRole() : effectiveDir.getRole();
        if (role == TerritoryRole.FOLDER
                && effectiveDir.getRole() != null
                && effectiveDir.getRole() != TerritoryRole.FOLDER) {
            role = effectiveDir.getRole();
        }

        // A missing or empty stored summary is derived from the role and the effective directory's
        // children.
        String stackSummary = effectiveDir.getStackSummary();
        if (stackSummary == null || stackSummary.isEmpty()) {
            stackSummary = SemanticClassifier.summarizeDirectoryStack(role, effectiveDir.getChildren());
        }

        // id and relativePath are the path where the chain ends, while the name lists every merged
        // folder.
        return new GroupSpec(
                effectiveDir.getRelativePath(),
                displayNameBuilder.toString(),
                effectiveDir.getRelativePath(),
                role,
                effectiveDir.getDirectFiles(),
                subGroups,
                effectiveDir.getLatestModifiedMillis(),
                stackSummary
        );
    }

    /**
     * Measures fully expanded, at depth 1.
     */
    static MeasuredBox measure(GroupSpec spec) {
        return measure(spec, GroundMode.EXPANDED, 1);
    }

    static MeasuredBox measure(GroupSpec spec, GroundMode mode, int nestedDepth) {
        // In COMPACT_TOP_FOLDERS every box at depth 1 or more becomes a fixed landmark, so only a
        // box measured at depth 0 is laid out and its children, measured at depth 1, turn into
        // landmarks.
        if (mode == GroundMode.COMPACT_TOP_FOLDERS && nestedDepth >= 1) {
            return new MeasuredBox(spec, LANDMARK_BOX_W, LANDMARK_BOX_H, true,
                    List.<RelFile>of(), List.<RelChild>of(), List.<RelCompactFolder>of());
        }

        List<RelFile> relFiles = new ArrayList<>();
        List<RelChild> relChildren = new ArrayList<>();
        List<RelCompactFolder> relCompactFolders = new ArrayList<>();
        // cursorY starts below the header and grows downward as each section is stacked.
        double cursorY = HEADER_H;
        double maxContentWidth = 0;

        int n = spec.directFiles.size();
        if (n > 0) {
            // Columns are ceil(sqrt(n)) clamped to 1..8. Five files give 3 columns and 2 rows, a
            // grid of 3.84 x 2.42, and 100 files are capped at 8 columns and 13 rows.
            int cols = Math.max(1, Math.min(8, (int) Math.ceil(Math.sqrt(n))));
            if (n == 2) {
                cols = 2;
            }
            int rows = (int) Math.ceil((double) n / cols);
            double gridW = (cols - 1) * FILE_PITCH + 1.0;
            double gridH = (rows - 1) * FILE_PITCH + 1.0;
            for (int i = 0; i < n; i++) {
                int c = i % cols;
                int r = i / cols;
                relFiles.add(new RelFile(spec.directFiles.get(i), PAD_X + c * FILE_PITCH, cursorY + r * FILE_PITCH));
            }
            maxContentWidth = Math.max(maxContentWidth, gridW);
            cursorY += gridH;
        }

        if (!spec.subGroups.isEmpty()) {
            // The section gap only separates subfolders from a file grid above them.
            if (n > 0) {
                cursorY += SECTION_GAP;
            }
            if (mode == GroundMode.COMPACT_SUBFOLDERS && nestedDepth >= 1) {
                int count = spec.subGroups.size();
                // Two subfolders sit side by side; otherwise columns are ceil(sqrt(count * 1.15))
                // capped at 6, so five give 3 columns, 2 rows and a width of 5.32.
                int colsGrid = count == 2 ? 2 : Math.max(1, Math.min(6, (int) Math.ceil(Math.sqrt(count * 1.15))));
                int rowsGrid = (int) Math.ceil((double) count / colsGrid);
                double gridW = (colsGrid - 1) * COMPACT_SUB_PITCH_X + COMPACT_SUB_W;
                double gridH = (rowsGrid - 1) * COMPACT_SUB_PITCH_Y + COMPACT_SUB_H;
                for (int i = 0; i < count; i++) {
                    int c = i % colsGrid;
                    int r = i / colsGrid;
                    relCompactFolders.add(new RelCompactFolder(spec.subGroups.get(i),
                            PAD_X + c * COMPACT_SUB_PITCH_X,
                            cursorY + r * COMPACT_SUB_PITCH_Y,
                            COMPACT_SUB_W, COMPACT_SUB_H));
                }
                maxContentWidth = Math.max(maxContentWidth, gridW);
                cursorY += gridH;
            } else {
                // Other modes, and compact-subfolder mode at depth 0, measure each child one level
                // deeper and pack them, using the file grid width as the minimum so the children
                // are at least as wide as the files.
                List<MeasuredBox> childBoxes = new ArrayList<>(spec.subGroups.size());
                for (GroupSpec child : spec.subGroups) {
                    childBoxes.add(measure(child, mode, nestedDepth + 1));
                }
                PackedGrid packed = packBoxes2D(childBoxes, maxContentWidth, CHILD_GAP);
                for (RelChild item : packed.items()) {
                    // Packed positions are shifted by the side padding and by the current cursorY
                    // to place them below the files.
                    relChildren.add(new RelChild(item.child(), PAD_X + item.rx(), cursorY + item.ry()));
                }
                maxContentWidth = Math.max(maxContentWidth, packed.width());
                cursorY += packed.height();
            }
        }

        // Enforces minimum size; a box with one file is max(2.8, 1 + 1.2) = 2.8 wide and max(2.3,
        // 1.05 + 1 + 0.65) = 2.7 tall.
        double boxW = Math.max(MIN_WIDTH, maxContentWidth + 2 * PAD_X);
        double boxH = Math.max(MIN_HEIGHT, cursorY + PAD_BOTTOM);

        // Center the file grid horizontally when sub-folders make the box wider.
        double contentAreaW = boxW - 2 * PAD_X;
        if (n > 0 && (!relChildren.isEmpty() || !relCompactFolders.isEmpty())) {
            double maxFileRight = 0;
            for (RelFile rf : relFiles) {
                maxFileRight = Math.max(maxFileRight, rf.rx() + 1.0);
            }
            // The 0.2 threshold leaves the grid where it is when the spare width is negligible.
            double gridW = maxFileRight - PAD_X;
            if (contentAreaW > gridW + 0.2) {
                double offset = (contentAreaW - gridW) * 0.5;
                List<RelFile> centered = new ArrayList<>(relFiles.size());
                for (RelFile rf : relFiles) {
                    centered.add(new RelFile(rf.node(), rf.rx() + offset, rf.ry()));
                }
                relFiles = centered;
            }
        }

        // Compact subfolder tiles are centered the same way; packed child boxes keep their
        // left-aligned positions.
        if (!relCompactFolders.isEmpty()) {
            double maxRight = 0;
            for (RelCompactFolder rc : relCompactFolders) {
                maxRight = Math.max(maxRight, rc.rx() + rc.w());
            }
            double gridW = maxRight - PAD_X;
            if (contentAreaW > gridW + 0.2) {
                double offset = (contentAreaW - gridW) * 0.5;
                List<RelCompactFolder> centered = new ArrayList<>(relCompactFolders.size());
                for (RelCompactFolder rc : relCompactFolders) {
                    centered.add(new RelCompactFolder(rc.spec(), rc.rx() + offset, rc.ry(), rc.w(), rc.h()));
                }
                relCompactFolders = centered;
            }
        }

        return new MeasuredBox(spec, boxW, boxH, false, relFiles, relChildren, relCompactFolders);
    }

    /**
     * territories, fileTiles and folderTiles receive only what is drawn at this level, while
     * allTerritories and allFileTiles also receive ghost entries for collapsed subtrees.
     */
    static void emit(MeasuredBox box,
                     double originX, double originY,
                     String parentId, int depth,
                     ProjectSnapshot snapshot,
                     List<Territory> territories,
                     List<FileTile> fileTiles,
                     List<FolderTile> folderTiles,
                     List<Territory> allTerritories,
                     List<FileTile> allFileTiles) {
        GroupSpec s = box.spec;

        // A landmark stands in for this spec itself, so it takes this box's parentId and depth,
        // adds no visible Territory and marks its tile with true.
        if (box.landmarkFolderOnly) {
            double tileX = originX + LANDMARK_PAD;
            double tileY = originY + LANDMARK_PAD;
            FolderTile tile = new FolderTile(
                    s.id, parentId, s.name, s.relativePath, depth, s.role,
                    tileX, tileY, LANDMARK_TILE_W, LANDMARK_TILE_H,
                    s.totalFileCount(), s.totalSubterritoryCount(), s.latestModifiedMillis,
                    s.stackSummary, s.childNames(), true
            );
            folderTiles.add(tile);
            emitGhostSubtree(s, tileX, tileY, LANDMARK_TILE_W, LANDMARK_TILE_H,
                    parentId, depth, snapshot, allTerritories, allFileTiles);
            return;
        }

        // A visible box becomes a territory at its absolute origin and is recorded in both
        // territory lists.
        Territory territory = new Territory(
                s.id, parentId, s.name, s.relativePath, depth, s.role,
                originX, originY, box.width, box.height,
                s.totalFileCount(), s.totalSubterritoryCount(),
                s.latestModifiedMillis, s.stackSummary, s.childNames()
        );
        territories.add(territory);
        allTerritories.add(territory);

        for (RelFile rf : box.relFiles) {
            ProjectNode node = rf.node();
            // File positions become absolute by adding the box origin, and recency is looked up by
            // relative path.
            FileTile tile = new FileTile(
                    node.getRelativePath(), s.id, node, node.getFileKind(),
                    originX + rf.rx(), originY + rf.ry(),
                    snapshot.isRecentlyChanged(node.getRelativePath())
            );
            fileTiles.add(tile);
            allFileTiles.add(tile);
        }

        for (RelCompactFolder rc : box.relCompactFolders) {
            GroupSpec subSpec = rc.spec();
            double tileX = originX + rc.rx();
            double tileY = originY + rc.ry();
            // Compact tiles belong to this territory one level deeper and are flagged false,
            // unlike landmarks.
            FolderTile tile = new FolderTile(
                    subSpec.id, s.id, subSpec.name, subSpec.relativePath,
                    depth + 1, subSpec.role, tileX, tileY, rc.w(), rc.h(),
                    subSpec.totalFileCount(), subSpec.totalSubterritoryCount(),
                    subSpec.latestModifiedMillis,
                    subSpec.stackSummary, subSpec.childNames(), false
            );
            folderTiles.add(tile);
            emitGhostSubtree(subSpec, tileX, tileY, rc.w(), rc.h(),
                    s.id, depth + 1, snapshot, allTerritories, allFileTiles);
        }

        // Child boxes recurse with absolute origins, this spec as parent and depth one higher.
        for (RelChild rc : box.relChildren) {
            emit(rc.child(), originX + rc.rx(), originY + rc.ry(),
                    s.id, depth + 1, snapshot,
                    territories, fileTiles, folderTiles, allTerritories, allFileTiles);
        }
    }

    /**
     * Adds the whole subtree of a collapsed folder, all placed on the folder's tile,
     * so that lookups still find its territories and files.
     */
    static void emitGhostSubtree(GroupSpec spec, double x, double y, double w, double h,
                                 String parentId, int depth,
                                 ProjectSnapshot snapshot,
                                 List<Territory> allTerritories,
                                 List<FileTile> allFileTiles) {
        // Every ghost territory in the subtree reuses the tile's rectangle, with only parent and
        // depth changing.
        allTerritories.add(new Territory(
                spec.id, parentId, spec.name, spec.relativePath, depth, spec.role,
                x, y, w, h,
                spec.totalFileCount(), spec.totalSubterritoryCount(),
                spec.latestModifiedMillis, spec.stackSummary, spec.childNames()
        ));
        for (ProjectNode fileNode : spec.directFiles) {
            // Ghost files all sit at the tile's top-left corner.
            allFileTiles.add(new FileTile(
                    fileNode.getRelativePath(), spec.id, fileNode, fileNode.getFileKind(),
                    x, y,
                    snapshot.isRecentlyChanged(fileNode.getRelativePath())
            ));
        }
        for (GroupSpec sub : spec.subGroups) {
            emitGhostSubtree(sub, x, y, w, h, spec.id, depth + 1, snapshot, allTerritories, allFileTiles);
        }
    }
}
