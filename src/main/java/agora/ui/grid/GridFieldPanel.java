/*
 * Renders a projected world grid of territories, folder tiles and file tiles, and lets the user
 * drill into stacked overlay levels: a ghost pyramid for one folder, a file blueprint, a method
 * lens over a member's lines, and an image lens. setSceneLayout and setDependencyGraph supply the
 * scene, and the mouse and key handlers change camera and overlay state, then repaint and run the
 * status listeners. Transitions, flights, inertia, toasts and activity effects advance in
 * onAnimationTick on one 16 ms Swing timer that stops itself when idle. paintComponent draws every
 * layer in a fixed order from the shared GridProjection, while images decode on one background
 * thread guarded by a sequence counter.
 */
package agora.ui.grid;

import agora.anatomy.FileAnatomy;
import agora.anatomy.FileAnatomyParser;
import agora.anatomy.LineageNode;
import agora.anatomy.MemberNode;
import agora.deps.DependencyGraph;
import agora.deps.ExternalDependency;
import agora.flow.FlowTrace;
import agora.ghost.GhostItem;
import agora.ghost.GhostPyramid;
import agora.ghost.GhostPyramidBuilder;
import agora.layout.FileTile;
import agora.layout.FolderTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.model.FileKind;
import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.sync.AgoraConfig;
import agora.sync.ExternalOpener;
import agora.sync.IdePreset;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Every field is read and written on the Swing event thread. The only other thread is the image
 * decoder, which touches just imageLoadSeq and hands its result back through
 * SwingUtilities.invokeLater. The open overlay level is encoded by activeGhost, activeFileAnatomy,
 * activeLensMember and imageLensLayer.isActive(). The mouse handlers and updateHover check these
 * in the same order: image lens, method lens, blueprint, ghost, then the plain grid.
 */
