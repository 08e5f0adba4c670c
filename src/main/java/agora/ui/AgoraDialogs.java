/*
 * Builds the application's modal Swing dialogs for font-scale settings, help, welcome and about,
 * all drawn from one shared dark palette and a few panel builders. Each show method gets a modal
 * dialog from createBaseDialog and fills a vertical BoxLayout panel with cards from
 * createCardPanel or createSectionCard. It wraps the result with wrapWithHeader and calls
 * setVisible, which blocks the caller until the dialog is disposed. In the settings dialog, one
 * JSlider is the single path through which the percent label, the preview strip, the preset pills
 * and AgoraConfig all change. FontPreviewStrip and DialogPill paint their own rounded shapes and
 * do not use look-and-feel buttons.
 */
package agora.ui;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserRegistry;
import agora.sync.AgoraConfig;
import agora.sync.ExternalOpener;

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
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Agora Calm Panorama UI — reusable spatial atlas dialogs for Settings, Help, Welcome, and About.
 * Soft dark-slate charcoal surfaces and custom rounded-rect labels.
 */
public final class AgoraDialogs {

    /**
     * Appears in the welcome header, the about header and the about runtime table, so changing it
     * here updates all three places.
     */
    public static final String APP_VERSION = "0.6 (Stage 5B)";

    // Calm slate color core accents
    private static final Color SURFACE_BG = new Color(15, 19, 28);
    /**
     * Fills the title band built by wrapWithHeader and every footer band, so each dialog's top and
     * bottom bars share one color.
     */
    private static final Color HEADER_BG = new Color(21, 27, 40);
    private static final Color CARD_BG = new Color(22, 29, 43);
    /**
     * Used for card outlines, for the one-pixel rules between header, body and footer, and for the
     * outline of an unselected non-primary pill.
     */
    private static final Color BORDER_SUBTLE = new Color(48, 62, 86);

    /**
     * Three text levels, from brightest to dimmest: titles and keys, descriptions, and the
     * settings path line.
     */
    private static final Color TEXT_PRIMARY = new Color(236, 242, 252);
    private static final Color TEXT_SECONDARY = new Color(164, 180, 204);
    private static final Color TEXT_MUTED = new Color(118, 134, 158);

    /**
     * Gold marks the live percent label, a selected preset pill and the font-scale preview bubble.
     */
    private static final Color ACCENT_GOLD = new Color(242, 192, 92); // Sandstone Gold
    private static final Color ACCENT_BLUE = new Color(108, 174, 242); // Meridian Blue
    private static final Color ACCENT_EMERALD = new Color(72, 222, 172); // Oasis Emerald
    private static final Color ACCENT_CYAN = new Color(86, 214, 242); // Azure
    private static final Color ACCENT_ROSE = new Color(240, 118, 138); // Terracotta
    private static final Color ACCENT_VIOLET = new Color(176, 146, 246); // Amethyst

    /**
     * Everything here is a static builder or show method, so no instance is ever created.
     */
    private AgoraDialogs() {
    }

