/*
 * Hit-tests and paints the file tiles of a scene layout, each as a raised box standing on its
 * territory's top surface. paint works in three passes over the tiles in view: live-activity cell
 * effects (removed-file ghosts, then per-file cues), then the tile boxes, then the name labels.
 * Later passes draw over earlier ones. findFileAt rebuilds the same box geometry (inset footprint,
 * territory base height, weight-scaled top, hover lift) so a click lands on the box the user sees.
 * The shape renderer, font and label scratch point are fields shared by every call.
 */
package agora.ui.grid;

import agora.layout.FileTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.util.List;
import java.util.Set;

/**
 * Paints file tiles and their labels. Each file is drawn as a compact box whose
 * top height scales with its visual weight, so file weight reads at a glance.
 */
final class FileTileLayer {

    /** Minimum and maximum top height of a file, in tile units above the base. */
    private static final double MIN_SLAB_HEIGHT = 0.055;
    /**
     * With a visual weight of 0.5, a top sits 0.055 + (0.23 - 0.055) * 0.5 = 0.1425 units above
     * its base.
     */
    private static final double MAX_SLAB_HEIGHT = 0.23;
    /**
     * Added to the hovered tile's height both in hit testing and in painting, so the raised box
     * stays clickable.
     */
    private static final double HOVER_LIFT = 0.06;

    private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();
    /**
     * Scratch point that worldToScreen fills with the label anchor in screen pixels, reused for
     * every label instead of allocating one each time.
     */
    private final Point2D.Double labelPt = new Point2D.Double();
    private final Font nameFont = new Font(Font.SANS_SERIF, Font.PLAIN, 10);

