/*
 * Draws a layered tree view over the projected grid on each frame and records the screen-space
 * shapes that later mouse queries test against. paint first clears the previous frame's hit
 * targets and chrome flags, then draws a dark veil, the ground outline, the apex pedestal and one
 * floor per tier (filaments, glass slab, cluster frames, items), then name pills and finally the
 * HUD bar and the two rails. The hit and bounds queries, the rail value mappers and the
 * visible-level getters all report the most recent paint call. The corner points, the path and the
 * line held in fields are scratch space shared between the helpers, so several helpers depend on
 * corners an earlier call left in them. For example, paintTierGlassSlab reads the floor corners
 * that paint projected, and paintGhostFolderBlock reads the roof corners set by paintGhostItem.
 */
package agora.ui.grid;

import agora.flow.FlowTrace;
import agora.ghost.GhostCluster;
import agora.ghost.GhostItem;
import agora.ghost.GhostPyramid;
import agora.ghost.GhostTier;
import agora.layout.Territory;
import agora.model.TileShape;
import agora.ui.flow.FlowPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Paints the ghost tree as a stack of isometric glass floors above the root
 * territory: one floor per folder level, filaments from each parent to its
 * child cluster, folder blocks and file tiles on every floor, plus the HUD bar,
 * the altitude rail and the background visibility rail.
 */
final class GhostTreeLayer {

    /**
     * File slab thickness runs linearly from this minimum to MAX_FILE_SLAB_Z by visual weight, so
     * weight 0.5 gives 0.042 + 0.5 * 0.103 = 0.0935 above the floor before any lift.
     */
    private static final double MIN_FILE_SLAB_Z = 0.042;
    /**
     * Upper end of the file slab range, reached at weight 1.0. Folders ignore this range and use a
     * fixed 0.21.
     */
    private static final double MAX_FILE_SLAB_Z = 0.145;

    // Folder block palette: side walls, top face and border.
    private static final Color FOLDER_WALL_LIGHT = new Color(176, 126, 38);
    /**
     * The light wall color fills the south face and this darker one fills the east face, so the
     * block reads as lit from one side.
     */
    private static final Color FOLDER_WALL_DARK = new Color(134, 94, 26);
    /**
     * Normal roof color, blended toward a live cue's core color when one is active.
     */
    private static final Color FOLDER_TOP_FILL = new Color(212, 156, 52);
    /**
     * Roof color used instead of FOLDER_TOP_FILL when the folder is focused or hovered.
     */
    private static final Color FOLDER_TOP_HOVER = new Color(236, 182, 74);
    /**
     * Besides folder borders, this color also fills the roof tab and paints the dim rail's SOLO
     * label and knob.
     */
    private static final Color FOLDER_BORDER = new Color(252, 214, 122);

    /**
     * Draws file tiles, live cell effects and the sphere screen circles that sphere hit targets
     * use.
     */
    private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();

    /**
     * Filled in drawing order during paint, so targets painted later (upper tiers, later items)
     * sit at the end of the list.
     */
    private final List<HitTarget> hitTargets = new ArrayList<>();
    /**
     * Only meaningful while ghostOffVisible is true. The HUD bar rewrites it on every paint that
     * shows chrome.
     */
    private final Rectangle2D.Double ghostOffButtonBounds = new Rectangle2D.Double();
    /**
     * Shares the ghostOffVisible flag with the button, because both are set in the same HUD paint.
     */
    private final Rectangle2D.Double hudBarBounds = new Rectangle2D.Double();
    /**
     * The inner track is the strip that maps y to altitude in camZForRailY. The outer bounds below
     * are the hover and hit area.
     */
    private final Rectangle2D.Double railTrackBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double railOuterBounds = new Rectangle2D.Double();
    /**
     * Inner track used by bgVisibilityForDimRailY to turn y into a visibility value. The outer
     * bounds below are the hit area.
     */
    private final Rectangle2D.Double dimRailTrackBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailOuterBounds = new Rectangle2D.Double();

    /**
     * These three flags are cleared at the start of each paint and set only when the matching
     * chrome is drawn, so bounds from an earlier frame never answer hit tests.
     */
    private boolean ghostOffVisible = false;
    private boolean railVisible = false;
    private boolean dimRailVisible = false;

    /**
     * Lowest and highest tier levels whose floor overlapped the screen, with a 20px inset, on the
     * last paint. The HUD text and the altitude ticks read these values.
     */
    private int lastMinVisibleLevel = 0;
    private int lastMaxVisibleLevel = 0;

    /**
     * Floor, cluster or tile corners. They are written by one step and read by the next, so the
     * order of calls between helpers matters.
     */
    private final Point2D.Double pTL    = new Point2D.Double();
    private final Point2D.Double pTR    = new Point2D.Double();
    private final Point2D.Double pBR    = new Point2D.Double();
    private final Point2D.Double pBL    = new Point2D.Double();
    /**
     * Bottom-plane corners for side walls. paintGhostFolderBlock also borrows three of them for
     * the roof tab.
     */
    private final Point2D.Double bTL    = new Point2D.Double();
    private final Point2D.Double bTR    = new Point2D.Double();
    private final Point2D.Double bBR    = new Point2D.Double();
    private final Point2D.Double bBL    = new Point2D.Double();
    /**
     * Filament endpoints. They are kept apart from the corner points so that drawing filaments
     * leaves the floor corners intact for the slab.
     */
    private final Point2D.Double pFrom  = new Point2D.Double();
    private final Point2D.Double pTo    = new Point2D.Double();
    private final Point2D.Double pCenter= new Point2D.Double();

    /**
     * Every setPoly and fillQuad call overwrites this path, so code that fills walls or a tab
     * calls setPoly again before drawing the top outline.
     */
    private final Path2D.Double  poly = new Path2D.Double();
    private final Line2D.Double  line = new Line2D.Double();

