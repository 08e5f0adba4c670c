/*
 * Draws a small rounded three-line button and shows a dark popup menu under it when it is clicked
 * and released with the left button. Each time it opens, rebuildPopup clears the single reused
 * JPopupMenu and builds its rows again from the current recent-project list and the recentExpanded
 * flag. Menu rows close the popup and then run the matching callback given to the constructor. The
 * recent-projects row instead toggles an inline subpanel, rebuilds the popup and repacks it while
 * it stays open. paintComponent reads hovered, pressed and popup visibility to choose the button
 * colours.
 */
package agora.ui;

import agora.sync.AgoraConfig;
import agora.ui.grid.GridStyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Compact main-menu trigger.
 * Clicking opens a popup for Open Project, Recent Projects, Settings, Help/Controls, and About.
 *
 * Recent Projects is an expanding subpanel inside the popup. All popup rows are JPanels with explicit
 * dark foreground/background colors.
 */
public final class MainMenuWidget extends JComponent {
    private static final long serialVersionUID = 1L;

    private static final int WIDTH = 36;
    private static final int HEIGHT = 30;

    private static final Color POPUP_BG = new Color(17, 22, 33);
    private static final Color POPUP_BORDER = new Color(56, 72, 98);
    private static final Color ROW_HOVER = new Color(30, 40, 58);
    private static final Color SUB_BG = new Color(13, 17, 26);
    private static final Color DIVIDER_COLOR = new Color(40, 52, 72);
    private static final Color TEXT_PRIMARY = new Color(234, 240, 250);
    private static final Color TEXT_SECONDARY = new Color(156, 172, 196);
    private static final Color TEXT_MUTED = new Color(112, 128, 152);
    private static final Color ACCENT_GOLD = new Color(242, 192, 92);
    private static final Color ACCENT_BLUE = new Color(112, 178, 244);

    /**
     * Any of these callbacks may be null; each row checks for null before calling its callback, so
     * a null callback leaves that row with nothing to do.
     */
    private final Runnable onOpenProject;
    private final Consumer<Path> onOpenRecent;
    private final Runnable onOpenSettings;
    private final Runnable onOpenHelp;
    private final Runnable onOpenAbout;
    private final Supplier<Path> activeProjectSupplier;
    /**
     * One popup instance serves for the whole life of the widget; rebuildPopup empties and refills
     * it rather than creating a new one.
     */
    private final JPopupMenu popup = new JPopupMenu();

    /**
     * hovered and pressed are written only by the button's mouse listener and read by
     * paintComponent and by the release check.
     */
    private boolean hovered = false;
    private boolean pressed = false;
    /**
     * recentExpanded is a field, so the expanded or collapsed state of the recent list carries
     * over from one opening of the popup to the next.
     */
    private boolean recentExpanded = false;

