/*
 * Paints the layout's edges as projected line segments, styling each from live activity, selection
 * state or a default. For each edge both endpoints go through GridProjection.worldToScreen with
 * their z, and edges lying wholly beyond one side of the canvas are skipped. Exactly one style
 * branch then draws: an activity cue takes priority over selection, and selection decides between
 * a highlighted and a dimmed line. The scratch points, line and strokes are fields reused for
 * every edge, so their contents only hold for one loop iteration.
 */
package agora.ui.grid;

import agora.layout.LayoutEdge;
import agora.layout.SceneLayout;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

final class LayoutEdgeLayer {
    private final Point2D.Double p1 = new Point2D.Double();
    private final Point2D.Double p2 = new Point2D.Double();
    private final Line2D.Double line = new Line2D.Double();
    private final BasicStroke strokeBase = new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeActive = new BasicStroke(2.15f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    /**
     * Wide underlay, drawn before the main stroke so the sharper line sits on top.
     */
    private final BasicStroke strokeGlow = new BasicStroke(5.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    void paint(Graphics2D g, SceneLayout layout, GridProjection projection,
               int width, int height, Set<String> selectedIds, LiveActivityTracker activityTracker, long nowMs) {
        if (layout == null || layout.getEdges().isEmpty()) {
            return;
        }

        List<LayoutEdge> edges = layout.getEdges();
        boolean hasSelection = selectedIds != null && !selectedIds.isEmpty();

        for (LayoutEdge edge : edges) {
            // Each endpoint is projected with its layout-supplied z-coordinate.
            projection.worldToScreen(edge.x1(), edge.y1(), edge.z1(), width, height, p1);
            projection.worldToScreen(edge.x2(), edge.y2(), edge.z2(), width, height, p2);

            // Skips an edge only when both ends lie more than 80 px beyond the same side; an edge
            // whose ends are on opposite sides still draws.
            if ((p1.x < -80.0 && p2.x < -80.0) || (p1.x > width + 80.0 && p2.x > width + 80.0)
                || (p1.y < -80.0 && p2.y < -80.0) || (p1.y > height + 80.0 && p2.y > height + 80.0)) {
                continue;
            }

            // Highlighted only when the child id and the parent id are both selected.
            boolean connected = hasSelection
                && selectedIds.contains(edge.childId())
                && selectedIds.contains(edge.parentId());
            LiveActivityTracker.VisualCue cue = activityTracker != null
                ? activityTracker.folderCue(edge.childRelativePath(), nowMs)
                : null;
            Color base = edge.role() != null ? edge.role().getAccentColor() : new Color(128, 168, 224);

            line.setLine(p1.x, p1.y, p2.x, p2.y);

            if (cue != null) {
                double beat = cue.beat();
                double ember = cue.ember();
                // Example: beat 0.5 and ember 0.25 give blend 0.58, glow alpha 45, the active
                // stroke since beat > 0.12, and line alpha 178.
                double blend = Math.min(1.0, beat * 0.92 + ember * 0.48);
                Color accent = cue.accentColor();
                if (blend > 0.04) {
                    g.setStroke(strokeGlow);
                    g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), (int) Math.round(78 * blend)));
                    g.draw(line);
                }
                g.setStroke(beat > 0.12 ? strokeActive : strokeBase);
                // Moves the colour toward the accent by at most 92 percent.
                Color blended = blendColor(base, accent, Math.min(0.92, blend));
                int alpha = (int) Math.round(92 + 148 * blend);
                g.setColor(new Color(blended.getRed(), blended.getGreen(), blended.getBlue(), alpha));
                g.draw(line);
                // The cue branch replaces selection styling for this edge.
                continue;
            }

            if (connected) {
                g.setStroke(strokeGlow);
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 62));
                g.draw(line);

                g.setStroke(strokeActive);
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), 224));
                g.draw(line);
            } else {
                // Any selection dims the edges not connected to it from alpha 76 to 42.
                int alpha = hasSelection ? 42 : 76;
                g.setStroke(strokeBase);
                g.setColor(new Color(base.getRed(), base.getGreen(), base.getBlue(), alpha));
                g.draw(line);
            }
        }
    }

    /**
     * Linear mix per channel with t clamped to 0..1; the result is opaque, and callers apply their
     * own alpha.
     */
    private static Color blendColor(Color base, Color target, double t) {
        double blend = Math.max(0.0, Math.min(1.0, t));
        int red = (int) Math.round(base.getRed() + (target.getRed() - base.getRed()) * blend);
        int green = (int) Math.round(base.getGreen() + (target.getGreen() - base.getGreen()) * blend);
        int blue = (int) Math.round(base.getBlue() + (target.getBlue() - base.getBlue()) * blend);
        return new Color(
            Math.max(0, Math.min(255, red)),
            Math.max(0, Math.min(255, green)),
            Math.max(0, Math.min(255, blue))
        );
    }
}
