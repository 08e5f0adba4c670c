/*
 * Draws an isometric schematic of one parsed file: data members as flat tiles on a left deck,
 * behavior members as log-height towers on a right deck, and up to five lineage slabs stacked
 * below the seam between them. paint() first sizes both wing grids from member counts, then fits
 * the whole scene into the viewport to get a LocalProj. It then paints back to front: basement,
 * decks, tiles, header pills, apex title and, when interactive, the HUD bar, dim rail and legend.
 * Each interactive paint rebuilds the hit lists and button bounds that the pick and isOver methods
 * read, so those queries only reflect the last frame drawn. Selection and flow-trace sets decide
 * tile borders and dimming.
 */
package agora.ui.grid;

import agora.anatomy.FileAnatomy;
import agora.anatomy.LineageNode;
import agora.anatomy.MemberNode;
import agora.flow.FlowTrace;
import agora.model.FileKind;
import agora.sync.AgoraConfig;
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
import java.util.Map;
import java.util.Set;

/**
 * Level 2 — File Blueprint: isometric schematic view of one file.
 * <ul>
 *   <li>Dark background at configurable fade (0–100%)</li>
 *   <li>Two isometric wings: data/state (left) and methods/behavior (right)</li>
 *   <li>Basement: inheritance lineage stacked below the wings</li>
 * </ul>
 */
final class FileBlueprintLayer {

    /**
     * 1/√2, used to rotate (u, v) deck coordinates 45 degrees onto the iso screen axes; the wing
     * and basement placement in paint divides by Math.sqrt(2.0) to undo it.
     */
    private static final double SQRT2_INV = 0.7071067811865476;

    // ---------------------------------------------------------------- local iso grid
    private static final double TILE_STEP = 1.18;
    /**
     * Tiles sit on a 1.18-unit cell pitch but are only 0.96 wide, so each tile is inset (1.18 -
     * 0.96) / 2 = 0.11 on every side, leaving a 0.22 gutter between neighbours.
     */
    private static final double TILE_SIZE = 0.96;
    /**
     * Margin between a deck edge and its first grid cell, added on both sides of each wing span.
     */
    private static final double WING_PAD = 0.36;
    private static final double WING_HEADER_PAD = 0.36;
    /**
     * Half the iso-X gap at the seam: the placement math in paint puts each wing's inner corner
     * exactly this far from the centre line, so the wings are 1.12 units apart.
     */
    private static final double CENTER_HALF_GAP = 0.56;

    // ---------------------------------------------------------------- colors
    private static final Color DECK_FILL = new Color(36, 30, 24);
    /**
     * Deck wall shades, border and label color; the border color is also reused for pills, the HUD
     * bar and the dim rail.
     */
    private static final Color DECK_WALL_LIGHT = new Color(92, 72, 48);
    private static final Color DECK_WALL_DARK = new Color(64, 50, 34);
    private static final Color DECK_BORDER = new Color(188, 146, 92);
    private static final Color DECK_LABEL = new Color(196, 174, 142);

    /**
     * Base tile colors; paintMemberTile brightens the walls by relief and may replace the fill for
     * data kind tags or blend it toward a live cue.
     */
    private static final Color TILE_FILL = new Color(30, 38, 52);
    private static final Color TILE_WALL_L = new Color(22, 28, 40);
    private static final Color TILE_WALL_D = new Color(16, 21, 31);
    private static final Color TILE_BORDER = new Color(76, 94, 122);

    /**
     * Border colors by role: focus for the selection, data for related fields or referencing
     * methods, call and caller for the selected method's call edges, override for lineage links.
     * The legend shows all of them except the caller color.
     */
    private static final Color GLOW_FOCUS = new Color(242, 188, 78);
    private static final Color GLOW_DATA = new Color(72, 218, 232);
    private static final Color GLOW_CALL = new Color(102, 178, 252);
    private static final Color GLOW_CALLER = new Color(138, 168, 244);
    private static final Color GLOW_OVERRIDE = new Color(64, 224, 158);

    /**
     * Lineage slab colors; paintBasement scales their alpha by per-slab brightness so deeper slabs
     * fade.
     */
    private static final Color BASEMENT_FILL = new Color(26, 68, 58);
    private static final Color BASEMENT_WALL_L = new Color(22, 56, 48);
    private static final Color BASEMENT_WALL_D = new Color(16, 42, 36);
    private static final Color BASEMENT_BORDER = new Color(72, 188, 146);

    /** Mini hill colors — index by depth 1..4 (levels above foundation). */
    private static final Color[] MINI_HILL_LIGHTER = {
            new Color(34, 44, 60),
            new Color(52, 68, 92),
            new Color(84, 108, 138),
            new Color(142, 164, 190),
            new Color(224, 206, 158),
    };
    /**
     * Hill palettes for inline depth, chosen by useLightDepthPalette; paintMemberTile and the
     * legend both read entries 1 through 4, one per nesting level.
     */
    private static final Color[] MINI_HILL_DARKER = {
            new Color(82, 102, 132),
            new Color(62, 78, 104),
            new Color(46, 58, 80),
            new Color(32, 42, 58),
            new Color(22, 29, 42),
    };

    // ---------------------------------------------------------------- state
    private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();
    /**
     * Hit regions recorded during the last interactive paint, in paint order; the pick methods
     * walk them backwards so the front-most shape wins.
     */
    private final List<MemberHit> memberHits = new ArrayList<>();
    private final List<LineageHit> lineageHits = new ArrayList<>();
    /**
     * Filled in by paintHudBar and paintDimRail and only consulted while the matching visible flag
     * is true.
     */
    private final Rectangle2D.Double hudBarBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double backButtonBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double ghostOffButtonBounds = new Rectangle2D.Double();
    /**
     * Track bounds drive the pointer-to-visibility mapping; the outer bounds are the wider area
     * that counts as over the rail.
     */
    private final Rectangle2D.Double dimRailTrackBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailOuterBounds = new Rectangle2D.Double();
    /**
     * Set by paintHudBar and paintDimRail and cleared at the start of every paint, so a
     * non-interactive paint also turns the HUD and rail hit tests off.
     */
    private boolean hudVisible = false;
    private boolean dimRailVisible = false;
    /**
     * User zoom multiplies the fitted scale; the pan values are screen-pixel offsets added to the
     * projection origin.
     */
    private double userZoom = 1.0;
    private double userPanX = 0;
    private double userPanY = 0;

