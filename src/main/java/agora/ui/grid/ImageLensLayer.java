/*
 * Holds the state of one image being viewed and paints it as a full-window overlay: a dimming
 * scrim, a header bar of buttons, a right-edge background slider, and a card showing either the
 * zoomed raster or a status panel. A caller starts a session with beginLoad, ends the load with
 * completeLoaded, completeUnsupported or completeError, and calls paint each frame. Paint rebuilds
 * every hit-test rectangle, so the isOver… queries, zoomCenterByFactor and fitToViewport work
 * against the layout of the last painted frame. Zoom and pan are a scale plus an offset of the
 * image centre from the viewport centre, and the input methods change them only while a decoded
 * image is present.
 */
package agora.ui.grid;

import agora.model.FileKind;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.Locale;

/**
 * ImageLens — zoom/pan native image viewer card.
 *
 * <p>This layer encapsulates:
 * <ul>
 *   <li>Load state of the viewed file (loading, loaded, unsupported, error).</li>
 *   <li>Logical zoom/pan state; rendering is a single-pass {@link Graphics2D#drawImage}.</li>
 *   <li>Interactive header HUD and paintable dim rail.</li>
 *   <li>Hit-test hooks for SVG XML source inspection and OS-level external viewers.</li>
 * </ul>
 */
final class ImageLensLayer {

    /**
     * Phase of the current session. beginLoad and clear set LOADING, and each complete… method
     * sets its own state. Paint draws the raster only for LOADED with a non-null image. Every
     * other case gets the status panel, and LOADING gets a shorter panel with no status line and
     * no buttons.
     */
    enum LoadState {
        LOADING,
        LOADED,
        UNSUPPORTED,
        ERROR
    }

    // Palette
    private static final Color SEAFOAM_RIM = new Color(96, 206, 214);
    private static final Color TEXT_PRIMARY = new Color(238, 244, 252);
    private static final Color TEXT_SECONDARY = new Color(162, 178, 202);
    private static final Color TEXT_MUTED = new Color(116, 132, 156);
    private static final Color ACCENT_GOLD = new Color(242, 192, 92);
    /**
     * These two colours are used for the checkerboard behind images and again behind the small
     * colour sample in the cursor readout.
     */
    private static final Color CHECKER_A = new Color(30, 36, 48);
    private static final Color CHECKER_B = new Color(43, 52, 68);

    /**
     * Bounds enforced by zoomToAtPoint and computeInitialFit. At 0.10 the image is drawn at one
     * tenth size, and at 16 each source pixel becomes a 16-pixel square.
     */
    static final double MIN_ZOOM = 0.10;
    static final double MAX_ZOOM = 16.00;

    /**
     * Paints the small image-kind swatch both in the header title block and at the top of the
     * status panel.
     */
    private final TileShapeRenderer shapeRenderer = new TileShapeRenderer();
    private final Font hudTitleFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
    private final Font hudMetaFont = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
    private final Font hudBtnFont = new Font(Font.SANS_SERIF, Font.BOLD, 11);
    private final Font monoSmallFont = new Font(Font.MONOSPACED, Font.PLAIN, 11);
    private final Font cardTitleFont = new Font(Font.SANS_SERIF, Font.BOLD, 15);
    private final Font cardBodyFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    private final Font railFont = new Font(Font.MONOSPACED, Font.BOLD, 9);

    // Session state
    private Path filePath;
    private String fileName = "";
    private String relativePath = "";
    private String extension = "";
    private long fileSizeBytes = 0L;
    private LoadState loadState = LoadState.LOADING;
    private BufferedImage image = null;
    private String statusDetail = "";
    /**
     * Screen pixels per image pixel, so 2.0 draws a 100-pixel-wide image 200 pixels wide.
     */
    private double zoom = 1.0;
    /**
     * panX and panY are the screen-pixel offset of the image centre from the viewport centre, so
     * 0,0 centres the image.
     */
    private double panX = 0.0;
    private double panY = 0.0;
    /**
     * Set while a fit is owed but the viewport size is not yet known. Paint performs the fit on
     * the first LOADED frame. Any manual zoom or pan clears it so a later paint will not override
     * the user.
     */
    private boolean pendingInitialFit = true;
    private boolean checkerEnabled = true;
    /**
     * Set by paint and cleared by clear or a paint with no session or zero size. The hit tests
     * return false until a frame has been painted.
     */
    private boolean visible = false;
    private boolean dimRailVisible = false;

    // Hit-test bounds (reconstructed each frame)
    private final Rectangle2D.Double hudBarBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double fitBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double oneToOneBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double checkerBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double svgSourceBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double openExtBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double backBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double ghostOffBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double cardBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double viewportBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double fallbackOpenBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double fallbackSvgBtnBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailTrackBounds = new Rectangle2D.Double();
    private final Rectangle2D.Double dimRailOuterBounds = new Rectangle2D.Double();

    // Cached drawn image bounds for hover queries
    private double lastImgLeft = 0.0;
    private double lastImgTop = 0.0;
    private double lastImgW = 0.0;
    private double lastImgH = 0.0;
    private boolean hasLastImgRect = false;

    /**
     * Resets the session for a new file. A null name or path becomes empty, and a negative size
     * becomes 0. The extension is lowercased, so "photo.PNG" gives "png". Zoom and pan go back to
     * 1:1 centred with a fit pending, so the first loaded frame fits the image. The visible flag
     * and the checker choice are left as they are, so the checker setting carries across files.
     */
    void beginLoad(Path filePath, String name, String relPath, long sizeBytes) {
        this.filePath = filePath;
        this.fileName = name != null ? name : "";
        this.relativePath = relPath != null ? relPath : "";
        this.extension = extractExtension(fileName);
        this.fileSizeBytes = Math.max(0L, sizeBytes);
        this.loadState = LoadState.LOADING;
        this.image = null;
        this.statusDetail = "Decoding image…";
        this.zoom = 1.0;
        this.panX = 0.0;
        this.panY = 0.0;
        this.pendingInitialFit = true;
        this.hasLastImgRect = false;
    }

