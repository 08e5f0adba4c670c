/*
 * Maps between world grid coordinates and canvas pixels for a camera that blends from a flat
 * top-down view into a rotated, vertically squashed isometric view. Every method that changes zoom
 * or the iso settings ends by calling recomputeDerived, so the cached cosTheta, sinTheta, squash,
 * scale and verticalLiftPx match the inputs. Camera moves need no recompute because those caches
 * do not depend on the camera. worldToScreen projects forward, while screenToWorld, panToAnchor
 * and panByScreenDelta run the same math in reverse onto the z=0 plane. computeFitCamera and
 * computeGhostCamera return suggested camera values and write no fields.
 */
package agora.ui.grid;

import java.awt.geom.Point2D;

public final class GridProjection {
    /**
     * Pixels per world unit at zoom 1; scale is this value times zoom.
     */
    public static final double BASE_TILE_SIZE = 68.0;
    public static final double MIN_ZOOM = 0.03;
    public static final double MAX_ZOOM = 5.0;

    public static final double DEFAULT_ISO_ANGLE_DEG = 45.0;
    public static final double MIN_ISO_ANGLE_DEG = 0.0;
    public static final double MAX_ISO_ANGLE_DEG = 45.0;

    public static final double DEFAULT_ISO_SQUASH = 0.40;
    public static final double MIN_ISO_SQUASH = 0.22;
    public static final double MAX_ISO_SQUASH = 0.85;

    private double camX = 0.0;
    private double camY = 0.0;
    private double camZ = 0.0;
    private double zoom = 1.0;
    /**
     * Blend from flat (0) to full isometric (1); it scales the rotation angle and how far squash
     * moves from 1 toward isoSquash.
     */
    private double isoFactor = 0.0;
    private double isoAngleDeg = DEFAULT_ISO_ANGLE_DEG;
    private double isoSquash = DEFAULT_ISO_SQUASH;

    /**
     * Set only by recomputeDerived and read by every projection method, so they must be refreshed
     * after any change to zoom, isoFactor, isoAngleDeg or isoSquash.
     */
    private double cosTheta = 1.0;
    private double sinTheta = 0.0;
    private double squash = 1.0;
    private double scale = BASE_TILE_SIZE;
    private double verticalLiftPx = 0.0;

    public GridProjection() {
        recomputeDerived();
    }

    private void recomputeDerived() {
        // Example with isoFactor 1, angle 45, isoSquash 0.40 and zoom 1: theta is 45 degrees,
        // squash 0.40, scale 68, depthFactor sqrt(0.84) ≈ 0.917 and verticalLiftPx ≈ 62.3. At
        // isoFactor 0.5 the angle is 22.5 degrees and squash 0.70.
        double theta = isoFactor * Math.toRadians(isoAngleDeg);
        cosTheta = Math.cos(theta);
        sinTheta = Math.sin(theta);
        squash = 1.0 - isoFactor * (1.0 - isoSquash);
        scale = BASE_TILE_SIZE * zoom;
        // sqrt(1 - squash^2) is zero when squash is 1, so the flat view has no vertical lift.
        double depthFactor = Math.sqrt(Math.max(0.0, 1.0 - squash * squash));
        verticalLiftPx = scale * depthFactor * isoFactor;
    }

    public double getCamX() { return camX; }
    public double getCamY() { return camY; }
    public double getCamZ() { return camZ; }

    /**
     * Moves only the anchor; the derived caches do not depend on it, so no recompute is needed.
     */
    public void setCamera(double nextCamX, double nextCamY) {
        camX = nextCamX;
        camY = nextCamY;
    }

    public void setCamZ(double nextCamZ) {
        camZ = nextCamZ;
    }

