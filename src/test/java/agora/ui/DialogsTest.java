/*
 * Checks the Settings, Help, About and Welcome dialogs on a live frame. Shortcut keys and menu
 * presses are posted with invokeLater, and dialog() then polls for a showing window with the
 * expected title. Each dialog must close on Escape. Font-scale values are saved to the config
 * file, reach the grid's blueprint layer, and are clamped to a minimum and a maximum. The Welcome
 * check builds the frame directly after clearing recent projects, because open would record the
 * project first.
 */
package agora.ui;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;
import agora.sync.AgoraConfig;
import agora.ui.grid.GridFieldPanel;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Settings, Help, About and Welcome. */
class DialogsTest {

    @Test
    void fontScaleIsSavedAppliedAndClamped(@TempDir Path dir) throws Exception {
        AgoraFrame frame = open(project(dir, "a.md", "# a\n"));
        GridFieldPanel grid = frame.getGridField();
        AgoraConfig config = AgoraConfig.getInstance();
        try {
            // The event is posted instead of sent through edt. If the handler shows a modal
            // dialog, invokeAndWait would not return until that dialog closed.
            SwingUtilities.invokeLater(() -> frame.getRootPane().dispatchEvent(new KeyEvent(frame.getRootPane(),
                    KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_COMMA, ',')));
            JDialog settings = dialog("Settings — Agora");
            JSlider slider = find(settings.getContentPane(), JSlider.class);
            // The click goes to the row that holds the label starting with "115%", not to the
            // label itself.
            click(label(settings.getContentPane(), "115%").getParent());
            assertEquals(115, edt(slider::getValue));
            // The file on disk already holds the new value by the time the slider shows it.
            assertTrue(Files.readString(config.getConfigPath()).contains("ui.l2.fontScale=1.15"));
            // Reflection errors count as "not yet", so polling continues until the grid's font
            // scale reaches 1.15 or waitFor times out.
            waitFor(() -> { try { return (double) part(part(grid, "fileBlueprintLayer"), "fontScale") == 1.15; } catch (Exception e) { return false; } });
            key(settings.getRootPane(), KeyEvent.VK_ESCAPE, 0);
            assertNull(edt(() -> showingDialog("Settings — Agora")));

            // Out-of-range values are not rejected: 3.0 is stored as the maximum, and 0.2 as the
            // minimum.
            config.setLevel2FontScale(3.0);
            assertEquals(AgoraConfig.MAX_L2_FONT_SCALE, config.getLevel2FontScale());
            config.setLevel2FontScale(0.2);
            assertEquals(AgoraConfig.MIN_L2_FONT_SCALE, config.getLevel2FontScale());
        } finally {
            // The config is shared and written to disk, so the default scale is restored for later
            // tests.
            config.setLevel2FontScale(AgoraConfig.DEFAULT_L2_FONT_SCALE);
            close(frame);
        }
    }

    @Test
    void helpAboutAndWelcomeOpenAndCloseOnEsc(@TempDir Path dir) throws Exception {
        // With no recent project, the frame shows Welcome. The frame is built here instead of
        // through open, which would record the root as recent.
        AgoraConfig.getInstance().clearRecentProjects();
        Path root = project(dir, "a.md", "# a\n");
        AgoraFrame frame = edt(() -> {
            AgoraFrame f = new AgoraFrame(root);
            // DISPOSE_ON_CLOSE lets close() dispose of this frame like the ones made by open.
            f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            f.setVisible(true);
            return f;
        });
        try {
            closeOnEsc(dialog("Welcome to Agora"));

            SwingUtilities.invokeLater(() -> frame.getRootPane().dispatchEvent(new KeyEvent(frame.getRootPane(),
                    KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED)));
            closeOnEsc(dialog("Help & Controls — Agora"));

            click(find(frame.getContentPane(), MainMenuWidget.class));
            Component aboutRow = popupLabel("About Agora").getParent();
            // A raw left press on the About row is posted with invokeLater, for the same reason as
            // the Settings shortcut.
            SwingUtilities.invokeLater(() -> aboutRow.dispatchEvent(new MouseEvent(aboutRow, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1)));
            closeOnEsc(dialog("About Agora"));
        } finally {
            close(frame);
        }

        // The project is now a recent one, so the next start shows no Welcome.
        AgoraFrame again = open(root);
        try {
            // There is no event to wait for when a dialog never appears, so a fixed 500 ms delay
            // gives Welcome the chance to show before its absence is asserted.
            Thread.sleep(500);
            assertNull(edt(() -> showingDialog("Welcome to Agora")));
        } finally {
            close(again);
        }
    }

    private static void closeOnEsc(JDialog dialog) throws Exception {
        key(dialog.getRootPane(), KeyEvent.VK_ESCAPE, 0);
        waitFor(() -> !dialog.isShowing());
    }
}
