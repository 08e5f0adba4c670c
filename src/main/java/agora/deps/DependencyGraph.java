package agora.deps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Indexed view of every third-party + JDK-core dependency found in a snapshot.
 *
 * <p>Built once per scan via {@link #DependencyGraph(List)} and treated as
 * immutable thereafter. The list accessors and the id index return
 * unmodifiable views.</p>
 */
public final class DependencyGraph {

    /**
     * Shared instance for a null or empty snapshot; every list and map it exposes is empty and
     * unmodifiable.
     */
    public static final DependencyGraph EMPTY = new DependencyGraph(List.of());

    private final List<ExternalDependency> allDependencies;
    private final List<ExternalDependency> thirdPartyDependencies;
    private final List<ExternalDependency> jdkCoreDependencies;
    private final Map<String, ExternalDependency> byId;
    /** Reverse index: project-relative path -> list of deps used by that file. */
    private final Map<String, List<ExternalDependency>> fileToAllDeps;

    public DependencyGraph(List<ExternalDependency> dependencies) {
        // Copies the input so sorting never reorders the caller's list; a null list is treated as
        // empty.
        List<ExternalDependency> sorted = new ArrayList<>(dependencies == null ? List.of() : dependencies);
        // Third-party first, then by dependent file count descending, then by name ascending. For
        // example, deps used by 5 and 2 files come before any JDK entry. A null name throws during
        // the sort.
        sorted.sort(Comparator
                .comparing((ExternalDependency d) -> d.isThirdParty() ? 0 : 1)
                .thenComparing(Comparator.comparingInt(ExternalDependency::getDependentFileCount).reversed())
                .thenComparing(ExternalDependency::getName));

        List<ExternalDependency> tp = new ArrayList<>();
        List<ExternalDependency> jdk = new ArrayList<>();
        Map<String, ExternalDependency> idMap = new HashMap<>();
        Map<String, List<ExternalDependency>> f2d = new HashMap<>();

        for (ExternalDependency d : sorted) {
            // If ids repeat, the later entry in sorted order wins in the index, but both stay in
            // the lists.
            idMap.put(d.getId(), d);
            if (d.isThirdParty()) tp.add(d); else jdk.add(d);
            for (String file : d.getDependentFiles()) {
                // Buckets are filled in sorted order, so each file's list keeps the same
                // third-party-first ordering.
                f2d.computeIfAbsent(file, k -> new ArrayList<>()).add(d);
            }
        }
        // Make all inner lists unmodifiable so callers can't mutate.
        Map<String, List<ExternalDependency>> unmodifiableF2d = new HashMap<>(f2d.size());
        for (Map.Entry<String, List<ExternalDependency>> e : f2d.entrySet()) {
            unmodifiableF2d.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        }

        this.allDependencies        = Collections.unmodifiableList(sorted);
        this.thirdPartyDependencies = Collections.unmodifiableList(tp);
        this.jdkCoreDependencies    = Collections.unmodifiableList(jdk);
        this.byId                   = Collections.unmodifiableMap(idMap);
        this.fileToAllDeps          = Collections.unmodifiableMap(unmodifiableF2d);
    }

    // ---------------------------------------------------------------- lists

    public List<ExternalDependency> getAllDependencies()        { return allDependencies; }
    public List<ExternalDependency> getThirdPartyDependencies() { return thirdPartyDependencies; }
    public List<ExternalDependency> getJdkCoreDependencies()    { return jdkCoreDependencies; }

    public boolean hasThirdPartyDependencies() { return !thirdPartyDependencies.isEmpty(); }
    public boolean hasJdkCoreDependencies()    { return !jdkCoreDependencies.isEmpty(); }

    /** Returns the dependency list, optionally filtered to third-party only. */
    public List<ExternalDependency> getVisibleDependencies(boolean includeJdkCore) {
        // Both lists come from the same sorted pass, so either choice keeps that order.
        return includeJdkCore ? allDependencies : thirdPartyDependencies;
    }

    // ---------------------------------------------------------------- lookup

    public ExternalDependency findById(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Returns the set of project-relative file paths that use {@code id}. */
    public Set<String> getAffectedFiles(String id) {
        ExternalDependency d = findById(id);
        return d == null ? Set.of() : d.getDependentFiles();
    }

    /**
     * Returns the dependencies a single file uses, optionally filtered to third-
     * party only.
     */
    public List<ExternalDependency> getDependenciesForFile(String relativePath, boolean includeJdkCore) {
        if (relativePath == null || relativePath.isEmpty()) return List.of();
        List<ExternalDependency> bucket = fileToAllDeps.get(relativePath);
        if (bucket == null || bucket.isEmpty()) return List.of();
        // Returns the shared unmodifiable bucket; the filtered path below returns a new mutable
        // list.
        if (includeJdkCore) return bucket;
        List<ExternalDependency> filtered = new ArrayList<>();
        for (ExternalDependency d : bucket) if (d.isThirdParty()) filtered.add(d);
        return filtered;
    }

    /**
     * Dependencies used anywhere beneath the given project-relative folder.
     * Pass {@code null}/empty for the project root.
     */
    public List<ExternalDependency> getDependenciesForFolder(String relativeFolder, boolean includeJdkCore) {
        List<ExternalDependency> visible = getVisibleDependencies(includeJdkCore);
        if (visible.isEmpty()) return List.of();

        // Normalize: trailing slash so prefix matches a folder, not a substring.
        String prefix = relativeFolder == null || relativeFolder.isEmpty()
                ? "" : (relativeFolder.endsWith("/") ? relativeFolder : relativeFolder + "/");

        List<ExternalDependency> out = new ArrayList<>();
        for (ExternalDependency d : visible) {
            // With no prefix, only dependencies with at least one dependent file count, so
            // file-less entries are left out.
            if (prefix.isEmpty()) {
                if (!d.getDependentFiles().isEmpty()) out.add(d);
                continue;
            }
            for (String file : d.getDependentFiles()) {
                // One matching file is enough to include the dependency.
                if (file.startsWith(prefix)) { out.add(d); break; }
            }
        }
        return out;
    }

    /**
     * Folders (parent directories) that contain at least one file using the
     * given dependency; files at the root map to ".".
     */
    public static Set<String> affectedFolderPaths(ExternalDependency dep) {
        if (dep == null || dep.getDependentFiles().isEmpty()) return Set.of();
        Set<String> folders = new LinkedHashSet<>();
        for (String file : dep.getDependentFiles()) {
            // "a/b/C.java" gives "a/b", and "C.java" gives ".". A path whose only slash is at
            // index 0 also gives ".".
            int slash = file.lastIndexOf('/');
            folders.add(slash > 0 ? file.substring(0, slash) : ".");
        }
        return folders;
    }

    /** True if any file under {@code folder} uses the dependency. */
    public boolean folderUsesDependency(String folder, String depId) {
        Set<String> files = getAffectedFiles(depId);
        if (files.isEmpty()) return false;
        String prefix = folder == null || folder.isEmpty()
                ? null : (folder.endsWith("/") ? folder : folder + "/");
        // Reached only when the dependency has at least one file, so the root always matches here.
        if (prefix == null) return true; // root -> everything matches
        for (String f : files) if (f.startsWith(prefix)) return true;
        return false;
    }

    /** Returns a copy of the affected files for the given dependency, or empty for {@code null}. */
    public Set<String> getAffectedFilesOrEmpty(ExternalDependency dep) {
        // A fresh HashSet, so caller changes never reach the dependency; insertion order is not
        // kept.
        return dep == null ? Set.of() : new HashSet<>(dep.getDependentFiles());
    }
}
