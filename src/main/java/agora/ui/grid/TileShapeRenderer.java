package agora.ui.grid;

import agora.model.FileKind;
import agora.model.TileShape;
import agora.ui.flow.FlowPalette;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws and picks file tiles: each kind's {@link TileShape} as an extruded solid in 2.5D and flat
 * in 2D, its legend swatch, and the live-activity floor effect under a cell. Walls are shaded like
 * the folder blocks (lighter toward the viewer, darker to the side). Painting and picking build
 * the same outlines, so a click lands where the tile is drawn. The scratch point and paths are
 * fields, so each layer holds its own instance.
 */
final class TileShapeRenderer {

    /** Outlines in the unit footprint as u, v pairs; a sphere has none. */
    private static final Map<TileShape, double[]> OUTLINES = new EnumMap<>(TileShape.class);
    private static final double[] BOX = { 0, 0, 1, 0, 1, 1, 0, 1 };

    static {
        double b = 0.29;
        OUTLINES.put(TileShape.SQUARE_SLAB, BOX);
        OUTLINES.put(TileShape.BROWSER_CARD, BOX);
        OUTLINES.put(TileShape.MEDIA_FRAME, BOX);
        OUTLINES.put(TileShape.TABLE_GRID, BOX);
        OUTLINES.put(TileShape.OCTAGON, new double[] { b, 0, 1 - b, 0, 1, b, 1, 1 - b, 1 - b, 1, b, 1, 0, 1 - b, 0, b });
        OUTLINES.put(TileShape.HEXAGON, new double[] { 0.25, 0, 0.75, 0, 1, 0.5, 0.75, 1, 0.25, 1, 0, 0.5 });
        OUTLINES.put(TileShape.DOC_SHEET, new double[] { 0, 0, 0.7, 0, 1, 0.3, 1, 1, 0, 1 });
        // The pill spans the middle 60% of the footprint, with half-circle ends of radius 0.3.
        int steps = 8;
        double[] pill = new double[(steps + 1) * 4];
        for (int i = 0; i <= steps; i++) {
            double a = Math.PI * i / steps - Math.PI / 2;
            pill[i * 2] = 0.7 + 0.3 * Math.cos(a);
            pill[i * 2 + 1] = 0.5 + 0.3 * Math.sin(a);
            pill[(steps + 1 + i) * 2] = 0.3 - 0.3 * Math.cos(a);
            pill[(steps + 1 + i) * 2 + 1] = 0.5 - 0.3 * Math.sin(a);
        }
        OUTLINES.put(TileShape.CAPSULE_PILL, pill);
    }

    /** Maps a point of the unit footprint to the screen. */
    private interface UvMapper {
        void map(double u, double v, Point2D.Double out);
    }

