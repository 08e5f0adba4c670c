/*
 * Computes a radial tree layout of the folder hierarchy in four phases. It builds a GraphNode tree
 * from directory group specs, then measures every node and subtree bottom-up (box size, self
 * radius, orbit radius, angular and radial extent). Next it places children top-down by angle and
 * radius around their parent's centre. Finally it snaps origins to a half-unit grid, pushes
 * overlapping boxes apart, snaps again, and emits territories, tiles and parent/child edges. The
 * phases must run in this order: placement reads the radii written by measurement, and emission
 * reads the final centres left by the overlap passes.
 */
package agora.layout;

import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.model.SemanticClassifier;
import agora.model.TerritoryRole;

import java.util.ArrayList;
import java.util.List;

/**
 * Radial folder-hierarchy graph view.
 *
 * <p>The project root sits at the origin. Direct folders orbit the root in a
 * full ring; deeper folders are spread in a fan of at most 230° centred on the
 * direction from their parent, so the tree keeps growing outward. Files are
 * laid out as a grid on their folder's pad, and each parent/child pair is
 * joined by an edge.
 *
 * <p>The layout is deterministic: origins are snapped to a half-unit grid and
 * overlapping nodes are pushed apart.
 */
public final class GraphLayoutEngine implements LayoutEngine {

    /**
     * Geometry of a file pad: horizontal inset, header band, bottom margin, and the distance
     * between neighbouring 1x1 file tiles.
     */
    private static final double PAD_X = 0.56;
    private static final double HEADER_H = 0.98;
    private static final double PAD_BOTTOM = 0.58;
    private static final double FILE_PITCH = 1.42;

    /**
     * Spoke gaps pad a parent's orbit and sibling gaps pad each child's arc; the ICONS values
     * apply only in COMPACT_TOP_FOLDERS. MIN_ISLAND_GAP is the overlap margin for every other
     * mode.
     */
    private static final double SPOKE_GAP_FLAT = 1.65;
    private static final double SPOKE_GAP_ICONS = 1.45;
    private static final double SIBLING_GAP_FLAT = 1.35;
    private static final double SIBLING_GAP_ICONS = 1.05;
    private static final double MIN_ISLAND_GAP = 1.15;

    /** Widest fan available to the children of a non-root node. */
    private static final double NON_ROOT_MAX_FAN_RAD = Math.toRadians(230.0);

    @Override
    public String getName() {
        return "Graph";
    }

    @Override
    public SceneLayout compute(ProjectSnapshot snapshot, GroundMode mode) {
        // With no snapshot or root there is nothing to lay out, so the shared empty layout is
        // returned.
        if (snapshot == null || snapshot.getRoot() == null) {
            return SceneLayout.EMPTY;
        }
        GroundMode resolvedMode = mode != null ? mode : GroundMode.EXPANDED;
        ProjectNode root = snapshot.getRoot();

        List<TerritoryPacker.GroupSpec> topDirectorySpecs = new ArrayList<>();
        for (ProjectNode directory : root.getDirectDirectories()) {
            topDirectorySpecs.add(TerritoryPacker.fromDirectory(directory, true));
        }
        // The root spec holds the top-level directory specs as sub-groups, so the whole tree hangs
        // from this one spec.
        TerritoryPacker.GroupSpec rootSpec = new TerritoryPacker.GroupSpec(
                "",
                root.getName(),
                "",
                TerritoryRole.ROOT,
                root.getDirectFiles(),
                topDirectorySpecs,
                root.getLatestModifiedMillis(),
                SemanticClassifier.summarizeDirectoryStack(TerritoryRole.ROOT, root.getChildren()));

        GraphNode rootNode = buildGraphTree(rootSpec, null, 0, resolvedMode);
        measureSubtree(rootNode, resolvedMode);
        // Placement is relative to each parent's centre, so the root centre must be fixed before
        // children are placed.
        rootNode.cx = 0.0;
        rootNode.cy = 0.0;
        placeChildrenRadial(rootNode, 0.0, resolvedMode);

        List<GraphNode> nodes = new ArrayList<>();
        collectPreOrder(rootNode, nodes);
        // Overlap resolution moves nodes by fractional amounts, so origins are snapped a second
        // time. Each snap shifts an origin by at most 0.25 on each axis.
        snapOrigins(nodes);

        double margin = resolvedMode == GroundMode.COMPACT_TOP_FOLDERS ? 0.95 : MIN_ISLAND_GAP;
        resolveOverlaps(nodes, margin);
        snapOrigins(nodes);

        List<Territory> territories = new ArrayList<>();
        List<FileTile> fileTiles = new ArrayList<>();
        List<FolderTile> folderTiles = new ArrayList<>();
        List<Territory> allTerritories = new ArrayList<>();
        List<FileTile> allFileTiles = new ArrayList<>();
        List<LayoutEdge> edges = new ArrayList<>();
        emitGraphNodes(rootNode, snapshot, territories, fileTiles, folderTiles,
                allTerritories, allFileTiles, edges);

        return new SceneLayout(getName(), root.getName(), resolvedMode,
                territories, fileTiles, folderTiles, allTerritories, allFileTiles,
                edges, true);
    }