    /**
     * A null image leaves hasLoadedImage false. Paint then falls to the status panel with an empty
     * status line and the open buttons.
     */
    void completeLoaded(BufferedImage image) {
        this.image = image;
        this.loadState = LoadState.LOADED;
        this.statusDetail = "";
        // Fits at once when a loading frame already laid out the viewport, so the zoom reported
        // with this load is the fitted one; otherwise the next paint sizes the image.
        fitToViewport();
    }

    void completeUnsupported(String detail) {
        this.image = null;
        this.loadState = LoadState.UNSUPPORTED;
        // A null detail gets a default message. The status panel shows it clipped to the panel
        // width.
        this.statusDetail = detail != null ? detail : "Format not natively decoded by JDK ImageIO";
    }

    void completeError(String detail) {
        this.image = null;
        this.loadState = LoadState.ERROR;
        // A null detail gets a default message, shown the same way as for the unsupported case.
        this.statusDetail = detail != null ? detail : "Could not decode image file";
    }

    /**
     * Ends the session. Clearing filePath makes isActive false, and dropping both visibility flags
     * makes every hit test fail at once instead of after the next paint. Zoom, pan and the checker
     * flag are not touched here, and beginLoad resets zoom and pan when the next file starts.
     */
    void clear() {
        this.filePath = null;
        this.fileName = "";
        this.relativePath = "";
        this.extension = "";
        this.fileSizeBytes = 0L;
        this.image = null;
        this.loadState = LoadState.LOADING;
        this.statusDetail = "";
        this.visible = false;
        this.dimRailVisible = false;
        this.hasLastImgRect = false;
    }

    boolean isActive() {
        return filePath != null;
    }

    /**
     * The extension is already lowercased, so "Logo.SVG" also counts.
     */
    boolean isSvg() {
        return "svg".equals(extension);
    }

    /**
     * Both conditions are needed: a LOADED state with a null image, from completeLoaded(null), is
     * treated as not loaded.
     */
    boolean hasLoadedImage() {
        return loadState == LoadState.LOADED && image != null;
    }

    Path getFilePath() {
        return filePath;
    }

    String getFileName() {
        return fileName;
    }

    String getRelativePath() {
        return relativePath;
    }

    double getZoom() {
        return zoom;
    }

    boolean isCheckerEnabled() {
        return checkerEnabled;
    }

    // --- Zoom / pan / toggle math ---

    void toggleChecker() {
        // The header button's label and highlight follow on the next paint.
        this.checkerEnabled = !checkerEnabled;
    }

    /**
     * A viewport of 20 pixels or less in either direction is treated as not yet laid out; before
     * the first paint it is 0×0. In that case only the pending flag is set, so paint fits on its
     * first LOADED frame.
     */
    void fitToViewport() {
        if (!hasLoadedImage()) return;
        if (viewportBounds.width <= 20.0 || viewportBounds.height <= 20.0) {
            pendingInitialFit = true;
            return;
        }
        computeInitialFit(viewportBounds.width, viewportBounds.height);
        pendingInitialFit = false;
    }

    /**
     * Zero pan puts the image centre on the viewport centre, and clearing the pending flag stops
     * paint from refitting.
     */
    void setOneToOneCentered() {
        if (!hasLoadedImage()) return;
        zoom = 1.0;
        panX = 0.0;
        panY = 0.0;
        pendingInitialFit = false;
    }

    /**
     * Double-click behaviour with a 0.05 tolerance. At zoom 0.5 it jumps to 1:1 anchored at the
     * clicked point, and at 0.97 it counts as already 1:1 and fits instead. The header's 1:1
     * highlight uses the narrower 0.02 tolerance.
     */
    void toggleFitOrOneToOne(int x, int y) {
        if (!hasLoadedImage()) return;
        if (Math.abs(zoom - 1.0) > 0.05) {
            zoomToAtPoint(1.0, x, y);
        } else {
            fitToViewport();
        }
    }

    /**
     * The factor multiplies the current zoom, so two calls with 1.25 give 1.5625× the starting
     * zoom before clamping.
     */
    void zoomByFactorAt(double factor, double x, double y) {
        if (!hasLoadedImage()) return;
        zoomToAtPoint(zoom * factor, x, y);
    }

    /**
     * Anchors the zoom at the viewport centre. If the viewport is under a pixel in a direction, 0
     * is used for that coordinate.
     */
    void zoomCenterByFactor(double factor) {
        if (!hasLoadedImage()) return;
        double x = viewportBounds.width > 1.0 ? viewportBounds.getCenterX() : 0.0;
        double y = viewportBounds.height > 1.0 ? viewportBounds.getCenterY() : 0.0;
        zoomToAtPoint(zoom * factor, x, y);
    }

    /**
     * Keeps the image point under (x, y) at the same screen spot. Image coordinates are taken
     * relative to the image centre, because pan is a centre offset. Example: centre (500,400), pan
     * 0, zoom 1, point (600,400) gives imageX 100. At zoom 2, panX becomes 600−500−200 = −100, and
     * that point maps back to 400+200 = 600.
     */
    private void zoomToAtPoint(double target, double x, double y) {
        double clampedZoom = clamp(target, MIN_ZOOM, MAX_ZOOM);
        // When clamping leaves the zoom unchanged, for example more wheel-in at MAX_ZOOM, nothing
        // changes and the pending-fit flag is kept.
        if (Math.abs(clampedZoom - zoom) < 1e-6) return;

        // Keep the image point under (x, y) fixed while zooming
        double centerX = viewportBounds.getCenterX();
        double centerY = viewportBounds.getCenterY();
        double imageX = (x - (centerX + panX)) / zoom;
        double imageY = (y - (centerY + panY)) / zoom;
        zoom = clampedZoom;
        panX = x - centerX - imageX * zoom;
        panY = y - centerY - imageY * zoom;
        pendingInitialFit = false;
    }

    /**
     * Deltas are screen pixels added directly, with no bounds, so the image can be dragged
     * entirely out of view.
     */
    void panBy(double dx, double dy) {
        if (!hasLoadedImage()) return;
        panX += dx;
        panY += dy;
        pendingInitialFit = false;
    }

    // --- Hit-test helpers ---

    boolean isOverHudBar(int x, int y) {
        // Each hit test is gated on visible, so rectangles left from an earlier frame match
        // nothing once the overlay is hidden.
        return visible && hudBarBounds.contains(x, y);
    }

