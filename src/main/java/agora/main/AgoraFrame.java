/*
 * Main Swing window that combines a toolbar, a center area that flips between a grid field and an
 * events-flow panel, and a legend and status strip. A ChangeEngine watching the project root
 * delivers ProjectSnapshots to onProjectSnapshot. That method rebuilds the scene layout from the
 * active layout engine and ground mode, then queues a dependency scan and a flow scan, each on its
 * own single daemon-thread executor. Every scan carries a number from an AtomicLong counter and is
 * dropped at each stage once a newer scan or a project switch has bumped that counter; results are
 * applied on the Swing event thread. The grid, the flow side panel and the events panel all show
 * the same active flow trace, and the code keeps them in step.
 */
package agora.main;

import agora.anatomy.ParserRegistry;
import agora.deps.DependencyGraph;
import agora.deps.ExternalDependencyScanner;
import agora.engine.ChangeEngine;
import agora.flow.EventEntry;
import agora.flow.EventFlowIndex;
import agora.flow.FlowTrace;
import agora.flow.PolyglotEventFlowAnalyzer;
import agora.layout.FolderLayoutEngine;
import agora.layout.GraphLayoutEngine;
import agora.layout.GroundMode;
import agora.layout.LayoutEngine;
import agora.layout.SceneLayout;
import agora.layout.SemanticLayoutEngine;
import agora.layout.Territory;
import agora.model.ProjectSnapshot;
import agora.sync.AgoraConfig;
import agora.sync.ExternalOpener;
import agora.ui.AgoraDialogs;
import agora.ui.IdeToolbarWidget;
import agora.ui.MainMenuWidget;
import agora.ui.MultiSegmentedSwitch;
import agora.ui.ParserToolbarWidget;
import agora.ui.SegmentedSwitch;
import agora.ui.ToolbarButton;
import agora.ui.flow.EventsFlowPanel;
import agora.ui.flow.FlowGridSidePanel;
import agora.ui.flow.FlowsToolbarButton;
import agora.ui.grid.GridFieldPanel;
import agora.ui.grid.GridStyle;
import agora.ui.grid.ShapeLegendBar;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/** Main IDE window: toolbar + workspace. Live-synced via {@link ChangeEngine}. */
public final class AgoraFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	/**
	 * Always absolute and normalized. Only the constructor and switchProjectRoot set it, and
	 * switchProjectRoot first checks that the path is a directory.
	 */
	private Path projectRoot;

	/**
	 * The three engines are created once and reused; activeLayoutEngine always points at one of
	 * them.
	 */
	private final LayoutEngine folderLayout = new FolderLayoutEngine();
	private final LayoutEngine graphLayout = new GraphLayoutEngine();
	private final LayoutEngine semanticLayout = new SemanticLayoutEngine();

	/**
	 * Starts as semantic, which matches the initial index 2 ("Semantic") given to layoutSwitch.
	 */
	private LayoutEngine activeLayoutEngine = semanticLayout;
	/**
	 * Replaced by position in GroundMode.values() when groundModeSwitch changes.
	 */
	private GroundMode activeGroundMode     = GroundMode.EXPANDED;

	private final MainMenuWidget       mainMenuWidget;
	private final SegmentedSwitch      projectionSwitch;
	private final MultiSegmentedSwitch layoutSwitch;
	private final MultiSegmentedSwitch groundModeSwitch;
	private final ToolbarButton        fitButton;
	private final ParserToolbarWidget  parserWidget;
	private final IdeToolbarWidget     ideWidget;
	private final FlowsToolbarButton   flowsButton;

	private final GridFieldPanel      gridField;
	private final EventsFlowPanel     eventsFlowPanel;
	private final FlowGridSidePanel   flowSidePanel;

	/* Center-card layout: GRID view or EVENTS view. */
	private final CardLayout centerCards = new CardLayout();
	private final JPanel     centerCardPanel;
	/**
	 * True while the EVENTS card is shown. Every toolbar control except the flows button returns
	 * to the grid first when this is set.
	 */
	private       boolean    showingEventsView = false;

	private final JPanel breadcrumbPanel;
	private final JLabel countsLabel;
	private final JLabel viewTelemetryLabel;

	/**
	 * Replaced on each project switch; the previous engine is stopped before the new one is
	 * created.
	 */
	private ChangeEngine   changeEngine;
	/**
	 * Null until the first snapshot of the current root arrives; rebuildLayout does nothing while
	 * it is null.
	 */
	private ProjectSnapshot latestSnapshot;
	/**
	 * Separates the first snapshot of a root from later ones and decides whether the status bar
	 * shows "Scanning…".
	 */
	private boolean        hasReceivedSnapshot = false;

	/**
	 * A single thread runs dependency scans one at a time in submission order; the daemon flag
	 * lets the JVM exit while a scan is still running.
	 */
	private final ExecutorService depScanExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "agora-dep-scanner");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Generation counter for dependency scans. If scans 5 and 6 are both queued, the counter reads
	 * 6 when task 5 starts, so task 5 returns without scanning.
	 */
	private final AtomicLong depScanSeq = new AtomicLong();

	/**
	 * Holds a cache that switchProjectRoot clears, so results from one project do not leak into
	 * the next.
	 */
	private final PolyglotEventFlowAnalyzer flowAnalyzer = new PolyglotEventFlowAnalyzer();
	private final ExecutorService           flowScanExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "agora-flow-scanner");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Generation counter for flow scans, used the same way as depScanSeq.
	 */
	private final AtomicLong flowScanSeq = new AtomicLong();
	/**
	 * The last flow index applied on the event thread. The rebuild and switch methods trace
	 * against it, and a project switch resets it to EMPTY.
	 */
	private EventFlowIndex latestFlowIndex = EventFlowIndex.EMPTY;

	/**
	 * Builds and wires every widget, then loads the initial root without starting the watcher;
	 * windowOpened starts it.
	 */
	public AgoraFrame(Path initialProjectRoot) {
		super("Agora — " + initialProjectRoot.toAbsolutePath().normalize());
		this.projectRoot = initialProjectRoot.toAbsolutePath().normalize();
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setMinimumSize(new Dimension(760, 480));
		setSize(1340, 840);
		setLocationRelativeTo(null);

		/* Build widgets. */
		mainMenuWidget = new MainMenuWidget(
			this::chooseProjectFolder,
			root -> switchProjectRoot(root, true),
			() -> AgoraDialogs.showSettingsDialog(this),
			() -> AgoraDialogs.showHelpDialog(this),
			() -> AgoraDialogs.showAboutDialog(this),
			() -> projectRoot
		);

		projectionSwitch = new SegmentedSwitch("2D", "2.5D", true, 114, "Switch view between 2D and 2.5D (Tab)");

		// Index 2 is "Semantic", matching the initial activeLayoutEngine.
		layoutSwitch = new MultiSegmentedSwitch(
			new String[] { "Folders", "Graph", "Semantic" },
			2, 224,
			"Switch layout: Folders (nested) \u00b7 Graph (radial tree) \u00b7 Semantic (compass)"
		);

		groundModeSwitch = new MultiSegmentedSwitch(
			new String[] { "Flat", "Compact", "Icons" },
			0, 210,
			"Ground folder view: Flat (A: all nested) \u00b7 Compact (B1: subfolder blocks) \u00b7 Icons (B2: top-level folder blocks)"
		);

		fitButton = new ToolbarButton("Fit", 54, "Bird's-Eye fit entire project (Home / 0)");

		gridField = new GridFieldPanel();
		// A source jump opens the file at the given line in an external IDE, and any message it
		// produces is shown as a grid toast.
		gridField.setSourceJumpListener((file, line) ->
			ExternalOpener.openInIde(file, line, gridField::showToast)
		);

		// After a parser change, both background scans rerun on the current snapshot, if there is
		// one, and the open file is reparsed.
		parserWidget = new ParserToolbarWidget(() -> {
			if (latestSnapshot != null) {
				scheduleDependencyScan(latestSnapshot);
				scheduleFlowScan(latestSnapshot);
			}
			gridField.reparseActiveFileIfOpen();
		});

		ideWidget    = new IdeToolbarWidget();
		flowsButton  = new FlowsToolbarButton();
		eventsFlowPanel = new EventsFlowPanel(
			this::showGridView,
			this::projectFlowToGrid,
			(file, line) -> ExternalOpener.openInIde(file, line, gridField::showToast)
		);
		flowSidePanel = new FlowGridSidePanel(
			this::showEventsView,
			this::clearActiveFlow,
			gridField::setHoveredFlowStep,
			gridField::focusFlowStep,
			gridField::setFlowVisibleMaxHop,
			this::rebuildActiveFlowWithOptions,
			this::switchGridFlowByEventId
		);

		// Registry changes reparse the open file and rescan flows only; the dependency graph is
		// left as it is.
		ParserRegistry.getInstance().addChangeListener(() -> {
			gridField.reparseActiveFileIfOpen();
			if (latestSnapshot != null) {
				scheduleFlowScan(latestSnapshot);
			}
		});

		breadcrumbPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		breadcrumbPanel.setOpaque(false);

		Font statusFont = new Font("SansSerif", Font.PLAIN, 11);
		countsLabel = new JLabel("Scanning…");
		countsLabel.setFont(statusFont);
		countsLabel.setForeground(GridStyle.STATUS_BAR_MUTED);

		viewTelemetryLabel = new JLabel();
		viewTelemetryLabel.setFont(statusFont);
		viewTelemetryLabel.setForeground(GridStyle.STATUS_BAR_TEXT);

		/* Wire controls. */
		projectionSwitch.addSelectionListener(is25D -> {
			// Returns to the grid first so the projection change is visible.
			if (showingEventsView) showGridView();
			gridField.set25D(is25D);
		});

		// Mirrors mode changes the grid makes on its own back into the switch, so the two never
		// disagree.
		gridField.addModeChangeListener(is25D ->
			projectionSwitch.setRightSelected(is25D, false, true)
		);

		layoutSwitch.addSelectionListener(idx -> {
			if (showingEventsView) showGridView();
			// Index 0 maps to folders and 1 to graph; any other index falls to semantic.
			activeLayoutEngine = switch (idx) {
				case 0  -> folderLayout;
				case 1  -> graphLayout;
				default -> semanticLayout;
			};
			// Treated as a first layout, so no live-scan diff runs.
			rebuildLayout(true, false);
		});

		groundModeSwitch.addSelectionListener(idx -> {
			if (showingEventsView) showGridView();
			GroundMode[] modes = GroundMode.values();
			// Clamps the index into the range of GroundMode.values(). With three modes, index 5
			// gives the last mode and -1 gives the first.
			activeGroundMode = modes[Math.max(0, Math.min(modes.length - 1, idx))];
			rebuildLayout(true, false);
		});

		fitButton.addActionListener(() -> {
			if (showingEventsView) showGridView();
			gridField.fitScene(true);
		});

		// Toggles between the two center cards.
		flowsButton.addActionListener(() -> {
			if (showingEventsView) {
				showGridView();
			} else {
				showEventsView();
			}
		});

		// Any status change the grid reports redraws the breadcrumbs, the counts and the zoom and
		// view text.
		gridField.addStatusChangeListener(this::refreshStatusBar);

		/* Center card layout: GRID vs EVENTS. */
		JPanel gridHolder = new JPanel(new BorderLayout());
		gridHolder.setBackground(GridStyle.FIELD_BACKGROUND);
		gridHolder.add(gridField,        BorderLayout.CENTER);
		gridHolder.add(flowSidePanel,    BorderLayout.EAST);

		centerCardPanel = new JPanel(centerCards);
		centerCardPanel.setBackground(GridStyle.FIELD_BACKGROUND);
		// These card names must match the strings passed to centerCards.show.
		centerCardPanel.add(gridHolder,    "GRID");
		centerCardPanel.add(eventsFlowPanel, "EVENTS");

		/* Legend strip above status bar. */
		JPanel legendStrip = new JPanel(new BorderLayout());
		legendStrip.setBackground(GridStyle.STATUS_BAR_BACKGROUND);
		legendStrip.add(new ShapeLegendBar(), BorderLayout.NORTH);
		legendStrip.add(createStatusBar(), BorderLayout.SOUTH);

		JPanel root = new JPanel(new BorderLayout());
		root.setBackground(GridStyle.FIELD_BACKGROUND);
		root.add(createTopPanel(), BorderLayout.NORTH);
		root.add(centerCardPanel,  BorderLayout.CENTER);
		root.add(legendStrip,      BorderLayout.SOUTH);
		setContentPane(root);

		/* Keyboard shortcuts: Ctrl+O open project, Ctrl+, settings, F1 help. */
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK), "openProject");
		// The action key must match the input-map entry above. Because WHEN_IN_FOCUSED_WINDOW is
		// used, the shortcut fires whichever child has focus.
		getRootPane().getActionMap().put("openProject", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				chooseProjectFolder();
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_DOWN_MASK), "openSettings");
		getRootPane().getActionMap().put("openSettings", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				AgoraDialogs.showSettingsDialog(AgoraFrame.this);
			}
		});
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
			.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "openHelp");
		getRootPane().getActionMap().put("openHelp", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				AgoraDialogs.showHelpDialog(AgoraFrame.this);
			}
		});

		// The refresh is posted with invokeLater, so it runs on the event thread whichever thread
		// sends the config change.
		AgoraConfig.getInstance().addChangeListener(() ->
			SwingUtilities.invokeLater(gridField::refreshVisualConfig));

		/* First-time users see the welcome dialog after the window is open. */
		final boolean showWelcomeOnFirstOpen = AgoraConfig.getInstance().getRecentProjects().isEmpty();

		// showWelcomeOnFirstOpen is read before switchProjectRoot records the initial root.
		// Otherwise the recent-projects list would never be empty at this point.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The constructor creates the engine without starting it; watching begins once the
				// window is actually shown.
				if (changeEngine != null) changeEngine.start();
				if (showWelcomeOnFirstOpen) {
					SwingUtilities.invokeLater(() ->
						AgoraDialogs.showWelcomeDialog(AgoraFrame.this, AgoraFrame.this::chooseProjectFolder)
					);
				}
			}

			@Override
			public void windowClosing(WindowEvent e) {
				// Stops the watcher, the flow replay and the grid's background work. shutdownNow
				// interrupts the scanners, and any later schedule call returns early because
				// isShutdown is then true.
				if (changeEngine != null) changeEngine.stop();
				flowSidePanel.stopReplay();
				gridField.shutdownBackgroundTasks();
				depScanExecutor.shutdownNow();
				flowScanExecutor.shutdownNow();
			}
		});

		// Passing false defers the engine start to windowOpened.
		switchProjectRoot(this.projectRoot, false);
	}

	private JPanel createTopPanel() {
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8));
		bar.setBackground(GridStyle.TOP_BAR_BACKGROUND);
		bar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, GridStyle.TOP_BAR_DIVIDER));
		bar.add(mainMenuWidget);
		bar.add(projectionSwitch);
		bar.add(layoutSwitch);
		bar.add(groundModeSwitch);
		bar.add(fitButton);
		bar.add(parserWidget);
		bar.add(ideWidget);
		bar.add(flowsButton);
		return bar;
	}

	/**
	 * The chooser opens in the parent of the current root with the root preselected. If the root
	 * is not a directory, it falls back to the working directory.
	 */
	public void chooseProjectFolder() {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("Open Project Folder");
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setAcceptAllFileFilterUsed(false);
		File initial = (projectRoot != null && Files.isDirectory(projectRoot))
			? projectRoot.toFile()
			: Path.of(".").toAbsolutePath().normalize().toFile();
		chooser.setCurrentDirectory(initial.getParentFile() != null ? initial.getParentFile() : initial);
		chooser.setSelectedFile(initial);
		if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File selected = chooser.getSelectedFile();
			// Only an existing directory triggers a switch; anything else is ignored.
			if (selected != null && selected.isDirectory()) {
				switchProjectRoot(selected.toPath(), true);
			}
		}
	}

	/**
	 * A path that is not a directory is ignored silently, and the current project stays loaded.
	 */
	public void switchProjectRoot(Path newRoot, boolean startWatcherImmediately) {
		Path normalized = newRoot.toAbsolutePath().normalize();
		if (!Files.isDirectory(normalized)) return;

		// Stopping the old engine first keeps it from delivering snapshots for the old root into
		// the new state.
		if (changeEngine != null) changeEngine.stop();

		this.projectRoot = normalized;
		this.latestSnapshot = null;
		// Resetting these makes the status bar show scanning and makes the next snapshot count as
		// the first one.
		this.hasReceivedSnapshot = false;

		AgoraConfig.getInstance().recordRecentProject(normalized);

		setTitle("Agora — " + normalized);
		String displayName = normalized.getFileName() != null
			? normalized.getFileName().toString()
			: normalized.toString();
		// Drops every trace of the previous project's flows, including the analyzer cache, before
		// the new engine reports anything; scans still running for it become stale.
		flowScanSeq.incrementAndGet();
		// Makes any queued or running dependency scan for the old root stale, so its graph is
		// never applied.
		depScanSeq.incrementAndGet();
		clearActiveFlow();
		flowAnalyzer.clearCache();
		latestFlowIndex = EventFlowIndex.EMPTY;
		eventsFlowPanel.setFlowIndex(EventFlowIndex.EMPTY);
		gridField.setProjectRootPath(normalized);
		// Clears the grid to an empty layout until the new engine's first snapshot arrives.
		gridField.setSceneLayout(SceneLayout.EMPTY, null, false, false);
		countsLabel.setText("|  Scanning " + displayName + "…");

		// The new engine reports to onProjectSnapshot. It starts here only when asked; otherwise
		// windowOpened starts it.
		changeEngine = new ChangeEngine(normalized, this::onProjectSnapshot);
		if (startWatcherImmediately) changeEngine.start();
	}

	/**
	 * Scans on the calling thread and feeds the result straight through the normal snapshot path.
	 * A null result or a missing engine does nothing.
	 */
	public void scanSynchronously() {
		if (changeEngine != null) {
			ProjectSnapshot snapshot = changeEngine.scanNow();
			if (snapshot != null) onProjectSnapshot(snapshot);
		}
	}

	private JPanel createStatusBar() {
		JPanel bar = new JPanel(new BorderLayout(12, 0));
		bar.setBackground(GridStyle.STATUS_BAR_BACKGROUND);
		bar.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(1, 0, 0, 0, GridStyle.TOP_BAR_DIVIDER),
			BorderFactory.createEmptyBorder(5, 12, 5, 12)
		));

		JPanel leftGroup = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		leftGroup.setOpaque(false);
		leftGroup.add(breadcrumbPanel);
		leftGroup.add(countsLabel);

		bar.add(leftGroup, BorderLayout.WEST);
		bar.add(viewTelemetryLabel, BorderLayout.EAST);
		return bar;
	}

	/* ====================================================================== */
	/*  Snapshot lifecycle (drives layout rebuild + dep and flow scans).       */
	/* ====================================================================== */

	private void onProjectSnapshot(ProjectSnapshot snapshot) {
		this.latestSnapshot = snapshot;
		// The first snapshot of a root gives (true, false) below. A later snapshot with changes
		// gives (false, true) and a live scan. A later one without changes gives (false, false).
		boolean first = !hasReceivedSnapshot;
		hasReceivedSnapshot = true;

		// Detected languages are updated before the layout and scans run, so they see the current
		// language set.
		ParserRegistry.getInstance().updateDetectedLanguages(snapshot);

		rebuildLayout(first, !first && snapshot.hasChanges());
		scheduleDependencyScan(snapshot);
		scheduleFlowScan(snapshot);
	}

	private void scheduleFlowScan(ProjectSnapshot snapshot) {
		// Returns early once the executor is shut down, so nothing is submitted after the window
		// closes.
		if (snapshot == null || flowScanExecutor.isShutdown()) return;
		long seq = flowScanSeq.incrementAndGet();
		eventsFlowPanel.setScanning(true);
		flowScanExecutor.execute(() -> {
			// The counter is checked before analysis, after analysis, and again on the event
			// thread. A newer scan or a project switch at any of these points discards this
			// result.
			if (flowScanSeq.get() != seq) return;
			EventFlowIndex index = flowAnalyzer.analyze(snapshot);
			if (flowScanSeq.get() != seq) return;
			SwingUtilities.invokeLater(() -> {
				if (flowScanSeq.get() != seq) return;
				latestFlowIndex = index;
				eventsFlowPanel.setFlowIndex(index);
				refreshStatusBar();

				/* If a flow is currently on the grid, re-trace it against the fresh index. */
				FlowTrace active = gridField.getActiveFlowTrace();
				// Re-traces the active flow by entry id with its current depth and utility
				// options. If the entry no longer exists in the new index, the old trace is left
				// in place.
				if (active != null && active.getEntry() != null) {
					EventEntry fresh = index.findEntryById(active.getEntry().getId());
					if (fresh != null) {
						FlowTrace newTrace = index.trace(fresh, active.getMaxDepth(), active.isIncludeUtilities());
						gridField.setActiveFlowTrace(newTrace, false);
						flowSidePanel.setFlowTrace(newTrace);
					}
				}
			});
		});
	}

	private void showEventsView() {
		showingEventsView = true;
		// Replay is stopped because the grid is about to be hidden.
		flowSidePanel.stopReplay();
		/* If grid had a focused flow, sync the options + pick that entry in the events panel. */
		FlowTrace active = gridField.getActiveFlowTrace();
		if (active != null && active.getEntry() != null) {
			// Carries the grid trace's depth and utility options over to the events panel and
			// preselects its entry, so both views show the same flow.
			eventsFlowPanel.syncOptionsFromGrid(active.getMaxDepth(), active.isIncludeUtilities());
			eventsFlowPanel.selectAndPreviewEntryById(active.getEntry().getId());
		}
		centerCards.show(centerCardPanel, "EVENTS");
		updateFlowsButtonState();
		refreshStatusBar();
	}

	private void showGridView() {
		showingEventsView = false;
		centerCards.show(centerCardPanel, "GRID");
		updateFlowsButtonState();
		// Focus returns to the grid so keyboard navigation works there immediately.
		gridField.requestFocusInWindow();
		refreshStatusBar();
	}

	private void projectFlowToGrid(FlowTrace trace) {
		// A null trace leaves the current view and trace unchanged.
		if (trace == null) return;
		showingEventsView = false;
		flowSidePanel.setFlowTrace(trace);
		centerCards.show(centerCardPanel, "GRID");
		// Revalidates after the card switch so the grid's layout is current before the trace is
		// applied.
		centerCardPanel.revalidate();
		gridField.setActiveFlowTrace(trace, true);
		updateFlowsButtonState();
		gridField.requestFocusInWindow();
		refreshStatusBar();
	}

	/**
	 * Clears the side panel and the grid trace, then updates the button and the status text, which
	 * depend on whether a trace exists.
	 */
	private void clearActiveFlow() {
		flowSidePanel.clear();
		gridField.clearActiveFlowTrace();
		updateFlowsButtonState();
		refreshStatusBar();
	}

	/**
	 * Rebuilds the active flow from latestFlowIndex with new options. If there is no active entry
	 * or the rebuild yields null, everything stays as it was.
	 */
	private void rebuildActiveFlowWithOptions(int maxDepth, boolean includeUtils) {
		FlowTrace active = gridField.getActiveFlowTrace();
		if (active == null || active.getEntry() == null) return;
		FlowTrace rebuilt = latestFlowIndex.trace(active.getEntry(), maxDepth, includeUtils);
		if (rebuilt != null) {
			gridField.setActiveFlowTrace(rebuilt, false);
			flowSidePanel.setFlowTrace(rebuilt);
			eventsFlowPanel.syncOptionsFromGrid(maxDepth, includeUtils);
		}
	}

	/**
	 * Re-traces the grid flow from the given entry, keeping the current depth
	 * and utility options, and pushes the trace into the grid, the side panel
	 * and the events panel selection.
	 */
	private void switchGridFlowByEventId(String newEntryId) {
		EventEntry next = latestFlowIndex.findEntryById(newEntryId);
		if (next == null) return;
		FlowTrace current = gridField.getActiveFlowTrace();
		// With no active trace, the depth defaults to 3 and utilities are excluded.
		int maxDepth  = current != null ? current.getMaxDepth()        : 3;
		boolean util  = current != null && current.isIncludeUtilities();
		FlowTrace newTrace = latestFlowIndex.trace(next, maxDepth, util);
		if (newTrace != null) {
			eventsFlowPanel.selectAndPreviewEntryById(newEntryId);
			gridField.setActiveFlowTrace(newTrace, true);
			flowSidePanel.setFlowTrace(newTrace);
			updateFlowsButtonState();
			refreshStatusBar();
		}
	}

	/**
	 * The button reflects two facts: which card is shown and whether the grid has an active trace.
	 */
	private void updateFlowsButtonState() {
		flowsButton.setVisualState(showingEventsView, gridField.getActiveFlowTrace() != null);
	}

	/**
	 * Uses the same generation-counter scheme as scheduleFlowScan, with checks before the scan,
	 * after the scan and on the event thread.
	 */
	private void scheduleDependencyScan(ProjectSnapshot snapshot) {
		if (snapshot == null || depScanExecutor.isShutdown()) return;
		long seq = depScanSeq.incrementAndGet();
		depScanExecutor.execute(() -> {
			if (depScanSeq.get() != seq) return;
			DependencyGraph graph = ExternalDependencyScanner.scan(snapshot);
			if (depScanSeq.get() != seq) return;
			SwingUtilities.invokeLater(() -> {
				if (depScanSeq.get() == seq) gridField.setDependencyGraph(graph);
			});
		});
	}

	/**
	 * Computes the layout synchronously on the calling thread. The snapshot is passed to the grid
	 * only when a live scan is requested; otherwise null is passed.
	 */
	private void rebuildLayout(boolean isFirstSnapshot, boolean triggerLiveScan) {
		if (latestSnapshot == null) return;
		SceneLayout layout = activeLayoutEngine.compute(latestSnapshot, activeGroundMode);
		gridField.setSceneLayout(layout,
			triggerLiveScan ? latestSnapshot : null,
			isFirstSnapshot,
			triggerLiveScan
		);
		refreshStatusBar();
	}

	/* ====================================================================== */
	/*  Status bar.                                                            */
	/* ====================================================================== */

	private void refreshStatusBar() {
		SceneLayout layout = gridField.getSceneLayout();
		rebuildBreadcrumbs(layout, gridField.getFocusedTerritoryId());

		if (!hasReceivedSnapshot) {
			countsLabel.setText("|  Scanning…");
		} else {
			int folders = layout.getTotalLogicalTerritoryCount();
			int files   = layout.getTotalLogicalFileCount();
			countsLabel.setText(String.format("|  Folders: %d  |  Files: %d", folders, files));
		}

		// The image lens reports a percentage directly; otherwise the projection zoom is scaled,
		// so a zoom of 1.25 shows as 125.
		int zoomPct = gridField.isImageLensActive()
			? (int) Math.round(gridField.getImageLensZoomPct())
			: (int) Math.round(gridField.getProjection().getZoom() * 100.0);

		String viewStr;
		// The first matching branch wins: events view, image lens, method lens, file blueprint,
		// ghost, 2.5D, and finally plain 2D.
		if (showingEventsView) {
			viewStr = "Event Flows (" + latestFlowIndex.getBadgeLabel() + ")";
		} else if (gridField.isImageLensActive()) {
			viewStr = gridField.getImageLensTelemetry();
		} else if (gridField.isMethodLensActive()
				&& gridField.getActiveFileAnatomy() != null
				&& gridField.getActiveLensMember()  != null) {
			viewStr = "Method Lens: " + gridField.getActiveFileAnatomy().getName()
				+ " › " + gridField.getActiveLensMember().getName();
		} else if (gridField.isFileBlueprintActive()
				&& gridField.getActiveFileAnatomy() != null) {
			viewStr = "File Blueprint: " + gridField.getActiveFileAnatomy().getName() + " (2.5D)";
		} else if (gridField.isGhostActive() && gridField.getActiveGhost() != null) {
			String rootName = gridField.getActiveGhost().getRootTerritory().getName();
			String peekTag  = gridField.isGhostPeekFrom2D() ? "2D → 2.5D Peek" : "2.5D";
			// Climbable ghosts also show their visible level range against the maximum depth, for
			// example "L1–L3/5".
			if (gridField.isGhostClimbable()) {
				viewStr = String.format(
					Locale.US,
					"Ghost: %s (L%d\u2013L%d/%d \u00b7 %s)",
					rootName,
					gridField.getGhostMinVisibleLevel(),
					gridField.getGhostMaxVisibleLevel(),
					gridField.getActiveGhost().getMaxDepth(),
					peekTag
				);
			} else {
				viewStr = String.format(Locale.US, "Ghost: %s (%s)", rootName, peekTag);
			}
		} else if (gridField.is25D()) {
			// Shows the iso squash factor to two decimals, for example "2.5D (0.50)".
			viewStr = String.format(Locale.US, "2.5D (%.2f)",
				gridField.getProjection().getIsoSquash());
		} else {
			viewStr = "2D";
		}

		viewTelemetryLabel.setText(String.format("Zoom: %d%%  |  View: %s", zoomPct, viewStr));
	}

	/**
	 * Rebuilt from scratch on each status refresh. The last crumb in the chain is drawn as active.
	 */
	private void rebuildBreadcrumbs(SceneLayout layout, String focusedTerritoryId) {
		breadcrumbPanel.removeAll();
		Font boldFont  = new Font("SansSerif", Font.BOLD,  11);
		Font plainFont = new Font("SansSerif", Font.PLAIN, 11);

		List<Territory> chain = layout.breadcrumbChain(focusedTerritoryId);
		// With no focus chain, a single project-name crumb with an empty id is shown, and clicking
		// it fits the whole scene.
		if (chain.isEmpty()) {
			JLabel root = createCrumbLabel(layout.getProjectName(), "", boldFont, true);
			breadcrumbPanel.add(root);
		} else {
			for (int i = 0; i < chain.size(); i++) {
				if (i > 0) {
					JLabel sep = new JLabel("›");
					sep.setFont(plainFont);
					sep.setForeground(GridStyle.STATUS_BAR_MUTED);
					breadcrumbPanel.add(sep);
				}
				Territory t = chain.get(i);
				JLabel crumb = createCrumbLabel(t.getName(), t.getId(), boldFont, i == chain.size() - 1);
				breadcrumbPanel.add(crumb);
			}
		}
		breadcrumbPanel.revalidate();
		breadcrumbPanel.repaint();
	}

	/**
	 * Hovering recolors the label and leaving restores its normal color. Clicking focuses the
	 * territory if the label has an id; otherwise it fits the scene.
	 */
	private JLabel createCrumbLabel(String text, String territoryId, Font font, boolean active) {
		JLabel lbl = new JLabel(text);
		lbl.setFont(font);
		lbl.setForeground(active ? GridStyle.STATUS_BAR_LINK : GridStyle.STATUS_BAR_TEXT);
		lbl.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lbl.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				lbl.setForeground(GridStyle.CONTROL_TEXT_ACTIVE);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				lbl.setForeground(active ? GridStyle.STATUS_BAR_LINK : GridStyle.STATUS_BAR_TEXT);
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				if (territoryId != null && !territoryId.isEmpty()) {
					gridField.focusTerritory(territoryId, true);
				} else {
					gridField.fitScene(true);
				}
			}
		});
		return lbl;
	}

	public GridFieldPanel      getGridField()         { return gridField; }
	public SegmentedSwitch     getProjectionSwitch()  { return projectionSwitch; }
	public MultiSegmentedSwitch getLayoutSwitch()     { return layoutSwitch; }

	/**
	 * Selects Semantic (index 2) or Folders (index 0) on the switch, sets the matching engine
	 * directly, and rebuilds as a first layout.
	 */
	public void selectSemanticLayout(boolean semantic, boolean animate) {
		int index = semantic ? 2 : 0;
		layoutSwitch.setSelectedIndex(index, false, animate);
		activeLayoutEngine = semantic ? semanticLayout : folderLayout;
		rebuildLayout(true, false);
	}
}
