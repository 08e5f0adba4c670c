/*
 * Draws floating info cards for the grid view with Java2D. The package-private entry points take
 * the hovered or selected object, gather its facts as labelled Row values, and pass them to one of
 * four painters: project, container, file or detail. Each painter measures its text with the
 * metrics of its fonts, derives a card width clamped to a fixed range and a height from the row
 * count, asks placeCard for a spot inside the panel, then draws shadow, surface, header, rows and
 * an optional hint. Painting changes the Graphics2D font, color and stroke and does not restore
 * them; only the clip is put back.
 */
package agora.ui.grid;

import agora.anatomy.FileAnatomy;
import agora.anatomy.LineageNode;
import agora.anatomy.MemberNode;
import agora.deps.DependencyGraph;
import agora.deps.ExternalDependency;
import agora.ghost.GhostItem;
import agora.layout.FileTile;
import agora.layout.FolderTile;
import agora.layout.Territory;
import agora.model.FileKind;
import agora.model.ProjectNode;
import agora.model.TerritoryRole;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Readable info cards for file tiles, territories, folder tiles, ghost items,
 * blueprint members and external dependencies.
 */
final class HoverCardLayer {

    /** Compact "MMM dd, yyyy HH:mm" in the system zone (Modified rows). */
    private static final DateTimeFormatter TIME_FMT =
        DateTimeFormatter.ofPattern("MMM dd, yyyy HH:mm", Locale.US)
                         .withZone(ZoneId.systemDefault());

    /** Project root: deep ink + gold. */
    private static final Color PROJECT_BG        = new Color(18, 22, 34, 244);
    /**
     * Base RGB only; the project card rebuilds it at several alpha values for the wash, band,
     * border, inner outline, divider and chips.
     */
    private static final Color PROJECT_GOLD      = new Color(242, 198, 108);
    /**
     * Opaque-ish surface used only by drawContainerCard; FILE_BG below is used only by
     * drawFileCard.
     */
    private static final Color CONTAINER_BG      = new Color(15, 20, 31, 240);
    private static final Color FILE_BG           = new Color(13, 17, 26, 242);
    /** Pip fill for weights of 72% and above. */
    private static final Color HEAVY_PIP_GOLD    = new Color(248, 204, 112);

    /**
     * One renderer per layer, used only for the kind swatch in the file card's title row.
     */
    private final TileShapeRenderer swatchRenderer = new TileShapeRenderer();

    /* Fonts and strokes are created once and reused for every card. */
    private final Font projectEyebrowFont = new Font("Monospaced", Font.BOLD, 9);
    private final Font projectTitleFont   = new Font("SansSerif",  Font.BOLD, 14);
    private final Font titleFont          = new Font("SansSerif",  Font.BOLD, 13);
    private final Font badgeFont          = new Font("Monospaced", Font.BOLD, 10);
    private final Font pillFont           = new Font("SansSerif",  Font.BOLD, 10);
    private final Font bodyFont           = new Font("SansSerif",  Font.PLAIN, 11);
    private final Font hintFont           = new Font("SansSerif",  Font.ITALIC, 10);
    /**
     * strokeMed is shared by the container border and the project glyph; strokeProjectOuter is
     * used only for the project card's outer border.
     */
    private final BasicStroke strokeThin         = new BasicStroke(1f);
    private final BasicStroke strokeMed          = new BasicStroke(1.25f);
    private final BasicStroke strokeProjectOuter = new BasicStroke(1.45f);

    /**
     * The order of the checks decides which card wins when several targets are given: the roof
     * knob over a territory first, then a folder tile, then a file tile, then a plain territory.
     * For example, a non-null tile and territory with roofKnob false give a file card. With every
     * target null nothing is drawn.
     */
    void paint(Graphics2D g, int boundsW, int boundsH, int anchorX, int anchorY,
               FileTile tile, FolderTile folderTile, Territory territory, boolean roofKnob) {
        // roofKnob alone does nothing; without a territory the call falls through to the other
        // cases.
        if (roofKnob && territory != null) {
            paintGhostToggleCard(g, boundsW, boundsH, anchorX, anchorY, territory);
        } else if (folderTile != null) {
            paintFolderTileCard(g, boundsW, boundsH, anchorX, anchorY, folderTile);
        } else if (tile != null) {
            paintFileCard(g, boundsW, boundsH, anchorX, anchorY, tile);
        } else if (territory != null) {
            paintTerritoryCard(g, boundsW, boundsH, anchorX, anchorY, territory);
        }
    }

    /** Folder tile card: location, contents and stack. */
    private void paintFolderTileCard(Graphics2D g, int boundsW, int boundsH,
                                     int anchorX, int anchorY, FolderTile tile) {
        List<Row> rows = new ArrayList<>();
        // An empty relative path is the root itself, shown as "." so the row is never blank.
        rows.add(new Row("Path", tile.getRelativePath().isEmpty() ? "." : tile.getRelativePath()));
        StringBuilder files = new StringBuilder();
        // Singular only for exactly one: 1 gives "1 file", 0 gives "0 files".
        files.append(tile.getFileCount()).append(tile.getFileCount() == 1 ? " file" : " files");
        // The subfolder part is left out when the count is zero, so a leaf folder reads just "3
        // files".
        if (tile.getSubFolderCount() > 0) {
            files.append(" · ").append(tile.getSubFolderCount())
                 .append(tile.getSubFolderCount() == 1 ? " subfolder" : " subfolders");
        }
        rows.add(new Row("Contents", files.toString()));
        // The row is skipped for an empty name list; summarizeChildren shows at most four names
        // plus a "+N" overflow count.
        if (!tile.getChildNames().isEmpty()) {
            rows.add(new Row("Inside", summarizeChildren(tile.getChildNames())));
        }
        // Both null and empty stack summaries skip the row.
        if (tile.getStackSummary() != null && !tile.getStackSummary().isEmpty()) {
            rows.add(new Row("Stack", tile.getStackSummary()));
        }
        // formatTime turns a missing or non-positive timestamp into "Unknown".
        rows.add(new Row("Modified", formatTime(tile.getLatestModifiedMillis())));
        String badge;
        // Landmarks show their role label in upper case; other folder tiles get PACKAGE only for
        // the SOURCES role and FOLDER for every other role.
        if (tile.isTopLevelLandmark()) {
            badge = tile.getRole().getLabel().toUpperCase(Locale.ROOT);
        } else {
            badge = tile.getRole() == TerritoryRole.SOURCES ? "PACKAGE" : "FOLDER";
        }
        // The accent is a fixed color whatever the role, while the package glyph is chosen only
        // for SOURCES tiles.
        drawContainerCard(g, boundsW, boundsH, anchorX, anchorY, tile.getName(), badge,
            new Color(248, 206, 110), tile.getRole() == TerritoryRole.SOURCES, rows,
            "Click to expand ghost pyramid");
    }

