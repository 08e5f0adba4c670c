/*
 * Paints a one-row legend: a "LEGEND" label followed by folder and file-kind entries, each with a
 * swatch drawn by TileShapeRenderer and a short label, and vertical dividers between groups. Each
 * paint first measures the total width to center the row when it fits, then draws entries left to
 * right until the next one would overflow. The same pass rebuilds the hit rectangles and tooltip
 * texts that getToolTipText searches, so tooltips follow the last painted layout.
 */
package agora.ui.grid;

import agora.model.FileKind;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Compact horizontal legend strip for the grid scene.
 * Shows a colour swatch with shape hint beside a label for every
 * primary shape used on the 3D scene, grouped by category.
 * Height: {@value BAR_HEIGHT}px. Painted custom.
 */
public final class ShapeLegendBar extends JPanel {

  private static final long serialVersionUID = 1L;

  /**
   * These pixel spacings are used by both the measuring pass and the drawing pass, which must add
   * them in the same order to keep the centering correct.
   */
  private static final int BAR_HEIGHT = 28;
  private static final int SWATCH_SIZE = 14;
  private static final int ICON_TEXT_GAP = 5;
  private static final int ITEM_GAP = 14;
  private static final int GROUP_SEP_W = 14;

  // ------------------------------------------------------------------ //
  //  Internal legend entry (separator | folder | single file kind)
  // ------------------------------------------------------------------ //

  private static final class Entry {
    /**
     * A separator has an empty label and tooltip and never receives a hit zone.
     */
    static Entry sep() {
      return new Entry(true, false, null, "", "");
    }

    static Entry folder(String label, String tooltip) {
      return new Entry(false, true, null, label, tooltip);
    }

    static Entry kind(FileKind kind, String label, String tooltip) {
      return new Entry(false, false, kind, label, tooltip);
    }

    /**
     * kind is null for separators and folders and is read only for file-kind entries.
     */
    final boolean separator;
    final boolean folder;
    final FileKind kind;
    final String label;
    final String tooltip;

    private Entry(boolean separator, boolean folder, FileKind kind, String label, String tooltip) {
      this.separator = separator;
      this.folder = folder;
      this.kind = kind;
      this.label = label;
      this.tooltip = tooltip;
    }
  }

  private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();
  private final Font labelFont = new Font("SansSerif", Font.PLAIN, 11);
  private final Font prefixFont = new Font("SansSerif", Font.BOLD, 10);
  private final List<Entry> entries;

  /** Hover rectangles for each legend entry (filled during paint). */
  private final List<Rectangle2D.Double> hitZones = new ArrayList<>();
  /** Tooltip text matching each hit zone index. */
  private final List<String> hitTooltips = new ArrayList<>();

  // ------------------------------------------------------------------ //
  //  Construction
  // ------------------------------------------------------------------ //

