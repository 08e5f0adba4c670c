package agora.ui.flow;

import agora.ui.ToolbarButton;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * Toolbar button that toggles between the grid and the Event Flows view. It keeps the active
 * look while the events view shows, and a gold marker while a flow is drawn on the grid.
 */
public final class FlowsToolbarButton extends ToolbarButton {

    private static final long serialVersionUID = 1L;

    private boolean eventsViewShowing = false;
    private boolean flowOnGrid = false;

    public FlowsToolbarButton() {
        super("Flows", 70, "Event Flows: entry points and their traces (needs an AST parser)");
    }

    public void setVisualState(final boolean eventsViewShowing, final boolean flowOnGrid) {
        this.eventsViewShowing = eventsViewShowing;
        this.flowOnGrid = flowOnGrid;
        repaint();
    }

    @Override
    protected boolean activeLook() { return eventsViewShowing; }

    @Override
    protected void paintMarker(final Graphics2D g2, final int w, final int h) {
        if (!flowOnGrid) return;
        g2.setColor(FlowPalette.HOP_0_GOLD);
        g2.fill(new Ellipse2D.Double(w - 14, (h - 6) * 0.5, 6, 6));
    }
}
