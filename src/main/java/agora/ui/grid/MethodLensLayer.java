/*
 * Paints a full-window overlay card that shows one member's source lines, with optional
 * nesting-depth shading ("hills"), hover outlines, flow-line highlights, a proportional minimap, a
 * top HUD bar with three buttons, a left slider rail for background visibility and a bottom depth
 * legend. Each call to paint records the rectangles of its interactive regions and the measured
 * line counts in fields. The hit-test, scroll and picking methods then read those fields, so they
 * always answer for the most recently painted frame. updateHover stores the hovered line and scope
 * block, and the next paint draws outlines and a tooltip-like badge from them. resetScroll and
 * clearInteractiveState drop that state between views.
 */
package agora.ui.grid;

import agora.anatomy.FileAnatomy;
import agora.anatomy.MemberNode;
import agora.anatomy.ScopeBlock;
import agora.ui.flow.FlowPalette;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Apart from the fonts, palettes and renderer, every field is rewritten by paint or by the scroll
 * and hover methods, so one instance carries the view state from frame to frame.
 */
final class MethodLensLayer {

    /**
     * Each source row is 16 px tall. pickFileLineAt divides by this value and paint multiplies by
     * it, so hit testing and drawing stay aligned only while both use the same constant.
     */
    private static final int LINE_HEIGHT_PX = 16;
    /**
     * Height of the signature header strip; the code body starts directly below it.
     */
    private static final int CARD_HEADER_H = 38;
    /**
     * Padding above the first row. paint subtracts it twice, for top and bottom, when it computes
     * how many rows fit.
     */
    private static final int CARD_PAD_TOP = 10;
    /**
     * Width of the line-number gutter; code text starts 14 px to the right of it.
     */
    private static final int GUTTER_W = 62;

    /**
     * Fill per nesting depth, indexed by block depth capped at the last index (6). Index 0 is also
     * the card background, and the legend reads indices 0 to 4, so the array needs at least five
     * entries.
     */
    private static final Color[] FILL_LIGHTER = {
            new Color( 19,  24,  33),
            new Color( 25,  33,  46),
            new Color( 32,  43,  61),
            new Color( 40,  54,  77),
            new Color( 50,  68,  97),
            new Color( 60,  82, 117),
            new Color( 71,  97, 138)
    };
    /**
     * Border per nesting depth, read with the same capped index as the fills, so both arrays must
     * have the same length.
     */
    private static final Color[] BORDER_LIGHTER = {
            new Color( 36,  46,  64),
            new Color( 43,  58,  80),
            new Color( 55,  75, 105),
            new Color( 70,  96, 133),
            new Color( 87, 119, 164),
            new Color(107, 144, 196),
            new Color(127, 167, 222)
    };
    private static final Color CODE_WHITE = new Color(245, 248, 255);
    private static final Color GUTTER_MUTED = new Color(102, 121, 150);
    private static final Color HOVER_GOLD = new Color(240, 186, 82);
    private static final Color HOVER_GOLD_GLOW = new Color(240, 186, 82, 58);
    private static final Color BRONZE_RIM = new Color(184, 143, 90);
    private static final Color TEXT_PRIMARY = new Color(238, 244, 252);
    private static final Color TEXT_MUTED = new Color(143, 162, 188);

    /**
     * Used only for the file-kind swatch in the card header.
     */
    private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();

    /**
     * A monospaced face is needed because block x positions are computed as indent columns times
     * the width of 'M'.
     */
    private final Font codeFont = createMonoFont(13);
    private final Font gutterFont = createMonoFont(11);
    private final Font hudTitleFont = new Font("SansSerif", Font.BOLD, 12);
    private final Font hudMetaFont = new Font("SansSerif", Font.PLAIN, 11);
    private final Font hudBtnFont = new Font("SansSerif", Font.BOLD, 11);
    private final Font headerSigFont = createMonoFont(13).deriveFont(Font.BOLD);
    private final Font smallBoldFont = new Font("SansSerif", Font.BOLD, 10);
    private final Font smallFont = new Font("SansSerif", Font.PLAIN, 11);
    private final Font railFont = new Font("Monospaced", Font.BOLD, 9);

    /**
     * Zero-based index of the first shown row, relative to the member's start line. It is kept
     * fractional so that small wheel deltas accumulate, and it is floored when drawing.
     */
    private double scrollLineOffset = 0.0;
    /**
     * Holds 40 until the first paint measures the real count; the scroll methods clamp against it.
     */
    private int lastVisibleLineCount = 40;
    /**
     * Line count of the last painted member, used to bound scrolling between paints.
     */
    private int lastTotalLineCount = 1;
    /**
     * -1 means no line is hovered; paint and the badge test for a positive value.
     */
    private int lastHoveredFileLine = -1;
    private ScopeBlock lastHoveredBlock = null;

    /**
     * Hit boxes written while painting and read by the isOver methods. They describe the last
     * frame's geometry in the drawing coordinates of paint's Graphics.
     */
    private final Rectangle2D.Double hudBarBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double shadingBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double backBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double ghostOffBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailTrackBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailOuterBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double cardBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double codeViewportBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double minimapFrameBounds = new Rectangle2D.Double();
    /**
     * Reset at the top of paint and by clearInteractiveState, so hit tests answer false until a
     * region has actually been painted.
     */
    private boolean visible = false;
    private boolean minimapVisible = false;
    private boolean dimRailVisible = false;

    /**
     * Returns to the first row and forgets the hover, but leaves the visibility flags and hit
     * boxes as they are.
     */
    void resetScroll() {
        scrollLineOffset = 0.0;
        lastHoveredFileLine = -1;
        lastHoveredBlock = null;
    }

    /**
     * Places the target row four rows below the top for context. For example, relativeLine 30,
     * totalLines 100 and 20 visible rows give a bound of 80 and an offset of 26. The floor here is
     * 10 visible rows while scrollByLines uses 8; paint re-clamps against the real count either
     * way.
     */
    void scrollToRelativeLine(int relativeLine, int totalLines) {
        scrollLineOffset = clamp(relativeLine - 4.0, 0.0,
                Math.max(0, totalLines - Math.max(10, lastVisibleLineCount)));
    }

    /**
     * Positive values scroll down. The upper bound is built from the previous paint's counts: 50
     * total lines and 30 visible rows allow an offset of at most 20.
     */
    void scrollByLines(double lines) {
        int maxScroll = Math.max(0, lastTotalLineCount - Math.max(8, lastVisibleLineCount));
        scrollLineOffset = clamp(scrollLineOffset + lines, 0.0, maxScroll);
    }

