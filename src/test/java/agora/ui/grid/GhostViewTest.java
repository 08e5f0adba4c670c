/*
 * Checks the ghost view of a folder tile. The test clicks the ground switch, projects the app
 * folder tile's centre to the screen and clicks there. The ghost that opens must be rooted at app
 * and hold the files of that folder and its subfolder, but not those of docs. Its name must appear
 * in the telemetry, and Esc must close it.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.ghost.GhostItem;
import agora.layout.FolderTile;
import agora.main.AgoraFrame;
import agora.ui.MultiSegmentedSwitch;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ghost view of a folder tile. */
class GhostViewTest {

    @Test
    void clickingAFolderTileOpensItsGhostAndEscClosesIt(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "app/A.java", "class A {}\n", "app/sub/B.md", "# B\n", "docs/C.md", "# C\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            MultiSegmentedSwitch ground = groundSwitch(frame);
            // Clicks at five sixths of the switch's width and half its height.
            click(ground, ground.getWidth() * 5 / 6, ground.getHeight() / 2, 0);
            settle(grid);

            Point app = edt(() -> {
                FolderTile tile = grid.getSceneLayout().getFolderTiles().stream()
                        .filter(f -> f.getName().equals("app")).findFirst().orElseThrow();
                Point2D.Double p = new Point2D.Double();
                // The tile centre is projected with a height of 0.2. The resulting point is
                // truncated to whole pixels for the click.
                grid.getProjection().worldToScreen(tile.centerX(), tile.centerY(), 0.2, grid.getWidth(), grid.getHeight(), p);
                return new Point((int) p.x, (int) p.y);
            });
            click(grid, app.x, app.y, 0);
            waitFor(grid::isGhostActive);
            assertEquals("app", edt(() -> grid.getActiveGhost().getRootTerritory().getName()));
            // Flattens tiers, then clusters, then items, and keeps only files. Sorting makes the
            // result independent of how the ghost spreads files over tiers; B.md in app/sub shows
            // that subfolder files are included.
            List<String> files = edt(() -> grid.getActiveGhost().getTiers().stream().flatMap(t -> t.getClusters().stream())
                    .flatMap(c -> c.getItems().stream()).filter(GhostItem::isFile).map(GhostItem::getName).sorted()
                    .collect(Collectors.toList()));
            assertEquals(List.of("A.java", "B.md"), files);
            // The telemetry text is passed as the failure message, so a mismatch shows what was
            // actually reported.
            assertTrue(telemetry(frame).contains("View: Ghost: app"), telemetry(frame));

            key(grid, KeyEvent.VK_ESCAPE, 0);
            assertFalse(edt(grid::isGhostActive));
        } finally {
            close(frame);
        }
    }
}
