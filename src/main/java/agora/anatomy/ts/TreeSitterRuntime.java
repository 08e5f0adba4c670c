/*
 * Loads the Tree-sitter core JAR and grammar JARs from one folder into a single class loader, then
 * parses source text into trees that are reached only through method handles. refreshFromDisk
 * loads the core first, resolving handles to its parser, tree, node and point classes, then
 * instantiates the language class of each supported grammar not yet loaded. parse snapshots the
 * handles and grammar under the monitor, refreshing if either is missing, then builds a fresh
 * parser outside the lock and wraps the result in an AstTree. AstNode reads types, children, lines
 * and byte offsets through the same handles and turns every failure into a neutral default. The
 * core must load before any grammar, because grammars are appended to the core's loader.
 */
package agora.anatomy.ts;

import agora.anatomy.ParserLanguage;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Loads Tree-sitter core + grammar JARs from a folder and exposes AST parsing.
 * Lifecycle: refresh -> ensure language loaded -> parse.
 */
public final class TreeSitterRuntime {
    private final Path parsersDir;
    /**
     * Holds only languages whose language object was created; entries are never removed, so each
     * language loads at most once.
     */
    private final Map<ParserLanguage, LoadedGrammar> grammars = new EnumMap<>(ParserLanguage.class);
    /**
     * Core and grammar classes share this loader, so a grammar's language object is an instance of
     * the same TSLanguage class that the setLanguage handle expects.
     */
    private DynamicJarClassLoader sharedLoader;
    /**
     * Stays null until the core loads; a non-null value is what marks the core as loaded.
     */
    private CoreHandles handles;
    /**
     * Cleared at each refresh and overwritten by each failed load or parse, so it holds only the
     * latest message.
     */
    private String lastError;

    public TreeSitterRuntime(Path parsersDir) {
        // Normalized once so every resolve and directory scan works from the same absolute folder.
        this.parsersDir = parsersDir.toAbsolutePath().normalize();
    }

    public Path getParsersDir() {
        return parsersDir;
    }

    public synchronized String getLastError() {
        return lastError;
    }

    public synchronized boolean isCoreLoaded() {
        return handles != null;
    }

    public synchronized boolean isCoreJarPresent() {
        return findCoreJar() != null;
    }

    public synchronized boolean isGrammarJarPresent(ParserLanguage lang) {
        return findGrammarJar(lang) != null;
    }

    /**
     * True only after the grammar's language object was built, not merely when its JAR is present
     * on disk.
     */
    public synchronized boolean isLanguageReady(ParserLanguage lang) {
        return lang != null && grammars.containsKey(lang);
    }

