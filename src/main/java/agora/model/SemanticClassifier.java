/*
 * Holds static rules that map names and paths to file kinds and directory roles. classifyFile
 * tries the extension and a few well-known names first, and falls back to the path only for
 * unmatched files. classifyDirectory checks fixed directory-name lists in order, then falls back
 * to the most common file kind in the whole subtree. summarizeDirectoryStack builds a short stack
 * label from which kinds occur in the subtree. Both directory methods walk every descendant
 * through collectFileCounts, so the child nodes passed in must already hold their file kinds.
 */
package agora.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps file and directory names and paths to file kinds and directory roles.
 */
public final class SemanticClassifier {
    private SemanticClassifier() {}

    public static FileKind classifyFile(String relativePath, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String lowerPath = relativePath.toLowerCase(Locale.ROOT);
        // Example: ".gitignore" yields "" because its only dot is at index 0, and "archive.tar.gz"
        // yields "gz" because only the last dot counts.
        String ext = extensionOf(lower);

        FileKind byName = switch (ext) {
            case "java" -> FileKind.JAVA;
            case "js", "mjs", "cjs", "jsx" -> FileKind.JS;
            case "ts", "tsx" -> FileKind.TS;
            case "css", "scss", "less" -> FileKind.CSS;
            case "html", "htm" -> FileKind.HTML;
            case "md", "markdown" -> FileKind.MARKDOWN;
            case "pdf" -> FileKind.PDF;
            case "txt", "doc", "docx", "rst", "adoc" -> FileKind.DOC;
            case "png", "jpg", "jpeg", "gif", "svg", "webp", "ico" -> FileKind.IMAGE;
            case "bat", "cmd", "sh", "ps1" -> FileKind.SCRIPT;
            case "sql", "db", "sqlite", "csv", "tsv" -> FileKind.DATA;
            case "xml", "yml", "yaml", "json", "toml", "ini", "conf", "properties", "cfg", "env" -> FileKind.CONFIG;
            case "gradle", "mk" -> FileKind.SCRIPT;
            default -> {
                // Example: ".env.local" has the extension "local" and ".env" has none; both reach
                // this branch and become CONFIG because of the .env prefix.
                if (lower.equals("makefile") || lower.equals("dockerfile") || lower.startsWith(".env")) {
                    yield FileKind.CONFIG;
                }
                yield FileKind.OTHER;
            }
        };

        if (byName != FileKind.OTHER) {
            return byName;
        }

        // The extension always wins, so "tests/FooTest.java" stays JAVA. Only an unmatched file
        // such as "tests/fixture.bin" becomes TEST.
        if (lowerPath.contains("/test/") || lowerPath.startsWith("test/") || lowerPath.startsWith("tests/")) {
            return FileKind.TEST;
        }
        return FileKind.OTHER;
    }

    public static TerritoryRole classifyDirectory(String relativePath, String name, List<ProjectNode> children) {
        // An empty or null relative path marks the scan root, before the name is ever read.
        if (relativePath == null || relativePath.isEmpty()) {
            return TerritoryRole.ROOT;
        }

        String lower = name.toLowerCase(Locale.ROOT);

        if (lower.equals("docs") || lower.equals("doc") || lower.equals("documentation")
                || lower.equals("handoffs") || lower.equals("notes")) {
            return TerritoryRole.DOCS;
        }
        if (lower.equals("specs") || lower.equals("spec") || lower.equals("design") || lower.equals("rfc")) {
            return TerritoryRole.SPECS;
        }
        // The name checks run in order and the first match wins. Example: "tests/data" returns
        // DATA at the data check, before the tests/ path prefix is ever tested.
        if (lower.equals("src") || lower.equals("java") || lower.equals("main")
                || lower.equals("server") || lower.equals("backend") || lower.equals("engine")
                || lower.equals("core") || lower.equals("lib")) {
            return TerritoryRole.SOURCES;
        }
        if (lower.equals("web") || lower.equals("webapp") || lower.equals("frontend")
                || lower.equals("client") || lower.equals("public") || lower.equals("static")
                || lower.equals("html")) {
            return TerritoryRole.WEB;
        }
        if (lower.equals("config") || lower.equals("conf") || lower.equals("settings")
                || lower.equals("scripts") || lower.equals("bin")) {
            return TerritoryRole.CONFIG;
        }
        if (lower.equals("data") || lower.equals("db") || lower.equals("database")
                || lower.equals("sql") || lower.equals("schema") || lower.equals("assets")
                || lower.equals("resources")) {
            return TerritoryRole.DATA;
        }
        if (lower.equals("test") || lower.equals("tests") || lower.equals("spec_tests")
                || relativePath.toLowerCase(Locale.ROOT).startsWith("tests/")
                || relativePath.toLowerCase(Locale.ROOT).startsWith("test/")) {
            return TerritoryRole.TESTS;
        }

        // The dominant kind is counted over the whole subtree, not just the direct files. It is
        // null when there are no files at all, for example an empty directory or one holding only
        // empty directories.
        FileKind dominant = dominantFileKind(children);
        if (dominant == null) {
            return TerritoryRole.FOLDER;
        }

        return switch (dominant) {
            case JAVA -> TerritoryRole.SOURCES;
            case JS, TS, CSS, HTML -> TerritoryRole.WEB;
            case MARKDOWN, DOC, PDF -> TerritoryRole.DOCS;
            case CONFIG, SCRIPT -> TerritoryRole.CONFIG;
            case DATA, IMAGE -> TerritoryRole.DATA;
            case TEST -> TerritoryRole.TESTS;
            // Every kind except OTHER is listed above, so this branch applies when OTHER files are
            // the most common.
            default -> TerritoryRole.FOLDER;
        };
    }

