/*
 * Packages one computed layout for display and queries. The constructor does all the work once: it
 * copies and sorts the visible territory, file and folder lists, copies the ghost lists and edges,
 * builds id indexes, counts top-level entries and derives world bounds. Getters then only return
 * stored values or a list size. The hit tests walk the sorted lists backward, so the entry that
 * sorts last wins. breadcrumbChain follows parent ids through the visible index first and the
 * ghost index second. Ghost lists feed only the logical counts, the ghost index and the breadcrumb
 * fallback; they are never sorted and never widen the bounds.
 */
package agora.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable renderable layout produced by a {@link LayoutEngine}.
 */
public final class SceneLayout {

    /**
     * Shared placeholder with no content. Its territory and folder lists are empty, so its bounds
     * fall to the default square from -4 to 4.
     */
    public static final SceneLayout EMPTY = new SceneLayout(
            "Empty",
            "Agora",
            GroundMode.EXPANDED,
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            List.of());

    private final String layoutName;
    private final String projectName;
    private final GroundMode groundMode;
    private final List<Territory> territories;
    private final List<FileTile> fileTiles;
    private final List<FolderTile> folderTiles;
    private final List<LayoutEdge> edges;
    private final boolean graphLayout;
    private final List<Territory> ghostTerritories;
    private final List<FileTile> ghostFileTiles;
    /**
     * Built from the sorted lists, so when two entries share an id, the one that sorts later
     * replaces the earlier one.
     */
    private final Map<String, Territory> territoriesById;
    private final Map<String, Territory> ghostTerritoriesById;
    private final Map<String, FolderTile> folderTilesById;
    /**
     * World bounds cover visible territories and folder tiles only; file tiles never widen them.
     */
    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;
    /**
     * Counts territories at depth 0 or 1 plus folder tiles flagged as top-level landmarks.
     */
    private final int topLevelTerritoryCount;
    private final int totalFileCount;

    public SceneLayout(
            String layoutName,
            String projectName,
            List<Territory> territories,
            List<FileTile> fileTiles) {
        // Shortcut for a plain layout: the visible lists double as the ghost lists, there are no
        // folder tiles or edges, and the mode is EXPANDED.
        this(layoutName, projectName, GroundMode.EXPANDED, territories, fileTiles, List.of(), territories, fileTiles);
    }

    public SceneLayout(
            String layoutName,
            String projectName,
            GroundMode groundMode,
            List<Territory> territories,
            List<FileTile> fileTiles,
            List<FolderTile> folderTiles,
            List<Territory> ghostTerritories,
            List<FileTile> ghostFileTiles) {
        // Delegates with an empty edge list and graphLayout set to false.
        this(layoutName, projectName, groundMode, territories, fileTiles, folderTiles, ghostTerritories, ghostFileTiles,
                List.of(), false);
    }

    public SceneLayout(
            String layoutName,
            String projectName,
            GroundMode groundMode,
            List<Territory> territories,
            List<FileTile> fileTiles,
            List<FolderTile> folderTiles,
            List<Territory> ghostTerritories,
            List<FileTile> ghostFileTiles,
            List<LayoutEdge> edges,
            boolean graphLayout) {
        this.layoutName = layoutName;
        this.projectName = projectName;
        this.groundMode = groundMode != null ? groundMode : GroundMode.EXPANDED;
        // A null or empty edge list becomes the shared empty list; otherwise a copy is wrapped
        // read-only.
        this.edges = edges == null || edges.isEmpty() ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(edges));
        this.graphLayout = graphLayout;

        // The territory, file, folder and ghost lists are copied with new ArrayList, so each must
        // be non-null; only edges may be null.
        List<Territory> sortedTerritories = new ArrayList<>(territories);
        // Shallower territories come first, then ascending centerX + centerY. For example, at
        // equal depth a centre of (1,1), sum 2, precedes (2,3), sum 5. The hit tests below rely on
        // this order.
        sortedTerritories.sort(Comparator.comparingInt(Territory::getDepth)
                .thenComparingDouble(territory -> territory.centerX() + territory.centerY()));
        this.territories = Collections.unmodifiableList(sortedTerritories);

        List<FileTile> sortedFiles = new ArrayList<>(fileTiles);
        sortedFiles.sort(Comparator.comparingDouble(file -> file.centerX() + file.centerY()));
        this.fileTiles = Collections.unmodifiableList(sortedFiles);

        List<FolderTile> sortedFolders = new ArrayList<>(folderTiles);
        sortedFolders.sort(Comparator.comparingDouble(folder -> folder.centerX() + folder.centerY()));
        this.folderTiles = Collections.unmodifiableList(sortedFolders);

        this.ghostTerritories = Collections.unmodifiableList(new ArrayList<>(ghostTerritories));
        this.ghostFileTiles = Collections.unmodifiableList(new ArrayList<>(ghostFileTiles));

        Map<String, Territory> index = new HashMap<>();
        // Infinities seed the scan so that the first entry always replaces them; they would only
        // survive an empty scan, which the default below covers.
        double minXValue = Double.POSITIVE_INFINITY;
        double maxXValue = Double.NEGATIVE_INFINITY;
        double minYValue = Double.POSITIVE_INFINITY;
        double maxYValue = Double.NEGATIVE_INFINITY;
        int topLevel = 0;

        for (Territory territory : this.territories) {
            index.put(territory.getId(), territory);
            if (territory.getX() < minXValue) minXValue = territory.getX();
            if (territory.getMaxX() > maxXValue) maxXValue = territory.getMaxX();
            if (territory.getY() < minYValue) minYValue = territory.getY();
            if (territory.getMaxY() > maxYValue) maxYValue = territory.getMaxY();
            if (territory.getDepth() <= 1) {
                topLevel++;
            }
        }

