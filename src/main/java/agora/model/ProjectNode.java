/*
 * Defines one immutable node of the scanned tree. The constructor copies the child list and
 * computes the subtree totals right away: file count, directory count and the latest modification
 * time. It reads those totals from the children's own fields, so a tree must be built from the
 * bottom up, with each child finished before its parent is constructed. The direct-file and
 * direct-directory accessors filter the stored children on every call.
 */
package agora.model;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tree node of a scanned project. Directories carry a role and aggregate counts;
 * files carry a file kind.
 */
public final class ProjectNode {
    private final Path path;
    private final String relativePath;
    private final String name;
    private final boolean directory;
    private final long sizeBytes;
    private final long lastModifiedMillis;
    private final FileKind fileKind;
    private final TerritoryRole role;
    private final List<ProjectNode> children;
    private final int totalFileCount;
    private final int totalDirCount;
    private final long latestModifiedMillis;
    private final String stackSummary;

    public ProjectNode(Path path,
                       String relativePath,
                       String name,
                       boolean directory,
                       long sizeBytes,
                       long lastModifiedMillis,
                       FileKind fileKind,
                       TerritoryRole role,
                       List<ProjectNode> children,
                       String stackSummary) {
        this.path = path;
        this.relativePath = relativePath;
        this.name = name;
        this.directory = directory;
        this.sizeBytes = sizeBytes;
        this.lastModifiedMillis = lastModifiedMillis;
        this.fileKind = fileKind;
        this.role = role;
        // The copy means later changes to the caller's list cannot reach this node, and a null
        // list becomes an empty one.
        this.children = children == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(children));
        this.stackSummary = stackSummary;

        // A file counts itself as one file. A directory never counts itself in totalDirCount; only
        // its descendants are counted.
        if (!directory) {
            this.totalFileCount = 1;
            this.totalDirCount = 0;
            this.latestModifiedMillis = lastModifiedMillis;
        } else {
            int files = 0;
            int dirs = 0;
            long latest = lastModifiedMillis;
            for (ProjectNode child : this.children) {
                if (child.isDirectory()) {
                    // Each subdirectory adds itself plus its own nested total. Example: a node
                    // whose only child B holds two files and one empty directory C gets
                    // B.totalDirCount = 1 and B.totalFileCount = 2, so this node ends with 2
                    // directories and 2 files.
                    dirs += 1 + child.getTotalDirCount();
                    files += child.getTotalFileCount();
                } else {
                    files += 1;
                }
                // latestModifiedMillis is the maximum of this node's own time and every
                // descendant's time, because each child already holds the maximum for its own
                // subtree.
                if (child.getLatestModifiedMillis() > latest) {
                    latest = child.getLatestModifiedMillis();
                }
            }
            this.totalFileCount = files;
            this.totalDirCount = dirs;
            this.latestModifiedMillis = latest;
        }
    }

    public Path getPath() {
        return path;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public long getLastModifiedMillis() {
        return lastModifiedMillis;
    }

    public long getLatestModifiedMillis() {
        return latestModifiedMillis;
    }

    public FileKind getFileKind() {
        return fileKind;
    }

    public TerritoryRole getRole() {
        return role;
    }

    public List<ProjectNode> getChildren() {
        return children;
    }

    /**
     * Returns a new mutable list on each call, holding only the immediate non-directory children
     * in their stored order; nested files are not included.
     */
    public List<ProjectNode> getDirectFiles() {
        List<ProjectNode> files = new ArrayList<>();
        for (ProjectNode child : children) {
            if (!child.isDirectory()) {
                files.add(child);
            }
        }
        return files;
    }

    /**
     * Like getDirectFiles, this builds a fresh list of only the immediate subdirectories.
     */
    public List<ProjectNode> getDirectDirectories() {
        List<ProjectNode> dirs = new ArrayList<>();
        for (ProjectNode child : children) {
            if (child.isDirectory()) {
                dirs.add(child);
            }
        }
        return dirs;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public int getTotalDirCount() {
        return totalDirCount;
    }

    public String getStackSummary() {
        return stackSummary;
    }
}
