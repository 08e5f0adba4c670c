/*
 * Draws a rounded 30 px toolbar button in the control colours. Like MainMenuWidget it fires only
 * on a left-button release that began on it while the pointer is still over it. Subclasses may
 * show a held state (activeLook) and paint a marker over the label (paintMarker).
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * Single-action toolbar button (e.g. Fit).
 */
public class ToolbarButton extends JComponent {

    private static final long serialVersionUID = 1L;
    private static final int HEIGHT = 30;

    private final String label;
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean hovered = false;
    private boolean pressed = false;

    public ToolbarButton(final String label, final int width, final String tooltip) {
        this.label = label;
        final Dimension size = new Dimension(width, HEIGHT);
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setOpaque(false);
        setFocusable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFont(new Font("SansSerif", Font.BOLD, 12));
        setToolTipText(tooltip);

        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(final MouseEvent e) { hovered = true; repaint(); }
            // Leaving clears pressed too, so a press dragged off the button does not fire.
            @Override public void mouseExited(final MouseEvent e) { hovered = false; pressed = false; repaint(); }
            @Override public void mousePressed(final MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                pressed = true; repaint();
            }
            @Override public void mouseReleased(final MouseEvent e) {
                final boolean activate = pressed && hovered && e.getButton() == MouseEvent.BUTTON1;
                pressed = false;
                repaint();
                if (activate) {
                    for (final Runnable l : listeners) l.run();
                }
            }
        });
    }

    public void addActionListener(final Runnable listener) {
        listeners.add(listener);
    }

    /** A held state drawn like a press; none for a plain button. */
    protected boolean activeLook() { return false; }

    /** Drawn last, over the label. */
    protected void paintMarker(final Graphics2D g2, final int w, final int h) {}

    @Override
    protected void paintComponent(final Graphics graphics) {
        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            final int w = getWidth();
            final int h = getHeight();
            final boolean active = activeLook();
            final RoundRectangle2D.Double btn = new RoundRectangle2D.Double(0.5, 0.5, w - 1.0, h - 1.0, 12.0, 12.0);
            g2.setColor(pressed || active ? GridStyle.CONTROL_ACTIVE_FILL
                : (hovered ? GridStyle.CONTROL_HOVER_BG : GridStyle.CONTROL_TRACK_BG));
            g2.fill(btn);
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(hovered || pressed || active ? GridStyle.CONTROL_ACTIVE_BORDER : GridStyle.CONTROL_TRACK_BORDER);
            g2.draw(btn);

            g2.setFont(getFont());
            final FontMetrics fm = g2.getFontMetrics();
            g2.setColor(hovered || pressed || active ? GridStyle.CONTROL_TEXT_ACTIVE : GridStyle.CONTROL_TEXT_HOVER);
            final int baseline = (h - fm.getHeight()) / 2 + fm.getAscent();
            g2.drawString(label, (w - fm.stringWidth(label)) / 2, baseline);
            paintMarker(g2, w, h);
        } finally {
            g2.dispose();
        }
    }
}