    /**
     * Clamps all three without the rounding done by setIsoSquash and setIsoAngleDeg, and
     * recomputes once.
     */
    public void setProjectionState(double nextIsoFactor, double nextIsoAngleDeg, double nextIsoSquash) {
        isoFactor = clamp(nextIsoFactor, 0.0, 1.0);
        isoAngleDeg = clamp(nextIsoAngleDeg, MIN_ISO_ANGLE_DEG, MAX_ISO_ANGLE_DEG);
        isoSquash = clamp(nextIsoSquash, MIN_ISO_SQUASH, MAX_ISO_SQUASH);
        recomputeDerived();
    }

    public double getZoom() { return zoom; }
    public void setZoom(double nextZoom) {
        zoom = clamp(nextZoom, MIN_ZOOM, MAX_ZOOM);
        recomputeDerived();
    }

    public double getIsoFactor() { return isoFactor; }
    public void setIsoFactor(double nextIsoFactor) {
        isoFactor = clamp(nextIsoFactor, 0.0, 1.0);
        recomputeDerived();
    }

    public double getIsoSquash() { return isoSquash; }
    /**
     * Clamping comes before rounding: 0.876 becomes 0.85 and 0.333 becomes 0.33.
     */
    public void setIsoSquash(double nextIsoSquash) {
        // Rounded to two decimals.
        isoSquash = Math.round(clamp(nextIsoSquash, MIN_ISO_SQUASH, MAX_ISO_SQUASH) * 100.0) / 100.0;
        recomputeDerived();
    }

    /**
     * Because setIsoSquash clamps, repeated steps stop at the range ends.
     */
    public void adjustIsoSquash(double delta) {
        setIsoSquash(isoSquash + delta);
    }

    public double getIsoAngleDeg() { return isoAngleDeg; }
    /**
     * Example: 12.6 becomes 13 and 50 clamps to 45.
     */
    public void setIsoAngleDeg(double nextIsoAngleDeg) {
        // Rounded to whole degrees.
        isoAngleDeg = Math.round(clamp(nextIsoAngleDeg, MIN_ISO_ANGLE_DEG, MAX_ISO_ANGLE_DEG));
        recomputeDerived();
    }

    public void adjustIsoAngleDeg(double delta) {
        setIsoAngleDeg(isoAngleDeg + delta);
    }

    /**
     * Restores angle and squash only; isoFactor, zoom and camera keep their values.
     */
    public void resetIsoTuning() {
        isoAngleDeg = DEFAULT_ISO_ANGLE_DEG;
        isoSquash = DEFAULT_ISO_SQUASH;
        recomputeDerived();
    }

    /**
     * Leaves isoFactor, angle and squash untouched.
     */
    public void resetView() {
        camX = 0.0;
        camY = 0.0;
        // Camera returns to the ground plane alongside its anchor and zoom.
        camZ = 0.0;
        zoom = 1.0;
        recomputeDerived();
    }

    public void worldToScreen(double worldX, double worldY, int width, int height, Point2D.Double out) {
        worldToScreen(worldX, worldY, 0.0, width, height, out);
    }

    /**
     * Project a 3D world point onto the canvas. The plane portion (worldX,
     * worldY) goes through the iso rotation and squash; the z-axis is then
     * applied straight up in screen pixels, scaled by the vertical lift.
     * No per-depth perspective divide is applied.
     */
    public void worldToScreen(double worldX, double worldY, double worldZ, int width, int height, Point2D.Double out) {
        double dx = worldX - camX;
        double dy = worldY - camY;
        // Rotates the camera-relative offset by theta; at isoFactor 0 this is the identity.
        double rotX = dx * cosTheta - dy * sinTheta;
        double rotY = dx * sinTheta + dy * cosTheta;

        out.x = width * 0.5 + rotX * scale;
        // Squash compresses only the vertical axis, and height is subtracted because screen y
        // grows downward. Example with a flat view, zoom 1, camera at the origin and an 800 x 600
        // canvas: world (1, 0) lands at (434, 300).
        out.y = height * 0.5 + rotY * scale * squash - ((worldZ - camZ) * verticalLiftPx);
    }

