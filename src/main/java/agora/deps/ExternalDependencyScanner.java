package agora.deps;

import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lightweight, IO-bounded scanner that turns a {@link ProjectSnapshot} into a
 * {@link DependencyGraph}.
 *
 * <p>The scanner only reads file contents (skipping anything over
 * {@link #MAX_SCAN_BYTES}).  It does NOT resolve transitive dependencies or
 * analyse binary blobs.  What we care about here is "what does the project's
 * own source import?"</p>
 */
public final class ExternalDependencyScanner {

    /**
     * 1L << 20 = 1,048,576 bytes. Larger files are skipped entirely, not truncated.
     */
    private static final long MAX_SCAN_BYTES = 1L << 20; // 1 MiB ceiling per file

    // -- regex catalogue ---------------------------------------------------

    private static final Pattern JAVA_PACKAGE =
        Pattern.compile("^\\s*package\\s+([A-Za-z0-9_.]+)\\s*;");
    /**
     * Static and wildcard imports are captured whole, e.g. "import static a.b.C.m;" yields
     * "a.b.C.m".
     */
    private static final Pattern JAVA_IMPORT =
        Pattern.compile("^\\s*import\\s+(?:static\\s+)?([A-Za-z0-9_.*]+)\\s*;");

    /** System.loadLibrary("foo") / SymbolLookup.libraryLookup("foo" or Path.of("foo")). */
    private static final Pattern JAVA_NATIVE_LOAD =
        Pattern.compile("(?:System\\.loadLibrary|SymbolLookup\\.libraryLookup)\\s*\\(\\s*(?:Path\\.of\\s*\\()?\\s*\"([^\"]+)\"");

    /** java-tree-sitter dynamic loads by class name: "org.treesitter.TreeSitterJava" etc.; surfaced as a single named dep. */
    private static final Pattern JAVA_DYNAMIC_TREESITTER =
        Pattern.compile("\"org\\.treesitter\\.[A-Za-z0-9_]+\"");

    /** JavaScript / TypeScript: ES import ... from, CJS require. */
    private static final Pattern JS_IMPORT =
        Pattern.compile("(?:import\\s+[^;\"']*?from\\s+|require\\s*\\(\\s*)[\"']([^\"']+)[\"']");

    /** Python `from x import ...` / `import x` statements; captures the top-level module. */
    private static final Pattern PY_IMPORT =
        Pattern.compile("^\\s*(?:from\\s+([A-Za-z0-9_]+)(?:\\.[A-Za-z0-9_.]+)?\\s+import|import\\s+([A-Za-z0-9_]+))");

    /** Rust: use name::...; captures the leading crate name. */
    private static final Pattern RUST_USE =
        Pattern.compile("^\\s*use\\s+([A-Za-z0-9_]+)::");

    /** Module names we know are stdlib for Python — anything else is treated as 3p. */
    private static final Set<String> PY_STDLIB = Set.of(
        "os", "sys", "re", "json", "math", "time", "datetime", "pathlib", "typing",
        "collections", "itertools", "functools", "subprocess", "threading", "asyncio",
        "logging", "unittest", "dataclasses", "enum", "abc", "io", "csv", "http",
        "urllib", "socket", "shutil", "glob", "argparse", "hashlib", "random",
        "string", "copy", "tempfile", "traceback", "inspect");

    /**
     * Path roots that name the current crate, its parent, or the standard crates, never a
     * dependency.
     */
    private static final Set<String> RUST_CORE = Set.of(
        "std", "core", "alloc", "crate", "self", "super");

    private ExternalDependencyScanner() {}

    // -- public entry point ------------------------------------------------

    /**
     * Scans every source file in {@code snapshot} and returns the resulting
     * {@link DependencyGraph}.  Involves one line-by-line read per scannable
     * source file.
     */
    public static DependencyGraph scan(ProjectSnapshot snapshot) {
        if (snapshot == null || snapshot.getRoot() == null) return DependencyGraph.EMPTY;
        List<ProjectNode> files = new ArrayList<>();
        collectFiles(snapshot.getRoot(), files);
        if (files.isEmpty()) return DependencyGraph.EMPTY;

        // Java packages declared in the project (com.acme.app, …) so we
        // can recognize self-references and skip them.
        Set<String> javaPackages     = new HashSet<>();
        Set<String> pythonModules    = new HashSet<>();
        Map<String, Acc> byHandle    = new LinkedHashMap<>();

        // First pass: collects the project's own names before any import is scanned, so
        // self-imports are recognized regardless of file order.
        for (ProjectNode n : files) {
            String nm  = n.getName();
            String ext = extensionOf(nm);
            // The file-name stem is recorded, e.g. "util.py" adds "util"; an "__init__.py" also
            // adds its enclosing directory name as a package.
            if (ext.equals("py")) {
                // Top-level package / module names that exist in this project,
                // so we can ignore self-imports like `from mypkg import x`.
                pythonModules.add(stripExt(nm));
                Path dir = n.getPath() != null ? n.getPath().getParent() : null;
                if (nm.equals("__init__.py") && dir != null && dir.getFileName() != null) {
                    pythonModules.add(dir.getFileName().toString());
                }
            } else if (ext.equals("dll") || ext.equals("so") || ext.equals("dylib") || ext.equals("jar")) {
                String id = normalizeNativeHandle(nm);
                String key = "third:native:" + id;
                // Native and JAR files in the tree become dependencies even when no source refers
                // to them. Their dependent-file set stays empty unless a load call adds one.
                Acc acc = byHandle.computeIfAbsent(key, k -> new Acc(k, id, ExternalDependency.Origin.THIRD_PARTY, ext.equals("jar") ? "JAR Library" : "Native Library"));
                acc.subHandles.add(nm);
            } else if (ext.equals("java")) {
                // The whole declared name is kept, so with package com.acme.app only imports
                // inside com.acme.app count as self-references.
                String pkg = readJavaPackageQuick(n.getPath());
                if (pkg != null && !pkg.isEmpty()) javaPackages.add(pkg);
            }
        }

        // -------- second pass: per-file scan ---------------------------
        for (ProjectNode n : files) {
            String ext = extensionOf(n.getName());
            // Empty files and non-source extensions are skipped before any read.
            if (!isScannableSource(ext) || n.getSizeBytes() <= 0) continue;
            if (n.getSizeBytes() > MAX_SCAN_BYTES) continue;

            // A file that cannot be read or decoded as UTF-8 is skipped without error.
            List<String> lines = readLinesSafe(n.getPath());
            if (lines == null) continue;

            String rel = n.getRelativePath();
            // ext is already lower-cased, so "Foo.JAVA" is scanned as Java.
            switch (ext) {
                case "java" -> scanJavaFile(rel, lines, javaPackages, byHandle);
                case "js", "mjs", "cjs", "jsx", "ts", "tsx" -> scanJsTsFile(rel, lines, byHandle);
                case "py"  -> scanPythonFile(rel, lines, pythonModules, byHandle);
                case "rs"  -> scanRustFile(rel, lines, byHandle);
                default    -> { /* no scanner */ }
            }
        }

        // freeze into ExternalDependency list
        List<ExternalDependency> out = new ArrayList<>(byHandle.size());
        // Insertion order here does not matter; DependencyGraph re-sorts.
        for (Acc acc : byHandle.values()) out.add(acc.freeze());
        return new DependencyGraph(out);
    }

    // -- per-language scanners --------------------------------------------

    private static void scanJavaFile(String rel, List<String> lines,
                                     Set<String> javaPkgs,
                                     Map<String, Acc> acc) {
        for (String line : lines) {
            Matcher im = JAVA_IMPORT.matcher(line);
            // A line that matches an import is not also checked for native loads or tree-sitter
            // names.
            if (im.find()) {
                String full = im.group(1);
                String[] parts = full.split("\\.");
                // A single-segment import has no package to group by.
                if (parts.length < 2) continue;
                String root = parts[0];
                // Checked before the JDK branch, so an import inside a project package named
                // java.* is no JDK entry.
                if (javaPkgs.stream().anyMatch(p -> full.startsWith(p + "."))) continue; // self-reference
                if (root.equals("java") || root.equals("javax")) {
                    // JDK core: aggregate by the first two segments (java.lang, java.util, …).
                    String jdkId = parts[0] + "." + parts[1];
                    Acc a = acc.computeIfAbsent("jdk:" + jdkId, k -> new Acc(k, jdkId, ExternalDependency.Origin.JDK_CORE, "JDK Core"));
                    a.dependentFiles.add(rel);
                    // "java.util.concurrent.locks.Lock" records "util.concurrent".
                    // "java.util.List" and "java.util.concurrent.Future" record "util".
                    if (parts.length >= 4 && !Character.isUpperCase(parts[2].charAt(0))) {
                        a.subHandles.add(parts[1] + "." + parts[2]);
                    } else {
                        a.subHandles.add(parts[1]);
                    }
                } else {
                    // Third-party: collapse to a short group handle (com.foo.bar, org.baz.qux, …).
                    String handle = collapseThirdPartyJavaHandle(parts);
                    Acc a = acc.computeIfAbsent("third:java:" + handle, k -> new Acc(k, handle, ExternalDependency.Origin.THIRD_PARTY, "Java Library"));
                    a.dependentFiles.add(rel);
                    // "com.google.gson.Gson" records "gson", the second-to-last segment.
                    if (parts.length >= 3) a.subHandles.add(parts[parts.length - 2]);
                }
                continue;
            }
            Matcher nl = JAVA_NATIVE_LOAD.matcher(line);
            if (nl.find()) {
                String libName = nl.group(1);
                String id = normalizeNativeHandle(libName);
                // Same key scheme as native files from the first pass. "libfoo.so" in the tree and
                // loadLibrary("foo") merge, and the category comes from whichever was created
                // first.
                Acc a = acc.computeIfAbsent("third:native:" + id, k -> new Acc(k, id, ExternalDependency.Origin.THIRD_PARTY, "Native / FFM"));
                a.dependentFiles.add(rel);
                a.subHandles.add(libName);
                continue;
            }
            Matcher tt = JAVA_DYNAMIC_TREESITTER.matcher(line);
            if (tt.find()) {
                // Shares its key with normalized tree-sitter-* native files, so both merge into
                // one dependency.
                Acc a = acc.computeIfAbsent("third:native:tree-sitter",
                    k -> new Acc(k, "tree-sitter", ExternalDependency.Origin.THIRD_PARTY, "AST Parser (JAR)"));
                a.dependentFiles.add(rel);
            }
        }
    }

    private static void scanJsTsFile(String rel, List<String> lines, Map<String, Acc> acc) {
        for (String line : lines) {
            Matcher m = JS_IMPORT.matcher(line);
            // find() loops, so several imports or requires on one line each count.
            while (m.find()) {
                String spec = m.group(1).trim();
                if (spec.isEmpty()) continue;
                // Skip relative and absolute paths, and node: built-in modules.
                if (spec.startsWith(".") || spec.startsWith("/") || spec.startsWith("node:")) continue;
                String handle;
                // Scoped packages keep scope and name: "@scope/pkg/sub" becomes "@scope/pkg".
                if (spec.startsWith("@")) {
                    String[] parts = spec.split("/");
                    handle = parts.length >= 2 ? parts[0] + "/" + parts[1] : spec;
                } else {
                    // "lodash/fp" becomes "lodash".
                    int slash = spec.indexOf('/');
                    handle = slash > 0 ? spec.substring(0, slash) : spec;
                }
                Acc a = acc.computeIfAbsent("third:npm:" + handle,
                    k -> new Acc(k, handle, ExternalDependency.Origin.THIRD_PARTY, "JS / npm Package"));
                a.dependentFiles.add(rel);
                // Only deep imports are kept as sub-handles.
                if (!spec.equals(handle)) a.subHandles.add(spec);
            }
        }
    }

    private static void scanPythonFile(String rel, List<String> lines,
                                       Set<String> selfModules,
                                       Map<String, Acc> acc) {
        for (String line : lines) {
            Matcher m = PY_IMPORT.matcher(line);
            // Only the first module per line is seen; "import os, numpy" yields just "os", which
            // is then skipped as stdlib.
            if (m.find()) {
                // Group 1 is the from-form, group 2 the plain import-form; exactly one is set.
                String name = m.group(1) != null ? m.group(1) : m.group(2);
                if (name == null || name.isEmpty()) continue;
                if (PY_STDLIB.contains(name)) continue;
                if (selfModules.contains(name)) continue;
                Acc a = acc.computeIfAbsent("third:py:" + name,
                    k -> new Acc(k, name, ExternalDependency.Origin.THIRD_PARTY, "Python Package"));
                a.dependentFiles.add(rel);
            }
        }
    }

    private static void scanRustFile(String rel, List<String> lines, Map<String, Acc> acc) {
        for (String line : lines) {
            Matcher m = RUST_USE.matcher(line);
            // "use serde::Deserialize;" yields "serde". A bare "use foo;" has no "::" and is not
            // matched.
            if (m.find()) {
                String name = m.group(1);
                if (name == null || name.isEmpty()) continue;
                if (RUST_CORE.contains(name)) continue;
                Acc a = acc.computeIfAbsent("third:crate:" + name,
                    k -> new Acc(k, name, ExternalDependency.Origin.THIRD_PARTY, "Rust Crate"));
                a.dependentFiles.add(rel);
            }
        }
    }

    // -- helpers -----------------------------------------------------------

    /** Maps a Java import full name (2+ segments) into a stable handle. */
    private static String collapseThirdPartyJavaHandle(String[] parts) {
        //  com.google.gson.Gson          -> com.google.gson
        //  org.apache.commons.lang3.Str  -> org.apache.commons
        //  io.netty.channel.X            -> io.netty.channel
        //  jakarta.inject.Inject         -> jakarta.inject
        //  org.slf4j.Logger              -> org.slf4j
        if (parts.length >= 4 && (parts[0].equals("com") || parts[0].equals("org")
                || parts[0].equals("io") || parts[0].equals("net") || parts[0].equals("dev"))) {
            return parts[0] + "." + parts[1] + "." + parts[2];
        }
        return parts[0] + "." + parts[1];
    }

    /** Normalises native library names like "libtree-sitter-java.so" -> "tree-sitter". */
    private static String normalizeNativeHandle(String file) {
        // Backslashes are normalized so Windows-style paths lose their directories too.
        String base = file.replace('\\', '/');
        int slash = base.lastIndexOf('/');
        if (slash >= 0) base = base.substring(slash + 1);
        String lower = base.toLowerCase(java.util.Locale.ROOT);
        // The "lib" prefix is stripped only for .so/.dylib, so "libfoo.dll" keeps it.
        if (lower.startsWith("lib") && (lower.endsWith(".so") || lower.endsWith(".dylib"))) {
            base = base.substring(3);
        }
        int dot = base.lastIndexOf('.');
        // dot > 0 leaves dot-leading names such as ".hidden" intact.
        if (dot > 0) base = base.substring(0, dot);
        // collapse all tree-sitter-* grammar libraries into one handle
        if (base.toLowerCase(java.util.Locale.ROOT).startsWith("tree-sitter-")) return "tree-sitter";
        return base;
    }

    /** Returns the package declared within the first 40 lines, or null. */
    private static String readJavaPackageQuick(Path path) {
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // The whole file is read, but only the first 40 lines are searched. A read failure
            // yields null, and the file contributes no package.
            int max = Math.min(lines.size(), 40);
            for (int i = 0; i < max; i++) {
                Matcher m = JAVA_PACKAGE.matcher(lines.get(i));
                if (m.find()) return m.group(1);
            }
        } catch (IOException ignore) { /* fall through */ }
        return null;
    }

    private static List<String> readLinesSafe(Path path) {
        try { return Files.readAllLines(path, StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
    }

    private static boolean isScannableSource(String ext) {
        return switch (ext) {
            case "java", "js", "mjs", "cjs", "jsx", "ts", "tsx", "py", "rs" -> true;
            default -> false;
        };
    }

    /**
     * Recurses once per directory level.
     */
    private static void collectFiles(ProjectNode root, List<ProjectNode> out) {
        if (root == null) return;
        if (!root.isDirectory()) { out.add(root); return; }
        for (ProjectNode c : root.getChildren()) collectFiles(c, out);
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // "Makefile", ".gitignore" and "name." all yield "", which no branch or scanner accepts.
        if (dot <= 0 || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(java.util.Locale.ROOT);
    }

    private static String stripExt(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Mutable accumulator used while scanning; frozen into an immutable {@link ExternalDependency}. */
    private static final class Acc {
        final String id, name;
        final ExternalDependency.Origin origin;
        final String category;
        /**
         * Insertion-ordered and duplicate-free, so a file importing the same handle on many lines
         * is listed once.
         */
        final Set<String> subHandles = new LinkedHashSet<>();
        final Set<String> dependentFiles = new LinkedHashSet<>();
        Acc(String id, String name, ExternalDependency.Origin origin, String category) {
            this.id = id; this.name = name; this.origin = origin; this.category = category;
        }
        ExternalDependency freeze() {
            return new ExternalDependency(id, name, origin, category, subHandles, dependentFiles);
        }
    }
}