    /**
     * Chooses per node whether it becomes a folder icon or a file pad. The root is never an icon,
     * and COMPACT_TOP_FOLDERS makes every other node an icon. COMPACT_SUBFOLDERS makes an icon of
     * any node at depth 2 or more, and of any depth-1 folder that has sub-groups but no direct
     * files. Other modes use pads throughout.
     */
    private GraphNode buildGraphTree(TerritoryPacker.GroupSpec spec, GraphNode parent,
                                     int depth, GroundMode mode) {
        boolean icon;
        if (depth == 0) {
            icon = false;
        } else if (mode == GroundMode.COMPACT_TOP_FOLDERS) {
            icon = true;
        } else if (mode == GroundMode.COMPACT_SUBFOLDERS) {
            icon = depth >= 2 || (!spec.subGroups.isEmpty() && spec.directFiles.isEmpty());
        } else {
            icon = false;
        }

        GraphNode node = new GraphNode(spec, parent, depth, icon);
        for (TerritoryPacker.GroupSpec child : spec.subGroups) {
            node.children.add(buildGraphTree(child, node, depth + 1, mode));
        }
        return node;
    }

    /**
     * Sets the node's own size first, then measures its children, then derives this node's orbit
     * and extents from theirs. angularR is the half-width the subtree needs across its spoke, and
     * radialExtent is how far it reaches outward from its centre.
     */
    private void measureSubtree(GraphNode node, GroundMode mode) {
        if (node.asFolderTile) {
            double[] d = folderNodeDimsForDepth(node.depth);
            node.w = d[0];
            node.h = d[1];
        } else {
            measureFilePad(node);
        }

        double islandPad = mode == GroundMode.COMPACT_TOP_FOLDERS ? 0.45 : 0.62;
        // The radius is half the box diagonal plus padding. Example: a 2.35 x 1.80 icon gives 0.5
        // * 2.96 + 0.62 ≈ 2.10.
        node.selfR = 0.5 * Math.hypot(node.w, node.h) + islandPad;

        if (node.children.isEmpty()) {
            node.angularR = node.selfR;
            node.radialExtent = node.selfR;
            return;
        }

        for (GraphNode child : node.children) {
            measureSubtree(child, mode);
        }
        double spokeGap = mode == GroundMode.COMPACT_TOP_FOLDERS
                ? SPOKE_GAP_ICONS : SPOKE_GAP_FLAT;
        double siblingGap = mode == GroundMode.COMPACT_TOP_FOLDERS
                ? SIBLING_GAP_ICONS : SIBLING_GAP_FLAT;

        // A single child sits on one spoke, so no arc has to be solved. The orbit is simply the
        // two self radii plus a reduced spoke gap.
        if (node.children.size() == 1) {
            GraphNode onlyChild = node.children.get(0);
            node.orbitR = node.selfR + onlyChild.selfR + spokeGap * 0.72;
            node.angularR = Math.max(node.selfR, onlyChild.angularR);
            node.radialExtent = Math.max(node.selfR, node.orbitR + onlyChild.radialExtent);
            return;
        }

        // Several children share a full circle around the root but at most a 230° fan elsewhere.
        // The starting orbit keeps each child's angular radius clear of this node, and
        // solveOrbitRadius then grows it until all slots fit the allowed arc.
        double maxChildArc = node.depth == 0 ? Math.PI * 2.0 : NON_ROOT_MAX_FAN_RAD;
        double orbit = node.selfR + spokeGap;
        for (GraphNode child : node.children) {
            orbit = Math.max(orbit, node.selfR + child.angularR + spokeGap * 0.7);
        }
        orbit = solveOrbitRadius(node.children, orbit, maxChildArc, siblingGap);
        node.orbitR = orbit;

        double childRadial = 0.0;
        double childAngular = 0.0;
        for (GraphNode child : node.children) {
            childRadial = Math.max(childRadial, child.radialExtent);
            childAngular = Math.max(childAngular, child.angularR);
        }
        node.radialExtent = orbit + childRadial;
        // orbit is at least 1.5, so the max picks orbit + childAngular. The min then brings it
        // back to orbit * 0.96 + childAngular, which is the value kept.
        node.angularR = Math.max(orbit * 0.96 + childAngular, orbit + childAngular);
        node.angularR = Math.min(node.angularR, orbit * 0.96 + childAngular);
    }

