/*
 * Places, paints and hit-tests a compound of external dependency stones that sits beyond the scene
 * layout's minimum-Y edge. computeWorldBounds sizes a grid from the visible dependency count and
 * returns the compound's world rectangle; both paint methods recompute it and project it through
 * GridProjection. paintBedrockAndStones draws a sunken pit, or a flat card, and one octagonal
 * stone per dependency, whose size and height grow with its dependent-file count. Each paint
 * rebuilds the screen-space hit shapes and the toggle-pill bounds, so pickDependency and
 * isOverTogglePill answer for the most recent frame only. Scratch points, arrays and the shared
 * path are overwritten by every call.
 */
package agora.ui.grid;

import agora.deps.DependencyGraph;
import agora.deps.ExternalDependency;
import agora.layout.SceneLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Bedrock Vault: compound of third-party + JDK dependency stones, placed beyond the
 * minimum-Y edge of the scene layout.
 */
final class ExternalDepsLayer {

    /** Gap between the layout's minimum Y edge and the compound (world units). */
    private static final double MOAT_NORTH = 2.8;

    /**
     * Size of one grid cell in world units; the cluster width is 1.4 (twice PAD_X) plus columns *
     * CELL_W, and each stone is centred in its cell.
     */
    private static final double CELL_W = 2.25;
    private static final double CELL_H = 1.85;
    /** Horizontal apron outside cluster (world units). */
    private static final double PAD_X = 0.7;
    /**
     * Vertical padding above the first row and below the last row; the cluster height is PAD_TOP +
     * rows * CELL_H + PAD_BOTTOM.
     */
    private static final double PAD_TOP = 0.9;
    private static final double PAD_BOTTOM = 0.75;

    /**
     * Depth of the pit floor below the floor top at z 0; it is multiplied by the projection's iso
     * factor, so in a flat view the floor collapses onto z 0.
     */
    private static final double LAYER_Z = -0.78;
    /**
     * Stone heights are interpolated between these two bounds by each stone's usage ratio in
     * [0,1].
     */
    private static final double STONE_H_MIN = 0.20;
    private static final double STONE_H_MAX = 0.40;
    /**
     * Extra lift added to a highlighted stone's top face so it stands above its neighbours.
     */
    private static final double ACTIVE_RISE_Z = 0.11;

    /**
     * Octagonal stone outline, local [0,1]x[0,1], starting from top-left.
     */
    private static final double[][] POLY_MONOLITH = {
        {0.20, 0.06}, {0.80, 0.06},
        {0.94, 0.22}, {0.94, 0.78},
        {0.80, 0.94}, {0.20, 0.94},
        {0.06, 0.78}, {0.06, 0.22},
    };

    /**
     * Package-visible halo colour stroked around highlighted stones, with an alpha chosen at draw
     * time.
     */
    static final Color BEDROCK_GLOW = new Color(0x44, 0xee, 0xbe);

    /**
     * Palette for the compound: a translucent card for the flat view, plus the floor, two wall
     * shades and the rim for the sunken view.
     */
    private static final Color COMPOUND_BG = new Color(13, 30, 32, 185);
    private static final Color BEDROCK_FLOOR = new Color(11, 24, 28, 224);
    private static final Color PIT_WALL_DARK = new Color(8, 16, 20, 232);
    private static final Color PIT_WALL_MID = new Color(12, 26, 30, 226);
    private static final Color COMPOUND_RIM = new Color(56, 178, 152, 165);

    /**
     * Third-party and JDK stones differ only by these colours; the perimeter hint chips reuse the
     * two border colours.
     */
    private static final Color STONE_THIRD_FILL = new Color(0x1a, 0x56, 0x4c);
    private static final Color STONE_THIRD_BORDER = new Color(0x52, 0xe8, 0xc0);
    private static final Color STONE_JDK_FILL = new Color(0x1c, 0x46, 0x56);
    private static final Color STONE_JDK_BORDER = new Color(0x5c, 0xc4, 0xde);

    /**
     * Screen-space hit shapes in paint order; cleared at the start of each stone pass and filled
     * as stones are drawn.
     */
    private final List<MonolithHit> monolithHits = new ArrayList<>();
    /**
     * Screen-pixel bounds of the JDK toggle pill, meaningful only while togglePillVisible is true.
     */
    private final Rectangle2D.Double togglePillBounds = new Rectangle2D.Double();
    private boolean togglePillVisible = false;

    /**
     * Projected corners of the compound: p* sit on the floor top (z 0) and b* on the pit floor;
     * reused on every paint.
     */
    private final Point2D.Double pTL = new Point2D.Double();
    private final Point2D.Double pTR = new Point2D.Double();
    private final Point2D.Double pBR = new Point2D.Double();
    private final Point2D.Double pBL = new Point2D.Double();
    private final Point2D.Double bTL = new Point2D.Double();
    private final Point2D.Double bTR = new Point2D.Double();
    private final Point2D.Double bBR = new Point2D.Double();
    private final Point2D.Double bBL = new Point2D.Double();
    private final Point2D.Double tmp = new Point2D.Double();
    /**
     * Projected x/y of each octagon vertex on a stone's top face and bottom edge; one slot per
     * POLY_MONOLITH vertex.
     */
    private final double[] topX = new double[POLY_MONOLITH.length];
    private final double[] topY = new double[POLY_MONOLITH.length];
    private final double[] botX = new double[POLY_MONOLITH.length];
    private final double[] botY = new double[POLY_MONOLITH.length];
    /**
     * Shared path that is reset before each shape, so no drawing step may keep a reference to it
     * across calls.
     */
    private final Path2D.Double poly = new Path2D.Double();

