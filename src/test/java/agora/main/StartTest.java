/*
 * Opens a frame on a project with one file in each of four folders. It checks the status counts,
 * checks that each file becomes a tile at its relative path, and checks that the title ends with
 * the folder's name.
 */
package agora.main;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start on a folder. */
class StartTest {

    @Test
    void scansTheFolderAndDrawsEveryFile(@TempDir Path dir) throws Exception {
        project(dir,
                "src/app/Main.java", "package app;\npublic class Main {}\n",
                "docs/README.md", "# Title\n",
                "config/settings.json", "{\"a\": 1}\n",
                "assets/logo.png", "png");
        AgoraFrame frame = open(dir);
        try {
            assertEquals("|  Folders: 5  |  Files: 4", statusCounts(frame));
            Set<String> tiles = edt(() -> frame.getGridField().getSceneLayout().getFileTiles().stream()
                    .map(t -> t.getNode().getRelativePath().replace('\\', '/')).collect(Collectors.toSet()));
            assertEquals(Set.of("src/app/Main.java", "docs/README.md", "config/settings.json", "assets/logo.png"), tiles);
            assertTrue(frame.getTitle().endsWith(dir.getFileName().toString()));
        } finally {
            close(frame);
        }
    }
}