    void scrollToMinimapY(int y) {
        if (!minimapVisible || minimapFrameBounds.height <= 1.0) {
            return;
        }
        double frac = clamp((y - minimapFrameBounds.y) / minimapFrameBounds.height, 0.0, 1.0);
        double targetLine = frac * lastTotalLineCount;
        int maxScroll = Math.max(0, lastTotalLineCount - Math.max(8, lastVisibleLineCount));
        scrollLineOffset = clamp(targetLine - lastVisibleLineCount * 0.5, 0.0, maxScroll);
    }

    /**
     * Disables every hit test until the next paint, and clears the hover. The scroll position is
     * kept.
     */
    void clearInteractiveState() {
        visible = false;
        minimapVisible = false;
        dimRailVisible = false;
        lastHoveredFileLine = -1;
        lastHoveredBlock = null;
    }

    boolean isOverHudBar(int x, int y) {
        return visible && hudBarBounds.contains(x, y);
    }

    boolean isOverShadingButton(int x, int y) {
        return visible && shadingBtnBounds.contains(x, y);
    }

    boolean isOverBackButton(int x, int y) {
        return visible && backBtnBounds.contains(x, y);
    }

    boolean isOverGhostOffButton(int x, int y) {
        return visible && ghostOffBtnBounds.contains(x, y);
    }

    /**
     * Uses the outer rail rectangle, 4 px larger on each side than the drawn rail, so the whole
     * control including its labels responds.
     */
    boolean isOverDimRail(int x, int y) {
        return dimRailVisible && dimRailOuterBounds.contains(x, y);
    }

    boolean isOverMinimap(int x, int y) {
        return minimapVisible && minimapFrameBounds.contains(x, y);
    }

    boolean isOverCodeViewport(int x, int y) {
        return visible && codeViewportBounds.contains(x, y);
    }

    /**
     * Converts a y on the slider track to a background visibility between 0 and 1, with the top of
     * the track giving 1. When the rail was not painted it returns 0.14. For example, a track at y
     * 100 with height 100 maps y 150 to 0.5, y 198 to 0.02, which snaps to 0, and y 103 to 0.97,
     * which snaps to 1.
     */
    double bgVisibilityForDimRailY(int y) {
        if (!dimRailVisible || dimRailTrackBounds.height <= 1.0) {
            return 0.14;
        }
        double frac = clamp((y - dimRailTrackBounds.y) / dimRailTrackBounds.height, 0.0, 1.0);
        double vis = 1.0 - frac; // top of the track = 1.0, bottom = 0.0
        // snap near the endpoints
        if (vis < 0.035) {
            return 0.0;
        }
        if (vis > 0.965) {
            return 1.0;
        }
        // Rounds to hundredths, so 0.4567 becomes 0.46, matching the whole-percent label on the
        // rail.
        return (double) Math.round(vis * 100.0) / 100.0;
    }

    int pickFileLineAt(int x, int y, MemberNode node) {
        if (node == null || !isOverCodeViewport(x, y)) {
            return -1;
        }
        int startIdx = (int) Math.floor(scrollLineOffset);
        double relativeY = y - (codeViewportBounds.y + CARD_PAD_TOP);
        // The padding strip above the first row picks nothing.
        if (relativeY < 0.0) {
            return -1;
        }
        int localIdx = startIdx + (int) Math.floor(relativeY / LINE_HEIGHT_PX);
        int fileLine = node.getStartLine() + localIdx;
        // Rows below the member's last line, such as empty space at the bottom of a short member,
        // give -1.
        if (fileLine < node.getStartLine() || fileLine > node.getEndLine()) {
            return -1;
        }
        return fileLine;
    }

    /**
     * The HUD bar, rail and minimap are drawn on top of the card, so the pointer over any of them
     * clears the hover instead of picking the line underneath.
     */
    void updateHover(int x, int y, MemberNode node) {
        if (node == null || isOverHudBar(x, y)
                || isOverDimRail(x, y) || isOverMinimap(x, y)) {
            lastHoveredFileLine = -1;
            lastHoveredBlock = null;
            return;
        }
        lastHoveredFileLine = pickFileLineAt(x, y, node);
        // Only a positive line looks up a block, so a -1 pick leaves the block null as well.
        lastHoveredBlock = lastHoveredFileLine > 0 ? node.findDeepestBlockAtLine(lastHoveredFileLine) : null;
    }

    int getHoveredFileLine() {
        return lastHoveredFileLine;
    }

    ScopeBlock getHoveredBlock() {
        return lastHoveredBlock;
    }