  public ShapeLegendBar() {
    setBackground(new Color(20, 25, 33));
    setOpaque(true);
    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, GridStyle.TOP_BAR_DIVIDER));
    setPreferredSize(new Dimension(760, BAR_HEIGHT));
    setMinimumSize(new Dimension(400, BAR_HEIGHT));
    // Setting a non-null tooltip registers the panel with Swing's tooltip manager, so
    // getToolTipText(MouseEvent) is consulted on hover.
    setToolTipText("");

    // List order is display order, and each separator starts a new group.
    entries = List.of(
        // ── Structural ───────────────────────────────────────────────
        Entry.folder("Folder", "Folder / Package — Tall warm-amber 3D block"),
        Entry.sep(),
        // ── Dev / logic files ────────────────────────────────────────
        Entry.kind(FileKind.JAVA, "Java",
            "Java (.java) — 3D shaded coffee-brown sphere"),
        Entry.kind(FileKind.JS, "JS",
            "JavaScript (.js) — Dark crimson square slab"),
        Entry.kind(FileKind.CSS, "CSS",
            "Stylesheet (.css) — Cobalt beveled octagon"),
        Entry.sep(),
        // ── Web ──────────────────────────────────────────────────────
        Entry.kind(FileKind.HTML, "HTML",
            "HTML (.html) — Burnt-orange browser card"),
        // ── Docs ─────────────────────────────────────────────────────
        Entry.kind(FileKind.MARKDOWN, "MD",
            "Markdown (.md) — Warm parchment folded sheet"),
        Entry.kind(FileKind.DOC, "TXT",
            "Text (.txt) — Cool slate folded sheet"),
        Entry.kind(FileKind.PDF, "PDF",
            "PDF (.pdf) — Folded sheet with ruby band"),
        Entry.kind(FileKind.IMAGE, "IMG",
            "Image (.png / .jpg) — Seafoam picture frame"),
        Entry.sep(),
        // ── Data & config ─────────────────────────────────────────────
        Entry.kind(FileKind.SCRIPT, "BAT",
            "Batch / Shell (.bat / .sh) — Olive capsule pill"),
        Entry.kind(FileKind.DATA, "SQL",
            "Data / SQL Table (.sql) — Emerald table grid"),
        Entry.kind(FileKind.CONFIG, "CFG",
            "Config (.properties / .json) — Violet hexagon"));
  }

  @Override
  public String getToolTipText(MouseEvent e) {
    // The first zone containing the point wins; returning null (no zone hit, or nothing painted
    // yet) shows no tooltip.
    int mx = e.getX();
    int my = e.getY();
    for (int i = 0; i < hitZones.size(); i++) {
      if (hitZones.get(i).contains(mx, my))
        return hitTooltips.get(i);
    }
    return null;
  }

  // ------------------------------------------------------------------ //
  //  Paint
  // ------------------------------------------------------------------ //

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth();
    int h = getHeight();
    if (w <= 0 || h <= 0)
      return;

    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      // Both lists are cleared together so each zone index still matches its tooltip index.
      hitZones.clear();
      hitTooltips.clear();

      g2.setFont(labelFont);
      FontMetrics labelFm = g2.getFontMetrics();
      g2.setFont(prefixFont);
      FontMetrics prefixFm = g2.getFontMetrics();

      // Pre-compute total content width to center
      String prefix = "LEGEND";
      // The prefix width includes a 14 px gap before the first entry.
      int prefixW = prefixFm.stringWidth(prefix) + 14;
      int itemsW = 0;
      int shownCount = 0;
      // Mirrors the drawing loop: ITEM_GAP is added only between items in the same group, and a
      // separator adds GROUP_SEP_W. For example, the Java/JS/CSS group measures 3·(14+5) plus the
      // three label widths plus 2·14.
      for (Entry entry : entries) {
        if (entry.separator) {
          itemsW += GROUP_SEP_W;
          shownCount = 0;
          continue;
        }
        if (shownCount > 0) {
          itemsW += ITEM_GAP;
        }
        itemsW += SWATCH_SIZE + ICON_TEXT_GAP + labelFm.stringWidth(entry.label);
        shownCount++;
      }
      int totalW = prefixW + itemsW;

      // The row is centered only when a 12 px margin is left on each side; otherwise it starts at
      // x = 12.
      int startX = totalW < w - 24 ? (w - totalW) / 2 : 12;
      int midY = h / 2;

      // "LEGEND" prefix label
      g2.setFont(prefixFont);
      g2.setColor(GridStyle.STATUS_BAR_MUTED);
      // Offsetting midY by half of (ascent − descent) centers the text vertically on the bar.
      int prefixBaseline = midY + (prefixFm.getAscent() - prefixFm.getDescent()) / 2;
      g2.drawString(prefix, startX, prefixBaseline);

      int x = startX + prefixW;
      g2.setFont(labelFont);
      int labelBaseline = midY + (labelFm.getAscent() - labelFm.getDescent()) / 2;
      int swatchY = midY - SWATCH_SIZE / 2;

      boolean lastWasItem = false;
      for (Entry entry : entries) {
        if (entry.separator) {
          // Draw a subtle divider line between logical groups
          int lineX = x + GROUP_SEP_W / 2;
          g2.setColor(new Color(52, 62, 80, 155));
          g2.drawLine(lineX, 7, lineX, h - 7);
          x += GROUP_SEP_W;
          lastWasItem = false;
          continue;
        }

        if (lastWasItem)
          x += ITEM_GAP;
        int itemW = SWATCH_SIZE + ICON_TEXT_GAP + labelFm.stringWidth(entry.label);
        // The loop stops at the first entry that would pass the right edge less 8 px, so later
        // entries are neither drawn nor hoverable.
        if (x + itemW > w - 8)
          break; // graceful overflow clip

        // Colour swatch
        if (entry.folder) {
          shapeRenderer.paintFolderLegendSwatch(g2, x, swatchY, SWATCH_SIZE);
        } else {
          shapeRenderer.paintLegendSwatch(g2, entry.kind, x, swatchY, SWATCH_SIZE);
        }

        // Label text
        g2.setFont(labelFont);
        g2.setColor(GridStyle.STATUS_BAR_TEXT);
        g2.drawString(entry.label, x + SWATCH_SIZE + ICON_TEXT_GAP, labelBaseline);

        // Record hit zone for this entry
        hitZones.add(new Rectangle2D.Double(
            x - 3, 2, itemW + 6, h - 4));
        hitTooltips.add(entry.tooltip);

        x += itemW;
        lastWasItem = true;
      }
    } finally {
      // Disposing the copy made by create keeps these rendering hints off the caller's Graphics.
      g2.dispose();
    }
  }
}
