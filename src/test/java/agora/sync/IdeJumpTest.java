/*
 * Checks the IDE jump and a file action on a real project. A custom command template that runs a
 * shell script is entered through the IDE popup, and a Ctrl-click on a tile must run it with the
 * file and line. After the Off preset is chosen, the same click shows a toast instead. A right
 * press then opens the context menu, whose Copy Relative Path entry fills the system clipboard.
 * The IDE preset lives in the shared AgoraConfig instance, so finally restores VSCODE.
 */
package agora.sync;

import static agora.ui.grid.AgoraTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import agora.main.AgoraFrame;
import agora.ui.IdeToolbarWidget;
import agora.ui.grid.GridFieldPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IDE jump and the file actions. */
class IdeJumpTest {

    @Test
    void ctrlClickRunsTheCommandOffSaysSoAndThePathIsCopied(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("jump.txt");
        // The script writes its two arguments to jump.txt, so the appearance of that file shows
        // that the command ran. Running it needs a POSIX sh.
        Path script = project(dir.resolve("tools"), "jump.sh", "#!/bin/sh\necho \"$1 $2\" > \"" + out + "\"\n").resolve("jump.sh");
        Path root = project(dir.resolve("proj"), "src/Main.java", "class Main {}\n", "docs/a.md", "# a\n");
        AgoraFrame frame = open(root);
        GridFieldPanel grid = frame.getGridField();
        try {
            IdeToolbarWidget ide = find(frame.getContentPane(), IdeToolbarWidget.class);
            click(ide);
            // The text field is found in the row two parents up from the template's label.
            Container commandRow = popupLabel("Command template").getParent().getParent();
            JTextField command = edt(() -> find(commandRow, JTextField.class));
            // postActionEvent commits the text as Enter would. Saving a template switches the
            // preset to CUSTOM, and {file} and {line} are filled in on each jump.
            edt(() -> { command.setText("sh \"" + script + "\" \"{file}\" {line}"); command.postActionEvent(); return null; });
            assertEquals(IdePreset.CUSTOM, AgoraConfig.getInstance().getIdePreset());
            click(ide);

            // screenPointOf gives the centre of the tile's top as the grid projects it; the point
            // is reused for every click below.
            Point main = screenPointOf(grid, tile(grid, "src/Main.java"));
            click(grid, main.x, main.y, InputEvent.CTRL_DOWN_MASK);
            waitFor(() -> Files.exists(out));
            assertEquals(root.resolve("src/Main.java") + " 1", Files.readString(out).trim());

            click(ide);
            click(presetChip("Off"));
            click(grid, main.x, main.y, InputEvent.CTRL_DOWN_MASK);
            // toastText is a private field of the grid, read by reflection.
            assertEquals("IDE Sync is Off · select an IDE in the top toolbar", part(grid, "toastText"));

            // The press is sent directly with popupTrigger set to true and the right button,
            // because the click helper only sends left-button events.
            edt(() -> {
                grid.dispatchEvent(new MouseEvent(grid, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        InputEvent.BUTTON3_DOWN_MASK, main.x, main.y, 1, true, MouseEvent.BUTTON3));
                return null;
            });
            click(popupLabel("Copy Relative Path").getParent());
            // The copied path uses forward slashes and is relative to the project root.
            assertEquals("src/Main.java", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        } finally {
            AgoraConfig.getInstance().selectIdePreset(IdePreset.VSCODE);
            close(frame);
        }
    }

    private static Component presetChip(String text) throws Exception {
        Component title = popupLabel("External IDE Sync");
        Component popup = edt(() -> SwingUtilities.getAncestorOfClass(JPopupMenu.class, title));
        for (Component c : all((Container) popup)) {
            // Chips are recognised by their class's simple name and by their private label field,
            // read through part.
            if (c.getClass().getSimpleName().equals("PresetChip") && text.equals(part(c, "label"))) return c;
        }
        throw new AssertionError("no chip " + text);
    }
}
