/*
 * Drives the layout switch and the ground-mode switch of an opened frame with synthetic clicks,
 * and checks the scene layout each choice produces. Each check reads the grid's scene through edt,
 * so Swing state is read on the event dispatch thread. The frame is closed in finally, so it is
 * shut down even when an assertion fails.
 */
package agora.main;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.layout.GroundMode;
import agora.ui.MultiSegmentedSwitch;
import agora.ui.grid.GridFieldPanel;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The layout and ground-mode switches. */
class LayoutTest {

    @Test
    void eachToolbarChoiceGivesItsScene(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "app/core/A.java", "class A {}\n", "app/ui/B.java", "class B {}\n",
                "docs/C.md", "# C\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            MultiSegmentedSwitch layout = frame.getLayoutSwitch();
            // groundSwitch takes the last segmented switch in component order. This test depends
            // on that switch being the ground-mode one.
            MultiSegmentedSwitch ground = groundSwitch(frame);

            // Each pick clicks the centre of one segment out of 3; segment 0 of the layout switch
            // is expected to give the Folders scene.
            pick(layout, 0, 3);
            assertEquals("Folders", edt(() -> grid.getSceneLayout().getLayoutName()));
            pick(layout, 1, 3);
            assertTrue(edt(() -> grid.getSceneLayout().isGraphLayout()));
            assertEquals(4, edt(() -> grid.getSceneLayout().getEdges().size()));
            pick(layout, 2, 3);
            assertEquals("Semantic", edt(() -> grid.getSceneLayout().getLayoutName()));

            // Compact folds the sub-folders app/core and app/ui into blocks; Icons folds the
            // top-level folders, so no file is left on the ground.
            pick(ground, 1, 3);
            assertEquals(GroundMode.COMPACT_SUBFOLDERS, edt(() -> grid.getSceneLayout().getGroundMode()));
            assertEquals(List.of("core", "ui"), folderNames(grid));
            // A.java and B.java sit inside the folded sub-folders, so the single tile left on the
            // ground is C.md under the top-level docs folder.
            assertEquals(1, edt(() -> grid.getSceneLayout().getFileTiles().size()));
            pick(ground, 2, 3);
            assertEquals(List.of("app", "docs"), folderNames(grid));
            assertEquals(0, edt(() -> grid.getSceneLayout().getFileTiles().size()));
            // The status line still reports the same folder and file counts while no file tile is
            // drawn, so its counts do not follow the ground folding.
            assertEquals("|  Folders: 5  |  Files: 3", statusCounts(frame));
        } finally {
            close(frame);
        }
    }

    private static List<String> folderNames(GridFieldPanel grid) throws Exception {
        // Names are sorted, so the comparison does not depend on the order in which the layout
        // returns folder tiles.
        return edt(() -> grid.getSceneLayout().getFolderTiles().stream().map(f -> f.getName()).sorted().collect(Collectors.toList()));
    }

    private static void pick(MultiSegmentedSwitch s, int index, int count) throws Exception {
        // The x is the centre of segment index among count equal-width segments:
        // width*(2*index+1)/(2*count). For width 300, index 1 and count 3 this is 300*3/6 = 150.
        // Multiplying before dividing keeps integer truncation to the last step.
        click(s, s.getWidth() * (2 * index + 1) / (2 * count), s.getHeight() / 2, 0);
    }
}