    /**
     * Strokes: normal outline, thicker outline for highlighted stones, wide halo, dashed rim, and
     * hairlines.
     */
    private final BasicStroke strokeSolid = new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeActive = new BasicStroke(1.90f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeGlow = new BasicStroke(4.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeDashed = new BasicStroke(1.45f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
        10f, new float[]{6f, 4.5f}, 0f);
    private final BasicStroke strokeThin = new BasicStroke(0.95f);

    private final Font headerTitleFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    private final Font headerSubFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);
    private final Font pillBtnFont = new Font(Font.MONOSPACED, Font.BOLD, 10);
    private final Font stoneNameFont = new Font(Font.MONOSPACED, Font.BOLD, 10);
    private final Font stoneCountFont = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
    private final Font emptyFont = new Font(Font.SANS_SERIF, Font.ITALIC, 11);
    private final Font hintHeaderFont = new Font(Font.MONOSPACED, Font.BOLD, 9);
    private final Font hintChipFont = new Font(Font.MONOSPACED, Font.BOLD, 10);

    /**
     * Forgets the last frame's stones and pill, so pickDependency returns null and
     * isOverTogglePill returns false until the next paint.
     */
    void clearInteractiveState() {
        monolithHits.clear();
        togglePillVisible = false;
    }

    /** World AABB [minX, minY, maxX, maxY], or null. */
    double[] computeWorldBounds(
            SceneLayout layout,
            DependencyGraph dependencyGraph,
            boolean showJdkDependencies) {
        // With no layout, or one holding neither territories nor folder tiles, there is no
        // compound at all and both paint methods draw nothing.
        if (layout == null || (layout.getTerritories().isEmpty() && layout.getFolderTiles().isEmpty())) {
            return null;
        }

        // A null graph is treated as having no dependencies, which yields the fixed empty-card
        // size below.
        List<ExternalDependency> visibleDeps = dependencyGraph == null
            ? List.of() : dependencyGraph.getVisibleDependencies(showJdkDependencies);

        double clusterW;
        double clusterH;
        // Fixed 4.0 x 2.4 card that holds the "Zero external deps" caption.
        if (visibleDeps.isEmpty()) {
            clusterW = 4.0;
            clusterH = 2.4;
        } else {
            int columns = columnsFor(visibleDeps.size());
            // Ceiling division: 5 dependencies get 3 columns and (5 + 2) / 3 = 2 rows, so clusterW
            // = 1.4 + 3 * 2.25 = 8.15 and clusterH = 0.9 + 2 * 1.85 + 0.75 = 5.35.
            int rows = (visibleDeps.size() + columns - 1) / columns;
            clusterW = 1.4 + columns * CELL_W;
            clusterH = PAD_TOP + rows * CELL_H + PAD_BOTTOM;
        }

        double footprintWidth = layout.getMaxX() - layout.getMinX();
        // Despite its name, centerX holds the compound's left edge: the layout midpoint, pushed
        // right by 14% of the layout width, minus half the cluster width.
        double centerX = (layout.getMinX() + layout.getMaxX()) * 0.5 + footprintWidth * 0.14 - clusterW * 0.5;
        // The clamp keeps the compound inside the layout's x span, but only when the layout is at
        // least as wide as the cluster; a narrower layout keeps the unclamped value and the
        // compound overhangs.
        if (footprintWidth >= clusterW) {
            centerX = Math.max(layout.getMinX(), Math.min(layout.getMaxX() - clusterW, centerX));
        }

        // The compound's top edge lies MOAT_NORTH below the layout's minimum Y, and it extends
        // clusterH further; the result is ordered {minX, minY, maxX, maxY}.
        double maxY = layout.getMinY() - MOAT_NORTH;
        double minY = maxY - clusterH;
        return new double[] { centerX, minY, centerX + clusterW, maxY };
    }

    ExternalDependency pickDependency(int mouseX, int mouseY) {
        // Scans from the last stone drawn to the first, so where hit shapes overlap, the stone
        // painted on top wins.
        for (int i = monolithHits.size() - 1; i >= 0; i--) {
            MonolithHit hit = monolithHits.get(i);
            if (hit.contains(mouseX, mouseY)) {
                return hit.dep();
            }
        }
        return null;
    }

    /**
     * The pill is only hit-testable after paintHeaderPill has drawn it in the current frame.
     */
    boolean isOverTogglePill(int mouseX, int mouseY) {
        return togglePillVisible && togglePillBounds.contains(mouseX, mouseY);
    }

    void paintBedrockAndStones(
            Graphics2D g,
            SceneLayout layout,
            DependencyGraph dependencyGraph,
            boolean showJdkDependencies,
            GridProjection projection,
            int originX,
            int originY,
            ExternalDependency hoveredExternalDependency,
            String pinnedDependencyId,
            Set<String> highlightedFiles) {
        // Hits are cleared before the early return so that stones from an earlier frame cannot be
        // picked once the compound disappears.
        monolithHits.clear();
        double[] bounds = computeWorldBounds(layout, dependencyGraph, showJdkDependencies);
        if (bounds == null) {
            return;
        }
        double minX = bounds[0];
        double minY = bounds[1];
        double maxX = bounds[2];
        double maxY = bounds[3];

        // The iso factor scales the pit depth: at 0 zBedrock equals the floor top, and the flat
        // branch below is used.
        double diveT = projection.getIsoFactor();
        double zFloorTop = 0.0;
        double zBedrock = LAYER_Z * diveT;

        projection.worldToScreen(minX, minY, zFloorTop, originX, originY, pTL);
        projection.worldToScreen(maxX, minY, zFloorTop, originX, originY, pTR);
        projection.worldToScreen(maxX, maxY, zFloorTop, originX, originY, pBR);
        projection.worldToScreen(minX, maxY, zFloorTop, originX, originY, pBL);

        // Above a small iso factor the compound is drawn as a sunken pit; otherwise it is a flat
        // translucent card with a dashed rim.
        if (diveT > 0.02) {
            projection.worldToScreen(minX, minY, zBedrock, originX, originY, bTL);
            projection.worldToScreen(maxX, minY, zBedrock, originX, originY, bTR);
            projection.worldToScreen(maxX, maxY, zBedrock, originX, originY, bBR);
            projection.worldToScreen(minX, maxY, zBedrock, originX, originY, bBL);

            // Only the walls under the minY edge and the minX edge are filled; they go down before
            // the floor so the floor covers their lower edges.
            g.setColor(PIT_WALL_DARK);
            fillQuad(g, pTL, pTR, bTR, bTL);
            g.setColor(PIT_WALL_MID);
            fillQuad(g, pTL, pBL, bBL, bTL);

            g.setColor(BEDROCK_FLOOR);
            fillQuad(g, bTL, bTR, bBR, bBL);

            poly.reset();
            poly.moveTo(bTL.x, bTL.y);
            poly.lineTo(bTR.x, bTR.y);
            poly.lineTo(bBR.x, bBR.y);
            poly.lineTo(bBL.x, bBL.y);
            poly.closePath();
            g.setStroke(strokeSolid);
            g.setColor(new Color(62, 198, 168, 145));
            g.draw(poly);

            g.setStroke(strokeThin);
            g.setColor(new Color(68, 212, 178, 80));
            // Hairlines mark the vertical edges at three corners; the maxX/maxY corner gets none.
            g.drawLine((int) pTL.x, (int) pTL.y, (int) bTL.x, (int) bTL.y);
            g.drawLine((int) pTR.x, (int) pTR.y, (int) bTR.x, (int) bTR.y);
            g.drawLine((int) pBL.x, (int) pBL.y, (int) bBL.x, (int) bBL.y);

            // The dashed outline sits at the floor top, marking the mouth of the pit above the
            // floor.
            poly.reset();
            poly.moveTo(pTL.x, pTL.y);
            poly.lineTo(pTR.x, pTR.y);
            poly.lineTo(pBR.x, pBR.y);
            poly.lineTo(pBL.x, pBL.y);
            poly.closePath();
            g.setStroke(strokeDashed);
            g.setColor(new Color(66, 206, 174, 118));
            g.draw(poly);
        } else {
            g.setColor(COMPOUND_BG);
            fillQuad(g, pTL, pTR, pBR, pBL);
            poly.reset();
            poly.moveTo(pTL.x, pTL.y);
            poly.lineTo(pTR.x, pTR.y);
            poly.lineTo(pBR.x, pBR.y);
            poly.lineTo(pBL.x, pBL.y);
            poly.closePath();
            g.setStroke(strokeDashed);
            g.setColor(COMPOUND_RIM);
            g.draw(poly);
        }

        List<ExternalDependency> visibleDeps = dependencyGraph == null
            ? List.of() : dependencyGraph.getVisibleDependencies(showJdkDependencies);

        if (visibleDeps.isEmpty()) {
            // The caption is centred on the compound, nudged 0.12 world units in +Y, at pit-floor
            // depth; returning here skips the grid, so no hit shapes exist.
            projection.worldToScreen((minX + maxX) * 0.5, (minY + maxY) * 0.5 + 0.12, zBedrock,
                originX, originY, tmp);
            g.setFont(emptyFont);
            FontMetrics fm = g.getFontMetrics();
            String emptyStr = "Zero external deps";
            int stringWidth = fm.stringWidth(emptyStr);
            g.setColor(new Color(142, 184, 178, 175));
            g.drawString(emptyStr,
                (int) Math.round(tmp.x - stringWidth * 0.5), (int) Math.round(tmp.y + fm.getAscent() * 0.4));
            return;
        }

        int columns = columnsFor(visibleDeps.size());
        // Starts at 1 so that the usage ratio below never divides by log(1 + 0) = 0.
        int maxDepFiles = 1;
        for (ExternalDependency externalDependency : visibleDeps) {
            maxDepFiles = Math.max(maxDepFiles, externalDependency.getDependentFileCount());
        }

        // Non-highlighted stones are faded whenever anything is hovered, pinned or related.
        boolean dimOthers = hoveredExternalDependency != null
            || pinnedDependencyId != null
            || (highlightedFiles != null && !highlightedFiles.isEmpty());
        double scaleVal = projection.getScalePx();

        for (int i = 0; i < visibleDeps.size(); i++) {
            ExternalDependency externalDependency = visibleDeps.get(i);
            int column = i % columns;
            int row = i / columns;
            // Cell centre in world units; column 0 centres at minX + 0.7 + 1.125, and each further
            // column adds CELL_W.
            double centerX = minX + PAD_X + (column + 0.5) * CELL_W;
            double centerY = minY + PAD_TOP + (row + 0.5) * CELL_H;
            // Log-scaled usage in [0,1]: with a maximum of 100 files, a stone used by 9 gets ln 10
            // / ln 101 ≈ 0.50, which damps very heavy dependencies; if every count is at most 1,
            // all stones get 0.5.
            double usageRatio = maxDepFiles <= 1 ? 0.5
                : Math.log(1.0 + externalDependency.getDependentFileCount())
                    / Math.log(1.0 + maxDepFiles);
            // Footprint scale runs from 0.72 to 0.96; at 0.96 the stone is 1.64 units wide, which
            // fits inside the 2.25-unit cell.
            double blockScale = 0.72 + 0.24 * usageRatio;
            double halfW = 0.855 * blockScale;
            double halfD = 0.666 * blockScale;

            boolean selected = hoveredExternalDependency != null
                && hoveredExternalDependency.getId().equals(externalDependency.getId());
            boolean pinned = pinnedDependencyId != null && pinnedDependencyId.equals(externalDependency.getId());
            // A dependency counts as related when its id appears in the highlighted set.
            boolean related = highlightedFiles != null && highlightedFiles.contains(externalDependency.getId());
            boolean highlighted = selected || pinned || related;

            double stoneH = STONE_H_MIN + (STONE_H_MAX - STONE_H_MIN) * usageRatio;
            // Top face height: pit floor plus the usage-scaled height, plus ACTIVE_RISE_Z when
            // highlighted.
            double zTop = zBedrock + stoneH + (highlighted ? ACTIVE_RISE_Z : 0.0);

            // The pit floor is passed as both the shadow depth and the side-wall base; the fade
            // factor is 0.42 for faded stones and 1.0 otherwise.
            paintMonolithStone(
                g,
                externalDependency,
                centerX - halfW,
                centerY - halfD,
                centerX + halfW,
                centerY + halfD,
                zBedrock,
                zBedrock,
                zTop,
                projection,
                originX,
                originY,
                scaleVal,
                dimOthers && !highlighted ? 0.42 : 1.0,
                highlighted,
                pinned,
                columns == 1);
        }
    }

    void paintHeaderPill(
            Graphics2D g,
            SceneLayout layout,
            DependencyGraph dependencyGraph,
            boolean showJdkDependencies,
            GridProjection projection,
            int originX,
            int originY,
            boolean toggleHovered,
            String pinnedDependencyId) {
        // Cleared first so that, if the compound vanishes, a pill from an earlier frame stops
        // receiving clicks.
        togglePillVisible = false;
        double[] bounds = computeWorldBounds(layout, dependencyGraph, showJdkDependencies);
        if (bounds == null) {
            return;
        }
        double diveT = projection.getIsoFactor();
        // Anchors the header at the middle of the compound's minY edge, lifted slightly by 0.04 *
        // iso factor.
        projection.worldToScreen((bounds[0] + bounds[2]) * 0.5, bounds[1], 0.04 * diveT, originX, originY, tmp);

        List<ExternalDependency> visibleDeps = dependencyGraph == null
            ? List.of() : dependencyGraph.getVisibleDependencies(showJdkDependencies);
        // The toggle pill is offered only when the graph reports JDK core dependencies.
        boolean jdkOffered = dependencyGraph != null && dependencyGraph.hasJdkCoreDependencies();

        // Title switches once the view is tilted past an iso factor of 0.45.
        String title = diveT > 0.45 ? "BEDROCK -Z" : "FOREIGNERS";
        String sub;
        if (visibleDeps.isEmpty()) {
            sub = "0 external";
        } else if (showJdkDependencies && (dependencyGraph == null || !dependencyGraph.hasThirdPartyDependencies())) {
            sub = visibleDeps.size() + " JDK core";
        } else {
            sub = visibleDeps.size() + (visibleDeps.size() == 1 ? " dep" : " deps");
        }
        if (pinnedDependencyId != null) {
            sub += " · Pinned";
        }
        String pillLabel = showJdkDependencies ? "JDK Core ×" : "+ JDK Core";

        // Metrics for all three fonts are captured up front because the box size depends on them
        // before anything is drawn.
        g.setFont(headerTitleFont);
        FontMetrics tfm = g.getFontMetrics();
        g.setFont(headerSubFont);
        FontMetrics sfm = g.getFontMetrics();
        g.setFont(pillBtnFont);
        FontMetrics pfm = g.getFontMetrics();

        int pad = 10;
        int textW = Math.max(tfm.stringWidth(title), sfm.stringWidth(sub));
        int pillW = jdkOffered ? pfm.stringWidth(pillLabel) + 14 : 0;
        int gap = jdkOffered ? 8 : 0;
        // Width is the wider of the title and subtitle, plus the pill and its gap when offered;
        // both are 0 otherwise.
        int boxW = pad + textW + gap + pillW + pad;
        int boxH = tfm.getHeight() + sfm.getHeight() + 8;
        // Centred horizontally on the anchor, with its bottom 6 px above it.
        double bx = tmp.x - boxW * 0.5;
        double by = tmp.y - boxH - 6.0;

        RoundRectangle2D.Double bg = new RoundRectangle2D.Double(bx, by, boxW, boxH, 9, 9);
        g.setColor(new Color(12, 22, 26, 228));
        g.fill(bg);
        g.setStroke(strokeSolid);
        g.setColor(new Color(74, 214, 182, 185));
        g.draw(bg);

        g.setFont(headerTitleFont);
        g.setColor(new Color(148, 244, 218));
        g.drawString(title, (int) Math.round(bx + pad), (int) Math.round(by + 4 + tfm.getAscent()));
        g.setFont(headerSubFont);
        g.setColor(new Color(172, 208, 204));
        g.drawString(sub, (int) Math.round(bx + pad), (int) Math.round(by + 4 + tfm.getHeight() + sfm.getAscent()));

        if (jdkOffered) {
            int pillH = pfm.getHeight() + 8;
            double pillX = bx + pad + textW + gap;
            double pillY = by + (boxH - pillH) * 0.5;
            // Stores the pill rectangle in screen pixels for isOverTogglePill.
            togglePillBounds.setFrame(pillX, pillY, pillW, pillH);
            togglePillVisible = true;

            RoundRectangle2D.Double pill = new RoundRectangle2D.Double(pillX, pillY, pillW, pillH, 7, 7);
            if (showJdkDependencies) {
                g.setColor(toggleHovered ? new Color(46, 132, 128, 230) : new Color(32, 102, 104, 215));
            } else {
                g.setColor(toggleHovered ? new Color(38, 96, 92, 225) : new Color(22, 54, 58, 200));
            }
            g.fill(pill);
            g.setStroke(strokeThin);
            g.setColor(toggleHovered ? new Color(138, 252, 224) : new Color(92, 206, 192, 190));
            g.draw(pill);
            g.setFont(pillBtnFont);
            g.setColor(toggleHovered ? Color.WHITE : new Color(216, 246, 242));
            g.drawString(pillLabel,
                (int) Math.round(pillX + 7), (int) Math.round(pillY + 4 + pfm.getAscent()));
        }
    }

    void paintPerimeterHints(Graphics2D g, int panelWidth, String focusedFileName, List<ExternalDependency> directDependencies) {
        // Nothing is drawn without dependencies or a focused file name.
        if (directDependencies == null || directDependencies.isEmpty()
            || focusedFileName == null || focusedFileName.isEmpty()) {
            return;
        }
        // At most 8 named chips are shown; any remainder is folded into one "+N" chip, so 11
        // dependencies give 8 chips plus "+3".
        int maxChips = Math.min(directDependencies.size(), 8);
        g.setFont(hintHeaderFont);
        FontMetrics hfm = g.getFontMetrics();
        g.setFont(hintChipFont);
        FontMetrics cfm = g.getFontMetrics();

        String header = "BEDROCK · " + focusedFileName;
        int headerW = hfm.stringWidth(header) + 12;
        // The box width cap is the panel width less 40, clamped to 200..340: a 300 px panel gives
        // 260, and a 150 px panel gives 200.
        int boxMaxW = Math.min(340, Math.max(200, panelWidth - 40));
        int padX = 10;
        int padY = 8;
        int chipGap = 6;
        int chipRowGap = 5;
        int chipH = cfm.getHeight() + 6;

        List<String> chipLabels = new ArrayList<>(maxChips + 1);
        for (int i = 0; i < maxChips; i++) {
            chipLabels.add(directDependencies.get(i).getName());
        }
        if (directDependencies.size() > maxChips) {
            chipLabels.add("+" + (directDependencies.size() - maxChips));
        }

        // Measurement pass: wraps chips to rows within the width cap to find the row count and
        // widest row, which set the box size before drawing.
        int rows = 1;
        int rowW = 0;
        int maxRowW = headerW;
        for (String label : chipLabels) {
            int chipW = cfm.stringWidth(label) + 18;
            if (rowW > 0 && rowW + chipGap + chipW > boxMaxW - padX * 2) {
                rows++;
                rowW = chipW;
            } else {
                rowW = rowW == 0 ? chipW : rowW + chipGap + chipW;
            }
            maxRowW = Math.max(maxRowW, rowW);
        }
        int boxW = Math.min(boxMaxW, maxRowW + padX * 2);
        int boxH = padY + hfm.getHeight() + 6 + rows * chipH + (rows - 1) * chipRowGap + padY;
        // Box is pinned 14 px from the panel's top and right edges.
        int bx = panelWidth - boxW - 14;
        int by = 14;

        g.setColor(GridStyle.CARD_SHADOW);
        g.fill(new RoundRectangle2D.Double(bx + 2, by + 4, boxW, boxH, 10, 10));
        RoundRectangle2D.Double bg = new RoundRectangle2D.Double(bx, by, boxW, boxH, 9, 9);
        g.setColor(new Color(12, 23, 27, 230));
        g.fill(bg);
        g.setStroke(strokeSolid);
        g.setColor(new Color(68, 218, 184, 165));
        g.draw(bg);

        g.setFont(hintHeaderFont);
        g.setColor(new Color(118, 232, 206));
        g.drawString(header, bx + padX, by + padY + hfm.getAscent());

        g.setFont(hintChipFont);
        int cursorX = bx + padX;
        int cursorY = by + padY + hfm.getHeight() + 6;
        for (int i = 0; i < chipLabels.size(); i++) {
            String label = chipLabels.get(i);
            // The "+N" overflow chip has no dependency behind it, so it takes the JDK colours.
            boolean thirdParty = i < maxChips && directDependencies.get(i).isThirdParty();
            int chipW = cfm.stringWidth(label) + 18;
            // Wraps only when the chip is not first in its row, so a single chip wider than the
            // box still goes on its own line and overflows it.
            if (cursorX > bx + padX && cursorX + chipW > bx + boxW - padX) {
                cursorX = bx + padX;
                cursorY += chipH + chipRowGap;
            }
            Color fill = thirdParty ? new Color(24, 82, 72, 210) : new Color(24, 64, 78, 205);
            Color border = thirdParty ? STONE_THIRD_BORDER : STONE_JDK_BORDER;
            RoundRectangle2D.Double chip = new RoundRectangle2D.Double(cursorX, cursorY, chipW, chipH, 6, 6);
            g.setColor(fill);
            g.fill(chip);
            g.setStroke(strokeThin);
            g.setColor(new Color(border.getRed(), border.getGreen(), border.getBlue(), 185));
            g.draw(chip);

            // Small diamond glyph, 6 px wide, centred vertically at the chip's left; the label
            // starts 14 px in to clear it.
            int glyphX = cursorX + 6;
            int glyphY = cursorY + chipH / 2;
            poly.reset();
            poly.moveTo(glyphX + 3, glyphY - 3);
            poly.lineTo(glyphX + 6, glyphY);
            poly.lineTo(glyphX + 3, glyphY + 3);
            poly.lineTo(glyphX, glyphY);
            poly.closePath();
            g.setColor(border);
            g.fill(poly);
            g.setColor(new Color(234, 248, 246));
            g.drawString(label, cursorX + 14, cursorY + 3 + cfm.getAscent());
            cursorX += chipW + chipGap;
        }
    }

    /**
     * Draws one octagonal stone over the world rectangle west..east by south..north and records
     * its hit shape; dimFactor scales every alpha, and singleColumnCompound relaxes label
     * shortening.
     */
    private void paintMonolithStone(
            Graphics2D g,
            ExternalDependency dep,
            double west,
            double south,
            double east,
            double north,
            double zBuryBase,
            double zBed,
            double zTopFace,
            GridProjection projection,
            int originX,
            int originY,
            double scalePx,
            double dimFactor,
            boolean highlighted,
            boolean pinned,
            boolean singleColumnCompound) {
        double spanX = east - west;
        double spanY = north - south;
        double diveT = projection.getIsoFactor();
        int n = POLY_MONOLITH.length;

        // In a tilted view, a dark octagon drawn first at the bury depth acts as a ground shadow.
        if (diveT > 0.02) {
            poly.reset();
            for (int i = 0; i < n; i++) {
                projection.worldToScreen(
                    west + POLY_MONOLITH[i][0] * spanX,
                    south + POLY_MONOLITH[i][1] * spanY,
                    zBuryBase,
                    originX,
                    originY,
                    tmp);
                if (i == 0) {
                    poly.moveTo(tmp.x, tmp.y);
                } else {
                    poly.lineTo(tmp.x, tmp.y);
                }
            }
            poly.closePath();
            g.setColor(new Color(3, 6, 10, (int) Math.round((highlighted ? 140 : 95) * dimFactor)));
            g.fill(poly);
        }

        double faceCX = 0.0;
        double faceCY = 0.0;
        // Projects the top face and sums the vertices, so faceCX / n and faceCY / n give the
        // vertex average that positions the inner ring, the hit-test centre and the label.
        for (int i = 0; i < n; i++) {
            projection.worldToScreen(
                west + POLY_MONOLITH[i][0] * spanX,
                south + POLY_MONOLITH[i][1] * spanY,
                zTopFace,
                originX,
                originY,
                tmp);
            topX[i] = tmp.x;
            topY[i] = tmp.y;
            faceCX += tmp.x;
            faceCY += tmp.y;
        }

        Color fill = dep.isThirdParty() ? STONE_THIRD_FILL : STONE_JDK_FILL;
        Color strokeCol = dep.isThirdParty() ? STONE_THIRD_BORDER : STONE_JDK_BORDER;

        if (diveT > 0.02) {
            for (int i = 0; i < n; i++) {
                projection.worldToScreen(
                    west + POLY_MONOLITH[i][0] * spanX,
                    south + POLY_MONOLITH[i][1] * spanY,
                    zBed,
                    originX,
                    originY,
                    tmp);
                botX[i] = tmp.x;
                botY[i] = tmp.y;
            }
            int sideAlpha = (int) Math.round(230 * dimFactor);
            // A side quad is filled for each octagon edge whose top endpoint moves left on screen
            // by more than 0.15 px; downward-sloping edges get the darker 0.50 shade and the
            // others 0.68.
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                if (topX[j] < topX[i] - 0.15) {
                    double shade = topY[j] > topY[i] ? 0.50 : 0.68;
                    g.setColor(scaleAlpha(fill, shade, sideAlpha));
                    poly.reset();
                    poly.moveTo(topX[i], topY[i]);
                    poly.lineTo(topX[j], topY[j]);
                    poly.lineTo(botX[j], botY[j]);
                    poly.lineTo(botX[i], botY[i]);
                    poly.closePath();
                    g.fill(poly);
                }
            }
        }

        poly.reset();
        for (int i = 0; i < n; i++) {
            if (i == 0) {
                poly.moveTo(topX[i], topY[i]);
            } else {
                poly.lineTo(topX[i], topY[i]);
            }
        }
        poly.closePath();

        // The wide halo is stroked before the top fill, so the fill covers its inner half and only
        // an outer glow remains.
        if (highlighted) {
            g.setStroke(strokeGlow);
            g.setColor(new Color(BEDROCK_GLOW.getRed(), BEDROCK_GLOW.getGreen(), BEDROCK_GLOW.getBlue(),
                (int) Math.round((pinned ? 135 : 95) * dimFactor)));
            g.draw(poly);
        }

        int topAlpha = (int) Math.round(240 * dimFactor);
        // Highlighted tops brighten the fill channels by 1.48, clamped at 255 by scaleAlpha.
        g.setColor(highlighted ? scaleAlpha(fill, 1.48, topAlpha) : scaleAlpha(fill, 1.0, topAlpha));
        g.fill(poly);

        // Recessed octagonal core, only when the stone is large enough on screen.
        double polyWorldPx = spanX * scalePx;
        if (polyWorldPx >= 26.0) {
            Path2D.Double inner = new Path2D.Double();
            // The inner ring scales each top vertex 72% of the way from the vertex average.
            double icx = faceCX / n;
            double icy = faceCY / n;
            for (int i = 0; i < n; i++) {
                double ix = icx + (topX[i] - icx) * 0.72;
                double iy = icy + (topY[i] - icy) * 0.72;
                if (i == 0) {
                    inner.moveTo(ix, iy);
                } else {
                    inner.lineTo(ix, iy);
                }
            }
            inner.closePath();
            g.setStroke(strokeThin);
            g.setColor(new Color(strokeCol.getRed(), strokeCol.getGreen(), strokeCol.getBlue(),
                (int) Math.round(62 * dimFactor)));
            g.draw(inner);
        }

        g.setStroke(highlighted ? strokeActive : strokeSolid);
        g.setColor(highlighted
            ? new Color(186, 255, 238, (int) Math.round(250 * dimFactor))
            : new Color(strokeCol.getRed(), strokeCol.getGreen(), strokeCol.getBlue(),
                (int) Math.round(195 * dimFactor)));
        g.draw(poly);

        // Copies are needed because topX and topY are overwritten by the next stone.
        double[] rimX = new double[n];
        double[] rimY = new double[n];
        System.arraycopy(topX, 0, rimX, 0, n);
        System.arraycopy(topY, 0, rimY, 0, n);
        // Fallback radius is 42% of the stone's on-screen width, never under 9 px; it catches
        // clicks near a stone that fail the polygon test.
        monolithHits.add(new MonolithHit(dep, rimX, rimY, faceCX / n, faceCY / n,
            Math.max(9, polyWorldPx * 0.42)));

        // Labels are drawn only on stones at least 18 px wide, or on any highlighted stone.
        if (polyWorldPx >= 18.0 || highlighted) {
            double labelCX = faceCX / n;
            double labelCY = faceCY / n;
            g.setFont(stoneNameFont);
            FontMetrics nfm = g.getFontMetrics();
            double footprintPx = CELL_W * scalePx;
            String fullName = dep.getName();
            // A stone that is not highlighted, in a compound of more than one column whose cells
            // are under 92 px wide, shows the shortened name.
            boolean minimal = !highlighted && !singleColumnCompound && footprintPx < 92;
            String nameLabel = minimal ? compactHandleLabel(fullName) : fullName;
            // A single-column compound lets labels reach 1.9 cell widths (at least 96 px);
            // otherwise a label gets the cell width less 8 px, at least 26 px.
            int maxLabelW = singleColumnCompound
                ? (int) Math.max(96, footprintPx * 1.90)
                : (int) Math.max(26, footprintPx - 8);
            // Highlighted names are never clipped, so the full name shows even if it overruns the
            // cell.
            if (!highlighted) {
                nameLabel = clipText(nameLabel, nfm, maxLabelW);
            }
            int nameW = nfm.stringWidth(nameLabel) + 10;
            int nameH = nfm.getHeight() + 2;
            double labelX = labelCX - nameW * 0.5;
            double labelY = labelCY + (polyWorldPx >= 46 ? 3.0 : 5.0);
            RoundRectangle2D.Double tag = new RoundRectangle2D.Double(labelX, labelY, nameW, nameH, 5, 5);
            g.setColor(new Color(8, 15, 19, (int) Math.round((highlighted ? 238 : 185) * dimFactor)));
            g.fill(tag);
            g.setColor(highlighted
                ? new Color(242, 255, 250, (int) Math.round(252 * dimFactor))
                : new Color(206, 236, 232, (int) Math.round(225 * dimFactor)));
            g.drawString(nameLabel, (int) Math.round(labelX + 5), (int) Math.round(labelY + 1 + nfm.getAscent()));

            // The dependent-file count is drawn just above the name tag, only on stones at least
            // 30 px wide and only when it is positive.
            if (dep.getDependentFileCount() > 0 && polyWorldPx >= 30) {
                g.setFont(stoneCountFont);
                FontMetrics cfm = g.getFontMetrics();
                String countStr = String.valueOf(dep.getDependentFileCount());
                int cw = cfm.stringWidth(countStr);
                g.setColor(new Color(strokeCol.getRed(), strokeCol.getGreen(), strokeCol.getBlue(),
                    (int) Math.round(225 * dimFactor)));
                g.drawString(countStr, (int) Math.round(labelCX - cw * 0.5), (int) Math.round(labelCY - 2));
            }
        }
    }

