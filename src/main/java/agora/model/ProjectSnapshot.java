/*
 * Bundles a scanned tree with its root path, the scan time, and the sets of added, modified and
 * removed relative paths. The constructor copies each set into an unmodifiable HashSet. A null set
 * therefore throws NullPointerException, so callers must pass empty sets when nothing changed.
 */
package agora.model;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Immutable model of a scanned project tree plus the sets of added, modified and removed paths.
 */
public final class ProjectSnapshot {
    private final Path rootPath;
    private final ProjectNode root;
    private final long scanTimestampMillis;
    private final Set<String> addedPaths;
    private final Set<String> modifiedPaths;
    private final Set<String> removedPaths;

    public ProjectSnapshot(Path rootPath,
                           ProjectNode root,
                           long scanTimestampMillis,
                           Set<String> addedPaths,
                           Set<String> modifiedPaths,
                           Set<String> removedPaths) {
        this.rootPath = rootPath;
        this.root = root;
        this.scanTimestampMillis = scanTimestampMillis;
        this.addedPaths = Collections.unmodifiableSet(new HashSet<>(addedPaths));
        this.modifiedPaths = Collections.unmodifiableSet(new HashSet<>(modifiedPaths));
        this.removedPaths = Collections.unmodifiableSet(new HashSet<>(removedPaths));
    }

    public Path getRootPath() {
        return rootPath;
    }

    public ProjectNode getRoot() {
        return root;
    }

    public long getScanTimestampMillis() {
        return scanTimestampMillis;
    }

    public Set<String> getAddedPaths() {
        return addedPaths;
    }

    public Set<String> getModifiedPaths() {
        return modifiedPaths;
    }

    public Set<String> getRemovedPaths() {
        return removedPaths;
    }

    /**
     * The check is an exact string match against the stored relative paths. Removed paths are not
     * counted, so only added or modified entries report true.
     */
    public boolean isRecentlyChanged(String relativePath) {
        return addedPaths.contains(relativePath) || modifiedPaths.contains(relativePath);
    }

    /**
     * Returns true when any of the three sets is non-empty, including a snapshot where files were
     * only removed.
     */
    public boolean hasChanges() {
        return !addedPaths.isEmpty() || !modifiedPaths.isEmpty() || !removedPaths.isEmpty();
    }
}
