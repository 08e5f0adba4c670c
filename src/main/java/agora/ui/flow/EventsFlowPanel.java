/*
 * Shows the entries of an EventFlowIndex as a filterable table, with a drawer beside it that
 * renders the call trace of the selected entry as step cards. Data enters through setFlowIndex,
 * and through setScanning while a scan runs. The filter state held in fields (category, language
 * and search text) is read by filterEntries and updateFilterPillStates each time rebuildTableRows
 * redraws the rows. Selecting a row asks the index for a trace using the current hop depth and
 * utility option, and rebuildDrawerSteps turns each step of that trace into a card. The panel
 * reaches outside only through its three callbacks: go back to the grid, project a trace onto the
 * grid, and open a file at a line. The nested pill and badge classes paint their own rounded
 * shapes and keep their own toggled, selected or hover state.
 */
package agora.ui.flow;

import agora.flow.EventCategory;
import agora.flow.EventEntry;
import agora.flow.EventFlowIndex;
import agora.flow.FlowTrace;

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
import java.awt.geom.RoundRectangle2D;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The Events Flow panel. Dense table with right-side trace drawer.
 * Integrates with the grid canvas via callbacks (projectToGrid, openInIde).
 */
public final class EventsFlowPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    // ── Callback hooks ────────────────────────────────────────────────────────────
    private final Runnable onBackToGrid;
    /**
     * Receives the trace currently shown in the drawer, either from the "Show on Grid" pill or
     * from a double-click on a table row; when null, both hand-offs do nothing.
     */
    private final Consumer<FlowTrace> onProjectToGrid;
    /**
     * Receives a step's file path and line number when a step card is double-clicked; skipped when
     * null or when the step has no path.
     */
    private final BiConsumer<Path, Integer> onOpenInIde;

    // ── State ─────────────────────────────────────────────────────────────────────
    private EventFlowIndex index = EventFlowIndex.EMPTY;
    /**
     * True from setScanning(true) until the next setFlowIndex; it only changes what the table
     * shows while the index has no entries.
     */
    private boolean scanning = false;

    /**
     * With null, the table lists every entry whose category is primary and the "All Events" pill
     * is selected; otherwise only entries of exactly this category are listed.
     */
    private EventCategory activeCategory = null; // null = show primary events
    /**
     * The language pills set only these three values; "JS" also admits entries tagged "TS", and
     * setFlowIndex resets the field to null when the data holds only one language.
     */
    private String activeLangFilter = null;      // null = show all, "Java" or "JS"
    /**
     * onSearchChanged keeps this trimmed and lower-cased in Locale.ROOT, so filterEntries can
     * compare it directly against a lower-cased haystack; an empty string means no text filter.
     */
    private String searchQuery = "";
    /**
     * Rows and refreshed indexes are matched against this entry by id rather than by identity,
     * because a new index brings new entry objects.
     */
    private EventEntry selectedEntry = null;
    /**
     * Recomputed from index.trace whenever the selection, the depth or the utility option changes;
     * null while the drawer is closed.
     */
    private FlowTrace previewTrace = null;
    /**
     * Hop limit passed to index.trace; the pills set 3, 5 or 10, and any value of 10 or more shows
     * the "All" pill as toggled.
     */
    private int previewMaxDepth = 3;
    private boolean previewIncludeUtilities = false;

    // ── Header components ─────────────────────────────────────────────────────────
    private final JLabel badgeLabel;
    private final JLabel statusLabel;
    private final JPanel categoryStrip;
    /**
     * Holds one pill per EventCategory constant, filled by the constructor in enum order; EnumMap
     * iterates in that same order.
     */
    private final Map<EventCategory, FilterPill> categoryPills = new EnumMap<>(EventCategory.class);
    private FilterPill allPill;

    // Language filter (Java / JS)
    private final JPanel langFilterWrap;
    /**
     * This group is visible only when the loaded index holds both Java and JS/TS entries;
     * updateLangPillStates keeps each pill's toggled state in line with activeLangFilter.
     */
    private final ActionPill langAllPill, langJavaPill, langJsPill;

    private final JTextField searchField;

    // ── Table panel ───────────────────────────────────────────────────────────────
    private final JPanel tableRowsPanel;
    private final JScrollPane tableScroll;

    // ── Trace drawer ──────────────────────────────────────────────────────────────
    private final JPanel drawerContainer;
    private final JSplitPane splitPane;
    private final JLabel drawerTitleLabel;
    private final JLabel drawerSubLabel;
    private final JPanel drawerStepsPanel;
    private final JScrollPane drawerScroll;
    /**
     * The depth pills and the utility toggle call setPreviewOptions; updateOptionPillStates
     * refreshes how they look.
     */
    private final ActionPill depth3Pill, depth5Pill, depthAllPill, utilTogglePill;

    // ── Constructor ───────────────────────────────────────────────────────────────

    public EventsFlowPanel(Runnable onBackToGrid,
                           Consumer<FlowTrace> onProjectToGrid,
                           BiConsumer<Path, Integer> onOpenInIde) {
        // Only stores the callbacks and builds the components; no rows appear until setFlowIndex
        // is called, and the drawer stays hidden until a row is selected.
        this.onBackToGrid = onBackToGrid;
        this.onProjectToGrid = onProjectToGrid;
        this.onOpenInIde = onOpenInIde;

        setLayout(new BorderLayout());
        setBackground(FlowPalette.SURFACE_BG);

        // ── Header ────────────────────────────────────────────────────────────────
        JPanel header = new JPanel(new BorderLayout(0, 8));
        header.setBackground(FlowPalette.PANEL_BG);
        header.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, FlowPalette.BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(12, 16, 10, 16)));

        // Title row
        JPanel titleRow = new JPanel(new BorderLayout(12, 0));
        titleRow.setOpaque(false);

        JPanel titleLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleLeft.setOpaque(false);
        JLabel title = new JLabel("Event Flows");
        title.setFont(new Font("SansSerif", Font.BOLD, 16));
        title.setForeground(FlowPalette.HOP_0_GOLD);
        titleLeft.add(title);

        // Placeholder text; setFlowIndex replaces everything after the dot with the index's own
        // badge label.
        badgeLabel = new JLabel("EXPERIMENTAL \u00b7 JAVA / JS AST");
        badgeLabel.setFont(new Font("Monospaced", Font.BOLD, 10));
        badgeLabel.setForeground(new Color(235, 206, 134));
        badgeLabel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(118, 94, 46), 1),
                BorderFactory.createEmptyBorder(2, 6, 2, 6)));
        titleLeft.add(badgeLabel);

        statusLabel = new JLabel("Ready");
        statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        statusLabel.setForeground(FlowPalette.TEXT_MUTED);
        titleLeft.add(statusLabel);

        // The lambda reads the constructor parameter directly, and a null callback makes the pill
        // do nothing.
        ActionPill backPill = new ActionPill("\u2190 Back to Grid", false, () -> {
            if (onBackToGrid != null) onBackToGrid.run();
        });
        titleRow.add(titleLeft, BorderLayout.WEST);
        titleRow.add(backPill, BorderLayout.EAST);

        // Filter row
        JPanel headerBottom = new JPanel(new BorderLayout(12, 0));
        headerBottom.setOpaque(false);

        categoryStrip = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        categoryStrip.setOpaque(false);

        // Selecting null switches the table to primary events from every category.
        allPill = new FilterPill("All Events", FlowPalette.HOP_0_GOLD, () -> selectCategory(null));
        categoryStrip.add(allPill);

        // Each lambda captures its own loop variable, so every pill selects its own category.
        for (EventCategory category : EventCategory.values()) {
            FilterPill pill = new FilterPill(category.getDisplayName(), category.getAccentColor(),
                    () -> selectCategory(category));
            categoryPills.put(category, pill);
            categoryStrip.add(pill);
        }

        searchField = new JTextField(20);
        searchField.setBackground(new Color(14, 18, 25));
        searchField.setForeground(FlowPalette.TEXT_PRIMARY);
        searchField.setCaretColor(FlowPalette.HOP_0_GOLD);
        searchField.setFont(new Font("SansSerif", Font.PLAIN, 12));
        searchField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(FlowPalette.BORDER_SUBTLE, 1),
                BorderFactory.createEmptyBorder(4, 9, 4, 9)));
        searchField.setToolTipText("Filter by control/originator, event type, class, or method");
        // All three callbacks re-read the whole field, so every insert or removal of text rebuilds
        // the table.
        searchField.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { onSearchChanged(); }
            @Override public void removeUpdate(DocumentEvent e)  { onSearchChanged(); }
            @Override public void changedUpdate(DocumentEvent e) { onSearchChanged(); }
        });

        // Language filter pills — hidden until dataset has both Java and JS
        langFilterWrap = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        langFilterWrap.setOpaque(false);
        langAllPill  = new ActionPill("All",  false, () -> selectLanguageFilter(null));
        langJavaPill = new ActionPill("Java", false, () -> selectLanguageFilter("Java"));
        langJsPill   = new ActionPill("JS",   false, () -> selectLanguageFilter("JS"));
        langFilterWrap.add(langAllPill);
        langFilterWrap.add(langJavaPill);
        langFilterWrap.add(langJsPill);
        langFilterWrap.setVisible(false); // hidden by default; shown by setFlowIndex when both langs present

        JPanel headerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        headerRight.setOpaque(false);
        headerRight.add(langFilterWrap);
        JLabel searchLabel = new JLabel("Filter:");
        searchLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        searchLabel.setForeground(FlowPalette.TEXT_MUTED);
        headerRight.add(searchLabel);
        headerRight.add(searchField);

        headerBottom.add(categoryStrip, BorderLayout.WEST);
        headerBottom.add(headerRight, BorderLayout.EAST);

        header.add(titleRow, BorderLayout.NORTH);
        header.add(headerBottom, BorderLayout.SOUTH);
        add(header, BorderLayout.NORTH);

        // ── Table body ────────────────────────────────────────────────────────────
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBackground(FlowPalette.SURFACE_BG);

        // The column header sits outside the scroll pane, so the titles stay fixed while the rows
        // scroll; its column widths must match the cell widths used in createEventRow.
        tablePanel.add(createColumnHeaderBar(), BorderLayout.NORTH);

        // BoxLayout stacks the rows top-down; each row caps its height at 36 through its maximum
        // size.
        tableRowsPanel = new JPanel();
        tableRowsPanel.setLayout(new BoxLayout(tableRowsPanel, BoxLayout.Y_AXIS));
        tableRowsPanel.setBackground(FlowPalette.SURFACE_BG);

        tableScroll = new JScrollPane(tableRowsPanel);
        tableScroll.setBorder(BorderFactory.createEmptyBorder());
        tableScroll.getViewport().setBackground(FlowPalette.SURFACE_BG);
        // With horizontal scrolling off, rows are fitted to the viewport width and the center
        // location label receives whatever width is left.
        tableScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // A step of 18 pixels scrolls half of one 36-pixel row per wheel notch.
        tableScroll.getVerticalScrollBar().setUnitIncrement(18);

        tablePanel.add(tableScroll, BorderLayout.CENTER);

        // ── Trace drawer ──────────────────────────────────────────────────────────
        drawerContainer = new JPanel(new BorderLayout());
        drawerContainer.setBackground(FlowPalette.PANEL_BG);
        drawerContainer.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, FlowPalette.BORDER_SUBTLE));
        // JSplitPane respects this minimum, so the divider cannot squeeze the drawer below 360
        // pixels wide.
        drawerContainer.setMinimumSize(new Dimension(360, 200));
        drawerContainer.setPreferredSize(new Dimension(470, 600));

        // Drawer header
        JPanel drawerHeader = new JPanel(new BorderLayout(0, 8));
        drawerHeader.setBackground(new Color(24, 30, 42));
        drawerHeader.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, FlowPalette.BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(12, 14, 10, 14)));

        JPanel drawerTitleRow = new JPanel(new BorderLayout(8, 0));
        drawerTitleRow.setOpaque(false);

        JPanel drawerTitleBlock = new JPanel();
        drawerTitleBlock.setLayout(new BoxLayout(drawerTitleBlock, BoxLayout.Y_AXIS));
        drawerTitleBlock.setOpaque(false);
        drawerTitleLabel = new JLabel("Select an event to inspect its chain");
        drawerTitleLabel.setFont(new Font("SansSerif", Font.BOLD, 14));
        drawerTitleLabel.setForeground(FlowPalette.TEXT_PRIMARY);
        drawerSubLabel = new JLabel("Click any row on the left");
        drawerSubLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        drawerSubLabel.setForeground(FlowPalette.TEXT_MUTED);
        drawerTitleBlock.add(drawerTitleLabel);
        drawerTitleBlock.add(Box.createVerticalStrut(3));
        drawerTitleBlock.add(drawerSubLabel);

        ActionPill drawerClose = new ActionPill("\u00d7 Close", false, this::closePreviewDrawer);
        drawerTitleRow.add(drawerTitleBlock, BorderLayout.CENTER);
        drawerTitleRow.add(drawerClose, BorderLayout.EAST);

        JPanel drawerControlRow = new JPanel(new BorderLayout(8, 0));
        drawerControlRow.setOpaque(false);

        JPanel depthGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        depthGroup.setOpaque(false);
        JLabel depthLabel = new JLabel("Hops:");
        depthLabel.setFont(new Font("SansSerif", Font.PLAIN, 11));
        depthLabel.setForeground(FlowPalette.TEXT_MUTED);
        depthGroup.add(depthLabel);

        depth3Pill   = new ActionPill("3",   false, () -> setPreviewOptions(3, previewIncludeUtilities));
        depth5Pill   = new ActionPill("5",   false, () -> setPreviewOptions(5, previewIncludeUtilities));
        // "All" passes 10 as the hop limit, and updateOptionPillStates treats any depth of 10 or
        // more as "All".
        depthAllPill = new ActionPill("All", false, () -> setPreviewOptions(10, previewIncludeUtilities));
        // Keeps the current depth and flips only the utility flag.
        utilTogglePill = new ActionPill("Utils: Off", false, () -> setPreviewOptions(previewMaxDepth, !previewIncludeUtilities));

        depthGroup.add(depth3Pill);
        depthGroup.add(depth5Pill);
        depthGroup.add(depthAllPill);
        depthGroup.add(Box.createHorizontalStrut(4));
        depthGroup.add(utilTogglePill);

        // Acts only when a trace is shown and a grid callback exists.
        ActionPill showGridPill = new ActionPill("Show on Grid \u2192", true, () -> {
            if (previewTrace != null && onProjectToGrid != null) {
                onProjectToGrid.accept(previewTrace);
            }
        });

        drawerControlRow.add(depthGroup, BorderLayout.WEST);
        drawerControlRow.add(showGridPill, BorderLayout.EAST);

        drawerHeader.add(drawerTitleRow, BorderLayout.NORTH);
        drawerHeader.add(drawerControlRow, BorderLayout.SOUTH);
        drawerContainer.add(drawerHeader, BorderLayout.NORTH);

        // Steps
        drawerStepsPanel = new JPanel();
        drawerStepsPanel.setLayout(new BoxLayout(drawerStepsPanel, BoxLayout.Y_AXIS));
        drawerStepsPanel.setBackground(FlowPalette.PANEL_BG);
        drawerStepsPanel.setBorder(BorderFactory.createEmptyBorder(10, 12, 14, 12));

        drawerScroll = new JScrollPane(drawerStepsPanel);
        drawerScroll.setBorder(BorderFactory.createEmptyBorder());
        drawerScroll.getViewport().setBackground(FlowPalette.PANEL_BG);
        drawerScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        drawerScroll.getVerticalScrollBar().setUnitIncrement(18);
        drawerContainer.add(drawerScroll, BorderLayout.CENTER);

        // Footer hint
        JLabel footer = new JLabel("Double-click any step to jump in IDE  \u00b7  Solid = direct  \u00b7  Violet = polymorphic / callback");
        footer.setFont(new Font("SansSerif", Font.PLAIN, 11));
        footer.setForeground(FlowPalette.TEXT_MUTED);
        footer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, FlowPalette.BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(6, 14, 6, 14)));
        drawerContainer.add(footer, BorderLayout.SOUTH);
        // Hidden until selectEntry shows it; closePreviewDrawer hides it again.
        drawerContainer.setVisible(false);

        // Split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, drawerContainer);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setDividerSize(4);
        // A weight of 0.56 gives the table 56% of any extra width when the panel grows.
        splitPane.setResizeWeight(0.56);
        splitPane.setBackground(FlowPalette.SURFACE_BG);
        add(splitPane, BorderLayout.CENTER);

        // Sets the initial pill state: zero counts from the empty index, and a depth of 3 with
        // utilities off.
        updateFilterPillStates();
        updateOptionPillStates();
    }

    // ── Public API ────────────────────────────────────────────────────────────────

    public void setScanning(boolean scanning) {
        // Only switching scanning on changes the status text; switching it off leaves the label
        // for setFlowIndex to overwrite.
        this.scanning = scanning;
        if (scanning) {
            statusLabel.setText("Scanning AST entry points\u2026");
            // The table is rebuilt only when there are no entries yet, so an existing list stays
            // visible during a rescan.
            if (index.getEntries().isEmpty()) rebuildTableRows();
        }
    }

    public void setFlowIndex(EventFlowIndex flowIndex) {
        // The scanning flag is cleared first so the rebuild below shows entries or a status
        // message instead of the scanning notice. A null index falls back to EMPTY, so no later
        // code needs a null check.
        this.scanning = false;
        this.index = flowIndex != null ? flowIndex : EventFlowIndex.EMPTY;
        badgeLabel.setText("EXPERIMENTAL \u00b7 " + this.index.getBadgeLabel());
        statusLabel.setText(this.index.getStatusMessage());
        // Show/hide language filter pills depending on what's in the dataset
        boolean hasJava = false, hasJs = false;
        // TS counts as JS here, matching matchesLanguageFilter. Example: entries tagged Java and
        // TS set both flags, so the pills appear; an index with only Java entries hides the pills
        // and clears any language filter.
        for (EventEntry e : this.index.getEntries()) {
            String lang = e.getLanguageTag();
            if ("Java".equals(lang)) hasJava = true;
            else if ("JS".equals(lang) || "TS".equals(lang)) hasJs = true;
        }
        boolean multiLang = hasJava && hasJs;
        langFilterWrap.setVisible(multiLang);
        if (!multiLang) activeLangFilter = null; // reset so stale filter doesn't hide events
        updateLangPillStates();

        // If we had a selected entry, refresh it. If not, don't auto-select.
        if (selectedEntry != null) {
            // Looked up by id because the new index holds new objects; if the id is gone, closing
            // the drawer also clears the selection and rebuilds the table.
            EventEntry refreshed = this.index.findEntryById(selectedEntry.getId());
            if (refreshed != null) {
                selectedEntry = refreshed;
                previewTrace = this.index.trace(selectedEntry, previewMaxDepth, previewIncludeUtilities);
                rebuildDrawerSteps();
            } else {
                closePreviewDrawer();
            }
        }
        // Counts are recomputed after the language filter may have been reset, since they depend
        // on it.
        updateFilterPillStates();
        rebuildTableRows();
    }

    private void selectLanguageFilter(String lang) {
        // The pill counts depend on the language filter, so they are refreshed together with the
        // table.
        activeLangFilter = lang;
        updateLangPillStates();
        updateFilterPillStates();
        rebuildTableRows();
    }

    private void updateLangPillStates() {
        langAllPill.setToggled(activeLangFilter == null);
        langJavaPill.setToggled("Java".equals(activeLangFilter));
        langJsPill.setToggled("JS".equals(activeLangFilter));
    }

    /**
     * Returns {@code true} if {@code entry} passes the current language filter.
     * TS entries are grouped with JS entries under the "JS" pill.
     */
    private boolean matchesLanguageFilter(EventEntry entry) {
        // Entries with any other tag, null included, pass only when no language filter is set;
        // "Java" needs an exact, case-sensitive match of the tag.
        if (activeLangFilter == null) return true;
        String lang = entry.getLanguageTag();
        if ("JS".equals(activeLangFilter)) {
            return "JS".equals(lang) || "TS".equals(lang);
        }
        return activeLangFilter.equals(lang);
    }

    /** Selects and previews the entry with the given eventId — used by handoff chips. */
    public void selectAndPreviewEntryById(String eventId) {
        // Ids missing from the current index are ignored and leave the selection unchanged.
        EventEntry entry = index.findEntryById(eventId);
        if (entry != null) selectEntry(entry);
    }

    /** Syncs depth/utility settings from the grid canvas. */
    public void syncOptionsFromGrid(int depth, boolean includeUtils) {
        // Unlike the pills, this accepts any depth: values of 10 or more show as "All", and other
        // values apart from 3 and 5 leave no depth pill toggled. Nothing is sent back to the grid.
        this.previewMaxDepth = depth;
        this.previewIncludeUtilities = includeUtils;
        updateOptionPillStates();
        if (selectedEntry != null) {
            previewTrace = index.trace(selectedEntry, previewMaxDepth, previewIncludeUtilities);
            rebuildDrawerSteps();
        }
    }

    // ── Private logic ─────────────────────────────────────────────────────────────

    private void selectCategory(EventCategory category) {
        // Null selects the "All Events" view.
        activeCategory = category;
        updateFilterPillStates();
        rebuildTableRows();
    }

    private void onSearchChanged() {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale's case
        // rules.
        searchQuery = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase(Locale.ROOT);
        rebuildTableRows();
    }

    private void setPreviewOptions(int depth, boolean includeUtils) {
        // The trace is recomputed only when an entry is selected; otherwise the new options take
        // effect at the next selection.
        this.previewMaxDepth = depth;
        this.previewIncludeUtilities = includeUtils;
        updateOptionPillStates();
        if (selectedEntry != null) {
            previewTrace = index.trace(selectedEntry, previewMaxDepth, previewIncludeUtilities);
            rebuildDrawerSteps();
        }
    }

    private void selectEntry(EventEntry entry) {
        // The order matters: the trace is computed before rebuildDrawerSteps reads it, and the
        // table is rebuilt last so the highlight moves to the new row.
        selectedEntry = entry;
        previewTrace = index.trace(selectedEntry, previewMaxDepth, previewIncludeUtilities);
        drawerContainer.setVisible(true);
        // The divider goes to 56% of the panel width but never below 460 pixels: a width of 1000
        // gives 560, while a width of 700 gives 392, which is raised to 460.
        splitPane.setDividerLocation(Math.max(460, (int) (getWidth() * 0.56)));
        rebuildDrawerSteps();
        rebuildTableRows();
    }

    private void closePreviewDrawer() {
        // Clearing selectedEntry before the rebuild removes the row highlight; revalidate lets the
        // split pane reclaim the space the drawer held.
        selectedEntry = null;
        previewTrace = null;
        drawerContainer.setVisible(false);
        rebuildTableRows();
        revalidate();
        repaint();
    }

    private void updateFilterPillStates() {
        // Both kinds of count honour the language filter but not the search text. The All pill
        // counts only primary-category entries, matching what the table shows with no category
        // chosen, while each category pill counts all of its entries. Example: 4 primary and 2
        // non-primary entries give "All Events (4)", and the category pills sum to 6.
        int totalCount = 0;
        Map<EventCategory, Integer> counts = new EnumMap<>(EventCategory.class);
        for (EventEntry entry : index.getEntries()) {
            if (!matchesLanguageFilter(entry)) continue;
            if (entry.getCategory().isPrimaryEvent()) totalCount++;
            counts.merge(entry.getCategory(), 1, Integer::sum);
        }
        allPill.setCount(totalCount);
        allPill.setSelected(activeCategory == null);
        for (Map.Entry<EventCategory, FilterPill> entry : categoryPills.entrySet()) {
            // Categories with no entries show a count of 0 instead of being hidden.
            entry.getValue().setCount(counts.getOrDefault(entry.getKey(), 0));
            entry.getValue().setSelected(activeCategory == entry.getKey());
        }
    }

    private void updateOptionPillStates() {
        depth3Pill.setToggled(previewMaxDepth == 3);
        depth5Pill.setToggled(previewMaxDepth == 5);
        // Using >= means any depth of 10 or more, including one synced from the grid, highlights
        // "All".
        depthAllPill.setToggled(previewMaxDepth >= 10);
        utilTogglePill.setLabel(previewIncludeUtilities ? "Utils: On" : "Utils: Off");
        utilTogglePill.setToggled(previewIncludeUtilities);
    }

    private JPanel createColumnHeaderBar() {
        // Mirrors the row layout: three fixed-width left columns of 104, 180 and 210 pixels, the
        // location in the center and a 58-pixel right column, with the same 10-pixel gap and
        // 14-pixel side padding that unselected rows use.
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(new Color(20, 25, 34));
        bar.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, FlowPalette.BORDER_SUBTLE),
                BorderFactory.createEmptyBorder(7, 14, 7, 14)));

        JPanel inner = new JPanel(new BorderLayout(10, 0));
        inner.setOpaque(false);

        JPanel leftCols = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        leftCols.setOpaque(false);
        leftCols.add(fixedHeader("CATEGORY", 104));
        leftCols.add(fixedHeader("ORIGINATOR / CONTROL", 180));
        leftCols.add(fixedHeader("EVENT / TRIGGER", 210));

        JLabel locHeader = new JLabel("ADAPTER LOCATION");
        locHeader.setFont(new Font("SansSerif", Font.BOLD, 10));
        locHeader.setForeground(FlowPalette.TEXT_MUTED);

        JLabel tileHeader = new JLabel("TILES");
        tileHeader.setFont(new Font("SansSerif", Font.BOLD, 10));
        tileHeader.setForeground(FlowPalette.TEXT_MUTED);
        tileHeader.setHorizontalAlignment(SwingConstants.RIGHT);
        tileHeader.setPreferredSize(new Dimension(58, 16));

        inner.add(leftCols, BorderLayout.WEST);
        inner.add(locHeader, BorderLayout.CENTER);
        inner.add(tileHeader, BorderLayout.EAST);

        bar.add(inner, BorderLayout.CENTER);
        return bar;
    }

    private static JLabel fixedHeader(String text, int width) {
        // FlowLayout sizes the label by its preferred width, so each column keeps its fixed width
        // whatever its text.
        JLabel lbl = new JLabel(text);
        lbl.setFont(new Font("SansSerif", Font.BOLD, 10));
        lbl.setForeground(FlowPalette.TEXT_MUTED);
        lbl.setPreferredSize(new Dimension(width, 16));
        return lbl;
    }

    private void rebuildTableRows() {
        // The rows are rebuilt from scratch on every filter, selection or data change. Notices
        // take precedence in this order: scanning with no entries, then AST not available, then no
        // matching rows. For no matching rows, an empty index shows its status message and a
        // non-empty one explains that the filter hides everything.
        tableRowsPanel.removeAll();
        if (scanning && index.getEntries().isEmpty()) {
            tableRowsPanel.add(createEmptyNotice("Scanning Java Tree-sitter AST entry points\u2026"));
        } else if (!index.isAstAvailable()) {
            tableRowsPanel.add(createEmptyNotice(index.getStatusMessage()));
        } else {
            List<EventEntry> entries = filterEntries();
            if (entries.isEmpty()) {
                String msg = index.getEntries().isEmpty()
                        ? index.getStatusMessage()
                        : "No event entries match the current filter.";
                tableRowsPanel.add(createEmptyNotice(msg));
            } else {
                for (int i = 0; i < entries.size(); i++) {
                    EventEntry entry = entries.get(i);
                    // Selection is compared by id, so the highlight survives an index swap that
                    // keeps the same id.
                    boolean selected = selectedEntry != null && selectedEntry.getId().equals(entry.getId());
                    tableRowsPanel.add(createEventRow(entry, i, selected));
                }
            }
        }
        // The trailing glue takes the spare height so the rows stay packed at the top.
        tableRowsPanel.add(Box.createVerticalGlue());
        tableRowsPanel.revalidate();
        tableRowsPanel.repaint();
    }

    private List<EventEntry> filterEntries() {
        // Tests run in this order: language, then category, then search text, and the result keeps
        // the index's order. With no category chosen, only primary entries pass. Search is a
        // substring test over the originator, event type, adapter label, relative path and owner
        // type joined by spaces, so a query can match across two neighbouring fields.
        List<EventEntry> result = new ArrayList<>();
        for (EventEntry entry : index.getEntries()) {
            if (!matchesLanguageFilter(entry)) continue;
            if (activeCategory == null) {
                if (!entry.getCategory().isPrimaryEvent()) continue;
            } else {
                if (entry.getCategory() != activeCategory) continue;
            }
            if (!searchQuery.isEmpty()) {
                String haystack = (entry.getOriginator() + " " + entry.getEventType()
                        + " " + entry.getAdapterLabel() + " " + entry.getFileRelativePath()
                        + " " + entry.getOwnerTypeName()).toLowerCase(Locale.ROOT);
                if (!haystack.contains(searchQuery)) continue;
            }
            result.add(entry);
        }
        return result;
    }

    private JPanel createEmptyNotice(String message) {
        // The 48-pixel vertical gap of the FlowLayout pushes the message down from the top of the
        // table.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 48));
        panel.setOpaque(false);
        JLabel lbl = new JLabel(message);
        lbl.setFont(new Font("SansSerif", Font.PLAIN, 13));
        lbl.setForeground(FlowPalette.TEXT_MUTED);
        panel.add(lbl);
        return panel;
    }

    private JPanel createEventRow(EventEntry entry, int idx, boolean selected) {
        // Stripes follow the row's position in the filtered list, so they keep alternating after
        // filtering; selection overrides the stripe colour.
        final Color bg = selected ? FlowPalette.ROW_SELECTED_BG
                : (idx % 2 == 0 ? FlowPalette.SURFACE_BG : FlowPalette.ROW_ALT_BG);
        JPanel row = new JPanel(new BorderLayout(10, 0));
        row.setBackground(bg);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 36));
        row.setPreferredSize(new Dimension(500, 36));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A selected row gets a 3-pixel gold left edge and its left padding drops from 14 to 11,
        // so 3 plus 11 keeps its cells aligned with unselected rows and with the header.
        row.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, selected ? 3 : 0, 1, 0,
                        selected ? FlowPalette.HOP_0_GOLD : new Color(32, 39, 52)),
                BorderFactory.createEmptyBorder(5, selected ? 11 : 14, 5, 14)));

        // Left cells
        JPanel leftCells = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 2));
        leftCells.setOpaque(false);

        JPanel catWrap = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        catWrap.setOpaque(false);
        catWrap.setPreferredSize(new Dimension(104, 22));
        catWrap.add(createCategoryTag(entry.getCategory()));
        leftCells.add(catWrap);

        // Text is clipped to 24 and 29 characters to fit the 180- and 210-pixel columns; clipStr
        // counts the ellipsis within that limit.
        JLabel originLabel = new JLabel(clipStr(entry.getOriginator(), 24));
        originLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        originLabel.setForeground(FlowPalette.TEXT_PRIMARY);
        originLabel.setPreferredSize(new Dimension(180, 22));
        leftCells.add(originLabel);

        JLabel triggerLabel = new JLabel(clipStr(entry.getEventType(), 29));
        triggerLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
        triggerLabel.setForeground(entry.getCategory().getAccentColor());
        triggerLabel.setPreferredSize(new Dimension(210, 22));
        leftCells.add(triggerLabel);

        // Center: location
        JLabel locLabel = new JLabel(entry.getLocationSummary());
        locLabel.setFont(new Font("Monospaced", Font.PLAIN, 11));
        locLabel.setForeground(FlowPalette.TEXT_SECONDARY);

        // Right: tile count
        String tCount = entry.getEstimatedTileCount() + (entry.getEstimatedTileCount() == 1 ? " tile" : " tiles");
        JLabel tCountLabel = new JLabel(tCount);
        tCountLabel.setFont(new Font("Monospaced", Font.BOLD, 11));
        tCountLabel.setForeground(entry.getEstimatedTileCount() >= 3
                ? FlowPalette.HOP_0_GOLD : FlowPalette.TEXT_MUTED);
        tCountLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        tCountLabel.setPreferredSize(new Dimension(58, 22));

        row.add(leftCells, BorderLayout.WEST);
        row.add(locLabel, BorderLayout.CENTER);
        row.add(tCountLabel, BorderLayout.EAST);

        row.addMouseListener(new MouseAdapter() {
            // Hover never recolours the selected row, and leaving a row restores the stripe or
            // selection colour captured in bg.
            @Override public void mouseEntered(MouseEvent e) { if (!selected) row.setBackground(FlowPalette.ROW_HOVER_BG); }
            @Override public void mouseExited(MouseEvent e)  { row.setBackground(bg); }
            @Override public void mouseClicked(MouseEvent e) {
                // Only left clicks act. Each click selects the entry, and a click count of 2 or
                // more also hands the freshly computed trace to the grid.
                if (e.getButton() != MouseEvent.BUTTON1) return;
                selectEntry(entry);
                if (e.getClickCount() >= 2 && previewTrace != null && onProjectToGrid != null) {
                    onProjectToGrid.accept(previewTrace);
                }
            }
        });
        return row;
    }

    // ── Trace drawer step rendering ───────────────────────────────────────────────

    private void rebuildDrawerSteps() {
        // With no selection or no trace, the steps are cleared and the title labels keep their
        // previous text.
        drawerStepsPanel.removeAll();
        if (selectedEntry == null || previewTrace == null) {
            drawerStepsPanel.revalidate();
            drawerStepsPanel.repaint();
            return;
        }
        drawerTitleLabel.setText(selectedEntry.getTitle());
        // Locale.US fixes the number format, and "tiles" shows the trace's distinct file count.
        // Example: 7 steps across 3 files reaching hop 4 gives "… · 7 steps · 3 tiles · max hop
        // 4".
        drawerSubLabel.setText(String.format(Locale.US, "%s  \u00b7  %d steps  \u00b7  %d tiles  \u00b7  max hop %d",
                selectedEntry.getLocationSummary(),
                previewTrace.getSteps().size(),
                previewTrace.getDistinctFileCount(),
                previewTrace.getMaxObservedHop()));
        // Each card is followed by a 6-pixel strut, and the final glue keeps the cards at the top.
        for (FlowTrace.FlowStep step : previewTrace.getSteps()) {
            drawerStepsPanel.add(createStepCard(step));
            drawerStepsPanel.add(Box.createVerticalStrut(6));
        }
        drawerStepsPanel.add(Box.createVerticalGlue());
        drawerStepsPanel.revalidate();
        drawerStepsPanel.repaint();
        // Resets the scroll to the top so a new trace does not open at the previous scroll
        // position.
        drawerScroll.getVerticalScrollBar().setValue(0);
    }

    private JPanel createStepCard(FlowTrace.FlowStep step) {
        // Polymorphic and callback edges get a dashed hop badge and every other edge kind a solid
        // one, matching the footer legend.
        Color accent = FlowPalette.colorForHop(step.hop(), step.viaKind());
        boolean dashed = step.viaKind() == FlowTrace.EdgeKind.POLYMORPHIC
                || step.viaKind() == FlowTrace.EdgeKind.CALLBACK;

        JPanel card = new JPanel(new BorderLayout(8, 4));
        card.setBackground(FlowPalette.CARD_BG);
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The maximum height of 128 stops BoxLayout from stretching a card to fill the drawer when
        // there are few steps.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 128));
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        card.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createMatteBorder(0, 3, 0, 0, accent),
                        BorderFactory.createLineBorder(new Color(44, 54, 72), 1)),
                BorderFactory.createEmptyBorder(7, 10, 7, 10)));

        JPanel topLine = new JPanel(new BorderLayout(8, 0));
        topLine.setOpaque(false);

        JPanel leftHeader = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        leftHeader.setOpaque(false);
        leftHeader.add(new HopBadge(step.hop(), accent, dashed));

        JLabel stepTitle = new JLabel(step.shortTitle());
        stepTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        stepTitle.setForeground(FlowPalette.TEXT_PRIMARY);
        leftHeader.add(stepTitle);

        // Only one chip is added, and the edge kind takes precedence over the hop: a hop-0 step
        // reached through a callback is labelled "callback", not "trigger".
        if (step.viaKind() == FlowTrace.EdgeKind.POLYMORPHIC) {
            leftHeader.add(createMicroChip("interface", FlowPalette.POLYMORPHIC_VIOLET));
        } else if (step.viaKind() == FlowTrace.EdgeKind.CALLBACK) {
            leftHeader.add(createMicroChip("callback", FlowPalette.CALLBACK_LAVENDER));
        } else if (step.hop() == 0) {
            leftHeader.add(createMicroChip("trigger", FlowPalette.HOP_0_GOLD));
        }

        JLabel lineRef = new JLabel(":" + step.lineNumber());
        lineRef.setFont(new Font("Monospaced", Font.PLAIN, 11));
        lineRef.setForeground(FlowPalette.TEXT_MUTED);

        topLine.add(leftHeader, BorderLayout.WEST);
        topLine.add(lineRef, BorderLayout.EAST);
        card.add(topLine, BorderLayout.NORTH);

        // Detail lines
        JPanel details = new JPanel();
        details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
        details.setOpaque(false);

        // The call-site line appears only after the first hop and only when the calling class is
        // known; it is indented 26 pixels.
        if (step.hop() > 0 && !step.calledFromClass().isEmpty()) {
            String callText = "\u21b3 from " + step.calledFromClass() + "." + step.calledFromMethod()
                    + " (:" + step.callSiteLine() + ")";
            JLabel callSiteLabel = new JLabel(callText);
            callSiteLabel.setFont(new Font("Monospaced", Font.PLAIN, 10));
            callSiteLabel.setForeground(FlowPalette.TEXT_MUTED);
            callSiteLabel.setBorder(BorderFactory.createEmptyBorder(0, 26, 2, 0));
            callSiteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
            details.add(callSiteLabel);
        }

        if (!step.milestones().isEmpty()) {
            JPanel milestoneRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            milestoneRow.setOpaque(false);
            milestoneRow.setBorder(BorderFactory.createEmptyBorder(0, 22, 0, 0));
            milestoneRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (String counter : step.milestones()) {
                milestoneRow.add(createMicroChip(counter, new Color(132, 162, 198)));
            }
            details.add(milestoneRow);
        }

        if (!step.handoffs().isEmpty()) {
            JPanel handoffRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
            handoffRow.setOpaque(false);
            handoffRow.setBorder(BorderFactory.createEmptyBorder(2, 22, 0, 0));
            handoffRow.setAlignmentX(Component.LEFT_ALIGNMENT);
            for (FlowTrace.HandoffLink handoff : step.handoffs()) {
                // Each chip captures its own handoff, and clicking it selects that target entry in
                // this same panel.
                ActionPill chip = new ActionPill(handoff.label(), false,
                        () -> selectAndPreviewEntryById(handoff.targetEventId()));
                // Distinct accent for handoff chips
                chip.setCustomAccent(FlowPalette.HANDOFF_ACCENT);
                handoffRow.add(chip);
            }
            details.add(handoffRow);
        }

        // An empty details panel is left out so that cards with no extra lines stay compact.
        if (details.getComponentCount() > 0) {
            card.add(details, BorderLayout.CENTER);
        }

        card.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { card.setBackground(FlowPalette.ROW_HOVER_BG); }
            @Override public void mouseExited(MouseEvent e)  { card.setBackground(FlowPalette.CARD_BG); }
            @Override public void mouseClicked(MouseEvent e) {
                // Only a double-click opens the step's source in the IDE; a single click on a card
                // does nothing.
                if (e.getClickCount() >= 2 && step.filePath() != null && onOpenInIde != null) {
                    onOpenInIde.accept(step.filePath(), step.lineNumber());
                }
            }
        });
        return card;
    }

    // ── Static helpers ────────────────────────────────────────────────────────────

    private static JLabel createCategoryTag(EventCategory category) {
        // The background is the accent darkened to one sixth per channel, with floors of 18, 22
        // and 30. Example: an accent of (240, 180, 60) gives (40, 30, 10), which the floors raise
        // to (40, 30, 30).
        JLabel label = new JLabel(category.getDisplayName());
        label.setFont(new Font("SansSerif", Font.BOLD, 10));
        label.setForeground(category.getAccentColor());
        label.setOpaque(true);
        label.setBackground(new Color(
                Math.max(18, category.getAccentColor().getRed() / 6),
                Math.max(22, category.getAccentColor().getGreen() / 6),
                Math.max(30, category.getAccentColor().getBlue() / 6)));
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(FlowPalette.withAlpha(category.getAccentColor(), 110), 1),
                BorderFactory.createEmptyBorder(1, 6, 1, 6)));
        return label;
    }

    private static JLabel createMicroChip(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Monospaced", Font.PLAIN, 10));
        label.setForeground(color);
        label.setOpaque(true);
        label.setBackground(new Color(18, 24, 34));
        label.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(FlowPalette.withAlpha(color, 90), 1),
                BorderFactory.createEmptyBorder(1, 5, 1, 5)));
        return label;
    }

    private static String clipStr(String text, int max) {
        // Null becomes an empty string. Longer text keeps max - 1 characters plus an ellipsis, so
        // the result is max characters long: "ABCDEFGH" with max 5 gives "ABCD…". Math.max keeps
        // at least one character when max is 1 or less.
        if (text == null || text.length() <= max) return text == null ? "" : text;
        return text.substring(0, Math.max(1, max - 1)) + "\u2026";
    }

    // ── Inner pill components ─────────────────────────────────────────────────────

    private static final class FilterPill extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * A category pill that paints its own rounded background and shows its count inside the
         * label text; the panel sets the count and selection after each data or filter change.
         */
        private final String baseText;
        private final Color accent;
        private int count = 0;
        private boolean selected = false;
        private boolean hovered = false;
        private final JLabel lbl;

        FilterPill(String baseText, Color accent, Runnable onClick) {
            this.baseText = baseText;
            this.accent = accent;
            setLayout(new FlowLayout(FlowLayout.CENTER, 8, 3));
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lbl = new JLabel(baseText);
            lbl.setFont(new Font("SansSerif", Font.BOLD, 11));
            add(lbl);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; refreshLabel(); repaint(); }
                @Override public void mouseExited(MouseEvent e)  { hovered = false; refreshLabel(); repaint(); }
                // Fires when the left button is pressed, so the action runs before the button is
                // released.
                @Override public void mousePressed(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1 && onClick != null) onClick.run();
                }
            });
            refreshLabel();
        }

        void setCount(int value) { count = value; refreshLabel(); }
        void setSelected(boolean value) { selected = value; refreshLabel(); repaint(); }

        private void refreshLabel() {
            // Example: "All Events" with a count of 12 reads "All Events (12)"; for the text
            // colour, selected wins over hovered.
            lbl.setText(baseText + " (" + count + ")");
            lbl.setForeground(selected ? FlowPalette.TEXT_PRIMARY
                    : hovered ? accent : FlowPalette.TEXT_SECONDARY);
        }

        @Override protected void paintComponent(Graphics g) {
            // Works on a copy of the Graphics so the rendering hints and stroke do not carry over
            // to the caller; the copy is disposed in finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                RoundRectangle2D.Double rr = new RoundRectangle2D.Double(
                        0.5, 0.5, getWidth() - 1, getHeight() - 1, 11, 11);
                // A selected pill is filled with its accent at alpha 48; otherwise the fill is the
                // hover colour or a fixed dark colour.
                g2.setColor(selected ? FlowPalette.withAlpha(accent, 48)
                        : hovered ? FlowPalette.ROW_HOVER_BG : new Color(18, 22, 31));
                g2.fill(rr);
                g2.setStroke(new BasicStroke(selected ? 1.2f : 1.0f));
                g2.setColor(selected ? accent : FlowPalette.BORDER_SUBTLE);
                g2.draw(rr);
            } finally { g2.dispose(); }
        }
    }

    static final class ActionPill extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Primary pills are gold-filled with dark text, and their colours ignore both the toggled
         * state and any custom accent.
         */
        private final boolean primary;
        private boolean toggled = false;
        private boolean hovered = false;
        private Color customAccent = null;
        private final JLabel lbl;

        ActionPill(String text, boolean primary, Runnable onClick) {
            this.primary = primary;
            setLayout(new FlowLayout(FlowLayout.CENTER, 9, 4));
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lbl = new JLabel(text);
            lbl.setFont(new Font("SansSerif", Font.BOLD, 11));
            add(lbl);
            addMouseListener(new MouseAdapter() {
                @Override public void mouseEntered(MouseEvent e) { hovered = true; repaint(); }
                @Override public void mouseExited(MouseEvent e)  { hovered = false; repaint(); }
                @Override public void mousePressed(MouseEvent e) {
                    if (e.getButton() == MouseEvent.BUTTON1 && onClick != null) onClick.run();
                }
            });
            refreshColors();
        }

        /**
         * Changes only the text; callers keep the toggled state in step themselves, as
         * updateOptionPillStates does.
         */
        void setLabel(String text) { lbl.setText(text); }
        void setToggled(boolean value) { toggled = value; refreshColors(); repaint(); }
        void setCustomAccent(Color accent) { customAccent = accent; refreshColors(); repaint(); }

        private void refreshColors() {
            // Text colour precedence: primary first, then a custom accent, then gold when toggled,
            // and normal text otherwise.
            if (primary) {
                lbl.setForeground(new Color(22, 18, 10));
            } else if (customAccent != null) {
                lbl.setForeground(customAccent);
            } else {
                lbl.setForeground(toggled ? FlowPalette.HOP_0_GOLD : FlowPalette.TEXT_PRIMARY);
            }
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                RoundRectangle2D.Double rr = new RoundRectangle2D.Double(
                        0.5, 0.5, getWidth() - 1, getHeight() - 1, 10, 10);
                // The fill precedence is primary, then toggled, then hovered, then plain, so a
                // toggled pill shows no hover change.
                if (primary) {
                    g2.setColor(hovered
                            ? new Color(255, 222, 114)
                            : FlowPalette.HOP_0_GOLD);
                } else if (toggled) {
                    g2.setColor(new Color(62, 50, 26));
                } else if (hovered) {
                    g2.setColor(FlowPalette.ROW_HOVER_BG);
                } else {
                    g2.setColor(new Color(20, 26, 36));
                }
                g2.fill(rr);
                g2.setStroke(new BasicStroke(1.05f));
                // The outline is gold for primary pills, otherwise the custom accent at alpha 130,
                // otherwise a gold border when toggled.
                g2.setColor(primary ? FlowPalette.HOP_0_GOLD
                        : customAccent != null ? FlowPalette.withAlpha(customAccent, 130)
                        : toggled ? FlowPalette.BORDER_GOLD : FlowPalette.BORDER_SUBTLE);
                g2.draw(rr);
            } finally { g2.dispose(); }
        }
    }

    static final class HopBadge extends JPanel {
        private static final long serialVersionUID = 1L;
        private final int hop;
        private final Color accent;
        private final boolean dashed;

        /**
         * A 22×18 badge showing the hop number; hop 0 is filled solid with the accent and later
         * hops get a faint tint.
         */
        HopBadge(int hop, Color accent, boolean dashed) {
            this.hop = hop;
            this.accent = accent;
            this.dashed = dashed;
            setOpaque(false);
            setPreferredSize(new Dimension(22, 18));
        }

        @Override protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                RoundRectangle2D.Double rr = new RoundRectangle2D.Double(
                        1, 1, getWidth() - 2, getHeight() - 2, 8, 8);
                // Hops after 0 use the accent at alpha 42 as a tint.
                g2.setColor(hop == 0 ? accent : FlowPalette.withAlpha(accent, 42));
                g2.fill(rr);
                if (dashed) {
                    // A dash pattern of 3 on and 2 off marks polymorphic and callback hops.
                    g2.setStroke(new BasicStroke(1.2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,
                            1, new float[] { 3, 2 }, 0));
                } else {
                    g2.setStroke(new BasicStroke(1.1f));
                }
                g2.setColor(accent);
                g2.draw(rr);
                g2.setFont(new Font("Monospaced", Font.BOLD, 10));
                FontMetrics fm = g2.getFontMetrics();
                String text = String.valueOf(hop);
                // Hop 0 sits on a solid accent fill, so its number is drawn in a dark colour
                // instead of the primary text colour.
                g2.setColor(hop == 0 ? new Color(22, 18, 10) : FlowPalette.TEXT_PRIMARY);
                // Centres the text: x is half of the leftover width, and y centres the text box
                // then adds the ascent to reach the baseline. With a height of 18, a font height
                // of 13 and an ascent of 10, the baseline falls at 2 + 10 = 12.
                g2.drawString(text,
                        (getWidth() - fm.stringWidth(text)) / 2,
                        (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
            } finally { g2.dispose(); }
        }
    }
}
