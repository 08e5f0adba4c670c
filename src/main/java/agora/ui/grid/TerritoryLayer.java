/*
 * Paints the 3-D territory map and its header labels in two passes. paint() culls territories
 * against the padded visible world bounds and draws each slab: the root's glow and spire
 * underneath, then side faces, top face, border and root crest. paintLabels() runs the same
 * culling, draws each header chip, and rebuilds the ghost-toggle hit list that findGhostToggleAt()
 * later searches. Every draw step shares the scratch points, path, line and oval held in fields,
 * so calls on one instance must not overlap and each helper must finish with a scratch object
 * before the next one reuses it.
 */
package agora.ui.grid;

import agora.deps.DependencyGraph;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.model.TerritoryRole;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws territory slabs, root ornaments and header labels.
 */
final class TerritoryLayer {

    /**
     * Slab top heights in world Z. Nested slabs in tree layout grow by DEPTH_SLAB_STEP per level;
     * the root uses its own fixed height.
     */
    private static final double BASE_SLAB_HEIGHT = 0.05;
    private static final double DEPTH_SLAB_STEP = 0.03;
    private static final double ROOT_SLAB_HEIGHT = 0.115;
    /** Wireframe spire depth below the root slab. */
    private static final double ROOT_SPIRE_DEPTH = 1.15;
    /** World distance the compass ticks reach outside the root slab edges. */
    private static final double ROOT_COMPASS_TICK = 0.42;

    /** Ghost-toggle icon button: width × height. */
    private static final int GHOST_BTN_W = 20;
    /**
     * Button size and the gap kept between the ghost button and the label text, all in screen
     * pixels.
     */
    private static final int GHOST_BTN_H = 18;
    private static final int GHOST_BTN_GAP = 6;
    /**
     * Extra pixel width kept before a root title for its diamond crest.
     */
    private static final int ROOT_CREST_W = 13;

    /**
     * Colour-stop positions shared by both radial gradients: centre, halfway and rim, matching the
     * three colours given each time.
     */
    private static final float[] ROOT_AURA_FRACTIONS = {0f, 0.5f, 1f};
    /**
     * Root gold palette from brightest to darkest. Callers rebuild each colour with their own
     * alpha.
     */
    private static final Color ROOT_GOLD_BRIGHT = new Color(0xFF, 0xE4, 0x98);
    private static final Color ROOT_GOLD_MID = new Color(0xEE, 0xC0, 0x5C);
    private static final Color ROOT_GOLD_DEEP = new Color(0xA2, 0x76, 0x2C);
    private static final Color ROOT_GOLD_DARK = new Color(0x6C, 0x4C, 0x1C);

    /**
     * Tree-layout slab height, the same as passing graphLayout false.
     */
    static double topSurfaceZ(int depth) {
        return topSurfaceZ(depth, false);
    }

    /**
     * Depth 0 or below always gets the root height of 0.115. Graph layout uses three fixed steps
     * (0.082, 0.060, then 0.045 for depth 3 and deeper). Tree layout rises linearly, so depth 2
     * gives 0.05 + 2 × 0.03 = 0.11.
     */
    static double topSurfaceZ(int depth, boolean graphLayout) {
        if (depth <= 0) {
            return ROOT_SLAB_HEIGHT;
        }
        if (graphLayout) {
            if (depth == 1) {
                return 0.082;
            }
            if (depth == 2) {
                return 0.060;
            }
            return 0.045;
        }
        return BASE_SLAB_HEIGHT + depth * DEPTH_SLAB_STEP;
    }

    /**
     * Tree-layout check, the same as passing graphMode false.
     */
    static boolean supportsGhostToggle(Territory territory) {
        return supportsGhostToggle(territory, false);
    }

    /**
     * A null territory, or one with no files and no sub-territories, never gets the button. Tree
     * mode offers it only at depth 0 or 1; graph mode also offers it deeper when the territory has
     * sub-territories.
     */
    static boolean supportsGhostToggle(Territory territory, boolean graphMode) {
        if (territory == null || (territory.getFileCount() <= 0 && territory.getSubterritoryCount() <= 0)) {
            return false;
        }
        if (graphMode) {
            return territory.getDepth() <= 1 || territory.getSubterritoryCount() > 0;
        }
        return territory.getDepth() <= 1;
    }

    /**
     * Header button bounds in screen pixels, tied to the territory id it toggles.
     */
    private record GhostToggleHit(String territoryId, Rectangle2D.Double bounds) {
    }

    /**
     * Filled by paintLabels in paint order and emptied at the start of each label pass, so it only
     * describes the last frame's labels.
     */
    private final List<GhostToggleHit> ghostToggleHits = new ArrayList<>();

    /**
     * Walks from the newest entry back, so where header buttons overlap, the one painted last (on
     * top) wins. Returns null when no button contains the point.
     */
    String findGhostToggleAt(int mx, int my) {
        for (int i = ghostToggleHits.size() - 1; i >= 0; i--) {
            GhostToggleHit h = ghostToggleHits.get(i);
            if (h.bounds().contains(mx, my)) {
                return h.territoryId();
            }
        }
        return null;
    }

    /**
     * Drops every hit box so no click resolves until paintLabels runs again.
     */
    void clearGhostToggleHits() {
        ghostToggleHits.clear();
    }

