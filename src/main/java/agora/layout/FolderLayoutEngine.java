package agora.layout;

import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.model.TerritoryRole;

import java.util.ArrayList;
import java.util.List;

/**
 * The folder-centric layout.
 *
 * <p>The root's direct files form a block centred on the origin; each direct
 * child directory is measured as its own district and the districts are packed
 * into a grid below the root block.
 */
public final class FolderLayoutEngine implements LayoutEngine {

    /** World spacing between the root block and the districts, and between districts. */
    private static final double DISTRICT_GAP = 1.8;

    @Override
    public String getName() {
        return "Folders";
    }

    @Override
    public SceneLayout compute(ProjectSnapshot snapshot, GroundMode mode) {
        if (snapshot == null || snapshot.getRoot() == null) {
            return SceneLayout.EMPTY;
        }
        // A null mode falls back to EXPANDED.
        GroundMode m = mode != null ? mode : GroundMode.EXPANDED;
        ProjectNode root = snapshot.getRoot();

        List<Territory> territories = new ArrayList<>();
        List<FileTile> fileTiles = new ArrayList<>();
        List<FolderTile> folderTiles = new ArrayList<>();
        List<Territory> allTerritories = new ArrayList<>();
        List<FileTile> allFileTiles = new ArrayList<>();

        // ---- Root block centred on the origin ----
        TerritoryPacker.GroupSpec rootSpec = new TerritoryPacker.GroupSpec("",
                root.getName(), "", TerritoryRole.ROOT, root.getDirectFiles(), List.of(),
                root.getLatestModifiedMillis(), root.getStackSummary());
        TerritoryPacker.MeasuredBox rootBox = TerritoryPacker.measure(rootSpec, m, 0);
        // Negative half extents centre the root block on the origin. A width of 6 gives x0 = -3,
        // so the block spans [-3, 3].
        double x0 = -rootBox.width * 0.5;
        double y0 = -rootBox.height * 0.5;

        // ---- Measure each direct child directory as a district ----
        List<ProjectNode> children = root.getDirectDirectories();
        List<TerritoryPacker.MeasuredBox> childBoxes = new ArrayList<>(children.size());
        List<String> childNames = new ArrayList<>(children.size());
        for (ProjectNode child : children) {
            TerritoryPacker.GroupSpec spec = TerritoryPacker.fromDirectory(child, false);
            childBoxes.add(TerritoryPacker.measure(spec, m, 1));
            childNames.add(spec.name);
        }

        // The root territory uses id "" with a null parent. Root file tiles and emitted districts
        // pass "" as their parent so they link to it.
        Territory rootTerritory = new Territory("", null,
                root.getName(), "", 0, TerritoryRole.ROOT,
                x0, y0, rootBox.width, rootBox.height,
                root.getTotalFileCount(), root.getTotalDirCount(),
                root.getLatestModifiedMillis(), root.getStackSummary(), childNames);
        territories.add(rootTerritory);
        allTerritories.add(rootTerritory);
        for (TerritoryPacker.RelFile rf : rootBox.relFiles) {
            ProjectNode f = rf.node();
            FileTile tile = new FileTile(f.getRelativePath(), "", f,
                    f.getFileKind(), x0 + rf.rx(), y0 + rf.ry(),
                    snapshot.isRecentlyChanged(f.getRelativePath()));
            fileTiles.add(tile);
            allFileTiles.add(tile);
        }

        // ---- Below root: child districts packed into a grid ----
        if (!childBoxes.isEmpty()) {
            TerritoryPacker.PackedGrid childGrid =
                    TerritoryPacker.packBoxes2D(childBoxes, 0.0, DISTRICT_GAP);
            double baseX = -childGrid.width() * 0.5; // centred horizontally on the origin
            // Districts start one gap below the root block's bottom edge. A height of 4 gives y0 =
            // -2, so baseY = -2 + 4 + 1.8 = 3.8.
            double baseY = y0 + rootBox.height + DISTRICT_GAP;

            for (TerritoryPacker.RelChild rc : childGrid.items()) {
                // Districts are emitted at depth 1 under the root id "". Their offsets from the
                // packed grid are made absolute here.
                TerritoryPacker.emit(rc.child(), baseX + rc.rx(), baseY + rc.ry(), "", 1,
                        snapshot, territories, fileTiles, folderTiles,
                        allTerritories, allFileTiles);
            }
        }

        return new SceneLayout(getName(), root.getName(), m,
                territories, fileTiles, folderTiles, allTerritories, allFileTiles);
    }
}
