/*
 * Lays out a project snapshot by folder role around a central root rectangle centred on the
 * origin. compute first splits the root's direct files into documentation and other files, and
 * buckets each direct directory's GroupSpec by role, folding the documentation files into a DOCS
 * group. It then measures and emits the root, places DOCS as a row on the smaller-y side and WEB
 * as a row on the larger-y side, and sets SOURCES and TESTS as columns to the right and left.
 * SPECS, CONFIG, DATA and FOLDER are placed last, from the four diagonal corners. Every placement
 * appends to the same five output lists through TerritoryPacker.emit, and later anchors read the
 * Rect bounds of earlier placements, so the step order matters.
 */
package agora.layout;

import agora.model.FileKind;
import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.model.SemanticClassifier;
import agora.model.TerritoryRole;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Folder-meaning driven territory layout.
 */
public final class SemanticLayoutEngine implements LayoutEngine {

    /**
     * World-unit spacing between the root and each ring of groups, and between neighbouring boxes
     * in a row, column or corner run.
     */
    private static final double EXPANSION_GAP = 2.0;

    @Override
    public String getName() {
        return "Semantic";
    }

    @Override
    public SceneLayout compute(ProjectSnapshot snapshot, GroundMode groundMode) {
        // A missing snapshot or root yields the shared empty layout.
        if (snapshot == null || snapshot.getRoot() == null) {
            return SceneLayout.EMPTY;
        }

        // A null mode falls back to EXPANDED.
        GroundMode mode = groundMode != null ? groundMode : GroundMode.EXPANDED;
        ProjectNode root = snapshot.getRoot();

        List<ProjectNode> rootFiles = new ArrayList<>();
        List<ProjectNode> documentationFiles = new ArrayList<>();
        for (ProjectNode file : root.getDirectFiles()) {
            FileKind kind = file.getFileKind();
            // Only MARKDOWN, PDF and DOC files leave the root; every other kind stays as a root
            // file tile.
            if (kind == FileKind.MARKDOWN || kind == FileKind.PDF || kind == FileKind.DOC) {
                documentationFiles.add(file);
            } else {
                rootFiles.add(file);
            }
        }

        // Creates one list per role up front so each role's list exists before use. EnumMap
        // iterates in enum declaration order, which also fixes the order of childNames.
        Map<TerritoryRole, List<TerritoryPacker.GroupSpec>> groups = new EnumMap<>(TerritoryRole.class);
        for (TerritoryRole role : TerritoryRole.values()) {
            groups.put(role, new ArrayList<>());
        }

        for (ProjectNode directory : root.getDirectDirectories()) {
            TerritoryPacker.GroupSpec spec = TerritoryPacker.fromDirectory(
                    directory,
                    directory.getRole() == TerritoryRole.SOURCES);
            // No placement step handles ROOT groups, so a top-level directory whose spec role is
            // ROOT is filed under FOLDER and lands in that corner.
            TerritoryRole role = spec.role == TerritoryRole.ROOT ? TerritoryRole.FOLDER : spec.role;
            groups.get(role).add(spec);
        }

        if (!documentationFiles.isEmpty()) {
            List<TerritoryPacker.GroupSpec> docGroups = groups.get(TerritoryRole.DOCS);
            // With no docs directory, a synthetic DOCS group with id __docs__ holds the loose
            // documentation files. Its time is the newest modification time among those files.
            if (docGroups.isEmpty()) {
                long latest = 0L;
                for (ProjectNode file : documentationFiles) {
                    latest = Math.max(latest, file.getLatestModifiedMillis());
                }
                docGroups.add(new TerritoryPacker.GroupSpec(
                        "__docs__",
                        "docs",
                        "",
                        TerritoryRole.DOCS,
                        documentationFiles,
                        List.of(),
                        latest,
                        "Markdown & Docs"));
            } else {
                // Otherwise only the first DOCS group absorbs the files. Root documents are listed
                // before its own direct files, its time becomes the later of the two, and its
                // summary text is replaced.
                TerritoryPacker.GroupSpec docsGroup = docGroups.get(0);
                List<ProjectNode> mergedFiles = new ArrayList<>(documentationFiles);
                mergedFiles.addAll(docsGroup.directFiles);
                long latest = docsGroup.latestModifiedMillis;
                for (ProjectNode file : documentationFiles) {
                    latest = Math.max(latest, file.getLatestModifiedMillis());
                }
                docGroups.set(0, new TerritoryPacker.GroupSpec(
                        docsGroup.id,
                        docsGroup.name,
                        docsGroup.relativePath,
                        TerritoryRole.DOCS,
                        mergedFiles,
                        docsGroup.subGroups,
                        latest,
                        "Markdown & Docs"));
            }
        }

        // The root spec carries only the non-document root files and no subgroups, so measuring it
        // sizes the central rectangle for those files alone.
        TerritoryPacker.GroupSpec rootSpec = new TerritoryPacker.GroupSpec(
                "",
                root.getName(),
                "",
                TerritoryRole.ROOT,
                rootFiles,
                List.of(),
                root.getLatestModifiedMillis(),
                SemanticClassifier.summarizeDirectoryStack(TerritoryRole.ROOT, root.getChildren()));

        // Measured at depth 0 and centred on the origin. For example, a 10 by 8 box spans x -5 to
        // 5 and y -4 to 4.
        TerritoryPacker.MeasuredBox rootBox = TerritoryPacker.measure(rootSpec, mode, 0);
        double rootMinX = -rootBox.width * 0.5;
        double rootMinY = -rootBox.height * 0.5;
        double rootMaxX = rootMinX + rootBox.width;
        double rootMaxY = rootMinY + rootBox.height;

        List<Territory> territories = new ArrayList<>();
        List<FileTile> fileTiles = new ArrayList<>();
        List<FolderTile> folderTiles = new ArrayList<>();
        List<Territory> ghostTerritories = new ArrayList<>();
        List<FileTile> ghostFileTiles = new ArrayList<>();

        // Collects the names of every group in role order, including a synthetic docs group, as
        // the root's child names.
        List<String> childNames = new ArrayList<>();
        for (List<TerritoryPacker.GroupSpec> roleGroups : groups.values()) {
            for (TerritoryPacker.GroupSpec group : roleGroups) {
                childNames.add(group.name);
            }
        }

        // The root has the empty id, a null parent and depth 0. It goes into both the visible and
        // ghost lists, so breadcrumb walks end here.
        Territory rootTerritory = new Territory(
                "",
                null,
                root.getName(),
                "",
                0,
                TerritoryRole.ROOT,
                rootMinX,
                rootMinY,
                rootBox.width,
                rootBox.height,
                root.getTotalFileCount(),
                root.getTotalDirCount(),
                root.getLatestModifiedMillis(),
                rootSpec.stackSummary,
                childNames);
        territories.add(rootTerritory);
        ghostTerritories.add(rootTerritory);

        // Offsets from measure are relative to the box's min corner, so they are shifted by
        // rootMinX and rootMinY. Each tile's parent id is the root's empty id.
        for (TerritoryPacker.RelFile relFile : rootBox.relFiles) {
            ProjectNode file = relFile.node();
            FileTile tile = new FileTile(
                    file.getRelativePath(),
                    "",
                    file,
                    file.getFileKind(),
                    rootMinX + relFile.rx(),
                    rootMinY + relFile.ry(),
                    snapshot.isRecentlyChanged(file.getRelativePath()));
            fileTiles.add(tile);
            ghostFileTiles.add(tile);
        }

        // DOCS row is centred on x = 0; its boxes end at y = rootMinY - gap and extend toward
        // smaller y.
        Rect docsRect = placeRowCenteredX(
                measureAll(groups.get(TerritoryRole.DOCS), mode),
                0.0,
                rootMinY - EXPANSION_GAP,
                true,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // WEB row is centred on x = 0; its boxes start at y = rootMaxY + gap and extend toward
        // larger y.
        Rect webRect = placeRowCenteredX(
                measureAll(groups.get(TerritoryRole.WEB), mode),
                0.0,
                rootMaxY + EXPANSION_GAP,
                false,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        List<TerritoryPacker.MeasuredBox> sourceBoxes = measureAll(groups.get(TerritoryRole.SOURCES), mode);
        // The SOURCES column is centred on y = 0, so it spans plus and minus half its total
        // height. If that span comes within one gap of the docs or web row, the column is pushed
        // right past that row. For example, a 10 by 8 root gives an anchor of 7. A docs row ending
        // at y -6 with max x 9, against a half height of 6, gives -6 < -4, so the anchor becomes
        // 11.
        double sourcesAnchorX = rootMaxX + EXPANSION_GAP;
        if (!sourceBoxes.isEmpty()) {
            double sourcesHalfHeight = columnTotalHeight(sourceBoxes) * 0.5;
            if (docsRect != null && -sourcesHalfHeight < docsRect.maxY + EXPANSION_GAP) {
                sourcesAnchorX = Math.max(sourcesAnchorX, docsRect.maxX + EXPANSION_GAP);
            }
            if (webRect != null && sourcesHalfHeight > webRect.minY - EXPANSION_GAP) {
                sourcesAnchorX = Math.max(sourcesAnchorX, webRect.maxX + EXPANSION_GAP);
            }
        }
        Rect sourcesRect = placeColumnCenteredY(
                sourceBoxes,
                sourcesAnchorX,
                0.0,
                false,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        List<TerritoryPacker.MeasuredBox> testBoxes = measureAll(groups.get(TerritoryRole.TESTS), mode);
        // Mirror of the SOURCES rule on the left: anchors move toward smaller x, past the rows'
        // min x, using Math.min.
        double testsAnchorX = rootMinX - EXPANSION_GAP;
        if (!testBoxes.isEmpty()) {
            double testsHalfHeight = columnTotalHeight(testBoxes) * 0.5;
            if (docsRect != null && -testsHalfHeight < docsRect.maxY + EXPANSION_GAP) {
                testsAnchorX = Math.min(testsAnchorX, docsRect.minX - EXPANSION_GAP);
            }
            if (webRect != null && testsHalfHeight > webRect.minY - EXPANSION_GAP) {
                testsAnchorX = Math.min(testsAnchorX, webRect.minX - EXPANSION_GAP);
            }
        }
        Rect testsRect = placeColumnCenteredY(
                testBoxes,
                testsAnchorX,
                0.0,
                true,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // Corner groups run outward along x from anchors placed beyond both the root and the
        // neighbouring row and column. SPECS sits at the larger-x, smaller-y corner, with its
        // boxes ending at anchorY.
        placeCorner(measureAll(groups.get(TerritoryRole.SPECS), mode),
                Math.max(rootMaxX, docsRect != null ? docsRect.maxX : rootMaxX) + EXPANSION_GAP,
                Math.min(rootMinY, sourcesRect != null ? sourcesRect.minY : rootMinY) - EXPANSION_GAP,
                false,
                true,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // CONFIG sits at the larger-x, larger-y corner, with its boxes starting at anchorY.
        placeCorner(measureAll(groups.get(TerritoryRole.CONFIG), mode),
                Math.max(rootMaxX, webRect != null ? webRect.maxX : rootMaxX) + EXPANSION_GAP,
                Math.max(rootMaxY, sourcesRect != null ? sourcesRect.maxY : rootMaxY) + EXPANSION_GAP,
                false,
                false,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // DATA sits at the smaller-x, larger-y corner; its run grows toward smaller x.
        placeCorner(measureAll(groups.get(TerritoryRole.DATA), mode),
                Math.min(rootMinX, webRect != null ? webRect.minX : rootMinX) - EXPANSION_GAP,
                Math.max(rootMaxY, testsRect != null ? testsRect.maxY : rootMaxY) + EXPANSION_GAP,
                true,
                false,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // FOLDER sits at the smaller-x, smaller-y corner, including directories remapped from
        // ROOT.
        placeCorner(measureAll(groups.get(TerritoryRole.FOLDER), mode),
                Math.min(rootMinX, docsRect != null ? docsRect.minX : rootMinX) - EXPANSION_GAP,
                Math.min(rootMinY, testsRect != null ? testsRect.minY : rootMinY) - EXPANSION_GAP,
                true,
                true,
                snapshot,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);

        // Built with the constructor that takes no edges, so the result is not flagged as a graph
        // layout.
        return new SceneLayout(
                getName(),
                root.getName(),
                mode,
                territories,
                fileTiles,
                folderTiles,
                ghostTerritories,
                ghostFileTiles);
    }

    /**
     * Outer bounds of a placed row or column, read by later anchors. The placement methods return
     * null instead when there were no boxes.
     */
    private record Rect(double minX, double minY, double maxX, double maxY) {
    }

    /**
     * Sums the heights plus one gap between neighbours, matching placeColumnCenteredY. For
     * example, heights 3 and 5 give 3 + 2 + 5 = 10; no boxes give 0.
     */
    private static double columnTotalHeight(List<TerritoryPacker.MeasuredBox> boxes) {
        if (boxes.isEmpty()) {
            return 0.0;
        }
        double total = 0.0;
        for (TerritoryPacker.MeasuredBox box : boxes) {
            total += box.height + EXPANSION_GAP;
        }
        return total - EXPANSION_GAP;
    }

    private static List<TerritoryPacker.MeasuredBox> measureAll(
            List<TerritoryPacker.GroupSpec> groups,
            GroundMode mode) {
        // Each group is measured at depth 1, as a child of the root, and box order follows group
        // order.
        List<TerritoryPacker.MeasuredBox> boxes = new ArrayList<>(groups.size());
        for (TerritoryPacker.GroupSpec group : groups) {
            boxes.add(TerritoryPacker.measure(group, mode, 1));
        }
        return boxes;
    }

    /**
     * Lays boxes left to right with one gap between neighbours, centred on centerX. With above
     * set, each box ends at referenceY and extends to smaller y; otherwise each box starts there.
     * For example, widths 4 and 6 give a total of 12, so the boxes start at x -6 and x 0. Every
     * box is emitted under the root id at depth 1.
     */
    private static Rect placeRowCenteredX(
            List<TerritoryPacker.MeasuredBox> boxes,
            double centerX,
            double referenceY,
            boolean above,
            ProjectSnapshot snapshot,
            List<Territory> territories,
            List<FileTile> fileTiles,
            List<FolderTile> folderTiles,
            List<Territory> ghostTerritories,
            List<FileTile> ghostFileTiles) {
        if (boxes.isEmpty()) {
            return null;
        }

        double totalWidth = 0.0;
        double maxHeight = 0.0;
        for (TerritoryPacker.MeasuredBox box : boxes) {
            totalWidth += box.width + EXPANSION_GAP;
            maxHeight = Math.max(maxHeight, box.height);
        }
        totalWidth -= EXPANSION_GAP;

        double startX = centerX - totalWidth * 0.5;
        double cursorX = startX;
        // The Rect spans the tallest box, while shorter boxes stay aligned on the reference edge.
        double rectMinY = above ? referenceY - maxHeight : referenceY;
        double rectMaxX = startX + totalWidth;
        double rectMaxY = rectMinY + maxHeight;

        for (TerritoryPacker.MeasuredBox box : boxes) {
            double minY = above ? referenceY - box.height : referenceY;
            TerritoryPacker.emit(box, cursorX, minY, "", 1, snapshot,
                    territories, fileTiles, folderTiles, ghostTerritories, ghostFileTiles);
            cursorX += box.width + EXPANSION_GAP;
        }

        return new Rect(startX, rectMinY, rectMaxX, rectMaxY);
    }

    /**
     * Stacks boxes top to bottom with one gap between neighbours, centred on centerY. With toLeft
     * set, every box's right edge sits on referenceX; otherwise every left edge does. Boxes are
     * emitted under the root id at depth 1.
     */
    private static Rect placeColumnCenteredY(
            List<TerritoryPacker.MeasuredBox> boxes,
            double referenceX,
            double centerY,
            boolean toLeft,
            ProjectSnapshot snapshot,
            List<Territory> territories,
            List<FileTile> fileTiles,
            List<FolderTile> folderTiles,
            List<Territory> ghostTerritories,
            List<FileTile> ghostFileTiles) {
        if (boxes.isEmpty()) {
            return null;
        }

        double totalHeight = 0.0;
        double maxWidth = 0.0;
        for (TerritoryPacker.MeasuredBox box : boxes) {
            totalHeight += box.height + EXPANSION_GAP;
            maxWidth = Math.max(maxWidth, box.width);
        }
        totalHeight -= EXPANSION_GAP;

        double startY = centerY - totalHeight * 0.5;
        double cursorY = startY;
        // The Rect's width comes from the widest box, measured from referenceX outward.
        double minX = toLeft ? referenceX - maxWidth : referenceX;
        double rectMaxX = minX + maxWidth;
        double rectMaxY = startY + totalHeight;

        for (TerritoryPacker.MeasuredBox box : boxes) {
            double width = box.width;
            double emitX = toLeft ? referenceX - width : referenceX;
            TerritoryPacker.emit(box, emitX, cursorY, "", 1, snapshot,
                    territories, fileTiles, folderTiles, ghostTerritories, ghostFileTiles);
            cursorY += box.height + EXPANSION_GAP;
        }

        return new Rect(minX, startY, rectMaxX, rectMaxY);
    }

    /**
     * Places boxes in a single run along x starting from anchorX, each pinned to anchorY.
     * topFacing makes boxes end at anchorY; leftFacing makes the run grow toward smaller x.
     * Nothing is returned, because no later step depends on corner bounds.
     */
    private static void placeCorner(
            List<TerritoryPacker.MeasuredBox> boxes,
            double anchorX,
            double anchorY,
            boolean leftFacing,
            boolean topFacing,
            ProjectSnapshot snapshot,
            List<Territory> territories,
            List<FileTile> fileTiles,
            List<FolderTile> folderTiles,
            List<Territory> ghostTerritories,
            List<FileTile> ghostFileTiles) {
        if (boxes.isEmpty()) {
            return;
        }

        double cursorX = anchorX;
        for (TerritoryPacker.MeasuredBox box : boxes) {
            double emitX = leftFacing ? cursorX - box.width : cursorX;
            double emitY = topFacing ? anchorY - box.height : anchorY;
            TerritoryPacker.emit(box, emitX, emitY, "", 1, snapshot,
                    territories, fileTiles, folderTiles, ghostTerritories, ghostFileTiles);
            // Advances past the box just placed plus one gap. For example, leftFacing with cursor
            // -7 and a box of width 4 gives emitX -11 and a next cursor of -13.
            cursorX = leftFacing ? emitX - EXPANSION_GAP : emitX + box.width + EXPANSION_GAP;
        }
    }
}
