/*
 * Checks navigation through the frame's telemetry and breadcrumb labels. A wheel event at the
 * panel's centre must change the zoom, and Home must restore the fitted zoom. Clicking the
 * app/core territory must extend the breadcrumbs to it, and Esc must climb back one level. The
 * zoom is compared only as the text before the first '%'.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Zoom, fit, focusing a territory, breadcrumbs and Esc. */
class NavigationTest {

    @Test
    void zoomFitFocusAndAscend(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "app/core/A.java", "class A {}\n", "app/B.md", "# B\n", "docs/C.md", "# C\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            // Read straight after opening, so this holds the fitted zoom that Home should restore.
            String fitted = telemetry(frame);
            edt(() -> {
                // Unit scroll with an amount of 3 and a wheel rotation of -1, aimed at the panel's
                // centre.
                grid.dispatchEvent(new MouseWheelEvent(grid, MouseWheelEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                        grid.getWidth() / 2, grid.getHeight() / 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
                return null;
            });
            settle(grid);
            assertNotEquals(zoomOf(fitted), zoomOf(telemetry(frame)));
            key(grid, KeyEvent.VK_HOME, 0);
            settle(grid);
            assertEquals(zoomOf(fitted), zoomOf(telemetry(frame)));

            Point core = territoryPoint(grid, "app/core");
            click(grid, core.x, core.y, 0);
            settle(grid);
            // Crumbs include the "›" separator labels, and the first one is the temporary project
            // folder's name.
            assertEquals(List.of(dir.getFileName().toString(), "›", "app", "›", "core"), crumbs(frame));
            key(grid, KeyEvent.VK_ESCAPE, 0);
            settle(grid);
            assertEquals(List.of(dir.getFileName().toString(), "›", "app"), crumbs(frame));
        } finally {
            close(frame);
        }
    }

    /**
     * Keeps everything before the first '%'; text without one makes indexOf return -1 and
     * substring throw.
     */
    private static String zoomOf(String telemetry) {
        return telemetry.substring(0, telemetry.indexOf('%'));
    }

    private static List<String> crumbs(AgoraFrame frame) throws Exception {
        JPanel panel = part(frame, "breadcrumbPanel");
        return edt(() -> {
            List<String> out = new java.util.ArrayList<>();
            // Casts every child to JLabel, so any other component in the panel fails with a
            // ClassCastException.
            for (Component c : panel.getComponents()) out.add(((JLabel) c).getText());
            return out;
        });
    }
}
