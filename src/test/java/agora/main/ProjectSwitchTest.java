/*
 * Checks switching the open project at runtime and the ☰ main menu. The first test calls
 * switchProjectRoot on the dispatch thread, waits for the new status counts and title, then opens
 * Recent Projects and finds the active entry by its marker. The second test starts through
 * AgoraApp.main, finds the resulting frame by its title, and checks that a second click on the
 * menu button hides the popup. Popups are located by scanning every AWT window, because they are
 * not children of the frame's content pane.
 */
package agora.main;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.sync.AgoraConfig;
import agora.ui.MainMenuWidget;

import java.awt.Window;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Open a project, recent projects, and the ☰ menu. */
class ProjectSwitchTest {

    @Test
    void openingAnotherProjectSwitchesTheGridAndMarksItInRecents(@TempDir Path dir) throws Exception {
        Path first = project(dir.resolve("first"), "a/A.java", "class A {}\n");
        Path second = project(dir.resolve("second"), "x/One.md", "# One\n", "y/Two.md", "# Two\n", "y/z/Three.txt", "3\n");
        AgoraFrame frame = open(first);
        try {
            // As ☰ › Open Project… and Recent Projects do after the chooser.
            edt(() -> { frame.switchProjectRoot(second, true); return null; });
            // waitFor polls the status label on the dispatch thread, for up to 20 seconds, until
            // it shows the second project's counts.
            waitFor(() -> statusCounts(frame).equals("|  Folders: 4  |  Files: 3"));
            assertEquals("Agora — " + second, frame.getTitle());

            MainMenuWidget menu = find(frame.getContentPane(), MainMenuWidget.class);
            click(menu);
            // popupLabel returns the JLabel, so the click goes to its parent row, which opens the
            // submenu.
            click(popupLabel("Recent Projects").getParent());
            // popupLabel matches by prefix, so "● " finds whichever entry carries the marker. The
            // next assertion checks that this entry is the second project.
            JLabel active = popupLabel("● ");
            assertEquals("● second", active.getText());
            assertNotNull(popupLabel("first"));
        } finally {
            close(frame);
        }
    }

    @Test
    void secondClickOnTheMenuClosesIt(@TempDir Path dir) throws Exception {
        AgoraConfig.getInstance().recordRecentProject(project(dir, "a.md", "# a\n"));
        // Recording the folder as recent before main runs keeps the Welcome dialog away, as open
        // does. The frame is then found by its title, because main returns no handle to it.
        AgoraApp.main(new String[] { dir.toString() });
        waitFor(() -> frameOf(dir) != null);
        AgoraFrame frame = frameOf(dir);
        try {
            waitFor(() -> statusCounts(frame).startsWith("|  Folders:"));
            MainMenuWidget menu = find(frame.getContentPane(), MainMenuWidget.class);
            click(menu);
            assertTrue(edt(() -> popupShowing()));
            click(menu);
            assertFalse(edt(() -> popupShowing()));
        } finally {
            close(frame);
        }
    }

    private static AgoraFrame frameOf(Path root) {
        for (Window w : Window.getWindows()) {
            // The match uses the title's suffix, because the title has the form "Agora — "
            // followed by the root path.
            if (w instanceof AgoraFrame f && f.isShowing() && f.getTitle().endsWith(root.toString())) return f;
        }
        return null;
    }

    private static boolean popupShowing() {
        for (Window w : Window.getWindows()) {
            // Each showing window's whole component tree is searched, so a visible JPopupMenu is
            // found whether Swing put it in the frame's layered pane or in a window of its own.
            if (w.isShowing() && all(w).stream().anyMatch(c -> c instanceof JPopupMenu p && p.isVisible())) return true;
        }
        return false;
    }
}
