/*
 * Paints folder tiles as raised slabs on the projected grid and finds which slab lies under a
 * screen point. paint drops tiles outside the padded visible bounds, chooses each tile's base
 * elevation and its hover, dependency, flow-trace and live-activity state, then hands off to
 * paintFolderTile. That method draws, in order: landmark mat, live effects, shadow, walls, glow,
 * top face, corner highlight, border and labels. findFolderAt repeats the same elevation and
 * slab-height rules so hits match what is drawn. One set of scratch points and one path are
 * overwritten by each draw step, so the order of steps matters.
 */
package agora.ui.grid;

import agora.deps.DependencyGraph;
import agora.flow.FlowTrace;
import agora.layout.FolderTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.model.TerritoryRole;
import agora.ui.flow.FlowPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Paints stacked extruded blocks for sub-folders and landmark tops.
 */
final class FolderTileLayer {

    // Slab heights for sub-folders and landmarks, plus the extra lift on hover.
    private static final double SUB_SLAB_H     = 0.20;
    private static final double LANDMARK_SLAB_H= 0.25;
    /**
     * On hover the top rises by the full lift and the bottom by 35% of it; a hovered sub-folder on
     * base 0.08 spans 0.108 to 0.36.
     */
    private static final double HOVER_LIFT     = 0.08;

    // Padding of the flat mat drawn around each landmark footprint.
    private static final double LANDMARK_MAT_PAD = 0.30;

    // Warm wood-tabletop palette for folder tops.
    static final Color TOP_FILL    = new Color(212, 156,  52);
    /**
     * Used only as the fill of the hovered tile's top face.
     */
    private static final Color TOP_HOVER   = new Color(238, 184,  76);
    static final Color WALL_LIGHT  = new Color(176, 126,  38);   // south wall — shaded toward viewer
    static final Color WALL_DARK   = new Color(134,  94,  26);    // east wall — shaded away from viewer
    static final Color BORDER      = new Color(252, 214, 122);

    /**
     * Scratch corners: tl..bl hold the projected top face (or mat), and they must survive until
     * the final border draw because setPoly rebuilds the face from them.
     */
    private final Point2D.Double tl  = new Point2D.Double();
    private final Point2D.Double tr  = new Point2D.Double();
    private final Point2D.Double br  = new Point2D.Double();
    private final Point2D.Double bl  = new Point2D.Double();
    /**
     * The B-suffixed points are reused in turn for shadow corners, wall bottoms and the corner
     * highlight.
     */
    private final Point2D.Double tlB = new Point2D.Double();
    private final Point2D.Double trB = new Point2D.Double();
    private final Point2D.Double brB = new Point2D.Double();
    private final Point2D.Double blB = new Point2D.Double();
    private final Point2D.Double center = new Point2D.Double();
    /**
     * Single reusable path; setPoly resets it, so each draw or fill must happen before the next
     * setPoly call.
     */
    private final Path2D.Double poly = new Path2D.Double();
    /**
     * Serves both for box hit-testing and for painting live-cell effects under a tile.
     */
    private final TileShapeRenderer hitHelper = new TileShapeRenderer();

    /** Hit-tests folder tiles topmost-first. */
    FolderTile findFolderAt(int screenX, int screenY, SceneLayout scene,
                            GridProjection projection, int width, int height,
                            FolderTile hovered) {
        // A missing or empty scene or a zero-size viewport yields no hit.
        if (scene == null || scene.getFolderTiles().isEmpty() || width <= 0 || height <= 0) return null;
        boolean graph = scene.isGraphLayout();
        List<FolderTile> tiles = scene.getFolderTiles();
        // paint draws in list order, so later tiles sit on top; scanning backwards returns the
        // topmost tile under the point.
        for (int i = tiles.size() - 1; i >= 0; i--) {
            FolderTile fb = tiles.get(i);
            Territory parent = scene.findTerritoryById(fb.getParentTerritoryId());
            double topZ;
            // This elevation rule must stay identical to the one in paint, or hit areas drift away
            // from the drawn slabs.
            if (graph) {
                topZ = 0.04;
            } else if (fb.isTopLevelLandmark()) {
                topZ = 0.04;          // landmarks sit on the wood table
            } else if (parent != null) {
                topZ = TerritoryLayer.topSurfaceZ(parent.getDepth(), false);
            } else {
                topZ = 0.08;
            }
            double baseZ = topZ;
            double slabH = slabHeightFor(fb, graph);
            // First test the slab at rest.
            if (hitHelper.hitTestExtrudedBox(screenX, screenY,
                    fb.getX(), fb.getY(), fb.getMaxX(), fb.getMaxY(),
                    baseZ, baseZ + slabH, projection, width, height)) {
                return fb;
            }
            // The hovered tile is drawn raised, so a second test covers the lifted box, letting a
            // point over the raised part still hit it.
            if (hovered != null && hovered.getId().equals(fb.getId())
                    && hitHelper.hitTestExtrudedBox(screenX, screenY,
                    fb.getX(), fb.getY(), fb.getMaxX(), fb.getMaxY(),
                    baseZ + HOVER_LIFT * 0.35, baseZ + slabH + HOVER_LIFT,
                    projection, width, height)) {
                return fb;
            }
        }
        return null;
    }