    /**
     * Screen corners of the current slab's top face. paintTerritory sets them and
     * paintRootInnerCrestFrame reads them for its corner pips. paintHeaderLabel reuses tl and tr.
     */
    private final Point2D.Double tl = new Point2D.Double();
    private final Point2D.Double tr = new Point2D.Double();
    private final Point2D.Double br = new Point2D.Double();
    private final Point2D.Double bl = new Point2D.Double();
    /**
     * Second corner set: side-face bottoms, the crest inset frame, and spire corners and rings.
     * Each user sets all the corners it needs before reading them.
     */
    private final Point2D.Double tlB = new Point2D.Double();
    private final Point2D.Double trB = new Point2D.Double();
    private final Point2D.Double brB = new Point2D.Double();
    private final Point2D.Double blB = new Point2D.Double();
    /**
     * Two-point scratch for ticks, the aura centre and the spire apex. drawWorldTick overwrites
     * both.
     */
    private final Point2D.Double tmpA = new Point2D.Double();
    private final Point2D.Double tmpB = new Point2D.Double();
    private final Point2D.Double labelAnchor = new Point2D.Double();
    /**
     * One reusable path for every quad, triangle, diamond and outline. Each helper resets it
     * before building, so a shape must be drawn before the next helper runs.
     */
    private final Path2D.Double poly = new Path2D.Double();
    private final Line2D.Double line = new Line2D.Double();
    private final Ellipse2D.Double oval = new Ellipse2D.Double();
    /**
     * Wide round strokes drawn before the top-face fill. The fill then paints over their inner
     * halves, leaving a soft halo outside the edge.
     */
    private final BasicStroke strokeGlowOuter = new BasicStroke(5.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeGlowInner = new BasicStroke(2.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeBorder = new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeBorderActive = new BasicStroke(1.9f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeHairline = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeSpireEdge = new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Depth 0 and 1 titles use the larger font; deeper titles use the smaller one.
     */
    private final Font titleFontTop = new Font("SansSerif", Font.BOLD, 13);
    private final Font titleFontNested = new Font("SansSerif", Font.BOLD, 11);
    private final Font subtitleFont = new Font("SansSerif", Font.PLAIN, 10);

    /**
     * visibleBounds holds world minX, maxX, minY and maxY in that order, and each is padded by one
     * unit. Territories whose box lies fully outside are skipped. A null or empty layout draws
     * nothing. Selection and hover are matched by id. The ghost highlight applies only at depth 1
     * or more, when the graph reports that the folder uses the toggled territory id. Activity cues
     * are looked up by relative path and the frame time.
     */
    void paint(Graphics2D g2,
               SceneLayout layout,
               GridProjection projection,
               int offsetX,
               int offsetY,
               double[] visibleBounds,
               Territory selected,
               String hoverId,
               DependencyGraph dependencyGraph,
               String ghostToggleTerritoryId,
               LiveActivityTracker activityTracker,
               long timeMs) {
        if (layout == null || layout.getTerritories().isEmpty()) {
            return;
        }

        // Padding by one world unit keeps slabs whose glow or side faces spill just past the view
        // from being culled too early.
        double minX = visibleBounds[0] - 1;
        double maxX = visibleBounds[1] + 1;
        double minY = visibleBounds[2] - 1;
        double maxY = visibleBounds[3] + 1;

        boolean graphMode = layout.isGraphLayout();

        for (Territory territory : layout.getTerritories()) {
            if (territory.getMaxX() < minX || territory.getX() > maxX
                    || territory.getMaxY() < minY || territory.getY() > maxY) {
                continue;
            }
            paintTerritory(g2, territory, projection, offsetX, offsetY, graphMode,
                    selected != null && selected.getId().equals(territory.getId()),
                    hoverId != null && hoverId.equals(territory.getId()),
                    ghostToggleTerritoryId != null && dependencyGraph != null && territory.getDepth() >= 1
                            && dependencyGraph.folderUsesDependency(territory.getRelativePath(), ghostToggleTerritoryId),
                    activityTracker != null ? activityTracker.territoryCue(territory.getRelativePath(), timeMs) : null);
        }
    }

    private void paintTerritory(Graphics2D g2,
                                Territory territory,
                                GridProjection projection,
                                int offsetX,
                                int offsetY,
                                boolean graphMode,
                                boolean selected,
                                boolean hovered,
                                boolean ghostToggleActive,
                                LiveActivityTracker.VisualCue cue) {
        // The slab spans its world box. In graph mode every slab rests on Z 0. In tree mode a
        // nested slab starts at its parent depth's top, so depth 2 runs from 0.08 up to 0.11.
        double x0 = territory.getX();
        double y0 = territory.getY();
        double x1 = territory.getMaxX();
        double y1 = territory.getMaxY();
        double baseZ = graphMode || territory.getDepth() == 0 ? 0.0 : topSurfaceZ(territory.getDepth() - 1, false);
        double topZ = topSurfaceZ(territory.getDepth(), graphMode);

        // Projects the four top-face corners in clockwise order. The side faces, outline and crest
        // pips all rely on this order.
        projection.worldToScreen(x0, y0, topZ, offsetX, offsetY, tl);
        projection.worldToScreen(x1, y0, topZ, offsetX, offsetY, tr);
        projection.worldToScreen(x1, y1, topZ, offsetX, offsetY, br);
        projection.worldToScreen(x0, y1, topZ, offsetX, offsetY, bl);

        TerritoryRole role = territory.getRole();
        boolean isRoot = territory.getDepth() == 0;
        boolean active = selected || hovered;

        // The root's glow and spire are painted first so the slab faces cover them.
        if (isRoot) {
            paintRootSubsurfaceAnchor(g2, territory, projection, offsetX, offsetY, active);
        }

        // Side faces are skipped near top-down views (iso factor 0.02 or less), where they would
        // collapse to slivers.
        double elev = projection.getIsoFactor();
        if (elev > 0.02) {
            projection.worldToScreen(x0, y0, baseZ, offsetX, offsetY, tlB);
            projection.worldToScreen(x1, y0, baseZ, offsetX, offsetY, trB);
            projection.worldToScreen(x1, y1, baseZ, offsetX, offsetY, brB);
            projection.worldToScreen(x0, y1, baseZ, offsetX, offsetY, blB);

            // Fills the front face (bottom edge) and then the right face. The root darkens its
            // right face; other roles use one side colour for both.
            g2.setColor(isRoot ? new Color(0xAC, 0x84, 0x36, 185) : role.padSideFill(territory.getDepth()));
            fillQuad(g2, bl, br, brB, blB);
            if (isRoot) {
                g2.setColor(new Color(0x80, 0x60, 0x24, 195));
            }
            fillQuad(g2, tr, br, brB, trB);
        }

        poly.reset();
        poly.moveTo(tl.x, tl.y);
        poly.lineTo(tr.x, tr.y);
        poly.lineTo(br.x, br.y);
        poly.lineTo(bl.x, bl.y);
        poly.closePath();

        // Outer then inner glow stroke in the same colour, drawn before the fill.
        g2.setColor(isRoot
                ? new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                active ? 92 : 52)
                : role.padGlow(active));
        g2.setStroke(strokeGlowOuter);
        g2.draw(poly);
        g2.setStroke(strokeGlowInner);
        g2.draw(poly);

        // Active non-root pads raise the role alpha by 24, capped at 110. So alpha 70 becomes 94,
        // and 100 becomes 110.
        Color padFill = isRoot
                ? new Color(0xBC, 0x92, 0x3E, active ? 88 : 64)
                : role.padFill(territory.getDepth());
        if (!isRoot && active) {
            padFill = new Color(padFill.getRed(), padFill.getGreen(), padFill.getBlue(),
                    Math.min(110, padFill.getAlpha() + 24));
        }
        g2.setColor(padFill);
        g2.fill(poly);

        // Border priority: the ghost-toggle highlight beats an activity cue, which beats the plain
        // root gold, which beats the role border.
        if (ghostToggleActive) {
            g2.setColor(new Color(0x44, 0xEE, 0xBE, 56));
            g2.setStroke(strokeGlowOuter);
            g2.draw(poly);
            g2.setColor(new Color(0x58, 0xF2, 0xC6, 200));
            g2.setStroke(strokeBorderActive);
            g2.draw(poly);
        } else if (cue != null) {
            // Cue strength mixes beat and ember, capped at 1. With beat 0.5 and ember 0.4 it is
            // 0.46 + 0.208 = 0.668, so the halo alpha is round(72 × 0.668) = 48. Halos under 0.04
            // are skipped.
            double flash = Math.min(1.0, cue.beat() * 0.92 + cue.ember() * 0.52);
            Color hot = cue.accentColor();
            if (flash > 0.04) {
                g2.setColor(new Color(hot.getRed(), hot.getGreen(), hot.getBlue(), (int) Math.round(72 * flash)));
                g2.setStroke(strokeGlowOuter);
                g2.draw(poly);
            }
            Color edgeBase = isRoot ? ROOT_GOLD_BRIGHT : role.padBorder(active);
            // The border colour moves toward the cue colour by up to 88%. Its alpha moves from the
            // base alpha toward 238, capped at 248. blendColor returns an opaque colour, so the
            // alpha is set here.
            Color edgeHot = blendColor(edgeBase, hot, Math.min(0.88, flash));
            int edgeA = Math.min(248, (int) Math.round(edgeBase.getAlpha()
                    + (238 - edgeBase.getAlpha()) * flash));
            g2.setColor(new Color(edgeHot.getRed(), edgeHot.getGreen(), edgeHot.getBlue(), edgeA));
            // The thicker stroke is kept for active or root slabs and for strong beats above 0.18.
            g2.setStroke(active || isRoot || cue.beat() > 0.18 ? strokeBorderActive : strokeBorder);
            g2.draw(poly);
        } else if (isRoot) {
            g2.setColor(new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                    active ? 252 : 228));
            g2.setStroke(strokeBorderActive);
            g2.draw(poly);
        } else {
            g2.setColor(role.padBorder(active));
            g2.setStroke(active ? strokeBorderActive : strokeBorder);
            g2.draw(poly);
        }

        // Drawn last so the inset frame and pips sit on top of the border.
        if (isRoot) {
            paintRootInnerCrestFrame(g2, x0, y0, x1, y1, topZ, projection, offsetX, offsetY, active);
        }
    }

    /** Inset frame + thin corner pips (does not use {@link #tmpA}/{@link #tmpB}). */
    private void paintRootInnerCrestFrame(Graphics2D g2,
                                          double x0,
                                          double y0,
                                          double x1,
                                          double y1,
                                          double topZ,
                                          GridProjection projection,
                                          int offsetX,
                                          int offsetY,
                                          boolean active) {
        // The inset is 8% of the shorter side, capped at 0.14 world units. A 1 × 3 slab gets 0.08.
        double w = x1 - x0;
        double h = y1 - y0;
        double ins = Math.min(0.14, Math.min(w, h) * 0.08);
        projection.worldToScreen(x0 + ins, y0 + ins, topZ, offsetX, offsetY, tlB);
        projection.worldToScreen(x1 - ins, y0 + ins, topZ, offsetX, offsetY, trB);
        projection.worldToScreen(x1 - ins, y1 - ins, topZ, offsetX, offsetY, brB);
        projection.worldToScreen(x0 + ins, y1 - ins, topZ, offsetX, offsetY, blB);
        poly.reset();
        poly.moveTo(tlB.x, tlB.y);
        poly.lineTo(trB.x, trB.y);
        poly.lineTo(brB.x, brB.y);
        poly.lineTo(blB.x, blB.y);
        poly.closePath();
        g2.setStroke(strokeHairline);
        g2.setColor(new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                active ? 210 : 148));
        g2.draw(poly);

        Color pip = new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                active ? 245 : 210);
        // The pips sit on the outer top-face corners from tl to bl, not on the inset frame, so
        // paintTerritory must have set those corners first.
        drawDiamondPip(g2, tl.x, tl.y, 2.4, pip);
        drawDiamondPip(g2, tr.x, tr.y, 2.4, pip);
        drawDiamondPip(g2, br.x, br.y, 2.4, pip);
        drawDiamondPip(g2, bl.x, bl.y, 2.4, pip);
    }

    /**
     * Faint golden radial glow around the slab centre, compass ticks, and a wireframe spire below the root slab.
     * Painted before the slab faces so the slab and gold crest stay above the glow.
     */
    private void paintRootSubsurfaceAnchor(Graphics2D g2,
                                           Territory territory,
                                           GridProjection projection,
                                           int offsetX,
                                           int offsetY,
                                           boolean active) {
        // Works in the Z 0 plane under the slab. rpx is the screen distance from the centre to the
        // right edge midpoint, at least 18 px. It scales the aura and the spire tip glow.
        double x0 = territory.getX();
        double y0 = territory.getY();
        double x1 = territory.getMaxX();
        double y1 = territory.getMaxY();
        double cx = territory.centerX();
        double cy = territory.centerY();
        double elev = projection.getIsoFactor();

        projection.worldToScreen(cx, cy, 0.0, offsetX, offsetY, tmpA);
        projection.worldToScreen(x1, cy, 0.0, offsetX, offsetY, tmpB);
        double rpx = Math.max(18.0, Math.hypot(tmpB.x - tmpA.x, tmpB.y - tmpA.y));

        double aura = rpx * (active ? 2.15 : 1.85);
        // The previous paint is restored after each gradient fill so later setColor-based drawing
        // is unaffected.
        Paint prevPaint = g2.getPaint();
        g2.setPaint(new RadialGradientPaint(
                (float) tmpA.x, (float) tmpA.y, (float) aura,
                ROOT_AURA_FRACTIONS,
                new Color[]{
                        new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                                active ? 62 : 42),
                        new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                                active ? 24 : 14),
                        new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(), 0)},
                MultipleGradientPaint.CycleMethod.NO_CYCLE
        ));
        // Fill only the circle covered by the gradient.
        oval.setFrame(tmpA.x - aura, tmpA.y - aura, aura * 2, aura * 2);
        g2.fill(oval);
        g2.setPaint(prevPaint);

        // Four short ticks start 0.05 outside each edge midpoint and reach ROOT_COMPASS_TICK out,
        // lifted to Z 0.02.
        g2.setStroke(strokeHairline);
        g2.setColor(new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                active ? 215 : 155));
        drawWorldTick(g2, cx, y0 - 0.05, cx, y0 - ROOT_COMPASS_TICK, 0.02, projection, offsetX, offsetY);
        drawWorldTick(g2, cx, y1 + 0.05, cx, y1 + ROOT_COMPASS_TICK, 0.02, projection, offsetX, offsetY);
        drawWorldTick(g2, x0 - 0.05, cy, x0 - ROOT_COMPASS_TICK, cy, 0.02, projection, offsetX, offsetY);
        drawWorldTick(g2, x1 + 0.05, cy, x1 + ROOT_COMPASS_TICK, cy, 0.02, projection, offsetX, offsetY);

        // The aura and ticks still show near top-down, but the spire is skipped at iso factor 0.03
        // or less.
        if (elev <= 0.03) {
            return;
        }

        // The spire base is inset up to 0.24 per side, or 14% of the slab size when that is
        // smaller.
        double insX = Math.min(0.24, territory.getWidth() * 0.14);
        double insY = Math.min(0.24, territory.getHeight() * 0.14);
        double iMinX = x0 + insX;
        double iMinY = y0 + insY;
        double iMaxX = x1 - insX;
        double iMaxY = y1 - insY;
        double zBottom = -ROOT_SPIRE_DEPTH;

        projection.worldToScreen(iMinX, iMinY, 0.0, offsetX, offsetY, tlB);
        projection.worldToScreen(iMaxX, iMinY, 0.0, offsetX, offsetY, trB);
        projection.worldToScreen(iMaxX, iMaxY, 0.0, offsetX, offsetY, brB);
        projection.worldToScreen(iMinX, iMaxY, 0.0, offsetX, offsetY, blB);
        // tmpA becomes the spire apex at Z −1.15. tmpB sits 0.22 lower and is used only for the
        // short stem line below the apex.
        projection.worldToScreen(cx, cy, zBottom, offsetX, offsetY, tmpA);
        projection.worldToScreen(cx, cy, zBottom - 0.22, offsetX, offsetY, tmpB);

        g2.setStroke(strokeHairline);
        // Spire alphas are multiplied by the iso factor, so the spire fades as the view flattens
        // toward top-down.
        g2.setColor(new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                (int) Math.round(78 * elev)));
        line.setLine(tmpA.x, tmpA.y, tmpB.x, tmpB.y);
        g2.draw(line);

        // The tip glow radius is 36% of rpx, clamped to between 7 and 15 px. An rpx of 30 gives
        // 10.8.
        double qr = Math.max(7.0, Math.min(15.0, rpx * 0.36));
        Paint prevQ = g2.getPaint();
        g2.setPaint(new RadialGradientPaint(
                (float) tmpA.x, (float) tmpA.y, (float) qr,
                ROOT_AURA_FRACTIONS,
                new Color[]{
                        new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                                (int) Math.round(165 * elev)),
                        new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                                (int) Math.round(52 * elev)),
                        new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(), 0)},
                MultipleGradientPaint.CycleMethod.NO_CYCLE
        ));
        // Fill only the circle covered by the spire-tip gradient.
        oval.setFrame(tmpA.x - qr, tmpA.y - qr, qr * 2, qr * 2);
        g2.fill(oval);
        g2.setPaint(prevQ);

        // Front and right faces of the pyramid, from the inset base edges to the apex, in two gold
        // shades.
        g2.setColor(new Color(ROOT_GOLD_DEEP.getRed(), ROOT_GOLD_DEEP.getGreen(), ROOT_GOLD_DEEP.getBlue(),
                (int) Math.round((active ? 120 : 94) * elev)));
        fillTri(g2, blB, brB, tmpA);
        g2.setColor(new Color(ROOT_GOLD_DARK.getRed(), ROOT_GOLD_DARK.getGreen(), ROOT_GOLD_DARK.getBlue(),
                (int) Math.round((active ? 102 : 76) * elev)));
        fillTri(g2, trB, brB, tmpA);

        g2.setStroke(strokeHairline);
        g2.setColor(new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                (int) Math.round(44 * elev)));
        // A faint line from the back-left base corner marks the hidden edge.
        line.setLine(tlB.x, tlB.y, tmpA.x, tmpA.y);
        g2.draw(line);

        // Three rings at 26%, 52% and 76% of the spire depth. Each shrinks by 1 − s × 0.94 (about
        // 0.756, 0.511 and 0.286) and fades, with alpha 168, 128 and 86 scaled by the iso factor.
        double[] levelFrac = {0.26, 0.52, 0.76};
        int[] levelA = {168, 128, 86};
        double halfSpanX = (iMaxX - iMinX) * 0.5;
        double halfSpanY = (iMaxY - iMinY) * 0.5;
        g2.setStroke(strokeHairline);
        for (int i = 0; i < levelFrac.length; i++) {
            double s = levelFrac[i];
            double shrink = 1.0 - s * 0.94;
            double z = zBottom * s;
            double xa = cx - halfSpanX * shrink;
            double ya = cy - halfSpanY * shrink;
            double xb = cx + halfSpanX * shrink;
            double yb = cy + halfSpanY * shrink;
            projection.worldToScreen(xa, ya, z, offsetX, offsetY, tlB);
            projection.worldToScreen(xb, ya, z, offsetX, offsetY, trB);
            projection.worldToScreen(xb, yb, z, offsetX, offsetY, brB);
            projection.worldToScreen(xa, yb, z, offsetX, offsetY, blB);
            poly.reset();
            poly.moveTo(tlB.x, tlB.y);
            poly.lineTo(trB.x, trB.y);
            poly.lineTo(brB.x, brB.y);
            poly.lineTo(blB.x, blB.y);
            poly.closePath();
            g2.setColor(new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                    (int) Math.round(levelA[i] * elev)));
            g2.draw(poly);
        }

        // The ring loop overwrote the corner points, so the three visible base corners are
        // projected again before the bright edges are drawn.
        projection.worldToScreen(iMinX, iMaxY, 0.0, offsetX, offsetY, blB);
        projection.worldToScreen(iMaxX, iMaxY, 0.0, offsetX, offsetY, brB);
        projection.worldToScreen(iMaxX, iMinY, 0.0, offsetX, offsetY, trB);
        g2.setStroke(strokeSpireEdge);
        g2.setColor(new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                (int) Math.round((active ? 215 : 172) * elev)));
        line.setLine(blB.x, blB.y, tmpA.x, tmpA.y);
        g2.draw(line);
        line.setLine(brB.x, brB.y, tmpA.x, tmpA.y);
        g2.draw(line);
        line.setLine(trB.x, trB.y, tmpA.x, tmpA.y);
        g2.draw(line);
        // A bright diamond marks the apex after the edges, so it stays on top.
        drawDiamondPip(g2, tmpA.x, tmpA.y, 3.3, new Color(
                ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(),
                (int) Math.round(240 * elev)));
    }

    /**
     * Projects both ends at one height z0 and draws a straight segment between them, overwriting
     * tmpA and tmpB.
     */
    private void drawWorldTick(Graphics2D g2,
                               double wx0,
                               double wy0,
                               double wx1,
                               double wy1,
                               double z0,
                               GridProjection projection,
                               int offsetX,
                               int offsetY) {
        projection.worldToScreen(wx0, wy0, z0, offsetX, offsetY, tmpA);
        projection.worldToScreen(wx1, wy1, z0, offsetX, offsetY, tmpB);
        line.setLine(tmpA.x, tmpA.y, tmpB.x, tmpB.y);
        g2.draw(line);
    }

    /**
     * Fills a triangle through the shared path, using whatever colour and paint are current.
     */
    private void fillTri(Graphics2D g2, Point2D.Double a, Point2D.Double b, Point2D.Double c) {
        poly.reset();
        poly.moveTo(a.x, a.y);
        poly.lineTo(b.x, b.y);
        poly.lineTo(c.x, c.y);
        poly.closePath();
        g2.fill(poly);
    }

    /**
     * Fills a diamond with corners r pixels above, right, below and left of the centre, using the
     * given colour.
     */
    private void drawDiamondPip(Graphics2D g2,
                                double cx,
                                double cy,
                                double r,
                                Color color) {
        poly.reset();
        poly.moveTo(cx, cy - r);
        poly.lineTo(cx + r, cy);
        poly.lineTo(cx, cy + r);
        poly.lineTo(cx - r, cy);
        poly.closePath();
        g2.setColor(color);
        g2.fill(poly);
    }

    /**
     * Clears the hit list before the null check, so an empty layout also leaves no clickable
     * buttons. The culling matches paint(). Selection, hover and an active ghost toggle all draw a
     * header as selected. The button is offered only when the caller enables ghost toggles and the
     * territory supports one.
     */
    void paintLabels(Graphics2D g2,
                     SceneLayout layout,
                     GridProjection projection,
                     int offsetX,
                     int offsetY,
                     double[] visibleBounds,
                     Territory selected,
                     String hoverId,
                     boolean ghostToggleEnabled,
                     String ghostToggleTerritoryId,
                     LiveActivityTracker activityTracker,
                     long timeMs) {
        // Cleared every pass so hit boxes from headers no longer drawn cannot be clicked.
        ghostToggleHits.clear();
        if (layout == null || layout.getTerritories().isEmpty()) {
            return;
        }

        double minX = visibleBounds[0] - 1;
        double maxX = visibleBounds[1] + 1;
        double minY = visibleBounds[2] - 1;
        double maxY = visibleBounds[3] + 1;

        boolean graphMode = layout.isGraphLayout();

        for (Territory territory : layout.getTerritories()) {
            if (territory.getMaxX() < minX || territory.getX() > maxX
                    || territory.getMaxY() < minY || territory.getY() > maxY) {
                continue;
            }

            boolean selectedHeader = selected != null && selected.getId().equals(territory.getId());
            boolean hoveredHeader = hoverId != null && hoverId.equals(territory.getId());
            boolean ghostOffered = ghostToggleEnabled && supportsGhostToggle(territory, graphMode);
            boolean ghostOn = ghostOffered && territory.getId().equals(ghostToggleTerritoryId);
            LiveActivityTracker.VisualCue headerCue = activityTracker != null
                    ? activityTracker.territoryCue(territory.getRelativePath(), timeMs) : null;
            paintHeaderLabel(g2, territory, projection, offsetX, offsetY,
                    topSurfaceZ(territory.getDepth(), graphMode), graphMode,
                    selectedHeader || hoveredHeader || ghostOn, ghostOffered, ghostOn, headerCue);
        }
    }

    private void paintHeaderLabel(Graphics2D g2,
                                  Territory territory,
                                  GridProjection projection,
                                  int offsetX,
                                  int offsetY,
                                  double topZ,
                                  boolean graphMode,
                                  boolean selected,
                                  boolean hasGhostToggle,
                                  boolean ghostToggleActive,
                                  LiveActivityTracker.VisualCue headerCue) {
        // The screen length of the slab's top edge measures how large the territory appears, and
        // it drives fading and subtitles.
        projection.worldToScreen(territory.getX(), territory.getY(), topZ, offsetX, offsetY, tl);
        projection.worldToScreen(territory.getMaxX(), territory.getY(), topZ, offsetX, offsetY, tr);

        double footprintPx = Math.hypot(tr.x - tl.x, tr.y - tl.y);
        double fade = 1;
        // Selected headers and those at depth 1 or less keep full opacity. Deeper ones fade with
        // GridStyle.smoothstep over 12–28 px in graph mode or 60–125 px in tree mode, and are
        // dropped below 0.05.
        if (!selected && territory.getDepth() > 1) {
            fade = graphMode
                    ? GridStyle.smoothstep(12, 28, footprintPx)
                    : GridStyle.smoothstep(60, 125, footprintPx);
        }
        if (fade < 0.05) {
            return;
        }

        double iso = projection.getIsoFactor();
        // The anchor blends, by the iso factor, from the top-view point (centre X, top edge +
        // 0.42) to the near corner, which is pushed in 0.28 for depth 2 and deeper. For x 2–6, y
        // 1–5, depth 2 and iso 0.5: cx = 4 × 0.5 + 2.28 × 0.5 = 3.14, and cy = 1.42 × 0.5 + 1.28 ×
        // 0.5 = 1.35.
        double cx = territory.centerX() * (1 - iso) + (territory.getX() + (territory.getDepth() >= 2 ? 0.28 : 0)) * iso;
        double cy = (territory.getY() + 0.42) * (1 - iso) + (territory.getY() + (territory.getDepth() >= 2 ? 0.28 : 0)) * iso;
        projection.worldToScreen(cx, cy, topZ, offsetX, offsetY, labelAnchor);

        Font titleFont = territory.getDepth() <= 1 ? titleFontTop : titleFontNested;
        g2.setFont(titleFont);
        FontMetrics fm = g2.getFontMetrics();

        String title = territory.getName();
        String subtitle = buildSubtitle(territory);
        // The subtitle shows at depth 1 or less above 95 px, or at any depth above 155 px. sfm
        // stays null otherwise, and later code uses that as the subtitle flag.
        boolean showSubtitle = (territory.getDepth() <= 1 && footprintPx > 95) || footprintPx > 155;

        int titleW = fm.stringWidth(title);
        FontMetrics sfm = null;
        int subtitleW = 0;
        if (showSubtitle && !subtitle.isEmpty()) {
            g2.setFont(subtitleFont);
            sfm = g2.getFontMetrics();
            subtitleW = sfm.stringWidth(subtitle);
        }

        boolean isRoot = territory.getDepth() == 0;
        int padX = isRoot ? 9 : 8;
        int padY = isRoot ? 4 : 3;
        int rootCrown = isRoot ? ROOT_CREST_W : 0;
        // Box width is the wider of the title (plus the crest space on the root) and the subtitle,
        // then the button and its gap, then padding. A root title of 80 px with a button gives 93
        // + 26 + 18 = 137.
        int contentW = Math.max(titleW + rootCrown, subtitleW);
        int boxW = contentW + (hasGhostToggle ? GHOST_BTN_W + GHOST_BTN_GAP : 0) + padX * 2;
        // Stacking the two lines overlaps them by one pixel. The box is tall enough for the button
        // even when the text is shorter.
        int textH = fm.getHeight() + (sfm != null ? sfm.getHeight() - 1 : 0);
        int boxH = Math.max(hasGhostToggle ? GHOST_BTN_H + padY * 2 : 0, textH + padY * 2);

        double anchorX = labelAnchor.x;
        // Headers at depth 1 or less are lifted up to 10 px as the view tilts. The box is then
        // centred on the anchor.
        double anchorY = labelAnchor.y - (territory.getDepth() <= 1 ? 10 * iso : 0);
        double x = anchorX - boxW * 0.5;
        double y = anchorY - boxH * 0.5;

        Color accent = isRoot ? ROOT_GOLD_BRIGHT : territory.getRole().getAccentColor();
        // Activity heat: blends the header edge toward the cue colour.
        double cueHeat = headerCue != null ? Math.min(1.0, 0.92 * headerCue.beat() + 0.55 * headerCue.ember()) : 0.0;
        Color edge = headerCue != null ? blendColor(accent, headerCue.accentColor(), Math.min(0.9, cueHeat)) : accent;

        // The root chip is a dark plate with a wide soft gold halo stroke, an edge stroke and a
        // thin inner frame inset 2.5 px. Every alpha is multiplied by the fade.
        if (isRoot) {
            Color ink = new Color(28, 25, 20);
            RoundRectangle2D.Double plate = new RoundRectangle2D.Double(x, y, boxW, boxH, 10, 10);
            g2.setStroke(new BasicStroke(4f));
            g2.setColor(new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                    (int) Math.round((selected ? 82 : 48) * fade)));
            g2.draw(plate);
            g2.setColor(new Color(ink.getRed(), ink.getGreen(), ink.getBlue(),
                    (int) Math.round((selected ? 242 : 226) * fade)));
            g2.fill(plate);
            g2.setStroke(new BasicStroke(1.5f));
            g2.setColor(new Color(edge.getRed(), edge.getGreen(), edge.getBlue(),
                    (int) Math.round((selected ? 250 : 228) * fade)));
            g2.draw(plate);
            RoundRectangle2D.Double inner = new RoundRectangle2D.Double(
                    x + 2.5, y + 2.5, boxW - 5, boxH - 5, 7, 7);
            g2.setStroke(new BasicStroke(0.75f));
            g2.setColor(new Color(ROOT_GOLD_MID.getRed(), ROOT_GOLD_MID.getGreen(), ROOT_GOLD_MID.getBlue(),
                    (int) Math.round(118 * fade)));
            g2.draw(inner);
        } else {
            Color chip = new Color(16, 21, 30);
            RoundRectangle2D.Double plate = new RoundRectangle2D.Double(x, y, boxW, boxH, 10, 10);
            g2.setColor(new Color(chip.getRed(), chip.getGreen(), chip.getBlue(),
                    (int) Math.round((selected ? 232 : 202) * fade)));
            g2.fill(plate);
            // The non-root edge thickens above heat 0.25, and its alpha rises with heat unless the
            // header is selected.
            g2.setStroke(new BasicStroke(cueHeat > 0.25 ? 1.35f : 1f));
            g2.setColor(new Color(edge.getRed(), edge.getGreen(), edge.getBlue(),
                    (int) Math.round((selected ? 225 : 135 + 100 * cueHeat) * fade)));
            g2.draw(plate);
        }

        // A pulsing dot on the top-left corner: a soft disc whose radius grows from 5 to 7 px with
        // the beat, plus a 5 px core.
        if (headerCue != null && cueHeat > 0.06) {
            Color hot = headerCue.accentColor();
            double dotCx = x + 2;
            double dotCy = y + 2;
            int rPulse = (int) Math.round(5 + headerCue.beat() * 2);
            g2.setColor(new Color(hot.getRed(), hot.getGreen(), hot.getBlue(),
                    (int) Math.round(92 * cueHeat * fade)));
            g2.fillOval((int) Math.round(dotCx - rPulse), (int) Math.round(dotCy - rPulse), rPulse * 2, rPulse * 2);
            g2.setColor(new Color(hot.getRed(), hot.getGreen(), hot.getBlue(),
                    (int) Math.round(245 * cueHeat * fade)));
            g2.fillOval((int) Math.round(dotCx - 2.5), (int) Math.round(dotCy - 2.5), 5, 5);
        }

        double textCenterX = x + padX + contentW * 0.5;
        // Text alpha. This local tr shadows the tr corner field for the rest of the method.
        int tr = (int) Math.round(248 * fade);
        g2.setFont(titleFont);
        // Centres the title (plus crest) in the content area. The baseline centres the text block
        // vertically in the box.
        int tx = (int) Math.round(textCenterX - (titleW + rootCrown) * 0.5);
        int ty = (int) Math.round(y + (boxH - textH) * 0.5 + fm.getAscent());
        if (isRoot) {
            // The root crest diamond sits at the left of the crest space, about a third of the
            // ascent above the baseline. The title then starts ROOT_CREST_W px further right.
            drawDiamondPip(g2, tx + 4, ty - fm.getAscent() * 0.36, 4.2,
                    new Color(ROOT_GOLD_BRIGHT.getRed(), ROOT_GOLD_BRIGHT.getGreen(), ROOT_GOLD_BRIGHT.getBlue(), tr));
            g2.setColor(new Color(255, 247, 224, tr));
            g2.drawString(title, tx + rootCrown, ty);
        } else {
            g2.setColor(new Color(240, 246, 255, tr));
            g2.drawString(title, tx, ty);
        }
        if (sfm != null) {
            g2.setFont(subtitleFont);
            int sx = (int) Math.round(textCenterX - subtitleW * 0.5);
            int sy = ty + sfm.getHeight() - 2;
            int sa = (int) Math.round(188 * fade);
            // The subtitle colour is the average of the accent and a fixed light tint, so it
            // follows the role colour while staying readable on the dark chip.
            g2.setColor(new Color((accent.getRed() + 215) / 2, (accent.getGreen() + 225) / 2, (accent.getBlue() + 240) / 2, sa));
            g2.drawString(subtitle, sx, sy);
        }

        if (hasGhostToggle) {
            // Pin button to the right edge of the header box, shifted 2 px right.
            double bx = x + boxW - padX - GHOST_BTN_W + 2;
            double by = y + (boxH - GHOST_BTN_H) * 0.5;
            paintGhostToggleButton(g2, bx, by, GHOST_BTN_W, GHOST_BTN_H,
                    accent, fade, ghostToggleActive, territory.getSubterritoryCount() > 0);
            // The hit box extends 3 px beyond the button on every side (26 × 24 px), making the
            // small button easier to click.
            ghostToggleHits.add(new GhostToggleHit(territory.getId(),
                    new Rectangle2D.Double(bx - 3, by - 3, GHOST_BTN_W + 6, GHOST_BTN_H + 6)));
        }
    }

    private void paintGhostToggleButton(Graphics2D g2,
                                        double bx,
                                        double by,
                                        double bw,
                                        double bh,
                                        Color accent,
                                        double fade,
                                        boolean ghostToggleActive,
                                        boolean hasSubfolders) {
        RoundRectangle2D.Double btn = new RoundRectangle2D.Double(bx, by, bw, bh, 6, 6);
        // Three opacity tiers: active, not active with sub-folders, and the faintest for a folder
        // without sub-folders. All are scaled by the header fade.
        int fillA = (int) Math.round((ghostToggleActive ? 120 : hasSubfolders ? 52 : 28) * fade);
        g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), fillA));
        g2.fill(btn);
        int outlineA = (int) Math.round((ghostToggleActive ? 245 : hasSubfolders ? 165 : 105) * fade);
        g2.setStroke(new BasicStroke(ghostToggleActive ? 1.25f : 0.95f));
        g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), outlineA));
        g2.draw(btn);

        // Draws three centred horizontal bars that get shorter going down (half-widths 5.5, 3.5
        // and 1.4 px, at 4.5, 8.8 and 13 px from the top). When inactive, they use the accent
        // colour brightened by 45 per channel, capped at 255.
        double rx = bx + bw * 0.5;
        double top = by + 4.5;
        double mid = by + 8.8;
        double low = by + 13.0;
        int gA = (int) Math.round((ghostToggleActive ? 255 : hasSubfolders ? 220 : 165) * fade);
        Color chevron = ghostToggleActive
                ? new Color(246, 250, 255, gA)
                : new Color(Math.min(255, accent.getRed() + 45),
                Math.min(255, accent.getGreen() + 45),
                Math.min(255, accent.getBlue() + 45), gA);
        g2.setColor(chevron);
        g2.setStroke(new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.drawLine((int) Math.round(rx - 5.5), (int) Math.round(top), (int) Math.round(rx + 5.5), (int) Math.round(top));
        g2.drawLine((int) Math.round(rx - 3.5), (int) Math.round(mid), (int) Math.round(rx + 3.5), (int) Math.round(mid));
        g2.drawLine((int) Math.round(rx - 1.4), (int) Math.round(low), (int) Math.round(rx + 1.4), (int) Math.round(low));
    }

    /**
     * The root gets file and folder totals. Others use a singular "1 file" and add a sub-folder
     * count only when it is non-zero, e.g. "3 files · 2 sub".
     */
    private static String buildSubtitle(Territory territory) {
        if (territory.getDepth() == 0) {
            return territory.getFileCount() + " files · " + territory.getSubterritoryCount() + " folders";
        }
        String files = territory.getFileCount() == 1 ? "1 file" : territory.getFileCount() + " files";
        if (territory.getSubterritoryCount() > 0) {
            return files + " · " + territory.getSubterritoryCount() + " sub";
        }
        return files;
    }

    /**
     * Fills a four-corner polygon through the shared path in the given corner order.
     */
    private void fillQuad(Graphics2D g2,
                          Point2D.Double a,
                          Point2D.Double b,
                          Point2D.Double c,
                          Point2D.Double d) {
        poly.reset();
        poly.moveTo(a.x, a.y);
        poly.lineTo(b.x, b.y);
        poly.lineTo(c.x, c.y);
        poly.lineTo(d.x, d.y);
        poly.closePath();
        g2.fill(poly);
    }

    /**
     * The mix is clamped to 0–1 and each channel is interpolated linearly. Mixing 0.5 between red
     * 100 and 200 gives 150. The result is opaque because the Color(r, g, b) constructor sets full
     * alpha, so callers reapply their own alpha.
     */
    private static Color blendColor(Color base, Color hot, double mix) {
        double m = Math.max(0.0, Math.min(1.0, mix));
        int r = (int) Math.round(base.getRed() + (hot.getRed() - base.getRed()) * m);
        int g = (int) Math.round(base.getGreen() + (hot.getGreen() - base.getGreen()) * m);
        int b = (int) Math.round(base.getBlue() + (hot.getBlue() - base.getBlue()) * m);
        return new Color(
                Math.max(0, Math.min(255, r)),
                Math.max(0, Math.min(255, g)),
                Math.max(0, Math.min(255, b)));
    }

}
