/*
 * Shows one flow trace as a column of clickable step rows beside the Grid, with hop-by-hop
 * navigation, a timed replay, depth and utilities options, and a collapsed strip form. The panel
 * never changes the trace itself: every user action goes out through the callbacks given to the
 * constructor, and a new trace comes back in through setFlowTrace. The shared state is the trace,
 * the visible hop limit, the selected step index and the collapsed and replaying flags. Each hop
 * change goes through setVisibleMaxHop, which refreshes the label, rebuilds all rows and notifies
 * the listener. The panel stays hidden until a non-null trace arrives.
 */
package agora.ui.flow;

import agora.flow.EventEntry;
import agora.flow.FlowTrace;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Any of the seven callbacks may be null: each place that calls one checks it first and otherwise
 * does nothing.
 */
public final class FlowGridSidePanel extends JPanel {

    private static final long serialVersionUID = 1L;
    /**
     * Widths in pixels. Only the width of each preferred size matters to a BorderLayout east or
     * west slot; the heights are placeholders that the container stretches.
     */
    private static final int EXPANDED_WIDTH = 336;
    private static final int COLLAPSED_WIDTH = 34;
    /**
     * Delay between replay ticks. With max hop 4, hop 0 shows at start, hops 1–4 appear on ticks
     * 1–4, and tick 5 returns to "All", about 3.4 s in total.
     */
    private static final int REPLAY_STEP_MS = 680;

    private final Runnable onBackToEvents;
    private final Runnable onClearFlow;
    private final Consumer<FlowTrace.FlowStep> onHoverStep;
    private final BiConsumer<FlowTrace.FlowStep, Boolean> onFocusStep;
    private final Consumer<Integer> onVisibleHopChanged;
    private final BiConsumer<Integer, Boolean> onOptionsChanged;
    private final Consumer<String> onSelectHandoffEvent;

    private FlowTrace trace = null;
    /**
     * -1 means every hop is shown; 0 or more is the highest hop in the visible wave.
     */
    private int visibleMaxHop = -1;
    /**
     * Matched against FlowStep.index(); -1 selects no row. Reset on every new trace, so an index
     * from an old trace never highlights a row.
     */
    private int selectedStepIndex = -1;
    private boolean collapsed = false;
    /**
     * True only while replayTimer runs; stopReplay uses it to skip redundant stops.
     */
    private boolean replaying = false;

    private final JPanel expandedBody;
    private final JPanel collapsedStrip;
    private final JLabel titleLabel;
    private final JLabel metaLabel;
    private final JLabel hopStatusLabel;
    private final EventsFlowPanel.ActionPill replayBtn;
    private final EventsFlowPanel.ActionPill depth3Pill;
    private final EventsFlowPanel.ActionPill depth5Pill;
    private final EventsFlowPanel.ActionPill depthAllPill;
    private final EventsFlowPanel.ActionPill utilTogglePill;
    private final JPanel stepsListPanel;
    private final JScrollPane stepsScroll;
    private final Timer replayTimer;

