/*
 * Drives a real frame over a temporary project to check the file blueprint and the method lens. A
 * Markdown file is opened before any Java parser is installed, and its headings come out as
 * members. The test parsers are then installed and reloaded, so a Java file is parsed by its AST
 * parser into a field and two methods. A member is found on screen through the blueprint's own
 * picker and clicked, which opens its lens. A lens line clicked the same way is reported to the
 * source-jump listener.
 */
package agora.ui.grid;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.anatomy.MemberNode;
import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserRegistry;
import agora.main.AgoraFrame;

import java.awt.Point;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file blueprint and the method lens. */
class BlueprintTest {

    /**
     * Runs once after all tests in the class, pairing with the installTestParsers call made inside
     * the test.
     */
    @AfterAll
    static void removeParsers() throws Exception {
        removeTestParsers();
    }

    @Test
    void markdownHeadingsInPlainModeThenJavaMembersWithTheAstParser(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "docs/Guide.md", "# Guide\n\n## Install\n\ntext\n\n## Use\n",
                "src/Shop.java", "class Shop {\n    int stock;\n\n    void sell() {\n        stock--;\n    }\n\n"
                        + "    void restock(int n) {\n        stock += n;\n    }\n}\n"));
        GridFieldPanel grid = frame.getGridField();
        try {
            openFile(grid, "docs/Guide.md");
            assertEquals(List.of("Guide", "Install", "Use"), members(grid));

            // Closes the Markdown blueprint first, so the Java tile is clicked from the plain
            // scene.
            edt(() -> { grid.closeAllOverlayLevels(false); return null; });
            // Parsers are installed only here and reloaded from disk, so the Markdown step above
            // ran without them.
            installTestParsers();
            ParserRegistry.getInstance().reloadFromDisk();
            // Checked before the file is opened, so the isAstParsed assertion below cannot pass
            // through some other parse path.
            assertTrue(ParserRegistry.getInstance().isAstReady(ParserLanguage.JAVA));
            settle(grid);
            openFile(grid, "src/Shop.java");
            assertTrue(edt(() -> grid.getActiveFileAnatomy().isAstParsed()));
            assertEquals("Shop", edt(() -> grid.getActiveFileAnatomy().getPrimaryTypeName()));
            // Data members come before behavior members in the helper's list, so the field stock
            // leads the two methods.
            assertEquals(List.of("stock", "sell", "restock"), members(grid));

            // A member opens its lens; a line of the lens goes to the source-jump listener.
            FileBlueprintLayer blueprint = part(grid, "fileBlueprintLayer");
            Point restock = pointWhere(grid, (x, y) -> {
                MemberNode m = blueprint.pickMember(x, y);
                return m != null && m.getName().equals("restock");
            });
            click(grid, restock.x, restock.y, 0);
            assertTrue(edt(grid::isMethodLensActive));
            assertEquals("restock", edt(() -> grid.getActiveLensMember().getName()));

            AtomicReference<String> jumped = new AtomicReference<>();
            // The listener records the file name and line as "name:line", which is the form the
            // final assertion compares.
            edt(() -> { grid.setSourceJumpListener((file, line) -> jumped.set(file.getFileName() + ":" + line)); return null; });
            MethodLensLayer lens = part(grid, "methodLensLayer");
            MemberNode member = edt(grid::getActiveLensMember);
            Point line = pointWhere(grid, (x, y) -> lens.pickFileLineAt(x, y, member) == 9);
            click(grid, line.x, line.y, 0);
            assertEquals("Shop.java:9", jumped.get());
        } finally {
            close(frame);
        }
    }

    /**
     * Settles before reading the tile's screen point so the layout is current, waits for the
     * blueprint, then settles again so later picks see its final layout.
     */
    private static void openFile(GridFieldPanel grid, String path) throws Exception {
        settle(grid);
        Point p = screenPointOf(grid, tile(grid, path));
        click(grid, p.x, p.y, 0);
        waitFor(grid::isFileBlueprintActive);
        settle(grid);
    }

    private static List<String> members(GridFieldPanel grid) throws Exception {
        return edt(() -> Stream.concat(grid.getActiveFileAnatomy().getDataMembers().stream(),
                grid.getActiveFileAnatomy().getBehaviorMembers().stream()).map(MemberNode::getName).collect(Collectors.toList()));
    }
}
