/*
 * Exercises the image lens. Switching to 2D must close it. A 2400 by 1600 PNG must be reported at
 * a zoom below 100%. The SVG's text view must pick up an edit on disk once a scan runs. Every test
 * opens an image through openImage, which clicks the file tile and waits until the lens is active.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;

import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The image lens, and how 2D and live sync treat it. */
class ImageLensTest {

    private static final String SVG = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"8\">\n<rect width=\"8\" height=\"8\"/>\n</svg>\n";

    @Test
    void switchingTo2dClosesTheImageLens(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "assets/icon.svg", SVG, "docs/a.md", "# a\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            openImage(grid, "assets/icon.svg");
            // Tab leaves 2.5D. The wait lets the switch finish before the lens state is read.
            key(grid, KeyEvent.VK_TAB, 0);
            waitFor(() -> !grid.is25D());
            assertFalse(edt(grid::isImageLensActive));
        } finally {
            close(frame);
        }
    }

    @Test
    void aPictureLargerThanTheViewIsReportedAtItsFittedZoom(@TempDir Path dir) throws Exception {
        // Only the project files are written here. The PNG is added before the frame opens, so the
        // first scan already sees it.
        project(dir, "docs/a.md", "# a\n");
        Files.createDirectories(dir.resolve("img"));
        ImageIO.write(new BufferedImage(2400, 1600, BufferedImage.TYPE_INT_RGB), "png", dir.resolve("img/big.png").toFile());
        AgoraFrame frame = open(dir);
        GridFieldPanel grid = frame.getGridField();
        try {
            openImage(grid, "img/big.png");
            ImageLensLayer lens = part(grid, "imageLensLayer");
            waitFor(lens::hasLoadedImage);
            settle(grid);
            // Takes the digits between "Zoom: " and "%" at the start of the telemetry. If the text
            // does not begin that way, replaceAll returns it unchanged and parseInt throws.
            int reported = Integer.parseInt(telemetry(frame).replaceAll("^Zoom: (\\d+)%.*", "$1"));
            assertTrue(reported < 100, telemetry(frame));
        } finally {
            close(frame);
        }
    }

    @Test
    void svgTextViewShowsAnEditAfterTheNextScan(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "assets/icon.svg", SVG, "docs/a.md", "# a\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            openImage(grid, "assets/icon.svg");
            ImageLensLayer lens = part(grid, "imageLensLayer");
            waitFor(() -> lens.isSvg());
            settle(grid);
            Point asText = pointWhere(grid, lens::isOverSvgSourceButton);
            click(grid, asText.x, asText.y, 0);
            // Either view is accepted, since the check is only that the SVG opened as text.
            assertTrue(edt(grid::isMethodLensActive) || edt(grid::isFileBlueprintActive));
            assertEquals("<rect width=\"8\" height=\"8\"/>", edt(() -> grid.getActiveFileAnatomy().getLine(2)));

            Files.writeString(dir.resolve("assets/icon.svg"), SVG.replace("<rect", "<circle r=\"3\"/>\n<rect"));
            // The scan runs synchronously, so the assertion that follows sees the rescanned file
            // without waiting.
            edt(() -> { frame.scanSynchronously(); return null; });
            assertEquals("<circle r=\"3\"/>", edt(() -> grid.getActiveFileAnatomy().getLine(2)));
        } finally {
            close(frame);
        }
    }

    /**
     * Waits only for the lens to be active, not for the image to load; callers that need pixels
     * wait on hasLoadedImage themselves.
     */
    static void openImage(GridFieldPanel grid, String relativePath) throws Exception {
        Point p = screenPointOf(grid, tile(grid, relativePath));
        click(grid, p.x, p.y, 0);
        waitFor(grid::isImageLensActive);
    }
}