    /** Ghost toggle card: offers to raise the territory's folder hierarchy. */
    private void paintGhostToggleCard(Graphics2D g, int boundsW, int boundsH,
                                      int anchorX, int anchorY, Territory territory) {
        // Same Path and count rules as the folder tile card, but the count row says "nested
        // folders" and there is no Inside, Stack or Modified row.
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("Path", territory.getRelativePath().isEmpty() ? "." : territory.getRelativePath()));
        StringBuilder tree = new StringBuilder();
        tree.append(territory.getFileCount()).append(territory.getFileCount() == 1 ? " file" : " files");
        if (territory.getSubterritoryCount() > 0) {
            tree.append(" · ").append(territory.getSubterritoryCount())
                .append(territory.getSubterritoryCount() == 1 ? " nested folder" : " nested folders");
        }
        rows.add(new Row("Tree", tree.toString()));
        // The badge is fixed, the glyph is always the folder glyph (packageGlyph false), and only
        // the accent follows the territory role.
        drawContainerCard(g, boundsW, boundsH, anchorX, anchorY,
            "Expand Ghost: " + territory.getName(), "GHOST +Z", territory.getRole().getAccentColor(),
            false, rows, "Click to raise inverted-pyramid folder hierarchy");
    }

    /** File glyph: per-kind border accent + dog-ear corner (shape vocabulary). */
    private void paintFileCard(Graphics2D g, int boundsW, int boundsH,
                               int anchorX, int anchorY, FileTile tile) {
        ProjectNode n = tile.getNode();
        FileKind kind = tile.getKind();
        // The visual weight rides along in the Size row's third component, so drawFileCard draws
        // pips for that row alone.
        double weight = TileShapeRenderer.computeVisualWeight(n.getSizeBytes(), kind);
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("Path", n.getRelativePath()));
        rows.add(new Row("Type", kind.getDisplayName()));
        rows.add(new Row("Size", formatSize(n.getSizeBytes()), weight));
        rows.add(new Row("Modified", formatTime(n.getLastModifiedMillis())));
        drawFileCard(g, boundsW, boundsH, anchorX, anchorY,
            n.getName(), kind, rows,
            kind == FileKind.IMAGE ? "Click to open 2D Image Preview Lens" : "Click to open File Blueprint (Level 2)");
    }

    /** Ghost item hover/selected: contextual card for the file or folder. */
    void paintGhostItem(Graphics2D g, int boundsW, int boundsH,
                        int anchorX, int anchorY, GhostItem item, boolean selected) {
        // A null item draws nothing and leaves the Graphics2D untouched.
        if (item == null) return;
        // This pin hint is used only by the folder branch; the file branch builds its own footer
        // with the Esc suffix.
        String hint = selected
            ? "Branch pinned · Click to unpin · Esc to close"
            : "Click to pin branch · Esc to close";
        // An item flagged as a file with no tile, or as a folder with no territory, falls through
        // both branches and draws nothing.
        if (item.isFile() && item.getFileTile() != null) {
            FileTile tile = item.getFileTile();
            ProjectNode n = tile.getNode();
            FileKind kind = item.getFileKind();
            double weight = TileShapeRenderer.computeVisualWeight(n.getSizeBytes(), kind);
            List<Row> rows = new ArrayList<>();
            // Floor comes first so the ghost level heads the otherwise normal file rows.
            rows.add(new Row("Floor", "Level " + item.getLevel()));
            rows.add(new Row("Path", n.getRelativePath()));
            rows.add(new Row("Type", kind.getDisplayName()));
            rows.add(new Row("Size", formatSize(n.getSizeBytes()), weight));
            rows.add(new Row("Modified", formatTime(n.getLastModifiedMillis())));
            drawFileCard(g, boundsW, boundsH, anchorX, anchorY,
                n.getName(), kind, rows,
                kind == FileKind.IMAGE
                    ? "Click to open 2D Image Preview Lens · Esc to close"
                    : "Click to open File Blueprint (Level 2) · Esc to close");
        } else if (item.isFolder() && item.getTerritory() != null) {
            Territory t = item.getTerritory();
            List<Row> rows = new ArrayList<>();
            rows.add(new Row("Floor", "Level " + item.getLevel()));
            rows.add(new Row("Path", t.getRelativePath().isEmpty() ? "." : t.getRelativePath()));
            StringBuilder tree = new StringBuilder();
            tree.append(t.getFileCount()).append(t.getFileCount() == 1 ? " file" : " files");
            if (t.getSubterritoryCount() > 0) {
                tree.append(" · ").append(t.getSubterritoryCount())
                    .append(t.getSubterritoryCount() == 1 ? " subfolder" : " subfolders");
            }
            rows.add(new Row("Contents", tree.toString()));
            if (!t.getChildTerritoryNames().isEmpty()) {
                rows.add(new Row("Inside", summarizeChildren(t.getChildTerritoryNames())));
            }
            if (t.getStackSummary() != null && !t.getStackSummary().isEmpty()) {
                rows.add(new Row("Stack", t.getStackSummary()));
            }
            rows.add(new Row("Modified", formatTime(t.getLatestModifiedMillis())));
            // The badge carries the level, for example level 3 in a SOURCES territory gives "L3
            // PACKAGE", and the same flag picks the package glyph.
            boolean pkg = t.getRole() == TerritoryRole.SOURCES;
            drawContainerCard(g, boundsW, boundsH, anchorX, anchorY, t.getName(),
                "L" + item.getLevel() + (pkg ? " PACKAGE" : " FOLDER"), t.getRole().getAccentColor(),
                pkg, rows, hint);
        }
    }

    /** Level-2 blueprint member — method / field focus card. */
    void paintBlueprintMember(Graphics2D g, int boundsW, int boundsH,
                              int anchorX, int anchorY, FileAnatomy anatomy, MemberNode node) {
        // Either null draws nothing.
        if (anatomy == null || node == null) return;
        List<Row> rows = new ArrayList<>();
        // Start, end and count are shown as given; start 12, end 30 and count 19 read "12–30
        // (19)".
        rows.add(new Row("Lines", node.getStartLine() + "–" + node.getEndLine()
            + " (" + node.getLineCount() + ")"));
        // Behaviors get depth, link counts and lineage; any other member gets its declaration and
        // a usage count.
        if (node.isBehavior()) {
            rows.add(new Row("Depth", "Level " + node.getMaxDepth()
                + " · " + node.getBlockCount() + " nested blocks"));
            // Three id sets keyed by the member id; only their sizes reach the card.
            Set<String> data = anatomy.getRelatedDataIds(node.getId());
            Set<String> calls = anatomy.getCalledBehaviorIds(node.getId());
            Set<String> callers = anatomy.getCallerBehaviorIds(node.getId());
            StringBuilder links = new StringBuilder();
            links.append("Data: ").append(data.size()).append(" · Calls: ").append(calls.size());
            // The Callers part appears only when non-empty, so 2 data links, 3 calls and no
            // callers read "Data: 2 · Calls: 3".
            if (!callers.isEmpty()) links.append(" · Callers: ").append(callers.size());
            rows.add(new Row("Links", links.toString()));
            // The Lineage row is added only for overriding members.
            if (node.isOverride()) {
                rows.add(new Row("Lineage", "@Override superclass / interface"));
            }
            // "()" is appended so behaviors read as calls; the badge is the kind tag in upper
            // case.
            drawDetailCard(g, boundsW, boundsH, anchorX, anchorY,
                node.getName() + "()", node.getKindTag().toUpperCase(Locale.ROOT),
                new Color(242, 188, 78), rows, "Click to open 2D Nested-Block Lens (Level 3)");
        } else {
            // Counts the behaviors that reference this member by id.
            Set<String> usedBy = anatomy.getReferencingBehaviorIds(node.getId());
            rows.add(new Row("Decl", node.getSignature()));
            // One referencing behavior reads "1 method"; zero reads "0 methods".
            rows.add(new Row("Used by", usedBy.size() + (usedBy.size() == 1 ? " method" : " methods")));
            drawDetailCard(g, boundsW, boundsH, anchorX, anchorY,
                node.getName(), node.getKindTag().toUpperCase(Locale.ROOT),
                new Color(72, 218, 232), rows, "Click to inspect declaration in Level 3");
        }
    }

    /** Level-2 inheritance-basement strip card. */
    void paintBlueprintLineage(Graphics2D g, int boundsW, int boundsH,
                               int anchorX, int anchorY, FileAnatomy anatomy, LineageNode node) {
        // Either null draws nothing.
        if (anatomy == null || node == null) return;
        Set<String> overriders = anatomy.getOverridingBehaviorIds(node.getId());
        List<Row> rows = new ArrayList<>();
        // Relation plus basement level, so relation "extends" at level 2 reads "extends (Basement
        // -2)".
        rows.add(new Row("Relation", node.getRelation() + " (Basement -" + node.getLevel() + ")"));
        // The count of overriding behaviors is tied to the file's primary type name.
        rows.add(new Row("Overrides", overriders.size()
            + (overriders.size() == 1 ? " method in " : " methods in ") + anatomy.getPrimaryTypeName()));
        drawDetailCard(g, boundsW, boundsH, anchorX, anchorY,
            node.getName(), node.getRelation().toUpperCase(Locale.ROOT),
            new Color(64, 224, 158), rows, "Inheritance Basement · Connected overrides highlighted");
    }

    /** External dependency card: kind, impact, sub-handles and dependent files. */
    void paintExternalDepCard(Graphics2D g, int boundsW, int boundsH, int anchorX, int anchorY,
                              ExternalDependency dep, boolean selected) {
        // A null dependency draws nothing.
        if (dep == null) return;

        // Only the size of this set is used, as the folder count in the Impact row.
        Set<String> affected = DependencyGraph.affectedFolderPaths(dep);

        List<Row> rows = new ArrayList<>();
        // 1. Kind row
        rows.add(new Row("Kind", dep.getCategory()));

        // 2. Impact row
        StringBuilder impact = new StringBuilder();
        // Both counts pluralize on their own, so 5 files in 1 folder read "5 files across 1
        // folder".
        impact.append(dep.getDependentFileCount())
              .append(dep.getDependentFileCount() == 1 ? " file" : " files")
              .append(" across ")
              .append(affected.size())
              .append(affected.size() == 1 ? " folder" : " folders");
        rows.add(new Row("Impact", impact.toString()));

        // 3. Includes row
        if (!dep.getSubHandles().isEmpty()) {
            // Copied into a List because summarizeChildren takes a List.
            List<String> subHandles = new ArrayList<>(dep.getSubHandles());
            rows.add(new Row("Includes", summarizeChildren(subHandles)));
        }

        // 4. Used by row
        if (!dep.getDependentFiles().isEmpty()) {
            List<String> baseNames = new ArrayList<>();
            // Keeps only the part after the last '/', so "src/a/B.java" becomes "B.java"; a path
            // without a slash is kept whole.
            for (String filePath : dep.getDependentFiles()) {
                int slashIdx = filePath.lastIndexOf('/');
                baseNames.add(slashIdx >= 0 ? filePath.substring(slashIdx + 1) : filePath);
            }
            rows.add(new Row("Used by", summarizeChildren(baseNames)));
        }

        // Accent color: third-party (teal) or JDK core (cyan)
        Color accentColor = dep.isThirdParty() ? new Color(76, 232, 190) : new Color(92, 198, 224);
        String tag = dep.isThirdParty() ? "EXTERNAL" : "JDK CORE";
        // The hint changes with pin state so the footer tells how to undo the pin.
        String hint = selected
            ? "Blast radius pinned · Click or Esc to unpin"
            : "Click monolith to pin blast radius on map";

        // Uses the detail card, so dependencies look like blueprint members rather than
        // territories.
        drawDetailCard(g, boundsW, boundsH, anchorX, anchorY,
                dep.getName(), tag, accentColor, rows, hint);
    }

    /** Territory card; the root territory (depth 0) gets the project card. */
    private void paintTerritoryCard(Graphics2D g, int boundsW, int boundsH,
                                    int anchorX, int anchorY, Territory territory) {
        // Depth 0 gets its own layout and returns before any container rows are built.
        if (territory.getDepth() == 0) {
            paintProjectCard(g, boundsW, boundsH, anchorX, anchorY, territory);
            return;
        }
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("Path", territory.getRelativePath().isEmpty() ? "." : territory.getRelativePath()));
        StringBuilder tree = new StringBuilder();
        tree.append(territory.getFileCount()).append(territory.getFileCount() == 1 ? " file" : " files");
        if (territory.getSubterritoryCount() > 0) {
            tree.append(" · ").append(territory.getSubterritoryCount())
                .append(territory.getSubterritoryCount() == 1 ? " subfolder" : " subfolders");
        }
        rows.add(new Row("Contents", tree.toString()));
        if (!territory.getChildTerritoryNames().isEmpty()) {
            rows.add(new Row("Inside", summarizeChildren(territory.getChildTerritoryNames())));
        }
        if (territory.getStackSummary() != null && !territory.getStackSummary().isEmpty()) {
            rows.add(new Row("Stack", territory.getStackSummary()));
        }
        rows.add(new Row("Modified", formatTime(territory.getLatestModifiedMillis())));
        // PACKAGE needs both the SOURCES role and depth 2 or more.
        boolean pkg = territory.getRole() == TerritoryRole.SOURCES && territory.getDepth() >= 2;
        String badge;
        // A SOURCES territory at depth 1 gets its role label as badge yet still the package glyph,
        // because the glyph test below also accepts SOURCES alone.
        if (pkg) {
            badge = "PACKAGE";
        } else if (territory.getDepth() == 1) {
            badge = territory.getRole().getLabel().toUpperCase(Locale.ROOT);
        } else {
            badge = "FOLDER";
        }
        // Accent follows the role; the package glyph is drawn for any SOURCES territory at depth 1
        // or deeper.
        drawContainerCard(g, boundsW, boundsH, anchorX, anchorY, territory.getName(), badge,
            territory.getRole().getAccentColor(), pkg || territory.getRole() == TerritoryRole.SOURCES, rows,
            "Click to focus · Esc to ascend");
    }

    /**
     * Level-0 hover card: deep ink card with a gold header wash, a header glyph,
     * eyebrow + name, and chips. Has its own layout, separate from the container card.
     */
    private void paintProjectCard(Graphics2D g, int boundsW, int boundsH,
                                  int anchorX, int anchorY, Territory project) {
        // Chips are short pills under the header; the folder chip is left out when there are no
        // subterritories.
        List<String> chips = new ArrayList<>();
        chips.add(project.getFileCount() + (project.getFileCount() == 1 ? " file" : " files"));
        if (project.getSubterritoryCount() > 0) {
            chips.add(project.getSubterritoryCount()
                + (project.getSubterritoryCount() == 1 ? " folder" : " folders"));
        }
        List<Row> rows = new ArrayList<>();
        // The Zones row is skipped when the project has no child territories.
        if (!project.getChildTerritoryNames().isEmpty()) {
            rows.add(new Row("Zones", summarizeChildren(project.getChildTerritoryNames())));
        }
        if (project.getStackSummary() != null && !project.getStackSummary().isEmpty()) {
            rows.add(new Row("Stack", project.getStackSummary()));
        }
        rows.add(new Row("Updated", formatTime(project.getLatestModifiedMillis())));
        // Fixed hint; unlike the other cards this one always has a footer.
        String hint = "Project root · Click to frame · Home to fit all";

        // gap is the x offset from label to value column; padX is the side margin.
        int padX = 14;
        int gap = 58;
        int rowGap = 4;
        // Each font is set once to take its metrics before any measuring; the last call leaves
        // hintFont active.
        g.setFont(projectEyebrowFont);
        FontMetrics ef = g.getFontMetrics();
        g.setFont(projectTitleFont);
        FontMetrics tf = g.getFontMetrics();
        g.setFont(pillFont);
        FontMetrics pf = g.getFontMetrics();
        g.setFont(bodyFont);
        FontMetrics rf = g.getFontMetrics();
        g.setFont(hintFont);
        FontMetrics hf = g.getFontMetrics();

        // 26 reserves the glyph column that textX also skips below, followed by the wider of the
        // name and the eyebrow measure.
        int headerTextW = 26 + Math.max(tf.stringWidth(project.getName()),
                                        ef.stringWidth("PROJECT ROOT"));
        int chipsTotalW = 0;
        // Each chip needs its text plus 14 px of padding, and every chip but the first adds the 6
        // px gap, matching the drawing loop's advance.
        for (int i = 0; i < chips.size(); i++) {
            chipsTotalW += pf.stringWidth(chips.get(i)) + 14 + (i > 0 ? 6 : 0);
        }
        int cardW = Math.max(headerTextW, chipsTotalW);
        // Rows need the label gap plus the full value width.
        for (Row r : rows) {
            cardW = Math.max(cardW, gap + rf.stringWidth(r.value()));
        }
        // Padding is added after the widest need, then clamped to 236–350; a 180 px need gives 208
        // and is raised to 236, while a 400 px need gives 428 and is cut to 350.
        cardW = Math.min(350, Math.max(236, Math.max(cardW, hf.stringWidth(hint)) + padX * 2));

        // Top pad, eyebrow line, 1 px spacing, title line and bottom pad.
        int headerH = 12 + ef.getHeight() + 1 + tf.getHeight() + 10;
        int chipsH = pf.getHeight() + 12;
        int rowsH = rows.size() * (rf.getHeight() + rowGap);
        // Header, chip strip, 4 px spacing, rows, hint line and 14 px bottom margin.
        int cardH = headerH + chipsH + 4 + rowsH + hf.getHeight() + 14;

        // placeCard keeps the card inside the panel with a 12 px margin where it can.
        int[] pos = placeCard(boundsW, boundsH, anchorX, anchorY, cardW, cardH);
        int x = pos[0];
        int y = pos[1];

        // The shadow is offset 3 right and 5 down and painted first so the surface covers all but
        // its lower-right edge.
        g.setColor(GridStyle.CARD_SHADOW);
        g.fill(new RoundRectangle2D.Double(x + 3, y + 5, cardW, cardH, 11, 11));
        RoundRectangle2D.Double surface = new RoundRectangle2D.Double(x, y, cardW, cardH, 10, 10);
        g.setColor(PROJECT_BG);
        g.fill(surface);
        // Gold header wash + top band, clipped so it cannot escape the rounded corner arcs.
        Shape prevClip = g.getClip();
        // Intersects with the existing clip, so the wash and band are cut to both the panel and
        // the rounded surface.
        g.clip(surface);
        g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 26));
        g.fillRect(x, y, cardW, headerH);
        g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 220));
        g.fillRect(x, y, cardW, 3);
        // The clip is restored before the border so the stroke is not cut by the surface shape.
        g.setClip(prevClip);
        g.setStroke(strokeProjectOuter);
        g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 190));
        g.draw(surface);
        g.setStroke(strokeThin);
        g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 48));
        // A faint inner outline inset 3–4 px gives the card a double rim.
        g.draw(new RoundRectangle2D.Double(x + 3, y + 4, cardW - 6, cardH - 7, 7, 7));
        g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 85));
        // Divider at the header's bottom edge, 1 px in from both sides.
        g.drawLine(x + 1, y + headerH, x + cardW - 1, y + headerH);

        // Header glyph (framing diamond, 18 px)
        paintProjectGlyph(g, x + padX, y + (headerH - 18) / 2 + 1, 18, PROJECT_GOLD);

        // Same 26 px offset that headerTextW reserved for the glyph column.
        int textX = x + padX + 26;
        // Eyebrow baseline sits 10 px below the top edge.
        int by = y + 10 + ef.getAscent();
        g.setFont(projectEyebrowFont);
        g.setColor(PROJECT_GOLD);
        g.drawString("PROJECT", textX, by);
        by += tf.getAscent() + 2;
        g.setFont(projectTitleFont);
        g.setColor(new Color(248, 250, 255));
        // The name is clipped to the card width less both paddings and the glyph column.
        g.drawString(clipText(project.getName(), tf, cardW - padX * 2 - 26), textX, by);

        // Chips start 8 px below the header divider.
        int cy = y + headerH + 8;
        int chipAx = x + padX;
        int chipH = pf.getHeight() + 4;
        g.setFont(pillFont);
        // Chips are laid left to right in one line at the widths measured above.
        for (String chip : chips) {
            int w = pf.stringWidth(chip) + 14;
            RoundRectangle2D.Double pill = new RoundRectangle2D.Double(chipAx, cy, w, chipH, 10, 10);
            g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 24));
            g.fill(pill);
            g.setStroke(strokeThin);
            g.setColor(new Color(PROJECT_GOLD.getRed(), PROJECT_GOLD.getGreen(), PROJECT_GOLD.getBlue(), 95));
            g.draw(pill);
            g.setColor(new Color(238, 224, 188));
            // Text starts at half the 14 px padding and sits 2 px below the pill top.
            g.drawString(chip, chipAx + 7, cy + pf.getAscent() + 2);
            chipAx += w + 6;
        }

        // The first row baseline sits 8 px below the chips.
        int ry = cy + chipH + 8 + rf.getAscent();
        // Values get what is left after both paddings and the label gap.
        int valueW = cardW - padX * 2 - gap;
        g.setFont(bodyFont);
        for (Row r : rows) {
            g.setColor(GridStyle.CARD_LABEL);
            g.drawString(r.label() + ":", x + padX, ry);
            g.setColor(GridStyle.CARD_VALUE);
            g.drawString(clipText(r.value(), rf, valueW), x + padX + gap, ry);
            ry += rf.getHeight() + rowGap;
        }
        g.setFont(hintFont);
        g.setColor(GridStyle.CARD_HINT);
        // The hint sits 2 px below where the next row would start.
        g.drawString(clipText(hint, hf, cardW - padX * 2), x + padX, ry + 2);
    }

    /**
     * Shared hover card for folder-like glyphs (flat territories + virtual folders).
     * Left accent strip, icon+title row (title room sized to the icon), a role-color badge
     * sized to its own text and pinned to the right, hairline separator, aligned rows,
     * and an italic action hint.
     */
    private void drawContainerCard(Graphics2D g, int boundsW, int boundsH,
                                   int anchorX, int anchorY,
                                   String title, String badge, Color accent, boolean packageGlyph,
                                   List<Row> rows, String footer) {
        // Accent strip width; padLeft includes it so content starts clear of the strip.
        int stripW = 4;
        int padLeft = 14 + stripW;
        int padRight = 12;
        int valueCol = 62;  // wide enough for "Contents:" so values never touch the label
        int rowGap = 4;
        // Horizontal room reserved for the folder or package glyph before the title.
        int glyphW = 20;

        g.setFont(titleFont);
        FontMetrics tf = g.getFontMetrics();
        g.setFont(badgeFont);
        FontMetrics bf = g.getFontMetrics();
        g.setFont(bodyFont);
        FontMetrics rf = g.getFontMetrics();
        g.setFont(hintFont);
        FontMetrics hf = g.getFontMetrics();

        int badgePadX = 6;
        // The badge pill is its text width plus 6 px on each side.
        int badgeW = bf.stringWidth(badge) + badgePadX * 2;
        // The header needs glyph, title, a 10 px gap and the badge on one line.
        int cardW = glyphW + tf.stringWidth(title) + 10 + badgeW;
        for (Row r : rows) {
            cardW = Math.max(cardW, valueCol + rf.stringWidth(r.value()));
        }
        // A null footer adds neither width nor height.
        if (footer != null) {
            cardW = Math.max(cardW, hf.stringWidth(footer));
        }
        // Padding is added after the widest need, then clamped to 222–346.
        cardW = Math.min(346, Math.max(222, cardW + padLeft + padRight));

        // The head fits the taller of the title line and the badge pill, plus 16 px.
        int headH = Math.max(tf.getHeight(), bf.getHeight() + 4) + 16;
        int rowStep = rf.getHeight() + rowGap;
        // Head, 8 px spacing, one step per row, the optional footer line and 9 px bottom margin.
        int cardH = headH + 8 + rows.size() * rowStep
            + (footer != null ? hf.getHeight() + 6 : 0) + 9;

        int[] pos = placeCard(boundsW, boundsH, anchorX, anchorY, cardW, cardH);
        int x = pos[0];
        int y = pos[1];

        g.setColor(GridStyle.CARD_SHADOW);
        g.fill(new RoundRectangle2D.Double(x + 3, y + 5, cardW, cardH, 10, 10));
        RoundRectangle2D.Double surface = new RoundRectangle2D.Double(x, y, cardW, cardH, 9, 9);
        g.setColor(CONTAINER_BG);
        g.fill(surface);

        // Header band + left accent strip drawn through the rounded clip.
        Shape prevClip = g.getClip();
        // The strip is drawn full height under this clip so its ends follow the rounded corners.
        g.clip(surface);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 28));
        g.fillRect(x, y, cardW, headH);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 225));
        g.fillRect(x, y, stripW, cardH);
        // Restored before the border stroke so the outline is not trimmed.
        g.setClip(prevClip);

        g.setStroke(strokeMed);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 145));
        g.draw(surface);
        g.setStroke(strokeThin);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 75));
        // The separator starts right of the strip so it does not cross the accent.
        g.drawLine(x + stripW, y + headH, x + cardW - 1, y + headH);

        // Glyph (folder / package) + title, sized so the name always fits its room.
        int glyphY = y + (headH - 13) / 2;
        if (packageGlyph) {
            paintPackageGlyph(g, x + padLeft - 2, glyphY, 14, accent);
        } else {
            paintFolderGlyph(g, x + padLeft - 2, glyphY, 15, accent);
        }
        // Centers the title line vertically in the head band and converts to a baseline.
        int ty = y + (headH - tf.getHeight()) / 2 + tf.getAscent();
        g.setFont(titleFont);
        g.setColor(GridStyle.CARD_TITLE);
        // Room left after paddings, glyph, badge and an 8 px gap; a 300 px card with a 50 px badge
        // leaves 300-18-12-20-50-8 = 192 px.
        int titleRoom = cardW - padLeft - padRight - glyphW - badgeW - 8;
        g.drawString(clipText(title, tf, titleRoom), x + padLeft + glyphW, ty);

        // Role badge: exact text width, right-anchored, its own color identity.
        int badgeX = x + cardW - padRight - badgeW;
        int badgeH = bf.getHeight() + 4;
        int badgeY = y + (headH - badgeH) / 2;
        RoundRectangle2D.Double badgePill = new RoundRectangle2D.Double(badgeX, badgeY, badgeW, badgeH, 6, 6);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 42));
        g.fill(badgePill);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 155));
        g.draw(badgePill);
        g.setFont(badgeFont);
        g.setColor(accent);
        g.drawString(badge, badgeX + badgePadX, badgeY + bf.getAscent() + 2);

        g.setFont(bodyFont);
        // The first row baseline sits 7 px below the separator.
        int rowY = y + headH + 7 + rf.getAscent();
        // Values start at valueCol and end at the right padding.
        int valueW = cardW - padLeft - padRight - valueCol;
        for (Row r : rows) {
            g.setColor(GridStyle.CARD_LABEL);
            g.drawString(r.label() + ":", x + padLeft, rowY);
            g.setColor(GridStyle.CARD_VALUE);
            g.drawString(clipText(r.value(), rf, valueW), x + padLeft + valueCol, rowY);
            rowY += rowStep;
        }
        if (footer != null) {
            g.setFont(hintFont);
            g.setColor(GridStyle.CARD_HINT);
            // The footer may use the full inner width, not just the value column.
            g.drawString(clipText(footer, hf, cardW - padLeft - padRight), x + padLeft, rowY + 2);
        }
    }

    /** Shared file card with per-kind border accent and a dog-eared top-right corner. */
    private void drawFileCard(Graphics2D g, int boundsW, int boundsH,
                              int anchorX, int anchorY,
                              String title, FileKind kind, List<Row> rows, String footer) {
        // Accent and badge text both come from the file kind.
        Color accent = kind.getBorderColor();
        String badge = kind.getBadge();
        // The dog-ear size feeds the width, the outline path, the fold triangle and the badge's
        // right edge, so all four move together.
        int dogEar = 12;
        int padX = 12;
        int padY = 10;
        int swatchW = 21;
        int valueCol = 58;
        int rowGap = 4;

        g.setFont(titleFont);
        FontMetrics tf = g.getFontMetrics();
        g.setFont(badgeFont);
        FontMetrics bf = g.getFontMetrics();
        g.setFont(bodyFont);
        FontMetrics rf = g.getFontMetrics();
        g.setFont(hintFont);
        FontMetrics hf = g.getFontMetrics();

        // Unlike the other cards, padding is already included here: both sides, swatch, title,
        // gap, badge, gap and dog-ear.
        int cardW = padX * 2 + swatchW + tf.stringWidth(title) + 10 + bf.stringWidth(badge) + 10 + dogEar;
        for (Row r : rows) {
            // Rows with a meter reserve 52 px for the pips and their 10 px lead.
            int extra = r.weightMeter() >= 0 ? 52 : 0;
            cardW = Math.max(cardW, padX + valueCol + rf.stringWidth(r.value()) + extra + padX);
        }
        if (footer != null) {
            cardW = Math.max(cardW, padX * 2 + hf.stringWidth(footer));
        }
        // Clamped to 216–326 with no further padding added.
        cardW = Math.min(326, Math.max(216, cardW));

        int rowsH = rows.size() * (rf.getHeight() + rowGap);
        int footerH = footer != null ? hf.getHeight() + 6 : 0;
        // Top pad, title line, 9 px for the rule, rows, optional footer and bottom pad.
        int cardH = padY + tf.getHeight() + 9 + rowsH + footerH + padY;

        int[] pos = placeCard(boundsW, boundsH, anchorX, anchorY, cardW, cardH);
        int x = pos[0];
        int y = pos[1];

        // Dog-eared body: the top-right corner folds in.
        Path2D.Double earShadow = buildDogEarPath(x + 3, y + 5, cardW, cardH, dogEar, 6);
        g.setColor(GridStyle.CARD_SHADOW);
        g.fill(earShadow);
        Path2D.Double ear = buildDogEarPath(x, y, cardW, cardH, dogEar, 6);
        g.setColor(FILE_BG);
        g.fill(ear);

        // The fold shadow triangle sells the dog-ear.
        Path2D.Double fold = new Path2D.Double();
        fold.moveTo(x + cardW - dogEar, y);
        fold.lineTo(x + cardW - dogEar, y + dogEar);
        fold.lineTo(x + cardW, y + dogEar);
        fold.closePath();
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 68));
        g.fill(fold);
        g.setStroke(strokeThin);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 155));
        g.draw(fold);
        g.setStroke(strokeThin);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 165));
        g.draw(ear);

        // Title row: shape swatch + name + kind badge that stops before the dog-ear.
        swatchRenderer.paintLegendSwatch(g, kind, x + padX, y + padY + 1, 14);
        int ty = y + padY + tf.getAscent();
        g.setFont(titleFont);
        g.setColor(GridStyle.CARD_TITLE);
        // Matches the width formula, less 6 px extra spacing, so the title stops before the badge.
        int titleRoom = cardW - padX * 2 - swatchW - bf.stringWidth(badge) - 10 - dogEar - 6;
        g.drawString(clipText(title, tf, titleRoom), x + padX + swatchW, ty);

        int badgeW = bf.stringWidth(badge) + 10;
        // The badge ends 5 px left of the dog-ear.
        int badgeX = x + cardW - dogEar - 5 - badgeW;
        int badgeY = y + padY;
        int badgeH = bf.getHeight() + 3;
        RoundRectangle2D.Double badgePill = new RoundRectangle2D.Double(badgeX, badgeY, badgeW, badgeH, 5, 5);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 34));
        g.fill(badgePill);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 135));
        g.draw(badgePill);
        g.setFont(badgeFont);
        g.setColor(accent);
        g.drawString(badge, badgeX + 5, badgeY + bf.getAscent() + 1);

        // Hairline under the title row.
        int ruleY = y + padY + tf.getHeight() + 5;
        g.setColor(new Color(74, 88, 112, 95));
        g.drawLine(x + padX, ruleY, x + cardW - padX, ruleY);

        g.setFont(bodyFont);
        int rowY = ruleY + 6 + rf.getAscent();
        int valueW = cardW - padX * 2 - valueCol;
        for (Row r : rows) {
            g.setColor(GridStyle.CARD_LABEL);
            g.drawString(r.label() + ":", x + padX, rowY);
            g.setColor(GridStyle.CARD_VALUE);
            // Meter rows shrink the value width by 48 px but keep at least 40 px.
            int vw = r.weightMeter() >= 0 ? Math.max(40, valueW - 48) : valueW;
            String clipped = clipText(r.value(), rf, vw);
            g.drawString(clipped, x + padX + valueCol, rowY);
            if (r.weightMeter() >= 0) {
                // Pips follow the clipped text's actual width plus 10 px, and sit 6 px above the
                // baseline.
                paintWeightPips(g, x + padX + valueCol + rf.stringWidth(clipped) + 10,
                                rowY - 6, r.weightMeter(), accent);
            }
            rowY += rf.getHeight() + rowGap;
        }
        if (footer != null) {
            g.setFont(hintFont);
            g.setColor(GridStyle.CARD_HINT);
            g.drawString(clipText(footer, hf, cardW - padX * 2), x + padX, rowY + 2);
        }
    }

    /**
     * Detail card (member inspector / lineage / dependency): card surface with an accent
     * border and title+badge row so it stays distinct from the territory hover family.
     */
    private void drawDetailCard(Graphics2D g, int boundsW, int boundsH,
                                int anchorX, int anchorY,
                                String title, String badge, Color accent,
                                List<Row> rows, String footer) {
        int padX = 12;
        int padY = 10;
        int valueCol = 62;
        int rowGap = 4;

        g.setFont(titleFont);
        FontMetrics tf = g.getFontMetrics();
        g.setFont(badgeFont);
        FontMetrics bf = g.getFontMetrics();
        g.setFont(bodyFont);
        FontMetrics rf = g.getFontMetrics();
        g.setFont(hintFont);
        FontMetrics hf = g.getFontMetrics();

        // The badge pill is its text width plus 6 px on each side; the text is drawn 6 px in.
        int badgeW = bf.stringWidth(badge) + 12;
        int cardW = tf.stringWidth(title) + 10 + badgeW;
        for (Row r : rows) {
            cardW = Math.max(cardW, valueCol + rf.stringWidth(r.value()));
        }
        if (footer != null) {
            cardW = Math.max(cardW, hf.stringWidth(footer));
        }
        // Padding is added after the widest need, then clamped to 210–340.
        cardW = Math.min(340, Math.max(210, cardW + padX * 2));

        int rowsH = rows.size() * (rf.getHeight() + rowGap);
        int footerH = footer != null ? hf.getHeight() + 6 : 0;
        // Top pad, title line, 8 px for the rule, rows, optional footer and bottom pad.
        int cardH = padY + tf.getHeight() + 8 + rowsH + footerH + padY;

        int[] pos = placeCard(boundsW, boundsH, anchorX, anchorY, cardW, cardH);
        int x = pos[0];
        int y = pos[1];

        RoundRectangle2D.Double shadow = new RoundRectangle2D.Double(x + 3, y + 5, cardW, cardH, 11, 11);
        g.setColor(GridStyle.CARD_SHADOW);
        g.fill(shadow);
        RoundRectangle2D.Double card = new RoundRectangle2D.Double(x, y, cardW, cardH, 10, 10);
        g.setColor(GridStyle.CARD_BG);
        g.fill(card);
        // A fresh 1.1 px stroke is built on every paint; it stays set on the Graphics2D afterward.
        g.setStroke(new BasicStroke(1.1f));
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 165));
        g.draw(card);

        int ty = y + padY + tf.getAscent();
        g.setFont(titleFont);
        g.setColor(GridStyle.CARD_TITLE);
        // The title stops 8 px before the right-anchored badge.
        g.drawString(clipText(title, tf, cardW - padX * 2 - badgeW - 8), x + padX, ty);

        int badgeX = x + cardW - padX - badgeW;
        // The badge starts 1 px above the top pad so it centers on the title line.
        int badgeY = y + padY - 1;
        int badgeH = bf.getHeight() + 4;
        RoundRectangle2D.Double badgePill = new RoundRectangle2D.Double(badgeX, badgeY, badgeW, badgeH, 8, 8);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 45));
        g.fill(badgePill);
        g.setColor(new Color(accent.getRed(), accent.getGreen(), accent.getBlue(), 160));
        g.draw(badgePill);
        g.setFont(badgeFont);
        g.setColor(accent);
        g.drawString(badge, badgeX + 6, badgeY + bf.getAscent() + 2);

        // Rule 4 px below the title line.
        int ruleY = y + padY + tf.getHeight() + 4;
        g.setColor(new Color(70, 84, 108, 110));
        g.drawLine(x + padX, ruleY, x + cardW - padX, ruleY);

        g.setFont(bodyFont);
        int rowY = ruleY + 5 + rf.getAscent();
        int valueW = cardW - padX * 2 - valueCol;
        for (Row r : rows) {
            g.setColor(GridStyle.CARD_LABEL);
            g.drawString(r.label() + ":", x + padX, rowY);
            g.setColor(GridStyle.CARD_VALUE);
            g.drawString(clipText(r.value(), rf, valueW), x + padX + valueCol, rowY);
            rowY += rf.getHeight() + rowGap;
        }
        if (footer != null) {
            g.setFont(hintFont);
            g.setColor(GridStyle.CARD_HINT);
            g.drawString(clipText(footer, hf, cardW - padX * 2), x + padX, rowY + 2);
        }
    }

    /** Card sits up-right of the anchor, flipping at the panel edges. */
    private int[] placeCard(int boundsW, int boundsH, int anchorX, int anchorY,
                            int cardW, int cardH) {
        // Default spot is 18 px right of the anchor, with the card's bottom 12 px above it.
        int x = anchorX + 18;
        int y = anchorY - cardH - 12;
        // Flips to the left side on right overflow; with bounds 800x600, anchor (700,300) and a
        // 200x100 card, 718+200 exceeds 788, so x becomes 482 and y stays 188.
        if (x + cardW > boundsW - 12) x = anchorX - cardW - 18;
        // Then pinned to the 12 px left margin if the flip went off-panel.
        if (x < 12) x = 12;
        // No room above moves the card 20 px below the anchor.
        if (y < 12) y = anchorY + 20;
        // Bottom overflow pulls the card up, never above 12; a card taller than the panel stays at
        // 12 and runs past the bottom.
        if (y + cardH > boundsH - 12) y = Math.max(12, boundsH - cardH - 12);
        return new int[]{x, y};
    }

    /** The project-root framing diamond with a center dot. */
    private void paintProjectGlyph(Graphics2D g, int x, int y, int size, Color color) {
        // A radius of 0.48 of the size keeps the diamond's points inside the size-by-size box.
        double cx = x + size * 0.5, cy = y + size * 0.5;
        double r = size * 0.48;
        Path2D.Double diamond = new Path2D.Double();
        diamond.moveTo(cx, cy - r);
        diamond.lineTo(cx + r, cy);
        diamond.lineTo(cx, cy + r);
        diamond.lineTo(cx - r, cy);
        diamond.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 45));
        g.fill(diamond);
        g.setStroke(strokeMed);
        g.setColor(color);
        g.draw(diamond);
        // The center dot reuses the full-strength color still set for the outline.
        double d = 2.6;
        g.fill(new Ellipse2D.Double(cx - d, cy - d, d * 2, d * 2));
    }

    /** Manila folder glyph with a tab. */
    private void paintFolderGlyph(Graphics2D g, int x, int y, int size, Color color) {
        // Body bottom at 78% of the size; size 15 gives round(11.7) = 12.
        int by = (int) Math.round(size * 0.78);
        Path2D.Double folder = new Path2D.Double();
        // The tab rises along the top left and steps down 2 px at about half the width.
        folder.moveTo(x, y + 2);
        folder.lineTo(x + size * 0.4, y + 2);
        folder.lineTo(x + size * 0.52, y + 4);
        folder.lineTo(x + size, y + 4);
        folder.lineTo(x + size, y + by);
        folder.lineTo(x, y + by);
        folder.closePath();
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 55));
        g.fill(folder);
        g.setStroke(strokeThin);
        g.setColor(color);
        g.draw(folder);
    }

    /** Package glyph: 2x2 stacked boxes. */
    private void paintPackageGlyph(Graphics2D g, int x, int y, int size, Color color) {
        // Two cells and a 2 px gap fill roughly the size, with cells at least 4 px; size 14 gives
        // 5 px cells and a 12 px grid.
        int cell = Math.max(4, (size - 3) / 2);
        int gap = 2;
        g.setStroke(strokeThin);
        for (int oy = 0; oy < 2; oy++) {
            for (int ox = 0; ox < 2; ox++) {
                int bx = x + ox * (cell + gap);
                int by = y + oy * (cell + gap);
                g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 68));
                g.fillRect(bx, by, cell, cell);
                g.setColor(color);
                g.drawRect(bx, by, cell, cell);
            }
        }
    }

    /** Five-pip weight meter; at least one pip is always lit. */
    private void paintWeightPips(Graphics2D g, int x, int y, double weight, Color accent) {
        // Lit count is round(1 + 4·weight) held to 1–5: weight 0 lights 1, 0.5 lights 3, 0.72
        // lights 4 and 1 lights 5.
        int lit = Math.max(1, Math.min(5, (int) Math.round(1 + weight * 4)));
        // Heavy files light their pips in gold instead of the accent color.
        Color fill = weight >= 0.72 ? HEAVY_PIP_GOLD : accent;
        // Unlit pips use a fixed dim color, whatever the accent.
        Color empty = new Color(72, 86, 108, 120);
        for (int i = 0; i < 5; i++) {
            // Pips sit 7 px apart, each 4.5 px across.
            int px = x + i * 7;
            g.setColor(i < lit ? fill : empty);
            g.fill(new Ellipse2D.Double(px, y, 4.5, 4.5));
        }
    }

    /** Outline path of a round rect with the top-right corner folded down-left. */
    private static Path2D.Double buildDogEarPath(int x, int y, int w, int h, int ear, int r) {
        // Traced clockwise from the top-left arc: the top-right corner is a straight diagonal cut
        // of size ear, while the other three corners are quadratic curves of radius r.
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + r, y);
        p.lineTo(x + w - ear, y);
        p.lineTo(x + w, y + ear);
        p.lineTo(x + w, y + h - r);
        p.quadTo(x + w, y + h, x + w - r, y + h);
        p.lineTo(x + r, y + h);
        p.quadTo(x, y + h, x, y + h - r);
        p.lineTo(x, y + r);
        p.quadTo(x, y, x + r, y);
        p.closePath();
        return p;
    }

    /** Clips text to {@code maxWidth} with an ellipsis suffix; null becomes "". */
    private static String clipText(String text, FontMetrics fm, int maxWidth) {
        // Null becomes "", and text that already fits is returned unchanged.
        if (text == null || fm.stringWidth(text) <= maxWidth) {
            return text == null ? "" : text;
        }
        String ellipsis = "…";
        // The budget keeps at least 10 px even when the room is smaller or negative, so narrow
        // slots still show a prefix.
        int budget = Math.max(10, maxWidth - fm.stringWidth(ellipsis));
        int end = text.length();
        // Drops one char at a time from the end and keeps at least one, so the result can still
        // exceed maxWidth when the first char is wider than the budget.
        while (end > 1 && fm.stringWidth(text.substring(0, end)) > budget) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    private static String summarizeChildren(List<String> names) {
        // Up to four names are joined in full; more show the first four and a count, so six names
        // read "a, b, c, d +2". An empty list gives "".
        if (names.size() <= 4) {
            return String.join(", ", names);
        }
        return String.join(", ", names.subList(0, 4)) + " +" + (names.size() - 4);
    }

    private static String formatSize(long bytes) {
        // Below 1024 bytes the count is raw; 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". Sizes
        // of a gigabyte or more stay in MB, and Locale.US fixes the decimal point.
        if (bytes < 1024L) return bytes + " B";
        if (bytes < 1024L * 1024L) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Compact uniform timestamp; "Unknown" when the value is unavailable. */
    private static String formatTime(long millis) {
        // Zero and negative values are treated as missing.
        if (millis <= 0) {
            return "Unknown";
        }
        // The zone was taken from the system default when the class loaded, so later default-zone
        // changes are not picked up.
        return TIME_FMT.format(Instant.ofEpochMilli(millis));
    }

    /**
     * weightMeter -1 means no pip meter; only drawFileCard reads it, testing for zero or more.
     */
    private record Row(String label, String value, double weightMeter) {
        /**
         * Two-argument form for every row except the file Size row.
         */
        Row(String label, String value) {
            this(label, value, -1d);
        }
    }
}