    public void screenToWorld(double screenX, double screenY, int width, int height, Point2D.Double out) {
        double isoX = (screenX - width * 0.5) / scale;
        // Subtract the camera's vertical lift offset before dividing through
        // the squash so the result lies on the z=0 world plane.
        double isoY = (screenY - height * 0.5 - camZ * verticalLiftPx) / (scale * squash);
        // Rotates by -theta, the transpose of the rotation in worldToScreen, before the camera is
        // added back.
        double rotX = isoX * cosTheta + isoY * sinTheta;
        double rotY = -isoX * sinTheta + isoY * cosTheta;
        out.x = camX + rotX;
        out.y = camY + rotY;
    }

    /**
     * Same inverse as screenToWorld, but solves for the camera: afterwards worldToScreen of
     * (worldX, worldY, 0) returns the desired screen point under the current zoom and iso
     * settings.
     */
    public void panToAnchor(double worldX, double worldY, double desiredScreenX, double desiredScreenY, int width, int height) {
        double isoX = (desiredScreenX - width * 0.5) / scale;
        double isoY = (desiredScreenY - height * 0.5 - camZ * verticalLiftPx) / (scale * squash);
        double rotX = isoX * cosTheta + isoY * sinTheta;
        double rotY = -isoX * sinTheta + isoY * cosTheta;
        camX = worldX - rotX;
        camY = worldY - rotY;
    }

    /**
     * Moves the camera opposite to the drag so content follows the pointer; only deltas enter, so
     * the centre offset and camZ term cancel. Example with a flat view at zoom 1: a 68 px drag to
     * the right moves camX by -1.
     */
    public void panByScreenDelta(double deltaX, double deltaY) {
        double isoX = -deltaX / scale;
        double isoY = -deltaY / (scale * squash);
        double rotX = isoX * cosTheta + isoY * sinTheta;
        double rotY = -isoX * sinTheta + isoY * cosTheta;
        camX += rotX;
        camY += rotY;
    }

    /**
     * The order matters: the world point under the cursor is read at the old zoom, zoom then
     * changes, and panToAnchor puts that point back under the cursor. If setZoom clamps, the
     * factor is partly or wholly lost, but the anchor still holds.
     */
    public void zoomAtScreenPoint(double factor, double screenX, double screenY, int width, int height) {
        Point2D.Double focusWorld = new Point2D.Double();
        screenToWorld(screenX, screenY, width, height, focusWorld);
        setZoom(zoom * factor);
        panToAnchor(focusWorld.x, focusWorld.y, screenX, screenY, width, height);
    }

    /**
     * Gap in pixels between adjacent grid lines of constant world x, one unit apart. The line
     * direction (-sin, cos*squash) and step (cos, sin*squash) give a perpendicular gap of
     * scale*squash / |direction|. Example: scale 68, angle 45 and squash 0.40 give 27.2 /
     * sqrt(0.58) ≈ 35.7 px; a flat view gives scale.
     */
    public double getPerpendicularLineSpacingPx() {
        double projection = Math.sqrt((sinTheta * sinTheta)
            + ((cosTheta * squash) * (cosTheta * squash)));
        return (scale * squash) / projection;
    }

    public double getScalePx() {
        return scale;
    }

    public double getVerticalLiftPx() {
        return verticalLiftPx;
    }

    /**
     * Writes the axis-aligned bounds of the four unprojected canvas corners on the z=0 plane into
     * out as minX, maxX, minY, maxY, so out needs at least four slots. When rotated, the box also
     * takes in world area outside the visible parallelogram.
     */
    public void visibleWorldBounds(int width, int height, double[] out) {
        Point2D.Double corner = new Point2D.Double();
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        double[][] screenCorners = {
            {0.0, 0.0},
            {width, 0.0},
            {width, height},
            {0.0, height}
        };

        for (double[] screenCorner : screenCorners) {
            screenToWorld(screenCorner[0], screenCorner[1], width, height, corner);
            minX = Math.min(minX, corner.x);
            maxX = Math.max(maxX, corner.x);
            minY = Math.min(minY, corner.y);
            maxY = Math.max(maxY, corner.y);
        }

        out[0] = minX;
        out[1] = maxX;
        out[2] = minY;
        out[3] = maxY;
    }

