/*
 * Holds a finished ghost preview: the root territory, an anchor point, the base elevation and a
 * list of tiers ordered by level, each higher than the last. The constructor walks every tier and
 * cluster once to sum folder and file totals, find the largest side and the highest elevation, and
 * build three lookup maps keyed by item or parent id. Those maps answer the id queries below with
 * a single lookup and feed collectLineageIds, which follows parent links upward from a selected
 * item. All collections are wrapped unmodifiable, so the object does not change after
 * construction.
 */
package agora.ghost;

import agora.layout.Territory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Top-down hierarchy model used as ghost preview structure.
 * Level 0 is the root folder. Level 1 contains direct children of root, and so on.
 */
public final class GhostPyramid {
    private final Territory rootTerritory;
    private final double anchorX;
    private final double anchorY;
    private final double baseZ;
    private final double apexSide;
    private final List<GhostTier> tiers;

    private final int totalFolders;
    private final int totalFiles;
    private final double maxTierSide;
    private final double topZ;

    /**
     * Every placed item across all tiers, by id; a later item with an id already seen replaces the
     * earlier entry.
     */
    private final Map<String, GhostItem> itemsById;
    /**
     * The cluster of children keyed by its parent's id; a later cluster with the same parent id
     * replaces an earlier one.
     */
    private final Map<String, GhostCluster> childClusterByParentId;
    /**
     * The z of the tier each item sits on, keyed by item id.
     */
    private final Map<String, Double> zByItemId;

    public GhostPyramid(Territory rootTerritory, double anchorX, double anchorY, double baseZ, double apexSide, List<GhostTier> tiers) {
        this.rootTerritory = rootTerritory;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.baseZ = baseZ;
        this.apexSide = apexSide;
        this.tiers = Collections.unmodifiableList(new ArrayList<>(tiers));

        int folders = 0;
        int files = 0;
        // Starting from the apex and base values means an empty tier list still yields maxTierSide
        // equal to apexSide and topZ equal to baseZ.
        double maxSide = apexSide;
        double maxZ = baseZ;
        Map<String, GhostItem> byId = new HashMap<>();
        Map<String, GhostCluster> clusters = new HashMap<>();
        Map<String, Double> z = new HashMap<>();
        for (GhostTier tier : this.tiers) {
            folders += tier.getFolderCount();
            files += tier.getFileCount();
            if (tier.getSide() > maxSide) {
                maxSide = tier.getSide();
            }
            if (tier.getZ() > maxZ) {
                maxZ = tier.getZ();
            }
            for (GhostCluster cluster : tier.getClusters()) {
                clusters.put(cluster.getParentId(), cluster);
                for (GhostItem it : cluster.getItems()) {
                    byId.put(it.getId(), it);
                    z.put(it.getId(), tier.getZ());
                }
            }
        }
        this.totalFolders = folders;
        this.totalFiles = files;
        this.maxTierSide = maxSide;
        this.topZ = maxZ;
        this.itemsById = Collections.unmodifiableMap(byId);
        this.childClusterByParentId = Collections.unmodifiableMap(clusters);
        this.zByItemId = Collections.unmodifiableMap(z);
    }

    public Territory getRootTerritory() {
        return rootTerritory;
    }

    public String getRootTerritoryId() {
        return rootTerritory.getId();
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    /**
     * Pyramid base elevation.
     */
    public double getBaseZ() {
        return baseZ;
    }

    public double getApexSide() {
        return apexSide;
    }

    public List<GhostTier> getTiers() {
        return tiers;
    }

    /**
     * Number of tiers below the root (root at level 0).
     */
    public int getMaxDepth() {
        return tiers.size();
    }

    public int getTotalFolders() {
        return totalFolders;
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    public double getMaxTierSide() {
        return maxTierSide;
    }

    public double getTopTierSide() {
        // The last tier is the highest level; with no tiers the result falls back to the apex
        // side.
        return tiers.isEmpty() ? apexSide : tiers.get(tiers.size() - 1).getSide();
    }

    public double getTopZ() {
        return topZ;
    }

    public boolean isEmpty() {
        return tiers.isEmpty();
    }

    public double getTierZ(int level) {
        // Levels at or below zero map to the base, and levels past the last tier clamp to it, so
        // with three tiers level 5 reads tiers.get(2).
        if (level <= 0 || tiers.isEmpty()) return baseZ;
        int idx = Math.min(level, tiers.size()) - 1;
        return tiers.get(idx).getZ();
    }

    public double getTierSide(int level) {
        // Same clamping as getTierZ, with apexSide for level zero or no tiers.
        if (level <= 0 || tiers.isEmpty()) return apexSide;
        int idx = Math.min(level, tiers.size()) - 1;
        return tiers.get(idx).getSide();
    }

    public GhostItem findItemById(String itemId) {
        return itemId == null ? null : itemsById.get(itemId);
    }

    public GhostCluster findChildClusterOf(String parentId) {
        return parentId == null ? null : childClusterByParentId.get(parentId);
    }

    public double getItemZ(String itemId) {
        Double z = itemId == null ? null : zByItemId.get(itemId);
        // Unknown or null ids fall back to the base elevation.
        return z != null ? z : baseZ;
    }

    /**
     * Collects the root, the selected item, its ancestors and, for a folder, its direct children.
     */
    public Set<String> collectLineageIds(String selectedItemId) {
        if (selectedItemId == null) return Set.of();
        GhostItem selected = itemsById.get(selectedItemId);
        if (selected == null) return Set.of();

        Set<String> out = new HashSet<>();
        out.add(rootTerritory.getId());
        GhostItem cursor = selected;
        int safety = 0;
        // The counter caps the walk at 64 steps, so a parent chain that loops back on itself
        // cannot run forever.
        while (cursor != null && safety++ < 64) {
            out.add(cursor.getId());
            String parentId = cursor.getParentId();
            // The root has no GhostItem of its own, so the walk stops before looking it up; its id
            // was already added above.
            if (parentId == null || parentId.equals(rootTerritory.getId())) {
                break;
            }
            cursor = itemsById.get(parentId);
        }

        // Only folders own a child cluster, keyed by the folder's own id.
        if (selected.isFolder()) {
            GhostCluster childCluster = childClusterByParentId.get(selected.getId());
            if (childCluster != null) {
                for (GhostItem it : childCluster.getItems()) {
                    out.add(it.getId());
                }
            }
        }
        return out;
    }
}