    // ---------------------------------------------------------------------------
    // 1. LEVEL 2 BLUEPRINT FONT SCALE — SETTINGS DIALOG
    // ---------------------------------------------------------------------------
    public static void showSettingsDialog(JFrame frame) {
        // The minimum size from createBaseDialog works out to min(440,500)=440 by
        // min(320,390)=320, so this dialog can shrink a little below its opening size.
        JDialog dialog = createBaseDialog(frame, "Settings — Agora", 500, 390);
        // The same config instance supplies the starting scale and receives every slider change,
        // so nothing is saved separately when the dialog closes.
        AgoraConfig config = AgoraConfig.getInstance();

        JPanel root = new JPanel(new BorderLayout(0, 12));
        root.setBackground(SURFACE_BG);
        root.setBorder(BorderFactory.createEmptyBorder(16, 18, 14, 18));

        // Form body inside single sleek card
        JPanel body = new JPanel();
        body.setLayout(new BoxLayout(body, BoxLayout.Y_AXIS));
        body.setOpaque(false);

        JPanel card = createCardPanel();
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JPanel headerRow = new JPanel(new BorderLayout(10, 0));
        headerRow.setOpaque(false);
        headerRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel titleLabel = new JLabel("Level 2 Blueprint Font Scale");
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 13));
        titleLabel.setForeground(TEXT_PRIMARY);
        headerRow.add(titleLabel, BorderLayout.WEST);

        // Rounding is needed here because 1.15 * 100.0 evaluates to 114.99999999999999 as a
        // double, so a plain int cast would show 114% instead of 115%.
        int currentPercent = (int) Math.round(config.getLevel2FontScale() * 100.0);
        JLabel percentLabel = new JLabel(currentPercent + "%");
        percentLabel.setFont(new Font("Monospaced", Font.BOLD, 13));
        percentLabel.setForeground(ACCENT_GOLD);
        headerRow.add(percentLabel, BorderLayout.EAST);

        card.add(headerRow);
        card.add(Box.createVerticalStrut(4));

        JLabel hintLabel = new JLabel("Adjusts courtyard member labels, wing headers, badges, and lineage text live.");
        hintLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        hintLabel.setForeground(TEXT_SECONDARY);
        hintLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(hintLabel);

        card.add(Box.createVerticalStrut(12));

        // Font scale slider, 85% to 145%
        JSlider slider = new JSlider(85, 145, Math.max(85, Math.min(145, currentPercent)));
        // The starting value is clamped into the slider's 85..145 range, so a stored scale of 1.6
        // (160) opens with the knob at 145.
        slider.setOpaque(false);
        slider.setMajorTickSpacing(15);
        slider.setMinorTickSpacing(5);
        // With snapping off, the slider can rest on any integer, such as 101, so refreshPills
        // matches presets within a tolerance instead of requiring exact equality.
        slider.setSnapToTicks(false);
        slider.setAlignmentX(Component.LEFT_ALIGNMENT);
        card.add(slider);

        card.add(Box.createVerticalStrut(8));

        // Live preview of the scaled Blueprint typography
        FontPreviewStrip strip = new FontPreviewStrip(config.getLevel2FontScale());
        // The strip starts from the stored scale; after this, only the slider's change listener
        // updates it through setFontScale.
        strip.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Preset scale pills
        int[] presetScales = new int[] { 85, 100, 115, 130, 145 };

        // Pills are appended in the same order as presetScales, so refreshPills can pair
        // list.get(i) with presetScales[i]. It must not run before the loop below has filled this
        // list.
        List<DialogPill> list = new ArrayList<>();

        JPanel presetRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        presetRow.setOpaque(false);
        presetRow.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Highlights every preset within 1 percent of the slider. At 101 the 100% pill lights; at
        // 116 the 115% pill lights; at 108 none does. The presets are 15 apart, so at most one
        // pill is ever selected.
        Runnable refreshPills = () -> {
            int value = slider.getValue();
            for (int i = 0; i < presetScales.length; i++) {
                list.get(i).setSelected(Math.abs(value - presetScales[i]) <= 1);
            }
        };

        for (int p : presetScales) {
            // A pill only moves the slider. The slider's change listener then updates the label,
            // the strip, the pills and the config. Clicking the preset that already matches the
            // value changes nothing, because the slider model fires no event for an unchanged
            // value.
            DialogPill pill = new DialogPill(p + "%", false, () -> slider.setValue(p));
            list.add(pill);
            presetRow.add(pill);
        }
        card.add(presetRow);

        card.add(Box.createVerticalStrut(12));
        card.add(strip);

        // Slider positional syncing handlers
        slider.addChangeListener(e -> {
            // This listener runs on every value change, including each step of a drag, and each
            // run passes the new scale to the config.
            int val = slider.getValue();
            // Dividing by 100.0 keeps the result fractional; integer division would turn 130 into
            // 1 instead of 1.3.
            double s = val / 100.0;
            percentLabel.setText(val + "%");
            strip.setFontScale(s);
            refreshPills.run();
            // Persist the new scale live to the config
            config.setLevel2FontScale(s);
        });

        // Reflect initial style highlights
        refreshPills.run();

        // The initial value produces no change event, so refreshPills was called once directly
        // above; without that call, no pill would be highlighted when the dialog opens.
        body.add(card);
        body.add(Box.createVerticalStrut(10));

        // Clean storage path viewer
        JLabel pathLabel = new JLabel("Saved in: " + config.getConfigPath());
        pathLabel.setFont(new Font("Monospaced", Font.PLAIN, 10));
        pathLabel.setForeground(TEXT_MUTED);
        pathLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        body.add(pathLabel);

        root.add(body, BorderLayout.CENTER);

        // Footer with reset and done pills
        JPanel footer = new JPanel(new BorderLayout());
        footer.setOpaque(false);

        // Reset goes through slider.setValue like a preset pill, so it also refreshes the preview
        // and writes the config. If the slider is already at 100, nothing fires.
        DialogPill resetPill = new DialogPill("Reset 100%", false, () -> slider.setValue(100));
        // Done only closes the dialog. The scale was already written on each change, so closing
        // with Esc or the window button leaves the same result.
        DialogPill donePill = new DialogPill("Done", true, dialog::dispose);

        footer.add(resetPill, BorderLayout.WEST);
        footer.add(donePill, BorderLayout.EAST);

        root.add(footer, BorderLayout.SOUTH);

        // Setting the content pane replaces the dialog's default pane. The following setVisible
        // call blocks until Done, Esc or the window close button disposes the dialog.
        dialog.setContentPane(wrapWithHeader("Settings", "Live spatial readability preferences persisted to agora.properties", root));
        dialog.setVisible(true);
    }

    // ---------------------------------------------------------------------------
    // 2. HELP & CONTROLS DIALOG
    // ---------------------------------------------------------------------------
    public static void showHelpDialog(JFrame frame) {
        // Help is larger than the other dialogs and scrolls, because it stacks five cards
        // vertically.
        JDialog dialog = createBaseDialog(frame, "Help & Controls — Agora", 650, 540);
        // The key text for the jump row comes from ExternalOpener rather than a fixed string, so
        // the row shows whatever that call returns for the host OS.
        String jumpTo = ExternalOpener.getHostOs().getJumpShortcutLabel();

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(SURFACE_BG);
        content.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));

        // Survey sections
        content.add(createSectionCard("Spatial Levels", new String[][] {
            { "Ground (2D / 2.5D)", "Spatial project map across Folders, Graph, and Semantic layouts (Flat / Compact / Icons)." },
            { "Level 1 — Ghost Pyramid", "Click a folder's ghost icon or compact folder block to climb nested subfolders vertically." },
            { "Level 2 — Blueprint", "Click any code file to inspect DATA / METHODS wings + emerald -Z inheritance basement." },
            { "Level 3 — Method / Image Lens", "Click a method to read sequential nested-block code, or click an image tile for pan/zoom preview." }
        }));

        // Ten-pixel struts separate the cards. createSectionCard adds its own five-pixel gaps only
        // between rows inside a card.
        content.add(Box.createVerticalStrut(10));

        content.add(createSectionCard("Mouse & Trackpad", new String[][] {
            { "Drag / Wheel", "Pan and zoom Ground, Blueprint, and Image Lens; wheel climbs Level 1 or scrolls Level 3." },
            { "Left-Click", "Focus territory, open file Blueprint / Image Lens, or jump to source line inside Level 3." },
            { jumpTo, "Jump directly to the file or method line in your configured external IDE." },
            { "Double-Click (Image Lens)", "Toggle instantly between Fit-to-View and 100% (1:1) pixel zoom." },
            { "Right-Click", "Open context menu (Open in IDE, Reveal in File Manager, Copy Path)." }
        }));

        content.add(Box.createVerticalStrut(10));

        content.add(createSectionCard("Keyboard Shortcuts", new String[][] {
            { "Ctrl+O  /  Ctrl+,", "Open project folder  /  Open Settings dialog." },
            { "Tab", "Smoothly toggle between 2D and 2.5D projections." },
            { "Home  /  0", "Bird's-Eye fit entire project back into view." },
            { "Esc", "Step back one level (Lens → Blueprint → Ghost → Ground)." },
            { "↑ ↓ ← →  /  R", "Tune 2.5D horizon tilt & rotation angle  /  Reset angle (or Blueprint camera)." },
            { "H  /  [  ]  \\", "Toggle nested complexity hills  /  Adjust background dim or grid brightness." }
        }));

        content.add(Box.createVerticalStrut(10));

        // Color legend for live radar and event flows
        JPanel legendCard = createCardPanel();
        legendCard.setLayout(new BoxLayout(legendCard, BoxLayout.Y_AXIS));

        JLabel legendTitle = new JLabel("Visual Signal Legends");
        legendTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        legendTitle.setForeground(ACCENT_GOLD);
        legendTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        legendCard.add(legendTitle);
        legendCard.add(Box.createVerticalStrut(8));

        // The 2-by-3 grid is filled row by row with exactly six chips, so the first row holds the
        // three radar colors and the second row the three event-flow colors.
        JPanel legendGrid = new JPanel(new GridLayout(2, 3, 10, 6));
        legendGrid.setOpaque(false);
        legendGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        legendGrid.add(createLegendChip(ACCENT_CYAN, "Live Radar: Created"));
        legendGrid.add(createLegendChip(ACCENT_EMERALD, "Live Radar: Modified"));
        legendGrid.add(createLegendChip(ACCENT_ROSE, "Live Radar: Deleted"));
        legendGrid.add(createLegendChip(ACCENT_GOLD, "Event Flows: Trigger / Hop 0"));
        // This orange is not part of the shared palette; it is used only for the downstream-hop
        // chip.
        legendGrid.add(createLegendChip(new Color(238, 152, 68), "Event Flows: Downstream Hops"));
        legendGrid.add(createLegendChip(ACCENT_VIOLET, "Event Flows: Polymorphic / Callback"));
        legendCard.add(legendGrid);

        content.add(legendCard);

        content.add(Box.createVerticalStrut(10));

        // Each call builds a new panel, which is required because a Swing component can have only
        // one parent and Welcome shows the same card.
        content.add(createCapabilitiesCard());

        // Horizontal scrolling is turned off, so wide rows depend on their fixed-width HTML divs
        // to wrap. A 16-pixel unit increment makes each wheel notch move much further than the
        // small default.
        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(SURFACE_BG);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(SURFACE_BG);
        wrapper.add(scroll, BorderLayout.CENTER);
        // The close footer sits outside the scroll pane, so it stays visible however far the cards
        // are scrolled.
        wrapper.add(createCloseFooter(dialog), BorderLayout.SOUTH);

        dialog.setContentPane(wrapWithHeader("Help & Controls", "Quick spatial navigation, keyboard shortcuts, and visual language guide", wrapper));
        dialog.setVisible(true);
    }

    // ---------------------------------------------------------------------------
    // 2B. WELCOME / ONBOARDING DIALOG
    // ---------------------------------------------------------------------------
    public static void showWelcomeDialog(JFrame frame, Runnable onOpenProject) {
        // Unlike the other dialogs, this one receives a callback, so the caller decides what
        // opening a project does.
        JDialog dialog = createBaseDialog(frame, "Welcome to Agora", 610, 470);

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(SURFACE_BG);
        content.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));

        content.add(createSectionCard("Getting Started", new String[][] {
            { "☰  /  Ctrl+O", "Open any local project folder. Recent folders are saved automatically for quick switching." },
            { "Click Any Tile", "Dive into Folder Ghosts (L1), File Blueprints (L2), Method Lens (L3), or 2D Image Preview." },
            { "Parsers  /  F1", "Install AST packs in 1 click via Parsers; press F1 anytime for the full controls cheat sheet." }
        }));

        // Only the Getting Started card is unique to this dialog; the card added next is the same
        // builder Help uses.
        content.add(Box.createVerticalStrut(10));

        content.add(createCapabilitiesCard());

        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(SURFACE_BG);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        // Footer: "Full Help (F1)" on the left; secondary "Start Exploring" and
        // primary "Open Project…" (dismisses the welcome, then runs the callback) on the right.
        JPanel footer = new JPanel(new BorderLayout(10, 0));
        // This footer is built by hand, instead of with createCloseFooter, because it needs three
        // actions split left and right. It copies the close footer's top rule and background.
        footer.setBackground(HEADER_BG);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(10, 14, 10, 14)));

        // The welcome dialog is disposed before Help opens, so two modal dialogs are never
        // stacked. The help call then blocks inside this click handler until Help is closed.
        DialogPill helpPill = new DialogPill("Full Help (F1)", false, () -> {
            dialog.dispose();
            showHelpDialog(frame);
        });

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        actions.setOpaque(false);

        DialogPill explorePill = new DialogPill("Start Exploring", false, dialog::dispose);
        // Disposing first means the callback runs after the welcome dialog is gone. When the
        // callback is null, this pill behaves the same as Start Exploring.
        DialogPill openPill = new DialogPill("Open Project…", true, () -> {
            dialog.dispose();
            if (onOpenProject != null) onOpenProject.run();
        });

        actions.add(explorePill);
        actions.add(openPill);

        footer.add(helpPill, BorderLayout.WEST);
        footer.add(actions, BorderLayout.EAST);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(SURFACE_BG);
        wrapper.add(scroll, BorderLayout.CENTER);
        wrapper.add(footer, BorderLayout.SOUTH);

        // The title joins the fixed app name with APP_VERSION, so the version appears in the
        // header of this dialog.
        dialog.setContentPane(wrapWithHeader(
                "Welcome to Agora  ·  " + APP_VERSION,
                "Calm second-monitor spatial codebase atlas — 0BSD open source, zero compile dependencies",
                wrapper));
        dialog.setVisible(true);
    }

    /** Shared "Capabilities & Notes" section used by both Help and Welcome dialogs. */
    private static JPanel createCapabilitiesCard() {
        // The descriptions are escaped by createSectionCard, so the text is shown literally even
        // where it contains symbols.
        return createSectionCard("Capabilities & Notes", new String[][] {
            { "AST Inspection (L2/L3)", "8 AST languages (Java, JS, TS, Python, C, C++, Rust, Go) via 1-click Parsers install, plus built-in Markdown, Plain Text, and 2D Image Lens (PNG/JPG/GIF/BMP; XML source for SVG)." },
            { "Event Flows (Flows)", "Experimental AST event discovery & call tracing currently supports Java and JavaScript / TypeScript." },
            { "IDE Sync", "CLI presets (code, cursor, idea, antigravity, notepad++) expect that command on PATH; otherwise use IDE → Custom or OS Default (Notepad++ is Windows-only)." },
            { "Platforms & Runtime", "Pure Java 21+ (Windows, macOS, Linux). Optional Tree-sitter packs bundle native libs for Windows x64, macOS Intel/Apple Silicon, and Linux glibc x64/ARM64; other targets fall back cleanly to Plain Text." }
        });
    }

    // ---------------------------------------------------------------------------
    // 3. ABOUT & CREDITS DIALOG
    // ---------------------------------------------------------------------------
    public static void showAboutDialog(JFrame frame) {
        // Fetching the registry singleton up front lets the credits card report which parser jars
        // were found.
        JDialog dialog = createBaseDialog(frame, "About Agora", 590, 520);
        ParserRegistry registry = ParserRegistry.getInstance();

        JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.setBackground(SURFACE_BG);
        content.setBorder(BorderFactory.createEmptyBorder(14, 18, 14, 18));

        // License panel
        JPanel licenseCard = createCardPanel();
        licenseCard.setLayout(new BoxLayout(licenseCard, BoxLayout.Y_AXIS));

        JLabel licenseTitle = new JLabel("License — Zero-Clause BSD (0BSD)");
        licenseTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        licenseTitle.setForeground(ACCENT_GOLD);
        licenseTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        licenseCard.add(licenseTitle);

        licenseCard.add(Box.createVerticalStrut(6));

        // This label is static HTML; the 370px div (481 screen pixels) makes it wrap inside the
        // card. Since nothing dynamic is inserted, it is not passed through escapeHtml.
        JLabel licenseText = new JLabel("<html><div style='width:370px;color:#b8c8df;font-size:11px;'>" +
                "<b>Copyright (C) 2026 Agora Contributors</b><br><br>" +
                "Permission to use, copy, modify, and/or distribute this software for any purpose " +
                "with or without fee is hereby granted. Provided \"AS IS\" without warranty of any kind.<br><br>" +
                "<span style='color:#8ea4c2;'>Zero compile-time dependencies · full Java source code is bundled inside the runnable <code>agora.jar</code> (see <code>LICENSE</code> and <code>src/</code>).</span></div></html>");
        licenseText.setAlignmentX(Component.LEFT_ALIGNMENT);
        licenseCard.add(licenseText);

        content.add(licenseCard);

        content.add(Box.createVerticalStrut(10));

        // Credits panel
        JPanel creditsCard = createCardPanel();
        creditsCard.setLayout(new BoxLayout(creditsCard, BoxLayout.Y_AXIS));

        JLabel creditsTitle = new JLabel("Thank You & Open-Source Credits");
        creditsTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        creditsTitle.setForeground(ACCENT_EMERALD);
        creditsTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        creditsCard.add(creditsTitle);

        creditsCard.add(Box.createVerticalStrut(6));

        JLabel creditsIntro = new JLabel("<html><div style='width:370px;color:#c8d6ea;font-size:11px;'>"
                + "A huge thank-you to the open-source communities whose optional runtime AST parsers power Agora's <i>\"Real AST or Honest Plain Text\"</i> architecture:"
                + "</div></html>");
        creditsIntro.setAlignmentX(Component.LEFT_ALIGNMENT);
        creditsCard.add(creditsIntro);

        creditsCard.add(Box.createVerticalStrut(8));

        // Each credit row is a small bordered panel; the 5-pixel struts keep the three rows
        // visually apart.
        creditsCard.add(createCreditRow("Tree-sitter", "MIT License", "Incremental parsing framework & grammar ecosystem"));
        creditsCard.add(Box.createVerticalStrut(5));
        creditsCard.add(createCreditRow("tree-sitter-ng (io.github.bonede)", "MIT License", "Cross-platform Java bindings & multi-OS native JARs (Win / macOS / Linux)"));
        creditsCard.add(Box.createVerticalStrut(5));
        creditsCard.add(createCreditRow("Tree-sitter Grammar Maintainers", "MIT License", "Java, JavaScript, TypeScript, Python, C, C++, Rust, and Go language grammars"));

        creditsCard.add(Box.createVerticalStrut(9));

        // Summary of the parser packs present in libs/parsers
        List<String> list = new ArrayList<>();
        // The core entry is checked separately from the grammars, so grammars can be listed even
        // when the core jar is missing, and the reverse.
        if (registry.getTreeSitterRuntime().isCoreJarPresent()) list.add("core 0.26.6");
        // Languages are visited in enum declaration order, which fixes the order of the summary.
        // Only languages with isAstSupported true and a present grammar jar are listed.
        for (ParserLanguage lang : ParserLanguage.values()) {
            if (lang.isAstSupported() && registry.getTreeSitterRuntime().isGrammarJarPresent(lang)) {
                list.add(lang.getDisplayName() + " " + lang.getVersion());
            }
        }
        // The entries are joined with " · ", so two entries A and B give "A · B". An empty list
        // shows the fallback sentence instead.
        String installedSummary = list.isEmpty() ? "None installed yet (running in pure built-in Plain Text + Markdown mode)" : String.join(" · ", list);
        // Display names and versions come from the enum and are inserted into HTML, so they are
        // escaped first to keep &, < and > from being read as markup.
        JLabel installedLabel = new JLabel("<html><div style='width:370px;color:#8ea4c2;font-size:10px;'><b>Installed in libs/parsers:</b> " + escapeHtml(installedSummary) + "</div></html>");
        installedLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        creditsCard.add(installedLabel);

        content.add(creditsCard);

        content.add(Box.createVerticalStrut(10));

        // Runtime environment details from Java system properties
        String javaVersion = System.getProperty("java.version", "unknown");
        // Vendor and OS keys default to empty strings, so a missing vendor drops the " — " suffix,
        // and missing OS keys leave just " ()".
        String javaVendor = System.getProperty("java.vendor", "");
        String osInfo = System.getProperty("os.name", "") + " (" + System.getProperty("os.arch", "") + ")";

        // Each pair becomes one row of the runtime card, with the left string shown as the
        // monospaced key.
        content.add(createSectionCard("Runtime Environment", new String[][] {
            { "Version", "Agora " + APP_VERSION },
            { "Java Runtime", javaVersion + (javaVendor.isEmpty() ? "" : " — " + javaVendor) },
            { "Operating System", osInfo },
            { "App Home", AgoraConfig.getAppHomeDir().toString() }
        }));

        JScrollPane scroll = new JScrollPane(content);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        scroll.getViewport().setBackground(SURFACE_BG);
        scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.getVerticalScrollBar().setUnitIncrement(16);

        JPanel wrapper = new JPanel(new BorderLayout());
        wrapper.setBackground(SURFACE_BG);
        wrapper.add(scroll, BorderLayout.CENTER);
        wrapper.add(createCloseFooter(dialog), BorderLayout.SOUTH);

        dialog.setContentPane(wrapWithHeader("Agora  ·  " + APP_VERSION, "Calm second-monitor spatial codebase atlas — pure JDK, zero compile dependencies", wrapper));
        dialog.setVisible(true);
    }

    // ---------------------------------------------------------------------------
    // SHARED UI BUILDERS & UTILS
    // ---------------------------------------------------------------------------

    private static JDialog createBaseDialog(JFrame frame, String title, int width, int height) {
        // The true flag makes the dialog modal, which is why every show method's setVisible
        // blocks. DISPOSE_ON_CLOSE frees the window when the title-bar close button is used.
        final JDialog dlg = new JDialog(frame, title, true);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dlg.setSize(width, height);
        // The minimum size never exceeds the requested size; for 650x540 it is 440x320, and a
        // narrower request such as 400 would use 400.
        dlg.setMinimumSize(new Dimension(Math.min(440, width), Math.min(320, height)));
        // Centers the dialog over the owner frame.
        dlg.setLocationRelativeTo(frame);

        // Esc closes the dialog
        dlg.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeDialog");
        // The action key must match the "closeDialog" string bound in the input map above. The
        // WHEN_IN_FOCUSED_WINDOW binding fires whichever child has focus.
        dlg.getRootPane().getActionMap().put("closeDialog", new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.dispose();
            }
        });

        return dlg;
    }

    /**
     * Puts a title band in NORTH and the caller's component in CENTER, so the component gets all
     * the remaining space, including any footer it carries.
     */
    private static JPanel wrapWithHeader(String title, String subtitle, JComponent component) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(SURFACE_BG);

        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(HEADER_BG);
        // The matte border draws a one-pixel rule under the header only; the empty border inside
        // it supplies the text padding.
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(14, 18, 12, 18)));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 16));
        titleLabel.setForeground(TEXT_PRIMARY);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel subtitleLabel = new JLabel(subtitle);
        subtitleLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        subtitleLabel.setForeground(TEXT_SECONDARY);
        subtitleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        header.add(titleLabel);
        // A 3-pixel strut keeps the subtitle tight under the title.
        header.add(Box.createVerticalStrut(3));
        header.add(subtitleLabel);

        panel.add(header, BorderLayout.NORTH);
        panel.add(component, BorderLayout.CENTER);

        return panel;
    }

    /**
     * The right-aligned FlowLayout with 14/10 gaps gives the single Close pill its padding from
     * the edges.
     */
    private static JPanel createCloseFooter(JDialog dialog) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 14, 10));
        panel.setBackground(HEADER_BG);
        panel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_SUBTLE));

        panel.add(new DialogPill("Close", true, dialog::dispose));
        return panel;
    }

    /**
     * Every card is left-aligned because BoxLayout lines children up by their alignmentX; one card
     * with the default center alignment would shift out of line with the others.
     */
    private static JPanel createCardPanel() {
        JPanel panel = new JPanel();
        panel.setBackground(CARD_BG);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The outer one-pixel line is the visible edge, and the inner empty border is padding
        // between that edge and the card's content.
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(11, 13, 11, 13)));
        return panel;
    }

    /**
     * Builds a titled card with one key/value row per entry. Each entry must hold at least two
     * strings: index 0 is the key and index 1 the description. An empty array gives a card with
     * only its title.
     */
    private static JPanel createSectionCard(String title, String[][] rows) {
        JPanel panel = createCardPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        titleLabel.setForeground(ACCENT_BLUE);
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(titleLabel);
        panel.add(Box.createVerticalStrut(7));

        for (int i = 0; i < rows.length; i++) {
            JPanel row = new JPanel(new BorderLayout(14, 0));
            row.setOpaque(false);
            row.setAlignmentX(Component.LEFT_ALIGNMENT);

            // The key is plain label text and is not escaped. Only the description is wrapped in
            // HTML.
            JLabel keyLabel = new JLabel(rows[i][0]);
            keyLabel.setFont(new Font("Monospaced", Font.BOLD, 11));
            keyLabel.setForeground(TEXT_PRIMARY);
            // A fixed 175-pixel key width lines the descriptions up in one column across all rows
            // of the card.
            keyLabel.setPreferredSize(new Dimension(175, 18));
            keyLabel.setVerticalAlignment(SwingConstants.TOP);

            // The fixed-width div makes the description wrap. escapeHtml keeps text such as "a <
            // b" from being parsed as tags.
            JLabel valueLabel = new JLabel("<html><div style='width:230px;color:#b2c4dd;font-size:11px;'>" + escapeHtml(rows[i][1]) + "</div></html>");
            valueLabel.setVerticalAlignment(SwingConstants.TOP);

            row.add(keyLabel, BorderLayout.WEST);
            row.add(valueLabel, BorderLayout.CENTER);
            panel.add(row);

            // The gap is added only between rows, so the card's bottom padding is not increased
            // after the last row.
            if (i + 1 < rows.length) {
                panel.add(Box.createVerticalStrut(5));
            }
        }
        return panel;
    }

    /**
     * Two-line row: the name and license share the top line at opposite edges, and the description
     * sits below.
     */
    private static JPanel createCreditRow(String name, String license, String description) {
        JPanel panel = new JPanel(new BorderLayout(8, 1));
        // Slightly darker than CARD_BG, so each credit row stands out inside the credits card.
        panel.setBackground(new Color(17, 23, 35));
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(38, 50, 72), 1),
                BorderFactory.createEmptyBorder(6, 9, 6, 9)));

        JPanel top = new JPanel(new BorderLayout());
        top.setOpaque(false);

        JLabel nameLabel = new JLabel(name);
        nameLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
        nameLabel.setForeground(TEXT_PRIMARY);

        JLabel licenseLabel = new JLabel(license);
        licenseLabel.setFont(new Font("Monospaced", Font.BOLD, 10));
        licenseLabel.setForeground(ACCENT_EMERALD);

        top.add(nameLabel, BorderLayout.WEST);
        top.add(licenseLabel, BorderLayout.EAST);

        JLabel descriptionLabel = new JLabel(description);
        descriptionLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        descriptionLabel.setForeground(TEXT_SECONDARY);

        panel.add(top, BorderLayout.NORTH);
        panel.add(descriptionLabel, BorderLayout.SOUTH);

        return panel;
    }

    private static JPanel createLegendChip(Color color, String text) {
        // A zero vertical gap and 6-pixel horizontal gap keep the dot close to its text inside the
        // grid cell.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        panel.setOpaque(false);

        // The swatch reports a fixed 10x10 preferred size, which FlowLayout uses directly.
        JComponent swatch = new JComponent() {
            private static final long serialVersionUID = 1L;
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(10, 10);
            }

            @Override
            protected void paintComponent(Graphics g) {
                // Painting happens on a copy of the Graphics so the hint and color do not leak
                // into later painting; the copy is released in finally.
                Graphics2D g2 = (Graphics2D) g.create();
                try {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g2.setColor(color);
                    // An 8x8 oval at (1,1) leaves a one-pixel margin inside the 10x10 box, so
                    // antialiased edges are not clipped.
                    g2.fillOval(1, 1, 8, 8);
                } finally {
                    g2.dispose();
                }
            }
        };

        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", Font.PLAIN, 10));
        label.setForeground(TEXT_SECONDARY);

        panel.add(swatch);
        panel.add(label);
        return panel;
    }

    /**
     * Ampersands are replaced first; otherwise the "&lt;" produced later would be turned into
     * "&amp;lt;". For example, "a<b & c" becomes "a&lt;b &amp; c". Null gives an empty string, and
     * quotes are left unchanged.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    // ---------------------------------------------------------------------------
    // CUSTOM INTERACTIVE COMPONENTS
    // ---------------------------------------------------------------------------

    /**
     * Preview strip rendering sample Blueprint labels at the selected font scale.
     */
    private static final class FontPreviewStrip extends JComponent {
        private static final long serialVersionUID = 1L;
        /**
         * A factor where 1.0 means 100%. The constructor and setFontScale are the only code that
         * writes it.
         */
        private double scale;

        /**
         * The fixed 56-pixel maximum height stops the card's BoxLayout from stretching the strip
         * vertically. The width can grow from 430 up to 560.
         */
        FontPreviewStrip(double scale) {
            this.scale = scale;
            setOpaque(false);
            Dimension pref = new Dimension(430, 56);
            setPreferredSize(pref);
            setMinimumSize(pref);
            setMaximumSize(new Dimension(560, 56));
        }

        /**
         * Only stores the value and requests a repaint; fonts are rebuilt from scale on each
         * paint.
         */
        void setFontScale(double scale) {
            this.scale = scale;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

                int width = getWidth();
                int height = getHeight();

                // Offsetting by 0.5 and shrinking by 1 puts the one-pixel outline on pixel
                // centers, so its right and bottom edges stay inside the component.
                RoundRectangle2D.Double bg = new RoundRectangle2D.Double(0.5, 0.5, width - 1.0, height - 1.0, 10, 10);
                g2.setColor(new Color(14, 18, 27));
                g2.fill(bg);
                g2.setColor(new Color(44, 56, 78));
                g2.draw(bg);

                // Sizes are the base size times the scale, rounded, with a floor. At 0.85:
                // round(9.35)=9, round(8.5)=9, round(7.65)=8. At 1.45: 16, 15, 13. A stored scale
                // of 0.7 would give round(7.7)=8 for the section font, which the floor raises to
                // 9.
                Font sectionFont = new Font("SansSerif", Font.BOLD, Math.max(9, (int) Math.round(11 * scale)));
                Font chipFont = new Font("SansSerif", Font.BOLD, Math.max(8, (int) Math.round(10 * scale)));
                Font codeFont = new Font("Monospaced", Font.BOLD, Math.max(8, (int) Math.round(9 * scale)));

                g2.setFont(sectionFont);
                g2.setColor(new Color(196, 174, 142));
                g2.drawString("METHODS / BEHAVIOR", 12, 18);

                g2.setFont(chipFont);
                FontMetrics chipFm = g2.getFontMetrics();
                String sample = "computeSpatialLayout()";
                // The chip is the text width plus 22 pixels of padding, capped at width − 130, so
                // room is always left for the percent bubble drawn 10 pixels to its right.
                int chipW = Math.min(width - 130, chipFm.stringWidth(sample) + 22);
                RoundRectangle2D.Double chip = new RoundRectangle2D.Double(12, 24, chipW, 24, 6, 6);
                g2.setColor(new Color(30, 38, 52));
                g2.fill(chip);
                g2.setColor(new Color(242, 188, 78));
                g2.draw(chip);
                g2.setColor(TEXT_PRIMARY);
                // The baseline vertically centers the text in the 24-pixel chip at y=24. With
                // ascent 12 and descent 3, it is 24 + (24+12−3)/2 = 24 + 16 = 40.
                g2.drawString(sample, 22, 24 + (24 + chipFm.getAscent() - chipFm.getDescent()) / 2);

                g2.setFont(codeFont);
                FontMetrics codeFm = g2.getFontMetrics();
                // Locale.US fixes the digit format, and %.0f rounds, so a scale of 1.15 prints "H1
                // · 115%".
                String code = String.format(Locale.US, "H1 · %.0f%%", scale * 100.0);
                int codeW = codeFm.stringWidth(code) + 14;
                // The bubble starts 10 pixels past the chip's right edge. Its width is the text
                // width plus 14, which leaves 7 pixels on each side.
                RoundRectangle2D.Double codeBubble = new RoundRectangle2D.Double(12 + chipW + 10, 26, codeW, 20, 8, 8);
                g2.setColor(new Color(52, 42, 24));
                g2.fill(codeBubble);
                g2.setColor(ACCENT_GOLD);
                g2.draw(codeBubble);
                // The text x is 12 + chipW + 17, the bubble's left edge plus the 7-pixel inset;
                // the y uses the same centering formula as the chip, for a 20-pixel height.
                g2.drawString(code, 12 + chipW + 17, 26 + (20 + codeFm.getAscent() - codeFm.getDescent()) / 2);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Rounded pill button with hover and selected states.
     */
    private static final class DialogPill extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Primary pills use a fixed blue fill and dark text, and ignore the selected flag both
         * here and in painting.
         */
        private final boolean primary;
        /**
         * Both flags are read only by refreshColors and paintComponent. The mouse listener sets
         * hovered, and setSelected sets selected.
         */
        private boolean selected = false;
        private boolean hovered = false;
        private final JLabel lbl;

        DialogPill(String text, boolean primary, Runnable onClick) {
            this.primary = primary;
            // FlowLayout gaps of 12 and 5 act as padding, so the pill is sized to its label plus
            // that margin, and the painted shape fills it.
            setLayout(new FlowLayout(FlowLayout.CENTER, 12, 5));
            // Non-opaque, so the parent shows through at the rounded corners that paintComponent
            // leaves unfilled.
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            lbl = new JLabel(text);
            lbl.setFont(new Font("SansSerif", Font.BOLD, 11));
            add(lbl);

            // Called before the first paint so the label starts with the right color for its
            // primary flag.
            refreshColors();

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    hovered = true;
                    repaint();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    hovered = false;
                    repaint();
                }

                // The action runs on press rather than release, only for the left button. A null
                // onClick is allowed and makes the pill inert.
                @Override
                public void mousePressed(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1 && onClick != null) {
                        onClick.run();
                    }
                }
            });
        }

        /**
         * Updates the label color and fill together, which is how refreshPills moves the gold
         * highlight between presets.
         */
        void setSelected(boolean selected) {
            this.selected = selected;
            refreshColors();
            repaint();
        }

        /**
         * Only the label text color depends on state here; fill and outline colors are chosen in
         * paintComponent.
         */
        private void refreshColors() {
            if (primary) {
                lbl.setForeground(new Color(18, 22, 30));
            } else {
                lbl.setForeground(selected ? ACCENT_GOLD : TEXT_PRIMARY);
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                RoundRectangle2D.Double pill = new RoundRectangle2D.Double(0.5, 0.5, getWidth() - 1.0, getHeight() - 1.0, 10, 10);

                // For non-primary pills, selected wins over hovered, so a hovered preset that is
                // already selected stays gold.
                if (primary) {
                    g2.setColor(hovered ? new Color(138, 198, 255) : ACCENT_BLUE);
                } else {
                    if (selected) {
                        g2.setColor(new Color(56, 46, 26));
                    } else if (hovered) {
                        g2.setColor(new Color(34, 45, 64));
                    } else {
                        g2.setColor(new Color(22, 28, 40));
                    }
                }
                g2.fill(pill);

                // A slightly thicker than one-pixel stroke keeps the antialiased outline from
                // looking faint.
                g2.setStroke(new BasicStroke(1.05f));
                // The outline is blue for primary pills, gold for selected ones, and the subtle
                // border color otherwise.
                g2.setColor(primary ? ACCENT_BLUE : (selected ? ACCENT_GOLD : BORDER_SUBTLE));
                g2.draw(pill);
            } finally {
                g2.dispose();
            }
        }
    }
}