    /**
     * Draws back to front: backdrop dim, card, header, gutter, hills, flow highlights, hover row,
     * hover outlines, text, bottom fade and minimap, all clipped to the card. The hover badge, HUD
     * bar, rail and legend follow outside that clip. The three visibility flags are cleared first,
     * so an early return leaves every hit test false.
     */
    void paint(Graphics2D g, FileAnatomy anatomy, MemberNode node,
               int width, int height, double bgVisibility, boolean hillsEnabled,
               int hoverX, int hoverY,
               boolean shadingHover, boolean backHover, boolean ghostOffHover, boolean railHover,
               Set<Integer> highlightedLines) {
        visible = false;
        minimapVisible = false;
        dimRailVisible = false;
        if (anatomy == null || node == null || width <= 0 || height <= 0) {
            return;
        }

        // Alpha of the backdrop is 255 times (1 - blend). A blend of 0.14 gives 219, and a blend
        // of 1 gives 0, which skips the fill entirely.
        double blend = clamp(bgVisibility, 0.0, 1.0);
        int dim = (int) Math.round(255.0 * (1.0 - blend));
        if (dim > 0) {
            g.setColor(new Color(12, 16, 23, dim));
            g.fillRect(0, 0, width, height);
        }

        // The margin is width/12 clamped to 72 to 110 px, so a 1200 px window gets 100 px margins
        // and a 1000 px card. The card height leaves 64 px above and 46 px below, with minimums of
        // 360 by 220.
        int margin = Math.max(72, Math.min(110, width / 12));
        int cardX = margin;
        int cardY = 64;
        int cardW = Math.max(360, width - margin * 2);
        int cardH = Math.max(220, height - cardY - 46);
        cardBounds.setRect(cardX, cardY, cardW, cardH);
        visible = true;

        Color[] fills = FILL_LIGHTER;
        Color[] borders = BORDER_LIGHTER;
        Color cardFill = FILL_LIGHTER[0];

        // Shadow copy of the card, offset 4 px right and 7 px down, drawn before the card itself.
        g.setColor(new Color(0, 0, 0, 145));
        g.fill(new RoundRectangle2D.Double(cardX + 4, cardY + 7, cardW, cardH, 14, 14));
        RoundRectangle2D.Double cardShape = new RoundRectangle2D.Double(cardX, cardY, cardW, cardH, 13, 13);
        g.setColor(cardFill);
        g.fill(cardShape);
        g.setStroke(new BasicStroke(1.35F));
        g.setColor(withAlpha(BRONZE_RIM, 155));
        g.draw(cardShape);

        // The clip is saved here and restored after the minimap; everything in between is confined
        // to the rounded card.
        Shape oldClip = g.getClip();
        g.setClip(cardShape);

        paintCardHeader(g, anatomy, node, cardX, cardY, cardW);

        int bodyY = cardY + CARD_HEADER_H;
        int bodyH = Math.max(80, cardH - CARD_HEADER_H);
        int totalLines = node.getLineCount();
        lastTotalLineCount = totalLines;
        // The minimap needs a card at least 660 px wide and a member of at least 10 lines. It
        // takes 212 px from the code width.
        boolean showMinimap = cardW >= 660 && totalLines >= 10;
        int minimapW = showMinimap ? 212 : 0;
        int codeW = cardW - minimapW;
        codeViewportBounds.setRect(cardX, bodyY, codeW, bodyH);

        // Rows that fit equal the body height minus 20 px of padding, divided by 16. A 500 px body
        // gives 30 rows. Re-clamping the offset afterwards keeps it valid after a resize or a
        // shorter member.
        lastVisibleLineCount = Math.max(1, (bodyH - CARD_PAD_TOP * 2) / LINE_HEIGHT_PX);
        int maxScroll = Math.max(0, totalLines - lastVisibleLineCount);
        scrollLineOffset = clamp(scrollLineOffset, 0.0, maxScroll);
        int startIdx = (int) Math.floor(scrollLineOffset);
        // endIdx is inclusive and reaches startIdx + visible rows, so one extra, partly hidden row
        // is drawn and cut by the clip. It never goes past the last line.
        int endIdx = Math.min(totalLines - 1, startIdx + lastVisibleLineCount);

        int baseIndent = node.getBaseIndentCols();
        // Narrowed to the code area so that long lines do not run into the minimap column.
        g.setClip(new Rectangle2D.Double(cardX, bodyY, codeW, bodyH));

        g.setColor(new Color(16, 21, 30));
        g.fillRect(cardX, bodyY, GUTTER_W, bodyH);
        g.setColor(new Color(33, 44, 61));
        g.drawLine(cardX + GUTTER_W, bodyY, cardX + GUTTER_W, bodyY + bodyH);

        g.setFont(codeFont);
        FontMetrics codeFm = g.getFontMetrics();
        // The column width is at least 7 px even if the font reports less.
        int charW = Math.max(7, codeFm.charWidth('M'));
        int textX = cardX + GUTTER_W + 14;
        int rightPad = 18;
        int blockRight = cardX + codeW - rightPad;

        // A copy is sorted by ascending depth so that deeper blocks paint over their parents.
        // List.sort is stable, so blocks of equal depth keep the node's order.
        List<ScopeBlock> allBlocks = new ArrayList<>(node.getAllBlocks());
        allBlocks.sort(Comparator.comparingInt(ScopeBlock::getDepth));

        if (hillsEnabled) {
            for (ScopeBlock block : allBlocks) {
                int relStart = block.getStartLine() - node.getStartLine();
                int relEnd = block.getEndLine() - node.getStartLine();
                // Blocks lying wholly above or below the visible rows are skipped.
                if (relEnd < startIdx || relStart > endIdx) {
                    continue;
                }
                int d = Math.min(block.getDepth(), fills.length - 1);
                // The left edge sits one column before the block's indent, minus 6 px. With indent
                // 8 and charW 8 that is textX + 50. The right edge moves 9 px inward per level
                // beyond depth 1 but always leaves the block at least 60 px wide.
                int blockX = textX + Math.max(0, block.getIndentCols() - 1) * charW - 6;
                int shrinkPerDepth = 9;
                int rightEdge = blockRight - (block.getDepth() - 1) * shrinkPerDepth;
                rightEdge = Math.max(blockX + 60, rightEdge);
                // y1 is the top of the block's first row and y2 the bottom of its last row. With
                // bodyY 102, relStart 3 and startIdx 0, y1 is 102 + 10 + 48 - 1 = 159. Rows above
                // the viewport give negative offsets that the clip discards.
                int y1 = bodyY + CARD_PAD_TOP + (relStart - startIdx) * LINE_HEIGHT_PX - 1;
                int y2 = bodyY + CARD_PAD_TOP + (relEnd - startIdx + 1) * LINE_HEIGHT_PX - 1;

                RoundRectangle2D.Double blockRect = new RoundRectangle2D.Double(
                        blockX, y1 + 1, rightEdge - blockX, Math.max(14, y2 - y1 - 2), 6, 6);

                g.setColor(fills[d]);
                g.fill(blockRect);
                g.setColor(borders[d]);
                g.setStroke(new BasicStroke(1.0F));
                g.draw(blockRect);

                // A narrow bar in a brightened border colour marks the block's left edge.
                Color spineColor = brighten(borders[d], 22);
                g.setColor(withAlpha(spineColor, 200));
                g.fill(new RoundRectangle2D.Double(blockX, y1 + 3, 2.5, Math.max(6, y2 - y1 - 6), 2, 2));

                // The depth badge is shown only for blocks of four or more lines whose first row
                // is on screen, so that it is never placed above the viewport. It is also left off
                // the hovered block, which gets a gold outline later.
                if (block.getLineCount() >= 4 && block != lastHoveredBlock && relStart >= startIdx) {
                    String badge = "D" + block.getDepth();
                    g.setFont(smallBoldFont);
                    FontMetrics badgeFm = g.getFontMetrics();
                    g.setColor(new Color(210, 226, 246, 105));
                    g.drawString(badge, rightEdge - badgeFm.stringWidth(badge) - 7, y1 + 12);
                }
            }
        }

        // highlightedLines holds file line numbers. Only visible rows are tested, each getting a
        // faint gold band and a 3 px gold bar at the left.
        if (highlightedLines != null && !highlightedLines.isEmpty()) {
            int flowCodeStartX = cardX + GUTTER_W + 1;
            int flowCodeW = codeW - GUTTER_W - 1;
            for (int localIdx = startIdx; localIdx <= endIdx; localIdx++) {
                int fileLine = node.getStartLine() + localIdx;
                if (highlightedLines.contains(fileLine)) {
                    int yy = bodyY + CARD_PAD_TOP + (localIdx - startIdx) * LINE_HEIGHT_PX;
                    g.setColor(FlowPalette.withAlpha(FlowPalette.HOP_0_GOLD, 32));
                    g.fillRect(flowCodeStartX, yy - 1, flowCodeW, LINE_HEIGHT_PX);
                    g.setColor(FlowPalette.HOP_0_GOLD);
                    g.fillRect(flowCodeStartX, yy - 1, 3, LINE_HEIGHT_PX);
                }
            }
        }

        // The hovered row gets a faint gold tint, but only when it lies inside this member and
        // within the drawn rows.
        if (lastHoveredFileLine >= node.getStartLine() && lastHoveredFileLine <= node.getEndLine()) {
            int localIdx = lastHoveredFileLine - node.getStartLine();
            if (localIdx >= startIdx && localIdx <= endIdx) {
                int yy = bodyY + CARD_PAD_TOP + (localIdx - startIdx) * LINE_HEIGHT_PX;
                g.setColor(new Color(240, 186, 82, 22));
                g.fillRect(cardX + GUTTER_W + 1, yy - 1, codeW - GUTTER_W - 1, LINE_HEIGHT_PX);
            }
        }

        // Outlines run along the hovered block's ancestor chain, with the same geometry as the
        // hills so they trace the hill edges. The hovered block itself gets a wide glow stroke
        // under a thin solid one, and its ancestors get a single fainter stroke.
        if (lastHoveredBlock != null) {
            for (ScopeBlock outlineBlock : node.findAncestorChain(lastHoveredBlock)) {
                boolean isLeaf = outlineBlock == lastHoveredBlock;
                int relStart = outlineBlock.getStartLine() - node.getStartLine();
                int relEnd = outlineBlock.getEndLine() - node.getStartLine();
                int blockX = textX + Math.max(0, outlineBlock.getIndentCols() - 1) * charW - 6;
                int shrinkPerDepth = 9;
                int rightEdge = blockRight - (outlineBlock.getDepth() - 1) * shrinkPerDepth;
                rightEdge = Math.max(blockX + 60, rightEdge);
                int y1 = bodyY + CARD_PAD_TOP + (relStart - startIdx) * LINE_HEIGHT_PX - 1;
                int y2 = bodyY + CARD_PAD_TOP + (relEnd - startIdx + 1) * LINE_HEIGHT_PX - 1;
                RoundRectangle2D.Double outline = new RoundRectangle2D.Double(
                        blockX, y1 + 1, rightEdge - blockX, Math.max(14, y2 - y1 - 2), 6, 6);
                if (isLeaf) {
                    g.setColor(HOVER_GOLD_GLOW);
                    g.setStroke(new BasicStroke(4.5F));
                    g.draw(outline);
                    g.setColor(HOVER_GOLD);
                    g.setStroke(new BasicStroke(1.55F));
                    g.draw(outline);
                } else {
                    g.setColor(new Color(240, 186, 82, 95));
                    g.setStroke(new BasicStroke(1.05F));
                    g.draw(outline);
                }
            }
        }

        // Text is drawn last in the body so that it sits above hills, highlights and outlines. The
        // baseline is 12 px into each 16 px row.
        for (int localIdx = startIdx; localIdx <= endIdx; localIdx++) {
            int fileLine = node.getStartLine() + localIdx;
            int yBase = bodyY + CARD_PAD_TOP + (localIdx - startIdx) * LINE_HEIGHT_PX + 12;

            boolean inBlock = lastHoveredBlock != null && lastHoveredBlock.containsLine(fileLine);
            boolean hovered = fileLine == lastHoveredFileLine;
            g.setFont(gutterFont);
            FontMetrics gutFm = g.getFontMetrics();
            String gutter = String.valueOf(fileLine);
            // The line number turns gold on the hovered row and amber inside the hovered block.
            g.setColor(hovered ? HOVER_GOLD : (inBlock ? new Color(224, 184, 102) : GUTTER_MUTED));
            g.drawString(gutter, cardX + GUTTER_W - gutFm.stringWidth(gutter) - 10, yBase);

            // Removes the member's base indent so its outermost lines start at textX, in the same
            // column space used to place the hills.
            String code = stripVisualIndent(anatomy.getLine(fileLine), baseIndent);
            g.setFont(codeFont);
            g.setColor(CODE_WHITE);
            g.drawString(code, textX, yBase);
        }

        // When rows remain below, a 32 px gradient from transparent card colour to alpha 235 fades
        // the bottom of the code area.
        if (startIdx + lastVisibleLineCount < totalLines) {
            g.setPaint(new GradientPaint(
                    0f, bodyY + bodyH - 32, withAlpha(cardFill, 0),
                    0f, bodyY + bodyH, withAlpha(cardFill, 235)));
            g.fillRect(cardX + GUTTER_W + 1, bodyY + bodyH - 32, codeW - GUTTER_W - 1, 32);
        }

        if (showMinimap) {
            // The clip is widened back to the card because the minimap lies to the right of the
            // code clip.
            g.setClip(cardShape);
            paintMinimap(g, anatomy, node, allBlocks, cardX + codeW, bodyY,
                    minimapW, bodyH, startIdx, endIdx, baseIndent, hillsEnabled, fills, borders);
        }

        // Restored before the overlays, which extend beyond the card.
        g.setClip(oldClip);

        // The badge appears only for a positive hovered line. The HUD, rail and legend are painted
        // every frame and record their hit boxes.
        if (lastHoveredFileLine > 0) {
            paintHoverSyncBadge(g, anatomy, node, width, height, hoverX, hoverY);
        }
        paintHudBar(g, anatomy, node, width, hillsEnabled, shadingHover, backHover, ghostOffHover);
        paintDimRail(g, blend, height, railHover);
        paintBottomDepthLegend(g, width, height, hillsEnabled, fills, borders);
    }