    /**
     * Lays direct files on a grid inside a pad, storing offsets relative to the pad's top-left
     * corner. A folder with no files keeps the depth's minimum pad size.
     */
    private void measureFilePad(GraphNode node) {
        int count = node.spec.directFiles.size();
        double bw = minPadWidthForDepth(node.depth);
        double bh = minPadHeightForDepth(node.depth);
        if (count == 0) {
            node.w = bw;
            node.h = bh;
            return;
        }

        // Columns are ceil(sqrt(count)) clamped to 1..7. Example: 10 files give 4 columns and 3
        // rows, so gridW = 3 * 1.42 + 1 = 5.26 and gridH = 2 * 1.42 + 1 = 3.84. The pad is then
        // max(bw, 6.38) wide and max(bh, 5.40) tall.
        int cols = Math.max(1, Math.min(7, (int) Math.ceil(Math.sqrt(count))));
        if (count == 2) {
            cols = 2;
        }
        int rows = (int) Math.ceil(count / (double) cols);
        double gridW = (cols - 1) * FILE_PITCH + 1.0;
        double gridH = (rows - 1) * FILE_PITCH + 1.0;
        double padW = Math.max(bw, gridW + 2.0 * PAD_X);
        double padH = Math.max(bh, HEADER_H + gridH + PAD_BOTTOM);
        double gridX = (padW - gridW) * 0.5;
        // The grid is centred horizontally. Vertically it is centred in the space left below the
        // header and above the bottom margin, which only matters when the minimum pad height
        // exceeds what the grid needs.
        double gridY = HEADER_H + Math.max(0.0, (padH - HEADER_H - PAD_BOTTOM - gridH) * 0.5);

        for (int index = 0; index < count; index++) {
            int col = index % cols;
            int row = index / cols;
            node.relFiles.add(new TerritoryPacker.RelFile(node.spec.directFiles.get(index),
                    gridX + col * FILE_PITCH, gridY + row * FILE_PITCH));
        }
        node.w = padW;
        node.h = padH;
    }

