/*
 * Draws a rounded toolbar button that shows the parser registry's summary label and opens a popup
 * listing language parsers, each with mode chips or an install action. A left-button press
 * followed by a release while the pointer is still inside toggles the popup. A registry change
 * listener resizes the button, and it rebuilds the popup only while the popup is open. The popup
 * is rebuilt from scratch on every open, reload, catalog toggle and registry change. The catalog
 * toggle and the last transient status live in fields, so they carry across rebuilds. Reloads and
 * successful installs also run the caller's refresh callback.
 */
package agora.ui;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserMode;
import agora.anatomy.ParserRegistry;
import agora.ui.grid.GridStyle;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public final class ParserToolbarWidget extends JComponent {
    private static final long serialVersionUID = 1L;
    /**
     * The button's height is fixed, and preferred, minimum and maximum sizes are all pinned, so
     * layouts cannot stretch it.
     */
    private static final int HEIGHT = 30;
    private static final Color POPUP_BG = new Color(17, 22, 33);
    private static final Color POPUP_BORDER = new Color(56, 72, 98);
    private static final Color ROW_BG = new Color(22, 29, 43);
    private static final Color CATALOG_ROW_BG = new Color(19, 25, 37);
    private static final Color AST_EMERALD = new Color(68, 224, 174);
    private static final Color UPGRADE_AMBER = new Color(242, 192, 92);
    private static final Color DOC_BLUE = new Color(108, 172, 240);
    private static final Color MUTED_TEXT = new Color(138, 154, 178);

    /**
     * Paint, sizing and popup rebuilds all query this shared registry live and cache none of its
     * answers.
     */
    private final ParserRegistry registry = ParserRegistry.getInstance();
    /**
     * May be null; every use checks for null before running it.
     */
    private final Runnable onAfterInstallRefresh;
    /**
     * One popup is reused for the whole widget lifetime, and its content is replaced on each
     * rebuild.
     */
    private final JPopupMenu popup = new JPopupMenu();
    /**
     * Together with pressed, this makes a click count only when the press began on the button and
     * the release happens while the pointer is still over it.
     */
    private boolean hovered = false;
    private boolean pressed = false;
    /**
     * Survives popup closes and rebuilds, so reopening shows the catalog expanded or collapsed as
     * it was left.
     */
    private boolean catalogExpanded = false;
    /**
     * Holds the latest status from a reload or an install callback. It is shown only when the
     * registry has no active status message, and nothing here clears it, so it stays until
     * overwritten.
     */
    private String lastTransientStatus = null;

    public ParserToolbarWidget(Runnable onAfterInstallRefresh) {
        this.onAfterInstallRefresh = onAfterInstallRefresh;
        setOpaque(false);
        setFocusable(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setFont(new Font("SansSerif", Font.BOLD, 12));
        setToolTipText("Inspect & manage Tree-sitter AST language packs (libs/parsers/)");
        popup.setBorder(BorderFactory.createLineBorder(POPUP_BORDER, 1));
        popup.setBackground(POPUP_BG);
        // Sizes the button from the current label before any registry change can arrive.
        updatePreferredWidth();

        // A popup closed by a click elsewhere repaints the button, which takes its open look from
        // popup visibility.
        popup.addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                repaint();
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent event) {
            }
        });

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent event) {
                hovered = true;
                repaint();
            }

            @Override
            public void mouseExited(MouseEvent event) {
                hovered = false;
                // Clearing pressed on exit means a drag out and back in, then a release, does not
                // toggle the popup.
                pressed = false;
                repaint();
            }

            @Override
            public void mousePressed(MouseEvent event) {
                if (event.getButton() == MouseEvent.BUTTON1) {
                    pressed = true;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
                // Decided before pressed is reset, because the reset would otherwise erase the
                // evidence of the press.
                boolean toggle = pressed && hovered && event.getButton() == MouseEvent.BUTTON1;
                pressed = false;
                repaint();
                if (toggle) {
                    togglePopover();
                }
            }
        });

        // A hidden popup needs no rebuild here because togglePopover rebuilds it before every
        // show.
        registry.addChangeListener(() -> {
            updatePreferredWidth();
            repaint();
            if (popup.isVisible()) {
                rebuildPopupContent();
                popup.pack();
            }
        });
    }

    private void updatePreferredWidth() {
        // Estimates width as about 7 pixels per label character plus 40, clamped to 124..230. For
        // example, 20 characters gives 180, 5 characters gives 75 and clamps up to 124, and 40
        // characters gives 320 and clamps down to 230.
        int max = Math.max(124, Math.min(230, registry.buildToolbarLabel().length() * 7 + 40));
        Dimension dimension = new Dimension(max, HEIGHT);
        setPreferredSize(dimension);
        setMinimumSize(dimension);
        setMaximumSize(dimension);
        // Pinning the size alone does not move neighbours, so the container is asked to lay out
        // again.
        revalidate();
    }

    private void togglePopover() {
        if (popup.isVisible()) {
            popup.setVisible(false);
            return;
        }
        // Content is rebuilt before showing so it reflects the registry as it is now. The popup
        // opens 4 pixels below the button's bottom edge.
        rebuildPopupContent();
        popup.show(this, 0, getHeight() + 4);
    }

    private void rebuildPopupContent() {
        // Discards every old row together with its listeners, so no chip from an earlier build
        // stays live.
        popup.removeAll();
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.setBackground(POPUP_BG);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

        JPanel header = new JPanel(new BorderLayout(16, 0));
        header.setOpaque(false);
        JLabel label = new JLabel("Language Parsers");
        label.setFont(new Font("SansSerif", Font.BOLD, 12));
        label.setForeground(new Color(236, 242, 252));
        header.add(label, BorderLayout.WEST);
        JLabel reloadLabel = new JLabel("Reload libs/parsers");
        reloadLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        reloadLabel.setForeground(DOC_BLUE);
        reloadLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        reloadLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                if (event.getButton() != MouseEvent.BUTTON1) {
                    return;
                }
                // The status is built after the reload, so the JAR count it reports is the
                // reloaded one. The popup is then rebuilt in place to show it.
                registry.reloadFromDisk();
                lastTransientStatus = "Reloaded libs/parsers (" + registry.getTreeSitterRuntime().getInstalledJarCount() + " JARs)";
                if (onAfterInstallRefresh != null) {
                    onAfterInstallRefresh.run();
                }
                rebuildPopupContent();
                popup.pack();
            }
        });
        header.add(reloadLabel, BorderLayout.EAST);
        panel.add(header, BorderLayout.NORTH);

        JPanel rows = new JPanel();
        rows.setOpaque(false);
        rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));

        // Row order is Java first, then the other languages with detected files, then AST-capable
        // languages that are already ready. Java is placed first only if it has detected files or
        // if no files were detected at all. The contains checks keep each language to one row. For
        // example, with an empty count map, Java gets a row with 0 files, followed by any ready
        // AST languages.
        Map<ParserLanguage, Integer> detectedFileCounts = registry.getDetectedFileCounts();
        List<ParserLanguage> shown = new ArrayList<>();
        if (detectedFileCounts.containsKey(ParserLanguage.JAVA) || detectedFileCounts.isEmpty()) {
            shown.add(ParserLanguage.JAVA);
        }
        for (ParserLanguage language : detectedFileCounts.keySet()) {
            if (!shown.contains(language)) {
                shown.add(language);
            }
        }
        for (ParserLanguage language : ParserLanguage.values()) {
            if (language.isAstSupported() && registry.isAstReady(language) && !shown.contains(language)) {
                shown.add(language);
            }
        }
        for (int index = 0; index < shown.size(); index++) {
            ParserLanguage language = shown.get(index);
            // Languages missing from the count map show 0 files. A strut follows every row,
            // including the last one.
            rows.add(createLanguageRow(language, detectedFileCounts.getOrDefault(language, Integer.valueOf(0)), false));
            rows.add(Box.createVerticalStrut(5));
        }

        // Every AST-capable language that is ready was already added to shown, so this catalog
        // holds only AST-capable languages that are neither ready nor detected.
        List<ParserLanguage> available = new ArrayList<>();
        for (ParserLanguage language : ParserLanguage.values()) {
            if (language.isAstSupported() && !shown.contains(language)) {
                available.add(language);
            }
        }
        if (!available.isEmpty()) {
            JPanel catalogRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
            catalogRow.setOpaque(false);
            catalogRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            // The arrow reflects the current state; clicking the label flips the state and
            // rebuilds the popup.
            String arrow = catalogExpanded ? "▾ " : "▸ ";
            JLabel catalogLabel = new JLabel(arrow + "Available AST packs (" + available.size() + ")");
            catalogLabel.setFont(new Font("SansSerif", Font.BOLD, 10));
            catalogLabel.setForeground(new Color(148, 174, 206));
            catalogLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            catalogLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }
                    catalogExpanded = !catalogExpanded;
                    rebuildPopupContent();
                    popup.pack();
                }
            });
            catalogRow.add(catalogLabel);
            rows.add(catalogRow);
            if (catalogExpanded) {
                for (ParserLanguage language : available) {
                    rows.add(Box.createVerticalStrut(4));
                    // Catalog rows always pass 0 files, so they show the size label when one
                    // exists and never a file count.
                    rows.add(createLanguageRow(language, 0, true));
                }
            }
        }

        panel.add(rows, BorderLayout.CENTER);
        // Status precedence is the registry's non-empty active message, then lastTransientStatus,
        // then a JAR-count summary. For the summary, 1 gives "1 JAR active…", 3 gives "3 JARs
        // active…", and 0 gives the no-JARs message.
        String activeStatusMessage = registry.getActiveStatusMessage();
        if (activeStatusMessage == null || activeStatusMessage.isEmpty()) {
            if (lastTransientStatus != null) {
                activeStatusMessage = lastTransientStatus;
            } else {
                int installedJarCount = registry.getTreeSitterRuntime().getInstalledJarCount();
                activeStatusMessage = installedJarCount > 0
                        ? installedJarCount + (installedJarCount == 1 ? " JAR" : " JARs") + " active in libs/parsers/ · Off = Plain Text"
                        : "No AST JARs installed · Uninstalled languages open as Plain Text";
            }
        }
        JLabel status = new JLabel(activeStatusMessage);
        status.setFont(new Font("SansSerif", Font.ITALIC, 10));
        status.setForeground(MUTED_TEXT);
        status.setBorder(BorderFactory.createEmptyBorder(4, 2, 0, 2));
        panel.add(status, BorderLayout.SOUTH);

        popup.add(panel);
    }

    /**
     * Builds one row: a status dot, the display name, a file count or size label, and action chips
     * on the right. Catalog rows differ only in background and name colour.
     */
    private JPanel createLanguageRow(ParserLanguage language, int fileCount, boolean catalog) {
        JPanel panel = new JPanel(new BorderLayout(16, 0));
        panel.setBackground(catalog ? CATALOG_ROW_BG : ROW_BG);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(42, 54, 74), 1),
                BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);

        boolean astReady = registry.isAstReady(language);
        ParserMode mode = registry.getMode(language);

        JPanel info = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        info.setOpaque(false);
        Color color;
        // For AST-capable languages the dot is emerald when ready and ON, amber when not ready but
        // files were detected, and grey otherwise. For other languages it is blue when ON and grey
        // otherwise.
        if (language.isAstSupported()) {
            if (astReady && mode == ParserMode.ON) {
                color = AST_EMERALD;
            } else if (!astReady && fileCount > 0) {
                color = UPGRADE_AMBER;
            } else {
                color = new Color(92, 104, 122);
            }
        } else {
            color = mode == ParserMode.ON ? DOC_BLUE : new Color(92, 104, 122);
        }
        info.add(new StatusDot(color));
        JLabel label = new JLabel(language.getDisplayName());
        label.setFont(new Font("SansSerif", Font.BOLD, 12));
        label.setForeground(catalog ? new Color(196, 208, 226) : new Color(232, 240, 250));
        info.add(label);
        // A file count takes priority. The size label appears only for an AST-capable language
        // that is not yet ready, has no detected files and has a non-null size label.
        if (fileCount > 0) {
            JLabel countLabel = new JLabel(fileCount + (fileCount == 1 ? " file" : " files"));
            countLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
            countLabel.setForeground(MUTED_TEXT);
            info.add(countLabel);
        } else if (language.isAstSupported() && !astReady && language.getSizeLabel() != null) {
            JLabel sizeLabel = new JLabel(language.getSizeLabel());
            sizeLabel.setFont(new Font("Monospaced", Font.PLAIN, 9));
            sizeLabel.setForeground(MUTED_TEXT);
            info.add(sizeLabel);
        }
        panel.add(info, BorderLayout.WEST);

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        actions.setOpaque(false);
        // Three cases: a ready AST language gets AST/Off chips, an AST language that is not ready
        // gets an install chip, and any other language gets On/Off chips.
        if (language.isAstSupported() && astReady) {
            // A chip's highlighted state is fixed when it is built. After setMode, the row changes
            // only when the popup is rebuilt, for example by the registry change listener.
            actions.add(new MiniActionChip("AST", mode == ParserMode.ON, AST_EMERALD, () -> registry.setMode(language, ParserMode.ON)));
            actions.add(new MiniActionChip("Off", mode == ParserMode.OFF, new Color(160, 172, 192), () -> registry.setMode(language, ParserMode.OFF)));
        } else if (language.isAstSupported()) {
            // Shows "Installing…" only on the row of the language currently downloading; other
            // uninstalled rows keep the install label.
            String chipText = registry.isDownloadInProgress() && registry.getDownloadingLanguage() == language
                    ? "Installing…" : "+ Install AST";
            MiniActionChip chip = new MiniActionChip(chipText, true, AST_EMERALD, () -> {
                // Ignores the click while any download is running, so this chip never starts a
                // second concurrent install.
                if (registry.isDownloadInProgress()) {
                    return;
                }
                // The progress, success and failure callbacks only store a status string. The
                // popup shows it on its next rebuild, and only a successful install runs the
                // refresh callback.
                this.registry.installAstAsync(language, status -> lastTransientStatus = status, () -> {
                    lastTransientStatus = language.getDisplayName() + " AST ready (SHA-256 verified)";
                    if (onAfterInstallRefresh != null) {
                        onAfterInstallRefresh.run();
                    }
                }, error -> lastTransientStatus = "Install failed: " + error);
            });
            chip.setToolTipText("Download verified " + language.getJarFileName() + " (" + language.getSizeLabel() + ") from Maven Central into libs/parsers/");
            actions.add(chip);
        } else {
            actions.add(new MiniActionChip("On", mode == ParserMode.ON, DOC_BLUE, () -> registry.setMode(language, ParserMode.ON)));
            actions.add(new MiniActionChip("Off", mode == ParserMode.OFF, new Color(160, 172, 192), () -> registry.setMode(language, ParserMode.OFF)));
        }
        panel.add(actions, BorderLayout.EAST);
        return panel;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        // Works on a copy of the graphics context, so rendering hints and colours do not leak to
        // other painting. The copy is disposed in finally even if painting throws.
        Graphics2D g2 = (Graphics2D) graphics.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            int width = getWidth();
            int height = getHeight();
            // The half-pixel offset and the width and height minus one keep the 1-pixel outline on
            // pixel centres inside the bounds.
            RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, 12.0, 12.0);
            // Fill precedence: pressed or popup open, then hover, then idle.
            if (pressed || popup.isVisible()) {
                g2.setColor(GridStyle.CONTROL_ACTIVE_FILL);
            } else if (hovered) {
                g2.setColor(GridStyle.CONTROL_HOVER_BG);
            } else {
                g2.setColor(GridStyle.CONTROL_TRACK_BG);
            }
            g2.fill(shape);
            boolean hasAnyAstActive = registry.hasAnyAstActive();
            boolean hasAnyAstUpgradeAvailable = registry.hasAnyAstUpgradeAvailable();
            // Any interaction state overrides the tinted border used when an AST parser is active.
            Color color = hovered || pressed || popup.isVisible()
                    ? GridStyle.CONTROL_ACTIVE_BORDER
                    : (hasAnyAstActive ? new Color(62, 168, 138, 175) : GridStyle.CONTROL_TRACK_BORDER);
            g2.setStroke(new BasicStroke(1.0f));
            g2.setColor(color);
            g2.draw(shape);
            // Indicator priority: any AST active, then an upgrade available, then the default
            // blue.
            g2.setColor(hasAnyAstActive ? AST_EMERALD : (hasAnyAstUpgradeAvailable ? UPGRADE_AMBER : DOC_BLUE));
            // A 7-pixel dot at x=10, centred vertically; the label starts at x=22, leaving a gap
            // after the dot.
            g2.fill(new Ellipse2D.Double(10.0, (height - 7.0) * 0.5, 7.0, 7.0));
            String text = registry.buildToolbarLabel();
            g2.setFont(getFont());
            FontMetrics fontMetrics = g2.getFontMetrics();
            g2.setColor(hovered || pressed || popup.isVisible() ? GridStyle.CONTROL_TEXT_ACTIVE : GridStyle.CONTROL_TEXT_HOVER);
            // Centres text vertically. For example, height 30 with font height 15 and ascent 12
            // gives a baseline of 7 + 12 = 19.
            int baseline = (height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();
            g2.drawString(text, 22, baseline);
            g2.setColor(MUTED_TEXT);
            // The dropdown arrow is drawn 14 pixels in from the right edge on the same baseline.
            g2.drawString("▾", width - 14, baseline);
        } finally {
            g2.dispose();
        }
    }

    /**
     * A fixed 8×8 component that fills a 7-pixel circle offset by half a pixel. It draws in the
     * colour chosen by createLanguageRow and nothing else.
     */
    private static final class StatusDot extends JComponent {
        private static final long serialVersionUID = 1L;
        private final Color color;

        StatusDot(Color color) {
            this.color = color;
            Dimension dimension = new Dimension(8, 8);
            setPreferredSize(dimension);
            setMinimumSize(dimension);
            setMaximumSize(dimension);
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(color);
                g2.fill(new Ellipse2D.Double(0.5, 0.5, 7.0, 7.0));
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * A small clickable label whose text, active flag and accent never change after construction;
     * only hover changes. Clicks fire on press, not release, and a null onClick is ignored.
     */
    private static final class MiniActionChip extends JComponent {
        private static final long serialVersionUID = 1L;
        private final String label;
        private final boolean active;
        private final Color accent;
        private boolean hover = false;

        MiniActionChip(String label, boolean active, Color accent, Runnable onClick) {
            this.label = label;
            this.active = active;
            this.accent = accent;
            setOpaque(false);
            setFocusable(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(new Font("Monospaced", Font.BOLD, 10));
            // Width is about 7 pixels per character plus 14, with a minimum of 36. "AST" gives 35
            // and rounds up to 36, "+ Install AST" gives 105, and "Installing…" gives 91. Height
            // is always 22.
            int max = Math.max(36, label.length() * 7 + 14);
            Dimension dimension = new Dimension(max, 22);
            setPreferredSize(dimension);
            setMinimumSize(dimension);
            setMaximumSize(dimension);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent event) {
                    hover = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent event) {
                    hover = false;
                    repaint();
                }

                @Override
                public void mousePressed(MouseEvent event) {
                    if (event.getButton() == MouseEvent.BUTTON1 && onClick != null) {
                        onClick.run();
                    }
                }
            });
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                int width = getWidth();
                int height = getHeight();
                RoundRectangle2D.Double shape = new RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, 7.0, 7.0);
                // An active chip fills with the accent at alpha 46, or 64 on hover, and draws its
                // border at alpha 205 and its text in the full accent colour.
                if (active) {
                    g2.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), hover ? 64 : 46));
                } else {
                    g2.setColor(hover ? new Color(40, 52, 74) : new Color(28, 36, 52));
                }
                g2.fill(shape);
                g2.setStroke(new BasicStroke(1.0f));
                g2.setColor(active
                        ? new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 205)
                        : (hover ? new Color(92, 112, 142) : new Color(54, 68, 92)));
                g2.draw(shape);
                g2.setFont(getFont());
                FontMetrics fontMetrics = g2.getFontMetrics();
                g2.setColor(active ? accent : (hover ? new Color(230, 238, 248) : new Color(152, 168, 192)));
                // Centres the label horizontally by its measured width and vertically with the
                // same baseline formula as the toolbar button.
                int labelX = (width - fontMetrics.stringWidth(label)) / 2;
                int labelY = (height - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();
                g2.drawString(label, labelX, labelY);
            } finally {
                g2.dispose();
            }
        }
    }
}