    /**
     * The signature is clipped to w - 420 px (at least 140), so a 1000 px card allows 580 px. The
     * line range follows it only if it ends 210 px short of the right edge, keeping clear of the
     * right-aligned pill.
     */
    private void paintCardHeader(Graphics2D g, FileAnatomy anatomy, MemberNode node,
                                 int x, int y, int w) {
        g.setColor(new Color(24, 32, 45));
        g.fillRect(x, y, w, CARD_HEADER_H);
        g.setColor(new Color(42, 54, 74));
        g.drawLine(x, y + CARD_HEADER_H, x + w, y + CARD_HEADER_H);

        shapeRenderer.paintLegendSwatch(g, anatomy.getFileKind(), x + 14, y + 10, 18);

        g.setFont(headerSigFont);
        FontMetrics sigFm = g.getFontMetrics();
        int maxSigW = Math.max(140, w - 420);
        String sig = clipText(node.getSignature(), sigFm, maxSigW);
        g.setColor(CODE_WHITE);
        g.drawString(sig, x + 40, y + 24);

        g.setFont(smallFont);
        g.setColor(TEXT_MUTED);
        String meta = "Lines " + node.getStartLine() + "\u2013" + node.getEndLine();
        int metaX = x + 40 + sigFm.stringWidth(sig) + 14;
        if (metaX + 120 < x + w - 210) {
            g.drawString(meta, metaX, y + 24);
        }

        String syncLabel = "Click any line \u2192 sync IDE";
        // The pill width is its label width plus 26 px, and it is right-aligned 14 px inside the
        // header.
        int pillW = g.getFontMetrics().stringWidth(syncLabel) + 26;
        int pillX = x + w - pillW - 14;
        RoundRectangle2D.Double pill = new RoundRectangle2D.Double(pillX, y + 8, pillW, 22.0, 11, 11);
        g.setColor(new Color(28, 42, 59));
        g.fill(pill);
        g.setStroke(new BasicStroke(1.0F));
        g.setColor(new Color(59, 91, 122));
        g.draw(pill);
        g.setColor(new Color(69, 212, 156));
        g.fillOval(pillX + 9, y + 16, 6, 6);
        g.setColor(new Color(200, 220, 240));
        g.drawString(syncLabel, pillX + 20, y + 23);
    }