    /**
     * Places children top-down, recursing right after each child gets its centre, so a child's own
     * children fan out along the angle chosen for it.
     */
    private void placeChildrenRadial(GraphNode node, double parentAngle, GroundMode mode) {
        int childCount = node.children.size();
        if (childCount == 0) {
            return;
        }

        double spokeGap = mode == GroundMode.COMPACT_TOP_FOLDERS
                ? SPOKE_GAP_ICONS : SPOKE_GAP_FLAT;
        double siblingGap = mode == GroundMode.COMPACT_TOP_FOLDERS
                ? SIBLING_GAP_ICONS : SIBLING_GAP_FLAT;

        if (childCount == 1) {
            GraphNode child = node.children.get(0);
            // The root's only child goes straight along angle 0. A deeper only child continues its
            // parent's direction.
            double angle = node.depth == 0 ? 0.0 : parentAngle;
            double radius = Math.max(node.orbitR, node.selfR + child.selfR + spokeGap * 0.72);
            child.cx = node.cx + Math.cos(angle) * radius;
            child.cy = node.cy + Math.sin(angle) * radius;
            placeChildrenRadial(child, angle, mode);
            return;
        }

        double minGap = Math.toRadians(14.0);
        double orbit = node.orbitR;
        double[] slot = new double[childCount];
        double total = 0.0;
        int largestIndex = 0;
        for (int index = 0; index < childCount; index++) {
            GraphNode child = node.children.get(index);
            // Each child's slot is the angle its half-width plus half the sibling gap spans at
            // this orbit. The ratio is capped at 0.98 so asin stays defined, and the slot is
            // floored at 14°. Ties for the largest child keep the earliest index because the
            // comparison is strict.
            double ratio = (child.angularR + siblingGap * 0.5) / Math.max(0.5, orbit);
            double needed = 2.0 * Math.asin(Math.min(0.98, ratio));
            slot[index] = Math.max(minGap, needed);
            total += slot[index];
            if (child.angularR > node.children.get(largestIndex).angularR) {
                largestIndex = index;
            }
        }

        double maxChildArc = node.depth == 0 ? Math.PI * 2.0 : NON_ROOT_MAX_FAN_RAD;
        // The root always spreads over a full circle. A deeper node uses its slot total clamped to
        // between 70° and 230°, and scale stretches or shrinks every slot in proportion to fill
        // that span.
        double usedSpan = node.depth == 0 ? Math.PI * 2.0 : Math.min(maxChildArc, Math.max(total, Math.toRadians(70.0)));
        double scale = usedSpan / Math.max(1.0e-5, total);

        double start;
        if (node.depth == 0) {
            // Centre the largest child's slot at 22 degrees.
            double before = 0.0;
            for (int index = 0; index < largestIndex; index++) {
                before += slot[index] * scale;
            }
            double largestHalf = slot[largestIndex] * scale * 0.5;
            // Example: if slots before the largest sum to 1.0 rad and its half slot is 0.3 rad,
            // start = 0.384 - 1.3 ≈ -0.916 rad.
            start = Math.toRadians(22.0) - (before + largestHalf);
        } else {
            // A non-root fan is centred on the direction from the grandparent, so the tree keeps
            // growing outward.
            start = parentAngle - usedSpan * 0.5;
        }

        double cursor = start;
        for (int index = 0; index < childCount; index++) {
            GraphNode child = node.children.get(index);
            double childSlot = slot[index] * scale;
            double angle = cursor + childSlot * 0.5;
            cursor += childSlot;

            double radius;
            double safeRadius = node.selfR + child.angularR + spokeGap * 0.72;
            // Around the root, leaf children are pulled in to at least 0.44 of the orbit. Children
            // with subtrees sit between 0.56 of the orbit and the full orbit. A child whose
            // angular radius is at least half the orbit is pushed back out to at least 0.88 of it.
            if (node.depth == 0) {
                if (child.children.isEmpty()) {
                    radius = Math.max(node.selfR + child.selfR + spokeGap * 1.10,
                            orbit * 0.44);
                } else {
                    radius = Math.min(orbit, Math.max(safeRadius, orbit * 0.56));
                }
                if (child.angularR >= orbit * 0.52) {
                    radius = Math.max(orbit * 0.88, safeRadius);
                }
            } else {
                // Deeper down, leaves sit at 0.82 of the orbit or beyond, and children with
                // subtrees sit at 0.94 or beyond.
                if (child.children.isEmpty()) {
                    radius = Math.max(node.selfR + child.selfR + spokeGap * 0.65,
                            orbit * 0.82);
                } else {
                    radius = Math.max(orbit * 0.94, safeRadius);
                }
            }

            child.cx = node.cx + Math.cos(angle) * radius;
            child.cy = node.cy + Math.sin(angle) * radius;
            placeChildrenRadial(child, angle, mode);
        }
    }

