/*
 * Checks that hovering a file tile sets it as the hovered file and draws a card that follows the
 * pointer. The panel is rendered off-screen twice, with the pointer moved a few pixels over the
 * same tile in between. The test then counts the pixels that differ between the two images.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.layout.FileTile;
import agora.main.AgoraFrame;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Hovering a file tile shows its card. */
class HoverCardTest {

    @Test
    void hoveringAFileTileDrawsItsCard(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "docs/Guide.md", "# Guide\n", "src/Main.java", "class Main {}\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            FileTile guide = tile(grid, "docs/Guide.md");
            Point p = screenPointOf(grid, guide);
            move(grid, p.x, p.y);
            // assertSame compares against the exact tile object returned by the lookup, not an
            // equal copy.
            assertSame(guide, part(grid, "hoveredFile"));
            BufferedImage first = render(grid);
            // The card follows the pointer: a small move over the same tile shifts it.
            move(grid, p.x + 4, p.y + 2);
            assertSame(guide, part(grid, "hoveredFile"));
            BufferedImage second = render(grid);
            // Compares the two renders pixel by pixel. The count must exceed 2,000, so a change of
            // a few pixels does not count as the card moving.
            int changed = 0;
            for (int y = 0; y < first.getHeight(); y++) {
                for (int x = 0; x < first.getWidth(); x++) {
                    if (first.getRGB(x, y) != second.getRGB(x, y)) changed++;
                }
            }
            assertTrue(changed > 2_000, "changed pixels: " + changed);
        } finally {
            close(frame);
        }
    }

    /**
     * Paints the whole panel into an RGB image of its current size and returns the image.
     */
    private static BufferedImage render(GridFieldPanel grid) throws Exception {
        return edt(() -> {
            BufferedImage img = new BufferedImage(grid.getWidth(), grid.getHeight(), BufferedImage.TYPE_INT_RGB);
            grid.paint(img.createGraphics());
            return img;
        });
    }
}