    boolean isOverFitButton(int x, int y) {
        // Gated on a loaded image as well, because the Fit, 1:1 and Checker buttons are drawn only
        // then.
        return visible && hasLoadedImage() && fitBtnBounds.contains(x, y);
    }

    boolean isOverOneToOneButton(int x, int y) {
        return visible && hasLoadedImage() && oneToOneBtnBounds.contains(x, y);
    }

    boolean isOverCheckerButton(int x, int y) {
        return visible && hasLoadedImage() && checkerBtnBounds.contains(x, y);
    }

    boolean isOverSvgSourceButton(int x, int y) {
        // Matches either the header button or the status-panel button. The panel rectangle is
        // non-empty only on frames where the panel drew it.
        return visible && isSvg() && (svgSourceBtnBounds.contains(x, y) || fallbackSvgBtnBounds.contains(x, y));
    }

    boolean isOverOpenExternalButton(int x, int y) {
        // Also covers both the header Open button and the status-panel button.
        return visible && (openExtBtnBounds.contains(x, y) || fallbackOpenBtnBounds.contains(x, y));
    }

    boolean isOverBackButton(int x, int y) {
        return visible && backBtnBounds.contains(x, y);
    }

    boolean isOverGhostOffButton(int x, int y) {
        // This rectangle is non-empty only when the last paint had groundOn set.
        return visible && ghostOffBtnBounds.width > 0.0 && ghostOffBtnBounds.contains(x, y);
    }

    boolean isOverViewport(int x, int y) {
        return visible && viewportBounds.contains(x, y);
    }

    boolean isOverDimRail(int x, int y) {
        // Gated on dimRailVisible rather than visible, because the rail is hidden in small windows
        // even while the overlay shows.
        return dimRailVisible && dimRailOuterBounds.contains(x, y);
    }

    /**
     * The viewport and header bar are not part of this test, so a caller can check buttons first
     * and fall through to dragging the viewport.
     */
    boolean isOverAnyActionButton(int x, int y) {
        return isOverFitButton(x, y)
                || isOverOneToOneButton(x, y)
                || isOverCheckerButton(x, y)
                || isOverSvgSourceButton(x, y)
                || isOverOpenExternalButton(x, y)
                || isOverBackButton(x, y)
                || isOverGhostOffButton(x, y);
    }

    /**
     * Maps a y position on the track to a level, with the top giving 1 and the bottom 0. Values
     * within 3.5% of either end snap to it, and the rest round to hundredths. For a track at y=100
     * with height 200, y=150 gives 0.75 and y=296 snaps to 0.0. paintDimRail puts the fill top at
     * track.y+(1−dim)·height, so the nub lands under the pointer. With the rail hidden, a fixed
     * 0.16 is returned.
     */
    double bgVisibilityForDimRailY(int y) {
        if (!dimRailVisible || dimRailTrackBounds.height <= 1.0) return 0.16;
        double t = 1.0 - clamp((y - dimRailTrackBounds.y) / dimRailTrackBounds.height, 0.0, 1.0);
        if (t < 0.035) return 0.0;
        if (t > 0.965) return 1.0;
        return Math.round(t * 100.0) / 100.0;
    }

    String buildTelemetrySummary() {
        if (hasLoadedImage()) {
            // Locale.US keeps the digits ASCII. The zoom is shown as a rounded percent, so 0.333
            // reads as 33%.
            return String.format(Locale.US, "Image Lens: %s (%d×%d · %d%%)",
                    fileName, image.getWidth(), image.getHeight(), Math.round(zoom * 100.0));
        }
        return "Image Lens: " + fileName;
    }

    // --- Main Paint Engine ---

    void paint(Graphics2D g, int width, int height, double dim, boolean groundOn, int mouseX, int mouseY, boolean railActive) {
        // With no session or a zero-size surface, nothing is drawn and both visibility flags drop.
        // The hit tests then fail even though the rectangles keep their old values.
        if (!isActive() || width <= 0 || height <= 0) {
            visible = false;
            dimRailVisible = false;
            return;
        }
        visible = true;
        // Optional buttons are emptied before layout. Only those the helpers redraw this frame
        // become clickable again.
        fallbackOpenBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        fallbackSvgBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        fitBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        oneToOneBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        checkerBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        svgSourceBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);
        ghostOffBtnBounds.setRect(0.0, 0.0, 0.0, 0.0);

        // 1. Draw translucent scrim matching background dim slider level
        int scrimAlpha = (int) Math.round(255.0 * (1.0 - clamp(dim, 0.0, 1.0)));
        if (scrimAlpha > 0) {
            g.setColor(new Color(12, 15, 22, scrimAlpha));
            g.fillRect(0, 0, width, height);
        }

        // 2. Paint Interactive Header HUD Bar
        paintHudBar(g, width, groundOn, mouseX, mouseY);

        // 3. Paint standalone Dim Rail Track slider (anchored right)
        paintDimRail(g, width, height, dim, railActive);

        // 4. Compute Image Lens Card Viewport bounds
        double cardMargin = Math.max(24.0, Math.min(48.0, width * 0.035));
        // This depends on hudBarBounds, so the header must be painted before the card is laid out.
        double bodyTop = hudBarBounds.getMaxY() + 14.0;
        // The rail's outer box spans from width−46 to width−10. A 58-pixel gutter leaves 12 pixels
        // between card and rail, which is why paintDimRail runs before this line.
        double gutterRight = dimRailVisible ? 58.0 : cardMargin; // leave open clearance for rail
        double cardX = cardMargin;
        double cardY = bodyTop;
        // The 240×180 minimums let the card run past the window edge on very small surfaces.
        double cardW = Math.max(240.0, width - cardX - gutterRight);
        double cardH = Math.max(180.0, height - cardY - 22.0);
        cardBounds.setRect(cardX, cardY, cardW, cardH);
        // The viewport sits one pixel inside the card, so image drawing stays inside the border
        // stroke.
        viewportBounds.setRect(cardX + 1, cardY + 1, cardW - 2, cardH - 2);

        RoundRectangle2D.Double cardShape = new RoundRectangle2D.Double(cardX, cardY, cardW, cardH, 14, 14);

        // Card fill backdrop
        g.setColor(new Color(14, 18, 26, 244));
        g.fill(cardShape);