    /**
     * Scales the whole member into the frame at frameH / lineCount pixels per line, so a 400 px
     * frame and 200 lines give 2 px per line. It records minimapFrameBounds, which
     * scrollToMinimapY and isOverMinimap read.
     */
    private void paintMinimap(Graphics2D g, FileAnatomy anatomy, MemberNode node,
                              List<ScopeBlock> allBlocks,
                              int x, int y, int w, int h,
                              int startIdx, int endIdx, int baseIndent,
                              boolean hillsEnabled, Color[] fills, Color[] borders) {
        g.setColor(new Color(37, 49, 69));
        g.drawLine(x, y, x, y + h);
        g.setColor(new Color(16, 21, 30));
        g.fillRect(x + 1, y, w - 1, h);

        g.setFont(smallBoldFont);
        g.setColor(TEXT_MUTED);
        g.drawString("OVERVIEW  (" + node.getLineCount() + " lines)", x + 14, y + 20);

        int frameX = x + 14;
        int frameY = y + 30;
        int frameW = w - 28;
        int frameH = Math.max(40, h - 44);
        minimapFrameBounds.setRect(frameX, frameY, frameW, frameH);
        minimapVisible = true;
        RoundRectangle2D.Double frame = new RoundRectangle2D.Double(frameX, frameY, frameW, frameH, 6, 6);
        g.setColor(hillsEnabled ? fills[0] : FILL_LIGHTER[0]);
        g.fill(frame);
        g.setColor(new Color(35, 47, 66));
        g.draw(frame);

        int lineCount = Math.max(1, node.getLineCount());
        double scaleY = frameH / (double) lineCount;

        if (hillsEnabled) {
            for (ScopeBlock block : allBlocks) {
                int d = Math.min(block.getDepth(), fills.length - 1);
                int relStart = block.getStartLine() - node.getStartLine();
                int relEnd = block.getEndLine() - node.getStartLine();
                // Each level beyond depth 1 indents a block 11 px on the left and 4 px on the
                // right, capped after four levels. The mini block is kept at least 10 px wide and
                // 2 px tall.
                int xInset = Math.min(4, block.getDepth() - 1) * 11;
                int bx1 = frameX + 5 + xInset;
                int bx2 = frameX + frameW - 5 - Math.min(4, block.getDepth() - 1) * 4;
                int by1 = frameY + (int) Math.round(relStart * scaleY);
                int by2 = frameY + (int) Math.round((relEnd + 1) * scaleY);
                RoundRectangle2D.Double mini = new RoundRectangle2D.Double(
                        bx1, by1, Math.max(10, bx2 - bx1), Math.max(2, by2 - by1 - 1), 3, 3);
                g.setColor(fills[d]);
                g.fill(mini);
                // The hovered block is rimmed in gold with a thicker stroke so it stands out at
                // minimap scale.
                g.setColor(block == lastHoveredBlock ? HOVER_GOLD : borders[d]);
                g.setStroke(new BasicStroke(block == lastHoveredBlock ? 1.3F : .75F));
                g.draw(mini);
            }
        }

        // Each non-blank line becomes a 1 px tick. Its x is frameX + 7 plus 2.5 px per indent
        // column, and its width is 1.25 px per trimmed character, at least 6 px and capped 8 px
        // before the frame's right edge. Indent 8 and 40 characters give x frameX + 27 and width
        // 50; ticks of 2 px or less are skipped.
        g.setColor(new Color(235, 242, 255, 58));
        for (int local = 0; local < lineCount; local++) {
            String code = stripVisualIndent(anatomy.getLine(node.getStartLine() + local), baseIndent);
            String trimmed = code.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            int lx = frameX + 7 + (int) (visualIndentCols(code) * 2.5);
            int lw = Math.min(frameX + frameW - 8 - lx, Math.max(6, (int) (trimmed.length() * 1.25)));
            // Each tick sits at the middle of its line's band.
            int ly = frameY + (int) Math.round((local + 0.5) * scaleY);
            if (lw > 2) {
                g.fillRect(lx, ly, lw, 1);
            }
        }

        // The viewport box spans rows startIdx to endIdx on the minimap scale. It is at least 14
        // px tall and never taller than the frame.
        int vpY = frameY + (int) Math.round(startIdx * scaleY);
        int vpH = Math.max(14, frameY + (int) Math.round(Math.min(lineCount, endIdx + 1) * scaleY) - vpY);
        RoundRectangle2D.Double viewport = new RoundRectangle2D.Double(
                frameX - 2, vpY, frameW + 4, Math.min(frameH, vpH), 5, 5);
        g.setColor(new Color(82, 139, 230, 28));
        g.fill(viewport);
        g.setColor(new Color(116, 168, 240, 190));
        g.setStroke(new BasicStroke(1.25F));
        g.draw(viewport);
    }