    /**
     * The file counts cover the whole subtree, and an empty count falls back to the role label.
     * The single-phrase rules are tried in order, and the first match returns. Example: Java plus
     * Markdown fails every rule and falls through to "Java · Docs".
     */
    public static String summarizeDirectoryStack(TerritoryRole role, List<ProjectNode> children) {
        EnumMap<FileKind, Integer> counts = new EnumMap<>(FileKind.class);
        collectFileCounts(children, counts);
        if (counts.isEmpty()) {
            return role.getLabel();
        }

        boolean hasJava = counts.getOrDefault(FileKind.JAVA, 0) > 0;
        boolean hasWeb = counts.getOrDefault(FileKind.HTML, 0) > 0
                || counts.getOrDefault(FileKind.CSS, 0) > 0
                || counts.getOrDefault(FileKind.JS, 0) > 0
                || counts.getOrDefault(FileKind.TS, 0) > 0;
        boolean hasDocs = counts.getOrDefault(FileKind.MARKDOWN, 0) > 0
                || counts.getOrDefault(FileKind.PDF, 0) > 0
                || counts.getOrDefault(FileKind.DOC, 0) > 0;
        boolean hasConfig = counts.getOrDefault(FileKind.CONFIG, 0) > 0
                || counts.getOrDefault(FileKind.SCRIPT, 0) > 0;
        boolean hasData = counts.getOrDefault(FileKind.DATA, 0) > 0;
        boolean hasTests = counts.getOrDefault(FileKind.TEST, 0) > 0 || role == TerritoryRole.TESTS;

        // The TESTS role returns here whatever mix of files the folder holds.
        if (role == TerritoryRole.TESTS) {
            return "Test suite";
        }
        // Only web and docs files are excluded here, so Java with config, data or test files still
        // reads "Java sources".
        if (hasJava && !hasWeb && !hasDocs) {
            return "Java sources";
        }
        if (hasWeb && !hasJava) {
            return "Web (HTML / CSS / JS)";
        }
        if (hasDocs && !hasJava && !hasWeb) {
            return "Markdown & Docs";
        }
        if (hasTests && !hasJava && !hasWeb) {
            return "Test suite";
        }
        if (hasData && !hasJava && !hasWeb) {
            return "Data & Schemas";
        }
        if (hasConfig && !hasJava && !hasWeb && !hasDocs) {
            return "Config & Scripts";
        }

        // This is reached only for mixed content. The tags always appear in the order Java, Web,
        // Docs, Data, Config, Tests, joined by " · ".
        StringBuilder sb = new StringBuilder();
        if (hasJava) {
            appendTag(sb, "Java");
        }
        if (hasWeb) {
            appendTag(sb, "Web");
        }
        if (hasDocs) {
            appendTag(sb, "Docs");
        }
        if (hasData) {
            appendTag(sb, "Data");
        }
        if (hasConfig) {
            appendTag(sb, "Config");
        }
        if (hasTests) {
            appendTag(sb, "Tests");
        }
        // The tags stay empty when every file is IMAGE or OTHER, because neither kind sets a flag.
        // A folder of only images therefore shows its role label.
        return sb.length() > 0 ? sb.toString() : role.getLabel();
    }

    private static void appendTag(StringBuilder sb, String tag) {
        if (sb.length() > 0) {
            sb.append(" · ");
        }
        sb.append(tag);
    }

    /**
     * EnumMap iterates in declaration order, and the strict > keeps the first maximum, so ties go
     * to the kind declared earliest. Example: 2 JAVA and 2 MARKDOWN files give JAVA. Returns null
     * when no file is counted.
     */
    private static FileKind dominantFileKind(List<ProjectNode> children) {
        EnumMap<FileKind, Integer> counts = new EnumMap<>(FileKind.class);
        collectFileCounts(children, counts);
        FileKind best = null;
        int bestCount = 0;
        for (Map.Entry<FileKind, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                best = entry.getKey();
            }
        }
        return best;
    }

    /**
     * This recurses into every subdirectory. Directories themselves are never counted, and a null
     * list adds nothing.
     */
    private static void collectFileCounts(List<ProjectNode> children, EnumMap<FileKind, Integer> counts) {
        if (children == null) {
            return;
        }
        for (ProjectNode child : children) {
            if (child.isDirectory()) {
                collectFileCounts(child.getChildren(), counts);
            } else {
                counts.merge(child.getFileKind(), 1, Integer::sum);
            }
        }
    }

    private static String extensionOf(String lowerName) {
        int dot = lowerName.lastIndexOf('.');
        // A dot at index 0 (a hidden name), no dot at all, or a trailing dot as in "file." all
        // give no extension.
        if (dot <= 0 || dot == lowerName.length() - 1) {
            return "";
        }
        return lowerName.substring(dot + 1);
    }
}
