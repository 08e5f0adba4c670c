/*
 * Draws a flow-trace overlay on the grid scene in two passes. paintFloorEffects lays a glowing pad
 * under each file and folder tile the trace reaches within the hop limit. paintArcsAndBadges then
 * draws curved directional arcs between tile anchors, hop-number badges and, when allowed,
 * file-name labels. Both passes derive the same effective limit and tile height from the trace and
 * the owning territory, so pads, arcs and badges line up. The scratch points, path and curve are
 * instance fields that every paint call overwrites, so one instance must not paint from two
 * threads at once.
 */
package agora.ui.grid;

import agora.flow.FlowTrace;
import agora.layout.FileTile;
import agora.layout.FolderTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.ui.flow.FlowPalette;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class FlowOverlayLayer {
    /**
     * Scratch screen points filled by worldToScreen; each helper overwrites screenA and screenB,
     * so a value in them is only good until the next helper call.
     */
    private final java.awt.geom.Point2D.Double screenA = new java.awt.geom.Point2D.Double();
    private final java.awt.geom.Point2D.Double screenB = new java.awt.geom.Point2D.Double();
    private final java.awt.geom.Point2D.Double screenC = new java.awt.geom.Point2D.Double();
    private final java.awt.geom.Point2D.Double screenD = new java.awt.geom.Point2D.Double();
    private final java.awt.geom.Point2D.Double screenCenter = new java.awt.geom.Point2D.Double();
    /**
     * Shared by pad outlines and arrowheads; every use calls reset first so no earlier shape leaks
     * in.
     */
    private final java.awt.geom.Path2D.Double polygon = new java.awt.geom.Path2D.Double();
    private final java.awt.geom.QuadCurve2D.Double curve = new java.awt.geom.QuadCurve2D.Double();
    /**
     * Strokes are built once here rather than per frame; plain and bold pairs are picked by the
     * emphasize flag.
     */
    private final java.awt.BasicStroke strokePadRim = new java.awt.BasicStroke(1.5f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
    private final java.awt.BasicStroke strokeFocusRing = new java.awt.BasicStroke(2.2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
    private final java.awt.BasicStroke strokeArcGlow = new java.awt.BasicStroke(5.2f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
    private final java.awt.BasicStroke strokeArcDirect = new java.awt.BasicStroke(2.0f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
    private final java.awt.BasicStroke strokeArcDirectBold = new java.awt.BasicStroke(2.7f, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND);
    /**
     * Dash pattern of 6.5 px drawn and 4.5 px gap, used for polymorphic and callback edges; the
     * bold variant uses 7 on and 4 off.
     */
    private final java.awt.BasicStroke strokeArcDashed = new java.awt.BasicStroke(1.9f, java.awt.BasicStroke.CAP_ROUND,
        java.awt.BasicStroke.JOIN_ROUND, 1.0f, new float[]{6.5f, 4.5f}, 0f);
    private final java.awt.BasicStroke strokeArcDashedBold = new java.awt.BasicStroke(2.5f, java.awt.BasicStroke.CAP_ROUND,
        java.awt.BasicStroke.JOIN_ROUND, 1.0f, new float[]{7f, 4f}, 0f);
    private final java.awt.Font badgeFont = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.BOLD, 10);
    private final java.awt.Font labelFont = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 10);

    /**
     * Paints one backlit pad per reached file tile and then per reached folder tile; a tile with a
     * negative minimum hop is skipped entirely.
     */
    void paintFloorEffects(
            java.awt.Graphics2D g,
            SceneLayout layout,
            GridProjection projection,
            int panX,
            int panY,
            FlowTrace trace,
            int hopLimit,
            FlowTrace.FlowStep step) {
        if (layout == null || trace == null) {
            return;
        }
        // The same bound is passed to every trace query below, so the hop, polymorphic and
        // visibility answers all agree.
        int effectiveLimit = trace.effectiveHopLimit(hopLimit);
        final boolean canopyView = layout.isGraphLayout();
        String focusPath = step != null ? step.fileRelativePath() : null;

        for (FileTile tile : layout.getFileTiles()) {
            // Backslashes become forward slashes so Windows-style paths compare equal to the
            // step's path and the trace's keys.
            String path = tile.getNode().getRelativePath().replace('\\', '/');
            int hop = trace.minHopForFile(path, effectiveLimit);
            if (hop < 0) {
                continue;
            }
            boolean poly = trace.isPolymorphicOnlyFile(path, effectiveLimit);
            // Because && binds tighter than ||, a tile is focused if it is the step's file, or if
            // a limit is set and the tile sits exactly on it; with hopLimit 2 and effective limit
            // 2, every hop-2 tile is focused.
            boolean focused = path.equals(focusPath) || hopLimit >= 0 && hop == effectiveLimit;
            java.awt.Color color = FlowPalette.colorForHop(hop, poly);
            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            // Tiles without a territory fall back to a fixed surface height of 0.05.
            double z = territory != null
                ? TerritoryLayer.topSurfaceZ(territory.getDepth(), canopyView)
                : 0.05;
            // File tiles always span one world unit in each direction; hop 0 marks the entry file
            // and gets a brighter pad.
            paintBacklitCell(
                g,
                tile.getX(),
                tile.getY(),
                1.0,
                1.0,
                z,
                projection,
                panX,
                panY,
                color,
                focused,
                hop == 0);
        }

        for (FolderTile tile : layout.getFolderTiles()) {
            int hop = trace.minHopForFolder(tile.getRelativePath(), effectiveLimit);
            if (hop < 0) {
                continue;
            }
            // A folder is focused when the focused file lies anywhere beneath it, so every
            // ancestor folder of that file lights up.
            boolean focused = focusPath != null && folderContains(tile.getRelativePath(), focusPath);
            java.awt.Color color = FlowPalette.colorForHop(hop, false);
            Territory territory = layout.findTerritoryById(tile.getParentTerritoryId());
            // In canopy view and for top-level landmarks folders sit at a flat 0.04; otherwise
            // they use their parent territory's non-canopy surface, or 0.08 when that territory is
            // missing.
            double z = canopyView || tile.isTopLevelLandmark()
                ? 0.04
                : (territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), false) : 0.08);
            paintBacklitCell(
                g,
                tile.getX(),
                tile.getY(),
                tile.getWidth(),
                tile.getHeight(),
                z,
                projection,
                panX,
                panY,
                color,
                focused,
                hop == 0);
        }
    }

    /**
     * Paints arcs first and then badges and labels, so badges sit on top of arcs. The focus comes
     * from the step when given, else from the selected tile's path.
     */
    void paintArcsAndBadges(
            java.awt.Graphics2D g,
            SceneLayout layout,
            GridProjection projection,
            int panX,
            int panY,
            FlowTrace trace,
            int hopLimit,
            FlowTrace.FlowStep step,
            FileTile selectedTile) {
        if (layout == null || trace == null) {
            return;
        }
        int effectiveLimit = trace.effectiveHopLimit(hopLimit);
        final boolean canopyView = layout.isGraphLayout();
        // The iso factor scales how far each arc's control point is lifted upward in
        // paintDirectionalArc.
        double scaleRatio = projection.getIsoFactor();
        Map<String, Anchor> anchors = resolveFileAnchors(layout, trace, effectiveLimit, canopyView);
        String focusPath = step != null
            ? step.fileRelativePath()
            : selectedTile != null ? selectedTile.getNode().getRelativePath().replace('\\', '/') : null;
        // Selection mode is on only when the focused file actually has an anchor; in that mode
        // arcs not touching it are faded to 30 percent.
        boolean selectionEdges = focusPath != null && anchors.containsKey(focusPath);

        // One arc per anchor pair and edge kind, even when several files share a folder anchor.
        Set<String> paintedEdges = new HashSet<>();
        for (FlowTrace.FlowEdge flowEdge : trace.getEdges()) {
            // Edges whose target lies beyond the limit are dropped, matching the tiles skipped by
            // the hop checks.
            if (flowEdge.toHop() > effectiveLimit) {
                continue;
            }
            Anchor fromAnchor = anchors.get(flowEdge.fromFileRelativePath());
            Anchor toAnchor = anchors.get(flowEdge.toFileRelativePath());
            if (fromAnchor == null || toAnchor == null) {
                continue;
            }
            // Both ends can resolve to the same folder anchor, for example two untiled files in
            // one folder; such an arc would have zero length and is skipped.
            if (fromAnchor.key.equals(toAnchor.key)) {
                continue;
            }
            // Key example: an edge from file a/B.java into a folder-anchored file of kind
            // POLYMORPHIC gives "file:a/B.java->folder:<id>:POLYMORPHIC".
            String edgeKey = fromAnchor.key + "->" + toAnchor.key + ":" + flowEdge.kind();
            if (!paintedEdges.add(edgeKey)) {
                continue;
            }
            boolean dashed = flowEdge.kind() == FlowTrace.EdgeKind.POLYMORPHIC
                || flowEdge.kind() == FlowTrace.EdgeKind.CALLBACK;
            boolean focused = selectionEdges
                && (flowEdge.fromFileRelativePath().equals(focusPath)
                || flowEdge.toFileRelativePath().equals(focusPath));
            boolean emphasize = focused || hopLimit >= 0 && flowEdge.toHop() == effectiveLimit;
            // Opacity scale: in selection mode 1.0 for arcs touching the focus and 0.30 otherwise;
            // without a selection 1.0 for emphasized arcs and 0.86 otherwise.
            double fade = selectionEdges ? (focused ? 1.0 : 0.30) : (emphasize ? 1.0 : 0.86);
            java.awt.Color color = FlowPalette.colorForHop(flowEdge.toHop(), flowEdge.kind());
            paintDirectionalArc(
                g,
                fromAnchor,
                toAnchor,
                projection,
                panX,
                panY,
                scaleRatio,
                color,
                dashed,
                emphasize,
                fade);
        }

        // Labels for every reached file appear only while the perpendicular line spacing is under
        // 54 px; a focused file is labelled regardless.
        boolean showFileLabels = projection.getPerpendicularLineSpacingPx() < 54.0;
        for (FileTile tile : layout.getFileTiles()) {
            String path = tile.getNode().getRelativePath().replace('\\', '/');
            int hop = trace.minHopForFile(path, effectiveLimit);
            if (hop < 0) {
                continue;
            }
            boolean poly = trace.isPolymorphicOnlyFile(path, effectiveLimit);
            boolean focused = path.equals(focusPath);
            java.awt.Color color = FlowPalette.colorForHop(hop, poly);
            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            double z = territory != null
                ? TerritoryLayer.topSurfaceZ(territory.getDepth(), canopyView)
                : 0.05;

            // The badge sits near the tile's upper corner, raised 0.24 above its surface so it
            // floats over the pad.
            projection.worldToScreen(
                tile.getX() + 0.82,
                tile.getY() + 0.16,
                z + 0.24,
                panX,
                panY,
                screenA);
            paintHopBadge(g, screenA.x, screenA.y, hop, color, poly, focused);

            // The label is centred under the tile's lower edge and pushed 5 px down on screen.
            if (showFileLabels || focused) {
                projection.worldToScreen(
                    tile.centerX(),
                    tile.getY() + 0.96,
                    z,
                    panX,
                    panY,
                    screenB);
                paintFlowLabelPill(
                    g,
                    screenB.x,
                    screenB.y + 5.0,
                    stripCodeExt(tile.getNode().getName()),
                    color,
                    focused);
            }
        }

        for (FolderTile tile : layout.getFolderTiles()) {
            int hop = trace.minHopForFolder(tile.getRelativePath(), effectiveLimit);
            if (hop < 0) {
                continue;
            }
            boolean focused = focusPath != null && folderContains(tile.getRelativePath(), focusPath);
            java.awt.Color color = FlowPalette.colorForHop(hop, false);
            Territory territory = layout.findTerritoryById(tile.getParentTerritoryId());
            double z = canopyView || tile.isTopLevelLandmark()
                ? 0.04
                : (territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), false) : 0.08);
            // Folder badges sit just inside the folder's max-x corner and are raised 0.28,
            // slightly higher than file badges.
            projection.worldToScreen(
                tile.getMaxX() - 0.15,
                tile.getY() + 0.15,
                z + 0.28,
                panX,
                panY,
                screenA);
            paintHopBadge(g, screenA.x, screenA.y, hop, color, false, focused);
        }
    }

    /**
     * Draws a soft radial glow centred on the cell, then a tinted quad padded around the cell with
     * a coloured rim. Focus doubles the padding and strengthens every alpha, and the entry hop
     * sits between focused and plain.
     */
    private void paintBacklitCell(
            java.awt.Graphics2D g,
            double x,
            double y,
            double w,
            double h,
            double z,
            GridProjection projection,
            int panX,
            int panY,
            java.awt.Color color,
            boolean focused,
            boolean entryHop) {
        double pad = focused ? 0.12 : 0.06;
        // The pad is lifted a hair above z so it is drawn just over the tile surface at the same
        // height.
        double zBase = z + 0.004;
        projection.worldToScreen(x - pad, y - pad, zBase, panX, panY, screenA);
        projection.worldToScreen(x + w + pad, y - pad, zBase, panX, panY, screenB);
        projection.worldToScreen(x + w + pad, y + h + pad, zBase, panX, panY, screenC);
        projection.worldToScreen(x - pad, y + h + pad, zBase, panX, panY, screenD);
        projection.worldToScreen(x + w * 0.5, y + h * 0.5, zBase, panX, panY, screenCenter);

        // Radius is the larger side times the pixel scale, floored at 16 px; with scalePx 40 on a
        // unit cell that is 42 px focused and 31.2 px otherwise.
        float glowRadius = (float) Math.max(16.0,
            projection.getScalePx() * Math.max(w, h) * (focused ? 1.05 : 0.78));
        int coreAlpha = focused ? 118 : (entryHop ? 92 : 64);
        // Alpha falls from coreAlpha at the centre to a third of it at 55 percent of the radius
        // and to zero at the rim. The oval below uses the same radius, so the glow fades out
        // exactly at its edge.
        g.setPaint(new java.awt.RadialGradientPaint(
            (float) screenCenter.x,
            (float) screenCenter.y,
            glowRadius,
            new float[]{0f, 0.55f, 1f},
            new java.awt.Color[]{
                FlowPalette.withAlpha(color, coreAlpha),
                FlowPalette.withAlpha(color, coreAlpha / 3),
                FlowPalette.withAlpha(color, 0)
            }));
        g.fillOval(
            (int) Math.round(screenCenter.x - glowRadius),
            (int) Math.round(screenCenter.y - glowRadius),
            Math.round(glowRadius * 2f),
            Math.round(glowRadius * 2f));

        // The four projected padded corners form the pad outline, which is filled faintly and then
        // stroked with the stronger rim alpha.
        polygon.reset();
        polygon.moveTo(screenA.x, screenA.y);
        polygon.lineTo(screenB.x, screenB.y);
        polygon.lineTo(screenC.x, screenC.y);
        polygon.lineTo(screenD.x, screenD.y);
        polygon.closePath();
        g.setColor(FlowPalette.withAlpha(color, focused ? 72 : (entryHop ? 52 : 34)));
        g.fill(polygon);
        g.setStroke(focused ? strokeFocusRing : strokePadRim);
        g.setColor(FlowPalette.withAlpha(color, focused ? 245 : (entryHop ? 210 : 155)));
        g.draw(polygon);
    }

    /**
     * Draws a curved arrow between two anchors in screen space as a faint wide glow, then the main
     * stroke, then a filled arrowhead; every alpha is multiplied by fade.
     */
    private void paintDirectionalArc(
            java.awt.Graphics2D g,
            Anchor from,
            Anchor to,
            GridProjection projection,
            int panX,
            int panY,
            double scaleRatio,
            java.awt.Color color,
            boolean dashed,
            boolean emphasize,
            double fade) {
        projection.worldToScreen(from.cx, from.cy, from.z, panX, panY, screenA);
        projection.worldToScreen(to.cx, to.cy, to.z, panX, panY, screenB);

        double dx = screenB.x - screenA.x;
        double dy = screenB.y - screenA.y;
        double dist = Math.hypot(dx, dy);
        // Endpoints closer than 10 px on screen give no room for an arc, so nothing is drawn.
        if (dist < 10.0) {
            return;
        }

        // Insets keep the arc off the anchor points themselves; for a 100 px span they come to
        // min(22, 12) = 12 at the start and min(26, 16) = 16 at the end.
        double startInset = Math.min(dist * 0.22, 12.0);
        double endInset = Math.min(dist * 0.26, 16.0);
        double ux = dx / dist;
        double uy = dy / dist;
        double startX = screenA.x + ux * startInset;
        double startY = screenA.y + uy * startInset;
        double endX = screenB.x - ux * endInset;
        double endY = screenB.y - uy * endInset;

        // Control point bends sideways and is lifted upward in proportion to the iso factor.
        double midX = (startX + endX) * 0.5;
        double midY = (startY + endY) * 0.5;
        // Bend height is 16 percent of the span, clamped to 14 to 48 px; a 100 px span gives 16.
        double arcHeight = Math.min(48.0, Math.max(14.0, dist * 0.16));
        double perpX = -uy;
        double perpY = ux;
        // With arcHeight 16 the control point shifts 8.8 px along the left-hand perpendicular and
        // then 8.8 times the iso factor up the screen.
        double ctrlX = midX + perpX * arcHeight * 0.55;
        double ctrlY = midY + perpY * arcHeight * 0.55 - arcHeight * (0.55 * scaleRatio);

        curve.setCurve(startX, startY, ctrlX, ctrlY, endX, endY);

        java.awt.BasicStroke arcStroke;
        if (dashed) {
            arcStroke = emphasize ? strokeArcDashedBold : strokeArcDashed;
        } else {
            arcStroke = emphasize ? strokeArcDirectBold : strokeArcDirect;
        }

        // The same curve is stroked twice so the wide translucent pass reads as a glow behind the
        // sharper line.
        g.setStroke(strokeArcGlow);
        g.setColor(FlowPalette.withAlpha(color, (int) Math.round((emphasize ? 78 : 42) * fade)));
        g.draw(curve);

        g.setStroke(arcStroke);
        g.setColor(FlowPalette.withAlpha(color, (int) Math.round((emphasize ? 242 : 198) * fade)));
        g.draw(curve);

        // For a quadratic curve the tangent at the end points from the control point to the end,
        // so the arrowhead follows the curve's final direction.
        double tx = endX - ctrlX;
        double ty = endY - ctrlY;
        double tmag = Math.hypot(tx, ty);
        // A control point sitting on the end would give no direction, so the arrowhead is skipped.
        if (tmag > 0.001) {
            tx /= tmag;
            ty /= tmag;
            double headLen = emphasize ? 9.5 : 8.0;
            double headWidth = emphasize ? 4.5 : 3.7;
            double baseX = endX - tx * headLen;
            double baseY = endY - ty * headLen;
            polygon.reset();
            polygon.moveTo(endX, endY);
            // The two base corners lie headWidth to each side of the shaft, perpendicular to the
            // tangent.
            polygon.lineTo(baseX - ty * headWidth, baseY + tx * headWidth);
            polygon.lineTo(baseX + ty * headWidth, baseY - tx * headWidth);
            polygon.closePath();
            g.setColor(FlowPalette.withAlpha(color, (int) Math.round((emphasize ? 248 : 212) * fade)));
            g.fill(polygon);
        }
    }

    /**
     * Draws a rounded pill with the hop number centred inside. Hop 0 is filled with the hop colour
     * and dark text, while other hops get a dark fill and light text.
     */
    private void paintHopBadge(
            java.awt.Graphics2D g,
            double cx,
            double cy,
            int hop,
            java.awt.Color color,
            boolean polymorphicOnly,
            boolean focused) {
        String text = String.valueOf(hop);
        g.setFont(badgeFont);
        java.awt.FontMetrics fm = g.getFontMetrics();
        // Width is the text width plus 10 px, never below 18 px, so one-digit hops keep a
        // fixed-size pill.
        int pillW = Math.max(18, fm.stringWidth(text) + 10);
        int pillH = 17;
        double x = cx - pillW * 0.5;
        double y = cy - pillH * 0.5;

        java.awt.geom.RoundRectangle2D.Double pill = new java.awt.geom.RoundRectangle2D.Double(
            x,
            y,
            pillW,
            pillH,
            8.0,
            8.0);
        // Focus adds a wide translucent halo drawn before the fill, so the fill covers its inner
        // half.
        if (focused) {
            g.setStroke(new java.awt.BasicStroke(4.0f));
            g.setColor(FlowPalette.withAlpha(color, 95));
            g.draw(pill);
        }
        g.setColor(hop == 0 ? color : new java.awt.Color(16, 20, 29, 238));
        g.fill(pill);
        // A short-dash outline marks files reached only through polymorphic edges.
        if (polymorphicOnly) {
            g.setStroke(new java.awt.BasicStroke(1.35f, java.awt.BasicStroke.CAP_ROUND,
                java.awt.BasicStroke.JOIN_ROUND, 1f, new float[]{3f, 2f}, 0f));
        } else {
            g.setStroke(new java.awt.BasicStroke(focused ? 1.6f : 1.25f));
        }
        g.setColor(color);
        g.draw(pill);
        g.setColor(hop == 0 ? new java.awt.Color(20, 16, 8) : FlowPalette.TEXT_PRIMARY);
        int tx = (int) Math.round(x + (pillW - fm.stringWidth(text)) * 0.5);
        // Centres the text vertically by placing the baseline at the pill's top plus half the
        // spare height plus the ascent.
        int ty = (int) Math.round(y + (pillH - fm.getHeight()) * 0.5 + fm.getAscent());
        g.drawString(text, tx, ty);
    }

    /**
     * Draws a dark rounded label whose top edge is at top and which is centred horizontally on cx.
     * Width is the text width plus 6 px padding per side, and height is the font height plus 3 px.
     */
    private void paintFlowLabelPill(
            java.awt.Graphics2D g,
            double cx,
            double top,
            String text,
            java.awt.Color color,
            boolean focused) {
        g.setFont(labelFont);
        java.awt.FontMetrics fm = g.getFontMetrics();
        int padX = 6;
        int pillW = fm.stringWidth(text) + padX * 2;
        int pillH = fm.getHeight() + 3;
        double x = cx - pillW * 0.5;
        double y = top;
        java.awt.geom.RoundRectangle2D.Double pill = new java.awt.geom.RoundRectangle2D.Double(
            x,
            y,
            pillW,
            pillH,
            6.0,
            6.0);
        g.setColor(new java.awt.Color(14, 18, 26, focused ? 240 : 215));
        g.fill(pill);
        g.setStroke(new java.awt.BasicStroke(focused ? 1.2f : 0.9f));
        g.setColor(FlowPalette.withAlpha(color, focused ? 220 : 130));
        g.draw(pill);
        g.setColor(focused ? java.awt.Color.WHITE : new java.awt.Color(242, 236, 220));
        int tx = (int) Math.round(x + padX);
        int ty = (int) Math.round(y + 1 + fm.getAscent());
        g.drawString(text, tx, ty);
    }

    /**
     * Maps each reached file path to the point its arcs attach to. Files with their own tile
     * attach at the tile centre 0.22 above its surface, keyed "file:" plus the path. Visible files
     * without a tile fall back to a folder.
     */
    private static Map<String, Anchor> resolveFileAnchors(
            SceneLayout layout,
            FlowTrace trace,
            int effectiveLimit,
            boolean canopyView) {
        Map<String, Anchor> anchors = new HashMap<>();
        for (FileTile tile : layout.getFileTiles()) {
            String path = tile.getNode().getRelativePath().replace('\\', '/');
            if (trace.minHopForFile(path, effectiveLimit) < 0) {
                continue;
            }
            Territory territory = layout.findTerritoryById(tile.getTerritoryId());
            double z = territory != null
                ? TerritoryLayer.topSurfaceZ(territory.getDepth(), canopyView)
                : 0.05;
            anchors.put(path, new Anchor("file:" + path, tile.centerX(), tile.centerY(), z + 0.22));
        }

        // Visible files without a tile of their own anchor to the deepest folder that contains them.
        for (String path : trace.getVisibleFiles(effectiveLimit)) {
            if (anchors.containsKey(path)) {
                continue;
            }
            FolderTile bestFolder = null;
            for (FolderTile folder : layout.getFolderTiles()) {
                if (!folderContains(folder.getRelativePath(), path)) {
                    continue;
                }
                // The longest containing path is the deepest folder; for src/ui/A.java, folders
                // src and src/ui both match and src/ui wins. On equal lengths the first one found
                // is kept.
                if (bestFolder == null
                    || folder.getRelativePath().length() > bestFolder.getRelativePath().length()) {
                    bestFolder = folder;
                }
            }
            // A file with no containing folder gets no anchor, so every edge touching it is
            // skipped.
            if (bestFolder == null) {
                continue;
            }
            Territory territory = layout.findTerritoryById(bestFolder.getParentTerritoryId());
            double z = canopyView || bestFolder.isTopLevelLandmark()
                ? 0.04
                : (territory != null ? TerritoryLayer.topSurfaceZ(territory.getDepth(), false) : 0.08);
            // Anchors keyed by folder id let several files share one point, which the arc loop
            // dedupes through that key.
            anchors.put(path, new Anchor(
                "folder:" + bestFolder.getId(),
                bestFolder.centerX(),
                bestFolder.centerY(),
                z + 0.28));
        }
        return anchors;
    }

    /**
     * A null on either side gives false, and an empty folder path counts as the root, containing
     * every file. Otherwise the file must start with the folder plus a slash, so src/ui does not
     * match src/uikit/A.java.
     */
    private static boolean folderContains(String folderRelativePath, String filePath) {
        if (folderRelativePath == null || filePath == null) {
            return false;
        }
        String folder = folderRelativePath.replace('\\', '/');
        String file = filePath.replace('\\', '/');
        if (folder.isEmpty()) {
            return true;
        }
        return file.startsWith(folder + "/");
    }

    /**
     * Drops the extension only for the listed source types, compared case-insensitively, so
     * Main.JAVA gives Main and README.md stays whole. A dot at index 0, as in .ts, is kept. Null
     * gives an empty string.
     */
    private static String stripCodeExt(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot > 0) {
            String ext = fileName.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
            if (ext.equals("java")
                || ext.equals("js")
                || ext.equals("mjs")
                || ext.equals("cjs")
                || ext.equals("jsx")
                || ext.equals("ts")
                || ext.equals("tsx")) {
                return fileName.substring(0, dot);
            }
        }
        return fileName;
    }

    /**
     * Key names the anchored tile for arc deduplication; cx and cy are world coordinates of its
     * centre, and z is the raised height arcs attach at.
     */
    private record Anchor(String key, double cx, double cy, double z) {
    }
}