    /** Smallest orbit radius (at least {@code minimum}) whose required arc fits within {@code arcLimit}. */
    private static double solveOrbitRadius(List<GraphNode> children, double minimum,
                                           double arcLimit, double desiredGap) {
        // The search starts no lower than 1.5. high grows by a factor of 1.45 until the children
        // fit or it reaches 400, then 18 bisection steps shrink the bracket. high is returned
        // because it is the side that satisfied the arc test, unless the 400 cap was hit first.
        double low = Math.max(1.5, minimum);
        double high = low;
        while (requiredArc(children, high, desiredGap) > arcLimit && high < 400.0) {
            high *= 1.45;
        }
        for (int index = 0; index < 18; index++) {
            double mid = (low + high) * 0.5;
            if (requiredArc(children, mid, desiredGap) > arcLimit) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return high;
    }

    private static double requiredArc(List<GraphNode> children, double orbit, double spokeGap) {
        double arc = 0.0;
        for (GraphNode child : children) {
            double halfChord = child.angularR + spokeGap * 0.5;
            // When the half chord nearly reaches the orbit, asin would be undefined. Returning 10π
            // exceeds any arc limit and forces a larger orbit.
            if (halfChord >= orbit * 0.995) {
                return Math.PI * 10.0;
            }
            arc += 2.0 * Math.asin(halfChord / orbit);
        }
        return arc;
    }

    /**
     * Parents come before their children. Snapping and overlap pairs follow this order.
     */
    private static void collectPreOrder(GraphNode node, List<GraphNode> out) {
        out.add(node);
        for (GraphNode child : node.children) {
            collectPreOrder(child, out);
        }
    }

    private static void snapOrigins(List<GraphNode> nodes) {
        for (GraphNode node : nodes) {
            if (node.depth == 0) {
                node.cx = 0.0;
                node.cy = 0.0;
                continue;
            }
            // The top-left corner is rounded to the nearest 0.5 while the size is kept. Example:
            // cx 3.3 with w 2.35 gives an origin of 2.125, which rounds to 2.0, so cx becomes
            // 3.175.
            double originX = Math.round((node.cx - node.w * 0.5) * 2.0) * 0.5;
            double originY = Math.round((node.cy - node.h * 0.5) * 2.0) * 0.5;
            node.cx = originX + node.w * 0.5;
            node.cy = originY + node.h * 0.5;
        }
    }

    /**
     * Runs at most 24 passes over every pair of boxes, each padded by margin, and stops early
     * after a pass with no overlap. Each overlapping pair is separated along the axis of smaller
     * overlap plus 0.08. Example: widths 2 and 2 with margin 1.15 and dx 2.5 give overlapX 0.65,
     * so the push is 0.73.
     */
    private static void resolveOverlaps(List<GraphNode> nodes, double margin) {
        int count = nodes.size();
        if (count <= 1) {
            return;
        }
        for (int pass = 0; pass < 24; pass++) {
            boolean changed = false;
            for (int left = 0; left < count; left++) {
                GraphNode a = nodes.get(left);
                for (int right = left + 1; right < count; right++) {
                    GraphNode b = nodes.get(right);
                    double halfWidth = (a.w + b.w) * 0.5 + margin;
                    double halfHeight = (a.h + b.h) * 0.5 + margin;
                    double dx = b.cx - a.cx;
                    double dy = b.cy - a.cy;
                    double overlapX = halfWidth - Math.abs(dx);
                    double overlapY = halfHeight - Math.abs(dy);
                    if (overlapX <= 0.0 || overlapY <= 0.0) {
                        continue;
                    }
                    changed = true;
                    double pushX;
                    double pushY;
                    if (overlapX < overlapY) {
                        // Coincident centres have no direction, so b is pushed away from the
                        // origin on that axis.
                        double sign = dx == 0.0 ? (b.cx >= 0.0 ? 1.0 : -1.0) : Math.signum(dx);
                        pushX = sign * (overlapX + 0.08);
                        pushY = 0.0;
                    } else {
                        double sign = dy == 0.0 ? (b.cy >= 0.0 ? 1.0 : -1.0) : Math.signum(dy);
                        pushX = 0.0;
                        pushY = sign * (overlapY + 0.08);
                    }
                    // The root never moves; otherwise both nodes share the push.
                    if (a.depth == 0) {
                        b.cx += pushX;
                        b.cy += pushY;
                    } else if (b.depth == 0) {
                        a.cx -= pushX;
                        a.cy -= pushY;
                    } else {
                        a.cx -= pushX * 0.5;
                        a.cy -= pushY * 0.5;
                        b.cx += pushX * 0.5;
                        b.cy += pushY * 0.5;
                    }
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private void emitGraphNodes(GraphNode node, ProjectSnapshot snapshot,
                                List<Territory> territories, List<FileTile> fileTiles,
                                List<FolderTile> folderTiles, List<Territory> allTerritories,
                                List<FileTile> allFileTiles, List<LayoutEdge> edges) {
        TerritoryPacker.GroupSpec spec = node.spec;
        String parentId = node.parent == null ? null : node.parent.spec.id;
        // Centres are converted back to top-left origins for the emitted territories and tiles.
        double ox = node.cx - node.w * 0.5;
        double oy = node.cy - node.h * 0.5;

        // Each edge runs from the parent's centre to this node's centre and carries this node's
        // path and role.
        if (node.parent != null) {
            edges.add(new LayoutEdge(node.parent.spec.id, spec.id,
                    spec.relativePath,
                    node.parent.cx, node.parent.cy, 0.035,
                    node.cx, node.cy, 0.035,
                    spec.role));
        }

        // An icon node adds a FolderTile, and its territory goes only into allTerritories. Its
        // files go only into allFileTiles, each positioned at the folder's origin rather than on a
        // grid.
        if (node.asFolderTile) {
            folderTiles.add(new FolderTile(spec.id, parentId, spec.name,
                    spec.relativePath, node.depth, spec.role, ox, oy,
                    node.w, node.h,
                    spec.totalFileCount(), spec.totalSubterritoryCount(),
                    spec.latestModifiedMillis, spec.stackSummary,
                    spec.childNames(), true));
            allTerritories.add(new Territory(spec.id, parentId, spec.name,
                    spec.relativePath, node.depth, spec.role, ox, oy,
                    node.w, node.h,
                    spec.totalFileCount(), spec.totalSubterritoryCount(),
                    spec.latestModifiedMillis, spec.stackSummary,
                    spec.childNames()));
            for (ProjectNode file : spec.directFiles) {
                allFileTiles.add(new FileTile(file.getRelativePath(), spec.id, file,
                        file.getFileKind(), ox, oy,
                        snapshot.isRecentlyChanged(file.getRelativePath())));
            }
        } else {
            // A pad node goes into both territory lists. Its files, placed at their grid offsets,
            // go into both file lists.
            Territory territory = new Territory(spec.id, parentId, spec.name,
                    spec.relativePath, node.depth, spec.role, ox, oy,
                    node.w, node.h,
                    spec.totalFileCount(), spec.totalSubterritoryCount(),
                    spec.latestModifiedMillis, spec.stackSummary,
                    spec.childNames());
            territories.add(territory);
            allTerritories.add(territory);

            for (TerritoryPacker.RelFile relFile : node.relFiles) {
                ProjectNode file = relFile.node();
                FileTile tile = new FileTile(file.getRelativePath(), spec.id, file,
                        file.getFileKind(), ox + relFile.rx(), oy + relFile.ry(),
                        snapshot.isRecentlyChanged(file.getRelativePath()));
                fileTiles.add(tile);
                allFileTiles.add(tile);
            }
        }

        for (GraphNode child : node.children) {
            emitGraphNodes(child, snapshot, territories, fileTiles, folderTiles,
                    allTerritories, allFileTiles, edges);
        }
    }

    /**
     * Icon box sizes shrink with depth; depth 0 and 1 share the largest size, and depth 4 and
     * deeper share the smallest.
     */
    private static double[] folderNodeDimsForDepth(int depth) {
        if (depth <= 1) {
            return new double[]{2.35, 1.80};
        }
        if (depth == 2) {
            return new double[]{1.82, 1.38};
        }
        if (depth == 3) {
            return new double[]{1.46, 1.12};
        }
        return new double[]{1.22, 0.94};
    }

    /**
     * These minimum pad sizes apply even to empty folders, and the pad grows beyond them only when
     * the file grid needs more room.
     */
    private static double minPadWidthForDepth(int depth) {
        if (depth <= 0) {
            return 2.80;
        }
        if (depth == 1) {
            return 2.50;
        }
        if (depth == 2) {
            return 2.15;
        }
        return 1.85;
    }

    private static double minPadHeightForDepth(int depth) {
        if (depth <= 0) {
            return 2.30;
        }
        if (depth == 1) {
            return 2.00;
        }
        if (depth == 2) {
            return 1.75;
        }
        return 1.50;
    }

    /**
     * Mutable scratch node shared by all phases. w, h, selfR, orbitR, angularR and radialExtent
     * are written by measurement. cx and cy are written by placement and then adjusted by the
     * snapping and overlap passes.
     */
    private static final class GraphNode {
        final TerritoryPacker.GroupSpec spec;
        final GraphNode parent;
        final int depth;
        final boolean asFolderTile;
        final List<GraphNode> children = new ArrayList<>();
        final List<TerritoryPacker.RelFile> relFiles = new ArrayList<>();

        double w;
        double h;
        double selfR;
        double orbitR;
        double angularR;
        double radialExtent;
        double cx;
        double cy;

        GraphNode(TerritoryPacker.GroupSpec spec, GraphNode parent, int depth, boolean asFolderTile) {
            this.spec = spec;
            this.parent = parent;
            this.depth = depth;
            this.asFolderTile = asFolderTile;
        }
    }
}