    /**
     * Returns the tile whose projected box contains the screen point, preferring tiles later in
     * the list, or null when there is no layout, no tiles or a zero-sized viewport.
     */
    FileTile findFileAt(int x, int y, SceneLayout layout, GridProjection projection,
                        int width, int height, FileTile hoveredTile) {
        if (layout == null || layout.getFileTiles().isEmpty() || width <= 0 || height <= 0) {
            return null;
        }
        // Shrinks the footprint by 0.07 on each side, so the box spans 0.86 of its cell, the same
        // as paintFileTile.
        final double inset = 0.07;
        List<FileTile> files = layout.getFileTiles();
        boolean graphLayout = layout.isGraphLayout();
        // Walk back to front so the tile painted last is hit first.
        for (int i = files.size() - 1; i >= 0; i--) {
            FileTile tile = files.get(i);
            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            // A tile whose territory can't be found stands at a fixed base height of 0.05.
            double baseZ = territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), graphLayout) : 0.05;
            double weight = TileShapeRenderer.computeVisualWeight(tile.getNode().getSizeBytes(), tile.getKind());
            double topZ = baseZ + MIN_SLAB_HEIGHT + (MAX_SLAB_HEIGHT - MIN_SLAB_HEIGHT) * weight;
            // Only the hover lift applies here; the filter, save-pulse and live-beat lifts used in
            // paintFileTile are not added.
            double lift = hoveredTile != null && hoveredTile.getId().equals(tile.getId()) ? HOVER_LIFT : 0.0;
            if (shapeRenderer.hitTestWorldTile(
                    x,
                    y,
                    tile.getKind(),
                    tile.getX() + inset,
                    tile.getY() + inset,
                    tile.getX() + 1 - inset,
                    tile.getY() + 1 - inset,
                    baseZ,
                    topZ,
                    weight,
                    lift,
                    projection,
                    width,
                    height
            )) {
                return tile;
            }
        }
        return null;
    }

    void paint(
            Graphics2D g2,
            SceneLayout layout,
            GridProjection projection,
            int width,
            int height,
            double[] visibleBounds,
            FileTile hoveredTile,
            LiveActivityTracker liveActivityTracker,
            long nowMs,
            Set<String> activeFilePaths,
            Set<String> savePulsePaths
    ) {
        if (layout == null) {
            return;
        }
        // visibleBounds is read as minX, maxX, minY, maxY in world units, widened by 1.5 cells so
        // tiles at the edge are not culled.
        double minX = visibleBounds[0] - 1.5;
        double maxX = visibleBounds[1] + 1.5;
        double minY = visibleBounds[2] - 1.5;
        double maxY = visibleBounds[3] + 1.5;
        double spacing = projection.getPerpendicularLineSpacingPx();
        // A null activeFilePaths means no filter. When a filter is set, save pulses are ignored
        // even if savePulsePaths is given.
        boolean hasActiveFilter = activeFilePaths != null;
        boolean hasSavePulses = !hasActiveFilter && savePulsePaths != null;
        boolean graphLayout = layout.isGraphLayout();

        // Live effects are painted first so the tile boxes drawn afterwards sit on top of them.
        if (liveActivityTracker != null) {
            for (LiveActivityTracker.RemovedGhost ghost : liveActivityTracker.getRemovedGhosts()) {
                // A ghost with a NaN coordinate has no position to draw at.
                if (Double.isNaN(ghost.cellX()) || Double.isNaN(ghost.cellY())) {
                    continue;
                }
                // A cell covers x to x + 1, so it is skipped only when that whole span lies
                // outside the widened bounds.
                if (ghost.cellX() + 1 < minX || ghost.cellX() > maxX || ghost.cellY() + 1 < minY || ghost.cellY() > maxY) {
                    continue;
                }
                LiveActivityTracker.VisualCue ghostCue = liveActivityTracker.evaluateRemovedGhost(ghost, nowMs);
                // A null cue means the ghost has nothing to draw at nowMs.
                if (ghostCue == null) {
                    continue;
                }
                shapeRenderer.paintLiveCellEffects(
                        g2,
                        ghost.cellX(),
                        ghost.cellY(),
                        1.0,
                        1.0,
                        ghost.baseZ(),
                        projection,
                        width,
                        height,
                        1.0,
                        ghostCue
                );
            }
            for (FileTile tile : layout.getFileTiles()) {
                if (tile.getX() + 1 < minX || tile.getX() > maxX || tile.getY() + 1 < minY || tile.getY() > maxY) {
                    continue;
                }
                LiveActivityTracker.VisualCue cue = liveActivityTracker.fileCue(tile.getNode().getRelativePath(), nowMs);
                if (cue == null) {
                    continue;
                }
                boolean hovered = hoveredTile != null && hoveredTile.getId().equals(tile.getId());
                // Save-pulse paths are matched with forward slashes, while the active filter is
                // matched against the raw relative path.
                String relPath = tile.getNode().getRelativePath().replace('\\', '/');
                boolean matchesActiveFilter = hasActiveFilter && activeFilePaths.contains(tile.getNode().getRelativePath());
                boolean matchesSavePulse = hasSavePulses && savePulsePaths.contains(relPath);
                // Cells that don't match the filter or pulse set are dimmed to 0.35, a little
                // brighter than the 0.25 used for the boxes.
                double itemAlpha = hasActiveFilter ? (matchesActiveFilter || hovered ? 1.0 : 0.35)
                        : hasSavePulses ? (matchesSavePulse || hovered ? 1.0 : 0.35) : 1.0;
                Territory cueTerritory = layout.findTerritoryById(tile.getTerritoryId());
                double baseZ = cueTerritory != null ? TerritoryLayer.topSurfaceZ(cueTerritory.getDepth(), graphLayout) : 0.05;
                shapeRenderer.paintLiveCellEffects(g2, tile.getX(), tile.getY(), 1.0, 1.0, baseZ, projection, width, height, itemAlpha, cue);
            }
        }

        // This check comes after the ghosts because ghosts can still be drawn when no file tiles
        // remain.
        if (layout.getFileTiles().isEmpty()) {
            return;
        }

        for (FileTile tile : layout.getFileTiles()) {
            if (tile.getX() + 1 < minX || tile.getX() > maxX || tile.getY() + 1 < minY || tile.getY() > maxY) {
                continue;
            }
            boolean hovered = hoveredTile != null && hoveredTile.getId().equals(tile.getId());
            String relPath = tile.getNode().getRelativePath().replace('\\', '/');
            boolean matchesActiveFilter = hasActiveFilter && activeFilePaths.contains(tile.getNode().getRelativePath());
            boolean matchesSavePulse = hasSavePulses && savePulsePaths.contains(relPath);

            // With a filter set, a non-matching, unhovered tile paints at 0.25 alpha. With pulses
            // only, it paints at 0.24. With neither, every tile paints at full alpha.
            double alpha = hasActiveFilter ? (matchesActiveFilter || hovered ? 1.0 : 0.25)
                    : hasSavePulses ? (matchesSavePulse || hovered ? 1.0 : 0.24) : 1.0;

            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            double baseZ = territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), graphLayout) : 0.05;
            // The same live cue is passed again so the box itself rises with the cue's beat.
            paintFileTile(g2, tile, projection, width, height, baseZ, spacing, hovered, matchesActiveFilter, matchesSavePulse, alpha,
                    liveActivityTracker != null ? liveActivityTracker.fileCue(tile.getNode().getRelativePath(), nowMs) : null);
        }

        // Labels fade in as the grid spacing grows from 44 to 70 px. Below that range they are
        // skipped unless a tile is hovered or save pulses are active.
        double labelAlpha = GridStyle.smoothstep(44.0, 70.0, spacing);
        // A hovered tile or active save pulses keep the label pass running, since their labels are
        // raised above labelAlpha below.
        if (labelAlpha < 0.05 && hoveredTile == null && !hasSavePulses) {
            return;
        }
        g2.setFont(nameFont);
        FontMetrics metrics = g2.getFontMetrics();
        double iso = projection.getIsoFactor();
        for (FileTile tile : layout.getFileTiles()) {
            if (tile.getX() + 1 < minX || tile.getX() > maxX || tile.getY() + 1 < minY || tile.getY() > maxY) {
                continue;
            }
            boolean hovered = hoveredTile != null && hoveredTile.getId().equals(tile.getId());
            String relPath = tile.getNode().getRelativePath().replace('\\', '/');
            boolean matchesActiveFilter = hasActiveFilter && activeFilePaths.contains(tile.getNode().getRelativePath());
            boolean matchesSavePulse = hasSavePulses && savePulsePaths.contains(relPath);

            // Hovered labels are opaque. Filter matches use labelAlpha and others a fifth of it.
            // Pulse matches get at least 0.88 so they read when zoomed out, and others 16 percent.
            double itemAlpha = hovered ? 1.0 : hasActiveFilter
                    ? (matchesActiveFilter ? labelAlpha : labelAlpha * 0.2)
                    : hasSavePulses ? (matchesSavePulse ? Math.max(0.88, labelAlpha) : labelAlpha * 0.16)
                    : labelAlpha;
            // A label this faint would be invisible, so it is not drawn.
            if (itemAlpha < 0.05) {
                continue;
            }
            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            double baseZ = territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), graphLayout) : 0.05;
            paintFileLabel(g2, metrics, tile, projection, width, height, baseZ, iso, hovered, itemAlpha);
        }
    }

    private void paintFileTile(
            Graphics2D g2,
            FileTile fileTile,
            GridProjection projection,
            int width,
            int height,
            double baseZ,
            double spacing,
            boolean hovered,
            boolean matchesActiveFilter,
            boolean matchesSavePulse,
            double alpha,
            LiveActivityTracker.VisualCue liveCue
    ) {
        final double inset = 0.07;
        double minX = fileTile.getX() + inset;
        double minY = fileTile.getY() + inset;
        double maxX = fileTile.getX() + 1 - inset;
        double maxY = fileTile.getY() + 1 - inset;

        double weight = TileShapeRenderer.computeVisualWeight(fileTile.getNode().getSizeBytes(), fileTile.getKind());
        double slabHeight = MIN_SLAB_HEIGHT + (MAX_SLAB_HEIGHT - MIN_SLAB_HEIGHT) * weight;
        // The lift is the larger of the state lift and the live beat lift. For example, a hovered
        // tile with beat 0.5 at iso 1 gets max(0.06, 0.065) = 0.065.
        double lift = Math.max(hovered ? HOVER_LIFT : matchesActiveFilter || matchesSavePulse ? 0.03 : 0.0,
                liveCue != null ? 0.13 * liveCue.beat() * projection.getIsoFactor() : 0.0);
        // The bottom rises by only 35 percent of the lift while the top rises fully, so a lifted
        // box both floats and grows taller.
        double lowerZ = baseZ + lift * 0.35;
        double upperZ = baseZ + slabHeight + lift;
        // Only tiles that match the active filter glow. Pulse matches are lifted but get no glow.
        double glow = matchesActiveFilter ? 0.92 : 0.0;

        shapeRenderer.paintWorldTile(
                g2,
                fileTile.getKind(),
                minX,
                minY,
                maxX,
                maxY,
                baseZ,
                lowerZ,
                upperZ,
                projection,
                width,
                height,
                spacing,
                alpha,
                hovered,
                matchesActiveFilter,
                true,
                glow,
                weight,
                liveCue
        );
    }

    /**
     * Draws the tile's name in a rounded dark box just below a point on the tile's base, faded by
     * alpha.
     */
    private void paintFileLabel(
            Graphics2D g2,
            FontMetrics metrics,
            FileTile fileTile,
            GridProjection projection,
            int width,
            int height,
            double baseZ,
            double iso,
            boolean hovered,
            double alpha
    ) {
        // iso blends the anchor between the bottom-centre of the cell (iso 0: centerX, y + 0.98)
        // and its near corner (iso 1: x + 0.94, y + 0.94).
        double pointFeetX = fileTile.centerX() * (1.0 - iso) + (fileTile.getX() + 0.94) * iso;
        double pointFeetY = (fileTile.getY() + 0.98) * (1.0 - iso) + (fileTile.getY() + 0.94) * iso;
        projection.worldToScreen(pointFeetX, pointFeetY, baseZ, width, height, labelPt);

        int padX = 5;
        int padY = 1;
        // Text width grows with zoom, with a floor of 38 px. At scalePx 40 and iso 1 it is
        // floor(1.65 * 40 - 8) = 58 px, leaving 48 px for text after padding.
        double zoomScreenScale = (1.30 + 0.35 * iso) * projection.getScalePx();
        int maxTextWidth = (int) Math.floor(Math.max(38.0, zoomScreenScale - 8.0));
        String fullName = fileTile.getNode().getName();
        // Hovered labels show the full name, unclipped, so the box may be wider than other labels.
        String labelText = hovered ? fullName : clipToWidth(fullName, metrics, maxTextWidth - padX * 2);
        int textWidth = metrics.stringWidth(labelText);
        int boxWidth = textWidth + padX * 2;
        int boxHeight = metrics.getHeight() + padY * 2;
        double boxX = labelPt.x - boxWidth * 0.5;
        // The box is centred on the anchor horizontally and starts 3 px below it.
        double boxY = labelPt.y + 3;

        RoundRectangle2D.Double labelBox = new RoundRectangle2D.Double(boxX, boxY, boxWidth, boxHeight, 6.0, 6.0);
        // Hovered labels use a more opaque background and text, and both are then scaled by the
        // label's alpha.
        g2.setColor(new Color(14, 18, 26, (int) Math.round((hovered ? 225 : 175) * alpha)));
        g2.fill(labelBox);

        int textX = (int) Math.round(boxX + padX);
        int textY = (int) Math.round(boxY + padY + metrics.getAscent());
        g2.setColor(new Color(224, 234, 248, (int) Math.round((hovered ? 248 : 220) * alpha)));
        g2.drawString(labelText, textX, textY);
    }

    /**
     * Returns s unchanged when it fits, an empty string for null, and otherwise a prefix followed
     * by an ellipsis.
     */
    private static String clipToWidth(String s, FontMetrics metrics, int maxWidth) {
        if (s == null || metrics.stringWidth(s) <= maxWidth) {
            return s == null ? "" : s;
        }
        String ellipsis = "\u2026";
        // The space left for the prefix is never below 8 px, even when maxWidth is smaller than
        // the ellipsis.
        int available = Math.max(8, maxWidth - metrics.stringWidth(ellipsis));
        int end = s.length();
        // At least one character is always kept, so a very narrow width can still give a result
        // wider than maxWidth.
        while (end > 1 && metrics.stringWidth(s.substring(0, end)) > available) {
            end--;
        }
        return s.substring(0, end) + ellipsis;
    }
}