    public FlowGridSidePanel(
        Runnable onBackToEvents,
        Runnable onClearFlow,
        Consumer<FlowTrace.FlowStep> onHoverStep,
        BiConsumer<FlowTrace.FlowStep, Boolean> onFocusStep,
        Consumer<Integer> onVisibleHopChanged,
        BiConsumer<Integer, Boolean> onOptionsChanged,
        Consumer<String> onSelectHandoffEvent
    ) {
        this.onBackToEvents = onBackToEvents;
        this.onClearFlow = onClearFlow;
        this.onHoverStep = onHoverStep;
        this.onFocusStep = onFocusStep;
        this.onVisibleHopChanged = onVisibleHopChanged;
        this.onOptionsChanged = onOptionsChanged;
        this.onSelectHandoffEvent = onSelectHandoffEvent;

        setLayout(new BorderLayout());
        setBackground(FlowPalette.PANEL_BG);
        setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, FlowPalette.BORDER_SUBTLE));
        // Hidden until setFlowTrace receives a non-null trace.
        setVisible(false);

        // A Swing Timer fires on the event dispatch thread, so onReplayTick can update components
        // directly.
        replayTimer = new Timer(REPLAY_STEP_MS, e -> onReplayTick());
        replayTimer.setRepeats(true);

        // ── Collapsed strip ───────────────────────────────────────────
        collapsedStrip = new JPanel(new BorderLayout());
        // Built here but not added; setCollapsed swaps it with expandedBody in the CENTER slot.
        collapsedStrip.setBackground(new Color(22, 27, 38));
        collapsedStrip.setPreferredSize(new Dimension(COLLAPSED_WIDTH, 200));
        collapsedStrip.setBorder(BorderFactory.createMatteBorder(0, 2, 0, 0, FlowPalette.HOP_0_GOLD));

        JLabel expandIcon = new JLabel("◂", SwingConstants.CENTER);
        expandIcon.setFont(new Font("SansSerif", Font.BOLD, 14));
        expandIcon.setForeground(FlowPalette.HOP_0_GOLD);
        expandIcon.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        expandIcon.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        expandIcon.setToolTipText("Expand Flow Trace panel");
        expandIcon.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                // Only the primary button expands; right and middle presses are ignored.
                if (e.getButton() == MouseEvent.BUTTON1) setCollapsed(false);
            }
        });

        // HTML breaks stack the letters so the title reads vertically in the narrow strip.
        JLabel verticalTitle = new JLabel("<html><center>F<br>L<br>O<br>W</center></html>", SwingConstants.CENTER);
        verticalTitle.setFont(new Font("Monospaced", Font.BOLD, 10));
        verticalTitle.setForeground(FlowPalette.TEXT_SECONDARY);
        verticalTitle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        verticalTitle.addMouseListener(new MouseAdapter() {
            @Override public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) setCollapsed(false);
            }
        });

        JLabel miniClose = new JLabel("×", SwingConstants.CENTER);
        miniClose.setFont(new Font("SansSerif", Font.BOLD, 14));
        miniClose.setForeground(FlowPalette.TEXT_MUTED);
        miniClose.setBorder(BorderFactory.createEmptyBorder(8, 0, 10, 0));
        miniClose.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        miniClose.setToolTipText("Clear active flow");
        miniClose.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { miniClose.setForeground(FlowPalette.TEXT_PRIMARY); }
            @Override public void mouseExited(MouseEvent e) { miniClose.setForeground(FlowPalette.TEXT_MUTED); }
            @Override public void mousePressed(MouseEvent e) {
                // The strip's close goes straight to the clear callback, without the stopReplay
                // that the header's clear button does first.
                if (e.getButton() == MouseEvent.BUTTON1 && FlowGridSidePanel.this.onClearFlow != null) {
                    FlowGridSidePanel.this.onClearFlow.run();
                }
            }
        });

        collapsedStrip.add(expandIcon, BorderLayout.NORTH);
        collapsedStrip.add(verticalTitle, BorderLayout.CENTER);
        collapsedStrip.add(miniClose, BorderLayout.SOUTH);

        // ── Expanded body ─────────────────────────────────────────────
        expandedBody = new JPanel(new BorderLayout());
        expandedBody.setBackground(FlowPalette.PANEL_BG);
        expandedBody.setPreferredSize(new Dimension(EXPANDED_WIDTH, 400));

        // Header block
        JPanel headerPanel = new JPanel();
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.Y_AXIS));
        headerPanel.setBackground(new Color(24, 30, 42));
        headerPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(2, 0, 1, 0, FlowPalette.HOP_0_GOLD),
            BorderFactory.createEmptyBorder(9, 11, 8, 10)
        ));

        // Row 1: title + collapse/clear
        JPanel titleRow = new JPanel(new BorderLayout(6, 0));
        titleRow.setOpaque(false);
        titleRow.setAlignmentX(LEFT_ALIGNMENT);

        JPanel titleColumn = new JPanel();
        titleColumn.setLayout(new BoxLayout(titleColumn, BoxLayout.Y_AXIS));
        titleColumn.setOpaque(false);
        titleLabel = new JLabel("Flow Trace");
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 13));
        titleLabel.setForeground(FlowPalette.HOP_0_GOLD);
        metaLabel = new JLabel("");
        metaLabel.setFont(new Font("Monospaced", Font.PLAIN, 10));
        metaLabel.setForeground(FlowPalette.TEXT_MUTED);
        titleColumn.add(titleLabel);
        titleColumn.add(Box.createVerticalStrut(2));
        titleColumn.add(metaLabel);

        JPanel titleActions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        titleActions.setOpaque(false);
        EventsFlowPanel.ActionPill collapseBtn = new EventsFlowPanel.ActionPill("▸", false, () -> setCollapsed(true));
        collapseBtn.setToolTipText("Collapse trace panel");
        // Replay is stopped before the clear callback runs, so the timer and the Replay pill are
        // reset whatever the callback does.
        EventsFlowPanel.ActionPill clearBtn = new EventsFlowPanel.ActionPill("×", false, () -> {
            stopReplay();
            if (FlowGridSidePanel.this.onClearFlow != null) FlowGridSidePanel.this.onClearFlow.run();
        });
        clearBtn.setToolTipText("Clear flow from Grid");
        titleActions.add(collapseBtn);
        titleActions.add(clearBtn);
        titleRow.add(titleColumn, BorderLayout.CENTER);
        titleRow.add(titleActions, BorderLayout.EAST);
        headerPanel.add(titleRow);
        headerPanel.add(Box.createVerticalStrut(8));

        // Row 2: hop navigation + Replay + Back
        JPanel navRow = new JPanel(new BorderLayout(4, 0));
        navRow.setOpaque(false);
        navRow.setAlignmentX(LEFT_ALIGNMENT);
        JPanel hopControls = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        hopControls.setOpaque(false);
        EventsFlowPanel.ActionPill prevHopBtn = new EventsFlowPanel.ActionPill("◀", false, () -> stepHop(-1));
        prevHopBtn.setToolTipText("Previous hop wave");
        hopStatusLabel = new JLabel("All");
        hopStatusLabel.setFont(new Font("Monospaced", Font.BOLD, 11));
        hopStatusLabel.setForeground(FlowPalette.TEXT_PRIMARY);
        hopStatusLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        EventsFlowPanel.ActionPill nextHopBtn = new EventsFlowPanel.ActionPill("▶", false, () -> stepHop(1));
        nextHopBtn.setToolTipText("Next hop wave");
        // One pill both starts and stops replay; toggleReplay swaps its label and toggled state.
        replayBtn = new EventsFlowPanel.ActionPill("▶ Replay", false, this::toggleReplay);
        replayBtn.setToolTipText("Animate causal wave hop-by-hop across the Grid");
        hopControls.add(prevHopBtn);
        hopControls.add(hopStatusLabel);
        hopControls.add(nextHopBtn);
        hopControls.add(replayBtn);

        // Replay is stopped before leaving, so no further hop changes are sent once the events
        // table is shown.
        EventsFlowPanel.ActionPill backBtn = new EventsFlowPanel.ActionPill("← Events", false, () -> {
            stopReplay();
            if (FlowGridSidePanel.this.onBackToEvents != null) FlowGridSidePanel.this.onBackToEvents.run();
        });
        backBtn.setToolTipText("Return to Events Flow table");
        navRow.add(hopControls, BorderLayout.WEST);
        navRow.add(backBtn, BorderLayout.EAST);
        headerPanel.add(navRow);
        headerPanel.add(Box.createVerticalStrut(6));

        // Row 3: depth + utility config
        JPanel depthRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        depthRow.setOpaque(false);
        depthRow.setAlignmentX(LEFT_ALIGNMENT);
        JLabel depthLabel = new JLabel("Depth:");
        depthLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        depthLabel.setForeground(FlowPalette.TEXT_MUTED);
        depthRow.add(depthLabel);
        // The depth pills only request options; their toggled state changes only when a new trace
        // comes through setFlowTrace. "All" sends 10, which updateOptionPills treats as all.
        depth3Pill = new EventsFlowPanel.ActionPill("3", false, () -> emitOptions(3, isUtilitiesIncluded()));
        depth5Pill = new EventsFlowPanel.ActionPill("5", false, () -> emitOptions(5, isUtilitiesIncluded()));
        depthAllPill = new EventsFlowPanel.ActionPill("All", false, () -> emitOptions(10, isUtilitiesIncluded()));
        // Keeps the current depth and flips utilities. With no trace the depth falls back to 3 and
        // utilities read as off, so it sends (3, true).
        utilTogglePill = new EventsFlowPanel.ActionPill("Utils: Off", false, () -> emitOptions(currentMaxDepth(), !isUtilitiesIncluded()));
        depthRow.add(depth3Pill);
        depthRow.add(depth5Pill);
        depthRow.add(depthAllPill);
        depthRow.add(Box.createHorizontalStrut(4));
        depthRow.add(utilTogglePill);
        headerPanel.add(depthRow);
        expandedBody.add(headerPanel, BorderLayout.NORTH);

        // Steps list
        stepsListPanel = new JPanel();
        stepsListPanel.setLayout(new BoxLayout(stepsListPanel, BoxLayout.Y_AXIS));
        stepsListPanel.setBackground(FlowPalette.PANEL_BG);
        stepsListPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 10, 8));
        stepsScroll = new JScrollPane(stepsListPanel);
        stepsScroll.setBorder(BorderFactory.createEmptyBorder());
        stepsScroll.getViewport().setBackground(FlowPalette.PANEL_BG);
        stepsScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        stepsScroll.getVerticalScrollBar().setUnitIncrement(18);
        expandedBody.add(stepsScroll, BorderLayout.CENTER);

        // Footer hint
        JLabel footerLabel = new JLabel("Click: focus tile  ·  Double-click: inspect code");
        footerLabel.setFont(new Font("SansSerif", Font.PLAIN, 10));
        footerLabel.setForeground(FlowPalette.TEXT_MUTED);
        footerLabel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, FlowPalette.BORDER_SUBTLE),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)
        ));
        expandedBody.add(footerLabel, BorderLayout.SOUTH);

        // The panel starts expanded, matching collapsed = false.
        add(expandedBody, BorderLayout.CENTER);
    }

    // ── Public API ────────────────────────────────────────────────────────

    public void setFlowTrace(FlowTrace trace) {
        // Replay is stopped first so a running timer cannot advance hops of the old trace after
        // the swap.
        stopReplay();
        this.trace = trace;
        // The hop and selection are reset directly, so onVisibleHopChanged is not called here.
        this.visibleMaxHop = -1;
        this.selectedStepIndex = -1;
        if (trace == null) {
            setVisible(false);
            return;
        }
        // Any new trace reopens the panel expanded, even if the user had collapsed it; the flag is
        // set directly because setCollapsed would do nothing when it is already false.
        collapsed = false;
        removeAll();
        add(expandedBody, BorderLayout.CENTER);
        setVisible(true);
        EventEntry entry = trace.getEntry();
        titleLabel.setText(entry != null ? entry.getTitle() : "Flow Trace");
        // Locale.US keeps the digits ASCII, e.g. "12 steps · 5 tiles · max hop 3".
        metaLabel.setText(String.format(Locale.US, "%d steps · %d tiles · max hop %d",
            trace.getSteps().size(), trace.getDistinctFileCount(), trace.getMaxObservedHop()));
        // These run after the trace and hop fields are set, since all three read them; the hop
        // label therefore shows "All".
        updateOptionPills();
        updateHopLabel();
        rebuildStepRows();
        revalidate();
        repaint();
    }

    public void clear() {
        setFlowTrace(null);
    }

    public void stopReplay() {
        // Calling this while idle does nothing, so callers can invoke it freely before any action.
        if (!replaying) return;
        replaying = false;
        replayTimer.stop();
        replayBtn.setLabel("▶ Replay");
        replayBtn.setToggled(false);
    }

    // ── Collapse / expand ─────────────────────────────────────────────────

    private void setCollapsed(boolean nextCollapsed) {
        // Asking for the current state is a no-op; otherwise the one child in CENTER is replaced
        // and the layout refreshed.
        if (collapsed == nextCollapsed) return;
        collapsed = nextCollapsed;
        removeAll();
        add(collapsed ? collapsedStrip : expandedBody, BorderLayout.CENTER);
        revalidate();
        repaint();
    }

    // ── Hop navigation ────────────────────────────────────────────────────

    private int currentMaxDepth() {
        // Used for the utilities toggle and pill highlighting; 3 is the fallback with no trace.
        return trace != null ? trace.getMaxDepth() : 3;
    }

    private boolean isUtilitiesIncluded() {
        return trace != null && trace.isIncludeUtilities();
    }

    /**
     * Any option change ends a replay before the callback, since the resulting trace may have
     * different hops.
     */
    private void emitOptions(int maxDepth, boolean includeUtilities) {
        stopReplay();
        if (onOptionsChanged != null) onOptionsChanged.accept(maxDepth, includeUtilities);
    }

    /**
     * Cycles through All and each hop. With max 3, "next" from All goes 0, 1, 2, 3, then back to
     * All; "previous" from All goes 3, 2, 1, 0, then All. A trace whose max hop is 0 or below only
     * ever shows All.
     */
    private void stepHop(int direction) {
        if (trace == null) return;
        stopReplay();
        int max = trace.getMaxObservedHop();
        if (max <= 0) { setVisibleMaxHop(-1); return; }
        int next;
        if (visibleMaxHop < 0) {
            next = direction > 0 ? 0 : max;
        } else {
            next = visibleMaxHop + direction;
            if (next > max) next = -1;
            else if (next < 0) next = -1;
        }
        setVisibleMaxHop(next);
    }

    private void toggleReplay() {
        if (trace == null) return;
        // A second press stops the replay and returns the view to all hops instead of leaving it
        // at a partial wave.
        if (replaying) {
            stopReplay();
            setVisibleMaxHop(-1);
            return;
        }
        replaying = true;
        replayBtn.setLabel("■ Stop");
        replayBtn.setToggled(true);
        // The wave starts at hop 0 right away; restart makes the first tick come a full delay
        // later, even after an earlier stop.
        setVisibleMaxHop(0);
        replayTimer.restart();
    }

    private void onReplayTick() {
        // Guards against a tick that was already queued when replay stopped or the trace was
        // cleared.
        if (trace == null || !replaying) {
            stopReplay();
            return;
        }
        int max = trace.getMaxObservedHop();
        int next = visibleMaxHop + 1;
        // Past the last hop, replay ends and the view returns to All rather than staying on the
        // final wave.
        if (next > max) {
            stopReplay();
            setVisibleMaxHop(-1);
        } else {
            setVisibleMaxHop(next);
        }
    }

    /**
     * The single path for hop changes: label and rows are updated before the listener hears the
     * new hop.
     */
    private void setVisibleMaxHop(int hop) {
        visibleMaxHop = hop;
        updateHopLabel();
        rebuildStepRows();
        if (onVisibleHopChanged != null) onVisibleHopChanged.accept(hop);
    }

    private void updateHopLabel() {
        if (trace == null || visibleMaxHop < 0) {
            hopStatusLabel.setText("All");
            hopStatusLabel.setForeground(FlowPalette.TEXT_PRIMARY);
            return;
        }
        // Shows the visible range and the maximum, e.g. "0–2/4" while hops 0 to 2 of 4 are shown,
        // in gold to mark a partial view.
        hopStatusLabel.setText("0–" + visibleMaxHop + "/" + trace.getMaxObservedHop());
        hopStatusLabel.setForeground(FlowPalette.HOP_0_GOLD);
    }

    private void updateOptionPills() {
        int maxDepth = currentMaxDepth();
        boolean utils = isUtilitiesIncluded();
        depth3Pill.setToggled(maxDepth == 3);
        depth5Pill.setToggled(maxDepth == 5);
        // Any depth of 10 or more counts as "All", matching the 10 that depthAllPill sends.
        depthAllPill.setToggled(maxDepth >= 10);
        utilTogglePill.setLabel(utils ? "Utils: On" : "Utils: Off");
        utilTogglePill.setToggled(utils);
    }

    // ── Step rows ────────────────────────────────────────────────────────

    private void rebuildStepRows() {
        stepsListPanel.removeAll();
        // A hovered row goes with the rest, and its mouseExited never comes.
        if (onHoverStep != null) onHoverStep.accept(null);
        if (trace == null) {
            stepsListPanel.revalidate();
            stepsListPanel.repaint();
            return;
        }

        // Rows whose hop is above this limit are drawn dimmed. The trace derives the limit from
        // visibleMaxHop.
        int hopLimit = trace.effectiveHopLimit(visibleMaxHop);

        for (FlowTrace.FlowStep step : trace.getSteps()) {
            boolean inRange = step.hop() <= hopLimit;
            // A row is on the edge only while a hop limit is chosen and its hop equals that limit,
            // so in All mode no row is an edge row.
            boolean edgeHop = visibleMaxHop >= 0 && step.hop() == hopLimit;
            boolean selected = step.index() == selectedStepIndex;
            stepsListPanel.add(createStepRow(step, inRange, edgeHop, selected));
            stepsListPanel.add(Box.createVerticalStrut(4));
        }
        // The glue takes leftover height so rows stay packed at the top when the list is short.
        stepsListPanel.add(Box.createVerticalGlue());
        stepsListPanel.revalidate();
        stepsListPanel.repaint();
    }

    private JPanel createStepRow(
        FlowTrace.FlowStep step,
        boolean inRange,
        boolean edgeHop,
        boolean selected
    ) {
        // prob marks steps reached through an interface or a callback. The badge receives it, and
        // the same kinds get a "via" line below.
        Color accent = FlowPalette.colorForHop(step.hop(), step.viaKind());
        boolean prob = step.viaKind() == FlowTrace.EdgeKind.POLYMORPHIC
            || step.viaKind() == FlowTrace.EdgeKind.CALLBACK;

        // Background priority: selected, then edge hop, then in range; rows outside the range get
        // the darkest fill.
        Color rowBg = selected ? FlowPalette.ROW_SELECTED_BG
            : edgeHop ? new Color(36, 42, 54)
            : inRange ? FlowPalette.CARD_BG
            : new Color(18, 22, 30);

        JPanel row = new JPanel(new BorderLayout(4, 2));
        row.setBackground(rowBg);
        row.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the height so BoxLayout does not stretch a few rows to fill the viewport.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 108));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        row.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, inRange ? 3 : 2, 0, 0,
                    inRange ? accent : FlowPalette.withAlpha(accent, 65)),
                BorderFactory.createLineBorder(
                    selected ? accent
                        : edgeHop ? FlowPalette.withAlpha(accent, 145)
                            : new Color(38, 46, 62),
                    1)
            ),
            BorderFactory.createEmptyBorder(5, 7, 5, 7)
        ));

        // Top row: badge + label + line
        JPanel headerRow = new JPanel(new BorderLayout(4, 0));
        headerRow.setOpaque(false);

        JPanel badgeRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        badgeRow.setOpaque(false);
        badgeRow.add(new EventsFlowPanel.HopBadge(step.hop(), inRange ? accent : FlowPalette.withAlpha(accent, 90), prob));

        // The label is clipped to 28 characters; the tooltip below keeps the full title plus file
        // and line.
        String shortLabel = clipStr(step.shortTitle(), 28);
        JLabel methodLabel = new JLabel(shortLabel);
        methodLabel.setFont(new Font("SansSerif", inRange ? Font.BOLD : Font.PLAIN, 11));
        methodLabel.setForeground(inRange ? FlowPalette.TEXT_PRIMARY : FlowPalette.TEXT_MUTED);
        // Tooltips sit on the row: one on a label would take the row's clicks and hovers.
        row.setToolTipText(step.shortTitle() + "  (" + step.fileRelativePath() + ":" + step.lineNumber() + ")");
        badgeRow.add(methodLabel);

        JPanel lineRow = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        lineRow.setOpaque(false);
        JLabel lineLabel = new JLabel(":" + step.lineNumber());
        lineLabel.setFont(new Font("Monospaced", Font.PLAIN, 10));
        lineLabel.setForeground(FlowPalette.TEXT_MUTED);
        lineRow.add(lineLabel);

        JLabel inspLabel = new JLabel("↗");
        inspLabel.setFont(new Font("SansSerif", Font.BOLD, 11));
        inspLabel.setForeground(FlowPalette.TEXT_MUTED);
        inspLabel.setToolTipText("Drill into Level 2 / Level 3 for this method");
        inspLabel.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) { inspLabel.setForeground(FlowPalette.HOP_0_GOLD); }
            @Override public void mouseExited(MouseEvent e) { inspLabel.setForeground(FlowPalette.TEXT_MUTED); }
            // Pressing the arrow acts like a double-click on the row: it selects the step and asks
            // for focus with inspection (true).
            @Override public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    FlowGridSidePanel.this.selectedStepIndex = step.index();
                    if (FlowGridSidePanel.this.onFocusStep != null) FlowGridSidePanel.this.onFocusStep.accept(step, true);
                    // Rebuilding replaces this row with a new one, which is how the selection
                    // highlight appears.
                    rebuildStepRows();
                }
            }
        });
        lineRow.add(inspLabel);

        headerRow.add(badgeRow, BorderLayout.WEST);
        headerRow.add(lineRow, BorderLayout.EAST);
        row.add(headerRow, BorderLayout.NORTH);

        // Detail sub-lines
        JPanel detailsPanel = new JPanel();
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.Y_AXIS));
        detailsPanel.setOpaque(false);

        if (step.viaKind() == FlowTrace.EdgeKind.POLYMORPHIC || step.viaKind() == FlowTrace.EdgeKind.CALLBACK) {
            // The caller is shown as class.method after the arrow and clipped to 38 characters; it
            // uses the step's accent colour.
            String viaText = step.viaKind() == FlowTrace.EdgeKind.POLYMORPHIC
                ? "via interface ← " + step.calledFromClass() + "." + step.calledFromMethod()
                : "via callback ← " + step.calledFromClass() + "." + step.calledFromMethod();
            JLabel viaLabel = new JLabel(clipStr(viaText, 38));
            viaLabel.setFont(new Font("Monospaced", Font.PLAIN, 9));
            viaLabel.setForeground(accent);
            viaLabel.setBorder(BorderFactory.createEmptyBorder(0, 26, 0, 0));
            viaLabel.setAlignmentX(LEFT_ALIGNMENT);
            detailsPanel.add(viaLabel);
        }

        if (!step.milestones().isEmpty()) {
            String milestonesText = String.join(" · ", step.milestones());
            JLabel milestonesLabel = new JLabel(clipStr(milestonesText, 42));
            milestonesLabel.setFont(new Font("Monospaced", Font.PLAIN, 9));
            milestonesLabel.setForeground(new Color(130, 158, 192));
            milestonesLabel.setBorder(BorderFactory.createEmptyBorder(1, 26, 0, 0));
            milestonesLabel.setAlignmentX(LEFT_ALIGNMENT);
            // The row tooltip gains the unclipped milestone text, since the label cuts it at 42
            // characters.
            row.setToolTipText(row.getToolTipText() + "  \u00b7  " + milestonesText);
            detailsPanel.add(milestonesLabel);
        }

        if (!step.handoffs().isEmpty()) {
            JPanel handoffRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 2));
            handoffRow.setOpaque(false);
            handoffRow.setBorder(BorderFactory.createEmptyBorder(1, 22, 0, 0));
            handoffRow.setAlignmentX(LEFT_ALIGNMENT);
            for (FlowTrace.HandoffLink link : step.handoffs()) {
                // Each pill captures its own link, so a click switches the Grid to that link's
                // target event.
                EventsFlowPanel.ActionPill handoffPill = new EventsFlowPanel.ActionPill(clipStr(link.label(), 32), false, () -> {
                    if (FlowGridSidePanel.this.onSelectHandoffEvent != null) {
                        FlowGridSidePanel.this.onSelectHandoffEvent.accept(link.targetEventId());
                    }
                });
                handoffPill.setCustomAccent(FlowPalette.HANDOFF_ACCENT);
                handoffPill.setToolTipText("Switch Grid flow to " + link.label());
                handoffRow.add(handoffPill);
            }
            detailsPanel.add(handoffRow);
        }

        // Steps with no via line, milestones or handoffs get a header-only row with no empty
        // CENTER area.
        if (detailsPanel.getComponentCount() > 0) {
            row.add(detailsPanel, BorderLayout.CENTER);
        }

        row.addMouseListener(new MouseAdapter() {
            @Override public void mouseEntered(MouseEvent e) {
                row.setBackground(FlowPalette.ROW_HOVER_BG);
                if (FlowGridSidePanel.this.onHoverStep != null) FlowGridSidePanel.this.onHoverStep.accept(step);
            }
            @Override public void mouseExited(MouseEvent e) {
                // Restores the background this row was built with, which keeps the selected or
                // edge fill after a hover.
                row.setBackground(rowBg);
                if (FlowGridSidePanel.this.onHoverStep != null) FlowGridSidePanel.this.onHoverStep.accept(null);
            }
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1) return;
                FlowGridSidePanel.this.selectedStepIndex = step.index();
                // Swing sends one click event per click, so a double-click first calls onFocusStep
                // with false and then again with true.
                boolean doubleClick = e.getClickCount() >= 2;
                if (FlowGridSidePanel.this.onFocusStep != null) FlowGridSidePanel.this.onFocusStep.accept(step, doubleClick);
                // Rebuilding clears the hover first, as the comment in rebuildStepRows explains,
                // then redraws with the new selection.
                rebuildStepRows();
            }
        });

        return row;
    }

    private static String clipStr(String value, int max) {
        // Null becomes an empty string. A longer value keeps max − 1 characters plus "…", so with
        // max 28 a 40-character title becomes 27 characters and the ellipsis. Math.max keeps at
        // least one character when max is 1 or less.
        if (value == null || value.length() <= max) return value == null ? "" : value;
        return value.substring(0, Math.max(1, max - 1)) + "…";
    }
}