    /**
     * Returns {centerX, centerY, zoom} framing the world box under the current rotation and
     * squash; z and camZ are ignored.
     */
    public double[] computeFitCamera(double minX, double maxX, double minY, double maxY,
                              int viewWidth, int viewHeight, double paddingPx, double maxZoom) {
        double centerX = (minX + maxX) * 0.5;
        double centerY = (minY + maxY) * 0.5;
        // The usable size never falls below 80 px, so heavy padding on a small view still gives a
        // positive zoom.
        double usableWidth = Math.max(80.0, viewWidth - paddingPx * 2.0);
        double usableHeight = Math.max(80.0, viewHeight - paddingPx * 2.0);

        double[][] corners = {
            {minX - centerX, minY - centerY},
            {maxX - centerX, minY - centerY},
            {maxX - centerX, maxY - centerY},
            {minX - centerX, maxY - centerY}
        };

        double projectedMinX = Double.POSITIVE_INFINITY;
        double projectedMaxX = Double.NEGATIVE_INFINITY;
        double projectedMinY = Double.POSITIVE_INFINITY;
        double projectedMaxY = Double.NEGATIVE_INFINITY;
        for (double[] corner : corners) {
            double rotatedX = corner[0] * cosTheta - corner[1] * sinTheta;
            double rotatedY = corner[0] * sinTheta + corner[1] * cosTheta;
            double isoX = rotatedX;
            double isoY = rotatedY * squash;
            projectedMinX = Math.min(projectedMinX, isoX);
            projectedMaxX = Math.max(projectedMaxX, isoX);
            projectedMinY = Math.min(projectedMinY, isoY);
            projectedMaxY = Math.max(projectedMaxY, isoY);
        }

        // These are pixels per world unit; the floor of 1 keeps a tiny or empty box from demanding
        // a huge zoom. Example with a flat view, a 10 x 10 box, an 800 x 600 view and padding 40:
        // 720/10 = 72 and 520/10 = 52, so zoom = 52/68 ≈ 0.76.
        double requiredZoomX = usableWidth / Math.max(1.0, projectedMaxX - projectedMinX);
        double requiredZoomY = usableHeight / Math.max(1.0, projectedMaxY - projectedMinY);
        // maxZoom can only lower the MAX_ZOOM cap; if it is below MIN_ZOOM, clamp returns
        // MIN_ZOOM.
        double fitZoom = clamp(Math.min(requiredZoomX, requiredZoomY) / BASE_TILE_SIZE,
            MIN_ZOOM,
            Math.min(MAX_ZOOM, maxZoom));

        return new double[]{centerX, centerY, fitZoom};
    }