    /**
     * In graph layout, height falls with depth: depth 1 or less gives 0.25, 2 gives 0.17, 3 gives
     * 0.12, deeper 0.09. Otherwise landmarks get 0.25 and sub-folders 0.20.
     */
    private static double slabHeightFor(FolderTile fb, boolean graph) {
        if (graph) {
            int d = fb.getDepth();
            return d <= 1 ? 0.25 : d == 2 ? 0.17 : d <= 3 ? 0.12 : 0.09;
        }
        return fb.isTopLevelLandmark() ? LANDMARK_SLAB_H : SUB_SLAB_H;
    }

    /**
     * Strokes and fonts are built once and reused on every paint.
     */
    private final BasicStroke strokeGlow   = new BasicStroke(4.5f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeBorder = new BasicStroke(1.35f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeHover  = new BasicStroke(1.9f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeMatBorder = new BasicStroke(1.2f,
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final Font nameFontLandmark = new Font("SansSerif", Font.BOLD, 12);
    private final Font nameFontSub      = new Font("SansSerif", Font.BOLD, 10);
    private final Font subCountFont     = new Font("SansSerif", Font.PLAIN, 9);

    void paint(Graphics2D g, SceneLayout scene, GridProjection projection,
               int width, int height, double[] visibleBounds,
               FolderTile hovered,
               DependencyGraph dependencyGraph, String selectedDependency,
               LiveActivityTracker liveTracker, long nowMillis,
               FlowTrace flowTrace, int userSourceIndex) {
        if (scene == null || scene.getFolderTiles().isEmpty()) return;
        // visibleBounds is read as minX, maxX, minY, maxY in world units, widened by 2 so that
        // tiles just beyond the edge still draw.
        double pad = 2.0;
        double minX = visibleBounds[0] - pad;
        double maxX = visibleBounds[1] + pad;
        double minY = visibleBounds[2] - pad;
        double maxY = visibleBounds[3] + pad;
        double cell = projection.getScalePx();
        boolean graph = scene.isGraphLayout();

        for (FolderTile fb : scene.getFolderTiles()) {
            // Skip any tile whose box lies wholly outside the padded rectangle.
            if (fb.getMaxX() < minX || fb.getX() > maxX) continue;
            if (fb.getMaxY() < minY || fb.getY() > maxY) continue;
            boolean isHover   = hovered != null && hovered.getId().equals(fb.getId());
            boolean usesDep   = selectedDependency != null && dependencyGraph != null
                    && dependencyGraph.folderUsesDependency(fb.getRelativePath(), selectedDependency);
            // hop stays -1 without a trace; a negative hop with a trace marks the folder as
            // outside the flow.
            int hop   = flowTrace != null ? flowTrace.minHopForFolder(fb.getRelativePath(), userSourceIndex) : -1;
            // Dim folders outside the traced flow, unless hovered.
            boolean dimmed = flowTrace != null && hop < 0 && !isHover;
            // Same elevation rule as findFolderAt.
            double topZ;
            if (graph) {
                topZ = 0.04;
            } else if (fb.isTopLevelLandmark()) {
                topZ = 0.04;
            } else {
                Territory parent = scene.findTerritoryById(fb.getParentTerritoryId());
                topZ = parent != null
                        ? TerritoryLayer.topSurfaceZ(parent.getDepth(), false)
                        : 0.08;
            }
            // A null cue switches off every live-activity effect in paintFolderTile.
            LiveActivityTracker.VisualCue cue = liveTracker != null
                    ? liveTracker.folderCue(fb.getRelativePath(), nowMillis) : null;
            paintFolderTile(g, fb, projection, width, height, topZ, cell, graph, isHover,
                    usesDep, hop, dimmed, cue);
        }
    }

    private void paintFolderTile(Graphics2D g, FolderTile fb, GridProjection projection,
                                 int width, int height, double baseZ, double cell,
                                 boolean graph, boolean isHover, boolean usesDep,
                                 int flowHop, boolean dimmed,
                                 LiveActivityTracker.VisualCue cue) {
        double isoFactor = projection.getIsoFactor();
        // With no cue, beat and ember are zero, so no pulse, lift or tint comes from them.
        double beat = cue != null ? cue.beat() : 0;
        double ember = cue != null ? cue.ember() : 0;
        boolean landmark = fb.isTopLevelLandmark();

        // Landmark footprints get a flat mat, painted under the slab.
        if (landmark) paintLandmarkMat(g, fb, projection, width, height, isHover);

        // Live-agent effect that can sit beneath the tile.
        if (cue != null) {
            hitHelper.paintLiveCellEffects(g, fb.getX(), fb.getY(),
                    fb.getWidth(), fb.getHeight(), baseZ, projection, width, height, 1.0, cue);
        }

        // The beat scales the tile around its center, less so in iso view.
        double beatScale = 1.0 + 0.08 * beat * (1 - isoFactor);
        double cx = fb.centerX();
        double cy = fb.centerY();
        // Half-extents grow about the center, so the tile widens equally on all sides; width 4 at
        // scale 1.08 gives halfW 2.16.
        double halfW = fb.getWidth() * 0.5 * beatScale;
        double halfH = fb.getHeight() * 0.5 * beatScale;
        double xMin = cx - halfW;
        double xMax = cx + halfW;
        double yMin = cy - halfH;
        double yMax = cy + halfH;

        // Lift is the larger of the hover lift and a beat lift that grows with isoFactor; beat 1
        // at isoFactor 1 gives 0.11, above the 0.08 hover lift.
        double hoverLift = Math.max(isHover ? HOVER_LIFT : 0, 0.11 * beat * isoFactor);
        double slabH = slabHeightFor(fb, graph);
        // The bottom rises only 35% of the lift, so a lifted slab also grows taller.
        double bottomZ = baseZ + hoverLift * 0.35;
        double topZ = baseZ + slabH + hoverLift;

        // Drop shadow at the tile's base elevation.
        if (isoFactor > 0.02) {
            projection.worldToScreen(xMin, yMin, baseZ, width, height, tlB);
            projection.worldToScreen(xMax, yMin, baseZ, width, height, trB);
            projection.worldToScreen(xMax, yMax, baseZ, width, height, brB);
            projection.worldToScreen(xMin, yMax, baseZ, width, height, blB);
            g.setColor(new Color(4, 7, 12, isHover ? 120 : 88));
            fillQuad(g, tlB, trB, brB, blB);
        }

        // These top corners must not be overwritten later, since the glow, fill and border all
        // rebuild the face from them.
        projection.worldToScreen(xMin, yMin, topZ, width, height, tl);
        projection.worldToScreen(xMax, yMin, topZ, width, height, tr);
        projection.worldToScreen(xMax, yMax, topZ, width, height, br);
        projection.worldToScreen(xMin, yMax, topZ, width, height, bl);

        // Walls only in isometric mode. In orthographic (top-down), walls are
        // invisible from directly above.
        if (isoFactor > 0.02) {
            // Wall bottoms sit at bottomZ.
            projection.worldToScreen(xMin, yMin, bottomZ, width, height, tlB);
            // This overwrites the shadow corners, which have already been filled.
            projection.worldToScreen(xMax, yMin, bottomZ, width, height, trB);
            projection.worldToScreen(xMax, yMax, bottomZ, width, height, brB);
            projection.worldToScreen(xMin, yMax, bottomZ, width, height, blB);
            // South wall — front-facing, lighter.
            g.setColor(WALL_LIGHT);
            // The south wall joins the top edge at yMax down to the wall bottom.
            fillQuad(g, bl, br, brB, blB);
            // East wall — side-facing, darker. Drawn over the south-wall corner.
            g.setColor(WALL_DARK);
            // The east wall joins the top edge at xMax down to the wall bottom.
            fillQuad(g, tr, br, brB, trB);
        }
        // This top-face path is shared by the glow, fill and border steps below.
        setPoly(tl, tr, br, bl);

        // Only one glow applies, in priority order: dependency, flow hop, live cue, hover. It is
        // drawn before the fill, so the fill covers the inner half of the wide stroke and leaves
        // an outer halo.
        if (usesDep) {
            g.setStroke(strokeGlow);
            g.setColor(new Color(68, 238, 190, 140));
            g.draw(poly);
        } else if (flowHop >= 0) {
            Color fc = FlowPalette.colorForHop(flowHop, false);
            g.setStroke(strokeGlow);
            g.setColor(FlowPalette.withAlpha(fc, 155));
            g.draw(poly);
        } else if (cue != null) {
            // Example: beat 0.5 and ember 0.4 give 0.675, so alpha is round(165 × 0.675) = 111.
            double glow = Math.min(1, 0.95 * beat + 0.50 * ember);
            Color accent = cue.accentColor();
            g.setStroke(strokeGlow);
            g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(),
                    (int) Math.round(165 * glow)));
            g.draw(poly);
        } else if (isHover) {
            g.setStroke(strokeGlow);
            g.setColor(new Color(BORDER.getRed(), BORDER.getGreen(), BORDER.getBlue(), 92));
            g.draw(poly);
        }

        Color fill = isHover ? TOP_HOVER : TOP_FILL;
        if (dimmed) {
            // Dimming wins over the live tint and moves the fill 65% toward the field background.
            fill = blendColor(fill, GridStyle.FIELD_BACKGROUND, 0.65);
        } else if (cue != null) {
            // The live tint is capped at 0.46; beat 1 with no ember blends 0.38 toward the core
            // colour.
            fill = blendColor(fill, cue.coreColor(), Math.min(0.46, 0.38 * beat + 0.08 * ember));
        }
        g.setColor(fill);
        g.fill(poly);

        // The tile's smaller side in pixels gates the corner highlight (14 px) and the label (18
        // px).
        double widthPx = Math.min(fb.getWidth(), fb.getHeight()) * cell;
        if (widthPx >= 14) {
            // The highlight is a quad from the top-left corner to 46% across and 16% down the
            // face, drawn with the B points as scratch.
            double splitX = xMin + (xMax - xMin) * 0.46;
            double splitY = yMin + (yMax - yMin) * 0.16;
            projection.worldToScreen(splitX, yMin, topZ, width, height, trB);
            projection.worldToScreen(splitX, splitY, topZ, width, height, brB);
            projection.worldToScreen(xMin, splitY, topZ, width, height, blB);
            g.setColor(new Color(BORDER.getRed(), BORDER.getGreen(), BORDER.getBlue(), 170));
            fillQuad(g, tl, trB, brB, blB);
            // fillQuad replaced the path, so the top face is rebuilt for the border.
            setPoly(tl, tr, br, bl);
        }

        // When not hovered, enough live activity gets the thicker hover stroke.
        boolean pulseStroke = !isHover && cue != null && (beat > 0.05 || ember > 0.08);
        g.setStroke(isHover || pulseStroke ? strokeHover : strokeBorder);
        if (isHover) {
            g.setColor(new Color(255, 248, 224));
        } else if (cue != null) {
            // Example: beat 0.5 and ember 0.5 give 0.835, so the border sits mostly on the accent
            // colour.
            double glow = Math.min(1, 0.95 * beat + 0.72 * ember);
            g.setColor(blendColor(BORDER, cue.accentColor(), glow));
        } else {
            g.setColor(BORDER);
        }
        g.draw(poly);

        if (widthPx >= 18) {
            projection.worldToScreen(fb.centerX(), fb.centerY(), topZ, width, height, center);
            // The larger font is kept for landmarks at depth 1 or less that are at least 38 px
            // wide.
            boolean large = landmark && fb.getDepth() <= 1 && widthPx >= 38;
            Font font = large ? nameFontLandmark : nameFontSub;
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            // Max label width grows with the iso factor.
            double isoShrink = 1.18 + 0.30 * isoFactor;
            // Example: width 3 cells at 20 px with isoFactor 1 allows 60 × 1.48 = 88 px; the limit
            // never drops below 36.
            int maxNameW = (int) Math.max(36, fb.getWidth() * cell * isoShrink);
            String name = clipText(fb.getName(), fm, maxNameW);
            int nw = fm.stringWidth(name);
            // The name is centered horizontally on the projected center of the top face.
            int tx = (int) Math.round(center.x - nw * 0.5);
            // With the sub-count line present, bias the name toward the upper
            // half so the two lines share the top face without collision.
            boolean stacked = large && widthPx >= 42;
            // The baseline moves below center by a share of ascent minus descent: 0.48 centers a
            // lone name, 0.12 leaves room for the count line.
            int ty = (int) Math.round(center.y + (fm.getAscent() - fm.getDescent()) * (stacked ? 0.12 : 0.48));
            // Subtle dark shadow for contrast on the warm top face.
            g.setColor(new Color(28, 18, 4, 185));
            // Dark copy offset by one pixel, drawn first so the light text lands over it.
            g.drawString(name, tx + 1, ty + 1);
            g.setColor(new Color(252, 250, 244));
            g.drawString(name, tx, ty);

            // Small count under the name on large landmark tops; the
            // sub-folder tally is only shown when there are sub-folders.
            if (stacked) {
                int subs = fb.getSubFolderCount();
                // Example: 12 files and 3 sub-folders give "12f · 3d"; one file and none give "1
                // file".
                String info = subs > 0
                        ? fb.getFileCount() + "f · " + subs + "d"
                        : fb.getFileCount() + (fb.getFileCount() == 1 ? " file" : " files");
                g.setFont(subCountFont);
                FontMetrics fm2 = g.getFontMetrics();
                int iw = fm2.stringWidth(info);
                int ix = (int) Math.round(center.x - iw * 0.5);
                // The count baseline sits one ascent plus 2 px below the name.
                int iy = ty + fm2.getAscent() + 2;
                g.setColor(new Color(52, 34, 8, 175));
                g.drawString(info, ix + 1, iy + 0);
                g.setColor(new Color(255, 238, 192, 235));
                g.drawString(info, ix, iy - 1);
            }
        }
    }

    /**
     * Flat mat beneath a landmark footprint: soft glow, faint fill and a
     * crisp border in the landmark's role colours.
     */
    private void paintLandmarkMat(Graphics2D g, FolderTile fb, GridProjection projection,
                                  int width, int height, boolean isHover) {
        // The padding is at most 0.30, otherwise 18% of the smaller side; a tile 1 unit wide gets
        // 0.18.
        double pad = Math.min(LANDMARK_MAT_PAD, Math.min(fb.getWidth(), fb.getHeight()) * 0.18);
        double mx  = fb.getX() - pad;
        double my  = fb.getY() - pad;
        double Mx  = fb.getMaxX() + pad;
        double My  = fb.getMaxY() + pad;
        // The mat lies at z 0.02, below the 0.04 landmark base, so the slab drawn next covers its
        // middle.
        projection.worldToScreen(mx, my, 0.02, width, height, tl);
        projection.worldToScreen(Mx, my, 0.02, width, height, tr);
        projection.worldToScreen(Mx, My, 0.02, width, height, br);
        projection.worldToScreen(mx, My, 0.02, width, height, bl);
        setPoly(tl, tr, br, bl);

        TerritoryRole role = fb.getRole();
        // Wide glow first, then translucent fill, then a thin border on top.
        g.setColor(role.padGlow(isHover));
        g.setStroke(strokeGlow);
        g.draw(poly);
        Color fill = role.padFill(1);
        // Only the RGB of padFill is used; alpha is set to 92 on hover or 58 otherwise.
        g.setColor(new Color(fill.getRed(), fill.getGreen(), fill.getBlue(), isHover ? 92 : 58));
        g.fill(poly);
        g.setStroke(strokeMatBorder);
        g.setColor(role.padBorder(isHover));
        g.draw(poly);
    }

    /**
     * Resets the shared path, so any earlier shape in it is lost.
     */
    private void setPoly(Point2D.Double a, Point2D.Double b, Point2D.Double c, Point2D.Double d) {
        poly.reset();
        poly.moveTo(a.x, a.y);
        poly.lineTo(b.x, b.y);
        poly.lineTo(c.x, c.y);
        poly.lineTo(d.x, d.y);
        poly.closePath();
    }

    /**
     * Replaces the shared path's contents before filling.
     */
    private void fillQuad(Graphics2D g, Point2D.Double a, Point2D.Double b, Point2D.Double c, Point2D.Double d) {
        setPoly(a, b, c, d);
        g.fill(poly);
    }

    /**
     * Linear blend with t clamped to 0..1; halfway from (212,156,52) to black gives (106,78,26).
     * The result is always opaque, since alpha is not carried over.
     */
    static Color blendColor(Color from, Color to, double t) {
        double clamped = Math.max(0, Math.min(1, t));
        int r = (int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * clamped);
        int gv = (int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * clamped);
        int bv = (int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * clamped);
        return new Color(Math.max(0, Math.min(255, r)), Math.max(0, Math.min(255, gv)),
                Math.max(0, Math.min(255, bv)));
    }

    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        // A null name becomes an empty string, and a name that fits is returned unchanged.
        if (text == null || fm.stringWidth(text) <= maxWidth) return text == null ? "" : text;
        String ellipsis = "…";
        // The space left for text is the max width minus the ellipsis, but never below 8 px.
        int avail = Math.max(8, maxWidth - fm.stringWidth(ellipsis));
        int end = text.length();
        while (end > 1 && fm.stringWidth(text.substring(0, end)) > avail) end--;
        return text.substring(0, end) + ellipsis;
    }
}