    /**
     * The badge shows the hovered block's header, or the line with depth 0 when no block contains
     * it. Its width is the widest of the three strings plus 24 px, clamped to 210 to 340 px. It
     * sits 28 px right of the cursor unless that would overrun the viewport's right edge; if that
     * pushes it into the gutter it snaps to the right. It goes 18 px above the cursor, or 24 px
     * below when that would leave the viewport top.
     */
    private void paintHoverSyncBadge(Graphics2D g, FileAnatomy anatomy, MemberNode node,
                                     int width, int height, int hoverX, int hoverY) {
        String primary = lastHoveredBlock != null
                ? lastHoveredBlock.getHeader()
                : "Line " + lastHoveredFileLine + " (Depth 0)";
        String secondary = lastHoveredBlock != null
                ? String.format("Lines %d\u2013%d  \u00b7  Depth %d  \u00b7  %d lines",
                lastHoveredBlock.getStartLine(), lastHoveredBlock.getEndLine(),
                lastHoveredBlock.getDepth(), lastHoveredBlock.getLineCount())
                : anatomy.getName() + " \u00b7 " + node.getName();
        String syncHint = "Click \u2192 sync IDE to line " + lastHoveredFileLine;

        // Both fonts are measured before drawing because the badge width must be known before
        // anything is placed.
        g.setFont(codeFont.deriveFont(Font.BOLD, 11.5F));
        FontMetrics primaryMetrics = g.getFontMetrics();
        g.setFont(smallFont);
        FontMetrics smallMetrics = g.getFontMetrics();
        int badgeW = Math.min(340, Math.max(210, Math.max(primaryMetrics.stringWidth(primary),
                Math.max(smallMetrics.stringWidth(secondary), smallMetrics.stringWidth(syncHint))) + 24));
        int badgeH = 64;
        int badgeX = (int) Math.min(codeViewportBounds.x + codeViewportBounds.width - badgeW - 16, hoverX + 28);
        if (badgeX < codeViewportBounds.x + GUTTER_W + 20) {
            badgeX = (int) (codeViewportBounds.x + codeViewportBounds.width - badgeW - 16);
        }
        int badgeY = hoverY - badgeH - 18;
        if (badgeY < codeViewportBounds.y + 8) {
            badgeY = hoverY + 24;
        }
        // The final clamp keeps the badge 8 px below the viewport top and, with 64 px height plus
        // 46 px, above the bottom legend.
        badgeY = (int) clamp(badgeY, codeViewportBounds.y + 8, height - badgeH - 46);

        g.setColor(new Color(0, 0, 0, 135));
        g.fill(new RoundRectangle2D.Double(badgeX + 2, badgeY + 4, badgeW, badgeH, 9, 9));
        RoundRectangle2D.Double badge = new RoundRectangle2D.Double(badgeX, badgeY, badgeW, badgeH, 9, 9);
        g.setColor(new Color(22, 29, 41, 244));
        g.fill(badge);
        g.setStroke(new BasicStroke(1.15F));
        g.setColor(HOVER_GOLD);
        g.draw(badge);

        g.setFont(codeFont.deriveFont(Font.BOLD, 11.5F));
        g.setColor(CODE_WHITE);
        g.drawString(clipText(primary, primaryMetrics, badgeW - 22), badgeX + 12, badgeY + 20);
        g.setFont(smallFont);
        g.setColor(TEXT_MUTED);
        g.drawString(clipText(secondary, smallMetrics, badgeW - 22), badgeX + 12, badgeY + 38);
        g.setFont(smallBoldFont);
        g.setColor(HOVER_GOLD);
        g.drawString(syncHint, badgeX + 12, badgeY + 54);
    }

    /**
     * The title drops the member name when it equals the file name. The bar width is the sum of
     * text, buttons and gaps; when that exceeds width - 24 the meta text is shortened and the
     * width is capped. The bar is centred with at least 12 px on the left. Buttons are laid out
     * right to left from the bar's right edge, and their rectangles become the hit boxes.
     */
    private void paintHudBar(Graphics2D g, FileAnatomy anatomy, MemberNode node,
                             int width, boolean hillsEnabled,
                             boolean shadingHover, boolean backHover, boolean ghostOffHover) {
        String title = anatomy.getName().equals(node.getName())
                ? anatomy.getName()
                : anatomy.getName() + "  \u203a  " + node.getName();
        String meta = node.getLineCount() + " lines \u00b7 D" + node.getMaxDepth()
                + " \u00b7 " + node.getBlockCount() + " blocks";
        String shadingLabel = hillsEnabled ? "Hills: On" : "Hills: Off";
        String backLabel = "\u2190 Back";
        String ghostOffLabel = "Ghost Off  \u00d7";

        g.setFont(hudTitleFont);
        FontMetrics titleFm = g.getFontMetrics();
        g.setFont(hudMetaFont);
        FontMetrics metaFm = g.getFontMetrics();
        g.setFont(hudBtnFont);
        FontMetrics btnFm = g.getFontMetrics();

        int titleW = titleFm.stringWidth(title);
        int metaW = metaFm.stringWidth(meta);
        int shadingW = btnFm.stringWidth(shadingLabel) + 16;
        int backW = btnFm.stringWidth(backLabel) + 16;
        int ghostW = btnFm.stringWidth(ghostOffLabel) + 16;
        int btnH = 26;
        int barH = 38;
        int padL = 14, padR = 8;
        int gapTitleMeta = 12;
        int gapMetaBtns = 14;
        int gap = 10;
        int backGap = 6;
        int barW = padL + titleW + gapTitleMeta + metaW + gapMetaBtns + shadingW + gap + backW + backGap + ghostW + padR;
        if (barW > width - 24) {
            // Compact meta text and tighter gaps; only the bar width uses the tighter gaps
            meta = node.getLineCount() + "L \u00b7 D" + node.getMaxDepth();
            metaW = metaFm.stringWidth(meta);
            barW = Math.min(width - 24, padL + titleW + 10 + metaW + 10 + shadingW + 8 + backW + backGap + ghostW + padR);
        }
        double barX = Math.max(12, (width - barW) * 0.5);
        double barY = 14;
        hudBarBounds.setRect(barX, barY, barW, barH);

        g.setColor(new Color(4, 7, 12, 135));
        g.fill(new RoundRectangle2D.Double(barX + 2, barY + 4, barW, barH, 19, 19));
        RoundRectangle2D.Double bar = new RoundRectangle2D.Double(barX, barY, barW, barH, 19, 19);
        g.setColor(new Color(18, 24, 35, 242));
        g.fill(bar);
        g.setStroke(new BasicStroke(1.2F));
        g.setColor(withAlpha(BRONZE_RIM, 185));
        g.draw(bar);

        // Vertical centring: baseline = bar top + (bar height - font height) / 2 + ascent. The
        // meta text and the buttons use the same formula.
        int titleY = (int) Math.round(barY + (barH - titleFm.getHeight()) * 0.5 + titleFm.getAscent());
        g.setFont(hudTitleFont);
        g.setColor(TEXT_PRIMARY);
        g.drawString(title, (int) Math.round(barX + padL), titleY);

        int metaY = (int) Math.round(barY + (barH - metaFm.getHeight()) * 0.5 + metaFm.getAscent());
        g.setFont(hudMetaFont);
        g.setColor(TEXT_MUTED);
        g.drawString(meta, (int) Math.round(barX + padL + titleW + gapTitleMeta), metaY);

        double ghostX = barX + barW - padR - ghostW;
        double backX = ghostX - backGap - backW;
        double shadingX = backX - gap - shadingW;
        double btnY = barY + (barH - btnH) * 0.5;
        shadingBtnBounds.setRect(shadingX, btnY, shadingW, btnH);
        backBtnBounds.setRect(backX, btnY, backW, btnH);
        ghostOffBtnBounds.setRect(ghostX, btnY, ghostW, btnH);
        // hillsEnabled is passed as the shading flag, so the blue style appears only while hills
        // are on. The third button takes its red style only while hovered.
        drawHudButton(g, shadingBtnBounds, shadingLabel, btnFm, shadingHover, hillsEnabled, false);
        drawHudButton(g, backBtnBounds, backLabel, btnFm, backHover, false, false);
        drawHudButton(g, ghostOffBtnBounds, ghostOffLabel, btnFm, ghostOffHover, false, true);
    }

