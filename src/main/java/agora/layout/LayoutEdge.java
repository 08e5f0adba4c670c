package agora.layout;

import agora.model.TerritoryRole;

/**
 * A directed parent-to-child relationship in a graph layout.
 */
public record LayoutEdge(
        String parentId,
        String childId,
        String childRelativePath,
        double x1, double y1, double z1,
        double x2, double y2, double z2,
        TerritoryRole role
) {
}