public final class GridFieldPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Grid lines fall on every world unit, with a heavier line every 5 units and a heavier one
     * again every 25. paintGrid multiplies the coarsest step by 5 while its lines would be closer
     * than 22 px on screen.
     */
    private static final int MAJOR_STEP = 5;
    private static final int SUPER_MAJOR_STEP = 25;
    /**
     * Transition lengths in nanoseconds, compared against System.nanoTime deltas in
     * onAnimationTick: 320 ms for the 2D/2.5D switch, 340 ms for camera flights, 360 ms for ghost
     * open and close, and 1.6 s for a toast. The last value is an 80 ms minimum gap between
     * repaints driven only by slow activity effects.
     */
    private static final long MODE_TRANSITION_NS = 320_000_000L;
    private static final long CAMERA_FLY_NS = 340_000_000L;
    private static final long GHOST_TRANSITION_NS = 360_000_000L;
    private static final long TOAST_DURATION_NS = 1_600_000_000L;
    private static final long EMBER_REPAINT_STEP_NS = 80_000_000L;
    /**
     * Inertia velocity is in screen pixels per 16 ms frame and is multiplied by 0.87 each tick
     * until it drops below 0.35. A release must reach 3.2 to start a throw. From the 48 px cap a
     * throw lasts 36 ticks, since 48 × 0.87^35 ≈ 0.37 is still above the stop speed and 48 ×
     * 0.87^36 ≈ 0.32 is not.
     */
    private static final double INERTIA_DECAY = 0.87;
    private static final double INERTIA_STOP_SPEED = 0.35;
    private static final double INERTIA_TRIGGER_SPEED = 3.2;
    /**
     * Pointer travel of less than 5 px from the press point still counts as a click, so a slightly
     * shaky click neither pans nor drags anything.
     */
    private static final double CLICK_SLOP_PX = 5;
    /**
     * When a ghost opens from flat 2D mode, the squash used for the ghost view is capped at 0.42;
     * from 2.5D the cap is 0.56 (see openGhost).
     */
    private static final double GHOST_PEEK_SQUASH = 0.42;
    /**
     * Zoom floor and ceiling handed to computeGhostCamera whenever a ghost is framed or reframed.
     */
    private static final double GHOST_MIN_READABILITY_ZOOM = 0.54;
    private static final double GHOST_MAX_ZOOM = 1.25;
    /**
     * Camera height change per wheel notch while climbing a ghost; one notch away from the user
     * raises the climb target by 1.65.
     */
    private static final double GHOST_WHEEL_STEP_Z = 1.65;
    /**
     * Ghost background visibility starts at 30% and moves in 10% steps from the bracket keys; 0%
     * is reported as the solo ghost view.
     */
    private static final double DEFAULT_GHOST_BG_VISIBILITY = 0.30;
    private static final double GHOST_BG_VISIBILITY_STEP = 0.10;

    /**
     * The projection holds camera position, zoom, camera height and iso tilt. Every world-space
     * layer receives it in paintComponent, and the hit tests and camera moves below go through it
     * as well.
     */
    private final GridProjection projection = new GridProjection();
    private final GridStyle style = new GridStyle();
    /**
     * Layer objects keep their own interactive state between paints, such as lens scroll and
     * blueprint pan. The panel resets that state through clearInteractiveState, resetScroll,
     * resetView or clear when the matching level closes or opens.
     */
    private final TerritoryLayer territoryLayer = new TerritoryLayer();
    private final FileTileLayer fileTileLayer = new FileTileLayer();
    private final FolderTileLayer folderTileLayer = new FolderTileLayer();
    private final ExternalDepsLayer externalDepsLayer = new ExternalDepsLayer();
    private final LayoutEdgeLayer layoutEdgeLayer = new LayoutEdgeLayer();
    private final GhostTreeLayer ghostTreeLayer = new GhostTreeLayer();
    private final FileBlueprintLayer fileBlueprintLayer = new FileBlueprintLayer();
    private final MethodLensLayer methodLensLayer = new MethodLensLayer();
    private final ImageLensLayer imageLensLayer = new ImageLensLayer();
    private final HoverCardLayer hoverCardLayer = new HoverCardLayer();

    // Divergence pulse and flow trace state
    private final LiveActivityTracker activityTracker = new LiveActivityTracker();
    /**
     * A null trace turns the flow overlays off. flowVisibleMaxHop and hoveredFlowStep are reset
     * whenever the trace is set or cleared, and the hop value is passed unchanged to the trace and
     * the flow-aware layers.
     */
    private FlowTrace activeFlowTrace = null;
    private int flowVisibleMaxHop = -1;
    private FlowTrace.FlowStep hoveredFlowStep = null;
    private final FlowOverlayLayer flowOverlayLayer = new FlowOverlayLayer();

    /**
     * Receives an absolute file path and a 1-based line. When no listener is set,
     * triggerSourceJump only shows a toast naming the target.
     */
    private BiConsumer<Path, Integer> sourceJumpListener = null;

    // Absolute project root used to resolve relative paths for file manager actions
    private Path projectRootPath = null;

    /**
     * Mode listeners get the new 2.5D flag only when it actually changes. Status listeners take no
     * argument and are run after camera, overlay and selection changes.
     */
    private final List<Consumer<Boolean>> modeListeners = new ArrayList<>();
    private final List<Runnable> statusListeners = new ArrayList<>();

    /**
     * Never null, because setSceneLayout maps null to SceneLayout.EMPTY. pendingInitialFit defers
     * the first fit until the panel has a size and the layout has territories; componentResized or
     * setSceneLayout then completes it.
     */
    private SceneLayout layout = SceneLayout.EMPTY;
    private boolean pendingInitialFit = true;

    /**
     * mode25D is the requested mode. The projection's iso factor, 1.0 for 2.5D and 0.0 for flat,
     * eases from modeAnimStartIso to modeAnimTargetIso while modeAnimating is set.
     */
    private boolean mode25D = true;
    private boolean modeAnimating;
    private double modeAnimStartIso = 1.0;
    private double modeAnimTargetIso = 1.0;
    private long modeAnimStartNs;

    /**
     * Camera flight endpoints captured by flyCameraTo. onAnimationTick eases position linearly and
     * zoom in log space between them.
     */
    private boolean cameraFlying;
    private double flyStartCamX;
    private double flyStartCamY;
    private double flyStartZoom;
    private double flyTargetCamX;
    private double flyTargetCamY;
    private double flyTargetZoom;
    private long flyStartNs;

    /**
     * Grid pan state. dragAnchorWorld is the world point under the cursor at press time and is
     * kept under the cursor while dragging. dragVel is a smoothed velocity that is reused as the
     * inertia throw, and dragMoved flips once travel passes CLICK_SLOP_PX.
     */
    private boolean dragging;
    private boolean dragMoved;
    private double pressMouseX;
    private double pressMouseY;
    private final Point2D.Double dragAnchorWorld = new Point2D.Double();
    private double lastMouseX;
    private double lastMouseY;
    private double dragVelX;
    private double dragVelY;
    private long lastDragEventNs;
    private boolean inertiaActive;

    /**
     * Last pointer position and the world grid cell under it. refreshHoverObjects replays the
     * stored position after the scene changes, and paintHoveredGridCell outlines the stored cell.
     */
    private boolean pointerInside;
    private int hoverMouseX;
    private int hoverMouseY;
    private int hoverGridX;
    private int hoverGridY;
    // Hovered bedrock dependency
    private ExternalDependency hoveredExternalDep = null;

    /**
     * Hover targets on the base grid. focusedTerritoryId is null when nothing is focused and the
     * empty string when the root territory was clicked (see handleClickAt).
     */
    private FileTile hoveredFile;
    private FolderTile hoveredFolder;
    private Territory hoveredTerritory;
    private String focusedTerritoryId;

    /**
     * Never null, because setDependencyGraph maps null to EMPTY. pinnedExternalDepId keeps one
     * dependency isolated until it is unpinned. pressedOnDepControl carries a press on the bedrock
     * pill or a stone through to the matching release.
     */
    private DependencyGraph dependencyGraph = DependencyGraph.EMPTY;
    private boolean showJdkCoreDeps = false;
    private String pinnedExternalDepId;
    private boolean depToggleHovered;
    private boolean pressedOnDepControl;

    /**
     * activeGhost stays set while the close animation runs, with ghostClosing true. isGhostActive
     * excludes that phase and isGhostRendered includes it. ghostOpenProgress runs from 0 to 1 and
     * is passed to the ghost layer when painting.
     */
    private GhostPyramid activeGhost;
    private boolean ghostClosing;
    private boolean ghostAnimating;
    private double ghostOpenProgress = 0.0;
    private long ghostAnimStartNs;

    /**
     * Viewport captured once when the first ghost opens and restored when the ghost closes.
     * hasPreGhostSnapshot stays true while one ghost is swapped for another, so the original view
     * is the one restored.
     */
    private boolean hasPreGhostSnapshot;
    private boolean preGhostMode25D = true;
    private double preGhostIsoFactor = 1.0;
    private double preGhostIsoAngle = 45.0;
    private double preGhostIsoSquash = 0.4;
    private double preGhostCamX;
    private double preGhostCamY;
    private double preGhostZoom = 1.0;

    /**
     * Start and target values for one ghost open or close transition. onAnimationTick interpolates
     * each pair with the same eased fraction, and zoom in log space.
     */
    private double ghostStartIso;
    private double ghostTargetIso;
    private double ghostStartAngle;
    private double ghostTargetAngle;
    private double ghostStartSquash;
    private double ghostTargetSquash;
    private double ghostStartCamX;
    private double ghostTargetCamX;
    private double ghostStartCamY;
    private double ghostTargetCamY;
    private double ghostStartCamZ;
    private double ghostTargetCamZ;
    private double ghostStartZoom;
    private double ghostTargetZoom;
    private double ghostStartOpenProgress;
    private double ghostTargetOpenProgress;

    /**
     * ghostMaxCamZ is the highest camera height computeGhostCamera allows for the current pyramid
     * and viewport. The climb target is clamped into 0..ghostMaxCamZ, and the camera eases toward
     * it while ghostClimbing is set.
     */
    private double ghostMaxCamZ;
    private double ghostClimbTargetZ;
    private double ghostBgVisibility = DEFAULT_GHOST_BG_VISIBILITY;
    private boolean ghostClimbing;
    private boolean draggingAltitudeRail;
    private boolean draggingDimRail;
    /**
     * pressedOnGhostControl marks a press on a ghost toggle or the ghost-off button, so the
     * release decides the action. pinnedGhostItemId keeps one non-file ghost item selected across
     * hovers.
     */
    private boolean pressedOnGhostControl;
    private String hoveredGhostToggleId;
    private GhostItem hoveredGhostItem;
    private String pinnedGhostItemId;
    private boolean ghostOffHovered;
    private boolean railHovered;
    private boolean dimRailHovered;

    /**
     * File-view background visibility starts at 16%. The same value dims the scene behind the
     * blueprint, the method lens and the image lens.
     */
    private static final double DEFAULT_FILE_BG_VISIBILITY = 0.16;

    private FileAnatomy activeFileAnatomy;
    private MemberNode activeLensMember;
    private double fileViewBgVisibility = DEFAULT_FILE_BG_VISIBILITY;

    /**
     * Both flags are handed to the blueprint layer on every paint, and sourceHillsEnabled also
     * goes to the method lens.
     */
    private boolean sourceHillsEnabled = true;

    // Depth map polarity toggle (lighter vs darker for deeper nesting)
    private boolean sourceHillsLighterDeeper = true;

    /**
     * These hover flags and the lens hover flags below are cleared together by
     * clearLevel2And3HoverState. The drag flags are reset separately wherever a level opens or
     * closes.
     */
    private MemberNode hoveredBlueprintMember;
    private LineageNode hoveredBlueprintLineage;
    private boolean blueprintBackHovered;
    private boolean blueprintOffHovered;
    private boolean blueprintDimHovered;
    private boolean draggingBlueprintPan;
    private boolean draggingBlueprintDimRail;

    private boolean lensShadingHovered;
    private boolean lensBackHovered;
    private boolean lensOffHovered;
    private boolean lensDimHovered;
    private boolean draggingLensMinimap;
    private boolean draggingLensDimRail;

    /**
     * One daemon thread decodes images in order. imageLoadSeq is bumped on every load, close or
     * clear, and a decode result is applied only if the counter still equals the value captured
     * when its load began.
     */
    private final ExecutorService imageLoadExecutor;
    private final AtomicLong imageLoadSeq = new AtomicLong();

    private boolean draggingImagePan;
    private boolean draggingImageDimRail;
    private boolean imageDimHovered;

    /**
     * A toastUntilNs of 0 means no toast. lastEmberRepaintNs is the time of the last repaint
     * granted to slow activity effects.
     */
    private String toastText;
    private long toastUntilNs;
    private long lastEmberRepaintNs;

    /**
     * Scratch objects reused on every paint and hit test instead of being allocated each time.
     * worldBounds holds minX, maxX, minY, maxY as filled by visibleWorldBounds and read in
     * paintGrid. The points and shapes are shared, so no caller may keep them across calls.
     */
    private final double[] worldBounds = new double[4];
    private final Point2D.Double tmpP1 = new Point2D.Double();
    private final Point2D.Double tmpP2 = new Point2D.Double();
    private final Line2D.Double tmpLine = new Line2D.Double();
    private final Path2D.Double tmpQuad = new Path2D.Double();

    private final BasicStroke strokeMinor = new BasicStroke(1f);
    private final BasicStroke strokeMajor = new BasicStroke(1.1f);
    private final BasicStroke strokeSuper = new BasicStroke(1.25f);
    private final BasicStroke strokeAxis = new BasicStroke(1.35f);
    private final BasicStroke strokeHover = new BasicStroke(1.25f);
    private final Font toastFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);

    /**
     * Runs onAnimationTick every 16 ms while started. ensureTimerRunning starts it, and the tick
     * stops it once nothing needs animating.
     */
    private final Timer frameTimer;

    public GridFieldPanel() {
        // The decoder thread is a daemon, so a pending decode never keeps the JVM alive after the
        // windows close.
        this.imageLoadExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "agora-image-loader");
            t.setDaemon(true);
            return t;
        });

        setBackground(GridStyle.FIELD_BACKGROUND);
        setOpaque(true);
        setDoubleBuffered(true);
        setFocusable(true);
        // Disabling focus traversal keys stops Swing from consuming Tab to move focus, so Tab can
        // reach the toggleMode binding.
        setFocusTraversalKeysEnabled(false);
        // Starts fully tilted, to match mode25D starting as true.
        projection.setIsoFactor(1.0);

        // 16 ms gives about 60 ticks per second. Coalescing drops queued ticks when the event
        // thread falls behind, and transitions use elapsed nanoseconds, so a dropped tick does not
        // slow them.
        frameTimer = new Timer(16, e -> onAnimationTick());
        frameTimer.setCoalesce(true);

        installMouseInteraction();
        installKeyBindings();

        // A resize while a fit is pending completes it without animation, provided the layout
        // already has territories. Other resizes keep a settled ghost framed for the new viewport.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (pendingInitialFit && getWidth() > 0 && getHeight() > 0
                        && !layout.getTerritories().isEmpty()) {
                    pendingInitialFit = false;
                    fitScene(false);
                } else if (isGhostActive() && !ghostAnimating && getWidth() > 0 && getHeight() > 0) {
                    reframeActiveGhostImmediate();
                }
            }
        });
    }

    public GridProjection getProjection() {
        return projection;
    }

    public GridStyle getStyle() {
        return style;
    }

    public SceneLayout getSceneLayout() {
        return layout;
    }

    public DependencyGraph getDependencyGraph() {
        return dependencyGraph;
    }

    /**
     * Hover is cleared because the hovered dependency belongs to the old graph. The pin survives
     * only if the new graph still has its id.
     */
    public void setDependencyGraph(DependencyGraph graph) {
        this.dependencyGraph = graph != null ? graph : DependencyGraph.EMPTY;
        this.hoveredExternalDep = null;
        if (pinnedExternalDepId != null && dependencyGraph.findById(pinnedExternalDepId) == null) {
            pinnedExternalDepId = null;
        }
        repaint();
    }

    public boolean isShowJdkCoreDeps() {
        return showJdkCoreDeps;
    }

    /**
     * Returns early when nothing changes. Hiding JDK core dependencies also drops the pin when it
     * names a core dependency, and the hover is always reset.
     */
    public void setShowJdkCoreDeps(boolean value) {
        if (showJdkCoreDeps == value) {
            return;
        }
        showJdkCoreDeps = value;
        if (!showJdkCoreDeps && pinnedExternalDepId != null) {
            ExternalDependency pinned = dependencyGraph.findById(pinnedExternalDepId);
            if (pinned != null && pinned.isJdkCore()) {
                pinnedExternalDepId = null;
            }
        }
        hoveredExternalDep = null;
        repaint();
    }

    public boolean is25D() {
        return mode25D;
    }

    /**
     * During the close animation activeGhost is still set but ghostClosing is true, so input
     * treats the ghost as gone while painting continues.
     */
    public boolean isGhostActive() {
        return activeGhost != null && !ghostClosing;
    }

    /**
     * Painted while open progress is above 0.005 or any ghost transition runs, which covers the
     * final closing frames.
     */
    private boolean isGhostRendered() {
        return activeGhost != null && (ghostOpenProgress > 0.005 || ghostAnimating);
    }

    public GhostPyramid getActiveGhost() {
        return isGhostActive() ? activeGhost : null;
    }

    /**
     * A climb range of 0.05 or less counts as no room to climb; the wheel and the page keys use
     * the same threshold.
     */
    public boolean isGhostClimbable() {
        return isGhostActive() && ghostMaxCamZ > 0.05;
    }

    /**
     * True when the ghost was entered from flat 2D, so closing it returns to flat mode.
     */
    public boolean isGhostPeekFrom2D() {
        return isGhostActive() && hasPreGhostSnapshot && !preGhostMode25D;
    }

    public int getGhostMinVisibleLevel() {
        return ghostTreeLayer.getLastMinVisibleLevel();
    }

    public int getGhostMaxVisibleLevel() {
        return ghostTreeLayer.getLastMaxVisibleLevel();
    }

    public double getGhostBgVisibility() {
        return ghostBgVisibility;
    }

    /**
     * Clamps to 0..1 and rounds to hundredths, so repeated ±0.10 steps do not drift. For example,
     * 0.3 + 0.1 gives 0.4000000000000001 and is stored as 0.4, and 1.2 is stored as 1.0.
     */
    public void setGhostBgVisibility(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        ghostBgVisibility = Math.round(clamped * 100.0) / 100.0;
        repaint();
    }

    public void adjustGhostBgVisibility(double delta) {
        setGhostBgVisibility(ghostBgVisibility + delta);
    }

    /**
     * Both file views share activeFileAnatomy. A null lens member means the blueprint, and any
     * lens member means the method lens.
     */
    public boolean isFileBlueprintActive() {
        return activeFileAnatomy != null && activeLensMember == null;
    }

    public boolean isMethodLensActive() {
        return activeFileAnatomy != null && activeLensMember != null;
    }

    public FileAnatomy getActiveFileAnatomy() {
        return activeFileAnatomy;
    }

    public MemberNode getActiveLensMember() {
        return activeLensMember;
    }

    public boolean isSourceHillsEnabled() {
        return sourceHillsEnabled;
    }

    public boolean isSourceHillsLighterDeeper() {
        return sourceHillsLighterDeeper;
    }

    public void setSourceJumpListener(BiConsumer<Path, Integer> listener) {
        this.sourceJumpListener = listener;
    }

    // Bind absolute workspace root directory
    public void setProjectRootPath(Path root) {
        // Stored absolute and normalized, so resolveProjectPath can resolve relative paths against
        // it. Null makes resolveProjectPath return null, which suppresses folder context menus.
        this.projectRootPath = root != null ? root.toAbsolutePath().normalize() : null;
    }

    // ── Flow Trace API ──
    public FlowTrace getActiveFlowTrace() {
        return activeFlowTrace;
    }

    /**
     * Replaces the trace and resets the hop limit and the hovered step. With autoFit, open file,
     * image or ghost levels are closed without a camera restore and the whole scene is fitted with
     * animation. Without autoFit, only a repaint is requested.
     */
    public void setActiveFlowTrace(FlowTrace trace, boolean autoFit) {
        this.activeFlowTrace = trace;
        this.flowVisibleMaxHop = -1;
        this.hoveredFlowStep = null;
        if (trace != null && autoFit) {
            if (activeFileAnatomy != null || activeGhost != null) {
                closeAllOverlayLevels(false);
            }
            fitScene(true);
        } else {
            repaint();
        }
        notifyStatusListeners();
    }

    public void clearActiveFlowTrace() {
        // Returns early when no trace is active. Otherwise the trace, hop limit and hovered step
        // are reset before listeners run.
        if (activeFlowTrace == null) return;
        activeFlowTrace = null;
        flowVisibleMaxHop = -1;
        hoveredFlowStep = null;
        notifyStatusListeners();
        repaint();
    }

    public void setFlowVisibleMaxHop(int maxHop) {
        // Repaints only when the hop limit actually changes.
        if (this.flowVisibleMaxHop != maxHop) {
            this.flowVisibleMaxHop = maxHop;
            repaint();
        }
    }

    public void setHoveredFlowStep(FlowTrace.FlowStep step) {
        this.hoveredFlowStep = step;
        repaint();
    }

    public void focusFlowStep(FlowTrace.FlowStep step, boolean openTrace) {
        if (step == null || layout == null) return;
        // Paths are compared with forward slashes, so backslash separators in the step still match
        // layout paths.
        String targetRel = step.fileRelativePath().replace('\\', '/');

        FileTile topM = findFileTileByRelPath(layout.getFileTiles(), targetRel);
        // Ghost file tiles serve only as a fallback for opening the blueprint; the camera flight
        // below needs a tile on the top-level grid.
        FileTile ghostM = (topM != null) ? topM : findFileTileByRelPath(layout.getGhostFileTiles(), targetRel);

        // When openTrace is set but no tile matches, the step falls through to the camera flight.
        if (openTrace && ghostM != null) {
            boolean isMatch = activeFileAnatomy != null && activeFileAnatomy.getRelativePath().replace('\\', '/').equals(targetRel);
            if (!isMatch) {
                openFileBlueprint(ghostM.getNode(), ghostM.getKind());
            } else if (activeFileAnatomy != null) {
                MemberNode targetMember = findFlowTargetMember(activeFileAnatomy, step);
                if (targetMember != null) {
                    openMethodLens(targetMember);
                    // The scroll applies only when the step's line lies inside the member. A
                    // member found by name alone opens unscrolled.
                    if (step.lineNumber() >= targetMember.getStartLine()
                            && step.lineNumber() <= targetMember.getEndLine()) {
                        int relLine = step.lineNumber() - targetMember.getStartLine();
                        methodLensLayer.scrollToRelativeLine(relLine, targetMember.getLineCount());
                    }
                    repaint();
                }
            }
            return;
        }

        if (activeFileAnatomy != null || activeGhost != null || isImageLensActive()) {
            closeAllOverlayLevels(false);
        }
        if (topM != null) {
            // The current zoom is kept within 0.92 to 1.55, so a far-out view zooms in to 0.92 and
            // a close view backs out to 1.55.
            double tZoom = Math.max(0.92, Math.min(1.55, projection.getZoom()));
            flyCameraTo(topM.centerX(), topM.centerY(), tZoom, true);
        } else {
            // The longest folder path that prefixes the target wins, and the empty root path
            // matches every file. For src/a/B.java, the folders '', 'src' and 'src/a' all match,
            // and 'src/a' is chosen.
            FolderTile deepest = null;
            for (FolderTile folder : layout.getFolderTiles()) {
                String fPath = folder.getRelativePath().replace('\\', '/');
                // Appending a slash keeps folder 'src/a' from matching 'src/ab/X.java'.
                boolean match = fPath.isEmpty() || targetRel.startsWith(fPath + "/");
                if (match && (deepest == null || fPath.length() > deepest.getRelativePath().length())) {
                    deepest = folder;
                }
            }
            if (deepest != null) {
                // Folders use a slightly wider zoom band of 0.88 to 1.45.
                double tZoom = Math.max(0.88, Math.min(1.45, projection.getZoom()));
                flyCameraTo(deepest.centerX(), deepest.centerY(), tZoom, true);
            }
        }
    }

    /**
     * Linear scan returning the first tile whose relative path, with backslashes turned into
     * slashes, equals the target. The target must already be slash-normalized.
     */
    private static FileTile findFileTileByRelPath(List<FileTile> tiles, String targetRelPath) {
        if (tiles == null || targetRelPath == null) return null;
        for (FileTile m : tiles) {
            if (m.getNode().getRelativePath().replace('\\', '/').equals(targetRelPath)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Prefers the first behavior member whose line range contains the step's line. Failing that,
     * it strips a parameter list and any qualifier from the step's method name and matches by
     * name, so 'com.x.Foo.bar(int)' becomes 'bar'. Only behavior members are searched, and
     * overloads resolve to the first one listed.
     */
    private static MemberNode findFlowTargetMember(FileAnatomy anatomy, FlowTrace.FlowStep step) {
        if (anatomy == null || step == null) return null;
        int nc = step.lineNumber();
        for (MemberNode m : anatomy.getBehaviorMembers()) {
            if (nc >= m.getStartLine() && nc <= m.getEndLine()) return m;
        }
        String mName = step.methodName();
        int parenIdx = mName.indexOf('(');
        // A '(' at index 0 is left in place, because the check requires a positive index.
        if (parenIdx > 0) mName = mName.substring(0, parenIdx);
        int dotIdx = mName.lastIndexOf('.');
        // A trailing dot leaves the name untouched, since nothing would remain after it.
        if (dotIdx >= 0 && dotIdx + 1 < mName.length()) mName = mName.substring(dotIdx + 1);

        for (MemberNode m : anatomy.getBehaviorMembers()) {
            if (m.getName().equals(mName)) return m;
        }
        return null;
    }

    /**
     * Same clamp and rounding to hundredths as setGhostBgVisibility, applied to the file, lens and
     * image views.
     */
    public void setFileViewBgVisibility(double value) {
        double clamped = Math.max(0.0, Math.min(1.0, value));
        fileViewBgVisibility = Math.round(clamped * 100.0) / 100.0;
        repaint();
    }

    public void adjustFileViewBgVisibility(double delta) {
        setFileViewBgVisibility(fileViewBgVisibility + delta);
    }

    public void toggleSourceHills() {
        sourceHillsEnabled = !sourceHillsEnabled;
        showToast(sourceHillsEnabled ? "Source hills shading: ON" : "Source hills shading: OFF");
        repaint();
    }

    public void toggleSourceHillsPolarity() {
        sourceHillsLighterDeeper = !sourceHillsLighterDeeper;
        showToast(sourceHillsLighterDeeper ? "Depth polarity: Lighter ↑" : "Depth polarity: Darker ↓");
        repaint();
    }

    /**
     * Reparses the open file on demand and rebinds the view. There are three lens states: an exact
     * member, a full-file member whose id starts with 'file:', or none (the blueprint). An exact
     * member is found again by name, behavior members first, or else the whole file is shown. A
     * full-file view returns to the blueprint once the file has structure, and a file without
     * structure always gets the full-file lens.
     */
    public void reparseActiveFileIfOpen() {
        if (activeFileAnatomy == null) return;

        boolean isFullFileMode = activeLensMember != null && activeLensMember.getId().startsWith("file:");
        boolean hasExactLensSelection = (activeLensMember != null && !isFullFileMode);
        String savedLensMemberName = hasExactLensSelection ? activeLensMember.getName() : null;

        FileAnatomy reparsed = reparse(activeFileAnatomy);
        // An unreadable result leaves the current anatomy and view untouched.
        if (!reparsed.isReadable()) return;

        activeFileAnatomy = reparsed;

        if (savedLensMemberName != null) {
            MemberNode nextLens = null;
            for (MemberNode m : reparsed.getBehaviorMembers()) {
                if (m.getName().equals(savedLensMemberName)) {
                    nextLens = m;
                    break;
                }
            }
            if (nextLens == null) {
                for (MemberNode m : reparsed.getDataMembers()) {
                    if (m.getName().equals(savedLensMemberName)) {
                        nextLens = m;
                        break;
                    }
                }
            }
            // Lookup is by name only, so with overloads the first one listed wins.
            activeLensMember = (nextLens != null) ? nextLens : reparsed.asFullFileMember();
        } else if (isFullFileMode && reparsed.hasStructuredMembers()) {
            // A full-file view of a file that now has structure drops back to the blueprint.
            activeLensMember = null;
            methodLensLayer.clearInteractiveState();
        } else if (!reparsed.hasStructuredMembers()) {
            activeLensMember = reparsed.asFullFileMember();
            methodLensLayer.resetScroll();
        }

        // Hover fields may point at members of the old anatomy, so they are cleared before the
        // next paint.
        clearLevel2And3HoverState();
        // The toast reports which language and parser engine handled the file.
        showToast(reparsed.getLanguageName() + " · " + reparsed.getParserEngine());
        notifyStatusListeners();
        repaint();
    }

    /** Re-parses an open anatomy the way it was opened: an IMAGE-kind one is the SVG text view. */
    private static FileAnatomy reparse(FileAnatomy anatomy) {
        return anatomy.getFileKind() == FileKind.IMAGE
                ? FileAnatomyParser.parseAsPlainText(anatomy.getPath(), anatomy.getRelativePath(), FileKind.IMAGE)
                : FileAnatomyParser.parse(anatomy.getPath(), anatomy.getRelativePath(), anatomy.getFileKind());
    }

    public void refreshVisualConfig() {
        // Only the blueprint font scale is re-read from the shared config.
        fileBlueprintLayer.setFontScale(AgoraConfig.getInstance().getLevel2FontScale());
        repaint();
    }

    // ── Image Lens public API ──

    public boolean isImageLensActive() {
        return imageLensLayer.isActive();
    }

    public String getImageLensTelemetry() {
        return imageLensLayer.buildTelemetrySummary();
    }

    public double getImageLensZoomPct() {
        // Layer zoom as a percentage: a zoom of 1.5 reports 150.
        return imageLensLayer.getZoom() * 100.0;
    }

    public void shutdownBackgroundTasks() {
        // Bumping the sequence makes any decode still in flight discard its result, and
        // shutdownNow interrupts the worker. Call this only when the panel is being discarded: a
        // shut-down executor rejects new tasks, so a later image open would throw
        // RejectedExecutionException from execute.
        imageLoadSeq.incrementAndGet();
        imageLoadExecutor.shutdownNow();
    }

    public void openImageLens(ProjectNode node) {
        // Directories are ignored; the node's absolute path, name and relative path are forwarded.
        if (node == null || node.isDirectory()) return;
        openImageLens(node.getPath(), node.getName(), node.getRelativePath());
    }

    /**
     * Opens an image in the lens, replacing any open file view but leaving a ghost beneath it; a
     * missing file only shows a toast. Otherwise all drags stop and decoding runs on the worker.
     * The decoded image, an unsupported-format note or an error reaches the layer on the event
     * thread. The same path reloads an image that changed on disk.
     */
    private void openImageLens(Path absolutePath, String fileName, String relativePath) {
        if (absolutePath == null || !Files.isRegularFile(absolutePath)) {
            showToast((fileName != null ? fileName : "Image") + " — File not found on disk");
            return;
        }

        // Reset all overlapping interaction states
        inertiaActive = false;
        // Every drag mode stops, so a drag begun in another level cannot continue against the
        // image.
        cameraFlying = false;
        dragging = false;
        draggingBlueprintPan = false;
        draggingBlueprintDimRail = false;
        draggingLensMinimap = false;
        draggingLensDimRail = false;
        draggingImagePan = false;
        draggingImageDimRail = false;
        activeLensMember = null;
        activeFileAnatomy = null;
        fileBlueprintLayer.clearInteractiveState();
        methodLensLayer.clearInteractiveState();
        clearLevel2And3HoverState();

        // A failed size read leaves 0 and the open continues.
        long fileSizeBytes = 0L;
        try {
            fileSizeBytes = Files.size(absolutePath);
        } catch (IOException ignored) {}

        imageLensLayer.beginLoad(absolutePath, fileName, relativePath, fileSizeBytes);
        // The id captured here ties this load to its results; any later load, close or clear bumps
        // the counter and orphans them.
        long loadSeqId = imageLoadSeq.incrementAndGet();

        // SVG files are XML vector graphics — JDK ImageIO cannot rasterize them.
        if (imageLensLayer.isSvg()) {
            // SVG skips the worker entirely and is marked unsupported at once; the lens can show
            // its source instead through openActiveSvgAsText.
            imageLensLayer.completeUnsupported("SVG vector graphics are not rasterized by JDK ImageIO — inspect XML or open externally");
            refreshHoverObjects();
            notifyStatusListeners();
            repaint();
            return;
        }

        // Repaints right away, before the decode finishes, so the lens appears with what beginLoad
        // set up.
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();

        imageLoadExecutor.execute(() -> {
            // Checked before decoding, so a superseded load does not spend time reading the file.
            if (imageLoadSeq.get() != loadSeqId) return;
            try {
                // ImageIO.read returns null when no installed reader understands the format, and
                // that case is reported as unsupported rather than as an error.
                final BufferedImage decoded = ImageIO.read(absolutePath.toFile());
                SwingUtilities.invokeLater(() -> {
                    // Checked again on the event thread, because a newer load or a close may have
                    // happened while decoding.
                    if (imageLoadSeq.get() != loadSeqId) return;
                    if (decoded != null) {
                        imageLensLayer.completeLoaded(decoded);
                    } else {
                        imageLensLayer.completeUnsupported("Format is not natively decoded by JDK ImageIO — open in your OS viewer");
                    }
                    refreshHoverObjects();
                    notifyStatusListeners();
                    repaint();
                });
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // Falls back to the exception's class name when the message is null or blank.
                // OutOfMemoryError is caught too, so an oversized image ends as a message in the
                // lens.
                final String errorMsg = e.getMessage() != null && !e.getMessage().isBlank()
                        ? e.getMessage() : e.getClass().getSimpleName();
                SwingUtilities.invokeLater(() -> {
                    if (imageLoadSeq.get() != loadSeqId) return;
                    imageLensLayer.completeError("Could not decode image: " + errorMsg);
                    refreshHoverObjects();
                    notifyStatusListeners();
                    repaint();
                });
            }
        });
    }

    public void closeImageLens() {
        // No-op when the lens is closed. Bumping the sequence discards any decode still running
        // for it.
        if (!imageLensLayer.isActive()) return;
        imageLoadSeq.incrementAndGet();
        imageLensLayer.clear();
        draggingImagePan = false;
        draggingImageDimRail = false;
        imageDimHovered = false;
        setCursor(Cursor.getDefaultCursor());
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    /** Swap the image preview for a plain-text view of the active SVG source. */
    private void openActiveSvgAsText() {
        // Only an active SVG lens can switch. An unreadable parse leaves the image lens open and
        // shows a toast.
        if (!imageLensLayer.isActive() || !imageLensLayer.isSvg()) return;

        FileAnatomy anatomy = FileAnatomyParser.parseAsPlainText(
                imageLensLayer.getFilePath(),
                imageLensLayer.getRelativePath(),
                FileKind.IMAGE
        );

        if (!anatomy.isReadable()) {
            showToast(anatomy.getName() + " — " + anatomy.getUnreadableReason());
            return;
        }

        // The image lens is closed and any pending load is orphaned before the anatomy takes over.
        imageLoadSeq.incrementAndGet();
        imageLensLayer.clear();
        draggingImagePan = false;
        draggingImageDimRail = false;
        imageDimHovered = false;
        clearLevel2And3HoverState();

        activeFileAnatomy = anatomy;
        // Using the full-file member shows the SVG text directly in the method lens. The IMAGE
        // kind makes later reparses keep the plain-text parser.
        activeLensMember = anatomy.asFullFileMember();
        methodLensLayer.resetScroll();
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    public void openFileBlueprint(ProjectNode node, FileKind kind) {
        // Opens the blueprint for a file, or the image lens for IMAGE kinds. An open ghost stays
        // beneath it, while an open image lens is closed before parsing, so an unreadable file
        // ends with only a toast over the remaining view. Files without structured members skip
        // the blueprint and open straight into a full-file method lens.
        if (node == null || node.isDirectory()) return;

        // Image files go to the Image Lens instead of the source blueprint.
        if (kind == FileKind.IMAGE) {
            openImageLens(node);
            return;
        }

        // A source file just opened — any active image lens yields space.
        if (imageLensLayer.isActive()) {
            imageLoadSeq.incrementAndGet();
            imageLensLayer.clear();
            draggingImagePan = false;
            draggingImageDimRail = false;
            imageDimHovered = false;
        }

        // Parsing runs synchronously on the event thread.
        FileAnatomy anatomy = FileAnatomyParser.parse(node.getPath(), node.getRelativePath(), kind);
        if (!anatomy.isReadable()) {
            showToast(node.getName() + " — " + anatomy.getUnreadableReason());
            return;
        }

        inertiaActive = false;
        cameraFlying = false;
        dragging = false;
        draggingBlueprintPan = false;
        draggingBlueprintDimRail = false;
        draggingLensMinimap = false;
        draggingLensDimRail = false;
        clearLevel2And3HoverState();

        activeFileAnatomy = anatomy;
        // Member activity belongs to the previous file's member ids, so it is dropped.
        activityTracker.clearMemberEvents();
        // Blueprint pan and zoom and lens scroll start fresh for each file.
        fileBlueprintLayer.resetView();
        methodLensLayer.resetScroll();

        if (!anatomy.hasStructuredMembers()) {
            activeLensMember = anatomy.asFullFileMember();
        } else {
            activeLensMember = null;
        }

        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    public void openMethodLens(MemberNode member) {
        if (activeFileAnatomy == null || member == null) return;
        clearLevel2And3HoverState();
        draggingBlueprintPan = false;
        draggingBlueprintDimRail = false;
        // The reset comes first because the short-data case below scrolls afterwards.
        methodLensLayer.resetScroll();

        MemberNode resolved = member;
        if (member.isData() && member.getLineCount() < 4) {
            resolved = activeFileAnatomy.asFullFileMember();
            methodLensLayer.scrollToRelativeLine(member.getStartLine() - 1, resolved.getLineCount());
        }

        activeLensMember = resolved;
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    public void closeMethodLens() {
        // Steps back one level: to the blueprint when the file has structure, otherwise out of the
        // file view entirely, since such a file opened straight into the lens.
        if (activeLensMember == null) return;
        clearLevel2And3HoverState();
        draggingLensMinimap = false;
        draggingLensDimRail = false;
        methodLensLayer.clearInteractiveState();

        if (activeFileAnatomy != null && activeFileAnatomy.hasStructuredMembers()) {
            activeLensMember = null;
        } else {
            activeLensMember = null;
            activeFileAnatomy = null;
            fileBlueprintLayer.clearInteractiveState();
        }

        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    public void closeFileBlueprint() {
        // Closes both file levels at once and drops the file's member activity.
        if (activeFileAnatomy == null) return;
        clearLevel2And3HoverState();
        draggingBlueprintPan = false;
        draggingBlueprintDimRail = false;
        draggingLensMinimap = false;
        draggingLensDimRail = false;
        activeLensMember = null;
        activeFileAnatomy = null;
        activityTracker.clearMemberEvents();
        fileBlueprintLayer.clearInteractiveState();
        methodLensLayer.clearInteractiveState();
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    public void closeAllOverlayLevels(boolean cameraFlyBack) {
        // Closes the image, lens and blueprint levels, then the ghost. With cameraFlyBack the
        // ghost animates back to the saved viewport; otherwise the viewport is restored at once.
        // closeGhost does its own hover refresh, notification and repaint, so they run here only
        // when no ghost was open but a file or image level was.
        boolean structuredOpen = activeFileAnatomy != null || imageLensLayer.isActive();
        activeLensMember = null;
        activeFileAnatomy = null;
        imageLoadSeq.incrementAndGet();
        imageLensLayer.clear();
        draggingImagePan = false;
        draggingImageDimRail = false;
        imageDimHovered = false;
        activityTracker.clearMemberEvents();
        clearLevel2And3HoverState();
        draggingBlueprintPan = false;
        draggingBlueprintDimRail = false;
        draggingLensMinimap = false;
        draggingLensDimRail = false;
        fileBlueprintLayer.clearInteractiveState();
        methodLensLayer.clearInteractiveState();

        if (activeGhost != null) {
            closeGhost(cameraFlyBack);
        } else if (structuredOpen) {
            refreshHoverObjects();
            notifyStatusListeners();
            repaint();
        }
    }

    private void clearLevel2And3HoverState() {
        // Resets the hover flags of the blueprint (level 2) and the method lens. Drag flags and
        // layer state are reset by the callers.
        hoveredBlueprintMember = null;
        hoveredBlueprintLineage = null;
        blueprintBackHovered = false;
        blueprintOffHovered = false;
        blueprintDimHovered = false;
        lensShadingHovered = false;
        lensBackHovered = false;
        lensOffHovered = false;
        lensDimHovered = false;
    }

    private void triggerSourceJump(Path filePath, int lineNumber) {
        // Lines below 1 are ignored. For the toast, a path with no file name component, such as a
        // root, is shown in full.
        if (filePath == null || lineNumber < 1) return;
        if (sourceJumpListener != null) {
            sourceJumpListener.accept(filePath, lineNumber);
        } else {
            showToast("IDE Sync → " + (filePath.getFileName() != null ? filePath.getFileName().toString() : filePath.toString()) + " : " + lineNumber);
        }
    }

    private static boolean isJumpModifierDown(MouseEvent e) {
        // Control or Meta (Command on macOS) turns a click into a jump to source.
        return e != null && (e.isControlDown() || e.isMetaDown());
    }

    public String getFocusedTerritoryId() {
        return focusedTerritoryId;
    }

    public void addModeChangeListener(Consumer<Boolean> listener) {
        modeListeners.add(listener);
    }

    public void addStatusChangeListener(Runnable listener) {
        statusListeners.add(listener);
    }

    public void setSceneLayout(SceneLayout newLayout, boolean fitScene, boolean liveUpdate) {
        // A layout change without a snapshot, so there is no root path update and no live
        // activity.
        setSceneLayout(newLayout, null, fitScene, liveUpdate);
    }

    public void setSceneLayout(SceneLayout newLayout, ProjectSnapshot snapshot, boolean fitScene, boolean liveUpdate) {
        // Installs a new layout. A snapshot with a root path replaces projectRootPath as given.
        // With fitScene, file and image levels close and any ghost closes without animation.
        // Otherwise an open ghost is rebuilt from the new layout for the same root territory, or
        // closed if its territory vanished or is now empty. Live snapshots record activity and
        // refresh the open file, and a fit requested while the panel has no size is deferred.
        SceneLayout previousLayout = layout;
        if (snapshot != null && snapshot.getRootPath() != null) {
            this.projectRootPath = snapshot.getRootPath();
        }
        layout = newLayout != null ? newLayout : SceneLayout.EMPTY;
        // Activity is wiped only when a non-live change leaves an empty layout; live updates keep
        // their running effects.
        if (layout == SceneLayout.EMPTY && !liveUpdate) {
            activityTracker.clear();
        }
        // A focus on a territory that no longer exists is dropped.
        if (focusedTerritoryId != null && layout.findTerritoryById(focusedTerritoryId) == null) {
            focusedTerritoryId = null;
        }
        if (fitScene) {
            activeLensMember = null;
            activeFileAnatomy = null;
            imageLoadSeq.incrementAndGet();
            imageLensLayer.clear();
            draggingImagePan = false;
            draggingImageDimRail = false;
            imageDimHovered = false;
            activityTracker.clearMemberEvents();
            clearLevel2And3HoverState();
            fileBlueprintLayer.clearInteractiveState();
            methodLensLayer.clearInteractiveState();
        }
        if (activeGhost != null) {
            String ghostId = activeGhost.getRootTerritoryId();
            // With fitScene, gt stays null, so the ghost always closes.
            Territory gt = !fitScene ? layout.findGhostTerritoryById(ghostId) : null;
            if (gt != null) {
                GhostPyramid rebuilt = GhostPyramidBuilder.build(layout, gt, ghostBaseZFor(gt));
                if (rebuilt != null && !rebuilt.isEmpty()) {
                    activeGhost = rebuilt;
                    // The pinned item survives the rebuild only if its id is still present.
                    if (pinnedGhostItemId != null && activeGhost.findItemById(pinnedGhostItemId) == null) {
                        pinnedGhostItemId = null;
                    }
                    // While an open or close animation drives the camera, reframing is skipped.
                    if (!ghostAnimating && getWidth() > 0 && getHeight() > 0) {
                        reframeActiveGhostImmediate();
                    }
                } else {
                    closeGhost(false);
                }
            } else {
                closeGhost(false);
            }
        }
        // Record live snapshot changes and refresh the open file
        if (liveUpdate && snapshot != null && snapshot.hasChanges()) {
            // One timestamp is shared by snapshot activity and member diffing, so their effects
            // start together.
            long nowNs = System.nanoTime();
            activityTracker.recordSnapshotChanges(snapshot, previousLayout, layout, nowNs);
            handleLiveUpdateForOpenFile(snapshot, nowNs);
            if (activityTracker.hasActiveAnimations(nowNs)) {
                // Marks the moment, so the slow-effect repaint throttle counts from now.
                lastEmberRepaintNs = nowNs;
                ensureTimerRunning();
            }
        }
        if (fitScene || pendingInitialFit) {
            if (getWidth() > 0 && getHeight() > 0) {
                pendingInitialFit = false;
                // pendingInitialFit is already false here, so the argument equals fitScene. An
                // explicit fit animates, while a pending first fit jumps straight into place.
                fitScene(!pendingInitialFit && fitScene);
            } else {
                // Deferred until the panel has a size; componentResized completes it.
                pendingInitialFit = true;
            }
        }
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    private void handleLiveUpdateForOpenFile(ProjectSnapshot snapshot, long nowNs) {
        // Applies a live snapshot to the open file or image. A removed file closes its view. A
        // modified or re-added one is reloaded: an image by restarting its load, a file by
        // reparsing, recording per-member changes and rebinding the lens. Hover refresh,
        // notification and repaint are left to setSceneLayout, which calls this.
        if (snapshot == null) {
            return;
        }

        // ── Image Lens live-update path ──
        if (isImageLensActive()) {
            // The image lens and an open anatomy never coexist, since each opener clears the
            // other, so this branch returns without touching the anatomy.
            String lensRelNorm = imageLensLayer.getRelativePath().replace('\\', '/');

            if (containsNormalizedPath(snapshot.getRemovedPaths(), lensRelNorm)) {
                closeImageLens();
                return;
            }

            boolean changedImageFile =
                    containsNormalizedPath(snapshot.getModifiedPaths(), lensRelNorm)
                            || containsNormalizedPath(snapshot.getAddedPaths(), lensRelNorm);
            // Both modified and added paths trigger the reload, which reuses the full open path
            // with its stored name and relative path.
            if (changedImageFile && imageLensLayer.getFilePath() != null) {
                // The image changed on disk — reload it in place.
                openImageLens(imageLensLayer.getFilePath(),
                        imageLensLayer.getFileName(),
                        imageLensLayer.getRelativePath());
            }
            return;
        }

        if (activeFileAnatomy == null) {
            return;
        }

        String activeRelNorm = activeFileAnatomy.getRelativePath().replace('\\', '/');

        if (containsNormalizedPath(snapshot.getRemovedPaths(), activeRelNorm)) {
            closeFileBlueprint();
            return;
        }

        boolean changedActiveFile =
                containsNormalizedPath(snapshot.getModifiedPaths(), activeRelNorm)
                        || containsNormalizedPath(snapshot.getAddedPaths(), activeRelNorm);
        if (!changedActiveFile) {
            return;
        }

        FileAnatomy previousAnatomy = activeFileAnatomy;
        FileAnatomy reparsed = reparse(previousAnatomy);
        // An unreadable reparse keeps the previous anatomy on screen and records no activity.
        if (!reparsed.isReadable()) {
            return;
        }

        // The diff must run before activeFileAnatomy is replaced, because it reads line text from
        // both versions.
        diffAndRecordMemberActivity(previousAnatomy, reparsed, nowNs);

        activeFileAnatomy = reparsed;
        if (activeLensMember != null) {
            // A full-file lens rebinds to the new full-file member.
            if (activeLensMember.getId().startsWith("file:")) {
                activeLensMember = reparsed.asFullFileMember();
            } else {
                // Rebinding tries the same id first, then findMatchingMember by name and
                // signature, then by name alone. If all of them fail, the lens falls back to the
                // whole file.
                MemberNode matched = reparsed.findMemberById(activeLensMember.getId());
                if (matched == null) {
                    matched = findMatchingMember(reparsed, activeLensMember);
                }
                activeLensMember = matched != null ? matched : reparsed.asFullFileMember();
            }
        } else if (!reparsed.hasStructuredMembers()) {
            activeLensMember = reparsed.asFullFileMember();
            methodLensLayer.resetScroll();
        }
    }

    private void diffAndRecordMemberActivity(FileAnatomy previous, FileAnatomy next, long nowNs) {
        // Compares old and new member text and records activity for each member of the new
        // version. A member is ADDED when neither its wing|name|signature key nor its wing|name
        // key existed. It is MODIFIED when only the name key existed, meaning a signature change,
        // or when its text differs. Members found only in the old version produce no event. With
        // wing W, run() becoming run(int) records MODIFIED.
        Map<String, String> oldSourceByFullKey = new HashMap<>();
        Map<String, String> oldSourceByNameKey = new HashMap<>();
        indexMemberSources(previous, previous.getDataMembers(), oldSourceByFullKey, oldSourceByNameKey);
        indexMemberSources(previous, previous.getBehaviorMembers(), oldSourceByFullKey, oldSourceByNameKey);

        recordDiffsForMembers(next, next.getDataMembers(), oldSourceByFullKey, oldSourceByNameKey, nowNs);
        recordDiffsForMembers(next, next.getBehaviorMembers(), oldSourceByFullKey, oldSourceByNameKey, nowNs);
    }

    private static void indexMemberSources(
            FileAnatomy anatomy,
            List<MemberNode> members,
            Map<String, String> sourceByFullKey,
            Map<String, String> sourceByNameKey
    ) {
        // Full keys overwrite, so the last duplicate wins. Name keys use putIfAbsent, so the first
        // member with a given wing and name wins. Data members are indexed before behavior
        // members.
        for (MemberNode member : members) {
            String source = extractMemberSource(anatomy, member);
            String compoundKey = member.getWing() + "|" + member.getName() + "|" + member.getSignature();
            String nameKey = member.getWing() + "|" + member.getName();
            sourceByFullKey.put(compoundKey, source);
            sourceByNameKey.putIfAbsent(nameKey, source);
        }
    }

    private void recordDiffsForMembers(
            FileAnatomy next,
            List<MemberNode> nextMembers,
            Map<String, String> oldSourceByFullKey,
            Map<String, String> oldSourceByNameKey,
            long nowNs
    ) {
        for (MemberNode member : nextMembers) {
            String compoundKey = member.getWing() + "|" + member.getName() + "|" + member.getSignature();
            String nameKey = member.getWing() + "|" + member.getName();
            String nextSource = extractMemberSource(next, member);
            String oldSource = oldSourceByFullKey.get(compoundKey);

            // With no exact match, a surviving name means the signature changed; otherwise the
            // member is new.
            if (oldSource == null) {
                if (!oldSourceByNameKey.containsKey(nameKey)) {
                    activityTracker.recordMemberChange(member.getId(), LiveActivityTracker.ChangeKind.ADDED, nowNs);
                } else {
                    activityTracker.recordMemberChange(member.getId(), LiveActivityTracker.ChangeKind.MODIFIED, nowNs);
                }
            } else {
                // Text is compared without line numbers, so a member that only moved up or down is
                // not marked.
                if (!oldSource.equals(nextSource)) {
                    activityTracker.recordMemberChange(member.getId(), LiveActivityTracker.ChangeKind.MODIFIED, nowNs);
                }
            }
        }
    }

    private static String extractMemberSource(FileAnatomy anatomy, MemberNode member) {
        // Joins the member's lines, each followed by a newline, after clamping its range to
        // 1..total line count. A range lying entirely outside the file yields an empty string.
        // Line positions are not part of the result, so members that moved but did not change
        // compare equal.
        StringBuilder sb = new StringBuilder();
        int start = Math.max(1, member.getStartLine());
        int end = Math.min(anatomy.getTotalLineCount(), member.getEndLine());
        for (int line = start; line <= end; line++) {
            sb.append(anatomy.getLine(line)).append('\n');
        }
        return sb.toString();
    }

    private static MemberNode findMatchingMember(FileAnatomy reparsed, MemberNode target) {
        // Searches only the list for the target's kind, data or behavior: first by name and
        // signature, then by name alone. Returns the first hit, or null.
        List<MemberNode> members = target.isData() ? reparsed.getDataMembers() : reparsed.getBehaviorMembers();
        for (MemberNode candidate : members) {
            if (candidate.getName().equals(target.getName())
                    && candidate.getSignature().equals(target.getSignature())) {
                return candidate;
            }
        }
        for (MemberNode candidate : members) {
            if (candidate.getName().equals(target.getName())) {
                return candidate;
            }
        }
        return null;
    }

    private static boolean containsNormalizedPath(Set<String> paths, String normalizedTarget) {
        // Null or empty sets never match. Each candidate is slash-normalized before comparison,
        // while the target must already be normalized.
        if (paths == null || paths.isEmpty() || normalizedTarget == null) {
            return false;
        }
        for (String path : paths) {
            if (path != null && path.replace('\\', '/').equals(normalizedTarget)) {
                return true;
            }
        }
        return false;
    }

    public void openGhost(String territoryId) {
        // Opens the ghost pyramid for a territory with an animated transition. Unknown ids return
        // silently, and an empty pyramid only shows a toast. The pre-ghost viewport is saved only
        // if no snapshot exists, so swapping ghosts keeps the original. Angle and squash targets
        // depend on the mode the user came from, the camera target comes from computeGhostCamera,
        // and all hover state is reset.
        if (territoryId == null) {
            return;
        }
        Territory territory = layout.findGhostTerritoryById(territoryId);
        if (territory == null) {
            return;
        }
        GhostPyramid pyramid = GhostPyramidBuilder.build(layout, territory, ghostBaseZFor(territory));
        if (pyramid == null || pyramid.isEmpty()) {
            showToast(territory.getName() + " is empty");
            return;
        }

        inertiaActive = false;
        cameraFlying = false;
        // A running mode animation or flight is cancelled, so the ghost transition alone drives
        // the projection.
        modeAnimating = false;
        ghostClimbing = false;
        draggingAltitudeRail = false;
        draggingDimRail = false;

        if (!hasPreGhostSnapshot) {
            preGhostMode25D = mode25D;
            // The snapshot stores the iso factor as exactly 1.0 or 0.0 from the mode flag, not an
            // in-between value left by the cancelled mode animation.
            preGhostIsoFactor = mode25D ? 1.0 : 0.0;
            preGhostIsoAngle = projection.getIsoAngleDeg();
            preGhostIsoSquash = projection.getIsoSquash();
            preGhostCamX = projection.getCamX();
            preGhostCamY = projection.getCamY();
            preGhostZoom = projection.getZoom();
            hasPreGhostSnapshot = true;
        }

        double targetAngle;
        double targetSquash;
        // From flat 2D the saved angle is reused if it is at least 15°, else 45° is used, and
        // squash is capped at 0.42. From 2.5D the current angle stays and squash is capped at
        // 0.56. For example, a flat view saved at angle 10° and squash 0.6 opens at 45° and 0.42.
        if (!preGhostMode25D) {
            targetAngle = preGhostIsoAngle >= 15.0 ? preGhostIsoAngle : 45.0;
            targetSquash = Math.min(preGhostIsoSquash, GHOST_PEEK_SQUASH);
        } else {
            targetAngle = projection.getIsoAngleDeg();
            targetSquash = Math.min(projection.getIsoSquash(), 0.56);
        }

        // A minimum 400×300 viewport gives the framing a usable size while the panel is tiny or
        // not yet laid out.
        int vw = Math.max(400, getWidth());
        int vh = Math.max(300, getHeight());
        double[] gc = projection.computeGhostCamera(
                pyramid.getAnchorX(),
                pyramid.getAnchorY(),
                pyramid.getBaseZ(),
                pyramid.getApexSide(),
                pyramid.getTopZ(),
                pyramid.getTopTierSide(),
                pyramid.getMaxTierSide(),
                targetAngle,
                targetSquash,
                vw,
                vh,
                GHOST_MIN_READABILITY_ZOOM,
                GHOST_MAX_ZOOM
        );
        // The result array holds camera x, camera y, zoom and the maximum climb height, in that
        // order.
        double targetCamX = gc[0];
        double targetCamY = gc[1];
        double targetZoom = gc[2];
        double targetMaxCamZ = gc[3];

        activeGhost = pyramid;
        // Clearing ghostClosing also revives a ghost caught in the middle of its close animation.
        ghostClosing = false;
        ghostAnimating = true;
        ghostMaxCamZ = targetMaxCamZ;
        ghostClimbTargetZ = 0.0;
        hoveredGhostToggleId = null;
        hoveredGhostItem = null;
        pinnedGhostItemId = null;
        hoveredFile = null;
        hoveredFolder = null;
        hoveredTerritory = null;
        ghostOffHovered = false;
        railHovered = false;
        dimRailHovered = false;

        ghostStartIso = projection.getIsoFactor();
        // Coming from a flat projection, the angle and squash start at their targets, so the
        // transition only raises the iso factor instead of also sweeping the angle.
        ghostStartAngle = ghostStartIso < 0.01 ? targetAngle : projection.getIsoAngleDeg();
        ghostStartSquash = ghostStartIso < 0.01 ? targetSquash : projection.getIsoSquash();
        ghostStartCamX = projection.getCamX();
        ghostStartCamY = projection.getCamY();
        ghostStartCamZ = projection.getCamZ();
        ghostStartZoom = projection.getZoom();
        // Starting from the current progress lets a reopen during a close continue from where it
        // is.
        ghostStartOpenProgress = ghostOpenProgress;

        ghostTargetIso = 1.0;
        ghostTargetAngle = targetAngle;
        ghostTargetSquash = targetSquash;
        ghostTargetCamX = targetCamX;
        ghostTargetCamY = targetCamY;
        ghostTargetCamZ = 0.0;
        ghostTargetZoom = targetZoom;
        ghostTargetOpenProgress = 1.0;

        ghostAnimStartNs = System.nanoTime();
        ensureTimerRunning();
        notifyStatusListeners();
        repaint();
    }

    public void closeGhost(boolean restoreViewport) {
        // Closes the ghost. With restoreViewport and a saved snapshot it animates back, and the
        // ghost stays painted until onAnimationTick finishes the close. Otherwise the snapshot is
        // applied at once, or just a camera height of zero when there is none, and the ghost is
        // dropped.
        if (activeGhost == null) {
            return;
        }
        ghostClimbing = false;
        draggingAltitudeRail = false;
        draggingDimRail = false;
        hoveredGhostItem = null;
        pinnedGhostItemId = null;
        ghostOffHovered = false;
        railHovered = false;
        dimRailHovered = false;

        if (restoreViewport && hasPreGhostSnapshot) {
            ghostClosing = true;
            ghostAnimating = true;
            ghostStartIso = projection.getIsoFactor();
            ghostStartAngle = projection.getIsoAngleDeg();
            ghostStartSquash = projection.getIsoSquash();
            ghostStartCamX = projection.getCamX();
            ghostStartCamY = projection.getCamY();
            ghostStartCamZ = projection.getCamZ();
            ghostStartZoom = projection.getZoom();
            ghostStartOpenProgress = ghostOpenProgress;
            ghostTargetIso = preGhostIsoFactor;
            // Returning to flat keeps the current angle and squash and only drops the iso factor,
            // so the view flattens without also sweeping.
            ghostTargetAngle = preGhostMode25D ? preGhostIsoAngle : ghostStartAngle;
            ghostTargetSquash = preGhostMode25D ? preGhostIsoSquash : ghostStartSquash;
            ghostTargetCamX = preGhostCamX;
            ghostTargetCamY = preGhostCamY;
            ghostTargetCamZ = 0.0;
            ghostTargetZoom = preGhostZoom;
            ghostTargetOpenProgress = 0.0;
            ghostAnimStartNs = System.nanoTime();
            ensureTimerRunning();
            notifyStatusListeners();
            repaint();
            return;
        }

        // This immediate path ends in the same state as the end of the close animation in
        // onAnimationTick.
        if (hasPreGhostSnapshot) {
            projection.setProjectionState(preGhostIsoFactor, preGhostIsoAngle, preGhostIsoSquash);
            projection.setCamera(preGhostCamX, preGhostCamY);
            projection.setCamZ(0.0);
            projection.setZoom(preGhostZoom);
        } else {
            projection.setCamZ(0.0);
        }
        activeGhost = null;
        hasPreGhostSnapshot = false;
        ghostClosing = false;
        ghostAnimating = false;
        ghostOpenProgress = 0.0;
        ghostMaxCamZ = 0.0;
        ghostClimbTargetZ = 0.0;
        ghostTreeLayer.clearInteractiveState();
        refreshHoverObjects();
        notifyStatusListeners();
        repaint();
    }

    private double ghostBaseZFor(Territory territory) {
        // Base height of the pyramid above its territory. A top-level landmark folder sits at
        // 0.28. Other folders sit 0.26 above the surface of their parent depth, so depth 3 uses
        // topSurfaceZ(2) and depth 0 uses topSurfaceZ(0). Territories without a folder tile sit
        // 0.08 above their own depth's surface.
        FolderTile folder = layout.findFolderTileById(territory.getId());
        if (folder != null) {
            return folder.isTopLevelLandmark()
                    ? 0.28
                    : TerritoryLayer.topSurfaceZ(Math.max(0, folder.getDepth() - 1)) + 0.26;
        }
        return TerritoryLayer.topSurfaceZ(territory.getDepth()) + 0.08;
    }

    private void reframeActiveGhostImmediate() {
        // Re-runs the ghost framing for the current viewport, angle and squash, then clamps the
        // climb target and camera height into the new range. If the maximum height drops from 6 to
        // 4 with the camera at 5, the camera moves to 4.
        if (!isGhostActive() || activeGhost == null) {
            return;
        }
        int vw = Math.max(400, getWidth());
        int vh = Math.max(300, getHeight());
        double[] gc = projection.computeGhostCamera(
                activeGhost.getAnchorX(),
                activeGhost.getAnchorY(),
                activeGhost.getBaseZ(),
                activeGhost.getApexSide(),
                activeGhost.getTopZ(),
                activeGhost.getTopTierSide(),
                activeGhost.getMaxTierSide(),
                projection.getIsoAngleDeg(),
                projection.getIsoSquash(),
                vw,
                vh,
                GHOST_MIN_READABILITY_ZOOM,
                GHOST_MAX_ZOOM
        );
        projection.setCamera(gc[0], gc[1]);
        projection.setZoom(gc[2]);
        ghostMaxCamZ = gc[3];
        ghostClimbTargetZ = Math.max(0.0, Math.min(ghostMaxCamZ, ghostClimbTargetZ));
        projection.setCamZ(Math.max(0.0, Math.min(ghostMaxCamZ, projection.getCamZ())));
        notifyStatusListeners();
        repaint();
    }

    private void setGhostClimbTargetZ(double targetZ) {
        // Ignored unless the ghost can be climbed. The target is clamped to 0..ghostMaxCamZ. A
        // target within 0.005 of the camera is applied at once; otherwise the timer eases toward
        // it.
        if (!isGhostActive() || ghostMaxCamZ <= 0.05) {
            return;
        }
        ghostClimbTargetZ = Math.max(0.0, Math.min(ghostMaxCamZ, targetZ));
        ghostClimbing = Math.abs(ghostClimbTargetZ - projection.getCamZ()) > 0.005;
        if (!ghostClimbing) {
            projection.setCamZ(ghostClimbTargetZ);
        } else {
            ensureTimerRunning();
        }
        notifyStatusListeners();
        repaint();
    }

    public void set25D(boolean enabled) {
        set25D(enabled, true);
    }

    public void set25D(boolean enabled, boolean animated) {
        // Switches between flat 2D and the 2.5D tilt, and going flat closes file and image levels
        // first. While a ghost exists, disabling closes it and rewrites the snapshot so the view
        // lands flat. Enabling only rewrites a flat snapshot, so closing returns to 2.5D, and the
        // ghost view itself is unchanged. Without a ghost, the iso factor animates or jumps to its
        // target, and mode listeners hear about real changes.
        if ((activeFileAnatomy != null || isImageLensActive()) && !enabled) {
            closeAllOverlayLevels(false);
        }
        if (activeGhost != null) {
            if (!enabled) {
                boolean wasMode25D = mode25D;
                mode25D = false;
                if (hasPreGhostSnapshot) {
                    preGhostMode25D = false;
                    preGhostIsoFactor = 0.0;
                }
                closeGhost(animated);
                // Listeners fire only if the mode flag really changed.
                if (wasMode25D) {
                    for (Consumer<Boolean> listener : modeListeners) {
                        listener.accept(false);
                    }
                    notifyStatusListeners();
                }
                return;
            }
            if (hasPreGhostSnapshot && !preGhostMode25D) {
                preGhostMode25D = true;
                preGhostIsoFactor = 1.0;
                mode25D = true;
                for (Consumer<Boolean> listener : modeListeners) {
                    listener.accept(true);
                }
                notifyStatusListeners();
                return;
            }
            // Already 2.5D under the ghost, so there is nothing to change.
            return;
        }
        boolean changed = mode25D != enabled;
        mode25D = enabled;
        double targetIso = enabled ? 1.0 : 0.0;
        if (!animated) {
            modeAnimating = false;
            projection.setIsoFactor(targetIso);
            repaint();
        } else {
            modeAnimStartIso = projection.getIsoFactor();
            modeAnimTargetIso = targetIso;
            modeAnimStartNs = System.nanoTime();
            modeAnimating = Math.abs(modeAnimTargetIso - modeAnimStartIso) > 0.0001;
            // If the iso factor already sits at the target it is set directly and no animation
            // runs; the next tick then finds nothing to do and stops the timer.
            if (!modeAnimating) {
                projection.setIsoFactor(targetIso);
            }
            ensureTimerRunning();
            repaint();
        }
        if (changed) {
            for (Consumer<Boolean> listener : modeListeners) {
                listener.accept(mode25D);
            }
            notifyStatusListeners();
        }
    }

    public void toggle25D() {
        set25D(!mode25D, true);
    }

    public void fitScene(boolean animate) {
        // Fits the camera to the whole layout plus the dependency bedrock, closing any overlay
        // level first. A panel without a size only marks the fit as pending.
        if (activeFileAnatomy != null || activeGhost != null || isImageLensActive()) {
            closeAllOverlayLevels(false);
        }
        focusedTerritoryId = null;
        if (getWidth() <= 0 || getHeight() <= 0) {
            pendingInitialFit = true;
            return;
        }
        double minX = layout.getMinX();
        double maxX = layout.getMaxX();
        double minY = layout.getMinY();
        double maxY = layout.getMaxY();
        // The dependency bounds arrive as minX, minY, maxX, maxY, an order different from
        // worldBounds, and are merged into the layout extent when present.
        double[] ev = externalDepsLayer.computeWorldBounds(layout, dependencyGraph, showJdkCoreDeps);
        if (ev != null) {
            minX = Math.min(minX, ev[0]);
            maxX = Math.max(maxX, ev[2]);
            minY = Math.min(minY, ev[1]);
            maxY = Math.max(maxY, ev[3]);
        }
        // The returned array holds camera x, camera y and zoom. 56.0 and 1.45 are passed through
        // as fit parameters; focusTerritory and the root-territory click use their own pairs.
        double[] cam = projection.computeFitCamera(
                minX,
                maxX,
                minY,
                maxY,
                getWidth(),
                getHeight(),
                56.0,
                1.45
        );
        flyCameraTo(cam[0], cam[1], cam[2], animate);
        notifyStatusListeners();
    }

    public void focusTerritory(String territoryId, boolean animate) {
        // Focuses a territory by id, and null, empty or unknown ids fit the whole scene instead.
        // The focus id is stored even when the panel has no size, but the camera is not moved in
        // that case.
        if (activeFileAnatomy != null || activeGhost != null || isImageLensActive()) {
            closeAllOverlayLevels(false);
        }
        if (territoryId == null || territoryId.isEmpty()) {
            fitScene(animate);
            return;
        }
        Territory territory = layout.findTerritoryById(territoryId);
        if (territory == null) {
            fitScene(animate);
            return;
        }
        focusedTerritoryId = territory.getId();
        if (getWidth() > 0 && getHeight() > 0) {
            double[] cam = projection.computeFitCamera(
                    territory.getX(),
                    territory.getMaxX(),
                    territory.getY(),
                    territory.getMaxY(),
                    getWidth(),
                    getHeight(),
                    76.0,
                    2.25
            );
            flyCameraTo(cam[0], cam[1], cam[2], animate);
        }
        notifyStatusListeners();
    }

    public void ascendTerritory() {
        // Escape steps back one level at a time: image lens, method lens, blueprint, ghost
        // (animated), bedrock pin, then up the territory chain, ending in a full-scene fit.
        if (isImageLensActive()) {
            closeImageLens();
            return;
        }
        if (isMethodLensActive()) {
            closeMethodLens();
            return;
        }
        if (isFileBlueprintActive()) {
            closeFileBlueprint();
            return;
        }
        if (isGhostActive()) {
            closeGhost(true);
            return;
        }
        if (pinnedExternalDepId != null) {
            pinnedExternalDepId = null;
            showToast("Bedrock unpinned");
            repaint();
            return;
        }
        if (focusedTerritoryId == null || focusedTerritoryId.isEmpty()) {
            fitScene(true);
            return;
        }
        Territory current = layout.findTerritoryById(focusedTerritoryId);
        // A territory without a parent is the top, so the whole scene is fitted.
        if (current == null || current.getParentId() == null || current.getParentId().isEmpty()) {
            fitScene(true);
            return;
        }
        focusTerritory(current.getParentId(), true);
    }

    private void flyCameraTo(double camX, double camY, double zoom, boolean animate) {
        // Stops any inertia throw. Without animation the camera jumps and listeners are told at
        // once. With animation the start values are captured, and listeners hear about each tick
        // from onAnimationTick.
        inertiaActive = false;
        if (!animate) {
            cameraFlying = false;
            projection.setCamera(camX, camY);
            projection.setZoom(zoom);
            repaint();
            notifyStatusListeners();
            return;
        }
        flyStartCamX = projection.getCamX();
        flyStartCamY = projection.getCamY();
        flyStartZoom = projection.getZoom();
        flyTargetCamX = camX;
        flyTargetCamY = camY;
        flyTargetZoom = zoom;
        flyStartNs = System.nanoTime();
        cameraFlying = true;
        ensureTimerRunning();
        repaint();
    }

    private void installMouseInteraction() {
        // One adapter serves the button, motion and wheel listeners. mousePressed decides which
        // gesture owns the press by setting a drag or pressed flag, and mouseDragged and
        // mouseReleased act on those flags. A release without movement counts as a click.
        MouseAdapter handler = new MouseAdapter() {
            // Platforms differ in whether the press or the release reports the popup trigger, so
            // both handlers check it. Only the left and middle buttons go further, and within an
            // overlay a press never starts a grid pan.
            @Override
            public void mousePressed(MouseEvent e) {
                requestFocusInWindow();
                if (e.isPopupTrigger()) {
                    showContextMenuAt(e.getX(), e.getY());
                    return;
                }
                if (e.getButton() != MouseEvent.BUTTON1 && e.getButton() != MouseEvent.BUTTON2) {
                    return;
                }
                pressMouseX = e.getX();
                pressMouseY = e.getY();
                dragMoved = false;

                // Reset on every press, so a flag left by an earlier press cannot trigger a ghost
                // action on this release.
                pressedOnGhostControl = false;

                // In the image lens the dim rail works with the left button only. Panning needs a
                // loaded image and a press inside the viewport, away from the action buttons.
                if (isImageLensActive()) {
                    if (e.getButton() == MouseEvent.BUTTON1 && imageLensLayer.isOverDimRail(e.getX(), e.getY())) {
                        draggingImageDimRail = true;
                        setFileViewBgVisibility(imageLensLayer.bgVisibilityForDimRailY(e.getY()));
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        return;
                    }
                    if (imageLensLayer.hasLoadedImage()
                            && imageLensLayer.isOverViewport(e.getX(), e.getY())
                            && !imageLensLayer.isOverAnyActionButton(e.getX(), e.getY())) {
                        draggingImagePan = true;
                        lastMouseX = e.getX();
                        lastMouseY = e.getY();
                    }
                    // Every press in the image lens is consumed, even when it starts nothing.
                    return;
                }

                // The method lens has no pan. Only the dim rail and the minimap respond to a
                // press, and the minimap scrolls straight to the pressed point.
                if (isMethodLensActive()) {
                    if (e.getButton() == MouseEvent.BUTTON1 && methodLensLayer.isOverDimRail(e.getX(), e.getY())) {
                        draggingLensDimRail = true;
                        setFileViewBgVisibility(methodLensLayer.bgVisibilityForDimRailY(e.getY()));
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        return;
                    }
                    if (e.getButton() == MouseEvent.BUTTON1 && methodLensLayer.isOverMinimap(e.getX(), e.getY())) {
                        draggingLensMinimap = true;
                        methodLensLayer.scrollToMinimapY(e.getY());
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        repaint();
                        return;
                    }
                    return;
                }

                if (isFileBlueprintActive()) {
                    if (e.getButton() == MouseEvent.BUTTON1 && fileBlueprintLayer.isOverDimRail(e.getX(), e.getY())) {
                        draggingBlueprintDimRail = true;
                        setFileViewBgVisibility(fileBlueprintLayer.bgVisibilityForDimRailY(e.getY()));
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        return;
                    }
                    // A press anywhere outside the HUD bar starts a blueprint pan with either
                    // button. The release of that pan also serves as the member click.
                    if (!fileBlueprintLayer.isOverHudBar(e.getX(), e.getY())) {
                        draggingBlueprintPan = true;
                        lastMouseX = e.getX();
                        lastMouseY = e.getY();
                    }
                    return;
                }

                // In the ghost view the rails respond at once, while the ghost-off button is only
                // marked here so the release performs it. Other presses start nothing, so the
                // ghost camera cannot be panned.
                if (isGhostActive()) {
                    if (e.getButton() == MouseEvent.BUTTON1
                            && ghostTreeLayer.isOverDimRail(e.getX(), e.getY())) {
                        draggingDimRail = true;
                        setGhostBgVisibility(ghostTreeLayer.bgVisibilityForDimRailY(e.getY()));
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        return;
                    }
                    if (e.getButton() == MouseEvent.BUTTON1
                            && ghostTreeLayer.isOverAltitudeRail(e.getX(), e.getY())) {
                        draggingAltitudeRail = true;
                        setGhostClimbTargetZ(ghostTreeLayer.camZForRailY(e.getY(), ghostMaxCamZ));
                        setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                        return;
                    }
                    if (e.getButton() == MouseEvent.BUTTON1
                            && ghostTreeLayer.isOverGhostOffButton(e.getX(), e.getY())) {
                        pressedOnGhostControl = true;
                        return;
                    }
                    return;
                }
                // Ghost toggles and bedrock controls act on release; marking them here keeps the
                // press from starting a pan.
                if (e.getButton() == MouseEvent.BUTTON1
                        && territoryLayer.findGhostToggleAt(e.getX(), e.getY()) != null) {
                    pressedOnGhostControl = true;
                    return;
                }
                if (e.getButton() == MouseEvent.BUTTON1
                        && (externalDepsLayer.isOverTogglePill(e.getX(), e.getY())
                        || externalDepsLayer.pickDependency(e.getX(), e.getY()) != null)) {
                    pressedOnDepControl = true;
                    return;
                }
                // A grid pan begins: flights and throws stop, velocity restarts at zero, and the
                // world point under the cursor becomes the anchor.
                inertiaActive = false;
                cameraFlying = false;
                dragVelX = 0.0;
                dragVelY = 0.0;
                dragging = true;
                lastMouseX = e.getX();
                lastMouseY = e.getY();
                lastDragEventNs = System.nanoTime();
                projection.screenToWorld(e.getX(), e.getY(), getWidth(), getHeight(), dragAnchorWorld);
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                repaint();
            }

            // Dispatch follows the same level order as the press. Pans inside the image lens and
            // the blueprint start only once the slop is exceeded, so a click does not nudge them.
            @Override
            public void mouseDragged(MouseEvent e) {
                if (!dragMoved && Math.hypot(e.getX() - pressMouseX, e.getY() - pressMouseY) >= CLICK_SLOP_PX) {
                    dragMoved = true;
                }
                if (draggingImageDimRail && isImageLensActive()) {
                    setFileViewBgVisibility(imageLensLayer.bgVisibilityForDimRailY(e.getY()));
                    return;
                }
                if (draggingImagePan && isImageLensActive()) {
                    if (dragMoved) {
                        imageLensLayer.panBy(e.getX() - lastMouseX, e.getY() - lastMouseY);
                        lastMouseX = e.getX();
                        lastMouseY = e.getY();
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        repaint();
                    }
                    return;
                }
                if (isImageLensActive()) {
                    return;
                }
                if (draggingLensDimRail && isMethodLensActive()) {
                    setFileViewBgVisibility(methodLensLayer.bgVisibilityForDimRailY(e.getY()));
                    return;
                }
                if (draggingLensMinimap && isMethodLensActive()) {
                    methodLensLayer.scrollToMinimapY(e.getY());
                    repaint();
                    return;
                }
                if (draggingBlueprintDimRail && isFileBlueprintActive()) {
                    setFileViewBgVisibility(fileBlueprintLayer.bgVisibilityForDimRailY(e.getY()));
                    return;
                }
                if (draggingBlueprintPan && isFileBlueprintActive()) {
                    if (dragMoved) {
                        fileBlueprintLayer.panBy(e.getX() - lastMouseX, e.getY() - lastMouseY);
                        lastMouseX = e.getX();
                        lastMouseY = e.getY();
                        setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                        repaint();
                    }
                    return;
                }
                // With a file view open, drags not claimed above do nothing.
                if (isMethodLensActive() || isFileBlueprintActive()) {
                    return;
                }
                if (draggingDimRail && isGhostActive()) {
                    setGhostBgVisibility(ghostTreeLayer.bgVisibilityForDimRailY(e.getY()));
                    return;
                }
                if (draggingAltitudeRail && isGhostActive()) {
                    setGhostClimbTargetZ(ghostTreeLayer.camZForRailY(e.getY(), ghostMaxCamZ));
                    return;
                }
                // A ghost cannot be panned, and the grid pans only if the press started a pan.
                if (isGhostActive() || !dragging) {
                    return;
                }
                long nowNs = System.nanoTime();
                double dx = e.getX() - lastMouseX;
                double dy = e.getY() - lastMouseY;
                // Elapsed time is floored at 1 ms to avoid dividing by zero for events with the
                // same timestamp. Velocity is scaled to pixels per 16 ms frame: moving 12 px in 8
                // ms gives 24, and with a previous value of 10 the smoothed value is 10 × 0.45 +
                // 24 × 0.55 = 17.7.
                double dtMs = Math.max(1.0, (nowNs - lastDragEventNs) / 1_000_000.0);
                double instVx = dx * (16.0 / dtMs);
                double instVy = dy * (16.0 / dtMs);
                dragVelX = dragVelX * 0.45 + instVx * 0.55;
                dragVelY = dragVelY * 0.45 + instVy * 0.55;
                lastMouseX = e.getX();
                lastMouseY = e.getY();
                lastDragEventNs = nowNs;
                // Panning to the anchor keeps the grabbed world point under the cursor, so the pan
                // cannot drift through summed deltas.
                projection.panToAnchor(
                        dragAnchorWorld.x,
                        dragAnchorWorld.y,
                        e.getX(),
                        e.getY(),
                        getWidth(),
                        getHeight()
                );
                repaint();
            }

            // Ends whichever gesture the press started and turns unmoved left releases into
            // clicks, checking levels in the same order as the press. Branches that run an action
            // which repaints by itself return without a further hover update.
            @Override
            public void mouseReleased(MouseEvent e) {
                if (draggingImageDimRail) {
                    draggingImageDimRail = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingImagePan) {
                    draggingImagePan = false;
                    setCursor(Cursor.getDefaultCursor());
                    // A double click without movement toggles between fit and one-to-one around
                    // the pointer.
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1 && isImageLensActive()
                            && e.getClickCount() >= 2
                            && imageLensLayer.isOverViewport(e.getX(), e.getY())
                            && !imageLensLayer.isOverAnyActionButton(e.getX(), e.getY())) {
                        imageLensLayer.toggleFitOrOneToOne(e.getX(), e.getY());
                        notifyStatusListeners();
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (isImageLensActive()) {
                    if (e.isPopupTrigger()) {
                        showContextMenuAt(e.getX(), e.getY());
                        return;
                    }
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        if (imageLensLayer.isOverGhostOffButton(e.getX(), e.getY())) {
                            // The ghost-off button leaves all levels and flies the camera back to
                            // the pre-ghost viewport.
                            closeAllOverlayLevels(true);
                            return;
                        }
                        if (imageLensLayer.isOverBackButton(e.getX(), e.getY())) {
                            closeImageLens();
                            return;
                        }
                        if (imageLensLayer.isOverFitButton(e.getX(), e.getY())) {
                            imageLensLayer.fitToViewport();
                            notifyStatusListeners();
                            repaint();
                            return;
                        }
                        if (imageLensLayer.isOverOneToOneButton(e.getX(), e.getY())) {
                            imageLensLayer.setOneToOneCentered();
                            notifyStatusListeners();
                            repaint();
                            return;
                        }
                        if (imageLensLayer.isOverCheckerButton(e.getX(), e.getY())) {
                            imageLensLayer.toggleChecker();
                            repaint();
                            return;
                        }
                        if (imageLensLayer.isOverSvgSourceButton(e.getX(), e.getY())) {
                            openActiveSvgAsText();
                            return;
                        }
                        if (imageLensLayer.isOverOpenExternalButton(e.getX(), e.getY())) {
                            // showToast is passed to the opener as its message callback.
                            ExternalOpener.openWithOsDefault(imageLensLayer.getFilePath(), GridFieldPanel.this::showToast);
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                // Ending a lens rail drag, a minimap drag or a blueprint rail drag only restores
                // the cursor and the hover.
                if (draggingLensDimRail) {
                    draggingLensDimRail = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingLensMinimap) {
                    draggingLensMinimap = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingBlueprintDimRail) {
                    draggingBlueprintDimRail = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingBlueprintPan) {
                    draggingBlueprintPan = false;
                    setCursor(Cursor.getDefaultCursor());
                    // An unmoved left release on a member opens its lens, or jumps to its first
                    // line with Ctrl or Meta held.
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1 && isFileBlueprintActive()) {
                        MemberNode pickedMember = fileBlueprintLayer.pickMember(e.getX(), e.getY());
                        if (pickedMember != null) {
                            if (isJumpModifierDown(e) && activeFileAnatomy != null) {
                                triggerSourceJump(activeFileAnatomy.getPath(), pickedMember.getStartLine());
                            } else {
                                openMethodLens(pickedMember);
                            }
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                // Handles a popup trigger reported on release; any pan is abandoned first.
                if (e.isPopupTrigger()) {
                    dragging = false;
                    draggingBlueprintPan = false;
                    setCursor(Cursor.getDefaultCursor());
                    showContextMenuAt(e.getX(), e.getY());
                    return;
                }
                if (isMethodLensActive()) {
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        if (methodLensLayer.isOverGhostOffButton(e.getX(), e.getY())) {
                            closeAllOverlayLevels(true);
                            return;
                        }
                        if (methodLensLayer.isOverBackButton(e.getX(), e.getY())) {
                            closeMethodLens();
                            return;
                        }
                        if (methodLensLayer.isOverShadingButton(e.getX(), e.getY())) {
                            toggleSourceHills();
                            return;
                        }
                        // A click on a code line jumps to that file line; values below 1 mean no
                        // line was hit.
                        int fileLine = methodLensLayer.pickFileLineAt(e.getX(), e.getY(), activeLensMember);
                        if (fileLine > 0 && activeFileAnatomy != null) {
                            triggerSourceJump(activeFileAnatomy.getPath(), fileLine);
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                // Reached when the press started no blueprint pan, as on the HUD bar, whose
                // buttons are handled here.
                if (isFileBlueprintActive()) {
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        if (fileBlueprintLayer.isOverGhostOffButton(e.getX(), e.getY())) {
                            closeAllOverlayLevels(true);
                            return;
                        }
                        if (fileBlueprintLayer.isOverBackButton(e.getX(), e.getY())) {
                            closeFileBlueprint();
                            return;
                        }
                        MemberNode member = fileBlueprintLayer.pickMember(e.getX(), e.getY());
                        if (member != null) {
                            if (isJumpModifierDown(e) && activeFileAnatomy != null) {
                                triggerSourceJump(activeFileAnatomy.getPath(), member.getStartLine());
                            } else {
                                openMethodLens(member);
                            }
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingDimRail) {
                    draggingDimRail = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (draggingAltitudeRail) {
                    draggingAltitudeRail = false;
                    setCursor(Cursor.getDefaultCursor());
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (isGhostActive()) {
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        if (ghostTreeLayer.isOverGhostOffButton(e.getX(), e.getY())) {
                            closeGhost(true);
                            return;
                        }
                        // Clicks on the HUD bar or the rails never pick the items beneath them.
                        if (!ghostTreeLayer.isOverHudBar(e.getX(), e.getY())
                                && !ghostTreeLayer.isOverAltitudeRail(e.getX(), e.getY())
                                && !ghostTreeLayer.isOverDimRail(e.getX(), e.getY())) {
                            GhostItem item = ghostTreeLayer.pickGhostItem(e.getX(), e.getY());
                            if (item != null) {
                                if (item.isFile() && item.getFileTile() != null) {
                                    if (isJumpModifierDown(e)) {
                                        triggerSourceJump(item.getFileTile().getNode().getPath(), 1);
                                    } else {
                                        openFileBlueprint(item.getFileTile().getNode(), item.getFileKind());
                                    }
                                    return;
                                }
                                pinnedGhostItemId = sameId(pinnedGhostItemId, item.getId()) ? null : item.getId();
                            } else if (pinnedGhostItemId != null) {
                                pinnedGhostItemId = null;
                            }
                        }
                    }
                    pressedOnGhostControl = false;
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (pressedOnDepControl) {
                    pressedOnDepControl = false;
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        if (externalDepsLayer.isOverTogglePill(e.getX(), e.getY())) {
                            setShowJdkCoreDeps(!showJdkCoreDeps);
                            if (showJdkCoreDeps) {
                                // The toast counts the core dependencies now shown, with singular
                                // or plural wording.
                                int coreCount = dependencyGraph.getJdkCoreDependencies().size();
                                showToast("Bedrock: +JDK Core ("
                                        + coreCount + (coreCount == 1 ? " handle)" : " handles)"));
                            } else {
                                showToast("Bedrock: External deps only");
                            }
                            updateHover(e.getX(), e.getY());
                            repaint();
                            return;
                        }
                        ExternalDependency dep = externalDepsLayer.pickDependency(e.getX(), e.getY());
                        if (dep != null) {
                            // Clicking the pinned stone again unpins it.
                            if (sameId(pinnedExternalDepId, dep.getId())) {
                                pinnedExternalDepId = null;
                                showToast("Bedrock unpinned");
                            } else {
                                pinnedExternalDepId = dep.getId();
                                showToast("Pinned Bedrock: " + dep.getName()
                                        + " (" + dep.getDependentFileCount() + " files)");
                            }
                            updateHover(e.getX(), e.getY());
                            repaint();
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (pressedOnGhostControl) {
                    pressedOnGhostControl = false;
                    if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                        String territoryId = territoryLayer.findGhostToggleAt(e.getX(), e.getY());
                        if (territoryId != null) {
                            openGhost(territoryId);
                            return;
                        }
                    }
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                // Ignores releases whose press started nothing, such as right-button presses that
                // were not popup triggers.
                if (!dragging) {
                    return;
                }
                dragging = false;
                setCursor(Cursor.getDefaultCursor());
                if (!dragMoved && e.getButton() == MouseEvent.BUTTON1) {
                    // An unmoved left release is a grid click.
                    handleClickAt(e.getX(), e.getY(), isJumpModifierDown(e));
                } else {
                    long releaseNs = System.nanoTime();
                    long idleMs = (releaseNs - lastDragEventNs) / 1_000_000L;
                    double speed = Math.hypot(dragVelX, dragVelY);
                    // A throw starts only if the last drag event came less than 65 ms before
                    // release and the speed is at least 3.2; pausing before letting go therefore
                    // stops the camera. Faster throws are scaled down to 48: velocity (60, 80) has
                    // speed 100 and becomes (28.8, 38.4).
                    if (idleMs < 65 && speed >= INERTIA_TRIGGER_SPEED) {
                        double maxThrow = 48.0;
                        if (speed > maxThrow) {
                            double scale = maxThrow / speed;
                            dragVelX *= scale;
                            dragVelY *= scale;
                        }
                        inertiaActive = true;
                        ensureTimerRunning();
                    } else {
                        dragVelX = 0.0;
                        dragVelY = 0.0;
                    }
                }
                updateHover(e.getX(), e.getY());
                repaint();
            }

            // Repaints only when updateHover reports a visible change.
            @Override
            public void mouseMoved(MouseEvent e) {
                pointerInside = true;
                if (updateHover(e.getX(), e.getY())) {
                    repaint();
                }
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                pointerInside = true;
                updateHover(e.getX(), e.getY());
                repaint();
            }

            // Clears every hover target, and the lens hover is moved off the panel by passing -1,
            // -1. The cursor is left alone while a grid, rail, blueprint or lens drag is still
            // running.
            @Override
            public void mouseExited(MouseEvent e) {
                pointerInside = false;
                hoveredFile = null;
                hoveredFolder = null;
                hoveredTerritory = null;
                hoveredGhostToggleId = null;
                hoveredGhostItem = null;
                hoveredExternalDep = null;
                depToggleHovered = false;
                ghostOffHovered = false;
                railHovered = false;
                dimRailHovered = false;
                clearLevel2And3HoverState();
                methodLensLayer.updateHover(-1, -1, null);
                if (!dragging && !draggingAltitudeRail && !draggingDimRail
                        && !draggingBlueprintPan && !draggingBlueprintDimRail
                        && !draggingLensMinimap && !draggingLensDimRail) {
                    setCursor(Cursor.getDefaultCursor());
                    repaint();
                }
            }

            // Precise rotation supports fractional trackpad steps, and each level turns it into
            // its own action. Zoom factors are powers of the rotation, so one notch toward the
            // user divides and one notch away multiplies: 1.16 for images, 1.10 for the blueprint
            // and 1.12 for the grid.
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                double rotation = e.getPreciseWheelRotation();
                if (rotation == 0.0) {
                    return;
                }
                if (isImageLensActive()) {
                    if (!imageLensLayer.hasLoadedImage()) {
                        return;
                    }
                    double factor = Math.pow(1.16, -rotation);
                    imageLensLayer.zoomByFactorAt(factor, e.getX(), e.getY());
                    notifyStatusListeners();
                    repaint();
                    return;
                }
                if (isMethodLensActive()) {
                    // 3.2 lines per notch; positive rotation scrolls the same way as the Down key,
                    // which scrolls +3.
                    double scrollLines = rotation * 3.2;
                    methodLensLayer.scrollByLines(scrollLines);
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                if (isFileBlueprintActive()) {
                    double factor = Math.pow(1.10, -rotation);
                    fileBlueprintLayer.adjustZoom(factor);
                    updateHover(e.getX(), e.getY());
                    repaint();
                    return;
                }
                // In the ghost the wheel climbs instead of zooming: one notch away raises the
                // target by 1.65.
                if (isGhostActive()) {
                    if (ghostMaxCamZ > 0.05) {
                        setGhostClimbTargetZ(ghostClimbTargetZ - rotation * GHOST_WHEEL_STEP_Z);
                    }
                    updateHover(e.getX(), e.getY());
                    return;
                }
                // While a ghost close animation drives the camera, wheel zoom is ignored.
                if (ghostAnimating) {
                    return;
                }
                inertiaActive = false;
                cameraFlying = false;
                double factor = Math.pow(1.12, -rotation);
                projection.zoomAtScreenPoint(factor, e.getX(), e.getY(), getWidth(), getHeight());
                updateHover(e.getX(), e.getY());
                notifyStatusListeners();
                repaint();
            }
        };
        addMouseListener(handler);
        addMouseMotionListener(handler);
        addMouseWheelListener(handler);
    }

    private void handleClickAt(int screenX, int screenY, boolean jumpToSource) {
        FolderTile folderTile = folderTileLayer.findFolderAt(
                screenX,
                screenY,
                layout,
                projection,
                getWidth(),
                getHeight(),
                hoveredFolder
        );
        if (folderTile != null) {
            openGhost(folderTile.getId());
            return;
        }
        FileTile fileTile = fileTileLayer.findFileAt(
                screenX,
                screenY,
                layout,
                projection,
                getWidth(),
                getHeight(),
                hoveredFile
        );
        if (fileTile != null) {
            if (jumpToSource) {
                triggerSourceJump(fileTile.getNode().getPath(), 1);
            } else {
                openFileBlueprint(fileTile.getNode(), fileTile.getKind());
            }
            return;
        }
        projection.screenToWorld(screenX, screenY, getWidth(), getHeight(), tmpP1);
        Territory territory = layout.findDeepestTerritoryAt(tmpP1.x, tmpP1.y);
        if (territory != null) {
            // The root territory has depth 0 and an empty id. It is focused as the empty string
            // with its own padding, and a second click while it is focused fits the whole scene.
            if (territory.getDepth() == 0 && territory.getId().isEmpty()) {
                if ("".equals(focusedTerritoryId)) {
                    fitScene(true);
                } else {
                    focusedTerritoryId = "";
                    double[] cam = projection.computeFitCamera(
                            territory.getX(),
                            territory.getMaxX(),
                            territory.getY(),
                            territory.getMaxY(),
                            getWidth(),
                            getHeight(),
                            96.0,
                            1.8
                    );
                    flyCameraTo(cam[0], cam[1], cam[2], true);
                    notifyStatusListeners();
                }
            } else {
                focusTerritory(territory.getId(), true);
            }
        } else if (pinnedExternalDepId != null) {
            pinnedExternalDepId = null;
            showToast("Bedrock unpinned");
            repaint();
        }
    }

    /**
     * Builds the context menu for whatever is under the pointer, checking the image lens, method
     * lens, blueprint and ghost before the grid. Files get the file menu. Folders and territories
     * get the folder menu only when a project root is known.
     */
    private void showContextMenuAt(int screenX, int screenY) {
        // Image Lens context menu
        if (isImageLensActive() && imageLensLayer.getFilePath() != null) {
            showFileContextPopup(
                    screenX,
                    screenY,
                    imageLensLayer.getFileName(),
                    imageLensLayer.getFilePath(),
                    imageLensLayer.getRelativePath(),
                    1
            );
            return;
        }

        // Method Lens mode context menu
        if (isMethodLensActive() && activeFileAnatomy != null && activeLensMember != null) {
            int detectedFileLine = methodLensLayer.pickFileLineAt(screenX, screenY, activeLensMember);
            // Falls back to the member's first line when the pointer is not on a code line.
            int targetLine = detectedFileLine > 0 ? detectedFileLine : activeLensMember.getStartLine();
            showFileContextPopup(
                    screenX,
                    screenY,
                    activeFileAnatomy.getName() + " : " + targetLine,
                    activeFileAnatomy.getPath(),
                    activeFileAnatomy.getRelativePath(),
                    targetLine
            );
            return;
        }

        // Blueprint mode context menu
        if (isFileBlueprintActive() && activeFileAnatomy != null) {
            MemberNode picked = fileBlueprintLayer.pickMember(screenX, screenY);
            if (picked != null) {
                String memberLabel = picked.getName()
                        + (picked.isBehavior() ? "()" : "")
                        + "  ·  line " + picked.getStartLine();
                showFileContextPopup(
                        screenX,
                        screenY,
                        memberLabel,
                        activeFileAnatomy.getPath(),
                        activeFileAnatomy.getRelativePath(),
                        picked.getStartLine()
                );
            } else {
                showFileContextPopup(
                        screenX,
                        screenY,
                        activeFileAnatomy.getName(),
                        activeFileAnatomy.getPath(),
                        activeFileAnatomy.getRelativePath(),
                        1
                );
            }
            return;
        }

        // Ghost Tree mode context menu
        if (isGhostActive()) {
            GhostItem hit = ghostTreeLayer.pickGhostItem(screenX, screenY);
            // Empty ghost space shows no menu.
            if (hit == null) {
                return;
            }
            if (hit.isFile() && hit.getFileTile() != null) {
                ProjectNode fNode = hit.getFileTile().getNode();
                showFileContextPopup(
                        screenX,
                        screenY,
                        fNode.getName(),
                        fNode.getPath(),
                        fNode.getRelativePath(),
                        1
                );
            } else if (hit.isFolder()) {
                Path absPath = resolveProjectPath(hit.getRelativePath());
                if (absPath != null) {
                    showFolderContextPopup(screenX, screenY, hit.getName(), absPath, hit.getRelativePath());
                }
            }
            return;
        }

        // Standard Grid mode context menu
        FolderTile folderTile = folderTileLayer.findFolderAt(
                screenX,
                screenY,
                layout,
                projection,
                getWidth(),
                getHeight(),
                hoveredFolder
        );
        if (folderTile != null) {
            Path folderPath = resolveProjectPath(folderTile.getRelativePath());
            if (folderPath != null) {
                showFolderContextPopup(screenX, screenY, folderTile.getName(), folderPath, folderTile.getRelativePath());
            }
            return;
        }
        FileTile fileTile = fileTileLayer.findFileAt(
                screenX,
                screenY,
                layout,
                projection,
                getWidth(),
                getHeight(),
                hoveredFile
        );
        if (fileTile != null) {
            ProjectNode fileNode = fileTile.getNode();
            showFileContextPopup(
                    screenX,
                    screenY,
                    fileNode.getName(),
                    fileNode.getPath(),
                    fileNode.getRelativePath(),
                    1
            );
            return;
        }
        projection.screenToWorld(screenX, screenY, getWidth(), getHeight(), tmpP1);
        Territory deepest = layout.findDeepestTerritoryAt(tmpP1.x, tmpP1.y);
        if (deepest != null) {
            Path terrPath = resolveProjectPath(deepest.getRelativePath());
            if (terrPath != null) {
                showFolderContextPopup(screenX, screenY, deepest.getName(), terrPath, deepest.getRelativePath());
            }
        }
    }

    /**
     * Returns null without a project root, which suppresses folder menus. An empty relative path
     * means the root itself, and normalize collapses '.' and '..' segments.
     */
    private Path resolveProjectPath(String relPath) {
        if (projectRootPath == null) {
            return null;
        }
        if (relPath == null || relPath.isEmpty()) {
            return projectRootPath;
        }
        return projectRootPath.resolve(relPath).normalize();
    }

    private void showFileContextPopup(
            int screenX,
            int screenY,
            String fileName,
            Path absolutePath,
            String relativePath,
            int targetLine
    ) {
        if (absolutePath == null) {
            return;
        }
        JPopupMenu menu = createDarkPopupMenu();
        JPanel container = createDarkMenuContainer(fileName);

        AgoraConfig config = AgoraConfig.getInstance();
        IdePreset preset = config.getIdePreset();
        if (preset != IdePreset.OFF && preset != IdePreset.OS_DEFAULT) {
            String ideLabel = "Open in " + preset.getDisplayName()
                    + (targetLine > 1 ? " (:" + targetLine + ")" : "");
            container.add(createDarkMenuItem(ideLabel, new Color(92, 224, 250), menu, () -> {
                triggerSourceJump(absolutePath, targetLine);
            }));
        }

        container.add(createDarkMenuItem("Open in OS Default", new Color(216, 226, 242), menu, () -> {
            ExternalOpener.openWithOsDefault(absolutePath, this::showToast);
        }));

        container.add(createDarkMenuItem(ExternalOpener.getHostOs().getRevealLabel(), new Color(216, 226, 242), menu, () -> {
            ExternalOpener.revealInFileManager(absolutePath, this::showToast);
        }));

        if (relativePath != null && !relativePath.isEmpty()) {
            container.add(createDarkMenuItem("Copy Relative Path", new Color(172, 188, 212), menu, () -> {
                ExternalOpener.copyRelativePath(relativePath, this::showToast);
            }));
        }

        menu.add(container);
        menu.show(this, screenX, screenY);
    }

    private void showFolderContextPopup(
            int screenX,
            int screenY,
            String folderName,
            Path absolutePath,
            String relativePath
    ) {
        JPopupMenu menu = createDarkPopupMenu();
        JPanel container = createDarkMenuContainer(folderName);

        container.add(createDarkMenuItem(ExternalOpener.getHostOs().getRevealLabel(), new Color(238, 198, 108), menu, () -> {
            ExternalOpener.revealInFileManager(absolutePath, this::showToast);
        }));

        // Copies the relative path, or the absolute path for the project root, whose relative path
        // is empty.
        String valToCopy = (relativePath != null && !relativePath.isEmpty()) ? relativePath : absolutePath.toString();
        container.add(createDarkMenuItem("Copy Path", new Color(172, 188, 212), menu, () -> {
            ExternalOpener.copyRelativePath(valToCopy, this::showToast);
        }));

        menu.add(container);
        menu.show(this, screenX, screenY);
    }

    /**
     * The popup background matches the dark rows built below, and the popup holds one panel
     * instead of menu items.
     */
    private static JPopupMenu createDarkPopupMenu() {
        JPopupMenu menu = new JPopupMenu();
        menu.setBackground(new Color(17, 22, 33));
        menu.setBorder(BorderFactory.createLineBorder(new Color(56, 72, 98), 1));
        return menu;
    }

    private static JPanel createDarkMenuContainer(String header) {
        JPanel container = new JPanel();
        container.setBackground(new Color(17, 22, 33));
        container.setLayout(new BoxLayout(container, BoxLayout.Y_AXIS));
        container.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel titleLabel = new JLabel(header);
        titleLabel.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
        titleLabel.setForeground(new Color(142, 162, 192));
        titleLabel.setBorder(BorderFactory.createEmptyBorder(3, 8, 5, 10));
        titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        container.add(titleLabel);

        JPanel separator = new JPanel();
        separator.setBackground(new Color(44, 56, 76));
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
        separator.setPreferredSize(new Dimension(180, 1));
        separator.setAlignmentX(Component.LEFT_ALIGNMENT);
        container.add(separator);

        container.add(Box.createVerticalStrut(3));
        return container;
    }

    /**
     * Rows are plain panels rather than menu items, so this listener supplies the hover highlight
     * and the activation. A left press hides the menu first, then runs the action.
     */
    private static JPanel createDarkMenuItem(String text, Color textColor, JPopupMenu menu, Runnable action) {
        JPanel row = new JPanel(new BorderLayout());
        row.setBackground(new Color(17, 22, 33));
        row.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 14));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 28));

        JLabel label = new JLabel(text);
        label.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        label.setForeground(textColor);
        row.add(label, BorderLayout.WEST);

        row.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                row.setBackground(new Color(34, 48, 70));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                row.setBackground(new Color(17, 22, 33));
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    menu.setVisible(false);
                    if (action != null) {
                        action.run();
                    }
                }
            }
        });
        return row;
    }

    private void installKeyBindings() {
        // WHEN_IN_FOCUSED_WINDOW makes the bindings fire while the window has focus, even if
        // another component inside it holds the keyboard focus. Several keys change meaning with
        // the open level, and each lambda checks the level itself.
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getActionMap();

        // Tab and V both toggle the 2.5D mode.
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "toggleMode", this::toggle25D);
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_V, 0), "toggleModeV", this::toggle25D);
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ascendTerritory", this::ascendTerritory);
        // Home and 0 fit the image while the image lens is open, and the whole scene otherwise.
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), "fitSceneHome", () -> {
            if (isImageLensActive()) {
                imageLensLayer.fitToViewport();
                notifyStatusListeners();
                repaint();
            } else {
                fitScene(true);
            }
        });
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_0, 0), "fitScene0", () -> {
            if (isImageLensActive()) {
                imageLensLayer.fitToViewport();
                notifyStatusListeners();
                repaint();
            } else {
                fitScene(true);
            }
        });

        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_1, 0), "imageOneToOne", () -> {
            if (isImageLensActive() && imageLensLayer.hasLoadedImage()) {
                imageLensLayer.setOneToOneCentered();
                notifyStatusListeners();
                repaint();
            }
        });
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_C, 0), "imageToggleChecker", () -> {
            if (isImageLensActive() && imageLensLayer.hasLoadedImage()) {
                imageLensLayer.toggleChecker();
                repaint();
            }
        });

        // The bracket keys dim and brighten whatever is in front. That is the file-view background
        // in file and image levels, the ghost background in a ghost, or grid brightness in 0.2
        // steps otherwise; a brightness scale of 0.8 shows as 80%.
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, 0),
                "dimGrid",
                () -> {
                    if (activeFileAnatomy == null && !isImageLensActive()) {
                        if (isGhostActive()) {
                            adjustGhostBgVisibility(-GHOST_BG_VISIBILITY_STEP);
                            showGhostBgToast();
                        } else {
                            style.adjustBrightness(-0.2);
                            showToast(String.format(
                                    "Grid brightness %d%%",
                                    (int) Math.round(style.getBrightnessScale() * 100.0)
                            ));
                        }
                    } else {
                        adjustFileViewBgVisibility(-0.1);
                        showFileBgToast();
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET, 0),
                "brightenGrid",
                () -> {
                    if (activeFileAnatomy == null && !isImageLensActive()) {
                        if (isGhostActive()) {
                            adjustGhostBgVisibility(GHOST_BG_VISIBILITY_STEP);
                            showGhostBgToast();
                        } else {
                            style.adjustBrightness(0.2);
                            showToast(String.format(
                                    "Grid brightness %d%%",
                                    (int) Math.round(style.getBrightnessScale() * 100.0)
                            ));
                        }
                    } else {
                        adjustFileViewBgVisibility(0.1);
                        showFileBgToast();
                    }
                }
        );
        // Backslash restores the default for the same target: 16% file background, 30% ghost
        // background or 100% grid brightness.
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, 0),
                "resetBrightness",
                () -> {
                    if (activeFileAnatomy == null && !isImageLensActive()) {
                        if (isGhostActive()) {
                            setGhostBgVisibility(DEFAULT_GHOST_BG_VISIBILITY);
                            showGhostBgToast();
                        } else {
                            style.resetBrightness();
                            showToast("Grid brightness 100%");
                        }
                    } else {
                        setFileViewBgVisibility(DEFAULT_FILE_BG_VISIBILITY);
                        showFileBgToast();
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_H, 0),
                "toggleSourceHills",
                () -> {
                    // H only applies while a file level is open.
                    if (activeFileAnatomy != null) {
                        toggleSourceHills();
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                "flattenHorizon",
                () -> {
                    // Down scrolls the method lens three lines, or else flattens the tilt by 0.04;
                    // Up does the opposite.
                    if (isMethodLensActive()) {
                        methodLensLayer.scrollByLines(3.0);
                        repaint();
                    } else {
                        adjustIsoSquash(-0.04);
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                "raiseHorizon",
                () -> {
                    if (isMethodLensActive()) {
                        methodLensLayer.scrollByLines(-3.0);
                        repaint();
                    } else {
                        adjustIsoSquash(0.04);
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0),
                "angleDecrease",
                () -> adjustIsoAngle(-5.0)
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0),
                "angleIncrease",
                () -> adjustIsoAngle(5.0)
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_R, 0),
                "resetIso",
                () -> {
                    // R resets in context: the image fit, the blueprint pan and zoom, or otherwise
                    // the iso tuning, reframing an open ghost for the reset angle.
                    if (isImageLensActive()) {
                        imageLensLayer.fitToViewport();
                        notifyStatusListeners();
                        repaint();
                        return;
                    }
                    if (isFileBlueprintActive()) {
                        fileBlueprintLayer.resetView();
                        showToast("Blueprint view reset");
                        return;
                    }
                    projection.resetIsoTuning();
                    if (isGhostActive()) {
                        reframeActiveGhostImmediate();
                    }
                    showIsoToast();
                    notifyStatusListeners();
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0),
                "ghostClimbUp",
                () -> {
                    // The page keys scroll the method lens 18 lines, or move the ghost climb
                    // target by 2.8.
                    if (isMethodLensActive()) {
                        methodLensLayer.scrollByLines(-18.0);
                        repaint();
                        return;
                    }
                    if (isGhostActive()) {
                        if (ghostMaxCamZ > 0.05) {
                            setGhostClimbTargetZ(ghostClimbTargetZ + 2.8);
                        }
                    }
                }
        );
        bindKey(
                im,
                am,
                KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0),
                "ghostClimbDown",
                () -> {
                    if (isMethodLensActive()) {
                        methodLensLayer.scrollByLines(18.0);
                        repaint();
                        return;
                    }
                    if (isGhostActive()) {
                        if (ghostMaxCamZ > 0.05) {
                            setGhostClimbTargetZ(ghostClimbTargetZ - 2.8);
                        }
                    }
                }
        );

        // Both plain and shifted '=' zoom in, since '+' shares that key on many layouts, and so
        // does the keypad plus. Each step is 1.18 or its inverse.
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0), "zoomIn", () -> zoomCenter(1.18));
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.SHIFT_DOWN_MASK), "zoomInShift", () -> zoomCenter(1.18));
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "zoomInNum", () -> zoomCenter(1.18));
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "zoomOut", () -> zoomCenter(1.0 / 1.18));
        bindKey(im, am, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "zoomOutNum", () -> zoomCenter(1.0 / 1.18));
    }

    private static void bindKey(InputMap im, ActionMap am, KeyStroke stroke, String name, Runnable action) {
        // Registers the action under its name, so a repeated name replaces the earlier action.
        im.put(stroke, name);
        am.put(name, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                action.run();
            }
        });
    }

    private void adjustIsoSquash(double delta) {
        // Adjusting the tilt in flat mode first switches to 2.5D with animation. An open, settled
        // ghost is reframed for the new squash.
        if (!mode25D && !isGhostActive()) {
            set25D(true, true);
        }
        projection.adjustIsoSquash(delta);
        if (isGhostActive() && !ghostAnimating) {
            reframeActiveGhostImmediate();
        }
        showIsoToast();
        notifyStatusListeners();
    }

    private void adjustIsoAngle(double deltaDeg) {
        if (!mode25D && !isGhostActive()) {
            set25D(true, true);
        }
        projection.adjustIsoAngleDeg(deltaDeg);
        if (isGhostActive() && !ghostAnimating) {
            reframeActiveGhostImmediate();
        }
        showIsoToast();
        notifyStatusListeners();
    }

    private void showIsoToast() {
        // Locale.US keeps a decimal point in the horizon value whatever the default locale.
        showToast(String.format(
                Locale.US,
                "2.5D horizon %.2f · angle %.0f°",
                projection.getIsoSquash(),
                projection.getIsoAngleDeg()
        ));
    }

    private void zoomCenter(double factor) {
        // Zooms about the panel center. Ignored in a ghost, and in an image lens with nothing
        // loaded.
        if (isImageLensActive()) {
            if (!imageLensLayer.hasLoadedImage()) {
                return;
            }
            imageLensLayer.zoomCenterByFactor(factor);
            notifyStatusListeners();
            repaint();
            return;
        }
        if (isGhostActive()) {
            return;
        }
        inertiaActive = false;
        cameraFlying = false;
        projection.zoomAtScreenPoint(factor, getWidth() * 0.5, getHeight() * 0.5, getWidth(), getHeight());
        notifyStatusListeners();
        repaint();
    }

    public void showToast(String message) {
        // A new toast replaces the current one and restarts its 1.6 s timer.
        toastText = message;
        toastUntilNs = System.nanoTime() + TOAST_DURATION_NS;
        ensureTimerRunning();
        repaint();
    }

    private void showGhostBgToast() {
        // Rounded percentage, so 0.3 shows as 30%; 0% is worded as the solo ghost view.
        int pct = (int) Math.round(ghostBgVisibility * 100.0);
        if (pct <= 0) {
            showToast("Background 0% · Solo Ghost");
        } else {
            showToast(String.format("Background %d%%", pct));
        }
    }

    private void showFileBgToast() {
        int pct = (int) Math.round(fileViewBgVisibility * 100.0);
        if (pct <= 0) {
            showToast("Background 0% · Solo View");
        } else {
            showToast(String.format("Background %d%%", pct));
        }
    }

    private boolean updateHover(int mouseX, int mouseY) {
        // Recomputes hover for the active level and sets the cursor. Returns true when something
        // visible changed and a repaint is needed. Each level checks its controls first and
        // hit-tests content only when no control is under the pointer. Movement alone counts as a
        // change while the pointer is over content that follows it.
        boolean mouseMoved = mouseX != hoverMouseX || mouseY != hoverMouseY;
        hoverMouseX = mouseX;
        hoverMouseY = mouseY;

        if (isImageLensActive()) {
            boolean newDim = imageLensLayer.isOverDimRail(mouseX, mouseY);
            boolean newAny = imageLensLayer.isOverAnyActionButton(mouseX, mouseY);
            boolean overViewport = imageLensLayer.isOverViewport(mouseX, mouseY);
            // The image lens asks for a repaint whenever an action button is under the pointer,
            // and on any movement over the viewport or the HUD bar.
            boolean changed = newDim != imageDimHovered
                    || newAny
                    || (mouseMoved && (overViewport || imageLensLayer.isOverHudBar(mouseX, mouseY)));
            imageDimHovered = newDim;
            if (!draggingImageDimRail && !draggingImagePan) {
                if (newAny) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (newDim) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
            return changed;
        }

        if (isMethodLensActive()) {
            boolean newShading = methodLensLayer.isOverShadingButton(mouseX, mouseY);
            boolean newBack = methodLensLayer.isOverBackButton(mouseX, mouseY);
            boolean newGhostOff = methodLensLayer.isOverGhostOffButton(mouseX, mouseY);
            boolean newDim = methodLensLayer.isOverDimRail(mouseX, mouseY);
            boolean newMinimap = methodLensLayer.isOverMinimap(mouseX, mouseY);

            // The hovered code line is compared before and after the layer update.
            int prevHoverLine = methodLensLayer.getHoveredFileLine();
            methodLensLayer.updateHover(mouseX, mouseY, activeLensMember);
            int newHoverLine = methodLensLayer.getHoveredFileLine();

            boolean changed = newShading != lensShadingHovered
                    || newBack != lensBackHovered
                    || newGhostOff != lensOffHovered
                    || newDim != lensDimHovered
                    || prevHoverLine != newHoverLine;

            lensShadingHovered = newShading;
            lensBackHovered = newBack;
            lensOffHovered = newGhostOff;
            lensDimHovered = newDim;
            if (!draggingLensDimRail && !draggingLensMinimap) {
                if (newShading || newBack || newGhostOff || newHoverLine > 0) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (newDim || newMinimap) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
            return changed || (mouseMoved && newHoverLine > 0);
        }

        if (isFileBlueprintActive()) {
            boolean newBack = fileBlueprintLayer.isOverBackButton(mouseX, mouseY);
            boolean newGhostOff = fileBlueprintLayer.isOverGhostOffButton(mouseX, mouseY);
            boolean newDim = fileBlueprintLayer.isOverDimRail(mouseX, mouseY);

            MemberNode pickedMember = null;
            LineageNode pickedLineage = null;
            // Members and lineage are picked only away from the buttons and the rail, and a member
            // hit hides lineage.
            if (!newBack && !newGhostOff && !newDim) {
                pickedMember = fileBlueprintLayer.pickMember(mouseX, mouseY);
                if (pickedMember == null) {
                    pickedLineage = fileBlueprintLayer.pickLineage(mouseX, mouseY);
                }
            }

            boolean changed = newBack != blueprintBackHovered
                    || newGhostOff != blueprintOffHovered
                    || newDim != blueprintDimHovered
                    || !sameId(
                    hoveredBlueprintMember == null ? null : hoveredBlueprintMember.getId(),
                    pickedMember == null ? null : pickedMember.getId())
                    || !sameId(
                    hoveredBlueprintLineage == null ? null : hoveredBlueprintLineage.getId(),
                    pickedLineage == null ? null : pickedLineage.getId());

            blueprintBackHovered = newBack;
            blueprintOffHovered = newGhostOff;
            blueprintDimHovered = newDim;
            hoveredBlueprintMember = pickedMember;
            hoveredBlueprintLineage = pickedLineage;

            if (!draggingBlueprintDimRail && !draggingBlueprintPan) {
                if (newBack || newGhostOff || pickedMember != null || pickedLineage != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (newDim) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
            return changed || (mouseMoved && (pickedMember != null || pickedLineage != null));
        }

        if (isGhostActive()) {
            boolean newOff = ghostTreeLayer.isOverGhostOffButton(mouseX, mouseY);
            boolean newRail = ghostTreeLayer.isOverAltitudeRail(mouseX, mouseY);
            boolean newDim = ghostTreeLayer.isOverDimRail(mouseX, mouseY);
            GhostItem picked = null;
            if (!newOff && !newRail && !newDim) {
                picked = ghostTreeLayer.pickGhostItem(mouseX, mouseY);
            }
            boolean changed = newOff != ghostOffHovered
                    || newRail != railHovered
                    || newDim != dimRailHovered
                    || !sameId(hoveredGhostItem == null ? null : hoveredGhostItem.getId(),
                    picked == null ? null : picked.getId());
            ghostOffHovered = newOff;
            railHovered = newRail;
            dimRailHovered = newDim;
            hoveredGhostItem = picked;
            // Grid hover targets are cleared while a ghost is open.
            hoveredFile = null;
            hoveredFolder = null;
            hoveredTerritory = null;
            hoveredGhostToggleId = null;
            if (!draggingAltitudeRail && !draggingDimRail) {
                if (ghostOffHovered || hoveredGhostItem != null) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                } else if (railHovered || dimRailHovered) {
                    setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
                } else {
                    setCursor(Cursor.getDefaultCursor());
                }
            }
            return changed || (mouseMoved && hoveredGhostItem != null);
        }

        ghostOffHovered = false;
        railHovered = false;
        dimRailHovered = false;
        hoveredGhostItem = null;

        String prevToggle = hoveredGhostToggleId;
        boolean prevDepToggle = depToggleHovered;

        // Priority on the grid is ghost toggle, bedrock pill, dependency stone, folder tile, then
        // file tile. A hit on a toggle makes its territory the hover target, and the bedrock
        // controls clear the territory.
        String toggleHit = territoryLayer.findGhostToggleAt(mouseX, mouseY);
        boolean depToggleOver = toggleHit == null && externalDepsLayer.isOverTogglePill(mouseX, mouseY);
        ExternalDependency depHit = toggleHit == null && !depToggleOver
                ? externalDepsLayer.pickDependency(mouseX, mouseY) : null;

        projection.screenToWorld(mouseX, mouseY, getWidth(), getHeight(), tmpP1);
        // Floor gives the containing cell for negative coordinates too: x = -0.3 is cell -1.
        int gx = (int) Math.floor(tmpP1.x);
        int gy = (int) Math.floor(tmpP1.y);

        boolean overDepUi = depToggleOver || depHit != null;

        FolderTile folder = toggleHit != null || overDepUi ? null
                : folderTileLayer.findFolderAt(mouseX, mouseY, layout, projection, getWidth(), getHeight(), hoveredFolder);
        FileTile file = toggleHit != null || overDepUi || folder != null ? null
                : fileTileLayer.findFileAt(mouseX, mouseY, layout, projection, getWidth(), getHeight(), hoveredFile);

        Territory territory = toggleHit != null
                ? layout.findTerritoryById(toggleHit)
                : (overDepUi ? null : layout.findDeepestTerritoryAt(tmpP1.x, tmpP1.y));

        boolean changed = gx != hoverGridX
                || gy != hoverGridY
                || depToggleOver != prevDepToggle
                || !sameId(hoveredExternalDep == null ? null : hoveredExternalDep.getId(),
                depHit == null ? null : depHit.getId())
                || !sameId(prevToggle, toggleHit)
                || !sameId(hoveredFolder == null ? null : hoveredFolder.getId(), folder == null ? null : folder.getId())
                || !sameId(hoveredFile == null ? null : hoveredFile.getId(), file == null ? null : file.getId())
                || !sameId(hoveredTerritory == null ? null : hoveredTerritory.getId(), territory == null ? null : territory.getId());

        hoverGridX = gx;
        hoverGridY = gy;
        depToggleHovered = depToggleOver;
        hoveredExternalDep = depHit;
        hoveredGhostToggleId = toggleHit;
        hoveredFolder = folder;
        hoveredFile = file;
        hoveredTerritory = territory;

        // During a grid pan the move cursor set at the press stays.
        if (!dragging) {
            setCursor(hoveredGhostToggleId != null
                    || depToggleHovered
                    || hoveredExternalDep != null
                    || hoveredFolder != null
                    || hoveredTerritory != null
                    || hoveredFile != null
                    ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                    : Cursor.getDefaultCursor());
        }
        return changed || (mouseMoved && (hoveredGhostToggleId != null
                || hoveredExternalDep != null
                || hoveredFolder != null
                || hoveredFile != null
                || hoveredTerritory != null));
    }

    private void refreshHoverObjects() {
        // Re-runs hover at the last pointer position after the scene changes under a still
        // pointer. With the pointer outside, the grid and ghost hover is cleared instead.
        if (!pointerInside) {
            hoveredFile = null;
            hoveredFolder = null;
            hoveredTerritory = null;
            hoveredGhostToggleId = null;
            hoveredGhostItem = null;
            ghostOffHovered = false;
            railHovered = false;
            return;
        }
        updateHover(hoverMouseX, hoverMouseY);
    }

    private static boolean sameId(String a, String b) {
        // Null-safe equality, where two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    private void notifyStatusListeners() {
        for (Runnable listener : statusListeners) {
            listener.run();
        }
    }

    private void ensureTimerRunning() {
        // Starting is idempotent, so every animation starter can call it.
        if (!frameTimer.isRunning()) {
            frameTimer.start();
        }
    }

    private void onAnimationTick() {
        // Advances every time-based animation once per tick: ghost transition, ghost climb, mode
        // switch, camera flight, inertia, toast expiry and activity effects. Each one sets
        // needsMore while unfinished, and the timer stops when none does. Fractions come from
        // elapsed nanoseconds, so coalesced ticks do not stretch a transition.
        long nowNs = System.nanoTime();
        boolean needsMore = false;

        if (ghostAnimating) {
            double t = (nowNs - ghostAnimStartNs) / (double) GHOST_TRANSITION_NS;
            // At the end of a close, the snapshot is applied exactly and the ghost is dropped. At
            // the end of an open, the targets are applied exactly, so easing leaves no residue.
            if (t >= 1.0) {
                ghostAnimating = false;
                ghostOpenProgress = ghostTargetOpenProgress;
                if (ghostClosing) {
                    if (hasPreGhostSnapshot) {
                        projection.setProjectionState(preGhostIsoFactor, preGhostIsoAngle, preGhostIsoSquash);
                        projection.setCamera(preGhostCamX, preGhostCamY);
                        projection.setCamZ(0.0);
                        projection.setZoom(preGhostZoom);
                    } else {
                        projection.setCamZ(0.0);
                    }
                    activeGhost = null;
                    hasPreGhostSnapshot = false;
                    ghostClosing = false;
                    ghostMaxCamZ = 0.0;
                    ghostClimbTargetZ = 0.0;
                    ghostTreeLayer.clearInteractiveState();
                } else {
                    projection.setProjectionState(ghostTargetIso, ghostTargetAngle, ghostTargetSquash);
                    projection.setCamera(ghostTargetCamX, ghostTargetCamY);
                    projection.setCamZ(ghostTargetCamZ);
                    projection.setZoom(ghostTargetZoom);
                }
                refreshHoverObjects();
                notifyStatusListeners();
            } else {
                double e = easeInOutCubic(t);
                double isoT = ghostStartIso + (ghostTargetIso - ghostStartIso) * e;
                double angleT = ghostStartAngle + (ghostTargetAngle - ghostStartAngle) * e;
                double squashT = ghostStartSquash + (ghostTargetSquash - ghostStartSquash) * e;
                double camXT = ghostStartCamX + (ghostTargetCamX - ghostStartCamX) * e;
                double camYT = ghostStartCamY + (ghostTargetCamY - ghostStartCamY) * e;
                double camZT = ghostStartCamZ + (ghostTargetCamZ - ghostStartCamZ) * e;
                // Zoom is interpolated in log space, so equal time covers equal zoom ratios: from
                // 0.5 to 2.0 the midpoint is 1.0, not 1.25.
                double logStart = Math.log(ghostStartZoom);
                double logEnd = Math.log(ghostTargetZoom);
                double zoomT = Math.exp(logStart + (logEnd - logStart) * e);
                projection.setProjectionState(isoT, angleT, squashT);
                projection.setCamera(camXT, camYT);
                projection.setCamZ(camZT);
                projection.setZoom(zoomT);
                ghostOpenProgress = ghostStartOpenProgress
                        + (ghostTargetOpenProgress - ghostStartOpenProgress) * e;
                needsMore = true;
                notifyStatusListeners();
            }
        }

        // Climbing runs only after the open transition ends. Each tick covers 28% of the remaining
        // distance and snaps once within 0.01, so a gap of 4 leaves 2.88 after one tick.
        if (ghostClimbing && isGhostActive() && !ghostAnimating) {
            double currentZ = projection.getCamZ();
            double diff = ghostClimbTargetZ - currentZ;
            if (Math.abs(diff) < 0.01) {
                projection.setCamZ(ghostClimbTargetZ);
                ghostClimbing = false;
            } else {
                projection.setCamZ(currentZ + diff * 0.28);
                needsMore = true;
            }
            // Hover is recomputed because the scene moves under a still pointer.
            if (pointerInside) {
                updateHover(hoverMouseX, hoverMouseY);
            }
            notifyStatusListeners();
        }

        if (modeAnimating) {
            double t = (nowNs - modeAnimStartNs) / (double) MODE_TRANSITION_NS;
            if (t >= 1.0) {
                projection.setIsoFactor(modeAnimTargetIso);
                modeAnimating = false;
            } else {
                double e = easeInOutCubic(t);
                projection.setIsoFactor(modeAnimStartIso + (modeAnimTargetIso - modeAnimStartIso) * e);
                needsMore = true;
            }
        }

        if (cameraFlying) {
            double t = (nowNs - flyStartNs) / (double) CAMERA_FLY_NS;
            if (t >= 1.0) {
                projection.setCamera(flyTargetCamX, flyTargetCamY);
                projection.setZoom(flyTargetZoom);
                cameraFlying = false;
            } else {
                double e = easeInOutCubic(t);
                double camX = flyStartCamX + (flyTargetCamX - flyStartCamX) * e;
                double camY = flyStartCamY + (flyTargetCamY - flyStartCamY) * e;
                double logStart = Math.log(flyStartZoom);
                double logEnd = Math.log(flyTargetZoom);
                double zoom = Math.exp(logStart + (logEnd - logStart) * e);
                projection.setCamera(camX, camY);
                projection.setZoom(zoom);
                needsMore = true;
            }
            notifyStatusListeners();
        }

        if (inertiaActive) {
            // The throw pans by the current velocity, then decays it by INERTIA_DECAY.
            projection.panByScreenDelta(dragVelX, dragVelY);
            dragVelX *= INERTIA_DECAY;
            dragVelY *= INERTIA_DECAY;
            if (Math.hypot(dragVelX, dragVelY) < INERTIA_STOP_SPEED) {
                inertiaActive = false;
                dragVelX = 0.0;
                dragVelY = 0.0;
            } else {
                needsMore = true;
            }
        }

        // When the toast expires, its text is cleared; until then the timer keeps running so the
        // fade is drawn.
        if (toastUntilNs > 0L) {
            long remaining = toastUntilNs - nowNs;
            if (remaining <= 0L) {
                toastUntilNs = 0L;
                toastText = null;
            } else {
                needsMore = true;
            }
        }

        // Activity effects keep the timer alive. Fast pulses repaint every tick, and slow embers
        // alone repaint at most every 80 ms. With no effects at all, every tick repaints.
        boolean hasActiveFx = activityTracker.hasActiveAnimations(nowNs);
        boolean isActiveFastPulse = hasActiveFx && activityTracker.hasFastPulse(nowNs);

        boolean foregroundMotion = needsMore || isActiveFastPulse;
        // Without live effects every tick repaints; with only slow embers, repaints are throttled
        boolean shouldRepaintNow = foregroundMotion || !hasActiveFx;
        // Only slow effects are running here, so a repaint is granted once 80 ms have passed since
        // the last one.
        if (hasActiveFx && !shouldRepaintNow && nowNs - lastEmberRepaintNs >= EMBER_REPAINT_STEP_NS) {
            shouldRepaintNow = true;
            lastEmberRepaintNs = nowNs;
        }
        needsMore = needsMore || hasActiveFx;

        if (shouldRepaintNow) {
            // A repaint for a fast pulse also resets the slow-effect clock.
            if (isActiveFastPulse) {
                lastEmberRepaintNs = nowNs;
            }
            repaint();
        }
        if (!needsMore) {
            frameTimer.stop();
        }
    }

    private static double easeInOutCubic(double t) {
        // Cubic ease-in-out over 0..1: 0.25 maps to 0.0625, 0.5 to 0.5 and 0.75 to 0.9375,
        // symmetric about the midpoint.
        if (t < 0.5) {
            return 4.0 * t * t * t;
        }
        double u = -2.0 * t + 2.0;
        return 1.0 - (u * u * u) / 2.0;
    }

    /**
     * Draws from back to front: background, grid and origin, hovered cell, dependency bedrock,
     * layout edges, territories, flow floor effects, file and folder tiles, territory labels, flow
     * arcs and bedrock header. Then come the ghost, blueprint, method lens and image lens
     * overlays, dependency hints, hover card and toast. Grid interaction highlights are off while
     * any overlay is rendered.
     */
    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        // Works on a copy, so rendering hints and transforms do not leak to the caller; the copy
        // is disposed in the finally block.
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

            g.setColor(GridStyle.FIELD_BACKGROUND);
            g.fillRect(0, 0, w, h);

            // Visible world bounds are refreshed first and passed to the grid and the layer
            // paints.
            projection.visibleWorldBounds(w, h, worldBounds);

            paintGrid(g, w, h);
            paintOriginPip(g, w, h);

            boolean ghostView = isGhostRendered();
            // Bedrock and dependency hover effects respond only on the plain grid.
            boolean bedrockInteractive = !ghostView && activeFileAnatomy == null && !isImageLensActive();

            // Dependency isolated by hover or pin
            ExternalDependency bedrockFocus = bedrockInteractive
                    ? (hoveredExternalDep != null ? hoveredExternalDep : dependencyGraph.findById(pinnedExternalDepId))
                    : null;
            // A hovered stone takes precedence over the pinned one.
            String isolateDepId = bedrockFocus != null ? bedrockFocus.getId() : null;
            Set<String> isolateDepFiles = bedrockFocus != null ? bedrockFocus.getDependentFiles() : null;

            // Dependencies of the hovered file, folder or territory
            List<ExternalDependency> hoverDeps = List.of();
            Set<String> hoverDepIds = Set.of();
            String hoverLabelName = null;

            // Hover dependencies are gathered only when no dependency is isolated. A territory
            // hovered through its ghost toggle is skipped.
            if (bedrockInteractive && bedrockFocus == null && pointerInside && !dragging) {
                if (hoveredFile != null) {
                    hoverDeps = dependencyGraph.getDependenciesForFile(hoveredFile.getNode().getRelativePath(), showJdkCoreDeps);
                    hoverLabelName = hoveredFile.getNode().getName();
                } else if (hoveredFolder != null) {
                    hoverDeps = dependencyGraph.getDependenciesForFolder(hoveredFolder.getRelativePath(), showJdkCoreDeps);
                    hoverLabelName = hoveredFolder.getName();
                } else if (hoveredTerritory != null && hoveredGhostToggleId == null) {
                    hoverDeps = dependencyGraph.getDependenciesForFolder(hoveredTerritory.getRelativePath(), showJdkCoreDeps);
                    hoverLabelName = hoveredTerritory.getName();
                }

                if (!hoverDeps.isEmpty()) {
                    Set<String> ids = new HashSet<>();
                    for (ExternalDependency d : hoverDeps) {
                        ids.add(d.getId());
                    }
                    hoverDepIds = ids;
                }
            }

            // The hovered cell outline shows only when nothing else on the grid is under the
            // pointer.
            if (!ghostView && pointerInside && !dragging
                    && hoveredFile == null && hoveredFolder == null && hoveredTerritory == null
                    && hoveredExternalDep == null && !depToggleHovered) {
                paintHoveredGridCell(g, w, h);
            }

            externalDepsLayer.paintBedrockAndStones(
                    g,
                    layout,
                    dependencyGraph,
                    showJdkCoreDeps,
                    projection,
                    w,
                    h,
                    bedrockInteractive ? hoveredExternalDep : null,
                    bedrockInteractive ? pinnedExternalDepId : null,
                    hoverDepIds
            );

            long nowNs = System.nanoTime();
            if (!layout.getEdges().isEmpty()) {
                // The breadcrumb chain of the hovered file, folder or territory, or of the focus
                // when nothing is hovered, becomes the active territory set handed to the edge
                // layer.
                Set<String> topologyActiveTerrIds = Set.of();
                if (bedrockInteractive) {
                    String terrSeedId = null;
                    if (pointerInside && !dragging) {
                        if (hoveredFile != null) {
                            terrSeedId = hoveredFile.getTerritoryId();
                        } else if (hoveredFolder != null) {
                            terrSeedId = hoveredFolder.getId();
                        } else if (hoveredTerritory != null) {
                            terrSeedId = hoveredTerritory.getId();
                        }
                    }
                    if (terrSeedId == null) terrSeedId = focusedTerritoryId;

                    if (terrSeedId != null) {
                        List<Territory> chain = layout.breadcrumbChain(terrSeedId);
                        if (!chain.isEmpty()) {
                            Set<String> bounds = new HashSet<>(chain.size() * 2);
                            for (Territory t : chain) {
                                bounds.add(t.getId());
                            }
                            topologyActiveTerrIds = bounds;
                        }
                    }
                }
                layoutEdgeLayer.paint(g, layout, projection, w, h, topologyActiveTerrIds, activityTracker, nowNs);
            }
            territoryLayer.paint(g, layout, projection, w, h, worldBounds,
                    ghostView ? null : hoveredTerritory, focusedTerritoryId, dependencyGraph, isolateDepId, activityTracker, nowNs);

            // Flow file visibility is not applied while a dependency is isolated.
            final Set<String> flowVisibleFiles = activeFlowTrace != null && bedrockFocus == null
                    ? activeFlowTrace.getVisibleFiles(flowVisibleMaxHop)
                    : null;

            if (activeFlowTrace != null && bedrockInteractive) {
                flowOverlayLayer.paintFloorEffects(g, layout, projection, w, h, activeFlowTrace, flowVisibleMaxHop, hoveredFlowStep);
            }

            fileTileLayer.paint(g, layout, projection, w, h, worldBounds,
                    ghostView ? null : hoveredFile, activityTracker, nowNs, isolateDepFiles, flowVisibleFiles);

            folderTileLayer.paint(g, layout, projection, w, h, worldBounds,
                    ghostView ? null : hoveredFolder, dependencyGraph, isolateDepId, activityTracker, nowNs, bedrockFocus != null ? null : activeFlowTrace, flowVisibleMaxHop);

            territoryLayer.paintLabels(g, layout, projection, w, h, worldBounds,
                    ghostView ? null : hoveredTerritory, focusedTerritoryId, !ghostView, hoveredGhostToggleId, activityTracker, nowNs);

            if (activeFlowTrace != null && bedrockInteractive) {
                flowOverlayLayer.paintArcsAndBadges(g, layout, projection, w, h, activeFlowTrace, flowVisibleMaxHop, hoveredFlowStep, hoveredFile);
            }

            externalDepsLayer.paintHeaderPill(g, layout, dependencyGraph, showJdkCoreDeps, projection, w, h,
                    bedrockInteractive && depToggleHovered, bedrockInteractive ? pinnedExternalDepId : null);

            boolean structuredOverlay = activeFileAnatomy != null || isImageLensActive();

            // With a file or image level on top, the ghost is drawn shrunk to 70% and shifted up
            // and left by 14% and 8% of the viewport, and its hover, pin and controls are
            // disabled.
            if (ghostView) {
                AffineTransform savedBelow = g.getTransform();
                if (structuredOverlay) {
                    g.translate(-w * 0.14, -h * 0.08);
                    g.scale(0.70, 0.70);
                }
                ghostTreeLayer.paint(
                        g,
                        activeGhost,
                        projection,
                        w,
                        h,
                        ghostOpenProgress,
                        ghostMaxCamZ,
                        ghostBgVisibility,
                        structuredOverlay ? null : hoveredGhostItem,
                        structuredOverlay ? null : pinnedGhostItemId,
                        !structuredOverlay && ghostOffHovered,
                        !structuredOverlay && railHovered,
                        !structuredOverlay && dimRailHovered,
                        !structuredOverlay,
                        activityTracker,
                        nowNs,
                        activeFlowTrace,
                        flowVisibleMaxHop
                );
                if (structuredOverlay) {
                    g.setTransform(savedBelow);
                }
            }

            if (activeFileAnatomy != null) {
                boolean lensActive = activeLensMember != null;
                // With a lens open, the blueprint is likewise shrunk to 76% and shifted, drawn at
                // a fixed background of 0.22 with hover disabled.
                AffineTransform savedBlueprint = g.getTransform();
                if (lensActive) {
                    g.translate(-w * 0.11, -h * 0.07);
                    g.scale(0.76, 0.76);
                }
                fileBlueprintLayer.paint(
                        g,
                        activeFileAnatomy,
                        projection,
                        w,
                        h,
                        lensActive ? 0.22 : fileViewBgVisibility,
                        activeGhost != null,
                        !lensActive,
                        sourceHillsEnabled,
                        sourceHillsLighterDeeper,
                        lensActive ? null : hoveredBlueprintMember,
                        lensActive ? null : hoveredBlueprintLineage,
                        !lensActive && blueprintBackHovered,
                        !lensActive && blueprintOffHovered,
                        !lensActive && blueprintDimHovered,
                        activityTracker,
                        nowNs,
                        activeFlowTrace,
                        flowVisibleMaxHop
                );
                if (lensActive) {
                    g.setTransform(savedBlueprint);
                }
            }

            if (isMethodLensActive()) {
                // The flow-highlighted lines of the open file are passed to the lens, limited by
                // the current hop.
                Set<Integer> flowHighlights = activeFlowTrace != null && activeFileAnatomy != null
                        ? activeFlowTrace.highlightedLinesForFile(activeFileAnatomy.getRelativePath(), flowVisibleMaxHop)
                        : Set.of();
                methodLensLayer.paint(
                        g,
                        activeFileAnatomy,
                        activeLensMember,
                        w,
                        h,
                        fileViewBgVisibility,
                        sourceHillsEnabled,
                        hoverMouseX,
                        hoverMouseY,
                        lensShadingHovered,
                        lensBackHovered,
                        lensOffHovered,
                        lensDimHovered,
                        flowHighlights
                );
            }

            if (isImageLensActive()) {
                imageLensLayer.paint(g, w, h, fileViewBgVisibility, activeGhost != null,
                        hoverMouseX, hoverMouseY, imageDimHovered);
            }

            if (bedrockInteractive && !hoverDeps.isEmpty()) {
                externalDepsLayer.paintPerimeterHints(g, w, hoverLabelName, hoverDeps);
            }

            // Hover cards are suppressed during any drag and in the method and image lenses.
            if (pointerInside && !dragging && !draggingAltitudeRail && !draggingDimRail && !draggingBlueprintPan
                    && !draggingBlueprintDimRail && !draggingLensMinimap && !draggingLensDimRail
                    && !draggingImagePan && !draggingImageDimRail
                    && !isMethodLensActive() && !isImageLensActive()) {
                if (isFileBlueprintActive()) {
                    if (hoveredBlueprintMember != null) {
                        hoverCardLayer.paintBlueprintMember(g, w, h, hoverMouseX, hoverMouseY,
                                activeFileAnatomy, hoveredBlueprintMember);
                    } else if (hoveredBlueprintLineage != null) {
                        hoverCardLayer.paintBlueprintLineage(g, w, h, hoverMouseX, hoverMouseY,
                                activeFileAnatomy, hoveredBlueprintLineage);
                    }
                } else if (isGhostActive()) {
                    if (hoveredGhostItem != null) {
                        boolean ghostItemPinned = sameId(pinnedGhostItemId, hoveredGhostItem.getId());
                        hoverCardLayer.paintGhostItem(
                                g,
                                w,
                                h,
                                hoverMouseX,
                                hoverMouseY,
                                hoveredGhostItem,
                                ghostItemPinned
                        );
                    }
                } else if (!ghostView && hoveredExternalDep != null) {
                    boolean depPinned = sameId(pinnedExternalDepId, hoveredExternalDep.getId());
                    hoverCardLayer.paintExternalDepCard(g, w, h, hoverMouseX, hoverMouseY,
                            hoveredExternalDep, depPinned);
                } else if (!ghostView && !depToggleHovered) {
                    hoverCardLayer.paint(
                            g,
                            w,
                            h,
                            hoverMouseX,
                            hoverMouseY,
                            hoveredFile,
                            hoveredFolder,
                            hoveredTerritory,
                            hoveredGhostToggleId != null
                    );
                }
            }

            paintToast(g, w, h);
        } finally {
            g.dispose();
        }
    }

    private void paintGrid(Graphics2D g, int width, int height) {
        // World bounds are padded by one unit, so lines at the edge still reach it. The style
        // decides per layer, from the on-screen spacing of one unit, whether that layer is drawn
        // at all. Minor lines skip multiples of 5 and major lines skip multiples of 25, so no line
        // is drawn twice.
        double minX = worldBounds[0] - 1;
        double maxX = worldBounds[1] + 1;
        double minY = worldBounds[2] - 1;
        double maxY = worldBounds[3] + 1;
        double spacing = projection.getPerpendicularLineSpacingPx();

        Color minor = style.minorLineColor(spacing);
        if (minor != null) {
            g.setColor(minor);
            g.setStroke(strokeMinor);
            drawGridLayer(g, width, height, minX, maxX, minY, maxY, 1, MAJOR_STEP);
        }
        Color major = style.majorLineColor(spacing);
        if (major != null) {
            g.setColor(major);
            g.setStroke(strokeMajor);
            drawGridLayer(g, width, height, minX, maxX, minY, maxY, MAJOR_STEP, SUPER_MAJOR_STEP);
        }
        Color superMajor = style.superMajorLineColor(spacing);
        if (superMajor != null) {
            // The coarsest step grows by 5 until lines are at least 22 px apart, capped at 15625,
            // which is four multiplications up from 25. At 0.3 px per unit a step of 25 gives 7.5
            // px, so the step becomes 125 at 37.5 px.
            int step = SUPER_MAJOR_STEP;
            while (spacing * step < 22.0 && step < 15625) {
                step *= MAJOR_STEP;
            }
            g.setColor(superMajor);
            g.setStroke(strokeSuper);
            drawGridLayer(g, width, height, minX, maxX, minY, maxY, step, 0);
        }

        // Axes are drawn last, over the grid, and only when zero lies within the padded bounds.
        g.setStroke(strokeAxis);
        Color axisX = style.xAxisColor();
        if (axisX != null && minY <= 0.0 && maxY >= 0.0) {
            g.setColor(axisX);
            drawWorldSegment(g, width, height, minX, 0.0, maxX, 0.0);
        }
        Color axisY = style.yAxisColor();
        if (axisY != null && minX <= 0.0 && maxX >= 0.0) {
            g.setColor(axisY);
            drawWorldSegment(g, width, height, 0.0, minY, 0.0, maxY);
        }
    }

    private void drawGridLayer(
            Graphics2D g,
            int width,
            int height,
            double minX,
            double maxX,
            double minY,
            double maxY,
            int step,
            int excludeMajorStep
    ) {
        // Draws vertical lines, then horizontal lines, at multiples of step. It skips 0, which the
        // axes own, and multiples of excludeMajorStep, which a coarser layer draws. floorDiv
        // rounds toward negative infinity, so the first line sits at or below the bound: minX -7.3
        // with step 5 starts at -10.
        long startV = Math.floorDiv((long) Math.floor(minX), step) * step;
        long endV = (long) Math.ceil(maxX);
        for (long v = startV; v <= endV; v += step) {
            if (v == 0L) {
                continue;
            }
            if (excludeMajorStep > 0 && Math.floorMod(v, excludeMajorStep) == 0) {
                continue;
            }
            drawWorldSegment(g, width, height, v, minY, v, maxY);
        }
        long startH = Math.floorDiv((long) Math.floor(minY), step) * step;
        long endH = (long) Math.ceil(maxY);
        for (long v = startH; v <= endH; v += step) {
            if (v == 0L) {
                continue;
            }
            if (excludeMajorStep > 0 && Math.floorMod(v, excludeMajorStep) == 0) {
                continue;
            }
            drawWorldSegment(g, width, height, minX, v, maxX, v);
        }
    }

    private void drawWorldSegment(
            Graphics2D g,
            int width,
            int height,
            double wx1,
            double wy1,
            double wx2,
            double wy2
    ) {
        // Projects both endpoints into the shared scratch points and draws one line.
        projection.worldToScreen(wx1, wy1, width, height, tmpP1);
        projection.worldToScreen(wx2, wy2, width, height, tmpP2);
        tmpLine.setLine(tmpP1.x, tmpP1.y, tmpP2.x, tmpP2.y);
        g.draw(tmpLine);
    }

    private void paintHoveredGridCell(Graphics2D g, int width, int height) {
        // Projects the four corners of the unit cell, so the outline follows the current tilt.
        tmpQuad.reset();
        projection.worldToScreen(hoverGridX, hoverGridY, width, height, tmpP1);
        tmpQuad.moveTo(tmpP1.x, tmpP1.y);
        projection.worldToScreen(hoverGridX + 1, hoverGridY, width, height, tmpP1);
        tmpQuad.lineTo(tmpP1.x, tmpP1.y);
        projection.worldToScreen(hoverGridX + 1, hoverGridY + 1, width, height, tmpP1);
        tmpQuad.lineTo(tmpP1.x, tmpP1.y);
        projection.worldToScreen(hoverGridX, hoverGridY + 1, width, height, tmpP1);
        tmpQuad.lineTo(tmpP1.x, tmpP1.y);
        tmpQuad.closePath();

        g.setColor(GridStyle.HOVER_TILE_FILL);
        g.fill(tmpQuad);
        g.setStroke(strokeHover);
        g.setColor(GridStyle.HOVER_TILE_BORDER);
        g.draw(tmpQuad);
    }

    private void paintOriginPip(Graphics2D g, int width, int height) {
        // The origin marker is a diamond of radius 3, skipped when the origin lies more than 16 px
        // outside the panel.
        Color pip = style.originPipColor();
        if (pip == null) {
            return;
        }
        projection.worldToScreen(0, 0, width, height, tmpP1);
        if (tmpP1.x < -16 || tmpP1.x > width + 16 || tmpP1.y < -16 || tmpP1.y > height + 16) {
            return;
        }
        double r = 3.0;
        tmpQuad.reset();
        tmpQuad.moveTo(tmpP1.x, tmpP1.y - r);
        tmpQuad.lineTo(tmpP1.x + r, tmpP1.y);
        tmpQuad.lineTo(tmpP1.x, tmpP1.y + r);
        tmpQuad.lineTo(tmpP1.x - r, tmpP1.y);
        tmpQuad.closePath();
        g.setColor(pip);
        g.fill(tmpQuad);
    }

    private void paintToast(Graphics2D g, int width, int height) {
        // The toast sits 14 px from the bottom-right corner and fades over its last 350 ms.
        if (toastText == null || toastUntilNs <= 0L) {
            return;
        }
        long remaining = toastUntilNs - System.nanoTime();
        // Fade out over the last 350 ms
        double alpha = Math.max(0.0, Math.min(1.0, remaining / 350_000_000.0));
        // With 175 ms remaining, alpha is 0.5; below 0.01 nothing is drawn.
        if (alpha <= 0.01) {
            return;
        }
        g.setFont(toastFont);
        FontMetrics fm = g.getFontMetrics();
        int padX = 11;
        int padY = 5;
        int boxW = fm.stringWidth(toastText) + padX * 2;
        int boxH = fm.getHeight() + padY * 2 - 2;
        int boxX = width - boxW - 14;
        int boxY = height - boxH - 14;

        RoundRectangle2D.Double box = new RoundRectangle2D.Double(boxX, boxY, boxW, boxH, 10, 10);
        g.setColor(scaleAlpha(GridStyle.HUD_BG, alpha));
        g.fill(box);
        g.setStroke(new BasicStroke(1f));
        g.setColor(scaleAlpha(GridStyle.HUD_BORDER, alpha));
        g.draw(box);
        g.setColor(scaleAlpha(GridStyle.HUD_TEXT, alpha));
        // The baseline is placed so the text is vertically centered in the box.
        int textY = boxY + (boxH - fm.getHeight()) / 2 + fm.getAscent();
        g.drawString(toastText, boxX + padX, textY);
    }

    private static Color scaleAlpha(Color color, double multiplier) {
        // Multiplies the color's own alpha, so an alpha of 200 at 0.5 becomes 100.
        int a = (int) Math.round(color.getAlpha() * Math.max(0, Math.min(1, multiplier)));
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
    }
}
