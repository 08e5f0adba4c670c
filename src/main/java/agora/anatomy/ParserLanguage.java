/*
 * Catalogs the source languages the tool recognizes and, for each that has AST support, the
 * details needed to fetch and load its Tree-sitter grammar jar. Each constant supplies, in order:
 * id, display name, lowercase extension set, AST flag, artifact id, version, jar file name,
 * download URL, expected SHA-256, size label and grammar class name. The static lookups take a
 * file name, cut out its last extension and return the constant whose extension set contains it.
 * The CORE_ constants describe the one runtime jar that every grammar needs in addition to its own
 * jar.
 */
package agora.anatomy;

import java.util.Locale;
import java.util.Set;

public enum ParserLanguage {
    JAVA(
            "java",
            "Java",
            Set.of("java"),
            true,
            "tree-sitter-java",
            "0.23.5",
            "tree-sitter-java-0.23.5.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-java/0.23.5/tree-sitter-java-0.23.5.jar",
            "9923506eb27bdeb2df43649b6a49791ed00f7e932bce9e980afc885cbb0ce2d1",
            "0.3 MB",
            "org.treesitter.TreeSitterJava"),
    /**
     * Plain, module, CommonJS and JSX files all share the JavaScript grammar, since all four
     * extensions are listed here.
     */
    JAVASCRIPT(
            "javascript",
            "JavaScript",
            Set.of("js", "mjs", "cjs", "jsx"),
            true,
            "tree-sitter-javascript",
            "0.25.0",
            "tree-sitter-javascript-0.25.0.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-javascript/0.25.0/tree-sitter-javascript-0.25.0.jar",
            "4d84c67e663964c4eca971cd66ca7d2024c14f65b434ea6e5e6824f922e592cf",
            "0.3 MB",
            "org.treesitter.TreeSitterJavascript"),
    /**
     * Both .ts and .tsx resolve to this constant and so share one grammar jar.
     */
    TYPESCRIPT(
            "typescript",
            "TypeScript",
            Set.of("ts", "tsx"),
            true,
            "tree-sitter-typescript",
            "0.23.2",
            "tree-sitter-typescript-0.23.2.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-typescript/0.23.2/tree-sitter-typescript-0.23.2.jar",
            "5c3d1716441fbda55293b8632f9e691733bd3035a582da3936599d2309183bf0",
            "0.7 MB",
            "org.treesitter.TreeSitterTypescript"),
    PYTHON(
            "python",
            "Python",
            Set.of("py"),
            true,
            "tree-sitter-python",
            "0.25.0",
            "tree-sitter-python-0.25.0.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-python/0.25.0/tree-sitter-python-0.25.0.jar",
            "2cf56d951790ca5fbbd3fa64d11cca74e7d7bffc17d445050f9965c80875d640",
            "0.4 MB",
            "org.treesitter.TreeSitterPython"),
    C(
            "c",
            "C",
            Set.of("c", "h"),
            true,
            "tree-sitter-c",
            "0.24.1",
            "tree-sitter-c-0.24.1.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-c/0.24.1/tree-sitter-c-0.24.1.jar",
            "1feba1219f860f8505e118622b7741080e27bd225131e1c1beeb970346c49359",
            "0.4 MB",
            "org.treesitter.TreeSitterC"),
    /**
     * Only C lists "h", so every .h header resolves to C; C++ headers are recognized only by the
     * extensions listed here.
     */
    CPP(
            "cpp",
            "C++",
            Set.of("cpp", "hpp", "cc", "cxx", "hh"),
            true,
            "tree-sitter-cpp",
            "0.23.4",
            "tree-sitter-cpp-0.23.4.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-cpp/0.23.4/tree-sitter-cpp-0.23.4.jar",
            "dd72ddf153af7f966ceddd43f5b53a003176f3a6264b15468d5f6b48614cd09c",
            "1.4 MB",
            "org.treesitter.TreeSitterCpp"),
    RUST(
            "rust",
            "Rust",
            Set.of("rs"),
            true,
            "tree-sitter-rust",
            "0.24.0",
            "tree-sitter-rust-0.24.0.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-rust/0.24.0/tree-sitter-rust-0.24.0.jar",
            "a8cfa237447ce701d89faed2634a707ab06953839fcd774ef6917338e4b42f67",
            "0.6 MB",
            "org.treesitter.TreeSitterRust"),
    GO(
            "go",
            "Go",
            Set.of("go"),
            true,
            "tree-sitter-go",
            "0.25.0",
            "tree-sitter-go-0.25.0.jar",
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter-go/0.25.0/tree-sitter-go-0.25.0.jar",
            "c4f1ac138d98d19afc13a6de48864413487cbc308a0edca6cf7c41e347b6ea3c",
            "0.3 MB",
            "org.treesitter.TreeSitterGo"),
    /**
     * Markdown has no AST flag, and every grammar field after it is null, so callers must check
     * isAstSupported before using download data; ParserRegistry turns it ON by default and refuses
     * to install it.
     */
    MARKDOWN(
            "markdown",
            "Markdown",
            Set.of("md", "markdown"),
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null);

