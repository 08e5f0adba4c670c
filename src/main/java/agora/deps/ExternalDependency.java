package agora.deps;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One external library usage detected inside the scanned project.
 *
 * <p>An {@code ExternalDependency} represents the <em>handle</em> a file uses
 * (e.g. {@code com.fasterxml.jackson}, {@code react}, {@code numpy},
 * a native .so) - not the exact import path.  Each one carries the full
 * list of project-relative file paths that reference it.</p>
 *
 * <p>This class is immutable; the scanner accumulates into a mutable builder,
 * then freezes it.</p>
 */
public final class ExternalDependency {

    /**
     * Origin drives the third-party/JDK split in DependencyGraph, and its label is the fallback
     * category.
     */
    public enum Origin {
        THIRD_PARTY("External"),
        JDK_CORE("JDK Core");

        private final String label;
        Origin(String label) { this.label = label; }
        public String getLabel() { return label; }
    }

    private final String id;            // unique key, e.g. "third:java:com.fasterxml.jackson"
    private final String name;          // display handle, e.g. "com.fasterxml.jackson"
    private final Origin origin;
    private final String category;      // "Java Library", "JDK Core", "Native Library", …; defaults to the origin label
    private final Set<String> subHandles;       // sub-imports observed (e.g. "util.concurrent" inside "java.util")
    private final Set<String> dependentFiles;   // project-relative paths

    /**
     * Both sets are copied into insertion-ordered sets, so later changes to the caller's sets are
     * not seen. A null set becomes empty. A null category reads origin, so origin must then be
     * non-null.
     */
    public ExternalDependency(String id,
                              String name,
                              Origin origin,
                              String category,
                              Set<String> subHandles,
                              Set<String> dependentFiles) {
        this.id           = id;
        this.name         = name;
        this.origin       = origin;
        this.category     = category == null ? origin.getLabel() : category;
        this.subHandles   = subHandles  == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(subHandles));
        this.dependentFiles = dependentFiles == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(dependentFiles));
    }

    public String       getId()           { return id; }
    public String       getName()         { return name; }
    public Origin       getOrigin()       { return origin; }
    public boolean      isThirdParty()    { return origin == Origin.THIRD_PARTY; }
    public boolean      isJdkCore()       { return origin == Origin.JDK_CORE; }
    public String       getCategory()     { return category; }
    public Set<String>  getSubHandles()   { return subHandles; }
    public Set<String>  getDependentFiles() { return dependentFiles; }
    /**
     * Used by DependencyGraph as the secondary sort key, so more widely used dependencies list
     * first.
     */
    public int          getDependentFileCount() { return dependentFiles.size(); }
}
