/*
 * Checks how file tiles are picked. A click on a Java file's tile must open that file's anatomy.
 * Without a frame, the renderer must pick a Java tile by the screen circle of its sphere. A point
 * just outside that circle must miss the Java tile but still hit a tile of kind OTHER with the
 * same footprint, since that tile is drawn as a box.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;
import agora.model.FileKind;

import java.awt.Point;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** File tiles are picked where they are drawn. */
class TileShapeRendererTest {

    @Test
    void clickingAFileTileOpensItsBlueprint(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "src/Main.java", "class Main {}\n", "docs/Guide.md", "# Guide\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            Point p = screenPointOf(grid, tile(grid, "src/Main.java"));
            click(grid, p.x, p.y, 0);
            // Plain Java has no members, so the file opens straight in its whole-file lens.
            waitFor(() -> grid.getActiveFileAnatomy() != null);
            assertEquals("Main.java", edt(() -> grid.getActiveFileAnatomy().getName()));
        } finally {
            close(frame);
        }
    }

    @Test
    void sphereIsPickedByItsCircleNotItsFootprint() {
        TileShapeRenderer renderer = new TileShapeRenderer();
        GridProjection projection = new GridProjection();
        // Sets the zoom to 1.0 with the default iso angle and squash, so the screen circle does
        // not depend on any frame.
        projection.setProjectionState(1.0, GridProjection.DEFAULT_ISO_ANGLE_DEG, GridProjection.DEFAULT_ISO_SQUASH);
        double[] circle = new double[3];
        // Fills circle with the sphere's screen centre x, y and its radius for an 800 by 600 view.
        renderer.computeSphereScreenCircle(0, 0, 1, 1, 0.2, 0.5, projection, 800, 600, circle);
        int cx = (int) Math.round(circle[0]);
        int cy = (int) Math.round(circle[1]);
        // Two pixels past the rounded-up radius, so rounding the centre cannot bring the point
        // back inside the circle.
        int outside = (int) Math.ceil(circle[2]) + 2;
        // The hit test takes the same tile and view arguments as the circle computation above,
        // with the file kind choosing the shape.
        assertTrue(renderer.hitTestWorldTile(cx, cy, FileKind.JAVA, 0, 0, 1, 1, 0.1, 0.2, 0.5, 0, projection, 800, 600));
        assertFalse(renderer.hitTestWorldTile(cx + outside, cy, FileKind.JAVA, 0, 0, 1, 1, 0.1, 0.2, 0.5, 0, projection, 800, 600));
        // The same point lies on a box of that footprint.
        assertTrue(renderer.hitTestWorldTile(cx + outside, cy, FileKind.OTHER, 0, 0, 1, 1, 0.1, 0.2, 0.5, 0, projection, 800, 600));
    }
}