        Map<String, FolderTile> folderIndex = new HashMap<>();
        for (FolderTile folder : this.folderTiles) {
            folderIndex.put(folder.getId(), folder);
            // Landmark folders widen the bounds by 0.35 on every side. For example, a landmark
            // from x 1 to x 3 offers the range 0.65 to 3.35.
            double landmarkPad = folder.isTopLevelLandmark() ? 0.35 : 0.0;
            if (folder.getX() - landmarkPad < minXValue) minXValue = folder.getX() - landmarkPad;
            if (folder.getMaxX() + landmarkPad > maxXValue) maxXValue = folder.getMaxX() + landmarkPad;
            if (folder.getY() - landmarkPad < minYValue) minYValue = folder.getY() - landmarkPad;
            if (folder.getMaxY() + landmarkPad > maxYValue) maxYValue = folder.getMaxY() + landmarkPad;
            if (folder.isTopLevelLandmark()) {
                topLevel++;
            }
        }

        Map<String, Territory> ghostIndex = new HashMap<>();
        for (Territory ghost : this.ghostTerritories) {
            ghostIndex.put(ghost.getId(), ghost);
        }

        this.territoriesById = Collections.unmodifiableMap(index);
        this.ghostTerritoriesById = Collections.unmodifiableMap(ghostIndex);
        this.folderTilesById = Collections.unmodifiableMap(folderIndex);
        this.topLevelTerritoryCount = topLevel;
        // Logical file count comes from the ghost list, not the visible file tiles.
        this.totalFileCount = this.ghostFileTiles.size();

        // With nothing to measure, the bounds default to an 8 by 8 square around the origin rather
        // than staying infinite.
        if (this.territories.isEmpty() && this.folderTiles.isEmpty()) {
            this.minX = -4.0;
            this.maxX = 4.0;
            this.minY = -4.0;
            this.maxY = 4.0;
        } else {
            this.minX = minXValue;
            this.maxX = maxXValue;
            this.minY = minYValue;
            this.maxY = maxYValue;
        }
    }

    public String getLayoutName() {
        return layoutName;
    }

    public String getProjectName() {
        return projectName;
    }

    public GroundMode getGroundMode() {
        return groundMode;
    }

    public List<Territory> getTerritories() {
        return territories;
    }

    public List<FileTile> getFileTiles() {
        return fileTiles;
    }

    public List<FolderTile> getFolderTiles() {
        return folderTiles;
    }

    public List<LayoutEdge> getEdges() {
        return edges;
    }

    public boolean isGraphLayout() {
        return graphLayout;
    }

    public List<Territory> getGhostTerritories() {
        return ghostTerritories;
    }

    public List<FileTile> getGhostFileTiles() {
        return ghostFileTiles;
    }

    public int getTotalLogicalTerritoryCount() {
        return ghostTerritories.size();
    }

    public int getTotalLogicalFileCount() {
        return totalFileCount;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }

    public int getTopLevelTerritoryCount() {
        return topLevelTerritoryCount;
    }

    public Territory findTerritoryById(String id) {
        if (id == null) {
            return null;
        }
        return territoriesById.get(id);
    }

    public Territory findGhostTerritoryById(String id) {
        if (id == null) {
            return null;
        }
        return ghostTerritoriesById.get(id);
    }

    public FolderTile findFolderTileById(String id) {
        if (id == null) {
            return null;
        }
        return folderTilesById.get(id);
    }

    /**
     * Scans from the end of the list sorted by centerX + centerY, so where tiles overlap, the one
     * with the largest sum is returned; returns null when no tile contains the point.
     */
    public FileTile findFileAt(double worldX, double worldY) {
        for (int i = fileTiles.size() - 1; i >= 0; i--) {
            FileTile tile = fileTiles.get(i);
            if (tile.containsWorld(worldX, worldY)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Same backward scan over folder tiles, so the largest centre sum wins.
     */
    public FolderTile findFolderTileAt(double worldX, double worldY) {
        for (int i = folderTiles.size() - 1; i >= 0; i--) {
            FolderTile tile = folderTiles.get(i);
            if (tile.containsWorld(worldX, worldY)) {
                return tile;
            }
        }
        return null;
    }

    /**
     * Territories are sorted by ascending depth and ties are accepted with >=. The result is
     * therefore the last containing territory among those of greatest depth, or null if no
     * territory contains the point.
     */
    public Territory findDeepestTerritoryAt(double worldX, double worldY) {
        Territory best = null;
        for (Territory territory : territories) {
            if (territory.containsWorld(worldX, worldY)) {
                if (best == null || territory.getDepth() >= best.getDepth()) {
                    best = territory;
                }
            }
        }
        return best;
    }

    /**
     * Builds the ancestor path for an id by following getParentId, looking each id up in the
     * visible index and then the ghost index. It stops at a null parent or a missing id. A null or
     * unknown id yields an empty list.
     */
    public List<Territory> breadcrumbChain(String territoryId) {
        if (territoryId == null) {
            return List.of();
        }
        List<Territory> chain = new ArrayList<>();
        Territory current = territoriesById.get(territoryId);
        if (current == null) {
            current = ghostTerritoriesById.get(territoryId);
        }
        // Caps the chain at 32 entries so that a parent cycle cannot loop forever.
        int guard = 0;
        while (current != null && guard++ < 32) {
            chain.add(current);
            String parentId = current.getParentId();
            if (parentId == null) {
                break;
            }
            current = territoriesById.get(parentId);
            if (current == null) {
                current = ghostTerritoriesById.get(parentId);
            }
        }
        // Reversed so the chain runs from the outermost ancestor down to the requested territory.
        Collections.reverse(chain);
        return chain;
    }
}