    // Scratch allocations for paint() — avoids per-frame GC churn from
    // transient Point2D.Double / Path2D.Double / Line2D / Stroke instances.
    private final Point2D.Double pTL = new Point2D.Double();
    /**
     * Each LocalProj.project call overwrites one of these, and all paint helpers share them, so a
     * helper must finish with a point before another helper projects into it. Because of this
     * sharing, calls to paint on one instance must not overlap.
     */
    private final Point2D.Double pTR = new Point2D.Double();
    private final Point2D.Double pBR = new Point2D.Double();
    private final Point2D.Double pBL = new Point2D.Double();
    private final Point2D.Double bTL = new Point2D.Double();
    private final Point2D.Double bTR = new Point2D.Double();
    private final Point2D.Double bBR = new Point2D.Double();
    private final Point2D.Double bBL = new Point2D.Double();
    private final Point2D.Double pCenter = new Point2D.Double();
    /**
     * Single reusable path; setPoly resets it, so each fill or draw uses whichever quad was set
     * most recently.
     */
    private final Path2D.Double poly = new Path2D.Double();
    private final Line2D.Double line = new Line2D.Double();
    /**
     * Strokes reused for wide glow halos, glow rims, plain tile edges and deck borders.
     */
    private final BasicStroke strokeGlowOuter = new BasicStroke(5.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeGlowRim = new BasicStroke(2.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeThin = new BasicStroke(1.05f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
    private final BasicStroke strokeDeck = new BasicStroke(1.4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);

    // Level 2 font scale. 1.0 = base size.
    private double fontScale = 1.0;
    /**
     * Base-size fonts; the constructor immediately replaces them through setFontScale with the
     * configured scale.
     */
    private Font hudTitleFont = new Font("SansSerif", Font.BOLD, 12);
    private Font hudMetaFont = new Font("SansSerif", Font.PLAIN, 11);
    private Font hudBtnFont = new Font("SansSerif", Font.BOLD, 11);
    private Font wingHeaderFont = new Font("SansSerif", Font.BOLD, 11);
    private Font apexTitleFont = new Font("SansSerif", Font.BOLD, 13);
    private Font tileLabelFont = new Font("SansSerif", Font.BOLD, 10);
    private Font basementFont = new Font("SansSerif", Font.BOLD, 11);
    private Font badgeFont = new Font("Monospaced", Font.BOLD, 9);
    private Font legendFont = new Font("SansSerif", Font.PLAIN, 11);
    /**
     * The rail font stays fixed; setFontScale does not touch it.
     */
    private final Font railFont = new Font("Monospaced", Font.BOLD, 9);

    /**
     * Reads the level 2 font scale from the shared config once; later changes must come through
     * setFontScale.
     */
    FileBlueprintLayer() {
        setFontScale(AgoraConfig.getInstance().getLevel2FontScale());
    }

    /**
     * Clamps the scale to 0.85..1.45 and rebuilds every scalable font. Scene fonts use the scale
     * directly, while HUD, legend and meta fonts use the midpoint between 1.0 and the scale. At
     * 1.45 the 12 pt HUD title becomes round(12 × 1.225) = 15 pt, and the 10 pt tile label becomes
     * round(14.5) = 15 pt.
     */
    void setFontScale(double scale) {
        double s = clamp(scale, 0.85, 1.45);
        // Skips rebuilding when the clamped scale is within 0.001 of the current one.
        if (Math.abs(fontScale - s) < 0.001 && tileLabelFont != null) return;
        fontScale = s;
        // HUD chrome stays modest; facts/badges follow the global scale.
        hudTitleFont = scaledFont("SansSerif", Font.BOLD, 12, 0.5 * (1.0 + s));
        hudMetaFont = scaledFont("SansSerif", Font.PLAIN, 11, 0.5 * (1.0 + s));
        hudBtnFont = scaledFont("SansSerif", Font.BOLD, 11, 0.5 * (1.0 + s));
        wingHeaderFont = scaledFont("SansSerif", Font.BOLD, 11, s);
        apexTitleFont = scaledFont("SansSerif", Font.BOLD, 13, s);
        tileLabelFont = scaledFont("SansSerif", Font.BOLD, 10, s);
        basementFont = scaledFont("SansSerif", Font.BOLD, 11, s);
        badgeFont = scaledFont("Monospaced", Font.BOLD, 9, s);
        legendFont = scaledFont("SansSerif", Font.PLAIN, 11, 0.5 * (1.0 + s));
    }

    /**
     * Rounds the scaled size to whole points with an 8 pt floor, so the 9 pt badge at scale 0.85
     * becomes round(7.65) = 8 pt.
     */
    private static Font scaledFont(String family, int style, double basePt, double scale) {
        return new Font(family, style, Math.max(8, (int) Math.round(basePt * scale)));
    }

    /**
     * Restores the fitted view: zoom 1 and no pan.
     */
    void resetView() {
        userZoom = 1.0;
        userPanX = 0;
        userPanY = 0;
    }

    /**
     * Multiplies zoom by the factor and clamps the result to 0.55..2.8, so repeated zoom steps
     * stop at the bounds.
     */
    void adjustZoom(double factor) {
        userZoom = clamp(userZoom * factor, 0.55, 2.8);
    }

    /**
     * Accumulates screen-pixel pan with no bounds, so the scene can be moved fully off screen.
     */
    void panBy(double dx, double dy) {
        userPanX += dx;
        userPanY += dy;
    }

    /**
     * Drops every hit region and hides HUD and rail hit testing until the next interactive paint.
     */
    void clearInteractiveState() {
        memberHits.clear();
        lineageHits.clear();
        hudVisible = false;
        dimRailVisible = false;
    }

    /**
     * Tests against the bounds from the last interactive paint; false whenever the HUD was not
     * drawn.
     */
    boolean isOverHudBar(int x, int y) {
        return hudVisible && hudBarBounds.contains(x, y);
    }

    boolean isOverBackButton(int x, int y) {
        return hudVisible && backButtonBounds.contains(x, y);
    }

    boolean isOverGhostOffButton(int x, int y) {
        return hudVisible && ghostOffButtonBounds.contains(x, y);
    }

    boolean isOverDimRail(int x, int y) {
        return dimRailVisible && dimRailOuterBounds.contains(x, y);
    }

    /**
     * Maps a pointer Y on the dim rail to a background visibility, with 1.0 at the top of the
     * track and 0.0 at the bottom. For a track at y 238 with height 152, a pointer at y 276 gives
     * t = 0.25 and returns 0.75.
     */
    double bgVisibilityForDimRailY(int y) {
        if (!dimRailVisible || dimRailTrackBounds.height <= 1) {
            // Fallback visibility when the rail was not drawn or the track is too short to divide
            // by.
            return 0.16;
        }
        // t is 0 at the track top; pct flips it so that higher on the rail means a brighter
        // background.
        double t = (y - dimRailTrackBounds.y) / dimRailTrackBounds.height;
        double pct = 1.0 - clamp(t, 0.0, 1.0);
        // Values within 3.5% of either end snap to exactly 0 or 1 so the extremes are easy to
        // reach.
        if (pct < 0.035) {
            return 0.0;
        }
        if (pct > 0.965) {
            return 1.0;
        }
        // Snap to 1% increments.
        return Math.round(pct * 100.0) / 100.0;
    }

    /**
     * Returns the member whose recorded outline contains the point, or null. Points over the HUD
     * bar or dim rail never pick, so a click on chrome does not also select a tile underneath it.
     */
    MemberNode pickMember(int x, int y) {
        if (isOverHudBar(x, y) || isOverDimRail(x, y)) {
            return null;
        }
        // Walks from the last added hit because tiles are painted back to front; where shapes
        // overlap, the most recently painted, front-most tile wins.
        for (int i = memberHits.size() - 1; i >= 0; i--) {
            MemberHit hit = memberHits.get(i);
            if (hit.contains(x, y)) {
                return hit.member();
            }
        }
        return null;
    }

    /**
     * Same as pickMember for lineage slabs; the deepest slab is recorded first, so overlapping
     * slabs resolve to the shallower one.
     */
    LineageNode pickLineage(int x, int y) {
        if (isOverHudBar(x, y) || isOverDimRail(x, y)) {
            return null;
        }
        for (int i = lineageHits.size() - 1; i >= 0; i--) {
            LineageHit hit = lineageHits.get(i);
            if (hit.contains(x, y)) {
                return hit.node();
            }
        }
        return null;
    }

    /**
     * Renders one frame for the file. w and h are the component size in pixels, and bgVisibility
     * in 0..1 sets the dimming overlay and the rail thumb. interactive turns on hit recording and
     * the HUD, rail and legend. selectedMember or selectedLineage builds the highlight sets, and a
     * non-null flowTrace colors tiles by hop distance up to flowDepth.
     */
    void paint(Graphics2D g, FileAnatomy anatomy, GridProjection projection, int w, int h,
               double bgVisibility, boolean bgActive, boolean interactive, boolean depthInlineHills,
               boolean useLightDepthPalette, MemberNode selectedMember, LineageNode selectedLineage,
               boolean canBack, boolean showGhostOff, boolean dimRailActive,
               LiveActivityTracker liveActivity, long activityNowMs,
               FlowTrace flowTrace, int flowDepth) {
        // Hit state is reset before any early return, so a frame that draws nothing also leaves
        // nothing pickable.
        memberHits.clear();
        lineageHits.clear();
        hudVisible = false;
        dimRailVisible = false;
        // Nothing is drawn without an anatomy or a positive size.
        if (anatomy == null || w <= 0 || h <= 0) return;

        double vis = clamp(bgVisibility, 0.0, 1.0);

        // Dim the backdrop according to the background visibility.
        if (interactive) {
            // Overlay alpha is the inverse of visibility: vis 0.16 gives round(255 × 0.84) = 214,
            // while vis 1.0 gives 0 and skips the fill entirely.
            int alpha = (int) Math.round(255 * (1.0 - vis));
            if (alpha > 0) {
                g.setColor(new Color(14, 18, 25, alpha));
                g.fillRect(0, 0, w, h);
            }
        }

        List<MemberNode> data = anatomy.getDataMembers();
        List<MemberNode> behavior = anatomy.getBehaviorMembers();
        List<LineageNode> lineage = anatomy.getBasement();

        // Grid shapes depend only on member counts, so both wings and their decks are sized before
        // anything is projected.
        WingGrid dataGrid = computeWingGrid(data.size());
        WingGrid behaviorGrid = computeWingGrid(behavior.size());

        // Deck spans in grid units are a pad on each side plus one TILE_STEP per cell; a 2×2 grid
        // spans 0.36 + 2.36 + 0.36 = 3.08 each way.
        double dataSpanX = WING_PAD + dataGrid.cols * TILE_STEP + WING_PAD;
        double dataSpanY = WING_PAD + dataGrid.rows * TILE_STEP + WING_PAD;
        double behaviorSpanX = WING_PAD + behaviorGrid.cols * TILE_STEP + WING_PAD;
        double behaviorSpanY = WING_PAD + behaviorGrid.rows * TILE_STEP + WING_PAD;

        // Placing the data wing at u0 = -cx, v0 = cx puts its inner corner (u1, v0) at iso X =
        // (dataSpanY - 2cx) / √2 = -CENTER_HALF_GAP, just left of the seam. In this wing the row
        // span runs along u and the column span along v.
        double dataCx = (dataSpanY * SQRT2_INV + CENTER_HALF_GAP) / Math.sqrt(2.0);
        double dataU0 = -dataCx;
        double dataV0 = dataCx;
        double dataU1 = dataU0 + dataSpanY;
        double dataV1 = dataV0 + dataSpanX;

        // Mirrored placement for the behavior wing: u0 = cx, v0 = -cx puts its inner corner (u0,
        // v1) at iso X = +CENTER_HALF_GAP. Here columns run along u and rows along v, matching
        // paintBehaviorTiles.
        double behaviorCx = (behaviorSpanY * SQRT2_INV + CENTER_HALF_GAP) / Math.sqrt(2.0);
        double behaviorU0 = behaviorCx;
        double behaviorV0 = -behaviorCx;
        double behaviorU1 = behaviorU0 + behaviorSpanX;
        double behaviorV1 = behaviorV0 + behaviorSpanY;

        // wingZ only enters the top-edge estimate below; headerZ is the height of the apex title
        // relative to the origin.
        double wingZ = 1.65;
        double headerZ = -0.35;

        // The basement centre lies on the seam (u = v gives iso X 0) and sits 0.85 iso units below
        // whichever inner wing corner reaches lower on screen, because that corner's iso Y is (u +
        // v) × SQRT2_INV.
        double fileCx = (Math.max(dataU1 + dataV0, behaviorU0 + behaviorV1) * SQRT2_INV + 0.85) / Math.sqrt(2.0);
        double fileU0 = fileCx;
        double fileV0 = fileCx;
        double basementTileDepth = 1.15;
        // At most five lineage slabs are drawn, taken from the start of the basement list; the HUD
        // still counts the full list.
        int basementCount = Math.min(5, lineage.size());

        // Vertical squash of the iso projection, clamped to 0.36..0.5.
        double squash = clamp(projection.getIsoSquash(), 0.36, 0.5);
        // Heights are foreshortened as the view flattens: squash 0.5 gives √(1 - 0.25) ≈ 0.866,
        // and the 0.15 floor only guards the square root.
        double liftScale = Math.sqrt(Math.max(0.15, 1.0 - squash * squash));

        // Horizontal extent: the data wing's far corner (u0, v1) gives the smallest u - v and the
        // behavior wing's far corner (u1, v0) gives the largest.
        double minU = dataU0 - dataV1;
        double maxU = behaviorU1 - behaviorV0;

        double isoU_min = minU * SQRT2_INV;
        double isoU_max = maxU * SQRT2_INV;
        // Top-edge estimate: the header height less a share of the wing height, scaled by squash.
        double zMin = headerZ - wingZ * 0.45 * squash;
        // The bottom of the wings is the outer front corner with the largest u + v; the basement
        // may push it lower.
        double yWings = Math.max(dataU1 + dataV1, behaviorU1 + behaviorV1) * SQRT2_INV * squash;
        double yMaxWithMethodTall = yWings;
        if (basementCount > 0) {
            // Bottom of the basement in screen units: its centre's iso Y, plus the front half of
            // the top face along the diagonal, plus a stack drop of 0.45 and 0.78 per extra slab,
            // foreshortened by liftScale. Three slabs add (0.45 + 1.56) × liftScale.
            double basementIsoY = (fileU0 + fileV0) * SQRT2_INV * squash;
            double tileScreenDepth = basementTileDepth * 2.0 * SQRT2_INV * squash;
            double basementDrop = (0.45 + (basementCount - 1) * 0.78) * liftScale;
            yMaxWithMethodTall = Math.max(yWings, basementIsoY + tileScreenDepth + basementDrop);
        }

        // Screen margins are kept for the HUD bar above, the legend below and 86 px at each side;
        // the fit area never shrinks below 240 × 180.
        double topPad = 82;
        double bottomPad = 62;
        double avW = Math.max(240, w - 86.0 * 2);
        double avH = Math.max(180, h - topPad - bottomPad);

        // Scene extents in projection units, with minimums so a tiny file is not blown up to the
        // scale clamp.
        double spanU = Math.max(3.5, isoU_max - isoU_min);
        double spanV = Math.max(2.5, yMaxWithMethodTall - zMin);
        // Pixels per unit is the smaller of the two fit ratios, clamped to 26..92, times the user
        // zoom. A 1200 px wide view with spanU 10 gives 1028 / 10 = 102.8, which is clamped to 92.
        double scale = clamp(Math.min(avW / spanU, avH / spanV), 26, 92) * userZoom;
        double liftPx = scale * liftScale;

        // The origin is chosen so the midpoint of the scene extents lands at the centre of the fit
        // area, then shifted by the user pan.
        double isoMidU = (isoU_min + isoU_max) * 0.5;
        double isoMidV = (zMin + yMaxWithMethodTall) * 0.5;
        double ox = w * 0.5 - isoMidU * scale + userPanX;
        double oy = topPad + avH * 0.5 - isoMidV * scale + userPanY;

        // One projector shared by every paint helper for this frame.
        LocalProj p = new LocalProj(ox, oy, scale, squash, liftPx);

        String selMemberId = selectedMember != null ? selectedMember.getId() : null;
        String selLineageId = selectedLineage != null ? selectedLineage.getId() : null;
        // Empty defaults let the paint helpers test membership without null checks.
        Set<String> relatedDataIds = Set.of();
        Set<String> calledIds = Set.of();
        Set<String> callerIds = Set.of();
        Set<String> overrideLineageIds = Set.of();
        Set<String> highlightedLineageForMethod = Set.of();
        // A selected method highlights the fields it touches, its callees, its callers and the
        // lineage it overrides. A selected field reuses relatedDataIds for the methods that
        // reference it. Only when no member is selected does a selected lineage node highlight the
        // methods that override it.
        if (selectedMember != null) {
            if (selectedMember.isBehavior()) {
                relatedDataIds = anatomy.getRelatedDataIds(selectedMember.getId());
                calledIds = anatomy.getCalledBehaviorIds(selectedMember.getId());
                callerIds = anatomy.getCallerBehaviorIds(selectedMember.getId());
                highlightedLineageForMethod = anatomy.getOverriddenLineageIds(selectedMember.getId());
            } else {
                relatedDataIds = anatomy.getReferencingBehaviorIds(selectedMember.getId());
            }
        } else if (selectedLineage != null) {
            overrideLineageIds = anatomy.getOverridingBehaviorIds(selectedLineage.getId());
        }

        // Basement under the seam
        if (basementCount > 0) {
            // The basement is painted first so the decks and tiles drawn after it cover the parts
            // of the slabs behind them.
            paintBasement(g, p, lineage, basementCount, fileU0, fileV0, basementTileDepth,
                    selLineageId, highlightedLineageForMethod, selectedMember, interactive);
        }

        // Wing decks
        paintWingDeck(g, p, dataU0, dataV0, dataU1, dataV1);
        // Both decks go down before any tile so tiles sit on top of them.
        paintWingDeck(g, p, behaviorU0, behaviorV0, behaviorU1, behaviorV1);

        // Data wing (left)
        paintDataTiles(g, p, data, dataGrid, dataU0, dataV0, selMemberId, relatedDataIds,
                selectedMember != null && selectedMember.isBehavior(), interactive, liveActivity, activityNowMs);

        // Behavior wing (right) — markdown sections + func/method grids.
        boolean proseFile = anatomy.getFileKind() == FileKind.MARKDOWN
                || anatomy.getFileKind() == FileKind.DOC
                || anatomy.getFileKind() == FileKind.HTML;
        // Flow matches are keyed by member id and computed only when a trace is present; an empty
        // map turns flow coloring and flow dimming off.
        Map<String, FlowTrace.MemberFlowMatch> flowMatches =
                flowTrace == null ? Map.of()
                        : flowTrace.matchMembersForFile(anatomy.getRelativePath(), behavior, flowDepth);
        // Related ids reach the behavior wing only when a field is selected, because then they
        // hold the referencing methods. The returned height of the back-corner tile lifts the
        // behavior pill above it.
        double behaviorMaxTowerZ = paintBehaviorTiles(g, p, behavior, behaviorGrid, behaviorU0, behaviorV0,
                proseFile, selMemberId, selectedMember != null && selectedMember.isData() ? relatedDataIds : Set.of(),
                calledIds, callerIds, overrideLineageIds,
                flowMatches, depthInlineHills, useLightDepthPalette, interactive, liveActivity, activityNowMs);

        String dataWingTitle = proseFile ? "BLOCKS / SNIPPETS" : "DATA / STATE";
        String behaviorWingTitle = proseFile ? "SECTIONS" : "METHODS / BEHAVIOR";

        // Each pill sits over its wing's back corner (u0, v0); the data pill uses a fixed height
        // just above the flat tiles, and the behavior pill clears the tower at that corner.
        paintWingHeaderPill(g, p, dataU0, dataV0, 0.14, dataWingTitle, data.size());
        paintWingHeaderPill(g, p, behaviorU0, behaviorV0,
                Math.max(0.18, behaviorMaxTowerZ + 0.14), behaviorWingTitle, behavior.size());

        // Drawn after the wings so the file title stays on top.
        paintApexHeader(g, p, headerZ, anatomy);

        // HUD, rail and legend are drawn only in interactive mode; painting them also sets the
        // bounds and visibility flags that the hit tests read.
        if (interactive) {
            paintHudBar(g, anatomy, w, bgActive, canBack, showGhostOff);
            paintDimRail(g, vis, h, dimRailActive);
            paintBottomLegend(g, w, h, depthInlineHills, useLightDepthPalette);
        }
    }

    // ================================================================ basement

    private void paintBasement(Graphics2D g, LocalProj p, List<LineageNode> lineage, int count,
                               double u, double v, double depth, String selLineageId,
                               Set<String> highlightIds, MemberNode selMember, boolean interactive) {
        // Slabs hang below the deck at 0.78-unit intervals; the spine line runs from just under
        // the deck to the bottom of the lowest slab so the stack reads as one column.
        double topZ = -0.04;
        double lowZ = -(0.52 + (count - 1) * 0.78);

        p.project(u, v, topZ, pTL);
        p.project(u, v, lowZ, pBL);
        g.setStroke(new BasicStroke(1.3f));
        g.setColor(new Color(72, 198, 152, 95));
        line.setLine(pTL.x, pTL.y, pBL.x, pBL.y);
        g.draw(line);

        // Paints from the deepest slab upward so each shallower slab overdraws the one below it;
        // index 0 is the first lineage entry and the top slab.
        for (int i = count - 1; i >= 0; i--) {
            LineageNode ln = lineage.get(i);
            // Slab i has its top face at -(0.46 + 0.78i) and a body 0.14 thick: i = 0 spans -0.46
            // to -0.60, and i = 2 spans -2.02 to -2.16.
            double zTop = -(0.46 + i * 0.78);
            double zCap = zTop - 0.14;
            boolean selected = ln.getId().equals(selLineageId);
            boolean overridden = highlightIds.contains(ln.getId());
            boolean highlighted = selected || overridden;
            // Unhighlighted slabs fade by 0.14 per level with a 0.5 floor: i = 2 gives 0.72, and i
            // = 4 would give 0.44, which is clamped to 0.5.
            double brightness = highlighted ? 1.0 : Math.max(0.5, 1.0 - i * 0.14);
            // The slab half-width equals the depth argument, so with the 1.15 passed from paint
            // each slab is 2.3 units square.
            double half = depth;

            p.project(u - half, v - half, zTop, pTL);
            p.project(u + half, v - half, zTop, pTR);
            p.project(u + half, v + half, zTop, pBR);
            p.project(u - half, v + half, zTop, pBL);
            p.project(u - half, v - half, zCap, bTL);
            p.project(u + half, v - half, zCap, bTR);
            p.project(u + half, v + half, zCap, bBR);
            p.project(u - half, v + half, zCap, bBL);

            // Only the top face is recorded as the slab's hit region.
            if (interactive) {
                lineageHits.add(new LineageHit(ln,
                        new double[]{pTL.x, pTR.x, pBR.x, pBL.x},
                        new double[]{pTL.y, pTR.y, pBR.y, pBL.y}));
            }

            // Only the two front walls face the viewer, so only those are filled, lighter on the
            // left and darker on the right.
            int wallAlpha = (int) Math.round((highlighted ? 220 : 145) * brightness);
            g.setColor(withAlpha(BASEMENT_WALL_L, wallAlpha));
            fillQuad(g, pBL, pBR, bBR, bBL);
            g.setColor(withAlpha(BASEMENT_WALL_D, wallAlpha));
            fillQuad(g, pTR, pBR, bBR, bTR);

            setPoly(pTL, pTR, pBR, pBL);
            if (highlighted) {
                g.setStroke(strokeGlowOuter);
                g.setColor(withAlpha(GLOW_OVERRIDE, 115));
                g.draw(poly);
            }
            g.setColor(withAlpha(highlighted ? new Color(36, 108, 86) : BASEMENT_FILL,
                    (int) Math.round((highlighted ? 215 : 145) * brightness)));
            g.fill(poly);
            g.setStroke(highlighted ? strokeGlowRim : strokeThin);
            g.setColor(withAlpha(highlighted ? GLOW_OVERRIDE : BASEMENT_BORDER,
                    (int) Math.round((highlighted ? 248 : 165) * brightness)));
            g.draw(poly);

            // Label: depth index + name
            p.project(u, v, zTop, pCenter);
            g.setFont(basementFont);
            FontMetrics fm = g.getFontMetrics();
            // The label shows the depth as -1, -2 and so on, clipped to about 78% of the slab's
            // screen width but never to less than 58 px.
            String label = "-" + (i + 1) + "  " + ln.getName();
            int maxW = (int) Math.max(58, (pTR.x - pBL.x) * 0.78);
            label = clipText(label, fm, maxW);
            int tw = fm.stringWidth(label);
            g.setColor(withAlpha(highlighted ? Color.WHITE : new Color(188, 232, 214),
                    (int) Math.round(240 * brightness)));
            g.drawString(label, (int) Math.round(pCenter.x - tw * 0.5),
                    (int) Math.round(pCenter.y + (fm.getAscent() - fm.getDescent()) * 0.5));

            // When the selected method overrides this slab, a badge with that method's name is
            // drawn beside the label.
            if (overridden && selMember != null) {
                String ref = selMember.getName() + "()";
                g.setFont(badgeFont);
                FontMetrics bfm = g.getFontMetrics();
                int bw = bfm.stringWidth(ref) + 12;
                int bh = bfm.getHeight() + 4;
                double bx = pCenter.x + 12;
                double by = pCenter.y + 8;
                RoundRectangle2D.Double badge = new RoundRectangle2D.Double(bx, by, bw, bh, 6, 6);
                g.setColor(new Color(14, 24, 22, 235));
                g.fill(badge);
                g.setStroke(new BasicStroke(1f));
                g.setColor(GLOW_OVERRIDE);
                g.draw(badge);
                g.setColor(new Color(224, 252, 240));
                g.drawString(ref, (int) Math.round(bx + 6), (int) Math.round(by + 2 + bfm.getAscent()));
            }
        }
    }

    // ================================================================ wing decks

    private void paintWingDeck(Graphics2D g, LocalProj p, double u0, double v0, double u1, double v1) {
        // Draws a deck slab 0.14 deep under the wing rectangle: a faint shadow on the bottom face,
        // the two visible walls, a wide soft border glow, the top fill and a crisp border. The
        // glow is stroked before the fill so the fill covers its inner half.
        double deckZ = 0;
        double wallH = 0.14;
        p.project(u0, v0, deckZ, pTL);
        p.project(u1, v0, deckZ, pTR);
        p.project(u1, v1, deckZ, pBR);
        p.project(u0, v1, deckZ, pBL);
        p.project(u0, v0, deckZ - wallH, bTL);
        p.project(u1, v0, deckZ - wallH, bTR);
        p.project(u1, v1, deckZ - wallH, bBR);
        p.project(u0, v1, deckZ - wallH, bBL);

        g.setColor(new Color(4, 6, 10, 95));
        fillQuad(g, bTL, bTR, bBR, bBL);
        g.setColor(withAlpha(DECK_WALL_LIGHT, 215));
        fillQuad(g, pBL, pBR, bBR, bBL);
        g.setColor(withAlpha(DECK_WALL_DARK, 215));
        fillQuad(g, pTR, pBR, bBR, bTR);

        setPoly(pTL, pTR, pBR, pBL);
        g.setStroke(strokeGlowOuter);
        g.setColor(new Color(DECK_BORDER.getRed(), DECK_BORDER.getGreen(), DECK_BORDER.getBlue(), 38));
        g.draw(poly);
        g.setColor(new Color(DECK_FILL.getRed(), DECK_FILL.getGreen(), DECK_FILL.getBlue(), 218));
        g.fill(poly);
        g.setStroke(strokeDeck);
        g.setColor(new Color(DECK_BORDER.getRed(), DECK_BORDER.getGreen(), DECK_BORDER.getBlue(), 175));
        g.draw(poly);
    }

    private void paintWingHeaderPill(Graphics2D g, LocalProj p, double u, double v, double extraZ,
                                     String title, int count) {
        // Centres the pill on the projected point and lifts its bottom edge 8 px above it; the
        // title is followed by the member count.
        p.project(u, v, extraZ, pCenter);
        g.setFont(wingHeaderFont);
        FontMetrics fm = g.getFontMetrics();
        String text = title + "  ·  " + count;
        int tw = fm.stringWidth(text);
        int pw = tw + 16;
        int ph = fm.getHeight() + 6;
        double px = pCenter.x - pw * 0.5;
        double py = pCenter.y - ph - 8;
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(px, py, pw, ph, 8, 8);
        g.setColor(new Color(18, 22, 30, 228));
        g.fill(pill);
        g.setStroke(new BasicStroke(1.05f));
        g.setColor(withAlpha(DECK_BORDER, 165));
        g.draw(pill);
        g.setColor(DECK_LABEL);
        g.drawString(text, (int) Math.round(px + 8), (int) Math.round(py + 3 + fm.getAscent()));
    }

    // ================================================================ data tiles

    private void paintDataTiles(Graphics2D g, LocalProj p, List<MemberNode> data, WingGrid grid,
                                double originU, double originV, String selMemberId,
                                Set<String> related, boolean behaviorSelected, boolean interactive,
                                LiveActivityTracker liveActivity, long activityNowMs) {
        // An empty wing still keeps its default 2×2 deck; the message is drawn near the first
        // cell.
        if (data.isEmpty()) {
            p.project(originU + WING_PAD + 1.003, originV + WING_PAD + 1.003, 0.04, pCenter);
            g.setFont(hudMetaFont);
            FontMetrics fm = g.getFontMetrics();
            String msg = "No data fields";
            g.setColor(new Color(142, 152, 168, 165));
            g.drawString(msg, (int) Math.round(pCenter.x - fm.stringWidth(msg) * 0.5), (int) Math.round(pCenter.y));
            return;
        }
        // Cells arrive in painter order and cell[2] is the member index, so data tiles keep their
        // list order, laid out row by row.
        for (int[] cell : painterOrder(data.size(), grid.rows, grid.cols)) {
            MemberNode member = data.get(cell[2]);
            int row = cell[0];
            int col = cell[1];
            // Tile centred inside its grid cell
            double u0 = originU + WING_PAD + row * TILE_STEP + (TILE_STEP - TILE_SIZE) * 0.5;
            // Data tiles put the row along u and the column along v, the transpose of the behavior
            // wing.
            double v0 = originV + WING_PAD + col * TILE_STEP + (TILE_STEP - TILE_SIZE) * 0.5;
            boolean isSelected = member.getId().equals(selMemberId);
            boolean isRelated = behaviorSelected && related.contains(member.getId());

            Color border = null;
            if (isSelected) {
                border = GLOW_FOCUS;
            } else if (isRelated) {
                border = GLOW_DATA;
            }
            // Once anything is selected, every data tile that is neither the selection nor related
            // to it is dimmed; with no selection nothing is dimmed.
            boolean dimmed = selMemberId != null && !isSelected && !isRelated;

            // Data tiles use a fixed 0.09 height and never get depth hills or flow badges.
            paintMemberTile(g, p, member, u0, v0, 0.09, border, dimmed, false, false, true, interactive,
                    liveActivity != null ? liveActivity.memberCue(member.getId(), activityNowMs) : null, null);
        }
    }

    // ================================================================ method tiles

    /**
     * @return the tower height (plus depth-hill lift) of the front tile, used to
     *         place the wing title pill above it.
     */
    private double paintBehaviorTiles(Graphics2D g, LocalProj p, List<MemberNode> behavior, WingGrid grid,
                                      double originU, double originV, boolean markdownSections,
                                      String selMemberId, Set<String> related, Set<String> calledIds,
                                      Set<String> callerIds,
                                      Set<String> overrideLineageIds, Map<String, FlowTrace.MemberFlowMatch> flowMatches,
                                      boolean depthInlineHills, boolean useLightDepthPalette, boolean interactive,
                                      LiveActivityTracker liveActivity, long activityNowMs) {
        // Returns 0 for an empty wing, so the behavior pill falls back to its 0.18 minimum height.
        if (behavior.isEmpty()) {
            p.project(originU + WING_PAD + 1.003, originV + WING_PAD + 1.003, 0.04, pCenter);
            g.setFont(hudMetaFont);
            FontMetrics fm = g.getFontMetrics();
            String msg = "No methods / functions";
            g.setColor(new Color(142, 152, 168, 165));
            g.drawString(msg, (int) Math.round(pCenter.x - fm.stringWidth(msg) * 0.5), (int) Math.round(pCenter.y));
            return 0;
        }

        // Code members are sorted largest first (lines, then depth, then name);
        // prose sections keep their document order.
        List<MemberNode> drawList = behavior;
        // Code members are copied before sorting so the anatomy's own list is not reordered.
        if (!markdownSections) {
            drawList = new ArrayList<>(behavior);
            drawList.sort((a, b) -> {
                int lines = Integer.compare(b.getLineCount(), a.getLineCount());
                if (lines != 0) {
                    return lines;
                }
                int depth = Integer.compare(b.getMaxDepth(), a.getMaxDepth());
                if (depth != 0) {
                    return depth;
                }
                return a.getName().compareTo(b.getName());
            });
        }

        // Selection dimming applies when a member is selected or a lineage slab is highlighting
        // its overriding methods.
        boolean anyHighlight = selMemberId != null || !overrideLineageIds.isEmpty();
        boolean flowActive = flowMatches != null && !flowMatches.isEmpty();

        // Painter order runs diagonal by diagonal from the back corner: with 3 columns, indices 0
        // to 5 are painted at cells (0,0), (0,1), (1,0), (0,2), (1,1), (1,2).
        List<int[]> order = painterOrder(drawList.size(), grid.rows, grid.cols);
        double maxTowerZ = 0.14;
        for (int i = 0; i < order.size(); i++) {
            int[] cell = order.get(i);
            // Prose sections map each cell back to their own document index. Sorted code members
            // are taken by paint position instead, so the largest member lands at the back corner
            // and size decreases diagonally toward the front.
            MemberNode m = markdownSections ? drawList.get(cell[2]) : drawList.get(i);
            int row = cell[0];
            int col = cell[1];
            // Tile centred inside its grid cell
            double u0 = originU + WING_PAD + col * TILE_STEP + (TILE_STEP - TILE_SIZE) * 0.5;
            // Behavior tiles put the column along u and the row along v.
            double v0 = originV + WING_PAD + row * TILE_STEP + (TILE_STEP - TILE_SIZE) * 0.5;

            FlowTrace.MemberFlowMatch flowMatch = flowActive ? flowMatches.get(m.getId()) : null;

            Color border = null;
            // The first match wins: focus, then override, related, callee, caller, and only then a
            // flow hop color.
            if (m.getId().equals(selMemberId)) {
                border = GLOW_FOCUS;
            } else if (overrideLineageIds.contains(m.getId())) {
                border = GLOW_OVERRIDE;
            } else if (related.contains(m.getId())) {
                border = GLOW_DATA;
            } else if (calledIds.contains(m.getId())) {
                border = GLOW_CALL;
            } else if (callerIds.contains(m.getId())) {
                border = GLOW_CALLER;
            } else if (flowMatch != null) {
                // Otherwise the flow trace colors any touched tile.
                border = FlowPalette.colorForHop(flowMatch.minHop(), flowMatch.viaKind());
            }
            // Selection-mode dimming overrides flow-mode dimming.
            boolean dimmed = anyHighlight
                    ? border == null
                    : (flowActive && flowMatch == null);

            // Tower height grows with the log of the member's line count.
            double heightZ = methodTowerHeightZ(m);
            double methodLift = 0;
            // Only the first tile painted, the one at cell (0,0), sets the returned height. When
            // its hills are drawn, the lift adds 0.038 per level up to four, matching the hill
            // caps in paintMemberTile.
            if (i == 0) {
                if (cell[0] == 0 && cell[1] == 0 && depthInlineHills && m.getMaxDepth() >= 1) {
                    methodLift = Math.min(4, m.getMaxDepth()) * 0.038;
                }
                maxTowerZ = heightZ + methodLift;
            }

            paintMemberTile(g, p, m, u0, v0, heightZ, border, dimmed, true,
                    depthInlineHills, useLightDepthPalette, interactive,
                    liveActivity != null ? liveActivity.memberCue(m.getId(), activityNowMs) : null,
                    flowMatch);
        }
        return maxTowerZ;
    }

    /**
     * Log-scaled tower height from the member's line count, clamped to 4..180 lines.
     */
    private static double methodTowerHeightZ(MemberNode m) {
        // Maps the clamped count logarithmically onto 0.068..0.618. A 30-line method gives t = (ln
        // 30 - ln 4) / (ln 180 - ln 4) ≈ 0.53 and a height of about 0.36.
        double lines = Math.max(4, Math.min(180, m.getLineCount()));
        double lo = Math.log(4.0);
        double hi = Math.log(180.0);
        double t = clamp((Math.log(lines) - lo) / (hi - lo), 0.0, 1.0);
        return 0.068 + t * 0.55;
    }

    /**
     * Paints a single method/data tile. When {@code depthInlineHills} is true on a
     * behavior tile with nested-depth data, small stepped hills are drawn on the
     * top face of the tile.
     */
    private void paintMemberTile(Graphics2D g, LocalProj p, MemberNode member,
                                 double u0, double v0, double yValue,
                                 Color border, boolean dimmed, boolean behavior,
                                 boolean depthInlineHills, boolean useLightDepthPalette,
                                 boolean interactive,
                                 LiveActivityTracker.VisualCue liveCue,
                                 FlowTrace.MemberFlowMatch flowMatch) {
        // The tile spans TILE_SIZE along u and v from (u0, v0); yValue is the top height before
        // any lift.
        double u1 = u0 + TILE_SIZE;
        double v1 = v0 + TILE_SIZE;
        double liveBeat = liveCue != null ? liveCue.beat() : 0.0;
        double liveEmber = liveCue != null ? liveCue.ember() : 0.0;
        // Bordered tiles are raised by 0.08 and a live cue can raise a tile by up to 0.10 with its
        // beat; the larger lift wins. The base rises by 35% of the lift, so a lifted tile floats
        // above the deck.
        double liveLift = Math.max(border != null ? 0.08 : 0.0, 0.10 * liveBeat);
        double y0 = liveLift * 0.35;
        double y1 = yValue + liveLift;
        // A live cue cancels dimming, so an active member stays fully opaque even outside the
        // selection.
        double alphaScale = dimmed && liveCue == null ? 0.58 : 1.0;

        // Top-face corners go into the p points and base corners into the b points; the walls,
        // edges and hit outline below need both sets.
        p.project(u0, v0, y1, pTL);
        p.project(u1, v0, y1, pTR);
        p.project(u1, v1, y1, pBR);
        p.project(u0, v1, y1, pBL);
        p.project(u0, v0, y0, bTL);
        p.project(u1, v0, y0, bTR);
        p.project(u1, v1, y0, bBR);
        p.project(u0, v1, y0, bBL);

        if (interactive) {
            // The hit region is the tile's six-sided screen outline: both back top corners, then
            // the right, front and left base corners, which covers the top face and both visible
            // walls.
            memberHits.add(new MemberHit(member,
                    new double[]{pTL.x, pTR.x, bTR.x, bBR.x, bBL.x, pBL.x},
                    new double[]{pTL.y, pTR.y, bTR.y, bBR.y, bBL.y, pBL.y}));
        }

        int alpha = (int) Math.round(235 * alphaScale);
        // Taller tiles get lighter walls: relief is 0 at height 0.12 and reaches 1 at 0.60, adding
        // up to 14 to the light wall and 8 to the dark wall.
        double relief = clamp((yValue - 0.12) / 0.48, 0.0, 1.0);
        Color tileWallLight = brighten(TILE_WALL_L, (int) Math.round(relief * 14));
        Color tileWallDark = brighten(TILE_WALL_D, (int) Math.round(relief * 8));
        g.setColor(withAlpha(tileWallLight, alpha));
        fillQuad(g, pBL, pBR, bBR, bBL);
        g.setColor(withAlpha(tileWallDark, alpha));
        fillQuad(g, pTR, pBR, bBR, bTR);

        Color edgeTint = border != null ? border : (liveCue != null ? liveCue.accentColor() : null);
        // Vertical edges are drawn only on tiles taller than 0.15, so flat data tiles skip them.
        // The front edge takes the border or live accent color, and the side edges a faint
        // neutral.
        if (yValue > 0.15) {
            g.setStroke(strokeThin);
            g.setColor(withAlpha(edgeTint != null ? edgeTint : TILE_BORDER,
                    (int) Math.round((edgeTint != null ? 185 : 105) * alphaScale)));
            line.setLine(pBR.x, pBR.y, bBR.x, bBR.y);
            g.draw(line);
            g.setColor(withAlpha(TILE_BORDER, (int) Math.round(62 * alphaScale)));
            line.setLine(pBL.x, pBL.y, bBL.x, bBL.y);
            g.draw(line);
            line.setLine(pTR.x, pTR.y, bTR.x, bTR.y);
            g.draw(line);
        }

        // The outer glow is stroked before the fill so the fill covers its inner half, leaving a
        // halo outside the top face.
        setPoly(pTL, pTR, pBR, pBL);
        if (border != null) {
            g.setStroke(strokeGlowOuter);
            g.setColor(withAlpha(border, 95));
            g.draw(poly);
        } else if (liveCue != null) {
            double outerAlpha = Math.min(1.0, 0.95 * liveBeat + 0.50 * liveEmber);
            g.setStroke(strokeGlowOuter);
            g.setColor(withAlpha(liveCue.accentColor(), (int) Math.round(145 * outerAlpha)));
            g.draw(poly);
        }
        // Data fields tagged const or type get their own fill tint; a live cue then blends the
        // fill toward its core color by up to 45%.
        Color fill = TILE_FILL;
        if (member.isData()) {
            if ("const".equals(member.getKindTag())) {
                fill = new Color(40, 42, 54);
            } else if ("type".equals(member.getKindTag())) {
                fill = new Color(42, 36, 58);
            }
        }
        if (liveCue != null) {
            Color core = liveCue.coreColor();
            double mix = Math.min(0.45, 0.36 * liveBeat + 0.10 * liveEmber);
            fill = new Color(
                    (int) Math.round(fill.getRed() + (core.getRed() - fill.getRed()) * mix),
                    (int) Math.round(fill.getGreen() + (core.getGreen() - fill.getGreen()) * mix),
                    (int) Math.round(fill.getBlue() + (core.getBlue() - fill.getBlue()) * mix));
        }
        g.setColor(withAlpha(fill, (int) Math.round(235 * alphaScale)));
        g.fill(poly);

        // Nested-depth mini hills on the tile's cap.
        if (behavior && depthInlineHills && member.getMaxDepth() >= 1) {
            // At most four hill levels are drawn. The hills reuse the b scratch points and the
            // shared path, which is why the top quad is set again after the loop.
            int levels = Math.min(4, member.getMaxDepth());
            Color[] palette = useLightDepthPalette ? MINI_HILL_LIGHTER : MINI_HILL_DARKER;
            for (int L = 1; L <= levels; L++) {
                // Each hill ring shrinks by 0.085 of the tile per level, starting at 0.185. The
                // break stops rings whose inset reaches 0.5, which would collapse to a
                // point.
                double inset = 0.10 + L * 0.085;
                if (inset >= 0.5) break;
                double a0 = u0 + TILE_SIZE * inset;
                double b0 = v0 + TILE_SIZE * inset;
                double a1 = u1 - TILE_SIZE * inset;
                double b1 = v1 - TILE_SIZE * inset;
                double capZ = y1 + L * 0.038;

                p.project(a0, b0, capZ, bTL);
                p.project(a1, b0, capZ, bTR);
                p.project(a1, b1, capZ, bBR);
                p.project(a0, b1, capZ, bBL);
                setPoly(bTL, bTR, bBR, bBL);

                // The palette index equals the level, capped at the palette's last entry.
                Color hillFill = palette[Math.min(L, palette.length - 1)];
                g.setColor(withAlpha(hillFill, (int) Math.round(220 * alphaScale)));
                g.fill(poly);
                g.setStroke(new BasicStroke(0.85f));
                g.setColor(withAlpha(brighten(hillFill, 34), (int) Math.round(180 * alphaScale)));
                g.draw(poly);
            }
        }

        // The hills overwrote the path, so the top quad is rebuilt before the rim is drawn.
        setPoly(pTL, pTR, pBR, pBL);
        if (border != null) {
            g.setStroke(strokeGlowRim);
            g.setColor(withAlpha(border, 248));
            g.draw(poly);
        } else if (liveCue != null) {
            double rimAlpha = Math.min(1.0, 0.96 * liveBeat + 0.72 * liveEmber);
            g.setStroke(strokeGlowRim);
            g.setColor(withAlpha(liveCue.accentColor(), (int) Math.round(110 + 142 * rimAlpha)));
            g.draw(poly);
        } else {
            g.setStroke(strokeThin);
            g.setColor(withAlpha(TILE_BORDER, (int) Math.round(185 * alphaScale)));
            g.draw(poly);
        }

        // Override members get a small dot near the top-right corner of the tile.
        if (member.isOverride()) {
            p.project(u1 - 0.14, v0 + 0.14, y1 + 0.02, pCenter);
            g.setColor(withAlpha(GLOW_OVERRIDE, (int) Math.round(230 * alphaScale)));
            g.fillOval((int) Math.round(pCenter.x - 3), (int) Math.round(pCenter.y - 3), 6, 6);
        }

        // The label centres on the top of the hill stack when hills are drawn, and otherwise on
        // the top face.
        p.project((u0 + u1) * 0.5, (v0 + v1) * 0.5,
                behavior && depthInlineHills && member.getMaxDepth() >= 1
                        ? y1 + Math.min(4, member.getMaxDepth()) * 0.038 : y1, pCenter);
        double tileScreenWidth = Math.abs(pTR.x - pBL.x);
        // Labels appear only on tiles at least 58 px wide on screen or on bordered tiles, so
        // highlighted tiles are always named.
        if (tileScreenWidth >= 58 || border != null) {
            g.setFont(tileLabelFont);
            FontMetrics fm = g.getFontMetrics();
            String label = clipText(member.getName(), fm, (int) Math.max(36, tileScreenWidth * 0.8));
            int tw = fm.stringWidth(label);
            int tx = (int) Math.round(pCenter.x - tw * 0.5);
            int ty = (int) Math.round(pCenter.y + (fm.getAscent() - fm.getDescent()) * 0.5);
            // From depth 2 the hills make the cap busy, so the label gets a dark backing chip
            // instead of a one-pixel drop shadow.
            if (behavior && depthInlineHills && member.getMaxDepth() >= 2) {
                RoundRectangle2D.Double lblBg = new RoundRectangle2D.Double(
                        tx - 4, ty - fm.getAscent() - 1, tw + 8, fm.getHeight() + 1, 5, 5);
                g.setColor(new Color(14, 18, 26, (int) Math.round(180 * alphaScale)));
                g.fill(lblBg);
            } else {
                g.setColor(new Color(8, 12, 18, (int) Math.round(185 * alphaScale)));
                g.drawString(label, tx + 1, ty + 1);
            }
            g.setColor(border != null ? Color.WHITE : new Color(224, 234, 248, (int) Math.round(235 * alphaScale)));
            g.drawString(label, tx, ty);
        }

        // Flow trace — hop-distance badge at the top-left of touched tiles
        // (the override dot sits at top-right), e.g. "H1 · NestedLabel".
        if (flowMatch != null) {
            // The badge sits near the top-left corner and reads H plus the hop count, followed by
            // the nested label when one is present.
            int hop = flowMatch.minHop();
            Color hopColor = FlowPalette.colorForHop(hop, flowMatch.viaKind());
            p.project(u0 + 0.14, v0 + 0.14, y1 + 0.05, pCenter);
            String badge = flowMatch.nestedLabel().isEmpty()
                    ? "H" + hop
                    : "H" + hop + " · " + flowMatch.nestedLabel();
            g.setFont(badgeFont);
            FontMetrics bfm = g.getFontMetrics();
            int tw = bfm.stringWidth(badge);
            int pw = tw + 10;
            int ph = bfm.getHeight() + 3;
            double bx = pCenter.x - pw * 0.5;
            double by = pCenter.y - ph * 0.5;
            RoundRectangle2D.Double pill = new RoundRectangle2D.Double(bx, by, pw, ph, 7, 7);
            // Hop 0 fills the pill with the hop color and uses dark text; other hops use a dark
            // pill outlined in the hop color.
            g.setColor(hop == 0 ? hopColor : new Color(16, 20, 29, 238));
            g.fill(pill);
            g.setStroke(new BasicStroke(1.2f));
            g.setColor(hopColor);
            g.draw(pill);
            g.setColor(hop == 0 ? new Color(20, 16, 8) : FlowPalette.TEXT_PRIMARY);
            g.drawString(badge, (int) Math.round(bx + 5), (int) Math.round(by + 1.5 + bfm.getAscent()));
        }
    }

    // ================================================================ apex label

    private void paintApexHeader(Graphics2D g, LocalProj p, double headerZ, FileAnatomy anatomy) {
        // The title is anchored on the projection origin, which sits on the seam. A headerZ of
        // -0.35 plus 0.18 places it 0.17 × scale above the origin, using scale directly rather
        // than the lift factor.
        double px = p.originX;
        double py = p.originY + (headerZ + 0.18) * p.scale;

        int stub = 22;
        // The 22 px file-kind swatch is centred above the title pill.
        shapeRenderer.paintLegendSwatch(g, anatomy.getFileKind(),
                (int) Math.round(px - stub * 0.5),
                (int) Math.round(py - stub - 4),
                stub);
        g.setFont(apexTitleFont);
        FontMetrics fm = g.getFontMetrics();
        String name = anatomy.getName();
        int tw = fm.stringWidth(name);
        int pw = tw + 18;
        int ph = fm.getHeight() + 6;
        double bx = px - pw * 0.5;
        double by = py + 2;
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(bx, by, pw, ph, 9, 9);
        g.setColor(new Color(18, 22, 30, 232));
        g.fill(pill);
        g.setStroke(new BasicStroke(1.15f));
        g.setColor(withAlpha(DECK_BORDER, 200));
        g.draw(pill);
        g.setColor(new Color(244, 248, 255));
        g.drawString(name, (int) Math.round(px - tw * 0.5), (int) Math.round(by + 3 + fm.getAscent()));
    }

    // ================================================================ HUD bar

    private void paintHudBar(Graphics2D g, FileAnatomy anatomy, int w, boolean bgActive,
                             boolean canBack, boolean showGhostOff) {
        // Builds the bar text from anatomy counts, as sections, blocks and refs for prose files
        // and as data, methods and lineage otherwise; zero block, ref and lineage counts are left
        // out.
        String path = anatomy.getRelativePath();
        boolean proseFile = anatomy.getFileKind() == FileKind.MARKDOWN
                || anatomy.getFileKind() == FileKind.DOC
                || anatomy.getFileKind() == FileKind.HTML;
        // The AST tag is appended only for code files.
        String astTag = anatomy.isAstParsed() ? " · AST" : "";
        String meta = proseFile
                ? anatomy.getBehaviorMembers().size() + " sections"
                  + (anatomy.getDataMembers().isEmpty() ? "" : " · " + anatomy.getDataMembers().size() + " blocks")
                  + (anatomy.getBasement().isEmpty() ? "" : " · " + anatomy.getBasement().size() + " refs")
                : anatomy.getDataMembers().size() + " data · "
                  + anatomy.getBehaviorMembers().size() + " methods"
                  + (anatomy.getBasement().isEmpty() ? "" : " · " + anatomy.getBasement().size() + " lineage")
                  + astTag;
        String backLabel = "← Back";
        String ghostLabel = "Ghost Off  ×";

        // All three font metrics are read up front because the bar width depends on the title,
        // meta and button widths.
        g.setFont(hudTitleFont);
        FontMetrics fmTitle = g.getFontMetrics();
        g.setFont(hudMetaFont);
        FontMetrics fmMeta = g.getFontMetrics();
        g.setFont(hudBtnFont);
        FontMetrics fmBtn = g.getFontMetrics();

        int titleW = fmTitle.stringWidth(path);
        int metaW = fmMeta.stringWidth(meta);
        int backW = fmBtn.stringWidth(backLabel) + 18;
        int ghostW = fmBtn.stringWidth(ghostLabel) + 18;
        int btnGap = 8;
        int btnH = 26;
        int barH = 38;
        int padL = 16;
        int padR = 18;
        int mid = 14;

        // Width is the sum of paddings, text widths, both buttons and two gaps.
        int barW = padL + titleW + mid + metaW + padR + backW + btnGap + ghostW + btnGap;
        // When the full path would not fit the view less 24 px, the title falls back to the file
        // name and the width is capped at the view less 24 px.
        if (barW > w - 24) {
            path = anatomy.getName();
            titleW = fmTitle.stringWidth(path);
            barW = Math.min(w - 24, padL + titleW + 12 + metaW + 14 + backW + btnGap + ghostW + btnGap);
        }
        // Centred horizontally, but never closer than 12 px to the left edge.
        double bx = Math.max(12, (w - barW) * 0.5);
        double by = 14;
        hudBarBounds.setRect(bx, by, barW, barH);
        // From here on the HUD hit tests answer from these bounds.
        hudVisible = true;

        RoundRectangle2D.Double shadow = new RoundRectangle2D.Double(bx + 2, by + 4, barW, barH, 19, 19);
        g.setColor(new Color(4, 7, 12, 135));
        g.fill(shadow);

        RoundRectangle2D.Double bar = new RoundRectangle2D.Double(bx, by, barW, barH, 19, 19);
        g.setColor(new Color(18, 24, 35, 240));
        g.fill(bar);
        g.setStroke(new BasicStroke(1.2f));
        g.setColor(withAlpha(DECK_BORDER, 185));
        g.draw(bar);

        int textY = (int) Math.round(by + (barH - fmTitle.getHeight()) * 0.5 + fmTitle.getAscent());
        g.setFont(hudTitleFont);
        g.setColor(new Color(244, 248, 255));
        g.drawString(path, (int) Math.round(bx + padL), textY);

        int metaY = (int) Math.round(by + (barH - fmMeta.getHeight()) * 0.5 + fmMeta.getAscent());
        g.setFont(hudMetaFont);
        g.setColor(new Color(172, 188, 212));
        g.drawString(meta, (int) Math.round(bx + padL + titleW + mid), metaY);

        // Buttons are right-aligned inside the bar: Ghost Off sits one gap from the right edge and
        // Back one gap to its left.
        double btnRight = bx + barW - btnGap - ghostW;
        double backX = btnRight - btnGap - backW;
        double ghostX = btnRight;
        double btnY = by + (barH - btnH) * 0.5;

        backButtonBounds.setRect(backX, btnY, backW, btnH);
        ghostOffButtonBounds.setRect(ghostX, btnY, ghostW, btnH);

        // canBack and showGhostOff only change the button colors; both bounds are set either way,
        // so isOverBackButton is true even over an inactive button.
        drawHudButton(g, backButtonBounds, backLabel, fmBtn, canBack, false);
        drawHudButton(g, ghostOffButtonBounds, ghostLabel, fmBtn, showGhostOff, true);
    }

    private void drawHudButton(Graphics2D g, Rectangle2D.Double bounds, String label,
                               FontMetrics fm, boolean active, boolean accent) {
        // Active buttons are blue, or red when accent is set; inactive ones use a muted slate. The
        // label is centred with the supplied metrics.
        RoundRectangle2D.Double btn = new RoundRectangle2D.Double(bounds.x, bounds.y, bounds.width, bounds.height, 13, 13);
        Color fill = active
                ? (accent ? new Color(196, 74, 84, 225) : new Color(68, 108, 164, 220))
                : new Color(46, 58, 78, 195);
        Color edge = active
                ? (accent ? new Color(248, 152, 160) : new Color(138, 186, 242))
                : new Color(108, 132, 168, 180);
        g.setColor(fill);
        g.fill(btn);
        g.setStroke(new BasicStroke(1.05f));
        g.setColor(edge);
        g.draw(btn);
        g.setFont(hudBtnFont);
        g.setColor(new Color(244, 248, 255));
        int tx = (int) Math.round(bounds.x + (bounds.width - fm.stringWidth(label)) * 0.5);
        int ty = (int) Math.round(bounds.y + (bounds.height - fm.getHeight()) * 0.5 + fm.getAscent());
        g.drawString(label, tx, ty);
    }

    // ================================================================ dim-level rail

    private void paintDimRail(Graphics2D g, double vis, int h, boolean active) {
        // The rail is 42 px wide near the left edge. Its height is 34% of the view, clamped to
        // 154..224, and it is centred vertically with a 14 px downward nudge but never above y 66.
        // For h = 600 that gives height 204 at y 212, and a 152 px track starting at y 238.
        double railW = 42;
        double railH = clamp(h * 0.34, 154, 224);
        double x = 14;
        double y = Math.max(66, (h - railH) * 0.5 + 14);

        // The outer bounds grow by 4 px on each side for an easier hit; the track leaves 26 px
        // above and below for the BG tag and the percentage label.
        dimRailOuterBounds.setRect(x - 4, y - 4, railW + 8, railH + 8);
        dimRailTrackBounds.setRect(x + 8, y + 26, railW - 16, railH - 52);
        dimRailVisible = true;

        RoundRectangle2D.Double outer = new RoundRectangle2D.Double(x, y, railW, railH, 14, 14);
        g.setColor(new Color(16, 22, 32, active ? 236 : 206));
        g.fill(outer);
        g.setStroke(new BasicStroke(active ? 1.25f : 1f));
        g.setColor(withAlpha(DECK_BORDER, active ? 215 : 135));
        g.draw(outer);

        g.setFont(railFont);
        FontMetrics fm = g.getFontMetrics();
        int pct = (int) Math.round(vis * 100);
        String topTag = "BG";
        // At 0% the bottom tag reads SOLO and the thumb switches to the focus color.
        String bottomTag = pct <= 0 ? "SOLO" : pct + "%";
        g.setColor(withAlpha(DECK_BORDER, 225));
        g.drawString(topTag, (int) Math.round(x + (railW - fm.stringWidth(topTag)) * 0.5), (int) Math.round(y + 16));
        g.setColor(pct <= 0 ? GLOW_FOCUS : new Color(184, 200, 222));
        g.drawString(bottomTag, (int) Math.round(x + (railW - fm.stringWidth(bottomTag)) * 0.5),
                (int) Math.round(y + railH - 9));

        double tx = x + railW * 0.5;
        double trackTop = dimRailTrackBounds.y;
        double trackBot = dimRailTrackBounds.y + dimRailTrackBounds.height;

        g.setStroke(new BasicStroke(2.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(62, 76, 100, 165));
        g.drawLine((int) Math.round(tx), (int) Math.round(trackTop), (int) Math.round(tx), (int) Math.round(trackBot));

        // The thumb position inverts bgVisibilityForDimRailY: vis 0.75 on a 152 px track sits 114
        // px above the track bottom. The filled segment below the thumb is skipped at or under 1%.
        double thumbY = trackBot - vis * dimRailTrackBounds.height;
        if (vis > 0.01) {
            g.setStroke(new BasicStroke(2.6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(withAlpha(DECK_BORDER, 210));
            g.drawLine((int) Math.round(tx), (int) Math.round(thumbY), (int) Math.round(tx), (int) Math.round(trackBot));
        }

        double thumbH = 18;
        double thumbW = 24;
        // The thumb is kept fully inside the track even at 0 or 1.
        double ty = clamp(thumbY - thumbH * 0.5, trackTop, trackBot - thumbH);
        RoundRectangle2D.Double thumb = new RoundRectangle2D.Double(tx - thumbW * 0.5, ty, thumbW, thumbH, 8, 8);
        g.setColor(withAlpha(pct <= 0 ? GLOW_FOCUS : DECK_BORDER, active ? 230 : 190));
        g.fill(thumb);
        g.setColor(new Color(244, 248, 255, 235));
        g.setStroke(new BasicStroke(1f));
        g.draw(thumb);
    }

    // ================================================================ legend

    private void paintBottomLegend(Graphics2D g, int w, int h, boolean hasInlineDepth, boolean useLightDepthPalette) {
        // Lays out the legend strip left to right: colour swatches, then the depth chips only if
        // they leave room for the hint, then the hint right-aligned if it still fits.
        g.setFont(legendFont);
        FontMetrics fm = g.getFontMetrics();
        String hint = "Click any component → inspect source (Level 3)";

        int chipH = 26;
        // The strip is at most 740 px wide, centred, and sits 10 px above the bottom edge.
        int maxW = Math.min(w - 36, 740);
        int x = (w - maxW) / 2;
        int y = h - chipH - 10;

        RoundRectangle2D.Double bar = new RoundRectangle2D.Double(x, y, maxW, chipH, 13, 13);
        g.setColor(new Color(16, 21, 30, 215));
        g.fill(bar);
        g.setStroke(new BasicStroke(1f));
        g.setColor(new Color(56, 68, 88, 170));
        g.draw(bar);

        int cx = x + 14;
        int textY = y + (chipH - fm.getHeight()) / 2 + fm.getAscent();

        // Each swatch call returns the next x position, so the entries chain across the strip.
        cx = drawLegendSwatch(g, cx, y + 7, textY, GLOW_FOCUS, "Focus", fm);
        cx = drawLegendSwatch(g, cx, y + 7, textY, GLOW_DATA, "Data", fm);
        cx = drawLegendSwatch(g, cx, y + 7, textY, GLOW_CALL, "Calls", fm);
        cx = drawLegendSwatch(g, cx, y + 7, textY, GLOW_OVERRIDE, "Override", fm);

        // The depth chips need about 110 px plus the hint's width; when that room is missing they
        // are dropped.
        if (hasInlineDepth && cx + 110 < x + maxW - fm.stringWidth(hint) - 18) {
            g.setColor(new Color(128, 144, 168));
            String depthLbl = "Depth:";
            g.drawString(depthLbl, cx, textY);
            cx += fm.stringWidth(depthLbl) + 6;
            Color[] hills = useLightDepthPalette ? MINI_HILL_LIGHTER : MINI_HILL_DARKER;
            // The chips use the same palette entries, 1 to 4, as the tile hills.
            for (int i = 1; i <= 4; i++) {
                g.setColor(hills[i]);
                g.fillRoundRect(cx, y + 8, 10, 10, 3, 3);
                cx += 12;
            }
            cx += 12;
        }

        // The hint is left out entirely, not clipped, when it does not fit.
        if (cx + fm.stringWidth(hint) + 10 <= x + maxW) {
            g.setColor(new Color(148, 168, 198));
            g.drawString(hint, x + maxW - fm.stringWidth(hint) - 14, textY);
        }
    }

    /**
     * Draws a faint filled square with a solid outline and the label to its right; returns the x
     * after the label plus 14 px of spacing.
     */
    private int drawLegendSwatch(Graphics2D g, int cx, int swatchY, int textY, Color color,
                                 String label, FontMetrics fm) {
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 45));
        g.fillRoundRect(cx, swatchY, 11, 11, 3, 3);
        g.setStroke(new BasicStroke(1.3f));
        g.setColor(color);
        g.drawRoundRect(cx, swatchY, 11, 11, 3, 3);
        g.setColor(new Color(188, 202, 224));
        g.drawString(label, cx + 16, textY);
        return cx + 16 + fm.stringWidth(label) + 14;
    }

    // ---------------------------------------------------------------- helpers

    private static WingGrid computeWingGrid(int count) {
        // Returns the grid shape as (rows, cols). An empty wing still gets a 2×2 deck, up to two
        // members use one row of two, and up to six members use 2×3.
        if (count <= 0) return new WingGrid(2, 2);
        if (count <= 2) return new WingGrid(1, 2);
        if (count <= 4) return new WingGrid(2, 2);
        if (count <= 6) return new WingGrid(2, 3);
        // Larger counts use about √(0.9 × count) rows, clamped to 2..12, and enough columns for
        // the rest: 10 members give 3 rows by 4 columns, and 200 members give 12 rows by 17
        // columns.
        int side = (int) Math.ceil(Math.sqrt(count * 0.9));
        side = Math.max(2, Math.min(12, side));
        int cols = (int) Math.ceil(count / (double) side);
        return new WingGrid(side, Math.max(2, cols));
    }

    /**
     * Returns one {row, col, index} triple per member, filling rows of cols cells. The triples are
     * sorted by the diagonal row + col and then by row, so back cells come before front ones.
     */
    private static List<int[]> painterOrder(int total, int rows, int cols) {
        List<int[]> cells = new ArrayList<>(total);
        for (int idx = 0; idx < total; idx++) {
            int row = idx / cols;
            int col = idx % cols;
            cells.add(new int[]{row, col, idx});
        }
        cells.sort((a, b) -> {
            int d = Integer.compare(a[0] + a[1], b[0] + b[1]);
            return d != 0 ? d : Integer.compare(a[0], b[0]);
        });
        return cells;
    }

    /**
     * Rewrites the shared path as a closed quad through the four points in order.
     */
    private void setPoly(Point2D.Double a, Point2D.Double b,
                         Point2D.Double c, Point2D.Double d) {
        poly.reset();
        poly.moveTo(a.x, a.y);
        poly.lineTo(b.x, b.y);
        poly.lineTo(c.x, c.y);
        poly.lineTo(d.x, d.y);
        poly.closePath();
    }

    /**
     * Fills through the shared path, so it replaces whatever quad was set before.
     */
    private void fillQuad(Graphics2D g, Point2D.Double a, Point2D.Double b,
                          Point2D.Double c, Point2D.Double d) {
        setPoly(a, b, c, d);
        g.fill(poly);
    }

    /**
     * Copies the RGB and clamps alpha to 0..255, so callers can pass scaled alphas without range
     * checks.
     */
    private static Color withAlpha(Color color, int alpha) {
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Adds delta to each channel with a 255 ceiling; the result is always opaque.
     */
    private static Color brighten(Color color, int delta) {
        return new Color(Math.min(255, color.getRed() + delta),
                Math.min(255, color.getGreen() + delta),
                Math.min(255, color.getBlue() + delta));
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it trims characters from the end until
     * the rest fits in the width less the ellipsis, then appends the ellipsis. At least one
     * character is kept, the budget never drops below 8 px, and null yields an empty string.
     */
    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        if (text == null) return "";
        if (fm.stringWidth(text) <= maxWidth) return text;
        String ellipsis = "…";
        int core = Math.max(8, maxWidth - fm.stringWidth(ellipsis));
        int end = text.length();
        while (end > 1 && fm.stringWidth(text.substring(0, end)) > core) end--;
        return text.substring(0, end) + ellipsis;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * Rows and columns of one wing's tile grid.
     */
    private record WingGrid(int rows, int cols) {}

    /** Local iso projector with custom Z scale. */
    private record LocalProj(double originX, double originY, double scale, double squash, double liftPx) {

        /**
         * Rotates (u, v) by 45 degrees into iso X and Y, squashes Y, scales to pixels and lifts by
         * z. With scale 50 and squash 0.5, the point (1, 0, 0) lands 35.4 px right of and 17.7 px
         * below the origin; z = 1 raises a point by liftPx.
         */
        void project(double u, double v, double z, Point2D.Double out) {
            double isoX = (u - v) * SQRT2_INV;
            double isoY = (u + v) * SQRT2_INV * squash;
            out.x = originX + isoX * scale;
            out.y = originY + isoY * scale - z * liftPx;
        }
    }

    /**
     * Pairs a member with its screen outline, in the corner order it was recorded.
     */
    private record MemberHit(MemberNode member, double[] qx, double[] qy) {

        boolean contains(double mx, double my) {
            return quadContains(qx, qy, mx, my);
        }
    }

    /**
     * Pairs a lineage slab with the four corners of its top face.
     */
    private record LineageHit(LineageNode node, double[] qx, double[] qy) {

        boolean contains(double mx, double my) {
            return quadContains(qx, qy, mx, my);
        }
    }

    /**
     * Tests a point against a convex outline: the point is inside when its cross product with
     * every edge has the same sign, whichever way the outline winds. Cross products within ±0.5
     * count for both signs, so points on or very near an edge are treated as inside.
     */
    private static boolean quadContains(double[] xs, double[] ys, double px, double py) {
        boolean pos = true;
        boolean neg = true;
        for (int i = 0, n = xs.length; i < n; i++) {
            int j = (i + 1) % n;
            double cross = (xs[j] - xs[i]) * (py - ys[i]) - (ys[j] - ys[i]) * (px - xs[i]);
            if (cross < -0.5) pos = false;
            if (cross > 0.5) neg = false;
        }
        return pos || neg;
    }
}
