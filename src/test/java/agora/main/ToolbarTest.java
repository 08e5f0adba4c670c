/*
 * Exercises the toolbar's projection switch, the Fit button and the Flows button on small
 * projects. The projection test checks both directions. A click on the switch changes the grid,
 * and the Tab key on the grid moves the switch without firing the switch's selection listeners.
 * Telemetry text is read only after settle, once the camera has stopped moving.
 */
package agora.main;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.ui.MultiSegmentedSwitch;
import agora.ui.SegmentedSwitch;
import agora.ui.ToolbarButton;
import agora.ui.flow.EventsFlowPanel;
import agora.ui.flow.FlowsToolbarButton;
import agora.ui.grid.GridFieldPanel;

import java.awt.event.KeyEvent;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 2D / 2.5D switch, Fit and Flows in the toolbar. */
class ToolbarTest {

    @Test
    void projectionSwitchAndGridAgreeBothWays(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "a/A.md", "# A\n", "b/B.md", "# B\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            SegmentedSwitch projection = frame.getProjectionSwitch();
            // The clickable segments are a MultiSegmentedSwitch nested inside the SegmentedSwitch.
            MultiSegmentedSwitch segments = find(projection, MultiSegmentedSwitch.class);
            assertTrue(edt(grid::is25D));
            // The point (5, 15) falls in the left segment, and the next assertion shows that the
            // left segment is 2D.
            click(segments, 5, 15, 0);
            assertFalse(edt(grid::is25D));
            settle(grid);
            assertTrue(telemetry(frame).endsWith("View: 2D"), telemetry(frame));

            AtomicInteger fired = new AtomicInteger();
            // The listener is added only after the click, so the counter measures only what the
            // Tab key causes.
            edt(() -> { projection.addSelectionListener(v -> fired.incrementAndGet()); return null; });
            key(grid, KeyEvent.VK_TAB, 0);
            assertTrue(edt(grid::is25D));
            assertTrue(edt(projection::isRightSelected));
            // Moving the switch to match the grid must not notify the switch's selection
            // listeners; the count stays 0.
            assertEquals(0, fired.get());
            settle(grid);
            assertTrue(telemetry(frame).endsWith("View: 2.5D (0.40)"), telemetry(frame));
        } finally {
            close(frame);
        }
    }

    @Test
    void fitReturnsToTheWholeScene(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "a/A.md", "# A\n", "b/B.md", "# B\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            double fitted = edt(() -> grid.getProjection().getZoom());
            // The = key changes the zoom. assertNotEquals with delta 0.01 requires a change larger
            // than 0.01.
            key(grid, KeyEvent.VK_EQUALS, 0);
            settle(grid);
            assertNotEquals(fitted, edt(() -> grid.getProjection().getZoom()), 0.01);
            // The exact class comparison skips any ToolbarButton subclass. The first plain
            // ToolbarButton in component order is taken to be Fit.
            ToolbarButton fit = all(frame.getContentPane()).stream().filter(c -> c.getClass() == ToolbarButton.class)
                    .map(ToolbarButton.class::cast).findFirst().orElseThrow();
            click(fit);
            settle(grid);
            // fitted was recorded right after open, which had already let the camera settle. Fit
            // must bring the zoom back to within 0.01 of it.
            assertEquals(fitted, edt(() -> grid.getProjection().getZoom()), 0.01);
        } finally {
            close(frame);
        }
    }

    @Test
    void flowsButtonTogglesTheEventsView(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "a/A.md", "# A\n"));
        try {
            FlowsToolbarButton flows = find(frame.getContentPane(), FlowsToolbarButton.class);
            EventsFlowPanel events = find(frame.getContentPane(), EventsFlowPanel.class);
            click(flows);
            assertTrue(edt(events::isShowing));
            assertTrue(telemetry(frame).contains("View: Event Flows ("), telemetry(frame));
            click(flows);
            assertFalse(edt(events::isShowing));
            // The second click hides the events view, and the grid is showing again in its place.
            assertTrue(edt(frame.getGridField()::isShowing));
        } finally {
            close(frame);
        }
    }
}
