/*
 * Checks that a scan picks up changes made on disk. One file is added, one is modified and one is
 * deleted, and then a scan runs synchronously. The rebuilt scene must hold exactly the remaining
 * files, and the status bar must show the new counts. The activity tracker must give a cue to the
 * added and modified files, none to the untouched one, and keep the deleted file as a removed
 * ghost.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Live sync with the files on disk. */
class LiveSyncTest {

    @Test
    void changesOnDiskRebuildTheSceneAndPulseTheTiles(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "docs/a.md", "# a\n", "docs/b.md", "# b\n", "src/C.java", "class C {}\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            Files.writeString(dir.resolve("docs/new.md"), "# new\n");
            Files.writeString(dir.resolve("src/C.java"), "class C {\n    int changed;\n}\n");
            Files.delete(dir.resolve("docs/b.md"));
            edt(() -> { frame.scanSynchronously(); return null; });

            // Backslashes are turned into slashes so the paths match the expected set on Windows
            // as well.
            assertEquals(Set.of("docs/a.md", "docs/new.md", "src/C.java"), edt(() -> grid.getSceneLayout().getFileTiles().stream()
                    .map(t -> t.getNode().getRelativePath().replace('\\', '/')).collect(Collectors.toSet())));
            assertEquals("|  Folders: 3  |  Files: 3", statusCounts(frame));
            LiveActivityTracker tracker = part(grid, "activityTracker");
            // One timestamp is used for every cue query, so all of them are judged at the same
            // instant.
            long now = System.nanoTime();
            assertEquals(LiveActivityTracker.ChangeKind.ADDED, edt(() -> tracker.fileCue("docs/new.md", now).kind()));
            assertEquals(LiveActivityTracker.ChangeKind.MODIFIED, edt(() -> tracker.fileCue("src/C.java", now).kind()));
            // An unchanged file has no cue at all, so null is expected rather than some neutral
            // kind.
            assertNull(edt(() -> tracker.fileCue("docs/a.md", now)));
            assertEquals("docs/b.md", edt(() -> tracker.getRemovedGhosts().get(0).relativePath().replace('\\', '/')));
        } finally {
            close(frame);
        }
    }
}