    public synchronized int getInstalledJarCount() {
        // Counts every .jar name in the folder, core and grammars alike; an I/O error returns the
        // count reached so far.
        if (!Files.isDirectory(parsersDir)) return 0;
        int count = 0;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parsersDir, "*.jar")) {
            for (Path ignored : ds) {
                count++;
            }
        } catch (IOException ignored) {
        }
        return count;
    }

    /** Reload core once (if needed), then load any newly-present grammar JARs. */
    public synchronized void refreshFromDisk() {
        lastError = null;
        // A missing folder leaves loaded state untouched, so grammars already loaded stay usable.
        if (!Files.isDirectory(parsersDir)) return;

        // A failed core load leaves handles null, so the next refresh tries again; once loaded,
        // the core is never reloaded.
        if (handles == null) {
            Path core = findCoreJar();
            if (core == null) return;
            if (!loadCoreJar(core)) return;
        }

        // A grammar that fails to load is not recorded, so it is retried on each later refresh,
        // and the last failure in the loop is the one left in lastError.
        for (ParserLanguage lang : ParserLanguage.values()) {
            if (!lang.isAstSupported()) continue;
            if (grammars.containsKey(lang)) continue;
            Path jar = findGrammarJar(lang);
            if (jar == null) continue;
            loadGrammarJar(lang, jar);
        }
    }

    /**
     * Parse source into an AST tree.
     * Returns {@code null} on failure; caller should close the returned tree when done.
     */
    public AstTree parse(ParserLanguage lang, String sourceText) {
        // Values are copied under the lock so the parse itself runs without holding the monitor; a
        // null or missing language finds no grammar, triggers a rescan and yields null.
        CoreHandles core;
        LoadedGrammar grammar;
        synchronized (this) {
            if (handles == null || !grammars.containsKey(lang)) {
                refreshFromDisk();
            }
            core = handles;
            grammar = grammars.get(lang);
        }
        if (core == null || grammar == null || sourceText == null) return null;

        // The UTF-8 bytes are kept because node offsets are applied to this encoding when
        // AstNode.text slices out source.
        byte[] utf8 = sourceText.getBytes(StandardCharsets.UTF_8);
        Object parser = null;
        try {
            // A new parser is made for each call, so concurrent parses never share one.
            parser = core.newParser.invoke();
            boolean set = (boolean) core.setLanguage.invoke(parser, grammar.tsLanguage);
            if (!set) {
                closeQuietly(parser);
                return null;
            }
            // A null previous tree requests a full parse of the string.
            Object tree = core.parseString.invoke(parser, null, sourceText);
            if (tree == null) {
                closeQuietly(parser);
                return null;
            }
            Object root = core.getRootNode.invoke(tree);
            // The parser is done once the tree exists; nulling it stops the catch block from
            // closing it a second time.
            closeQuietly(parser);
            parser = null;
            return new AstTree(core, tree, root, utf8);
        } catch (Throwable t) {
            closeQuietly(parser);
            synchronized (this) {
                lastError = "AST parse error: " + t.getMessage();
            }
            return null;
        }
    }

    /**
     * Handles are resolved before either field is assigned, so the loader and handles are set
     * together or not at all, and a half-built loader is closed.
     */
    private boolean loadCoreJar(Path coreJar) {
        DynamicJarClassLoader loader = null;
        try {
            loader = new DynamicJarClassLoader(
                    new URL[]{coreJar.toUri().toURL()},
                    TreeSitterRuntime.class.getClassLoader());
            CoreHandles h = resolveCoreHandles(loader);
            this.sharedLoader = loader;
            this.handles = h;
            return true;
        } catch (Throwable t) {
            closeQuietly(loader);
            lastError = "Failed to load Tree-sitter core: " + t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    /**
     * Without a core loader there is nowhere to add the grammar, so nothing happens and no error
     * is set.
     */
    private void loadGrammarJar(ParserLanguage lang, Path grammarJar) {
        if (sharedLoader == null) return;
        try {
            sharedLoader.addJar(grammarJar.toUri().toURL());
            // The class is initialized and built with its public no-argument constructor; the
            // resulting object is what setLanguage later receives.
            Class<?> languageClass = Class.forName(lang.getLanguageClassName(), true, sharedLoader);
            Object tsLanguage = languageClass.getDeclaredConstructor().newInstance();
            grammars.put(lang, new LoadedGrammar(lang, grammarJar, tsLanguage));
        } catch (Throwable t) {
            // Reflective construction wraps a constructor's exception in one with a cause, so the
            // cause is reported; the message part is dropped when null.
            Throwable c = t.getCause() != null ? t.getCause() : t;
            lastError = "Failed to load " + lang.getDisplayName() + " grammar: "
                    + c.getClass().getSimpleName()
                    + (c.getMessage() != null ? ": " + c.getMessage() : "");
        }
    }

    /**
     * The exact preferred file name wins; otherwise a name counts only if the character right
     * after the twelve-character prefix tree-sitter- is a digit, so a JAR like
     * tree-sitter-json.jar is skipped. With several matches, which one is found first depends on
     * directory order.
     */
    private Path findCoreJar() {
        if (!Files.isDirectory(parsersDir)) return null;
        Path preferred = parsersDir.resolve("tree-sitter-0.26.6.jar");
        if (Files.isRegularFile(preferred)) return preferred;

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parsersDir, "tree-sitter-*.jar")) {
            for (Path p : ds) {
                String name = p.getFileName().toString().toLowerCase(Locale.ROOT);
                if (!name.startsWith("tree-sitter-")) continue;
                if (name.length() > 12 && Character.isDigit(name.charAt(12))) return p;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Falls back to the first regular file named artifactId-*.jar when the expected file name is
     * absent; directory order decides between several.
     */
    private Path findGrammarJar(ParserLanguage lang) {
        if (lang == null || !lang.isAstSupported()) return null;
        if (!Files.isDirectory(parsersDir)) return null;
        Path expected = parsersDir.resolve(lang.getJarFileName());
        if (Files.isRegularFile(expected)) return expected;

        String prefix = lang.getArtifactId() + "-";
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(parsersDir, prefix + "*.jar")) {
            for (Path p : ds) {
                if (Files.isRegularFile(p)) return p;
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Each handle is looked up with its real signature and then converted with asType so every
     * core type becomes Object; for example setLanguage changes from (TSParser, TSLanguage) to
     * (Object, Object) returning boolean. This lets callers invoke them without compile-time
     * references to the core classes. Any missing class or public method throws and aborts the
     * core load.
     */
    private static CoreHandles resolveCoreHandles(ClassLoader cl) throws Throwable {
        MethodHandles.Lookup lu = MethodHandles.publicLookup();
        Class<?> parserClass = Class.forName("org.treesitter.TSParser", true, cl);
        Class<?> languageClass = Class.forName("org.treesitter.TSLanguage", true, cl);
        Class<?> treeClass = Class.forName("org.treesitter.TSTree", true, cl);
        Class<?> nodeClass = Class.forName("org.treesitter.TSNode", true, cl);
        Class<?> pointClass = Class.forName("org.treesitter.TSPoint", true, cl);

        MethodHandle newParser = lu.findConstructor(parserClass, MethodType.methodType(void.class))
                .asType(MethodType.methodType(Object.class));
        MethodHandle setLanguage = lu.findVirtual(parserClass, "setLanguage", MethodType.methodType(boolean.class, languageClass))
                .asType(MethodType.methodType(boolean.class, Object.class, Object.class));
        MethodHandle parseString = lu.findVirtual(parserClass, "parseString", MethodType.methodType(treeClass, treeClass, String.class))
                .asType(MethodType.methodType(Object.class, Object.class, Object.class, String.class));
        MethodHandle getRootNode = lu.findVirtual(treeClass, "getRootNode", MethodType.methodType(nodeClass))
                .asType(MethodType.methodType(Object.class, Object.class));
        MethodHandle nodeIsNull = lu.findVirtual(nodeClass, "isNull", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
        MethodHandle nodeIsNamed = lu.findVirtual(nodeClass, "isNamed", MethodType.methodType(boolean.class))
                .asType(MethodType.methodType(boolean.class, Object.class));
        MethodHandle nodeGetType = lu.findVirtual(nodeClass, "getType", MethodType.methodType(String.class))
                .asType(MethodType.methodType(String.class, Object.class));
        MethodHandle nodeChildCount = lu.findVirtual(nodeClass, "getChildCount", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));
        MethodHandle nodeChild = lu.findVirtual(nodeClass, "getChild", MethodType.methodType(nodeClass, int.class))
                .asType(MethodType.methodType(Object.class, Object.class, int.class));
        MethodHandle nodeNamedChildCount = lu.findVirtual(nodeClass, "getNamedChildCount", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));
        MethodHandle nodeNamedChild = lu.findVirtual(nodeClass, "getNamedChild", MethodType.methodType(nodeClass, int.class))
                .asType(MethodType.methodType(Object.class, Object.class, int.class));
        MethodHandle nodeChildByField = lu.findVirtual(nodeClass, "getChildByFieldName", MethodType.methodType(nodeClass, String.class))
                .asType(MethodType.methodType(Object.class, Object.class, String.class));
        MethodHandle nodeStartByte = lu.findVirtual(nodeClass, "getStartByte", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));
        MethodHandle nodeEndByte = lu.findVirtual(nodeClass, "getEndByte", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));
        MethodHandle nodeStartPoint = lu.findVirtual(nodeClass, "getStartPoint", MethodType.methodType(pointClass))
                .asType(MethodType.methodType(Object.class, Object.class));
        MethodHandle nodeEndPoint = lu.findVirtual(nodeClass, "getEndPoint", MethodType.methodType(pointClass))
                .asType(MethodType.methodType(Object.class, Object.class));
        MethodHandle pointRow = lu.findVirtual(pointClass, "getRow", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));
        MethodHandle pointCol = lu.findVirtual(pointClass, "getColumn", MethodType.methodType(int.class))
                .asType(MethodType.methodType(int.class, Object.class));

        return new CoreHandles(
                newParser, setLanguage, parseString, getRootNode, nodeIsNull, nodeIsNamed, nodeGetType,
                nodeChildCount, nodeChild, nodeNamedChildCount, nodeNamedChild, nodeChildByField,
                nodeStartByte, nodeEndByte, nodeStartPoint, nodeEndPoint, pointRow, pointCol);
    }

    /**
     * Anything not AutoCloseable, including null, is ignored, and exceptions from close are
     * swallowed.
     */
    private static void closeQuietly(Object resource) {
        if (resource instanceof AutoCloseable closeable) {
            try {
                closeable.close();
            } catch (Exception ignored) {
            }
        }
    }

    private record LoadedGrammar(ParserLanguage lang, Path jarPath, Object tsLanguage) {
    }

    /**
     * Every handle takes and returns Object in place of core types; pointRow serves both start and
     * end points.
     */
    private record CoreHandles(
            MethodHandle newParser,
            MethodHandle setLanguage,
            MethodHandle parseString,
            MethodHandle getRootNode,
            MethodHandle nodeIsNull,
            MethodHandle nodeIsNamed,
            MethodHandle nodeGetType,
            MethodHandle nodeChildCount,
            MethodHandle nodeChild,
            MethodHandle nodeNamedChildCount,
            MethodHandle nodeNamedChild,
            MethodHandle nodeChildByField,
            MethodHandle nodeStartByte,
            MethodHandle nodeEndByte,
            MethodHandle nodeStartPoint,
            MethodHandle nodeEndPoint,
            MethodHandle pointRow,
            MethodHandle pointCol) {
    }

    /**
     * Exposes the protected addURL so grammar JARs can join the loader after it is created.
     */
    private static final class DynamicJarClassLoader extends URLClassLoader {
        DynamicJarClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        void addJar(URL url) {
            super.addURL(url);
        }
    }

    /**
     * Owns the parsed tree and closes it on close; the root and every node reached from it share
     * the same handles and source bytes.
     */
    public static final class AstTree implements AutoCloseable {
        private final CoreHandles handles;
        private final Object rawTree;
        private final AstNode root;
        private final byte[] utf8Bytes;

        AstTree(CoreHandles handles, Object rawTree, Object rootRaw, byte[] utf8Bytes) {
            this.handles = handles;
            this.rawTree = rawTree;
            this.utf8Bytes = utf8Bytes;
            this.root = new AstNode(handles, rootRaw, utf8Bytes);
        }

        public AstNode root() {
            return root;
        }

        @Override
        public void close() {
            closeQuietly(rawTree);
        }
    }

    public static final class AstNode {
        private final CoreHandles handles;
        private final Object raw;
        private final byte[] utf8Bytes;

        AstNode(CoreHandles handles, Object raw, byte[] utf8Bytes) {
            this.handles = handles;
            this.raw = raw;
            this.utf8Bytes = utf8Bytes;
        }

        /**
         * A missing raw object or a failing handle is treated as a null node, which makes every
         * other accessor fall back to its default.
         */
        public boolean isNull() {
            if (raw == null) return true;
            try {
                return (boolean) handles.nodeIsNull.invoke(raw);
            } catch (Throwable ignored) {
                return true;
            }
        }

        public boolean isNamed() {
            if (isNull()) return false;
            try {
                return (boolean) handles.nodeIsNamed.invoke(raw);
            } catch (Throwable ignored) {
                return false;
            }
        }

        public String type() {
            if (isNull()) return "";
            try {
                String type = (String) handles.nodeGetType.invoke(raw);
                return type == null ? "" : type;
            } catch (Throwable ignored) {
                return "";
            }
        }

        public int childCount() {
            if (isNull()) return 0;
            try {
                return (int) handles.nodeChildCount.invoke(raw);
            } catch (Throwable ignored) {
                return 0;
            }
        }

        /**
         * A child that reports itself null comes back as Java null rather than as a wrapper, so
         * callers test for null only.
         */
        public AstNode child(int idx) {
            if (isNull()) return null;
            try {
                Object child = handles.nodeChild.invoke(raw, idx);
                AstNode node = new AstNode(handles, child, utf8Bytes);
                return node.isNull() ? null : node;
            } catch (Throwable ignored) {
                return null;
            }
        }

        public int namedChildCount() {
            if (isNull()) return 0;
            try {
                return (int) handles.nodeNamedChildCount.invoke(raw);
            } catch (Throwable ignored) {
                return 0;
            }
        }

        public AstNode namedChild(int idx) {
            if (isNull()) return null;
            try {
                Object child = handles.nodeNamedChild.invoke(raw, idx);
                AstNode node = new AstNode(handles, child, utf8Bytes);
                return node.isNull() ? null : node;
            } catch (Throwable ignored) {
                return null;
            }
        }

        public AstNode field(String name) {
            if (isNull()) return null;
            try {
                Object child = handles.nodeChildByField.invoke(raw, name);
                AstNode node = new AstNode(handles, child, utf8Bytes);
                return node.isNull() ? null : node;
            } catch (Throwable ignored) {
                return null;
            }
        }

        public int startLine() {
            if (isNull()) return 1;
            try {
                Object point = handles.nodeStartPoint.invoke(raw);
                return (int) handles.pointRow.invoke(point) + 1;
            } catch (Throwable ignored) {
                return 1;
            }
        }

        /**
         * On failure this falls back to the start line, so a node never reports an end line before
         * its start line.
         */
        public int endLine() {
            if (isNull()) return startLine();
            try {
                Object point = handles.nodeEndPoint.invoke(raw);
                return (int) handles.pointRow.invoke(point) + 1;
            } catch (Throwable ignored) {
                return startLine();
            }
        }

        public int startByte() {
            if (isNull()) return 0;
            try {
                return (int) handles.nodeStartByte.invoke(raw);
            } catch (Throwable ignored) {
                return 0;
            }
        }

        public int endByte() {
            if (isNull()) return 0;
            try {
                return (int) handles.nodeEndByte.invoke(raw);
            } catch (Throwable ignored) {
                return 0;
            }
        }

        /**
         * Both offsets are clamped into the byte array and end is kept at or after start: with 30
         * bytes, start 10 and end 40 give bytes 10 to 30, while start 5 and end 3 give an empty
         * string.
         */
        public String text() {
            if (isNull()) return "";
            int start = Math.max(0, Math.min(utf8Bytes.length, startByte()));
            int end = Math.max(start, Math.min(utf8Bytes.length, endByte()));
            return new String(utf8Bytes, start, end - start, StandardCharsets.UTF_8);
        }
    }
}