        // Clip drawing inside viewport, keeping rounded corners
        Shape previousClip = g.getClip();
        RoundRectangle2D.Double clipShape = new RoundRectangle2D.Double(
                cardX + 1, cardY + 1, cardW - 2, cardH - 2, 13, 13);
        g.clip(clipShape);

        if (loadState == LoadState.LOADED && image != null) {
            // The deferred initial fit happens here, now that viewportBounds holds real
            // dimensions.
            if (pendingInitialFit) {
                computeInitialFit(viewportBounds.width, viewportBounds.height);
                pendingInitialFit = false;
            }
            paintLoadedImage(g, mouseX, mouseY);
        } else {
            // Dropping the cached rectangle keeps hover queries from using the position of an
            // earlier image.
            hasLastImgRect = false;
            paintNonDecodedState(g, mouseX, mouseY);
        }

        g.setClip(previousClip);

        // Outer card border
        g.setStroke(new BasicStroke(1.25f));
        g.setColor(new Color(SEAFOAM_RIM.getRed(), SEAFOAM_RIM.getGreen(), SEAFOAM_RIM.getBlue(), 138));
        g.draw(cardShape);
    }

    /**
     * Leaves 28 pixels of padding per side, with at least 80 pixels of room. A 4000×3000 image in
     * a 1000×700 viewport gives min(944/4000, 644/3000) ≈ 0.215. Images whose larger side is at
     * most 128 pixels may grow up to 4×, so 64×64 becomes 256×256. Larger images are capped at
     * 1.0, so 500×300 in a big viewport stays at actual size.
     */
    private void computeInitialFit(double availW, double availH) {
        // An image with no pixels falls back to 1:1 centred instead of dividing by zero.
        if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            this.zoom = 1.0;
            this.panX = 0.0;
            this.panY = 0.0;
            return;
        }

        double imgW = image.getWidth();
        double imgH = image.getHeight();
        double scaleX = Math.max(80.0, availW - 56.0) / imgW;
        double scaleY = Math.max(80.0, availH - 56.0) / imgH;
        double fit = Math.min(scaleX, scaleY);

        // Images up to 128px may upscale to at most 4× initially;
        // larger images are never upscaled beyond actual size.
        if (Math.max(imgW, imgH) <= 128.0) {
            fit = Math.min(fit, 4.0);
        } else {
            fit = Math.min(fit, 1.0);
        }

        this.zoom = clamp(fit, MIN_ZOOM, MAX_ZOOM);
        this.panX = 0.0;
        this.panY = 0.0;
    }

    /**
     * Places the scaled image so its centre sits at the viewport centre plus pan. It then records
     * that rectangle for the cursor readout, draws a shadow, a backdrop, the image and an outline,
     * and finally the bottom pills.
     */
    private void paintLoadedImage(Graphics2D g, int mouseX, int mouseY) {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        double renderW = imgW * zoom;
        double renderH = imgH * zoom;
        double renderX = viewportBounds.getCenterX() + panX - (renderW * 0.5);
        double renderY = viewportBounds.getCenterY() + panY - (renderH * 0.5);

        lastImgLeft = renderX;
        lastImgTop = renderY;
        lastImgW = renderW;
        lastImgH = renderH;
        hasLastImgRect = true;

        // Drop shadow
        g.setColor(new Color(0, 0, 0, 110));
        // The shadow is offset 4 pixels right and 6 down and is drawn before the clip narrows to
        // the image.
        g.fill(new Rectangle2D.Double(renderX + 4.0, renderY + 6.0, renderW, renderH));

        // Inner clip boundary around physical image bounds
        Shape innerClip = g.getClip();
        Rectangle2D.Double imgBounds = new Rectangle2D.Double(renderX, renderY, renderW, renderH);
        // Intersects with the rounded viewport clip already set, so the backdrop and the image
        // stay inside both.
        g.clip(imgBounds);

        if (checkerEnabled) {
            paintCheckerboard(g, renderX, renderY, renderW, renderH);
        } else {
            g.setColor(new Color(10, 13, 20));
            g.fill(imgBounds);
        }

        // Draw the image; nearest-neighbor when zoomed in keeps pixels crisp
        Object prevInterp = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                zoom >= 2.0 ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // Coordinates are rounded to whole pixels for drawImage. Width and height are kept at
        // least 1, so a 3-pixel image at zoom 0.1 (0.3 pixels) still draws one pixel.
        int drawThisX = (int) Math.round(renderX);
        int drawThisY = (int) Math.round(renderY);
        int drawThisW = Math.max(1, (int) Math.round(renderW));
        int drawThisH = Math.max(1, (int) Math.round(renderH));
        g.drawImage(image, drawThisX, drawThisY, drawThisW, drawThisH, null);

        if (prevInterp != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
        }

        g.setClip(innerClip);

        // Image outer pixel stroke
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(new Color(98, 122, 154, 120));
        // Drawn half a pixel outside the rounded image rectangle so the stroke frames it without
        // covering edge pixels.
        g.draw(new Rectangle2D.Double(drawThisX - 0.5, drawThisY - 0.5, drawThisW + 1.0, drawThisH + 1.0));

        paintBottomViewportPills(g, mouseX, mouseY);
    }

    /**
     * Fills only the part of the image rectangle that falls inside the viewport, so a deeply
     * zoomed image does not loop over off-screen cells. The rectangle is filled with CHECKER_A,
     * then CHECKER_B squares go where the cell row and column add to an odd number. Cells are
     * counted from the image's top-left corner, so the pattern moves with pan. Example: image left
     * −1000 and viewport x 100 give a first cell column of floor(1100/12) = 91.
     */
    private void paintCheckerboard(Graphics2D g, double left, double top, double w, double h) {
        int cell = 12;
        int startX = (int) Math.floor(Math.max(left, viewportBounds.x));
        int startY = (int) Math.floor(Math.max(top, viewportBounds.y));
        int endX = (int) Math.ceil(Math.min(left + w, viewportBounds.getMaxX()));
        int endY = (int) Math.ceil(Math.min(top + h, viewportBounds.getMaxY()));

        // Returns when the image lies wholly outside the viewport.
        if (endX <= startX || endY <= startY) return;

        g.setColor(CHECKER_A);
        g.fillRect(startX, startY, endX - startX, endY - startY);
        g.setColor(CHECKER_B);

        int firstX = (int) Math.floor((startX - left) / cell);
        int firstY = (int) Math.floor((startY - top) / cell);
        int lastX = (int) Math.ceil((endX - left) / cell);
        int lastY = (int) Math.ceil((endY - top) / cell);

        for (int cy = firstY; cy <= lastY; cy++) {
            int drawY = (int) Math.round(top + (cy * cell));
            for (int cx = firstX; cx <= lastX; cx++) {
                if (((cx + cy) & 1) != 0) {
                    int drawX = (int) Math.round(left + (cx * cell));
                    g.fillRect(drawX, drawY, cell, cell);
                }
            }
        }
    }

    /**
     * Draws the controls hint pill at bottom right and, when the mouse is over an image pixel, a
     * readout pill at bottom left. The variable centerX actually holds the hint pill's left edge.
     */
    private void paintBottomViewportPills(Graphics2D g, int mouseX, int mouseY) {
        // Bottom-right instructional pill
        String msg = "Wheel: Zoom  ·  Drag: Pan  ·  Double-click: Fit / 1:1  ·  C: Checker  ·  Esc: Back";
        g.setFont(hudMetaFont);
        FontMetrics fm = g.getFontMetrics();
        int msgW = fm.stringWidth(msg) + 18;
        int msgH = 24;
        double centerX = viewportBounds.getMaxX() - msgW - 12.0;
        double centerY = viewportBounds.getMaxY() - msgH - 10.0;
        // The hint pill is skipped unless the viewport is at least 40 pixels wider than the pill.
        if (viewportBounds.width > msgW + 40) {
            RoundRectangle2D.Double msgPill = new RoundRectangle2D.Double(centerX, centerY, msgW, msgH, 8, 8);
            g.setColor(new Color(14, 18, 27, 212));
            g.fill(msgPill);
            g.setStroke(new BasicStroke(1.0f));
            g.setColor(new Color(52, 66, 88, 175));
            g.draw(msgPill);

            g.setColor(TEXT_MUTED);
            g.drawString(msg,
                    (int) Math.round(centerX + 9.0),
                    (int) Math.round(centerY + ((msgH + fm.getAscent() - fm.getDescent()) * 0.5)));
        }

        // Small HUD pill for pixel cursor coordinates and RGB hex (when hovering over the raster)
        if (hasLastImgRect && viewportBounds.contains(mouseX, mouseY)) {
            // Inverts the draw mapping. With zoom 2 and the image's left edge at 100, mouse x 105
            // gives floor(2.5) = pixel 2.
            int rawPx = (int) Math.floor((mouseX - lastImgLeft) / zoom);
            int rawPy = (int) Math.floor((mouseY - lastImgTop) / zoom);
            // Guards getRGB, which throws for coordinates outside the raster; the mouse can be in
            // the viewport but beside the image.
            if (rawPx >= 0 && rawPx < image.getWidth() && rawPy >= 0 && rawPy < image.getHeight()) {
                // getRGB returns a packed ARGB value in the default sRGB model, which is unpacked
                // into alpha, red, green and blue bytes.
                int argb = image.getRGB(rawPx, rawPy);
                int alpha = (argb >>> 24) & 0xFF;
                int r = (argb >>> 16) & 0xFF;
                int green = (argb >>> 8) & 0xFF;
                int b = argb & 0xFF;

                String cursorInfo = String.format(Locale.US, "%d, %d  ·  #%02X%02X%02X  α:%d",
                        rawPx, rawPy, r, green, b, alpha);
                g.setFont(monoSmallFont);
                FontMetrics mfm = g.getFontMetrics();
                int cursorW = mfm.stringWidth(cursorInfo) + 34;
                int cursorH = 24;
                double cursorX = viewportBounds.x + 12.0;
                double cursorY = viewportBounds.getMaxY() - cursorH - 10.0;

                // Ensure it doesn't overlap instructions for extremely narrow cards
                if (cursorX + cursorW + 12.0 < centerX) {
                    RoundRectangle2D.Double curPill = new RoundRectangle2D.Double(cursorX, cursorY, cursorW, cursorH, 8, 8);
                    g.setColor(new Color(14, 18, 27, 224));
                    g.fill(curPill);
                    g.setStroke(new BasicStroke(1.0f));
                    g.setColor(new Color(70, 92, 122, 195));
                    g.draw(curPill);

                    // Miniature color sampler block over a checker backdrop
                    int blockX = (int) Math.round(cursorX + 8.0);
                    int blockY = (int) Math.round(cursorY + 6.0);
                    g.setColor(CHECKER_A);
                    g.fillRect(blockX, blockY, 12, 12);
                    g.setColor(CHECKER_B);
                    g.fillRect(blockX, blockY, 6, 6);
                    g.fillRect(blockX + 6, blockY + 6, 6, 6);
                    g.setColor(new Color(r, green, b, alpha));
                    g.fillRect(blockX, blockY, 12, 12);
                    g.setColor(new Color(190, 206, 226, 175));
                    g.drawRect(blockX, blockY, 12, 12);

                    g.setColor(TEXT_PRIMARY);
                    g.drawString(cursorInfo, blockX + 18,
                            (int) Math.round(cursorY + ((cursorH + mfm.getAscent() - mfm.getDescent()) * 0.5)));
                }
            }
        }
    }

    /**
     * Draws a centred panel for every state except a decoded image: a swatch, the title, the type
     * and size, and, once loading has ended, the clipped status text and action buttons. Vertical
     * positions are fixed offsets from the panel top. The panel is 130 pixels tall while loading
     * and 210 otherwise, and up to 460 wide with 24 pixels kept clear on each side.
     */
    private void paintNonDecodedState(Graphics2D g, int mouseX, int mouseY) {
        double cx = viewportBounds.getCenterX();
        double cy = viewportBounds.getCenterY();
        double cardW = Math.min(460.0, viewportBounds.width - 48.0);
        double cardH = loadState == LoadState.LOADING ? 130.0 : 210.0;
        double bx = cx - (cardW * 0.5);
        double by = cy - (cardH * 0.5);

        RoundRectangle2D.Double cardShape = new RoundRectangle2D.Double(bx, by, cardW, cardH, 14, 14);
        g.setColor(new Color(20, 26, 38, 240));
        g.fill(cardShape);
        g.setStroke(new BasicStroke(1.2f));
        g.setColor(new Color(SEAFOAM_RIM.getRed(), SEAFOAM_RIM.getGreen(), SEAFOAM_RIM.getBlue(), 150));
        g.draw(cardShape);

        // Draw central Legend Swatch frame
        int swatchSize = 34;
        shapeRenderer.paintLegendSwatch(g, FileKind.IMAGE,
                (int) Math.round(cx - swatchSize * 0.5), (int) Math.round(by + 20.0), swatchSize);

        // Typography
        g.setFont(cardTitleFont);
        FontMetrics fm = g.getFontMetrics();
        String title = loadState == LoadState.LOADING ? "Loading " + fileName + "…" : fileName;
        int titleW = fm.stringWidth(title);
        g.setColor(TEXT_PRIMARY);
        g.drawString(title,
                (int) Math.round(cx - (titleW * 0.5)),
                (int) Math.round(by + 74.0));

        g.setFont(cardBodyFont);
        FontMetrics fm2 = g.getFontMetrics();
        // Shows the uppercased extension, or IMAGE when there is none, followed by the formatted
        // size.
        String description = (extension.isEmpty() ? "IMAGE" : extension.toUpperCase(Locale.ROOT)) + "  ·  " + formatBytes(fileSizeBytes);
        g.setColor(SEAFOAM_RIM);
        int descW = fm2.stringWidth(description);
        g.drawString(description,
                (int) Math.round(cx - (descW * 0.5)),
                (int) Math.round(by + 96.0));

        if (loadState != LoadState.LOADING) {
            g.setFont(hudMetaFont);
            FontMetrics fm3 = g.getFontMetrics();
            // The status text is clipped to the panel width less 36 pixels of padding.
            String safeStatus = clipText(statusDetail, fm3, (int) (cardW - 36.0));
            g.setColor(TEXT_SECONDARY);
            g.drawString(safeStatus,
                    (int) Math.round(cx - (fm3.stringWidth(safeStatus) * 0.5)),
                    (int) Math.round(by + 122.0));

            // Un-decodable actions: Open Externally, Inspect XML Source (for SVG)
            g.setFont(hudBtnFont);
            FontMetrics fm4 = g.getFontMetrics();
            String btnExt = "Open in OS Viewer";
            double w1 = fm4.stringWidth(btnExt) + 24.0;
            double h1 = 28.0;
            double btnY = by + cardH - 46.0;

            // For SVG files, both buttons are centred as a group with a 10-pixel gap. Their
            // rectangles are the fallback ones that the Open and SVG hit tests also check.
            if (isSvg()) {
                String btnSvg = "Inspect XML Source";
                double w2 = fm4.stringWidth(btnSvg) + 24.0;
                double startX = cx - ((w1 + 10.0 + w2) * 0.5);
                fallbackOpenBtnBounds.setRect(startX, btnY, w1, h1);
                fallbackSvgBtnBounds.setRect(startX + w1 + 10.0, btnY, w2, h1);

                paintHudButton(g, fallbackOpenBtnBounds, btnExt, fm4, fallbackOpenBtnBounds.contains(mouseX, mouseY), true, SEAFOAM_RIM);
                paintHudButton(g, fallbackSvgBtnBounds, btnSvg, fm4, fallbackSvgBtnBounds.contains(mouseX, mouseY), false, ACCENT_GOLD);
            } else {
                fallbackOpenBtnBounds.setRect(cx - (w1 * 0.5), btnY, w1, h1);
                paintHudButton(g, fallbackOpenBtnBounds, btnExt, fm4, fallbackOpenBtnBounds.contains(mouseX, mouseY), true, SEAFOAM_RIM);
            }
        }
    }

    // --- Header HUD Painting ---

    private void paintHudBar(Graphics2D g, int width, boolean groundOn, int mouseX, int mouseY) {
        // Lays out buttons from the right edge leftward. Each takes its label width plus padding
        // and is followed by a 6-pixel gap. The order from the right is Ground (when groundOn),
        // Back, Open, XML Source (SVG only), then Checker, 1:1 and Fit (loaded image only). What
        // remains on the left holds the swatch, the clipped file name and, room permitting, a meta
        // line.
        double hudHeight = 38.0;
        double margin = 16.0;
        // The bar is at least 320 pixels wide, so on narrower windows it runs past the right edge.
        double availableWidth = Math.max(320.0, width - (margin * 2.0));
        hudBarBounds.setRect(margin, 12.0, availableWidth, hudHeight);

        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
                hudBarBounds.x, hudBarBounds.y, hudBarBounds.width, hudBarBounds.height, 11, 11);
        g.setColor(new Color(18, 23, 34, 240));
        g.fill(shape);
        g.setStroke(new BasicStroke(1.1f));
        g.setColor(new Color(SEAFOAM_RIM.getRed(), SEAFOAM_RIM.getGreen(), SEAFOAM_RIM.getBlue(), 155));
        g.draw(shape);

        g.setFont(hudBtnFont);
        FontMetrics fm = g.getFontMetrics();
        double rowButtonH = 24.0;
        // Centres the 24-pixel buttons in the 38-pixel bar, which puts them 7 pixels below its
        // top.
        double btnY = hudBarBounds.y + (hudHeight - rowButtonH) * 0.5;

        // Buttons are laid out right to left
        double rightCursor = hudBarBounds.getMaxX() - 10.0;

        // 1. Ground Off button
        if (groundOn) {
            String gLabel = "Ground";
            double gw = fm.stringWidth(gLabel) + 18.0;
            rightCursor -= gw;
            ghostOffBtnBounds.setRect(rightCursor, btnY, gw, rowButtonH);
            // This button's rectangle is ghostOffBtnBounds, which isOverGhostOffButton checks.
            paintHudButton(g, ghostOffBtnBounds, gLabel, fm, ghostOffBtnBounds.contains(mouseX, mouseY), false, null);
            rightCursor -= 6.0;
        }

        // 2. Back Button
        String backLbl = "← Back";
        double backW = fm.stringWidth(backLbl) + 18.0;
        rightCursor -= backW;
        backBtnBounds.setRect(rightCursor, btnY, backW, rowButtonH);
        paintHudButton(g, backBtnBounds, backLbl, fm, backBtnBounds.contains(mouseX, mouseY), false, null);
        rightCursor -= 6.0;

        // 3. Open External
        String extLbl = "Open";
        double extW = fm.stringWidth(extLbl) + 18.0;
        rightCursor -= extW;
        openExtBtnBounds.setRect(rightCursor, btnY, extW, rowButtonH);
        paintHudButton(g, openExtBtnBounds, extLbl, fm, openExtBtnBounds.contains(mouseX, mouseY), false, SEAFOAM_RIM);
        rightCursor -= 6.0;

        // 4. Inspect XML Source (Visible only for SVG)
        if (isSvg()) {
            String svgLbl = "XML Source";
            double svgW = fm.stringWidth(svgLbl) + 18.0;
            rightCursor -= svgW;
            svgSourceBtnBounds.setRect(rightCursor, btnY, svgW, rowButtonH);
            paintHudButton(g, svgSourceBtnBounds, svgLbl, fm, svgSourceBtnBounds.contains(mouseX, mouseY), false, ACCENT_GOLD);
            rightCursor -= 6.0;
        }

        // 5. Image Actions (Checker, 1:1, Fit) - Visible only when Image is Loaded
        if (hasLoadedImage()) {
            String chkLbl = checkerEnabled ? "Checker: On" : "Checker: Off";
            double chkW = fm.stringWidth(chkLbl) + 18.0;
            rightCursor -= chkW;
            checkerBtnBounds.setRect(rightCursor, btnY, chkW, rowButtonH);
            paintHudButton(g, checkerBtnBounds, chkLbl, fm, checkerBtnBounds.contains(mouseX, mouseY), checkerEnabled, SEAFOAM_RIM);
            rightCursor -= 6.0;

            String oneLbl = "1:1";
            double oneW = fm.stringWidth(oneLbl) + 16.0;
            rightCursor -= oneW;
            oneToOneBtnBounds.setRect(rightCursor, btnY, oneW, rowButtonH);
            // Highlighted as active while zoom is within 0.02 of 1.0.
            paintHudButton(g, oneToOneBtnBounds, oneLbl, fm, oneToOneBtnBounds.contains(mouseX, mouseY), Math.abs(zoom - 1.0) <= 0.02, ACCENT_GOLD);
            rightCursor -= 6.0;

            String fitLbl = "Fit";
            double fitW = fm.stringWidth(fitLbl) + 16.0;
            rightCursor -= fitW;
            fitBtnBounds.setRect(rightCursor, btnY, fitW, rowButtonH);
            paintHudButton(g, fitBtnBounds, fitLbl, fm, fitBtnBounds.contains(mouseX, mouseY), false, null);
            rightCursor -= 10.0;
        }

        // 6. Left Title Block: Legend swatch + File Title
        double titleX = hudBarBounds.x + 12.0;
        shapeRenderer.paintLegendSwatch(g, FileKind.IMAGE,
                (int) Math.round(titleX), (int) Math.round(hudBarBounds.y + 10.0), 18);
        titleX += 26.0;

        // The title area ends 8 pixels before the leftmost button but never less than 80 pixels
        // past the title start. The title itself is further capped at 280 pixels.
        double titleMaxW = Math.max(titleX + 80.0, rightCursor - 8.0);
        g.setFont(hudTitleFont);
        FontMetrics tfm = g.getFontMetrics();
        String title = clipText(fileName, tfm, (int) Math.min(280.0, (titleMaxW - titleX)));
        g.setColor(TEXT_PRIMARY);
        // Centres the text vertically: (height + ascent − descent) / 2. A 38-pixel bar with ascent
        // 12 and descent 3 puts the baseline 23.5 pixels down, rounded to 24.
        int baselineY = (int) Math.round(hudBarBounds.y + ((hudHeight + tfm.getAscent() - tfm.getDescent()) * 0.5));
        g.drawString(title, (int) Math.round(titleX), baselineY);

        // Meta Info string (Dimensions, Aspect, Size, Zoom)
        double metaX = titleX + (tfm.stringWidth(title) + 12.0);
        // The meta line appears only with at least 60 pixels to spare after the title. Otherwise
        // it is omitted rather than squeezed.
        if (metaX + 60.0 < titleMaxW) {
            String meta;
            if (hasLoadedImage()) {
                int iw = image.getWidth();
                int ih = image.getHeight();
                meta = String.format(Locale.US, "%d × %d  ·  %s  ·  %s  ·  %d%%",
                        iw, ih, formatAspect(iw, ih), formatBytes(fileSizeBytes), Math.round(zoom * 100.0));
            } else {
                meta = (extension.isEmpty() ? "IMAGE" : extension.toUpperCase(Locale.ROOT))
                        + "  ·  " + formatBytes(fileSizeBytes)
                        + (relativePath.isEmpty() ? "" : "  ·  " + relativePath);
            }
            g.setFont(hudMetaFont);
            String safeMeta = clipText(meta, g.getFontMetrics(), (int) (titleMaxW - metaX));
            g.setColor(TEXT_SECONDARY);
            g.drawString(safeMeta, (int) Math.round(metaX), baselineY);
        }
    }

    /**
     * Three looks: active fills with the tone at alpha 64 (hot) or 44 and outlines in the tone;
     * hot alone brightens the fill and outline; otherwise it is plain. A null tone falls back to a
     * default blue.
     */
    private void paintHudButton(Graphics2D g, Rectangle2D.Double bounds, String label, FontMetrics fm, boolean hot, boolean active, Color tone) {
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double(
                bounds.x, bounds.y, bounds.width, bounds.height, 8, 8);

        Color effectiveTone = tone != null ? tone : new Color(118, 178, 242);
        if (active) {
            g.setColor(new Color(effectiveTone.getRed(), effectiveTone.getGreen(), effectiveTone.getBlue(), hot ? 64 : 44));
        } else if (hot) {
            g.setColor(new Color(40, 52, 72, 235));
        } else {
            g.setColor(new Color(26, 33, 47, 224));
        }
        g.fill(shape);
        g.setStroke(new BasicStroke(1.05f));
        g.setColor(active ? effectiveTone : (hot ? new Color(128, 154, 190) : new Color(64, 78, 102)));
        g.draw(shape);

        g.setColor(active ? TEXT_PRIMARY : (hot ? Color.WHITE : TEXT_SECONDARY));
        g.drawString(label,
                (int) Math.round(bounds.getCenterX() - (fm.stringWidth(label) * 0.5)),
                (int) Math.round(bounds.y + ((bounds.height + fm.getAscent() - fm.getDescent()) * 0.5)));
    }

    // --- Right Edge Dim Rail Paintable ---

    private void paintDimRail(Graphics2D g, int width, int height, double dim, boolean active) {
        // The rail is hidden below 520×280, and dimRailVisible then also widens the card's right
        // gutter and disables rail hit tests.
        if (width < 520 || height < 280) {
            dimRailVisible = false;
            return;
        }
        dimRailVisible = true;
        double railW = 28.0;
        // The track is 34% of the height, held between 100 and 200 pixels. A height of 800 gives
        // 272, capped to 200.
        double trackH = Math.min(200.0, Math.max(100.0, height * 0.34));
        double marginRight = 14.0;
        double startX = width - railW - marginRight;
        double startY = (height - trackH) * 0.5;

        // The outer box extends 22 pixels above and below the track to hold the labels, which
        // makes it the larger rail hit area.
        dimRailOuterBounds.setRect(startX - 4.0, startY - 22.0, railW + 8.0, trackH + 44.0);
        dimRailTrackBounds.setRect(startX + (railW * 0.5) - 3.0, startY, 6.0, trackH);

        // Draw vertical chassis
        RoundRectangle2D.Double outer = new RoundRectangle2D.Double(
                dimRailOuterBounds.x, dimRailOuterBounds.y, dimRailOuterBounds.width, dimRailOuterBounds.height, 12, 12);
        g.setColor(new Color(16, 20, 30, active ? 236 : 196));
        g.fill(outer);
        g.setStroke(new BasicStroke(1.0f));
        g.setColor(active ? SEAFOAM_RIM : new Color(56, 70, 94, 175));
        g.draw(outer);

        // Draw slot track guide line
        RoundRectangle2D.Double slot = new RoundRectangle2D.Double(
                dimRailTrackBounds.x, dimRailTrackBounds.y, dimRailTrackBounds.width, dimRailTrackBounds.height, 4, 4);
        g.setColor(new Color(34, 44, 62));
        g.fill(slot);

        // Draw filled portion
        double fillNorm = 1.0 - clamp(dim, 0.0, 1.0);
        double fillBottom = dimRailTrackBounds.y + (fillNorm * dimRailTrackBounds.height);
        double fillH = dimRailTrackBounds.getMaxY() - fillBottom;
        // The fill is skipped when under a pixel tall, so dim near 0 shows only the nub.
        if (fillH > 1.0) {
            g.setColor(new Color(SEAFOAM_RIM.getRed(), SEAFOAM_RIM.getGreen(), SEAFOAM_RIM.getBlue(), 170));
            g.fill(new RoundRectangle2D.Double(dimRailTrackBounds.x, fillBottom,
                    dimRailTrackBounds.width, fillH, 4, 4));
        }

        // Draw drag nub
        g.setColor(active ? Color.WHITE : SEAFOAM_RIM);
        g.fillOval((int) Math.round(dimRailTrackBounds.getCenterX() - 5.5),
                (int) Math.round(fillBottom - 5.5), 11, 11);

        // Rail labels
        g.setFont(railFont);
        FontMetrics fm = g.getFontMetrics();
        String topLbl = "BG";
        // Uses dim without clamping, unlike the scrim and fill, so an out-of-range value shows as
        // such.
        String valLbl = Math.round(dim * 100.0) + "%";

        g.setColor(TEXT_MUTED);
        g.drawString(topLbl, (int) Math.round(dimRailOuterBounds.getCenterX() - (fm.stringWidth(topLbl) * 0.5)), (int) Math.round(startY - 8.0));
        g.setColor(active ? TEXT_PRIMARY : TEXT_SECONDARY);
        g.drawString(valLbl, (int) Math.round(dimRailOuterBounds.getCenterX() - (fm.stringWidth(valLbl) * 0.5)), (int) Math.round(startY + trackH + 15.0));
    }

    // --- Support Calculations ---

    private static String extractExtension(String name) {
        // Takes the text after the last dot, lowercased. "archive.tar.gz" gives "gz" and ".svg"
        // gives "svg", while "README" or "file." give an empty string.
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot + 1 >= name.length()) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * Reduces by the greatest common divisor and shows a small ratio when both terms are at most
     * 21, so 1920×1080 becomes 16:9. Otherwise it shows width over height as a decimal, so
     * 1000×333 becomes "3.00:1".
     */
    private static String formatAspect(int w, int h) {
        if (w <= 0 || h <= 0) return "-";
        int common = gcd(w, h);
        int aw = w / common;
        int ah = h / common;
        if (aw <= 21 && ah <= 21) return aw + ":" + ah;
        return String.format(Locale.US, "%.2f:1", w / (double) h);
    }

    /**
     * Euclid's algorithm on absolute values. The result is at least 1, so callers can divide by
     * it.
     */
    private static int gcd(int a, int b) {
        int x = Math.abs(a);
        int y = Math.abs(b);
        while (y != 0) {
            int t = x % y;
            x = y;
            y = t;
        }
        return Math.max(1, x);
    }

    /**
     * Uses binary units: 1536 gives "1.5 KB" and 5,242,880 gives "5.00 MB". There is no larger
     * unit, so bigger files stay in MB.
     */
    private static String formatBytes(long bytes) {
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * A null text becomes empty. A limit of 12 pixels or less, or text that already fits, returns
     * the text unchanged. Otherwise characters are dropped from the end one at a time until the
     * text plus an ellipsis fits, always keeping at least one character. Each step measures the
     * string again.
     */
    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        if (text == null || maxWidth <= 12 || fm.stringWidth(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String ellipsis = "…";
        int ellipsisW = fm.stringWidth(ellipsis);
        int end = text.length();
        while (end > 1 && fm.stringWidth(text.substring(0, end)) + ellipsisW > maxWidth) {
            end--;
        }
        return text.substring(0, Math.max(1, end)) + ellipsis;
    }

    /**
     * Equal bounds return that bound, and a NaN value passes through Math.min and Math.max as NaN.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