    private final Point2D.Double pt = new Point2D.Double();
    private final Point2D.Double pt2 = new Point2D.Double();
    private final double[] circle = new double[3];
    private final BasicStroke strokeGlow = new BasicStroke(4.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeBorder = new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeHover = new BasicStroke(1.8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * 0..1 from the size against a middling file of the kind (0.5 there), never falling as the
     * size grows. Images and PDFs are weighed in hundreds of KB, data in tens, the rest in KB.
     */
    static double computeVisualWeight(long sizeBytes, FileKind kind) {
        double middling = switch (kind == null ? FileKind.OTHER : kind) {
            case IMAGE, PDF -> 160_000.0;
            case DATA -> 48_000.0;
            default -> 6_000.0;
        };
        double x = Math.sqrt(Math.max(0L, sizeBytes) / middling);
        return x / (1.0 + x);
    }

    void paintWorldTile(Graphics2D g, FileKind kind, double minX, double minY, double maxX, double maxY,
                        double baseZ, double lowerZ, double upperZ, GridProjection projection, int width, int height,
                        double spacingPx, double alpha, boolean hovered, boolean highlighted, boolean castShadow,
                        double glow, double weight, LiveActivityTracker.VisualCue liveCue) {
        Graphics2D g2 = prepare(g, alpha);
        try {
            boolean walls = projection.getIsoFactor() > 0.02;
            Color fill = kind.getFillColor();
            Color border = kind.getBorderColor();
            if (hovered) {
                fill = FolderTileLayer.blendColor(fill, Color.WHITE, 0.18);
                border = FolderTileLayer.blendColor(border, Color.WHITE, 0.55);
            } else if (highlighted) {
                border = FolderTileLayer.blendColor(border, Color.WHITE, 0.35);
            }
            double cueGlow = 0;
            if (liveCue != null) {
                cueGlow = Math.min(1, 0.95 * liveCue.beat() + 0.50 * liveCue.ember());
                fill = FolderTileLayer.blendColor(fill, liveCue.coreColor(), Math.min(0.46, 0.38 * liveCue.beat() + 0.08 * liveCue.ember()));
            }
            Color halo = cueGlow > 0.02 ? FlowPalette.withAlpha(liveCue.accentColor(), (int) Math.round(165 * cueGlow))
                    : glow > 0 ? FlowPalette.withAlpha(kind.getBorderColor(), (int) Math.round(150 * glow)) : null;

            if (kind.getShape() == TileShape.SPHERE) {
                computeSphereScreenCircle(minX, minY, maxX, maxY, upperZ, weight, projection, width, height, circle);
                double r = circle[2];
                if (castShadow && walls) {
                    projection.worldToScreen((minX + maxX) * 0.5, (minY + maxY) * 0.5, baseZ, width, height, pt);
                    double squash = 1.0 - projection.getIsoFactor() * (1.0 - projection.getIsoSquash());
                    g2.setColor(FlowPalette.withAlpha(Color.BLACK, hovered ? 120 : 88));
                    g2.fill(new Ellipse2D.Double(pt.x - r * 0.9, pt.y - r * 0.9 * squash, r * 1.8, r * 1.8 * squash));
                }
                paintBall(g2, circle[0], circle[1], r, fill, border, halo, hovered);
                return;
            }

            double[] uv = OUTLINES.get(kind.getShape());
            UvMapper lower = worldMapper(minX, minY, maxX, maxY, lowerZ, projection, width, height);
            UvMapper upper = worldMapper(minX, minY, maxX, maxY, upperZ, projection, width, height);
            if (castShadow && walls) {
                g2.setColor(FlowPalette.withAlpha(Color.BLACK, hovered ? 120 : 88));
                g2.fill(outlinePath(uv, worldMapper(minX, minY, maxX, maxY, baseZ, projection, width, height)));
            }
            if (walls) {
                paintWalls(g2, uv, lower, upper, darken(fill, 0.80), darken(fill, 0.62));
            }
            paintTop(g2, kind, uv, upper, fill, border, halo, hovered, spacingPx >= 14);
        } finally {
            g2.dispose();
        }
    }

    boolean hitTestWorldTile(int x, int y, FileKind kind, double minX, double minY, double maxX, double maxY,
                             double baseZ, double topZ, double weight, double lift,
                             GridProjection projection, int width, int height) {
        // Same lift split as the painters: the bottom rises by 35% of the lift, the top by all of it.
        double lowerZ = baseZ + 0.35 * lift;
        double upperZ = topZ + lift;
        if (kind.getShape() == TileShape.SPHERE) {
            computeSphereScreenCircle(minX, minY, maxX, maxY, upperZ, weight, projection, width, height, circle);
            double dx = x - circle[0];
            double dy = y - circle[1];
            return dx * dx + dy * dy <= circle[2] * circle[2];
        }
        return hitPrism(x, y, OUTLINES.get(kind.getShape()),
                worldMapper(minX, minY, maxX, maxY, lowerZ, projection, width, height),
                worldMapper(minX, minY, maxX, maxY, upperZ, projection, width, height));
    }

    boolean hitTestExtrudedBox(int x, int y, double minX, double minY, double maxX, double maxY,
                               double lowerZ, double upperZ, GridProjection projection, int width, int height) {
        return hitPrism(x, y, BOX,
                worldMapper(minX, minY, maxX, maxY, lowerZ, projection, width, height),
                worldMapper(minX, minY, maxX, maxY, upperZ, projection, width, height));
    }

    /**
     * Fills out with {centreX, centreY, radius} in screen pixels: the ball is centred over the
     * footprint at surfaceZ, and its radius grows from 74% to 94% of half the shorter side with
     * the weight.
     */
    void computeSphereScreenCircle(double minX, double minY, double maxX, double maxY, double surfaceZ,
                                   double weight, GridProjection projection, int width, int height, double[] out) {
        projection.worldToScreen((minX + maxX) * 0.5, (minY + maxY) * 0.5, surfaceZ, width, height, pt);
        double half = Math.min(maxX - minX, maxY - minY) * 0.5 * projection.getScalePx();
        out[0] = pt.x;
        out[1] = pt.y;
        out[2] = half * (0.74 + 0.20 * Math.max(0, Math.min(1, weight)));
    }

    /**
     * Floor effect under a cell: a tinted pad that swells with the beat and fades with the ember,
     * and the ping ring spreading up to 0.45 of the cell while pingProgress runs from 0 to 1.
     */
    void paintLiveCellEffects(Graphics2D g, double x, double y, double w, double h, double baseZ,
                              GridProjection projection, int width, int height, double alpha,
                              LiveActivityTracker.VisualCue cue) {
        if (cue == null) return;
        Graphics2D g2 = prepare(g, alpha);
        try {
            Color accent = cue.accentColor();
            double strength = Math.min(1, 0.9 * cue.beat() + 0.5 * cue.ember());
            double pad = 0.04 + 0.06 * cue.beat();
            double z = baseZ + 0.004;
            Path2D.Double floor = outlinePath(BOX, worldMapper(x - pad, y - pad, x + w + pad, y + h + pad, z, projection, width, height));
            g2.setColor(FlowPalette.withAlpha(accent, (int) Math.round(90 * strength)));
            g2.fill(floor);
            g2.setStroke(new BasicStroke(1.4f));
            g2.setColor(FlowPalette.withAlpha(accent, (int) Math.round(60 + 150 * strength)));
            g2.draw(floor);
            double p = cue.pingProgress();
            if (p >= 0 && p <= 1) {
                double grow = 0.45 * p * Math.min(w, h);
                g2.setStroke(new BasicStroke(2.0f));
                g2.setColor(FlowPalette.withAlpha(accent, (int) Math.round(220 * (1 - p))));
                g2.draw(outlinePath(BOX, worldMapper(x - grow, y - grow, x + w + grow, y + h + grow, z, projection, width, height)));
            }
        } finally {
            g2.dispose();
        }
    }

    void paintLegendSwatch(Graphics2D g, FileKind kind, int x, int y, int size) {
        Graphics2D g2 = prepare(g, 1.0);
        try {
            if (kind.getShape() == TileShape.SPHERE) {
                double r = size * 0.42;
                paintBall(g2, x + size * 0.5, y + size * 0.5, r, kind.getFillColor(), kind.getBorderColor(), null, false);
                return;
            }
            double[] uv = OUTLINES.get(kind.getShape());
            UvMapper[] faces = swatchMappers(x, y, size);
            paintWalls(g2, uv, faces[0], faces[1], darken(kind.getFillColor(), 0.80), darken(kind.getFillColor(), 0.62));
            paintTop(g2, kind, uv, faces[1], kind.getFillColor(), kind.getBorderColor(), null, false, true);
        } finally {
            g2.dispose();
        }
    }

    void paintFolderLegendSwatch(Graphics2D g, int x, int y, int size) {
        Graphics2D g2 = prepare(g, 1.0);
        try {
            UvMapper[] faces = swatchMappers(x, y, size);
            paintWalls(g2, BOX, faces[0], faces[1], FolderTileLayer.WALL_LIGHT, FolderTileLayer.WALL_DARK);
            Path2D.Double top = outlinePath(BOX, faces[1]);
            g2.setColor(FolderTileLayer.TOP_FILL);
            g2.fill(top);
            g2.setStroke(strokeBorder);
            g2.setColor(FolderTileLayer.BORDER);
            g2.draw(top);
        } finally {
            g2.dispose();
        }
    }

    /* ------------------------------------------------------------------ */

    private static Graphics2D prepare(Graphics2D g, double alpha) {
        // A copy keeps the caller's stroke, paint and composite as they were.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) Math.max(0, Math.min(1, alpha))));
        return g2;
    }

    private static UvMapper worldMapper(double minX, double minY, double maxX, double maxY, double z,
                                        GridProjection projection, int width, int height) {
        return (u, v, out) -> projection.worldToScreen(minX + u * (maxX - minX), minY + v * (maxY - minY), z, width, height, out);
    }

    /** Bottom and top faces of a swatch: a flat top with a wall 16% of the box deep below it. */
    private static UvMapper[] swatchMappers(int x, int y, int size) {
        double pad = Math.max(1, size * 0.08);
        double depth = Math.max(2, size * 0.16);
        double sw = size - 2 * pad;
        double sh = size - 2 * pad - depth;
        return new UvMapper[] {
                (u, v, out) -> out.setLocation(x + pad + u * sw, y + pad + depth + v * sh),
                (u, v, out) -> out.setLocation(x + pad + u * sw, y + pad + v * sh)
        };
    }

    private Path2D.Double outlinePath(double[] uv, UvMapper m) {
        Path2D.Double p = new Path2D.Double();
        for (int i = 0; i < uv.length; i += 2) {
            m.map(uv[i], uv[i + 1], pt);
            if (i == 0) p.moveTo(pt.x, pt.y);
            else p.lineTo(pt.x, pt.y);
        }
        p.closePath();
        return p;
    }

    /**
     * Draws the walls that face the viewer: those whose outward screen normal points down. The
     * ones facing straight down take the light colour, side-facing ones shade toward the dark.
     * Every outline runs clockwise on screen (rotation, squash and lift keep that), so the
     * outward normal of an edge (dx, dy) is (dy, -dx).
     */
    private void paintWalls(Graphics2D g, double[] uv, UvMapper lower, UvMapper upper, Color light, Color dark) {
        int n = uv.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            lower.map(uv[i * 2], uv[i * 2 + 1], pt);
            lower.map(uv[j * 2], uv[j * 2 + 1], pt2);
            double nx = pt2.y - pt.y;
            double ny = pt.x - pt2.x;
            double len = Math.hypot(nx, ny);
            if (ny <= 0 || len < 1e-9) continue;
            g.setColor(FolderTileLayer.blendColor(light, dark, Math.abs(nx) / len));
            g.fill(sideQuad(uv, i, lower, upper));
        }
    }

    /** The wall under edge i of the outline, between the two faces. */
    private Path2D.Double sideQuad(double[] uv, int i, UvMapper lower, UvMapper upper) {
        int j = (i + 1) % (uv.length / 2);
        Path2D.Double quad = new Path2D.Double();
        lower.map(uv[i * 2], uv[i * 2 + 1], pt);
        quad.moveTo(pt.x, pt.y);
        lower.map(uv[j * 2], uv[j * 2 + 1], pt);
        quad.lineTo(pt.x, pt.y);
        upper.map(uv[j * 2], uv[j * 2 + 1], pt);
        quad.lineTo(pt.x, pt.y);
        upper.map(uv[i * 2], uv[i * 2 + 1], pt);
        quad.lineTo(pt.x, pt.y);
        quad.closePath();
        return quad;
    }

    private boolean hitPrism(int x, int y, double[] uv, UvMapper lower, UvMapper upper) {
        // The outline of a convex prism is covered by its two caps and its side quads.
        if (outlinePath(uv, upper).contains(x, y) || outlinePath(uv, lower).contains(x, y)) return true;
        for (int i = 0; i < uv.length / 2; i++) {
            if (sideQuad(uv, i, lower, upper).contains(x, y)) return true;
        }
        return false;
    }

    private void paintTop(Graphics2D g, FileKind kind, double[] uv, UvMapper m, Color fill, Color border,
                          Color halo, boolean hovered, boolean details) {
        Path2D.Double top = outlinePath(uv, m);
        if (halo != null) {
            g.setStroke(strokeGlow);
            g.setColor(halo);
            g.draw(top);
        }
        g.setColor(fill);
        g.fill(top);
        if (details) paintDetails(g, kind, m, fill, border);
        g.setStroke(hovered ? strokeHover : strokeBorder);
        g.setColor(border);
        g.draw(top);
    }

    /** The marks that tell the shapes apart on their top face. */
    private void paintDetails(Graphics2D g, FileKind kind, UvMapper m, Color fill, Color border) {
        Color accent = kind.getHeaderAccent() != null ? kind.getHeaderAccent() : border;
        switch (kind.getShape()) {
            case BROWSER_CARD -> {
                g.setColor(accent);
                g.fill(outlinePath(new double[] { 0, 0, 1, 0, 1, 0.26, 0, 0.26 }, m));
            }
            case DOC_SHEET -> {
                if (kind.getHeaderAccent() != null) {
                    g.setColor(accent);
                    g.fill(outlinePath(new double[] { 0, 0.44, 1, 0.44, 1, 0.62, 0, 0.62 }, m));
                }
                g.setColor(FolderTileLayer.blendColor(fill, Color.WHITE, 0.4));
                g.fill(outlinePath(new double[] { 0.7, 0, 1, 0.3, 0.7, 0.3 }, m));
            }
            case MEDIA_FRAME -> {
                g.setColor(darken(fill, 0.55));
                g.fill(outlinePath(new double[] { 0.16, 0.16, 0.84, 0.16, 0.84, 0.84, 0.16, 0.84 }, m));
                g.setColor(border);
                g.fill(outlinePath(new double[] { 0.22, 0.8, 0.44, 0.46, 0.6, 0.66, 0.7, 0.54, 0.8, 0.8 }, m));
            }
            case TABLE_GRID -> {
                g.setColor(accent);
                g.fill(outlinePath(new double[] { 0, 0, 1, 0, 1, 0.28, 0, 0.28 }, m));
                g.setStroke(strokeBorder);
                g.setColor(FlowPalette.withAlpha(border, 150));
                g.draw(outlinePath(new double[] { 0, 0.52, 1, 0.52 }, m));
                g.draw(outlinePath(new double[] { 0, 0.76, 1, 0.76 }, m));
                g.draw(outlinePath(new double[] { 0.5, 0.28, 0.5, 1 }, m));
            }
            default -> {
            }
        }
    }

    /** A shaded ball lit from the upper left, with its halo and outline. */
    private static void paintBall(Graphics2D g, double cx, double cy, double r, Color fill, Color border,
                                  Color halo, boolean hovered) {
        if (r <= 0.5) return;
        Ellipse2D.Double ball = new Ellipse2D.Double(cx - r, cy - r, r * 2, r * 2);
        if (halo != null) {
            g.setStroke(new BasicStroke(4.5f));
            g.setColor(halo);
            g.draw(ball);
        }
        g.setPaint(new RadialGradientPaint(new Point2D.Double(cx - r * 0.35, cy - r * 0.35), (float) (r * 1.35),
                new float[] { 0f, 0.55f, 1f },
                new Color[] { FolderTileLayer.blendColor(fill, Color.WHITE, 0.45), fill, darken(fill, 0.45) }));
        g.fill(ball);
        g.setStroke(new BasicStroke(hovered ? 1.8f : 1.1f));
        g.setColor(border);
        g.draw(ball);
    }

    private static Color darken(Color c, double keep) {
        return FolderTileLayer.blendColor(c, Color.BLACK, 1.0 - keep);
    }
}