    /**
     * Convenience overload that never draws the disabled style.
     */
    private void drawHudButton(Graphics2D g, Rectangle2D.Double rect, String text,
                               FontMetrics fm, boolean active, boolean shading, boolean ghostOff) {
        drawHudButton(g, rect, text, fm, active, shading, ghostOff, false);
    }

    /**
     * Style precedence is disabled first, then hovered ghost-off, then shading, then hovered, then
     * the plain default. The label is centred using the supplied metrics.
     */
    private void drawHudButton(Graphics2D g, Rectangle2D.Double rect, String text,
                               FontMetrics fm, boolean active, boolean shading,
                               boolean ghostOff, boolean disabled) {
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
                rect.x, rect.y, rect.width, rect.height, 13, 13);
        Color fill;
        Color rim;
        if (disabled) {
            // Grayed-out look
            fill = new Color(30, 36, 48, 135);
            rim = new Color(62, 74, 94, 110);
        } else if (ghostOff && active) {
            fill = new Color(196, 74, 84, 225);
            rim = new Color(248, 152, 160);
        } else if (shading) {
            fill = active ? new Color(64, 122, 192, 235) : new Color(52, 102, 164, 215);
            rim = new Color(118, 174, 238);
        } else if (active) {
            fill = new Color(66, 86, 118, 220);
            rim = new Color(138, 174, 222);
        } else {
            fill = new Color(44, 54, 72, 195);
            rim = new Color(102, 124, 158, 170);
        }
        g.setColor(fill);
        g.fill(shape);
        g.setStroke(new BasicStroke(1.05F));
        g.setColor(rim);
        g.draw(shape);
        g.setFont(hudBtnFont);
        g.setColor(disabled ? new Color(120, 134, 156, 150) : TEXT_PRIMARY);
        g.drawString(text, (int) Math.round(rect.x + (rect.width - fm.stringWidth(text)) * 0.5),
                (int) Math.round(rect.y + (rect.height - fm.getHeight()) * 0.5 + fm.getAscent()));
    }

    /**
     * The rail is 42 px wide, 34% of the window height clamped to 154 to 224 px, centred
     * vertically plus 14 px and never above y 66. The track is inset 8 px at the sides and 26 px
     * top and bottom; it is the region bgVisibilityForDimRailY maps. A 600 px window gives h 204,
     * y 212, a track from y 238 and a height of 152.
     */
    private void paintDimRail(Graphics2D g, double visibility, int height, boolean hover) {
        double w = 42.0;
        double h = clamp(height * 0.34, 154.0, 224.0);
        double x = 14.0;
        double y = Math.max(66.0, (height - h) * 0.5 + 14.0);

        dimRailOuterBounds.setRect(x - 4.0, y - 4.0, w + 8.0, h + 8.0);
        dimRailTrackBounds.setRect(x + 8.0, y + 26.0, w - 16.0, h - 52.0);
        dimRailVisible = true;

        RoundRectangle2D.Double rail = new RoundRectangle2D.Double(x, y, w, h, 14, 14);
        g.setColor(new Color(16, 22, 32, hover ? 236 : 206));
        g.fill(rail);
        g.setStroke(new BasicStroke(hover ? 1.25F : 1.0F));
        g.setColor(withAlpha(BRONZE_RIM, hover ? 215 : 135));
        g.draw(rail);

        g.setFont(railFont);
        FontMetrics fm = g.getFontMetrics();
        int percent = (int) Math.round(visibility * 100.0);
        String bgLabel = "BG";
        // Zero percent reads SOLO and turns both the label and the knob gold.
        String valueLabel = percent <= 0 ? "SOLO" : (percent + "%");

        g.setColor(withAlpha(BRONZE_RIM, 225));
        g.drawString(bgLabel, (int) Math.round(x + (w - fm.stringWidth(bgLabel)) * 0.5), (int) Math.round(y + 16.0));
        g.setColor(percent <= 0 ? HOVER_GOLD : new Color(184, 200, 222));
        g.drawString(valueLabel, (int) Math.round(x + (w - fm.stringWidth(valueLabel)) * 0.5),
                (int) Math.round(y + h - 9.0));

        double trackCX = x + w * 0.5;
        double trackTop = dimRailTrackBounds.y;
        double trackBottom = dimRailTrackBounds.y + dimRailTrackBounds.height;
        g.setStroke(new BasicStroke(2.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setColor(new Color(62, 76, 100, 165));
        g.drawLine((int) Math.round(trackCX), (int) Math.round(trackTop),
                (int) Math.round(trackCX), (int) Math.round(trackBottom));

        // fillY inverts the mapping in bgVisibilityForDimRailY, so the knob sits where the pointer
        // set it. The filled segment is skipped at 1% or less.
        double fillY = trackBottom - visibility * dimRailTrackBounds.height;
        if (visibility > 0.01) {
            g.setStroke(new BasicStroke(2.6F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g.setColor(withAlpha(BRONZE_RIM, 210));
            g.drawLine((int) Math.round(trackCX), (int) Math.round(fillY),
                    (int) Math.round(trackCX), (int) Math.round(trackBottom));
        }

        double knobH = 18.0;
        double knobW = 24.0;
        // The knob is centred on fillY but clamped so it stays inside the track at both ends.
        double knobY = clamp(fillY - knobH * 0.5, trackTop, trackBottom - knobH);
        RoundRectangle2D.Double knob = new RoundRectangle2D.Double(trackCX - knobW * 0.5, knobY, knobW, knobH, 8, 8);
        g.setColor(withAlpha(percent <= 0 ? HOVER_GOLD : BRONZE_RIM, hover ? 230 : 190));
        g.fill(knob);
        g.setColor(new Color(244, 248, 255, 235));
        g.setStroke(new BasicStroke(1.0F));
        g.draw(knob);
    }

    /**
     * The legend bar is at most 660 px wide, centred and 10 px above the bottom. With hills on it
     * shows five swatches, D0 to D4, from fills indices 0 to 4. The scroll hint is added only when
     * it fits after the content on the left.
     */
    private void paintBottomDepthLegend(Graphics2D g, int width, int height, boolean hillsEnabled,
                                        Color[] fills, Color[] borders) {
        g.setFont(smallFont);
        FontMetrics fm = g.getFontMetrics();

        int barH = 26;
        int barW = Math.min(width - 36, 660);
        int barX = (width - barW) / 2;
        int barY = height - barH - 10;

        RoundRectangle2D.Double legendBar = new RoundRectangle2D.Double(barX, barY, barW, barH, 13, 13);
        g.setColor(new Color(16, 21, 30, 222));
        g.fill(legendBar);
        g.setStroke(new BasicStroke(1.0F));
        g.setColor(new Color(56, 68, 88, 170));
        g.draw(legendBar);

        int cursorX = barX + 14;
        int centerY = barY + (barH - fm.getHeight()) / 2 + fm.getAscent();

        if (hillsEnabled) {
            String title = "NESTING DEPTH:";
            g.setColor(TEXT_MUTED);
            g.drawString(title, cursorX, centerY);
            cursorX += fm.stringWidth(title) + 10;
            String[] labels = {"D0", "D1", "D2", "D3", "D4"};
            for (int d = 0; d < labels.length; d++) {
                int dotSize = 13;
                RoundRectangle2D.Double dot = new RoundRectangle2D.Double(cursorX, barY + 6, dotSize, dotSize, 3, 3);
                g.setColor(fills[d]);
                g.fill(dot);
                g.setColor(borders[d]);
                g.draw(dot);
                cursorX += dotSize + 4;
                g.setColor(TEXT_PRIMARY);
                g.drawString(labels[d], cursorX, centerY);
                cursorX += fm.stringWidth(labels[d]) + 12;
            }
        } else {
            g.setColor(TEXT_MUTED);
            String offText = "Source hills shading: OFF  (toggle Hills: On in top bar)";
            g.drawString(offText, cursorX, centerY);
            cursorX += fm.stringWidth(offText) + 14;
        }

        String scrollHint = "Wheel / Minimap: scroll  \u00b7  Esc: back";
        if (cursorX + fm.stringWidth(scrollHint) + 12 <= barX + barW) {
            g.setColor(new Color(148, 168, 198));
            g.drawString(scrollHint, barX + barW - fm.stringWidth(scrollHint) - 14, centerY);
        }
    }

    private static Font createMonoFont(int size) {
        Font candidate = new Font("Consolas", Font.PLAIN, size);
        // The Font constructor falls back to another family when the named one is not installed,
        // so checking getFamily detects that and the logical monospaced font is used instead.
        if ("Consolas".equalsIgnoreCase(candidate.getFamily())) {
            return candidate;
        }
        return new Font(Font.MONOSPACED, Font.PLAIN, size);
    }

    /**
     * Removes leading spaces and tabs up to indentCols columns, counting a tab as 4, and stops at
     * the first other character, so less-indented lines lose only what they have. "\t\tfoo" with 4
     * columns drops one tab and returns "    foo" once the remaining tab is expanded. A null line
     * returns "".
     */
    private static String stripVisualIndent(String line, int indentCols) {
        if (line == null || line.isEmpty() || indentCols <= 0) {
            return line == null ? "" : line;
        }
        int stripped = 0;
        int i = 0;
        while (i < line.length() && stripped < indentCols) {
            char c = line.charAt(i);
            if (c == ' ') {
                stripped += 1;
                i++;
            } else if (c == '\t') {
                stripped += 4;
                i++;
            } else {
                break;
            }
        }
        String out = line.substring(i);
        return out.replace("\t", "    ");
    }

    /**
     * Counts leading columns the same way, a tab being 4. On text from stripVisualIndent only
     * spaces remain.
     */
    private static int visualIndentCols(String line) {
        int cols = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') {
                cols += 1;
            } else if (c == '\t') {
                cols += 4;
            } else {
                break;
            }
        }
        return cols;
    }

    private static Color withAlpha(Color color, int alpha) {
        // The alpha is clamped to 0 to 255 before building the colour.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /**
     * Adds the amount to each channel, capped at 255, and returns an opaque colour: (100, 240,
     * 250) plus 22 gives (122, 255, 255).
     */
    private static Color brighten(Color color, int amount) {
        return new Color(Math.min(255, color.getRed() + amount),
                Math.min(255, color.getGreen() + amount),
                Math.min(255, color.getBlue() + amount));
    }

    /**
     * Text that fits is returned unchanged, and null gives "". Otherwise characters are removed
     * from the end until the width is at most max(8, maxWidth minus the ellipsis width), always
     * keeping one character, and an ellipsis is appended.
     */
    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        if (text == null || fm.stringWidth(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String ellipsis = "\u2026";
        int target = Math.max(8, maxWidth - fm.stringWidth(ellipsis));
        String candidate = text;
        while (candidate.length() > 1 && fm.stringWidth(candidate.substring(0, candidate.length())) > target) {
            candidate = candidate.substring(0, candidate.length() - 1);
        }
        return candidate + ellipsis;
    }

    /**
     * When min exceeds max the result is min, so callers' own bounds decide the outcome on
     * inverted ranges.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
