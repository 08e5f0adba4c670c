/*
 * Draws a horizontal switch that splits its width into one equal segment per label, with a rounded
 * highlight that slides to the selected segment. Mouse presses pick a segment from the x
 * coordinate, and Space or Enter moves to the next label, wrapping around. Both go through
 * setSelectedIndex, which stores the new index at once and notifies listeners only on a real
 * change. A 16 ms Swing timer then moves the fractional sliderPos toward selectedIndex, and
 * paintComponent draws the highlight at that fractional position.
 */
package agora.ui;

import agora.ui.grid.GridStyle;

import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Segmented toggle with a sliding pill.
 */
public final class MultiSegmentedSwitch extends JComponent {

    private static final long serialVersionUID = 1L;
    private static final int HEIGHT = 30;
    private static final int PADDING = 3;
    private final String[] labels;
    private int selectedIndex;
    /**
     * sliderPos is a fractional segment index for the drawn highlight; it differs from
     * selectedIndex only while the slide animation runs.
     */
    private double sliderPos;
    /**
     * A value of -1 means no segment is under the pointer.
     */
    private int hoverSegment = -1;
    private final List<IntConsumer> listeners = new ArrayList<>();
    private final Timer slideTimer;

    /**
     * @param labels at least two short labels, evenly spaced across the control width
     * @param selectedIndex initial selection, clamped to the label range
     * @param width preferred width in pixels
     */
    public MultiSegmentedSwitch(final String[] labels, final int selectedIndex, final int width, final String tooltip) {
        if (labels == null || labels.length < 2) {
            throw new IllegalArgumentException("At least 2 labels required");
        }
        this.labels = labels.clone();
        // Out-of-range starting indexes are clamped rather than rejected; for example, 5 with
        // three labels becomes 2.
        this.selectedIndex = Math.max(0, Math.min(labels.length - 1, selectedIndex));
        this.sliderPos = this.selectedIndex;

        final Dimension size = new Dimension(width, HEIGHT);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setOpaque(false);
        setFocusable(true);
        // With focus traversal keys disabled, Tab presses reach this component's key listeners
        // instead of moving focus away.
        setFocusTraversalKeysEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFont(new Font("SansSerif", Font.BOLD, 12));
        setToolTipText(tooltip);

        slideTimer = new Timer(16, e -> stepSlideAnimation());
        final MouseAdapter mouse = new MouseAdapter() {
            @Override public void mouseMoved(final MouseEvent e) {
                final int segment = segmentAt(e.getX());
                if (segment != hoverSegment) {
                    hoverSegment = segment;
                    repaint();
                }
            }
            @Override public void mouseExited(final MouseEvent e) {
                if (hoverSegment != -1) {
                    hoverSegment = -1;
                    repaint();
                }
            }
            @Override public void mousePressed(final MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                setSelectedIndex(segmentAt(e.getX()), true, true);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(final KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_SPACE || e.getKeyCode() == KeyEvent.VK_ENTER) {
                    // Cycles forward and wraps, so with three labels index 2 goes to (2 + 1) % 3 =
                    // 0.
                    setSelectedIndex((MultiSegmentedSwitch.this.selectedIndex + 1) % MultiSegmentedSwitch.this.labels.length, true, true);
                    e.consume();
                }
            }
        });
    }

    /**
     * Maps an x coordinate to a segment by its share of the total width. Width 300, three labels
     * and x 150 give floor(1.5) = 1. Math.max(1, width) avoids dividing by zero before layout, and
     * the clamp turns negative or too-large x values into the first or last segment.
     */
    private int segmentAt(final int x) {
        final int n = labels.length;
        return Math.max(0, Math.min(n - 1, (int) Math.floor((double) x / Math.max(1, getWidth()) * n)));
    }

    public int getSelectedIndex() { return selectedIndex; }

    /**
     * The index is stored at once, so getSelectedIndex and the label colours change right away
     * while the highlight catches up. If the timer is already running it is not restarted, because
     * each tick reads the current selectedIndex as its target. A non-animated call stops the timer
     * and snaps the highlight into place.
     */
    public void setSelectedIndex(final int index, final boolean fireListeners, final boolean animated) {
        final int newIndex = Math.max(0, Math.min(labels.length - 1, index));
        final boolean changed = this.selectedIndex != newIndex;
        this.selectedIndex = newIndex;
        if (!animated) {
            slideTimer.stop();
            sliderPos = newIndex;
        } else if (changed && !slideTimer.isRunning()) {
            slideTimer.start();
        }
        repaint();
        if (changed && fireListeners) {
            for (final IntConsumer l : listeners) l.accept(this.selectedIndex);
        }
    }

    public void addSelectionListener(final IntConsumer listener) {
        listeners.add(listener);
    }

    /**
     * Each tick moves 28% of the remaining distance, easing out; from 0 toward 2 the positions go
     * 0.56, then about 0.96, and so on. Once within 0.01 of the target it snaps exactly onto it
     * and stops the timer.
     */
    private void stepSlideAnimation() {
        final double target = selectedIndex;
        final double delta = target - sliderPos;
        if (Math.abs(delta) < 0.01) {
            sliderPos = target;
            slideTimer.stop();
        } else {
            sliderPos += delta * 0.28;
        }
        repaint();
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final int w = getWidth();
            final int h = getHeight();
            final int n = labels.length;
            final double arc = 12.0;
            final RoundRectangle2D.Double track = new RoundRectangle2D.Double(0.5, 0.5, w - 1.0, h - 1.0, arc, arc);
            g2.setColor(GridStyle.CONTROL_TRACK_BG);
            g2.fill(track);
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(GridStyle.CONTROL_TRACK_BORDER);
            g2.draw(track);

            // The highlight moves in whole-segment units scaled by seg; with width 240 and three
            // labels, seg is (240 - 6) / 3 = 78, so sliderPos 1 puts it at x = 81.
            final double seg = (w - PADDING * 2.0) / n;
            final double sliderX = PADDING + sliderPos * seg;
            final RoundRectangle2D.Double slider = new RoundRectangle2D.Double(
                sliderX, PADDING, seg, h - PADDING * 2.0, arc - PADDING, arc - PADDING);
            g2.setColor(GridStyle.CONTROL_ACTIVE_FILL);
            g2.fill(slider);
            g2.setColor(GridStyle.CONTROL_ACTIVE_BORDER);
            g2.draw(slider);

            g2.setFont(getFont());
            final FontMetrics fm = g2.getFontMetrics();
            // Places the baseline so the font's full line height is centred vertically in the
            // control.
            final int baseline = (h - fm.getHeight()) / 2 + fm.getAscent();
            for (int i = 0; i < n; i++) {
                final double segLeft = PADDING + i * seg;
                // Label colour follows selectedIndex, not sliderPos, so the new label lights up
                // before the highlight reaches it.
                final boolean active = (i == selectedIndex);
                final boolean hot = (i == hoverSegment);
                if (active) g2.setColor(GridStyle.CONTROL_TEXT_ACTIVE);
                else if (hot) g2.setColor(GridStyle.CONTROL_TEXT_HOVER);
                else g2.setColor(GridStyle.CONTROL_TEXT_INACTIVE);
                final int textX = (int) Math.round(segLeft + (seg - fm.stringWidth(labels[i])) * 0.5);
                g2.drawString(labels[i], textX, baseline);
            }
        } finally {
            g2.dispose();
        }
    }
}