    /**
     * Column count by item count: 0 or 1 give 1, 2 gives 2, 3 to 6 give 3, and anything larger
     * gives 4.
     */
    private static int columnsFor(int count) {
        if (count <= 2) {
            return Math.max(1, count);
        }
        if (count <= 6) {
            return 3;
        }
        return 4;
    }

    /** Short stone label: drops the java./javax. prefix, or keeps the last segment of a long dotted name. */
    private static String compactHandleLabel(String fullName) {
        if (fullName == null) {
            return "";
        }
        // Drops the first segment only: "java.util.concurrent" becomes "util.concurrent".
        if (fullName.startsWith("java.") || fullName.startsWith("javax.")) {
            return fullName.substring(fullName.indexOf('.') + 1);
        }
        int lastDot = fullName.lastIndexOf('.');
        // For other dotted names longer than 11 characters whose last segment has at least 3
        // characters, keeps that segment: "org.sample.toolkit" becomes "toolkit".
        if (lastDot > 0 && fullName.length() > 11 && fullName.length() - lastDot - 1 >= 3) {
            return fullName.substring(lastDot + 1);
        }
        return fullName;
    }

    /**
     * Returns text unchanged when it fits; otherwise trims it and appends an ellipsis; null
     * becomes "".
     */
    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        if (text == null || fm.stringWidth(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String ellipsis = "\u2026";
        // The width budget for the kept prefix leaves room for the ellipsis but never drops below
        // 8 px.
        int limit = Math.max(8, maxWidth - fm.stringWidth(ellipsis));
        int len = text.length();
        // Removes one character at a time from the end while the prefix is too wide, always
        // keeping at least one character, so the result can still exceed maxWidth.
        while (len > 1 && fm.stringWidth(text.substring(0, len)) > limit) {
            len--;
        }
        return text.substring(0, len) + ellipsis;
    }

    private void fillQuad(Graphics2D g, Point2D.Double a, Point2D.Double b, Point2D.Double c, Point2D.Double d) {
        poly.reset();
        poly.moveTo(a.x, a.y);
        poly.lineTo(b.x, b.y);
        poly.lineTo(c.x, c.y);
        poly.lineTo(d.x, d.y);
        poly.closePath();
        g.fill(poly);
    }

    /**
     * Multiplies the RGB channels by factor and clamps each channel and the alpha to 0..255, so a
     * dimmed alpha or a factor of 1.48 cannot throw.
     */
    private static Color scaleAlpha(Color color, double factor, int alpha) {
        return new Color(
            Math.max(0, Math.min(255, (int) Math.round(color.getRed() * factor))),
            Math.max(0, Math.min(255, (int) Math.round(color.getGreen() * factor))),
            Math.max(0, Math.min(255, (int) Math.round(color.getBlue() * factor))),
            Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Screen-space hit shape for one stone: its top-face polygon, the vertex average, and the
     * fallback radius.
     */
    private record MonolithHit(
        ExternalDependency dep,
        double[] px,
        double[] py,
        double cx,
        double cy,
        double fallbackR) {

        /**
         * Point-in-convex-polygon test that works with either winding: the point is inside when no
         * edge cross product falls below -0.5, or none rises above 0.5, and the ±0.5 band keeps
         * points on an edge counting as inside; otherwise the fallback circle decides.
         */
        boolean contains(double mx, double my) {
            boolean inside = true;
            boolean outside = true;
            int n = px.length;
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                double cross = (px[j] - px[i]) * (my - py[i]) - (py[j] - py[i]) * (mx - px[i]);
                if (cross < -0.5) {
                    inside = false;
                }
                if (cross > 0.5) {
                    outside = false;
                }
            }
            if (inside || outside) {
                return true;
            }
            double dx = mx - cx;
            double dy = my - cy;
            return dx * dx + dy * dy <= fallbackR * fallbackR;
        }
    }
}