    /**
     * Works from its parameters alone: rotation and squash come from angleDeg and squash rather
     * than the fields, and the locals scale, camX and camY shadow the fields without writing them.
     * Returns {camX, camY, zoom, suggestedIsoFactor}.
     */
    public double[] computeGhostCamera(double anchorX, double anchorY, double ghostBaseZ,
                                double armLength, double ghostHeight, double mastTruckHeight,
                                double bearingHubNodeHeight,
                                double angleDeg,
                                double squash,
                                int viewWidth, int viewHeight,
                                double fillRatio,
                                double maxZoom) {
        double rotationRad = Math.toRadians(clamp(angleDeg, MIN_ISO_ANGLE_DEG, MAX_ISO_ANGLE_DEG));
        double cos = Math.cos(rotationRad);
        double sin = Math.sin(rotationRad);
        double safeSquash = clamp(squash, MIN_ISO_SQUASH, MAX_ISO_SQUASH);
        // Within the squash clamp, 1 - squash^2 is at least 0.2775, so the 0.05 floor is not
        // reached.
        double depthFactor = Math.sqrt(Math.max(0.05, 1.0 - (safeSquash * safeSquash)));

        // |cos| + |sin| grows from 1 at 0 degrees to about 1.414 at 45, widening every span as the
        // view rotates.
        double spread = Math.abs(cos) + Math.abs(sin);
        double horizontalSpan = bearingHubNodeHeight * 0.5 * spread;
        double verticalSpan = armLength * 0.5 * spread * safeSquash;
        double mastTipLiftSpan = mastTruckHeight * 0.5 * spread * safeSquash;
        double minimumVisibleWidth = Math.max(2.0, horizontalSpan * 2.0);
        double minimumVisibleHeight = Math.max(2.0,
            verticalSpan + mastTipLiftSpan + Math.max(0.0, ghostHeight - ghostBaseZ) * depthFactor);

        double outerMarginPx = 92.0;
        double topMarginPx = 78.0;
        double bottomMarginPx = 46.0;
        double usableWidth = Math.max(160.0, viewWidth - (outerMarginPx * 2.0));
        double usableHeight = Math.max(140.0, viewHeight - topMarginPx - bottomMarginPx);
        // Zoom at which the required width fills usableWidth, kept between 0.26 and maxZoom; 0.26
        // wins when maxZoom is lower.
        double absoluteMaxZoom = clamp(
            usableWidth / minimumVisibleWidth / BASE_TILE_SIZE,
            0.26,
            maxZoom
        );
        double baseFitZoom = usableHeight / minimumVisibleHeight / BASE_TILE_SIZE;
        // fillRatio acts as a floor on zoom, itself capped at absoluteMaxZoom. Example:
        // absoluteMaxZoom 1.5, baseFitZoom 0.4 and fillRatio 0.6 give 0.6, so the content may be
        // taller than the band.
        double targetZoom = clamp(
            Math.min(absoluteMaxZoom, baseFitZoom),
            Math.min(fillRatio, absoluteMaxZoom),
            absoluteMaxZoom
        );
        double scale = BASE_TILE_SIZE * targetZoom;

        double viewCenterY = viewHeight * 0.5;
        double scaledContentHeight = minimumVisibleHeight * scale;
        double availableCenterY = topMarginPx + (usableHeight * 0.5);
        double targetContentCenterY;
        // targetContentCenterY is used as the content's lower edge, since contentTopY subtracts
        // the full height. When the content fits, this centres it between the margins; otherwise
        // its bottom is pinned at bottomMarginPx and the top overflows.
        if (scaledContentHeight <= usableHeight) {
            targetContentCenterY = availableCenterY + (scaledContentHeight * 0.5);
        } else {
            targetContentCenterY = viewHeight - bottomMarginPx;
        }

        // Screen y of the ghost base with the camera on the anchor.
        double ghostBaseScreenY = viewCenterY + ((verticalSpan - (ghostBaseZ * depthFactor)) * scale);
        // Converts the remaining pixel shift into units along the rotated depth axis by dividing
        // by scale * squash.
        double projectedRelativeY = -(targetContentCenterY - ghostBaseScreenY) / (scale * safeSquash);

        // Moving the camera along (sin, cos) changes only the rotated y term of worldToScreen when
        // its rotation equals angleDeg, so the anchor stays horizontally centred while the content
        // shifts vertically.
        double camX = anchorX + projectedRelativeY * sin;
        double camY = anchorY + projectedRelativeY * cos;

        // If the top of the content lands above topMarginPx, suggest a lift
        // (in units of scale * depthFactor pixels) that pushes it back into view.
        double contentTopY = targetContentCenterY - scaledContentHeight;
        double liftPxPerUnit = scale * depthFactor;
        // Only the overflow branch can put the top above topMarginPx, because fitting content
        // starts at least topMarginPx down. The value is the pixel shortfall divided by the lift
        // per unit, and nothing here limits it to 1.
        double suggestedIsoFactor = contentTopY < topMarginPx && liftPxPerUnit > 0.001
            ? (topMarginPx - contentTopY) / liftPxPerUnit
            : 0.0;

        return new double[]{ camX, camY, targetZoom, suggestedIsoFactor };
    }

    /**
     * When min exceeds max, min wins.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