    /**
     * ParserRegistry downloads this jar before any grammar jar whenever it is absent, and checks
     * it against CORE_SHA256.
     */
    public static final String CORE_JAR_NAME = "tree-sitter-0.26.6.jar";
    public static final String CORE_DOWNLOAD_URL =
            "https://repo1.maven.org/maven2/io/github/bonede/tree-sitter/0.26.6/tree-sitter-0.26.6.jar";
    public static final String CORE_SHA256 =
            "81b113176c47c6adef9f6e3f7b8ca9f8141c4a8627f69d4423fc2e130a8ba74e";
    /**
     * Used only in progress text; nothing checks the downloaded size against it.
     */
    public static final String CORE_SIZE_LABEL = "0.8 MB";

    private final String id;
    private final String displayName;
    private final Set<String> extensions;
    /**
     * When false, every field below this one holds null for that constant.
     */
    private final boolean astSupported;
    private final String artifactId;
    private final String version;
    private final String jarFileName;
    private final String downloadUrl;
    /**
     * Compared case-insensitively with the hex digest of the downloaded bytes; a null or empty
     * value makes the download skip the comparison.
     */
    private final String expectedSha256;
    private final String sizeLabel;
    private final String languageClassName;

    ParserLanguage(
            String id,
            String displayName,
            Set<String> extensions,
            boolean astSupported,
            String artifactId,
            String version,
            String jarFileName,
            String downloadUrl,
            String expectedSha256,
            String sizeLabel,
            String languageClassName) {
        this.id = id;
        this.displayName = displayName;
        this.extensions = extensions;
        this.astSupported = astSupported;
        this.artifactId = artifactId;
        this.version = version;
        this.jarFileName = jarFileName;
        this.downloadUrl = downloadUrl;
        this.expectedSha256 = expectedSha256;
        this.sizeLabel = sizeLabel;
        this.languageClassName = languageClassName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Entries are lowercase and have no leading dot, and the Set.of sets cannot be modified.
     */
    public Set<String> getExtensions() {
        return extensions;
    }

    public boolean isAstSupported() {
        return astSupported;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public String getJarFileName() {
        return jarFileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getExpectedSha256() {
        return expectedSha256;
    }

    public String getSizeLabel() {
        return sizeLabel;
    }

    public String getLanguageClassName() {
        return languageClassName;
    }

    /**
     * Matching is exact against the lowercased argument, so "JAVA" gives JAVA, while ".java" (with
     * its dot) gives null; Locale.ROOT keeps the lowercasing the same on every default locale.
     * Null or empty input gives null.
     */
    public static ParserLanguage forExtension(String extension) {
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        String normalized = extension.toLowerCase(Locale.ROOT);
        for (ParserLanguage language : values()) {
            if (language.extensions.contains(normalized)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Examples: "Main.JAVA" gives JAVA; "archive.tar.gz" tests only "gz" and gives null;
     * ".gitignore" (dot at index 0) and "README." (trailing dot) both give null without a lookup.
     */
    public static ParserLanguage forFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot == fileName.length() - 1) {
            return null;
        }
        return forExtension(fileName.substring(dot + 1));
    }
}
