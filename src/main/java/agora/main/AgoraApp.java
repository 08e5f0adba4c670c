package agora.main;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class AgoraApp {
    private AgoraApp() {}

    /**
     * Starts in the working directory; a non-blank first argument replaces it only when it names
     * an existing directory.
     */
    public static void main(String[] args) {
        Path startDir = Path.of(".").toAbsolutePath().normalize();
        if (args.length > 0 && args[0] != null && !args[0].isBlank()) {
            Path arg = Path.of(args[0]).toAbsolutePath().normalize();
            if (Files.isDirectory(arg)) {
                startDir = arg;
            }
        }
        final Path initialRoot = startDir;
        // The frame is built on the event dispatch thread; a failed look-and-feel change keeps the
        // default one.
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception ignored) {
            }
            // A press that closes a popup is not passed on, so a second click on a toolbar
            // button closes its popup instead of reopening it.
            UIManager.put("PopupMenu.consumeEventOnClose", Boolean.TRUE);
            AgoraFrame frame = new AgoraFrame(initialRoot);
            frame.setVisible(true);
        });
    }
}