    public MainMenuWidget(final Runnable onOpenProject,
                          final Consumer<Path> onOpenRecent,
                          final Runnable onOpenSettings,
                          final Runnable onOpenHelp,
                          final Runnable onOpenAbout,
                          final Supplier<Path> activeProjectSupplier) {
        this.onOpenProject = onOpenProject;
        this.onOpenRecent = onOpenRecent;
        this.onOpenSettings = onOpenSettings;
        this.onOpenHelp = onOpenHelp;
        this.onOpenAbout = onOpenAbout;
        this.activeProjectSupplier = activeProjectSupplier;

        setOpaque(false);
        setFocusable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setToolTipText("Main Menu — Open Project, Recent Projects, Settings, Help & About");
        final Dimension size = new Dimension(WIDTH, HEIGHT);
        setPreferredSize(size);
        setMinimumSize(size);
        // Setting preferred, minimum and maximum to the same 36x30 size keeps layout managers from
        // stretching or shrinking the button.
        setMaximumSize(size);

        popup.setBorder(BorderFactory.createLineBorder(POPUP_BORDER, 1));
        popup.setBackground(POPUP_BG);
        // A popup closed by a click elsewhere or by a row's action repaints the button's open
        // styling too.
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override public void popupMenuWillBecomeVisible(final PopupMenuEvent e) { }
            @Override public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) { repaint(); }
            @Override public void popupMenuCanceled(final PopupMenuEvent e) { }
        });

        addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(final MouseEvent e) { hovered = true; repaint(); }
            // Leaving clears pressed as well as hovered, so a press that is dragged off the button
            // and released elsewhere does not open the menu.
            @Override public void mouseExited(final MouseEvent e) { hovered = false; pressed = false; repaint(); }
            @Override public void mousePressed(final MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                pressed = true; repaint();
            }
            @Override public void mouseReleased(final MouseEvent e) {
                // A click counts only if the left button was pressed on the button and the pointer
                // is still over it at release.
                final boolean activate = pressed && hovered && e.getButton() == MouseEvent.BUTTON1;
                pressed = false;
                repaint();
                if (activate) toggleMenu();
            }
        });
    }

    /**
     * Hides the popup if it is showing; otherwise rebuilds it from current data and shows it 4
     * pixels below the button's bottom edge. The repaint in each branch updates the button's open
     * styling, which paintComponent takes from popup visibility.
     */
    public void toggleMenu() {
        if (popup.isVisible()) {
            popup.setVisible(false);
            repaint();
            return;
        }
        rebuildPopup();
        popup.show(this, 0, getHeight() + 4);
        repaint();
    }

    /**
     * Rebuilds every row on each call, so a change to the recent list or to recentExpanded shows
     * up the next time this runs.
     */
    private void rebuildPopup() {
        popup.removeAll();

        final JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(POPUP_BG);
        content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // Action rows hide the popup before running their callback, so a dialog opened by the
        // callback does not appear underneath the menu.
        content.add(createMenuRow("Open Project…", "Ctrl+O", () -> { popup.setVisible(false); if (onOpenProject != null) onOpenProject.run(); }));

        // The list is read once per rebuild and captured by the row's lambda, so the click handler
        // acts on the list this rebuild saw.
        final java.util.List<Path> recents = AgoraConfig.getInstance().getRecentProjects();
        // The hint shows the count and an arrow for the current state; for example, three recents
        // while collapsed give "3  ▸", and an empty list gives "Empty".
        final String countBadge = recentExpanded ? "▾" : "▸";
        content.add(createMenuRow("Recent Projects", recents.isEmpty() ? "Empty" : recents.size() + "  " + countBadge,
            () -> {
                // With no recents the click does nothing, so the subpanel can never be expanded
                // over an empty list.
                if (recents.isEmpty()) return;
                recentExpanded = !recentExpanded;
                rebuildPopup();
                // Repacking after the rebuild lets the open popup grow or shrink to fit the
                // subpanel without closing.
                popup.pack();
            }));
        if (recentExpanded && !recents.isEmpty()) {
            content.add(Box.createVerticalStrut(3));
            content.add(createRecentSubpanel(recents));
            content.add(Box.createVerticalStrut(3));
        }

        content.add(createDivider());
        content.add(createMenuRow("Settings…", "Ctrl+,", () -> { popup.setVisible(false); if (onOpenSettings != null) onOpenSettings.run(); }));
        content.add(createMenuRow("Help & Controls", "F1", () -> { popup.setVisible(false); if (onOpenHelp != null) onOpenHelp.run(); }));
        content.add(createDivider());
        content.add(createMenuRow("About Agora", "0BSD", () -> { popup.setVisible(false); if (onOpenAbout != null) onOpenAbout.run(); }));

        popup.add(content);
        popup.pack();
    }

    /**
     * Builds one two-line row per recent path: the file name above a middle-clipped full path.
     * Rows whose directory exists get hover highlighting and open the project on a left press.
     * Missing ones are muted, marked "(missing)", keep the default cursor and get no listener, so
     * they cannot be clicked.
     */
    private JPanel createRecentSubpanel(final java.util.List<Path> recents) {
        final JPanel wrap = new JPanel();
        wrap.setLayout(new BoxLayout(wrap, BoxLayout.Y_AXIS));
        wrap.setBackground(SUB_BG);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrap.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(34, 45, 64), 1),
            BorderFactory.createEmptyBorder(4, 4, 4, 4)));

        // The active project is fetched once for the whole list and made absolute and normalized,
        // then compared to each recent path with equals to pick the gold, bold, dotted entry.
        final Path active = activeProjectSupplier != null ? activeProjectSupplier.get() : null;
        final Path activeNorm = active == null ? null : active.toAbsolutePath().normalize();

        for (final Path project : recents) {
            final boolean exists = Files.isDirectory(project);
            final boolean isActive = activeNorm != null && activeNorm.equals(project);
            // getFileName is null for a root path, so the full path string is used as the name
            // instead.
            final String name = project.getFileName() != null ? project.getFileName().toString() : project.toString();
            final String subtitle = clipMiddle(project.toString(), 42);

            final JPanel row = new JPanel(new BorderLayout(8, 1));
            row.setBackground(SUB_BG);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            row.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
            row.setCursor(Cursor.getPredefinedCursor(exists ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));

            final JLabel nameLbl = new JLabel((isActive ? "● " : "") + name);
            nameLbl.setFont(new Font("SansSerif", isActive ? Font.BOLD : Font.PLAIN, 11));
            nameLbl.setForeground(isActive ? ACCENT_GOLD : (exists ? TEXT_PRIMARY : TEXT_MUTED));

            final JLabel pathLbl = new JLabel(exists ? subtitle : subtitle + " (missing)");
            pathLbl.setFont(new Font("Monospaced", Font.PLAIN, 9));
            pathLbl.setForeground(TEXT_MUTED);

            row.add(nameLbl, BorderLayout.NORTH);
            row.add(pathLbl, BorderLayout.SOUTH);
            row.setToolTipText(project.toString());

            if (exists) {
                row.addMouseListener(new MouseAdapter() {
                    @Override public void mouseEntered(final MouseEvent e) { row.setBackground(ROW_HOVER); }
                    @Override public void mouseExited(final MouseEvent e) { row.setBackground(SUB_BG); }
                    @Override public void mousePressed(final MouseEvent e) {
                        if (e.getButton() != MouseEvent.BUTTON1) return;
                        popup.setVisible(false);
                        if (onOpenRecent != null) onOpenRecent.accept(project);
                    }
                });
            }
            wrap.add(row);
        }

        final JPanel footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 2));
        footer.setOpaque(false);
        footer.setAlignmentX(Component.LEFT_ALIGNMENT);
        final JLabel clearLbl = new JLabel("Clear Recent");
        clearLbl.setFont(new Font("SansSerif", Font.PLAIN, 10));
        clearLbl.setForeground(ACCENT_BLUE);
        clearLbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        clearLbl.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(final MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                // Clearing also collapses the subpanel; the rebuild then reads an empty list, so
                // the recent row shows "Empty" and cannot be expanded again until projects are
                // added.
                AgoraConfig.getInstance().clearRecentProjects();
                recentExpanded = false;
                rebuildPopup();
                popup.pack();
            }
        });
        footer.add(clearLbl);
        wrap.add(footer);

        return wrap;
    }

    /** Single-line row: Title ...... Shortcut. */
    private JPanel createMenuRow(final String title, final String shortcut, final Runnable action) {
        final JPanel row = new JPanel(new BorderLayout(24, 0));
        row.setBackground(POPUP_BG);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setBorder(BorderFactory.createEmptyBorder(7, 10, 7, 10));
        row.setPreferredSize(new Dimension(246, 30));
        row.setMaximumSize(new Dimension(320, 32));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        final JLabel titleLbl = new JLabel(title);
        titleLbl.setFont(new Font("SansSerif", Font.PLAIN, 12));
        titleLbl.setForeground(TEXT_PRIMARY);
        row.add(titleLbl, BorderLayout.WEST);

        if (shortcut != null && !shortcut.isEmpty()) {
            final JLabel hint = new JLabel(shortcut);
            hint.setFont(new Font("Monospaced", Font.PLAIN, 10));
            hint.setForeground(TEXT_MUTED);
            row.add(hint, BorderLayout.EAST);
        }

        row.addMouseListener(new MouseAdapter() {
            // Hover changes both the row background and the title colour, and leaving restores
            // both, because the row's listener is the only place they change.
            @Override public void mouseEntered(final MouseEvent e) { row.setBackground(ROW_HOVER); titleLbl.setForeground(Color.WHITE); }
            @Override public void mouseExited(final MouseEvent e) { row.setBackground(POPUP_BG); titleLbl.setForeground(TEXT_PRIMARY); }
            @Override public void mousePressed(final MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                if (action != null) action.run();
            }
        });
        return row;
    }

    /**
     * Draws a 1-pixel line inside 4-pixel top and bottom padding; the maximum height of 9 is
     * exactly 4 + 1 + 4, so BoxLayout cannot make the gap taller.
     */
    private static Component createDivider() {
        final JPanel wrap = new JPanel(new BorderLayout());
        wrap.setOpaque(false);
        wrap.setAlignmentX(Component.LEFT_ALIGNMENT);
        wrap.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        wrap.setMaximumSize(new Dimension(320, 9));
        final JPanel line = new JPanel();
        line.setBackground(DIVIDER_COLOR);
        line.setPreferredSize(new Dimension(220, 1));
        wrap.add(line, BorderLayout.CENTER);
        return wrap;
    }

    /**
     * Returns the value unchanged when it fits, and an empty string for null. Longer values keep a
     * head and a tail around one ellipsis; for max 42, head is max(8, 41/3) = 13 and tail is
     * max(10, 42 - 1 - 13) = 28, giving 13 + 1 + 28 = 42 characters.
     */
    private static String clipMiddle(final String value, final int max) {
        if (value == null || value.length() <= max) return value == null ? "" : value;
        final int head = Math.max(8, (max - 1) / 3);
        final int tail = Math.max(10, max - 1 - head);
        return value.substring(0, head) + "…" + value.substring(value.length() - tail);
    }

    @Override
    protected void paintComponent(final Graphics graphics) {
        // Painting on a copy of the Graphics keeps the rendering hints and strokes set here from
        // reaching whatever paints after this component; the finally block disposes the copy.
        final Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            final int w = getWidth();
            final int h = getHeight();
            final boolean open = popup.isVisible();
            final RoundRectangle2D.Double btn = new RoundRectangle2D.Double(0.5, 0.5, w - 1.0, h - 1.0, 14, 14);
            // Fill colour precedence is pressed, then open, then hovered, then the default track
            // colour, so a press shows over every other state.
            g2.setColor(pressed ? new Color(40, 52, 74) : (open ? new Color(34, 45, 64) : (hovered ? GridStyle.CONTROL_HOVER_BG : GridStyle.CONTROL_TRACK_BG)));
            g2.fill(btn);
            g2.setStroke(new BasicStroke(1f));
            g2.setColor(open ? ACCENT_BLUE : (hovered ? new Color(78, 96, 126) : GridStyle.CONTROL_TRACK_BORDER));
            g2.draw(btn);

            // Draws three horizontal bars, each 13 pixels long, centred on the component. At 36x30
            // they span x 11.5 to 24.5 at y 10.8, 15 and 19.2.
            final double cx = w * 0.5;
            final double cy = h * 0.5;
            final double len = 6.5;
            final double gap = 4.2;
            final Stroke icon = new BasicStroke(1.65f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            g2.setStroke(icon);
            g2.setColor(open ? Color.WHITE : (hovered ? GridStyle.CONTROL_TEXT_ACTIVE : TEXT_SECONDARY));
            g2.draw(new Line2D.Double(cx - len, cy - gap, cx + len, cy - gap));
            g2.draw(new Line2D.Double(cx - len, cy, cx + len, cy));
            g2.draw(new Line2D.Double(cx - len, cy + gap, cx + len, cy + gap));
        } finally {
            g2.dispose();
        }
    }
}