    /**
     * Strokes are built once and reused. The one-off strokes created inline below are not cached.
     */
    private final BasicStroke strokeTierGlow      = new BasicStroke(4.5f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeTierBorder    = new BasicStroke(1.35f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeClusterBorder = new BasicStroke(1.0f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeClusterActive = new BasicStroke(1.55f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeFilament      = new BasicStroke(1.05f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeFilamentActive= new BasicStroke(2.0f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeFilamentGlow  = new BasicStroke(5.0f, BasicStroke.CAP_ROUND,  BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeFolderBorder  = new BasicStroke(1.35f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeTileActive    = new BasicStroke(1.85f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    /**
     * Fonts are created once. Each text block sets the font on the Graphics2D before reading its
     * FontMetrics.
     */
    private final Font apexFont       = new Font("SansSerif", Font.BOLD, 12);
    private final Font tierTagFont    = new Font("Monospaced", Font.BOLD, 10);
    private final Font tierSubFont    = new Font("SansSerif", Font.PLAIN, 10);
    private final Font clusterFont    = new Font("SansSerif", Font.BOLD, 10);
    private final Font folderTileFont = new Font("SansSerif", Font.BOLD, 10);
    private final Font fileLabelFont  = new Font("SansSerif", Font.PLAIN, 10);
    private final Font hudTitleFont   = new Font("SansSerif", Font.BOLD, 12);
    private final Font hudMetaFont    = new Font("SansSerif", Font.PLAIN, 11);
    private final Font hudBtnFont     = new Font("SansSerif", Font.BOLD, 11);
    private final Font railFont       = new Font("Monospaced", Font.BOLD, 9);

    /**
     * Performs the same reset as the start of paint, but leaves the visible-level range alone, so
     * nothing stays pickable after the layer stops painting.
     */
    void clearInteractiveState() {
        hitTargets.clear();
        ghostOffVisible = false;
        railVisible = false;
        dimRailVisible = false;
    }

    /**
     * Chrome is tested first, so a click on the HUD bar or a rail never selects an item drawn
     * beneath it. Targets are then scanned from last to first, which returns the item drawn on
     * top.
     */
    GhostItem pickGhostItem(int mouseX, int mouseY) {
        if (isOverHudBar(mouseX, mouseY) || isOverAltitudeRail(mouseX, mouseY)
                || isOverDimRail(mouseX, mouseY)) return null;
        for (int i = hitTargets.size() - 1; i >= 0; i--) {
            HitTarget target = hitTargets.get(i);
            if (target.contains(mouseX, mouseY)) return target.item;
        }
        return null;
    }

    /**
     * Each isOver check requires its visibility flag, because the bounds keep their old
     * coordinates after the chrome stops being drawn.
     */
    boolean isOverGhostOffButton(int mouseX, int mouseY) {
        return ghostOffVisible && ghostOffButtonBounds.contains(mouseX, mouseY);
    }

    boolean isOverHudBar(int mouseX, int mouseY) {
        return ghostOffVisible && hudBarBounds.contains(mouseX, mouseY);
    }

    boolean isOverAltitudeRail(int mouseX, int mouseY) {
        return railVisible && railOuterBounds.contains(mouseX, mouseY);
    }

    boolean isOverDimRail(int mouseX, int mouseY) {
        return dimRailVisible && dimRailOuterBounds.contains(mouseX, mouseY);
    }

    /**
     * Maps a dim-rail y to a background visibility: the top of the track is 1.0,
     * the bottom is 0.0 (SOLO). Values near either end snap to it, the rest are
     * rounded to hundredths. Returns 0.30 when the rail isn't shown.
     */
    double bgVisibilityForDimRailY(int mouseY) {
        // 0.30 is the fallback when the rail is hidden or its track has collapsed. Example: track
        // y 100, height 100, mouseY 130 gives frac 0.3, dim 0.7 and result 0.70, while mouseY 198
        // gives dim 0.02, which is under 0.035 and snaps to 0.0.
        if (!dimRailVisible || dimRailTrackBounds.height <= 1) return 0.30;
        double frac = (mouseY - dimRailTrackBounds.y) / dimRailTrackBounds.height;
        double dim = 1.0 - clamp(frac, 0.0, 1.0);
        if (dim < 0.035) return 0.0;
        if (dim > 0.965) return 1.0;
        return Math.round(dim * 100.0) / 100.0;
    }

    /**
     * The top of the track maps to maxCamZ and the bottom maps to 0. Example: track y 92, height
     * 200, mouseY 142 gives t = 1 - 0.25 = 0.75, so the result is 0.75 * maxCamZ. The result is 0
     * when the rail is hidden or maxCamZ is effectively zero.
     */
    double camZForRailY(int mouseY, double maxCamZ) {
        if (!railVisible || maxCamZ <= 0.0001 || railTrackBounds.height <= 1) return 0.0;
        double t = 1.0 - clamp((mouseY - railTrackBounds.y) / railTrackBounds.height, 0.0, 1.0);
        return t * maxCamZ;
    }

    /**
     * Both getters reflect the last paint. When no floor was on screen, they hold the fallback
     * range set at its end.
     */
    int getLastMinVisibleLevel() {
        return lastMinVisibleLevel;
    }

    int getLastMaxVisibleLevel() {
        return lastMaxVisibleLevel;
    }

    /**
     * intensity fades the whole layer in, and dimAmount is the background visibility. camZ gates
     * the floor readout and the altitude rail (above 0.05) and becomes the rail's maximum, while
     * the rail's knob position comes from the projection's own camZ. Interactive state is rebuilt
     * here, so query methods are valid only after this call.
     */
    void paint(Graphics2D g,
               GhostPyramid pyramid,
               GridProjection projection,
               int width,
               int height,
               double intensity,
               double camZ,
               double dimAmount,
               GhostItem focusItem,
               String hoverItemId,
               boolean ghostOffHovered,
               boolean railHovered,
               boolean dimRailHovered,
               boolean showInteractiveChrome,
               LiveActivityTracker activityTracker,
               long now,
               FlowTrace flowTrace,
               int flowDepth) {
        // The reset comes before the early return, so a frame that draws nothing also leaves
        // nothing pickable or hoverable.
        hitTargets.clear();
        ghostOffVisible = false;
        railVisible = false;
        dimRailVisible = false;

        // A null pyramid or an intensity of 0.01 or less skips all drawing, including chrome.
        if (pyramid == null || intensity <= 0.01) return;

        // Clamped copies of intensity and background visibility scale every alpha below. With t =
        // 0.5, fillScale is 0.25 + 0.375 = 0.625, so every item and cluster offset from the anchor
        // shrinks to 62.5%.
        double t = clamp(intensity, 0.0, 1.0);
        double bgDim = clamp(dimAmount, 0.0, 1.0);
        // Floor layouts spread from 25% to full size as the ghost fades in.
        double fillScale = 0.25 + 0.75 * t;

        Territory root = pyramid.getRootTerritory();
        Color accentColor = root.getRole().getAccentColor();
        Color baseColor = root.getRole().getBaseColor();

        // A focused item takes precedence over the hovered one when choosing whose ancestor chain
        // to highlight. With neither set, the lineage set is empty and no filament or frame is
        // highlighted.
        String effectiveFocus = focusItem != null ? focusItem.getId() : hoverItemId;
        Set<String> lineageIds = effectiveFocus != null ? pyramid.collectLineageIds(effectiveFocus) : Set.of();

        // Dark veil over the world, thinner as background visibility rises.
        int skyDim = (int) Math.round(255.0 * (1.0 - bgDim) * t);
        // The veil alpha falls with both background visibility and fade. bgDim 0.3 at t 1 gives
        // round(255 * 0.7) = 179, while bgDim 1.0 gives 0 and skips the fill.
        if (skyDim > 0) {
            g.setColor(new Color(14, 18, 25, skyDim));
            g.fillRect(0, 0, width, height);
        }

        // Outline the root territory on the ground while the background is visible.
        if (bgDim > 0.02) {
            // The outline's strength is t * bgDim, so it fades with both the ghost and the
            // background slider.
            paintGroundTerritoryBeacon(g, root, projection, width, height, accentColor, t * bgDim);
        }

        // Apex pedestal carrying the root name.
        paintApexPedestal(g, pyramid, projection, width, height, t, baseColor, accentColor);

        // Floors and their filaments, tier by tier.
        lastMinVisibleLevel = pyramid.getMaxDepth();
        // The range starts inverted (min at maxDepth, max at 0) so that the first visible tier
        // sets both ends. If no tier is visible it stays inverted, and the check after the loop
        // replaces it.
        lastMaxVisibleLevel = 0;

        List<GhostTier> tiers = pyramid.getTiers();
        double anchorX = pyramid.getAnchorX();
        double anchorY = pyramid.getAnchorY();
        double baseZ = pyramid.getBaseZ();
        double scalePx = projection.getScalePx();

        for (int i = 0; i < tiers.size(); i++) {
            // Worked example for the lift below: baseZ 1, tier z 3 and t 0.5 give tierZ 2. At t 0
            // every floor sits on the base plane.
            GhostTier tier = tiers.get(i);
            // Floors rise from the base as the ghost fades in.
            double tierZ = baseZ + (tier.getZ() - baseZ) * t;
            // Filaments start on the previous floor's plane (the base for the first floor).
            double parentTileTopZ = baseZ + ((i == 0 ? baseZ : tiers.get(i - 1).getZ()) - baseZ) * t;
            // Floors grow from half the apex side to their own half side as t rises, so at t 0
            // every floor is the size of the pedestal.
            double halfSide = Lerp(pyramid.getApexSide() * 0.5, tier.halfSide(), t);

            // These four corners stay in pTL..pBL through paintTierFilaments, which uses only
            // pFrom and pTo, and are read by paintTierGlassSlab. paintClusterFrame then overwrites
            // them.
            projection.worldToScreen(anchorX - halfSide, anchorY - halfSide, tierZ, width, height, pTL);
            projection.worldToScreen(anchorX + halfSide, anchorY - halfSide, tierZ, width, height, pTR);
            projection.worldToScreen(anchorX + halfSide, anchorY + halfSide, tierZ, width, height, pBR);
            projection.worldToScreen(anchorX - halfSide, anchorY + halfSide, tierZ, width, height, pBL);

            double minSY = Math.min(Math.min(pTL.y, pTR.y), Math.min(pBR.y, pBL.y));
            double maxSY = Math.max(Math.max(pTL.y, pTR.y), Math.max(pBR.y, pBL.y));
            // Visibility uses a 20px inset from the top and bottom edges, while drawing (next
            // check) uses a 150px outer margin. A floor can therefore be drawn without counting as
            // visible.
            if (maxSY >= 20 && minSY <= height - 20) {
                if (tier.getLevel() < lastMinVisibleLevel) lastMinVisibleLevel = tier.getLevel();
                if (tier.getLevel() > lastMaxVisibleLevel) lastMaxVisibleLevel = tier.getLevel();
            }

            // Culled floors still update the visible range above, because that step runs first.
            if (maxSY < -150 || minSY > height + 150) continue;

            paintTierFilaments(g, pyramid, tier, tierZ, parentTileTopZ, projection, width, height, t, fillScale,
                    accentColor, lineageIds, effectiveFocus);
            paintTierGlassSlab(g, tier, anchorX, anchorY, halfSide, tierZ, projection, width, height, t,
                    baseColor, accentColor);

            // A frame is drawn for every cluster on level 2 and deeper, and on level 1 only when
            // it holds more than one cluster.
            boolean multiCluster = tier.getClusters().size() > 1 || tier.getLevel() >= 2;

            for (GhostCluster cluster : tier.getClusters()) {
                // A cluster is highlighted only when its parent is in the lineage and either the
                // parent is the focus itself or one of its items is in the lineage. This matches
                // the hotLine test for filaments.
                boolean inLineage = !lineageIds.isEmpty() && lineageIds.contains(cluster.getParentId())
                        && hasLineageDescendantOrMatch(cluster, lineageIds, effectiveFocus);

                if (multiCluster) paintClusterFrame(g, cluster, anchorX, anchorY, tierZ, projection, width, height, t, fillScale, inLineage);

                // Items are drawn after their cluster frame, so tiles cover the frame. Each
                // painted item may add one hit target.
                for (GhostItem item : cluster.getItems()) {
                    boolean hovered = hoverItemId != null && hoverItemId.equals(item.getId());
                    boolean focused = focusItem != null && focusItem.getId().equals(item.getId());
                    boolean inLineageItem = lineageIds.contains(item.getId());
                    // The cue is null without a tracker. Files and folders are looked up by
                    // relative path through separate tracker calls.
                    LiveActivityTracker.VisualCue liveCue = activityTracker != null
                            ? item.isFile() ? activityTracker.fileCue(item.getRelativePath(), now)
                                            : activityTracker.folderCue(item.getRelativePath(), now)
                            : null;
                    // -1 stands for "not on the trace" and is used when there is no trace. Every
                    // later check treats any negative hop as off the trace.
                    int flowHop = flowTrace != null
                            ? item.isFile() ? flowTrace.minHopForFile(item.getRelativePath(), flowDepth)
                                            : flowTrace.minHopForFolder(item.getRelativePath(), flowDepth)
                            : -1;
                    // The polymorphic flag applies only to files that are on the trace. The recede
                    // flag dims off-trace items unless they are focused or hovered.
                    paintGhostItem(g, item, anchorX, anchorY, tierZ, projection, width, height, scalePx,
                            t, fillScale, focused, hovered, inLineageItem, liveCue, flowHop,
                            flowTrace != null && flowHop >= 0 && item.isFile()
                                    && flowTrace.isPolymorphicOnlyFile(item.getRelativePath(), flowDepth),
                            // Items off the traced flow fade back while a trace is shown.
                            flowTrace != null && flowHop < 0 && !focused && !hovered);
                }
            }
        }

        // When no floor overlapped the screen, the readout falls back to L0 through L1, or to L0
        // through L0 when maxDepth is 0.
        if (lastMaxVisibleLevel < lastMinVisibleLevel) {
            lastMinVisibleLevel = 0;
            lastMaxVisibleLevel = Math.min(1, pyramid.getMaxDepth());
        }

        // Name pills for the hovered and the focused file.
        if (intensity > 0.75) {
            // The hovered pill is skipped when the hovered item is also the focused one, so only
            // the focus pill appears for it. Both pills are drawn only for files.
            if (hoverItemId != null && (focusItem == null || !hoverItemId.equals(focusItem.getId()))) {
                GhostItem hovered = pyramid.findItemById(hoverItemId);
                if (hovered != null && hovered.isFile()) {
                    // Item height gets the same base-to-target lift by t as the floors, so a pill
                    // tracks its tile while the ghost fades in.
                    double itemZ = baseZ + (pyramid.getItemZ(hovered.getId()) - baseZ) * t;
                    // The hovered item's pill passes false as the last argument and the focused
                    // item's pill passes true, so the focused pill gets the denser fill and
                    // brighter border.
                    paintForegroundItemPill(g, hovered, anchorX, anchorY, itemZ,
                            projection, width, height, t, fillScale, false);
                }
            }
            if (focusItem != null && focusItem.isFile()) {
                double itemZ = baseZ + (pyramid.getItemZ(focusItem.getId()) - baseZ) * t;
                paintForegroundItemPill(g, focusItem, anchorX, anchorY, itemZ,
                        projection, width, height, t, fillScale, true);
            }
        }

        // Drawing the chrome is what sets ghostOffVisible, dimRailVisible and railVisible. Without
        // it, the chrome areas never block item picking.
        if (showInteractiveChrome) {
            paintGhostHudBar(g, pyramid, width, t, camZ, accentColor, ghostOffHovered);
            paintDimRail(g, bgDim, height, t, accentColor, dimRailHovered);
            // The altitude rail needs both a raised camZ and more than one level. The floor
            // readout in the HUD uses the same 0.05 threshold.
            if (camZ > 0.05 && pyramid.getMaxDepth() > 1) {
                paintAltitudeRail(g, pyramid, projection.getCamZ(), camZ, width, height, t, accentColor, railHovered);
            }
        }
    }

    private void paintGroundTerritoryBeacon(Graphics2D g,
                                            Territory root,
                                            GridProjection projection,
                                            int width,
                                            int height,
                                            Color accentColor,
                                            double strength) {
        // The outline sits on the root territory's top surface height, computed by TerritoryLayer
        // from the root's depth.
        double beaconZ = TerritoryLayer.topSurfaceZ(root.getDepth());
        projection.worldToScreen(root.getX(), root.getY(), beaconZ, width, height, pTL);
        projection.worldToScreen(root.getMaxX(), root.getY(), beaconZ, width, height, pTR);
        projection.worldToScreen(root.getMaxX(), root.getMaxY(), beaconZ, width, height, pBR);
        projection.worldToScreen(root.getX(), root.getMaxY(), beaconZ, width, height, pBL);

        setPoly(pTL, pTR, pBR, pBL);

        g.setStroke(strokeClusterActive);
        // The alpha scales with strength: strength 0.5 gives round(46) = 46.
        int alpha = (int) Math.round(92 * strength);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), alpha));
        g.draw(poly);
    }

    private void paintApexPedestal(Graphics2D g,
                                   GhostPyramid pyramid,
                                   GridProjection projection,
                                   int width,
                                   int height,
                                   double t,
                                   Color baseColor,
                                   Color accentColor) {
        double cx = pyramid.getAnchorX();
        double cy = pyramid.getAnchorY();
        double half = pyramid.getApexSide() * 0.5;
        double baseZ = pyramid.getBaseZ();
        // The pedestal body extends 0.08 below the base plane, but never below z 0.
        double z2 = Math.max(0.0, baseZ - 0.08);

        projection.worldToScreen(cx - half, cy - half, baseZ, width, height, pTL);
        projection.worldToScreen(cx + half, cy - half, baseZ, width, height, pTR);
        projection.worldToScreen(cx + half, cy + half, baseZ, width, height, pBR);
        projection.worldToScreen(cx - half, cy + half, baseZ, width, height, pBL);

        double maxSY = Math.max(Math.max(pTL.y, pTR.y), Math.max(pBR.y, pBL.y));
        double minSY = Math.min(Math.min(pTL.y, pTR.y), Math.min(pBR.y, pBL.y));
        // The pedestal is skipped when fully off screen by more than 80px. Its pill and label are
        // skipped with it.
        if (maxSY < -80 || minSY > height + 80) return;

        double iso = projection.getIsoFactor();
        // Side faces are drawn only when the view has some tilt. The south face (bottom edge) and
        // the east face (right edge) join the top corners to the lower ones.
        if (iso > 0.02) {
            projection.worldToScreen(cx - half, cy - half, z2, width, height, bTL);
            projection.worldToScreen(cx + half, cy - half, z2, width, height, bTR);
            projection.worldToScreen(cx + half, cy + half, z2, width, height, bBR);
            projection.worldToScreen(cx - half, cy + half, z2, width, height, bBL);

            Color bodyC = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int) Math.round(135 * t));
            g.setColor(bodyC);
            fillQuad(g, pBL, pBR, bBR, bBL);
            fillQuad(g, pTR, pBR, bBR, bTR);
        }

        // The top face is drawn in three passes: a wide accent glow, then a translucent fill over
        // it, then a sharp accent border.
        setPoly(pTL, pTR, pBR, pBL);

        g.setStroke(strokeTierGlow);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(78 * t)));
        g.draw(poly);

        Color topFill = new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int) Math.round(125 * t));
        g.setColor(topFill);
        g.fill(poly);

        g.setStroke(strokeTileActive);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(235 * t)));
        g.draw(poly);

        // The root name pill is centered on the projected anchor point at base height and sized to
        // the text plus 14px wide and 6px tall.
        projection.worldToScreen(cx, cy, baseZ, width, height, pCenter);
        g.setFont(apexFont);
        FontMetrics fm = g.getFontMetrics();
        String name = pyramid.getRootTerritory().getName();
        int tw = fm.stringWidth(name);
        int pw = tw + 14;
        int ph = fm.getHeight() + 6;
        double px = pCenter.x - pw * 0.5;
        double py = pCenter.y - ph * 0.5;

        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(px, py, pw, ph, 8, 8);
        g.setColor(new Color(14, 19, 28, (int) Math.round(228 * t)));
        g.fill(pill);
        g.setStroke(new BasicStroke(1.1f));
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(215 * t)));
        g.draw(pill);
        g.setColor(new Color(242, 247, 255, (int) Math.round(245 * t)));
        g.drawString(name, (int) Math.round(pCenter.x - tw * 0.5), (int) Math.round(py + 3 + fm.getAscent()));
    }

    /**
     * Straight filaments from the parent folder (or the apex) on the floor below
     * to each cluster's center.
     */
    private void paintTierFilaments(Graphics2D g,
                                    GhostPyramid pyramid,
                                    GhostTier tier,
                                    double tierZ,
                                    double parentTileTopZ,
                                    GridProjection projection,
                                    int width,
                                    int height,
                                    double t,
                                    double fillScale,
                                    Color accentColor,
                                    Set<String> lineageIds,
                                    String effectiveFocus) {
        // Filaments are drawn before the slab and items, so the floor and tiles cover where they
        // meet.
        double cx = pyramid.getAnchorX();
        double cy = pyramid.getAnchorY();

        for (GhostCluster cluster : tier.getClusters()) {
            double fromX, fromY;
            // Clusters on level 2 and deeper start from their parent folder's center, scaled by
            // fillScale like the items themselves. A parent id that the pyramid cannot resolve
            // falls back to the apex center.
            if (tier.getLevel() <= 1) {
                // Level 1 hangs off the apex.
                fromX = cx;
                fromY = cy;
            } else {
                GhostItem parent = pyramid.findItemById(cluster.getParentId());
                if (parent == null) {
                    fromX = cx;
                    fromY = cy;
                } else {
                    fromX = cx + parent.centerRx() * fillScale;
                    fromY = cy + parent.centerRy() * fillScale;
                }
            }
            double toX = cx + cluster.centerRx() * fillScale;
            double toY = cy + cluster.centerRy() * fillScale;

            // The start point uses the previous floor's height and the end uses this floor's
            // height, so each filament spans exactly one floor gap.
            projection.worldToScreen(fromX, fromY, parentTileTopZ, width, height, pFrom);
            projection.worldToScreen(toX, toY, tierZ, width, height, pTo);

            // Uses the same lineage test as the cluster frame highlight in paint, so a glowing
            // filament always leads to a highlighted frame.
            boolean hotLine = !lineageIds.isEmpty()
                    && lineageIds.contains(cluster.getParentId())
                    && hasLineageDescendantOrMatch(cluster, lineageIds, effectiveFocus);
            // The filament takes the parent folder's role color when it has one, and otherwise the
            // root accent.
            Color fc = cluster.getParentRole() != null
                    ? cluster.getParentRole().getAccentColor()
                    : accentColor;

            line.setLine(pFrom.x, pFrom.y, pTo.x, pTo.y);
            // A hot filament is a wide faint glow under a bright 2px core. Other filaments get a
            // single faint 1px line.
            if (hotLine) {
                g.setStroke(strokeFilamentGlow);
                g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), (int) Math.round(72 * t)));
                g.draw(line);
                g.setStroke(strokeFilamentActive);
                g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), (int) Math.round(225 * t)));
                g.draw(line);
            } else {
                g.setStroke(strokeFilament);
                g.setColor(new Color(fc.getRed(), fc.getGreen(), fc.getBlue(), (int) Math.round(58 * t)));
                g.draw(line);
            }
        }
    }

    private void paintTierGlassSlab(Graphics2D g,
                                    GhostTier tier,
                                    double cx,
                                    double cy,
                                    double half,
                                    double tierZ,
                                    GridProjection projection,
                                    int width,
                                    int height,
                                    double t,
                                    Color baseColor,
                                    Color accentColor) {
        // The top face corners come from the caller through pTL..pBL. Only the bottom plane is
        // projected here.
        double x0 = cx - half;
        double y0 = cy - half;
        double x1 = cx + half;
        double y1 = cy + half;
        // The side walls drop to a bottom plane just under the floor.
        double zBottom = tierZ - 0.045;

        double iso = projection.getIsoFactor();
        if (iso > 0.02) {
            projection.worldToScreen(x0, y0, zBottom, width, height, bTL);
            projection.worldToScreen(x1, y0, zBottom, width, height, bTR);
            projection.worldToScreen(x1, y1, zBottom, width, height, bBR);
            projection.worldToScreen(x0, y1, zBottom, width, height, bBL);

            // The side walls are filled before setPoly below, because fillQuad leaves the path
            // holding the east wall.
            g.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), (int) Math.round(52 * t)));
            fillQuad(g, pBL, pBR, bBR, bBL);
            fillQuad(g, pTR, pBR, bBR, bTR);
        }

        setPoly(pTL, pTR, pBR, pBL);

        g.setStroke(strokeTierGlow);
        int glowA = (int) Math.round(32 * t);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), glowA));
        g.draw(poly);

        // The fill fades on deeper levels but bottoms out at a factor of 0.68. At t 1, level 1
        // gives 34, level 5 gives round(34 * 0.82) = 28, and level 9 and deeper give round(34 *
        // 0.68) = 23.
        int alpha = (int) Math.round(34 * Math.max(0.68, 1.0 - (tier.getLevel() - 1) * 0.045) * t);
        g.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), alpha));
        g.fill(poly);

        g.setStroke(strokeTierBorder);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(148 * t)));
        g.draw(poly);

        // Level tag with a folder/file count beside the floor's left edge.
        Point2D.Double edgeC = leftEdgeCenter(pTL, pTR, pBR, pBL);
        // Builds a tag such as "L3" followed by the volume summary, both sharing one baseline
        // inside a dark pill.
        String levelText = "L" + tier.getLevel();
        String volumeText = buildTierVolumeSummary(tier);

        g.setFont(tierTagFont);
        FontMetrics fmLevel = g.getFontMetrics();
        g.setFont(tierSubFont);
        FontMetrics fmVolume = g.getFontMetrics();

        int levelW = fmLevel.stringWidth(levelText);
        // The width allows 7px before the level text, a 7px gap, the volume text and 7px after it.
        // The trailing 14 covers the left pad and the right pad.
        int tagW = levelW + 7 + fmVolume.stringWidth(volumeText) + 14;
        int tagH = Math.max(fmLevel.getHeight(), fmVolume.getHeight()) + 6;
        // The tag normally sits 8px left of the floor's left edge. If that would start left of x
        // 66, it moves to 8px right of the edge instead, clear of the dim rail, which spans x 14
        // to 56.
        double tx = edgeC.x - tagW - 8;
        if (tx < 66) tx = Math.max(66, edgeC.x + 8);
        double ty = edgeC.y - tagH * 0.5;

        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(tx, ty, tagW, tagH, 8, 8);
        g.setColor(new Color(14, 19, 28, (int) Math.round(205 * t)));
        g.fill(pill);
        g.setStroke(new BasicStroke(0.95f));
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(135 * t)));
        g.draw(pill);

        // The baseline is centered using the level font's metrics, and the smaller volume text
        // reuses it.
        int baseline = (int) Math.round(ty + (tagH - fmLevel.getHeight()) * 0.5 + fmLevel.getAscent());

        g.setFont(tierTagFont);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(240 * t)));
        g.drawString(levelText, (int) Math.round(tx + 7), baseline);

        g.setFont(tierSubFont);
        g.setColor(new Color(188, 204, 226, (int) Math.round(215 * t)));
        g.drawString(volumeText, (int) Math.round(tx + 7 + levelW + 7), baseline);
    }

    private void paintClusterFrame(Graphics2D g,
                                   GhostCluster cluster,
                                   double cx,
                                   double cy,
                                   double tierZ,
                                   GridProjection projection,
                                   int width,
                                   int height,
                                   double t,
                                   double fillScale,
                                   boolean highlight) {
        // The cluster rectangle is offset from the anchor and scaled by fillScale, like every item
        // and filament endpoint.
        double x0 = cx + cluster.getRx() * fillScale;
        double y0 = cy + cluster.getRy() * fillScale;
        double x1 = cx + (cluster.getRx() + cluster.getWidth()) * fillScale;
        double y1 = cy + (cluster.getRy() + cluster.getHeight()) * fillScale;

        // Raised 0.01 above the floor so the frame is not hidden by the slab fill beneath it.
        projection.worldToScreen(x0, y0, tierZ + 0.01, width, height, pTL);
        projection.worldToScreen(x1, y0, tierZ + 0.01, width, height, pTR);
        projection.worldToScreen(x1, y1, tierZ + 0.01, width, height, pBR);
        projection.worldToScreen(x0, y1, tierZ + 0.01, width, height, pBL);

        Color accentColor = cluster.getParentRole().getAccentColor();
        Color baseColor = cluster.getParentRole().getBaseColor();

        setPoly(pTL, pTR, pBR, pBL);

        // Highlighted clusters use a denser fill (58 vs 26) and a brighter, thicker border (215 vs
        // 105) at full t.
        int fillAlpha = (int) Math.round((highlight ? 58 : 26) * t);
        g.setColor(new Color(baseColor.getRed(), baseColor.getGreen(), baseColor.getBlue(), fillAlpha));
        g.fill(poly);

        g.setStroke(highlight ? strokeClusterActive : strokeClusterBorder);
        int borderAlpha = (int) Math.round((highlight ? 215 : 105) * t);
        g.setColor(new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), borderAlpha));
        g.draw(poly);

        // sw is the projected length of the top edge. Labels are dropped for frames narrower than
        // 42px unless highlighted.
        double sw = Math.hypot(pTR.x - pTL.x, pTR.y - pTL.y);
        if (sw < 42 && !highlight) return;

        double iso = projection.getIsoFactor();
        // labelU blends from the rectangle's center in a flat view (iso 0) to a point near the
        // left edge in a tilted view, at most 0.45 or 30% of the width in. Example: x0 0, x1 2,
        // iso 0.5 gives 1 * 0.5 + 0.45 * 0.5 = 0.725.
        double labelU = (x0 + x1) * 0.5 * (1.0 - iso) + (x0 + Math.min(0.45, (x1 - x0) * 0.3)) * iso;
        double labelV = y0 + 0.16;
        projection.worldToScreen(labelU, labelV, tierZ + 0.04, width, height, pCenter);

        g.setFont(clusterFont);
        FontMetrics fm = g.getFontMetrics();
        // The label is clipped to 85% of the frame's screen width, but never to less than 44px.
        String label = clipText(cluster.getParentName(), fm, (int) Math.max(44, sw * 0.85));
        int pw = fm.stringWidth(label) + 10;
        int ph = fm.getHeight() + 2;
        double px = pCenter.x - pw * 0.5;
        // The pill is moved up by three quarters of its height, so it sits mostly above the anchor
        // point.
        double py = pCenter.y - ph * 0.75;

        RoundRectangle2D.Double labelPill = new RoundRectangle2D.Double(px, py, pw, ph, 6, 6);
        g.setColor(new Color(14, 19, 28, (int) Math.round((highlight ? 228 : 185) * t)));
        g.fill(labelPill);

        g.setColor(highlight
                ? new Color(242, 248, 255, (int) Math.round(245 * t))
                : new Color(accentColor.getRed(), accentColor.getGreen(), accentColor.getBlue(), (int) Math.round(215 * t)));
        g.drawString(label, (int) Math.round(px + 5), (int) Math.round(py + 1 + fm.getAscent()));
    }

    /**
     * The camZ parameter receives paint's fade value t. It scales every alpha and gates picking
     * (above 0.7) and the hop badge (above 0.35). The method overwrites pTL..pBL several times and
     * leaves them on the tile's top surface for the folder block and the badge.
     */
    private void paintGhostItem(Graphics2D g,
                                GhostItem item,
                                double cx,
                                double cy,
                                double tierZ,
                                GridProjection projection,
                                int width,
                                int height,
                                double scalePx,
                                double camZ,
                                double fillScale,
                                boolean focus,
                                boolean hover,
                                boolean lineage,
                                LiveActivityTracker.VisualCue liveCue,
                                int flowHop,
                                boolean polymorphic,
                                boolean recede) {

        double x0 = cx + item.getRx() * fillScale;
        double y0 = cy + item.getRy() * fillScale;
        double x1 = cx + (item.getRx() + item.getWidth()) * fillScale;
        double y1 = cy + (item.getRy() + item.getHeight()) * fillScale;

        // Folders use a fixed weight of 0.5, which matters only for sphere hit circles and file
        // tiles.
        double weight = item.isFile() ? fileWeightFor(item) : 0.5;
        // Lift priority: focus or hover 0.08, then on-trace 0.055, then lineage 0.03, otherwise 0.
        double hotLift = (focus || hover) ? 0.08 : (flowHop >= 0 ? 0.055 : (lineage ? 0.03 : 0.0));
        // A live cue's lift pulses with the beat and shrinks in flatter views. The larger of the
        // two lifts is used, so beat 1 at iso 1 gives 0.11 and beats the 0.08 of a focused item.
        double lift = liveCue != null ? 0.11 * liveCue.beat() * projection.getIsoFactor() : 0.0;
        lift = Math.max(hotLift, lift);
        double thickness = item.isFolder() ? 0.21 : (MIN_FILE_SLAB_Z + weight * (MAX_FILE_SLAB_Z - MIN_FILE_SLAB_Z));
        // The base rises by only 35% of the lift while the top rises by all of it. For a folder
        // with lift 0.08, that puts the base at tierZ + 0.028 and the surface at tierZ + 0.29.
        double tileBase = tierZ + lift * 0.35;
        double tileSurf = tierZ + thickness + lift;

        // Flow-trace plaque on the floor under the item, colored by hop.
        if (flowHop >= 0) {
            // The plaque extends 0.05 beyond the tile on every side and sits 0.006 above the
            // floor, so it shows as a colored rim around the tile. Its corners are overwritten
            // below.
            Color hopC = FlowPalette.colorForHop(flowHop, polymorphic);
            projection.worldToScreen(x0 - 0.05, y0 - 0.05, tierZ + 0.006, width, height, pTL);
            projection.worldToScreen(x1 + 0.05, y0 - 0.05, tierZ + 0.006, width, height, pTR);
            projection.worldToScreen(x1 + 0.05, y1 + 0.05, tierZ + 0.006, width, height, pBR);
            projection.worldToScreen(x0 - 0.05, y1 + 0.05, tierZ + 0.006, width, height, pBL);
            setPoly(pTL, pTR, pBR, pBL);
            g.setColor(FlowPalette.withAlpha(hopC, (int) Math.round(58.0 * camZ)));
            g.fill(poly);
            g.setStroke(new BasicStroke(1.6f));
            g.setColor(FlowPalette.withAlpha(hopC, (int) Math.round(215.0 * camZ)));
            g.draw(poly);
        }

        // Live effects are drawn at floor height before the tile, so the tile covers their center.
        if (liveCue != null) {
            shapeRenderer.paintLiveCellEffects(g, x0, y0, x1 - x0, y1 - y0, tierZ, projection,
                    width, height, camZ, liveCue);
        }

        // These surface corners are shared by the quad hit target, the folder block, the file tile
        // drawn through the renderer, and the badge's top-right anchor.
        projection.worldToScreen(x0, y0, tileSurf, width, height, pTL);
        projection.worldToScreen(x1, y0, tileSurf, width, height, pTR);
        projection.worldToScreen(x1, y1, tileSurf, width, height, pBR);
        projection.worldToScreen(x0, y1, tileSurf, width, height, pBL);

        // Items become pickable once the ghost is mostly faded in; sphere files
        // also get screen circles for tight picking on the curved surface.
        if (camZ > 0.7) {
            // The circle helper fills a three-element array that is read here as center x, center
            // y and radius. The radius is padded by 2.5px and never falls below 6.5px.
            if (item.isFile() && item.getFileKind().getShape() == TileShape.SPHERE) {
                double[] screenScratch = new double[3];
                shapeRenderer.computeSphereScreenCircle(x0, y0, x1, y1, tierZ + thickness,
                        weight, projection, width, height, screenScratch);
                double hitR = Math.max(6.5, screenScratch[2] + 2.5);
                double liftedCX = screenScratch[0], liftedCY = screenScratch[1];
                // Pick center on the lifted orb (where the user actually sees it).
                if (lift > 0.0001) {
                    // The lifted orb gets a second center, and HitTarget accepts a point inside
                    // either circle with the same radius, so both the resting and the raised
                    // position can be picked.
                    double[] liftedScratch = new double[3];
                    shapeRenderer.computeSphereScreenCircle(x0, y0, x1, y1, tileSurf,
                            weight, projection, width, height, liftedScratch);
                    liftedCX = liftedScratch[0]; liftedCY = liftedScratch[1];
                }
                hitTargets.add(new HitTarget(item,
                        new double[]{pTL.x, pTR.x, pBR.x, pBL.x},
                        new double[]{pTL.y, pTR.y, pBR.y, pBL.y},
                        true, screenScratch[0], screenScratch[1], liftedCX, liftedCY, hitR));
            } else {
                // Non-sphere items are picked by their projected top face alone, and the unused
                // circle fields are left at zero.
                hitTargets.add(new HitTarget(item,
                        new double[]{pTL.x, pTR.x, pBR.x, pBL.x},
                        new double[]{pTL.y, pTR.y, pBR.y, pBL.y},
                        false, 0, 0, 0, 0, 0));
            }
        }

        // tilePx is the projected size of the item's shorter side. The folder block uses it to
        // decide on walls (at least 7px), the tab (at least 12px) and the label (at least 14px).
        double tilePx = Math.min(item.getWidth(), item.getHeight()) * scalePx;

        if (item.isFolder()) {
            // A receding folder is drawn at 42% of the fade value, which dims its shadow, walls,
            // roof and label together.
            paintGhostFolderBlock(g, item, cx, cy, x0, y0, x1, y1, tileBase, tileSurf, projection, width, height, tilePx,
                    recede ? camZ * 0.42 : camZ, fillScale, focus, hover, lineage, liveCue);
        } else {
            // File tile drawn by the shared shape renderer.
            double tileAlpha = recede ? 0.30
                    : (focus || hover || flowHop >= 0) ? 0.98 : (lineage ? 0.92 : 0.84);
            // The alpha passed to the renderer is 0.30 when receding. Otherwise it is 0.98 for
            // focus, hover or on-trace items, 0.92 for lineage items and 0.84 for the rest, times
            // the fade.
            shapeRenderer.paintWorldTile(g, item.getFileKind(), x0, y0, x1, y1,
                    tierZ, tileBase, tileSurf, projection, width, height, tilePx,
                    tileAlpha * camZ, focus || hover, lineage, true, 0, weight, liveCue);
        }

        // Hop number badge at the tile's top-right corner.
        if (flowHop >= 0 && camZ > 0.35) {
            // The badge is centered near pTR and overhangs the corner by 45% of its width and 65%
            // of its height. Hop 0 is filled with its hop color and uses dark text, and later hops
            // use a dark fill with light text.
            Color hopC = FlowPalette.colorForHop(flowHop, polymorphic);
            String label = String.valueOf(flowHop);
            g.setFont(tierTagFont);
            FontMetrics fmHop = g.getFontMetrics();
            // The badge is at least 16px wide, so single digits sit in a near-round pill, and it
            // widens with longer numbers.
            int bw = Math.max(16, fmHop.stringWidth(label) + 8);
            int bh = 15;
            double bx2 = pTR.x - bw * 0.45;
            double by2 = pTR.y - bh * 0.65;
            RoundRectangle2D.Double hopPill = new RoundRectangle2D.Double(bx2, by2, bw, bh, 7, 7);
            g.setColor(flowHop == 0 ? FlowPalette.withAlpha(hopC, (int) Math.round(240.0 * camZ))
                                    : new Color(16, 20, 29, (int) Math.round(235.0 * camZ)));
            g.fill(hopPill);
            g.setStroke(new BasicStroke(1.2f));
            g.setColor(FlowPalette.withAlpha(hopC, (int) Math.round(240.0 * camZ)));
            g.draw(hopPill);
            g.setColor(flowHop == 0 ? new Color(20, 16, 8) : FlowPalette.TEXT_PRIMARY);
            g.drawString(label, (int) Math.round(bx2 + (bw - fmHop.stringWidth(label)) * 0.5),
                    (int) Math.round(by2 + (bh - fmHop.getHeight()) * 0.5 + fmHop.getAscent()));
        }

    }

    /** Visual weight of a file from its size and kind; 0.5 when unknown. */
    private static double fileWeightFor(GhostItem item) {
        if (item == null || !item.isFile() || item.getFileTile() == null
                || item.getFileTile().getNode() == null) return 0.5;
        return TileShapeRenderer.computeVisualWeight(
                item.getFileTile().getNode().getSizeBytes(), item.getFileKind());
    }

    /**
     * Expects pTL..pBL to hold the roof corners set by paintGhostItem, and overwrites bTL..bBL.
     * The camZ parameter is the alpha factor passed in by paintGhostItem, already reduced for
     * receding folders.
     */
    private void paintGhostFolderBlock(Graphics2D g,
                                       GhostItem item,
                                       double clusterCX,
                                       double clusterCY,
                                       double sx0, double sy0,
                                       double sx1, double sy1,
                                       double tileBase,
                                       double tileSurf,
                                       GridProjection projection,
                                       int width,
                                       int height,
                                       double tilePx,
                                       double camZ,
                                       double fillScale,
                                       boolean focus,
                                       boolean hover,
                                       boolean lineage,
                                       LiveActivityTracker.VisualCue liveCue) {
        // Shadowed base plus the two visible side walls, from base to surface.
        double aliveness = !focus && !hover ? (lineage ? 0.94 : 0.88) : 1.0;
        // The shadow base and walls need a tilted view and a block at least 7px on its shorter
        // side. Otherwise only the roof is drawn.
        double ifac = projection.getIsoFactor();
        if (ifac > 0.02 && tilePx >= 7) {
            projection.worldToScreen(sx0, sy0, tileBase, width, height, bTL);
            projection.worldToScreen(sx1, sy0, tileBase, width, height, bTR);
            projection.worldToScreen(sx1, sy1, tileBase, width, height, bBR);
            projection.worldToScreen(sx0, sy1, tileBase, width, height, bBL);
            g.setColor(new Color(4, 7, 12, (int) Math.round(92 * camZ)));
            fillQuad(g, bTL, bTR, bBR, bBL);
            int wa = (int) Math.round(232 * aliveness * camZ);
            g.setColor(withAlpha(FOLDER_WALL_LIGHT, wa));
            // The shadow quad on the base plane is drawn first, so the walls and roof cover all
            // but its exposed edges.
            fillQuad(g, pBL, pBR, bBR, bBL); // south
            g.setColor(withAlpha(FOLDER_WALL_DARK, wa));
            fillQuad(g, pTR, pBR, bBR, bTR); // east
        }

        // The path is reset to the roof, because the wall fills left it holding the east wall.
        setPoly(pTL, pTR, pBR, pBL);

        if (liveCue != null) {
            // The glow strength mixes beat and ember and is capped at 1. Beat 0.5 with ember 0.5
            // gives 0.475 + 0.26 = 0.735, so the alpha is round(155 * 0.735) = 114 at full fade.
            double intensity = Math.min(1.0, 0.95 * liveCue.beat() + 0.52 * liveCue.ember());
            g.setStroke(strokeTierGlow);
            g.setColor(withAlpha(liveCue.accentColor(), (int) Math.round(155 * intensity * camZ)));
            g.draw(poly);
        } else if (focus || hover || lineage) {
            g.setStroke(strokeTierGlow);
            int glowA = (int) Math.round((focus || hover ? 105 : 58) * camZ);
            g.setColor(withAlpha(FOLDER_BORDER, glowA));
            g.draw(poly);
        }

        Color topColor = focus || hover ? FOLDER_TOP_HOVER : FOLDER_TOP_FILL;
        if (liveCue != null) {
            // The roof blends toward the cue's core color by at most 42%. Beat 1 with ember 1
            // gives 0.43, which is capped at 0.42.
            double intensity = Math.min(0.42, 0.35 * liveCue.beat() + 0.08 * liveCue.ember());
            Color core = liveCue.coreColor();
            topColor = new Color(
                    (int) Math.round(topColor.getRed() + (core.getRed() - topColor.getRed()) * intensity),
                    (int) Math.round(topColor.getGreen() + (core.getGreen() - topColor.getGreen()) * intensity),
                    (int) Math.round(topColor.getBlue() + (core.getBlue() - topColor.getBlue()) * intensity));
        }
        g.setColor(withAlpha(topColor, (int) Math.round(234 * aliveness * camZ)));
        g.fill(poly);

        // Folder tab in the top-left corner of the roof.
        if (tilePx >= 12) {
            // The tab covers the roof from the top-left corner to 46% across and 16% down. It
            // borrows bTR..bBL, which the walls no longer need, and the path is restored to the
            // roof afterwards for the border.
            double ix0 = sx0 + (sx1 - sx0) * 0.46;
            double iy0 = sy0 + (sy1 - sy0) * 0.16;
            projection.worldToScreen(ix0, sy0, tileSurf, width, height, bTR);
            projection.worldToScreen(ix0, iy0, tileSurf, width, height, bBR);
            projection.worldToScreen(sx0, iy0, tileSurf, width, height, bBL);
            g.setColor(withAlpha(FOLDER_BORDER, (int) Math.round(165 * aliveness * camZ)));
            fillQuad(g, pTL, bTR, bBR, bBL);
            setPoly(pTL, pTR, pBR, pBL);
        }

        // A cue counts as lit only above small beat (0.05) or ember (0.08) thresholds, so a fading
        // cue falls back to the plain border.
        boolean liveLit = liveCue != null && (liveCue.beat() > 0.05 || liveCue.ember() > 0.08);
        g.setStroke(focus || hover || lineage || liveLit ? strokeTileActive : strokeFolderBorder);
        if (focus || hover) {
            g.setColor(new Color(255, 248, 224, (int) Math.round(252 * camZ)));
        } else if (liveLit) {
            // A lit border's alpha runs from 155 to 250 as i2 goes from 0 to 1.
            double i2 = Math.min(1.0, 0.95 * liveCue.beat() + 0.72 * liveCue.ember());
            g.setColor(withAlpha(liveCue.accentColor(),
                    (int) Math.round((155 + 95 * i2) * camZ)));
        } else {
            g.setColor(withAlpha(FOLDER_BORDER, (int) Math.round((lineage ? 245 : 215) * camZ)));
        }
        g.draw(poly);

        // The label is placed at the folder's center on the roof plane, using the same
        // center-and-fillScale math as its filament endpoint.
        if (tilePx >= 14) {
            double fcx = clusterCX + item.centerRx() * fillScale;
            double fcy = clusterCY + item.centerRy() * fillScale;
            projection.worldToScreen(fcx, fcy, tileSurf, width, height, pCenter);
            g.setFont(folderTileFont);
            FontMetrics fm = g.getFontMetrics();
            // Clipped to 1.2 times the tile size, but never to less than 28px.
            String label = clipText(item.getName(), fm, (int) Math.max(28, tilePx * 1.2));
            int tw = fm.stringWidth(label);
            int tx = (int) Math.round(pCenter.x - tw * 0.5);
            // Shifting by half of ascent minus descent centers the glyphs vertically on the
            // projected point.
            int ty = (int) Math.round(pCenter.y + (fm.getAscent() - fm.getDescent()) * 0.5);
            g.setColor(new Color(28, 18, 4, (int) Math.round(185 * camZ)));
            // The label is drawn twice: a dark copy offset 1px down and right acts as a shadow
            // behind the light text.
            g.drawString(label, tx + 1, ty + 1);
            g.setColor(new Color(252, 250, 244, (int) Math.round(250 * camZ)));
            g.drawString(label, tx, ty);
        }

    }

    /**
     * The tierZ parameter receives the item's own lifted height, and hover selects the denser
     * styling (paint passes true for the focused item). The pill hangs just below the item's far
     * edge at its center x.
     */
    private void paintForegroundItemPill(Graphics2D g,
                                         GhostItem item,
                                         double cx,
                                         double cy,
                                         double tierZ,
                                         GridProjection projection,
                                         int width,
                                         int height,
                                         double t,
                                         double fillScale,
                                         boolean hover) {
        double wx = cx + item.centerRx() * fillScale;
        double wy = cy + (item.getRy() + item.getHeight()) * fillScale;
        // The height matches paintGhostItem's slab thickness without any lift, plus 0.08 of
        // clearance.
        double h = item.isFolder() ? 0.21 : (MIN_FILE_SLAB_Z + (MAX_FILE_SLAB_Z - MIN_FILE_SLAB_Z) * fileWeightFor(item));
        double wz = tierZ + h + 0.08;
        projection.worldToScreen(wx, wy, wz, width, height, pCenter);

        g.setFont(fileLabelFont);
        FontMetrics fm = g.getFontMetrics();
        String label = item.getName();
        int tw = fm.stringWidth(label);
        int pw = tw + 12;
        int ph = fm.getHeight() + 4;
        double px = pCenter.x - pw * 0.5;
        double py = pCenter.y + 4;
        // Keeps the pill 8px from the side and bottom edges and no higher than y 56, below the HUD
        // bar that spans y 14 to 52.
        px = clamp(px, 8, width - pw - 8);
        py = clamp(py, 56, height - ph - 8);

        // The outline color comes from the territory role for folders and from the file kind's
        // border color for files.
        Color enc = item.isFolder() ? item.getTerritoryRole().getAccentColor() : item.getFileKind().getBorderColor();
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(px, py, pw, ph, 7, 7);
        g.setColor(new Color(14, 19, 28, (int) Math.round((hover ? 236 : 210) * t)));
        g.fill(pill);
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(withAlpha(enc, (int) Math.round((hover ? 220 : 155) * t)));
        g.draw(pill);
        g.setColor(new Color(240, 246, 255, (int) Math.round(245 * t)));
        g.drawString(label, (int) Math.round(px + 6), (int) Math.round(py + 2 + fm.getAscent()));
    }

    // ---------- Chrome ----------

    private void paintGhostHudBar(Graphics2D g,
                                  GhostPyramid pyramid,
                                  int width,
                                  double t,
                                  double camZ,
                                  Color accentColor,
                                  boolean hover) {
        // Builds meta text such as "3 levels · 2 folders · 5 files". The folder part is omitted at
        // zero folders, and a floor readout from this paint's visible range is added when camZ is
        // above 0.05.
        String rootName = pyramid.getRootTerritory().getName();
        StringBuilder meta = new StringBuilder();
        meta.append(pyramid.getMaxDepth()).append(pyramid.getMaxDepth() == 1 ? " level" : " levels");
        if (pyramid.getTotalFolders() > 0) {
            meta.append(" \u00b7 ").append(pyramid.getTotalFolders())
                .append(pyramid.getTotalFolders() == 1 ? " folder" : " folders");
        }
        meta.append(" \u00b7 ").append(pyramid.getTotalFiles())
            .append(pyramid.getTotalFiles() == 1 ? " file" : " files");
        if (camZ > 0.05) {
            meta.append("  |  Floors L").append(lastMinVisibleLevel).append("\u2013L").append(lastMaxVisibleLevel)
                .append(" / ").append(pyramid.getMaxDepth())
                .append("  \u00b7  Wheel to climb");
        }
        String metaStr = meta.toString();
        String btnText = "Ghost Off  \u00d7";

        g.setFont(hudTitleFont);
        FontMetrics fmTitle = g.getFontMetrics();
        g.setFont(hudMetaFont);
        FontMetrics fmMeta = g.getFontMetrics();
        g.setFont(hudBtnFont);
        FontMetrics fmBtn = g.getFontMetrics();

        int iconW = 18;
        int titleW = fmTitle.stringWidth(rootName);
        int metaW = fmMeta.stringWidth(metaStr);
        int btnW = fmBtn.stringWidth(btnText) + 20;
        int btnH = 26;
        int pad = 14;
        int barH = 38;
        // The full bar width is the sum of padding, icon, title, meta text and button, with fixed
        // gaps between them.
        int barW = pad + iconW + 8 + titleW + 12 + metaW + 16 + btnW + 8;
        // If the full bar would not fit within 12px margins, compact meta such as "3L · 5f" is
        // used instead, and the width is capped at width - 24.
        if (barW > width - 24) {
            metaStr = pyramid.getMaxDepth() + "L \u00b7 " + pyramid.getTotalFiles() + "f" + (camZ > 0.05 ? " \u00b7 Wheel: climb" : "");
            metaW = fmMeta.stringWidth(metaStr);
            barW = Math.min(width - 24, pad + iconW + 8 + titleW + 10 + metaW + 14 + btnW + 8);
        }
        // The bar is centered horizontally, but never starts left of x 12.
        double barX = Math.max(12, (width - barW) * 0.5);
        double barY = 14;

        // The hit bounds cover the bar itself and not its shadow, which is drawn 2px right and 4px
        // down.
        hudBarBounds.setRect(barX, barY, barW, barH);
        RoundRectangle2D.Double bar = new RoundRectangle2D.Double(barX + 2, barY + 4, barW, barH, 19, 19);
        g.setColor(new Color(4, 7, 12, (int) Math.round(130 * t)));
        g.fill(bar);

        RoundRectangle2D.Double barCap = new RoundRectangle2D.Double(barX, barY, barW, barH, 19, 19);
        g.setColor(new Color(18, 24, 35, (int) Math.round(238 * t)));
        g.fill(barCap);
        g.setStroke(new BasicStroke(1.15f));
        g.setColor(withAlpha(accentColor, (int) Math.round(175 * t)));
        g.draw(barCap);

        // Aspect glyph: small 3-line stack icon in accent.
        double ix = barX + pad + iconW * 0.5;
        // Three centered lines, 13px, 8px and 3.2px wide, drawn 4.5px apart.
        double iy = barY + barH * 0.5;
        g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(withAlpha(accentColor, (int) Math.round(240 * t)));
        g.drawLine((int) Math.round(ix - 6.5), (int) Math.round(iy - 4.5), (int) Math.round(ix + 6.5), (int) Math.round(iy - 4.5));
        g.drawLine((int) Math.round(ix - 4.0), (int) Math.round(iy),       (int) Math.round(ix + 4.0), (int) Math.round(iy));
        g.drawLine((int) Math.round(ix - 1.6), (int) Math.round(iy + 4.5), (int) Math.round(ix + 1.6), (int) Math.round(iy + 4.5));

        double textX = barX + pad + iconW + 8;
        int baseline = (int) Math.round(barY + (barH - fmTitle.getHeight()) * 0.5 + fmTitle.getAscent());
        g.setFont(hudTitleFont);
        g.setColor(new Color(242, 247, 255, (int) Math.round(248 * t)));
        g.drawString(rootName, (int) Math.round(textX), baseline);

        double metaX = textX + titleW + 12;
        int metaBaseline = (int) Math.round(barY + (barH - fmMeta.getHeight()) * 0.5 + fmMeta.getAscent());
        g.setFont(hudMetaFont);
        g.setColor(new Color(172, 188, 212, (int) Math.round(225 * t)));
        g.drawString(metaStr, (int) Math.round(metaX), metaBaseline);

        // The button is right-aligned 8px inside the bar and centered vertically. Setting
        // ghostOffVisible makes both the button and the bar hit-testable.
        double btnX = barX + barW - 8 - btnW;
        double btnY = barY + (barH - btnH) * 0.5;
        ghostOffButtonBounds.setRect(btnX, btnY, btnW, btnH);
        ghostOffVisible = true;

        RoundRectangle2D.Double btn = new RoundRectangle2D.Double(btnX, btnY, btnW, btnH, 13, 13);
        g.setColor(hover ? new Color(196, 74, 84, (int) Math.round(225 * t)) : new Color(56, 70, 94, (int) Math.round(190 * t)));
        g.fill(btn);
        g.setStroke(new BasicStroke(1.1f));
        g.setColor(hover ? new Color(248, 152, 160, (int) Math.round(245 * t)) : new Color(118, 144, 182, (int) Math.round(180 * t)));
        g.draw(btn);

        g.setFont(hudBtnFont);
        g.setColor(new Color(244, 248, 255, (int) Math.round(248 * t)));
        g.drawString(btnText, (int) Math.round(btnX + (btnW - fmBtn.stringWidth(btnText)) * 0.5),
                     (int) Math.round(btnY + (btnH - fmBtn.getHeight()) * 0.5 + fmBtn.getAscent()));
    }

    private void paintAltitudeRail(Graphics2D g,
                                   GhostPyramid pyramid,
                                   double camZ,
                                   double maxCamZ,
                                   int width,
                                   int height,
                                   double t,
                                   Color accentColor,
                                   boolean hover) {
        // The altitude rail sits on the right edge with a height of 54% of the view, clamped to
        // 170–400. At height 600 that gives railH 324 and railY max(66, 138 + 14) = 152.
        double railW = 42;
        double railH = clamp(height * 0.54, 170, 400);
        double railX = width - railW - 14;
        double railY = Math.max(66, (height - railH) * 0.5 + 14);

        // The outer bounds add a 4px margin for hovering. The track is inset 8px on each side and
        // 26px at the top and bottom, leaving room for the level labels, and camZForRailY maps
        // along it.
        railOuterBounds.setRect(railX - 4, railY - 4, railW + 8, railH + 8);
        railTrackBounds.setRect(railX + 8, railY + 26, railW - 16, railH - 52);
        railVisible = true;

        RoundRectangle2D.Double capsule = new RoundRectangle2D.Double(railX, railY, railW, railH, 14, 14);
        g.setColor(new Color(16, 22, 32, (int) Math.round((hover ? 236 : 206) * t)));
        g.fill(capsule);
        g.setStroke(new BasicStroke(hover ? 1.25f : 1.0f));
        g.setColor(withAlpha(accentColor, (int) Math.round((hover ? 210 : 125) * t)));
        g.draw(capsule);

        g.setFont(railFont);
        FontMetrics fm = g.getFontMetrics();
        // The top label names the deepest level and the bottom is L0. Each label is lit in accent
        // unless the knob is pinned at its end (within 2%).
        String labelTop = "L" + pyramid.getMaxDepth();
        String labelBottom = "L0";
        double altitudePct = maxCamZ > 0.0001 ? clamp(camZ / maxCamZ, 0.0, 1.0) : 0.0;

        g.setColor(altitudePct < 0.98 ? withAlpha(accentColor, (int) Math.round(230 * t)) : new Color(138, 154, 178, (int) Math.round(160 * t)));
        g.drawString(labelTop, (int) Math.round(railX + (railW - fm.stringWidth(labelTop)) * 0.5), (int) Math.round(railY + 16));
        g.setColor(altitudePct > 0.02 ? withAlpha(accentColor, (int) Math.round(230 * t)) : new Color(138, 154, 178, (int) Math.round(160 * t)));
        g.drawString(labelBottom, (int) Math.round(railX + (railW - fm.stringWidth(labelBottom)) * 0.5), (int) Math.round(railY + railH - 9));

        // Track spine
        double trackX = railX + railW * 0.5;
        // The rail's camZ parameter receives the projection's current height and maxCamZ receives
        // paint's camZ. Their ratio places the knob.
        double trackTop = railTrackBounds.y;
        double trackBottom = railTrackBounds.y + railTrackBounds.height;
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(62, 76, 100, (int) Math.round(165 * t)));
        g.drawLine((int) Math.round(trackX), (int) Math.round(trackTop), (int) Math.round(trackX), (int) Math.round(trackBottom));

        int maxLevel = pyramid.getMaxDepth();
        // With more than 20 levels, only every second tick is drawn to avoid crowding. The top
        // level is then skipped when maxDepth is odd.
        int stepLevels = maxLevel > 20 ? 2 : 1;
        g.setStroke(new BasicStroke(1.0f));
        for (int level = 0; level <= maxLevel; level += stepLevels) {
            // Level 0 sits at the track bottom and maxDepth at the top. Ticks inside the last
            // visible range are wider (6px half-width) and drawn in accent.
            double norm = maxLevel > 0 ? (double) level / maxLevel : 0;
            double tickY = trackBottom - norm * railTrackBounds.height;
            boolean inRange = level >= lastMinVisibleLevel && level <= lastMaxVisibleLevel;
            g.setColor(inRange
                    ? withAlpha(accentColor, (int) Math.round(220 * t))
                    : new Color(102, 118, 144, (int) Math.round(135 * t)));
            int tickW = inRange ? 6 : 4;
            g.drawLine((int) Math.round(trackX - tickW), (int) Math.round(tickY), (int) Math.round(trackX + tickW), (int) Math.round(tickY));
        }

        // Altitude knob
        double knobCenterY = trackBottom - altitudePct * railTrackBounds.height;
        // The knob is 16% of the track, clamped to 18–34px, and its y is clamped so it never
        // leaves the track at either end.
        double knobH = clamp(railTrackBounds.height * 0.16, 18, 34);
        double knobW = 24;
        double knobY = clamp(knobCenterY - knobH * 0.5, trackTop, trackBottom - knobH);
        RoundRectangle2D.Double knob = new RoundRectangle2D.Double(trackX - knobW * 0.5, knobY, knobW, knobH, 8, 8);
        g.setColor(withAlpha(accentColor, (int) Math.round((hover ? 215 : 175) * t)));
        g.fill(knob);
        g.setColor(new Color(244, 248, 255, (int) Math.round(235 * t)));
        g.setStroke(new BasicStroke(1.0f));
        g.draw(knob);
    }

    /**
     * Background visibility rail on the left edge, labeled BG. The knob sits at
     * the current visibility: the top of the track is fully visible, the bottom
     * (0%) is labeled SOLO.
     */
    private void paintDimRail(Graphics2D g,
                              double bgDim,
                              int height,
                              double t,
                              Color accentColor,
                              boolean hover) {
        // The dim rail mirrors the altitude rail on the left edge, at 34% of the view's height
        // clamped to 154–224, with the same 4px outer margin and 26px label insets.
        double railW = 42;
        double railH = clamp(height * 0.34, 154, 224);
        double railX = 14;
        double railY = Math.max(66, (height - railH) * 0.5 + 14);

        dimRailOuterBounds.setRect(railX - 4, railY - 4, railW + 8, railH + 8);
        dimRailTrackBounds.setRect(railX + 8, railY + 26, railW - 16, railH - 52);
        dimRailVisible = true;

        RoundRectangle2D.Double capsule = new RoundRectangle2D.Double(railX, railY, railW, railH, 14, 14);
        g.setColor(new Color(16, 22, 32, (int) Math.round((hover ? 236 : 206) * t)));
        g.fill(capsule);
        g.setStroke(new BasicStroke(hover ? 1.25f : 1.0f));
        g.setColor(withAlpha(accentColor, (int) Math.round((hover ? 210 : 125) * t)));
        g.draw(capsule);

        g.setFont(railFont);
        FontMetrics fm = g.getFontMetrics();
        String labelTop = "BG";
        // At 0%, the bottom label reads SOLO and is drawn in the folder border color. Otherwise it
        // shows the percentage.
        int pctInt = (int) Math.round(bgDim * 100.0);
        String labelBottom = pctInt <= 0 ? "SOLO" : pctInt + "%";
        g.setColor(bgDim > 0.02 ? withAlpha(accentColor, (int) Math.round(230 * t)) : new Color(138, 154, 178, (int) Math.round(170 * t)));
        g.drawString(labelTop, (int) Math.round(railX + (railW - fm.stringWidth(labelTop)) * 0.5), (int) Math.round(railY + 16));
        // SOLO is shown in the folder border color.
        g.setColor(pctInt <= 0 ? withAlpha(FOLDER_BORDER, (int) Math.round(235 * t)) : new Color(184, 200, 222, (int) Math.round(215 * t)));
        // The top label is lit in accent only while the background is at least 2% visible.
        g.drawString(labelBottom, (int) Math.round(railX + (railW - fm.stringWidth(labelBottom)) * 0.5), (int) Math.round(railY + railH - 9));

        double trackX = railX + railW * 0.5;
        double trackTop = dimRailTrackBounds.y;
        double trackBottom = dimRailTrackBounds.y + dimRailTrackBounds.height;
        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(62, 76, 100, (int) Math.round(165 * t)));
        g.drawLine((int) Math.round(trackX), (int) Math.round(trackTop), (int) Math.round(trackX), (int) Math.round(trackBottom));

        // Quarter ticks along the track.
        g.setStroke(new BasicStroke(1.0f));
        // Five fixed ticks mark 0%, 25%, 50%, 75% and 100% of the track.
        for (int q = 0; q <= 4; q++) {
            double norm = q * 0.25;
            double tickY = trackBottom - norm * dimRailTrackBounds.height;
            g.setColor(new Color(102, 118, 144, (int) Math.round(145 * t)));
            int tickW = 5;
            g.drawLine((int) Math.round(trackX - tickW), (int) Math.round(tickY), (int) Math.round(trackX + tickW), (int) Math.round(tickY));
        }

        // Filled track from the bottom up to the knob.
        double knobCenterY = trackBottom - bgDim * dimRailTrackBounds.height;
        // The filled segment runs from the bottom up to the knob's center and is skipped at 1% or
        // less, where it would be only a dot.
        if (bgDim > 0.01) {
            g.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(withAlpha(accentColor, (int) Math.round(205 * t)));
            g.drawLine((int) Math.round(trackX), (int) Math.round(knobCenterY), (int) Math.round(trackX), (int) Math.round(trackBottom));
        }

        double knobH = 18;
        double knobW = 24;
        // The knob is clamped inside the track, so at 0% it rests with its bottom on the track end
        // rather than centered on it.
        double knobY = clamp(knobCenterY - knobH * 0.5, trackTop, trackBottom - knobH);
        RoundRectangle2D.Double knob = new RoundRectangle2D.Double(trackX - knobW * 0.5, knobY, knobW, knobH, 8, 8);
        g.setColor(withAlpha(pctInt <= 0 ? FOLDER_BORDER : accentColor, (int) Math.round((hover ? 225 : 185) * t)));
        g.fill(knob);
        g.setColor(new Color(244, 248, 255, (int) Math.round(235 * t)));
        g.setStroke(new BasicStroke(1.0f));
        g.draw(knob);
    }

    // ---------- Helpers ----------

    private static boolean hasLineageDescendantOrMatch(GhostCluster cluster, Set<String> lineageIds, String focusId) {
        // True when the cluster's parent is the focus itself or any item directly in the cluster
        // is in the lineage. Only direct items are checked, not deeper levels.
        if (focusId != null && focusId.equals(cluster.getParentId())) return true;
        for (GhostItem item : cluster.getItems()) {
            if (lineageIds.contains(item.getId())) return true;
        }
        return false;
    }

    /**
     * Examples: 1 folder and 3 files give "1 dir · 3 files", 2 folders and 0 files give "2
     * folders", and an empty tier gives "0 files".
     */
    private static String buildTierVolumeSummary(GhostTier tier) {
        int folderCount = tier.getFolderCount();
        int fileCount = tier.getFileCount();
        if (folderCount > 0 && fileCount > 0) {
            return folderCount + (folderCount == 1 ? " dir \u00b7 " : " dirs \u00b7 ")
                    + fileCount + (fileCount == 1 ? " file" : " files");
        }
        if (folderCount > 0) {
            return folderCount + (folderCount == 1 ? " folder" : " folders");
        }
        return fileCount + (fileCount == 1 ? " file" : " files");
    }

    /**
     * When the left edge (tl to bl) is nearly vertical (under 4px apart in x), returns its
     * midpoint. Otherwise returns whichever corner has the smallest x, keeping the earliest of tl,
     * tr, br, bl on ties. The returned point may be one of the shared scratch points.
     */
    private static Point2D.Double leftEdgeCenter(Point2D.Double tl,
                                                 Point2D.Double tr,
                                                 Point2D.Double br,
                                                 Point2D.Double bl) {
        if (Math.abs(tl.x - bl.x) < 4.0) {
            return new Point2D.Double((tl.x + bl.x) * 0.5, (tl.y + bl.y) * 0.5);
        }
        Point2D.Double best = tl;
        if (tr.x < best.x) best = tr;
        if (br.x < best.x) best = br;
        if (bl.x < best.x) best = bl;
        return best;
    }

    /**
     * Rebuilds the shared path as a closed quad in the given order. Every draw of poly reflects
     * the most recent setPoly.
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
     * Leaves poly holding this quad, so a caller wanting the previous outline must call setPoly
     * again.
     */
    private void fillQuad(Graphics2D g, Point2D.Double p0, Point2D.Double p1, Point2D.Double p2, Point2D.Double p3) {
        setPoly(p0, p1, p2, p3);
        g.fill(poly);
    }

    /**
     * Clamps alpha to 0–255, so scaled values such as 155 + 95 * i2 can never make the Color
     * constructor throw.
     */
    private static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * null becomes "" and text that fits is returned unchanged. Otherwise characters are dropped
     * from the end until the prefix fits maxW minus the ellipsis width, with a target of at least
     * 8px, and at least one character is always kept before the ellipsis.
     */
    private static String clipText(String text, FontMetrics fm, int maxW) {
        if (text == null || fm.stringWidth(text) <= maxW) return text == null ? "" : text;
        String ellipsis = "\u2026";
        int target = Math.max(8, maxW - fm.stringWidth(ellipsis));
        int len = text.length();
        while (len > 1 && fm.stringWidth(text.substring(0, len)) > target) len--;
        return text.substring(0, len) + ellipsis;
    }

    /**
     * Plain linear interpolation. t 0 gives a, t 1 gives b, and values outside 0–1 extrapolate.
     */
    private static double Lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Assumes lo <= hi. If lo exceeds hi, lo wins, which keeps a knob or pill at its lower bound.
     */
    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /** Per-item screen-space hit shape. Sphere items carry a circle override. */
    private record HitTarget(GhostItem item, double[] qx, double[] qy,
                             boolean sphere, double scx, double scy,
                             double lcx, double lcy, double sr) {
        /**
         * A sphere is hit inside either the resting or the lifted circle. A quad is hit when the
         * point is on the same side of all four edges, which works for either winding, with ±0.5
         * of slack. A point within 7px of the corner average also counts, so a tiny or collapsed
         * quad stays pickable.
         */
        boolean contains(double mx, double my) {
            if (sphere) {
                double dx = mx - scx, dy = my - scy;
                if (dx * dx + dy * dy <= sr * sr) return true;
                double dx2 = mx - lcx, dy2 = my - lcy;
                return dx2 * dx2 + dy2 * dy2 <= sr * sr;
            }
            boolean allPos = true, allNeg = true;
            double cx = 0, cy = 0;
            for (int i = 0; i < 4; i++) {
                // (i + 1) & 3 wraps index 3 back to 0, closing the quad.
                int i2 = (i + 1) & 3;
                // The 2D cross product of the edge vector with the vector to the mouse. Its sign
                // tells which side of the edge the point lies on.
                double cross = (qx[i2] - qx[i]) * (my - qy[i]) - (qy[i2] - qy[i]) * (mx - qx[i]);
                if (cross < -0.5) allPos = false;
                if (cross > 0.5) allNeg = false;
                cx += qx[i];
                cy += qy[i];
            }
            if (allPos || allNeg) return true;
            cx *= 0.25;
            cy *= 0.25;
            return Math.hypot(mx - cx, my - cy) <= 7.0;
        }
    }
}
