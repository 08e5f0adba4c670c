/*
 * Helpers for the UI tests. They write small projects to disk, open and close frames, run code on
 * the event dispatch thread, poll for conditions, find components by walking container trees, read
 * private fields, and send synthetic mouse and key events. Reads of Swing state go through edt,
 * while the test thread waits in waitFor and settle between polls. open records the root as a
 * recent project before building the frame.
 */
package agora.ui.grid;

import agora.layout.FileTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.main.AgoraFrame;
import agora.sync.AgoraConfig;
import agora.ui.MultiSegmentedSwitch;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/** Starts AgoraFrame on small projects and drives it with real Swing events. */
public final class AgoraTestSupport {
    private AgoraTestSupport() {}

    /** Writes "path", "content" pairs under root. */
    public static Path project(Path root, String... pathsAndContents) throws Exception {
        // Arguments are read in pairs. With an odd count, the last path has no content and
        // pathsAndContents[i + 1] throws ArrayIndexOutOfBoundsException. An existing file is
        // overwritten.
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            Path file = root.resolve(pathsAndContents[i]);
            // A top-level name such as "a.md" has root as its parent, so root itself is created
            // when it is missing.
            Files.createDirectories(file.getParent());
            Files.writeString(file, pathsAndContents[i + 1]);
        }
        return root;
    }

    /** Copies the tree-sitter jars the build fetched into the program's parsers folder. */
    public static void installTestParsers() throws Exception {
        Path target = AgoraConfig.getInstance().getParsersDir();
        Files.createDirectories(target);
        // The system property agora.testParsers must name a folder. If it is unset, Path.of gets
        // null and throws NullPointerException.
        try (var jars = Files.list(Path.of(System.getProperty("agora.testParsers")))) {
            for (Path jar : (Iterable<Path>) jars::iterator) {
                // REPLACE_EXISTING lets a second install over jars that are already present
                // succeed.
                Files.copy(jar, target.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Empties the program's parsers folder, so the next test class starts without grammars. */
    public static void removeTestParsers() throws Exception {
        Path target = AgoraConfig.getInstance().getParsersDir();
        // A missing parsers folder leaves nothing to remove.
        if (!Files.isDirectory(target)) return;
        try (var jars = Files.list(target)) {
            // Every entry is deleted. Files.delete throws on a non-empty subdirectory.
            for (Path jar : (Iterable<Path>) jars::iterator) Files.delete(jar);
        }
    }

    /** Opens the frame as a returning user (a recent project exists, so no Welcome dialog). */
    public static AgoraFrame open(Path root) throws Exception {
        // The root is recorded before the frame is constructed, which is the order the no-Welcome
        // start depends on.
        AgoraConfig.getInstance().recordRecentProject(root);
        AgoraFrame frame = edt(() -> {
            AgoraFrame f = new AgoraFrame(root);
            f.setVisible(true);
            return f;
        });
        // The first scan is done once the status label shows counts. settle then waits for the
        // camera's opening move to stop, so tests start from a still view.
        waitFor(() -> statusCounts(frame).startsWith("|  Folders:"));
        settle(frame.getGridField());
        return frame;
    }

    /** Runs the frame's own close path (watchers and scans stop). */
    public static void close(AgoraFrame frame) throws Exception {
        edt(() -> {
            for (Window w : Window.getWindows()) {
                // Showing dialogs are disposed first, so none stays open for the next test.
                if (w instanceof JDialog && w.isShowing()) w.dispose();
            }
            // Set before the WINDOW_CLOSING event, so closing disposes the frame whatever close
            // operation the frame set for itself. The event runs the frame's own window listeners.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
    }

    /** The showing dialog with this title, waiting for it to open. */
    public static JDialog dialog(String title) throws Exception {
        waitFor(() -> showingDialog(title) != null);
        // The second lookup may return null if the dialog closed between the last poll and this
        // call.
        return edt(() -> showingDialog(title));
    }

    /**
     * The title must match exactly. The first showing match in Window.getWindows() order wins, and
     * null means none.
     */
    public static JDialog showingDialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog d && d.isShowing() && d.getTitle().equals(title)) return d;
        }
        return null;
    }

    /**
     * Runs body on the event dispatch thread and waits for it. Exceptions, unchecked ones
     * included, are caught there and rethrown on the calling thread. An Error such as
     * AssertionError is not caught and comes back wrapped in InvocationTargetException from
     * invokeAndWait. edt must not be called from the dispatch thread itself, where invokeAndWait
     * throws an Error.
     */
    public static <T> T edt(Callable<T> body) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(body.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    /**
     * The condition is evaluated on the dispatch thread every 50 ms. After 20 seconds, the helper
     * fails with "timed out waiting". The deadline is checked only after a false result, so a
     * condition that is already true returns without sleeping.
     */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!edt(condition::getAsBoolean)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(50);
        }
    }

    /** Waits until the camera stops moving. */
    public static void settle(GridFieldPanel grid) throws Exception {
        // last starts empty, so the first sample never matches. At least two samples, 60 ms apart,
        // are needed. After 200 tries, about 12 seconds, settle returns without failing even if
        // the camera is still moving.
        String last = "";
        for (int i = 0; i < 200; i++) {
            Thread.sleep(60);
            String now = edt(() -> {
                GridProjection p = grid.getProjection();
                // Camera x, y, zoom, iso factor and z are joined into one string, so a change in
                // any of them counts as movement.
                return p.getCamX() + "/" + p.getCamY() + "/" + p.getZoom() + "/" + p.getIsoFactor() + "/" + p.getCamZ();
            });
            if (now.equals(last)) return;
            last = now;
        }
    }

    /**
     * Walks the tree depth first, each component before its children. The root itself is not in
     * the list.
     */
    public static List<Component> all(Container root) {
        List<Component> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            out.add(c);
            if (c instanceof Container k) out.addAll(all(k));
        }
        return out;
    }

    /** The Flat / Compact / Icons switch, last of the toolbar's segmented switches. */
    public static MultiSegmentedSwitch groundSwitch(AgoraFrame frame) {
        // If no segmented switch exists, get(-1) throws IndexOutOfBoundsException.
        List<Component> switches = all(frame.getContentPane()).stream().filter(c -> c instanceof MultiSegmentedSwitch).toList();
        return (MultiSegmentedSwitch) switches.get(switches.size() - 1);
    }

    public static <T extends Component> T find(Container root, Class<T> type) {
        // Returns the first match in the order of all(). When there is none, orElseThrow throws
        // NoSuchElementException.
        return all(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    public static JLabel label(Container root, String prefix) {
        // Unlike find, label returns null when no label text starts with prefix.
        return all(root).stream().filter(c -> c instanceof JLabel l && l.getText() != null && l.getText().startsWith(prefix))
                .map(JLabel.class::cast).findFirst().orElse(null);
    }

    /** A label showing in an open popup menu, by the start of its text. */
    public static JLabel popupLabel(String prefix) throws Exception {
        // Only labels that are showing and have a JPopupMenu ancestor count, across all showing
        // windows. null means no open popup holds such a label.
        return edt(() -> {
            for (Window w : Window.getWindows()) {
                if (!w.isShowing()) continue;
                for (Component c : all(w)) {
                    if (c instanceof JLabel l && l.isShowing() && l.getText() != null && l.getText().startsWith(prefix)
                            && SwingUtilities.getAncestorOfClass(JPopupMenu.class, l) != null) return l;
                }
            }
            return null;
        });
    }

    public static String statusCounts(AgoraFrame frame) {
        // Returns the first label starting with "|  ", or "" when there is none. An empty result
        // makes startsWith checks fail, so waitFor keeps polling.
        JLabel l = label(frame.getContentPane(), "|  ");
        return l == null ? "" : l.getText();
    }

    public static String telemetry(AgoraFrame frame) {
        // The first label starting with "Zoom: " is taken as the telemetry line, or "" when there
        // is none.
        JLabel l = label(frame.getContentPane(), "Zoom: ");
        return l == null ? "" : l.getText();
    }

    /** Screen point at the middle of a file tile's top, as the tile layer projects it. */
    public static Point screenPointOf(GridFieldPanel grid, FileTile tile) throws Exception {
        return edt(() -> {
            SceneLayout layout = grid.getSceneLayout();
            Territory t = layout.findTerritoryById(tile.getTerritoryId());
            // The point is raised 0.05 above the territory's top surface. When the tile's
            // territory is not found, the base is 0.05, giving z = 0.10.
            double z = (t != null ? TerritoryLayer.topSurfaceZ(t.getDepth(), layout.isGraphLayout()) : 0.05) + 0.05;
            Point2D.Double p = new Point2D.Double();
            grid.getProjection().worldToScreen(tile.centerX(), tile.centerY(), z, grid.getWidth(), grid.getHeight(), p);
            // Screen coordinates are rounded to the nearest pixel, not truncated.
            return new Point((int) Math.round(p.x), (int) Math.round(p.y));
        });
    }

    /** Screen point just inside a territory's corner, clear of its tiles. */
    public static Point territoryPoint(GridFieldPanel grid, String relativePath) throws Exception {
        return edt(() -> {
            Territory t = grid.getSceneLayout().getTerritories().stream()
                    .filter(x -> x.getRelativePath().replace('\\', '/').equals(relativePath)).findFirst().orElseThrow();
            Point2D.Double p = new Point2D.Double();
            // 0.08 world units in from the territory's x and y corner, at ground level z = 0.
            grid.getProjection().worldToScreen(t.getX() + 0.08, t.getY() + 0.08, 0, grid.getWidth(), grid.getHeight(), p);
            return new Point((int) Math.round(p.x), (int) Math.round(p.y));
        });
    }

    public static FileTile tile(GridFieldPanel grid, String relativePath) throws Exception {
        return edt(() -> grid.getSceneLayout().getFileTiles().stream()
                .filter(t -> t.getNode().getRelativePath().replace('\\', '/').equals(relativePath)).findFirst().orElseThrow());
    }

    /** First point of the grid, on a 3 px raster, where the given test holds. */
    public static Point pointWhere(GridFieldPanel grid, BiPredicate<Integer, Integer> test) throws Exception {
        return edt(() -> {
            // Rows are scanned from the top and columns from the left, every 3 pixels. The first
            // hit is the topmost, then leftmost, such point, and features narrower than 3 pixels
            // can be missed. null means no point matched.
            for (int y = 0; y < grid.getHeight(); y += 3) {
                for (int x = 0; x < grid.getWidth(); x += 3) {
                    if (test.test(x, y)) return new Point(x, y);
                }
            }
            return null;
        });
    }

    /** A private part of the grid, to locate what the user sees (e.g. a lens's buttons). */
    @SuppressWarnings("unchecked")
    public static <T> T part(Object owner, String name) throws Exception {
        // getDeclaredField only looks at the runtime class of owner, not its superclasses, and
        // throws NoSuchFieldException otherwise. The unchecked cast means a wrong type shows up at
        // the caller, as with the (double) unboxing in DialogsTest.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    public static void move(Component c, int x, int y) throws Exception {
        edt(() -> {
            // A move with no buttons and a click count of 0, sent straight to c in c's own
            // coordinates.
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, y, 0, false, 0));
            return null;
        });
    }

    /** Move, press, release and click with the left button at (x, y). */
    public static void click(Component c, int x, int y, int modifiers) throws Exception {
        move(c, x, y);
        edt(() -> {
            long t = System.currentTimeMillis();
            // Only the press carries BUTTON1_DOWN_MASK. Release and click carry just the caller's
            // modifiers, since the button is up by then. MOUSE_ENTERED goes first, so components
            // that track hover see the pointer inside.
            int down = modifiers | MouseEvent.BUTTON1_DOWN_MASK;
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, t, 0, x, y, 0, false, 0));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, down, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
            c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, modifiers, x, y, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /**
     * Moves to (and with click, clicks) the middle of c through its window, so Swing picks the
     * component that takes the mouse there, as with a real pointer.
     */
    public static void pointThroughWindow(Component c, boolean click) throws Exception {
        edt(() -> {
            Window w = SwingUtilities.getWindowAncestor(c);
            // The centre of c is converted to the window's coordinates, because the events are
            // dispatched to the window, not to c.
            Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, w);
            long t = System.currentTimeMillis();
            w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_MOVED, t, 0, p.x, p.y, 0, false, 0));
            if (click) {
                w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_RELEASED, t, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
                w.dispatchEvent(new MouseEvent(w, MouseEvent.MOUSE_CLICKED, t, 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
            }
            return null;
        });
    }

    public static void click(Component c) throws Exception {
        // A plain left click at the centre of c, with no modifiers.
        click(c, c.getWidth() / 2, c.getHeight() / 2, 0);
    }

    public static void key(Component c, int keyCode, int modifiers) throws Exception {
        edt(() -> {
            long t = System.currentTimeMillis();
            // Only pressed and released are sent, with an undefined character and no KEY_TYPED.
            // Handlers that listen for typed characters do not fire.
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, t, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, t, modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
            return null;
        });
    }
}
