/*
 * Turns a file on disk into a FileAnatomy. parse rejects image and PDF kinds outright; otherwise
 * parseReadableContent checks existence, a 2 MB size limit and NUL bytes in the first 4 KB,
 * decodes the bytes as UTF-8, splits them into lines, and chooses a route: plain text when the
 * registry turns the language off, a regex-based Markdown outline, or a tree-sitter mapper when
 * AST parsing is ready, falling back to plain text if that mapper returns null. Missing files,
 * oversize files, binary content and IOExceptions become an anatomy carrying a reason instead of
 * an error. Public lineage helpers normalize supertype names and expand a small fixed table of
 * known supertype chains.
 */
package agora.anatomy;

import agora.anatomy.ts.TreeSitterJavaMapper;
import agora.anatomy.ts.TreeSitterMultiLangMapper;
import agora.model.FileKind;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FileAnatomyParser {

    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes; a larger file is reported unreadable before any bytes are
     * read.
     */
    private static final long MAX_FILE_BYTES = 2L * 1024L * 1024L;
    /**
     * Matches one to six hashes, whitespace, then text; the hash count gives the level. "###
     * Setup" gives level 3 and title "Setup".
     */
    private static final Pattern MD_HEADING = Pattern.compile("^(#{1,6})\\s+(.+)$");
    /**
     * Matches [label](target); only the label is used. "[Guide](docs/g.md)" yields "Guide".
     */
    private static final Pattern MD_LINK = Pattern.compile("\\[([^\\]]+)\\]\\(([^)]+)\\)");

    /**
     * Each key maps to ancestors in order; addLineageWithKnownChain adds them after the key at
     * levels 2, 3, and so on. Only names listed here expand.
     */
    private static final Map<String, List<String>> KNOWN_SUPER_CHAINS = Map.ofEntries(
            Map.entry("JPanel", List.of("JComponent", "Container")),
            Map.entry("JComponent", List.of("Container", "Component")),
            Map.entry("JFrame", List.of("Frame", "Window")),
            Map.entry("JDialog", List.of("Dialog", "Window")),
            Map.entry("AbstractAction", List.of("Action")),
            Map.entry("MouseAdapter", List.of("MouseListener", "MouseMotionListener")),
            Map.entry("ComponentAdapter", List.of("ComponentListener")),
            Map.entry("WindowAdapter", List.of("WindowListener")),
            Map.entry("RuntimeException", List.of("Exception", "Throwable")),
            Map.entry("IOException", List.of("Exception", "Throwable")),
            Map.entry("ArrayList", List.of("AbstractList", "List")),
            Map.entry("HashMap", List.of("AbstractMap", "Map"))
    );

    /**
     * Maps a method name to the type recorded as its owner; read through knownOverrideOwner.
     */
    private static final Map<String, String> KNOWN_OVERRIDE_OWNERS = Map.ofEntries(
            Map.entry("paintComponent", "JComponent"),
            Map.entry("paint", "JComponent"),
            Map.entry("getPreferredSize", "JComponent"),
            Map.entry("getToolTipText", "JComponent"),
            Map.entry("componentResized", "ComponentAdapter"),
            Map.entry("mousePressed", "MouseAdapter"),
            Map.entry("mouseReleased", "MouseAdapter"),
            Map.entry("mouseDragged", "MouseAdapter"),
            Map.entry("mouseMoved", "MouseAdapter"),
            Map.entry("mouseEntered", "MouseAdapter"),
            Map.entry("mouseExited", "MouseAdapter"),
            Map.entry("mouseWheelMoved", "MouseAdapter"),
            Map.entry("mouseClicked", "MouseAdapter"),
            Map.entry("actionPerformed", "AbstractAction"),
            Map.entry("windowOpened", "WindowAdapter"),
            Map.entry("windowClosing", "WindowAdapter")
    );

    /** A Markdown heading: zero-based line index, heading depth and title text. */
    private record HeadingInfo(int lineIdx, int level, String title) {
    }

    private FileAnatomyParser() {
    }

    /**
     * Image and PDF kinds return before the file system is touched, with a reason built from the
     * kind's display name.
     */
    public static FileAnatomy parse(Path path, String relativePath, FileKind kind) {
        String name = path.getFileName() != null ? path.getFileName().toString() : path.toString();
        String extension = extensionOf(name);
        String languageName = languageNameFor(extension, kind);
        if (kind == FileKind.IMAGE || kind == FileKind.PDF) {
            return unreadable(path, name, relativePath, kind, languageName, kind.getDisplayName() + " (binary asset)");
        }
        return parseReadableContent(path, name, relativePath, kind, extension, languageName);
    }

    /**
     * Runs the same existence, size and binary checks as parseReadableContent but skips language
     * routing, so the result is always a plain-text anatomy with no members.
     */
    public static FileAnatomy parseAsPlainText(Path path, String relativePath, FileKind kind) {
        String name = path.getFileName() != null ? path.getFileName().toString() : path.toString();
        String languageName = languageNameFor(extensionOf(name), kind);
        try {
            if (!Files.isRegularFile(path)) {
                return unreadable(path, name, relativePath, kind, languageName, "File not found on disk");
            }
            if (Files.size(path) > MAX_FILE_BYTES) {
                return unreadable(path, name, relativePath, kind, languageName, "File exceeds 2 MB inspection limit");
            }
            byte[] bytes = Files.readAllBytes(path);
            if (looksBinary(bytes)) {
                return unreadable(path, name, relativePath, kind, languageName, "Binary file");
            }
            return parsePlainText(path, name, relativePath, kind, languageName, splitLines(new String(bytes, StandardCharsets.UTF_8)));
        } catch (IOException e) {
            return unreadable(path, name, relativePath, kind, languageName, "Could not read file");
        }
    }

    private static FileAnatomy parseReadableContent(Path path, String name, String relativePath, FileKind kind,
                                                    String extension, String languageName) {
        try {
            if (!Files.isRegularFile(path)) {
                return unreadable(path, name, relativePath, kind, languageName, "File not found on disk");
            }
            if (Files.size(path) > MAX_FILE_BYTES) {
                return unreadable(path, name, relativePath, kind, languageName, "File exceeds 2 MB inspection limit");
            }
            byte[] bytes = Files.readAllBytes(path);
            if (looksBinary(bytes)) {
                return unreadable(path, name, relativePath, kind, languageName, "Binary file");
            }
            String content = new String(bytes, StandardCharsets.UTF_8);
            List<String> lines = splitLines(content);
            ParserRegistry registry = ParserRegistry.getInstance();
            ParserLanguage language = ParserLanguage.forExtension(extension);
            // An extension with no known language is treated as ON; since it is neither Markdown
            // nor AST-capable, it still ends as plain text further down.
            ParserMode mode = language != null ? registry.getMode(language) : ParserMode.ON;
            if (mode == ParserMode.OFF) {
                return parsePlainText(path, name, relativePath, kind, languageName, lines);
            }
            // Markdown is checked before the AST branch, so a Markdown file gets the regex outline
            // whenever its mode is not OFF.
            if (language == ParserLanguage.MARKDOWN) {
                return parseMarkdown(path, name, relativePath, kind, languageName, lines);
            }
            // Java has its own mapper and other AST languages share one; a null result from either
            // falls through to plain text.
            if (language != null && language.isAstSupported() && registry.isAstReady(language)) {
                FileAnatomy ast = language == ParserLanguage.JAVA
                        ? TreeSitterJavaMapper.parse(registry.getTreeSitterRuntime(), path, name, relativePath, kind, content, lines)
                        : TreeSitterMultiLangMapper.parse(registry.getTreeSitterRuntime(), language, path, name, relativePath, kind, content, lines);
                if (ast != null) {
                    return ast;
                }
            }
            return parsePlainText(path, name, relativePath, kind, languageName, lines);
        } catch (IOException e) {
            return unreadable(path, name, relativePath, kind, languageName, "Could not read file");
        }
    }

    /**
     * Builds an anatomy with no lines or structure; the non-null reason makes isReadable() false.
     */
    private static FileAnatomy unreadable(Path path, String name, String relativePath, FileKind kind,
                                          String languageName, String reason) {
        return new FileAnatomy(path, name, relativePath, kind, languageName, "Plain Text", name,
                List.of(), List.of(), List.of(), List.of(), List.of(),
                Map.of(), Map.of(), Map.of(), reason);
    }

    /**
     * Keeps the lines but adds no members or lineage, so hasStructuredMembers() is false.
     */
    private static FileAnatomy parsePlainText(Path path, String name, String relativePath, FileKind kind,
                                               String languageName, List<String> lines) {
        return new FileAnatomy(path, name, relativePath, kind, languageName, "Plain Text", name, lines,
                List.of(), List.of(), List.of(), List.of(), Map.of(), Map.of(), Map.of(), null);
    }

    /**
     * Works in two passes. The first walks the lines, turning each opening code fence into a data
     * member, skipping everything inside fences so headings and links in code are ignored,
     * collecting headings and gathering link labels as lineage. The second turns each H1 and H2
     * heading into a behavior member whose section runs to the next heading of the same or higher
     * level, with the deeper headings inside it as child blocks.
     */
    private static FileAnatomy parseMarkdown(Path path, String name, String relativePath, FileKind kind,
                                             String languageName, List<String> lines) {
        String primaryTypeName = stripExtension(name);
        List<LineageNode> basement = new ArrayList<>();
        Set<String> basementIds = new LinkedHashSet<>();
        List<MemberNode> dataMembers = new ArrayList<>();
        List<MemberNode> behaviorMembers = new ArrayList<>();
        List<HeadingInfo> headings = new ArrayList<>();
        boolean inCodeFence = false;
        int fenceIndex = 0;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            // Any line starting with three backticks toggles fence state; only the opening one
            // adds a member, and the closing one is skipped.
            if (trimmed.startsWith("```")) {
                inCodeFence = !inCodeFence;
                if (inCodeFence) {
                    fenceIndex++;
                    // "```java" as the first fence becomes "java #1"; a bare "```" is labelled
                    // "code", giving "code #1".
                    String fenceLabel = trimmed.length() > 3 ? trimmed.substring(3).trim() : "code";
                    dataMembers.add(new MemberNode("data:fence:" + fenceIndex, MemberNode.Wing.DATA,
                            (fenceLabel.isEmpty() ? "snippet" : fenceLabel) + " #" + fenceIndex,
                            trimmed, "block", i + 1, i + 1, 0, false, List.of()));
                }
                continue;
            }
            if (inCodeFence) {
                continue;
            }
            Matcher heading = MD_HEADING.matcher(trimmed);
            if (heading.matches()) {
                int level = heading.group(1).length();
                String title = heading.group(2).trim();
                // The title becomes the primary name only if the first heading in the file is
                // level 1; an H1 found after any other heading does not.
                if (level == 1 && headings.isEmpty()) {
                    primaryTypeName = title;
                }
                headings.add(new HeadingInfo(i, level, title));
            }
            Matcher link = MD_LINK.matcher(trimmed);
            // Stops once eight lineage entries exist; repeated labels are dropped by
            // addLineageIfNew, so they do not use up the limit.
            while (link.find() && basement.size() < 8) {
                String label = link.group(1).trim();
                if (!label.isEmpty()) {
                    addLineageIfNew(label, "ref", 1, basement, basementIds);
                }
            }
        }

        int behaviorIndex = 0;
        for (int h = 0; h < headings.size(); h++) {
            HeadingInfo heading = headings.get(h);
            // H3 and deeper never become members of their own; they only appear as children of an
            // enclosing H1 or H2.
            if (heading.level() > 2) {
                continue;
            }

            // Defaults to the last line index, so the final section runs to the end of the file.
            int sectionEnd = lines.size() - 1;
            List<ScopeBlock> children = new ArrayList<>();
            // Every deeper heading up to the section's end is added, not just direct children, so
            // an H1 also lists its H2s even though those are members in their own right.
            for (int j = h + 1; j < headings.size(); j++) {
                HeadingInfo next = headings.get(j);
                if (next.level() <= heading.level()) {
                    sectionEnd = next.lineIdx() - 1;
                    break;
                }
                int childEnd = lines.size() - 1;
                for (int k = j + 1; k < headings.size(); k++) {
                    if (headings.get(k).level() <= next.level()) {
                        childEnd = headings.get(k).lineIdx() - 1;
                        break;
                    }
                }
                // Converts to one-based lines; the end is always at least the start. The next two
                // arguments are the level difference (at least 1) and twice that difference.
                children.add(new ScopeBlock(next.lineIdx() + 1, Math.max(next.lineIdx() + 1, childEnd + 1),
                        Math.max(1, next.level() - heading.level()),
                        (next.level() - heading.level()) * 2,
                        next.title(), List.of()));
            }

            behaviorIndex++;
            // Ids are numbered beh:1, beh:2 and so on, following the order of the kept headings;
            // the signature is rebuilt as hashes plus title and the kind as "H1" or "H2".
            behaviorMembers.add(new MemberNode("beh:" + behaviorIndex, MemberNode.Wing.BEHAVIOR,
                    heading.title(), "#".repeat(heading.level()) + " " + heading.title(),
                    "H" + heading.level(), heading.lineIdx() + 1,
                    Math.max(heading.lineIdx() + 1, sectionEnd + 1), 0, false, children));
        }

        // Markdown yields no relation maps or file-level blocks; its lineage holds only link
        // labels.
        return new FileAnatomy(path, name, relativePath, kind, languageName, "Markdown", primaryTypeName, lines,
                basement, dataMembers, behaviorMembers, List.of(), Map.of(), Map.of(), Map.of(), null);
    }

    /**
     * Returns null for a null name or a name not in the table.
     */
    public static String knownOverrideOwner(String memberName) {
        return memberName == null ? null : KNOWN_OVERRIDE_OWNERS.get(memberName);
    }

    /**
     * Adds the start name at level 1 with the given relation, then any known chain under "extends"
     * at rising levels. "JPanel" gives JPanel(1), JComponent(2), Container(3). The chain is still
     * walked when the start itself was already present.
     */
    public static void addLineageWithKnownChain(String start, String relation, List<LineageNode> basement, Set<String> basementIds) {
        addLineageIfNew(start, relation, 1, basement, basementIds);
        List<String> chain = start == null ? null : KNOWN_SUPER_CHAINS.get(start);
        if (chain != null) {
            int level = 2;
            for (String name : chain) {
                addLineageIfNew(name, "extends", level++, basement, basementIds);
            }
        }
    }

    /**
     * Callers must pass a list and a set that match, because duplicates are caught only through
     * the set. Names are reduced to their simple form: "List<String>" and "java.util.List" both
     * become "List". Empty names and "Object" are skipped.
     */
    public static void addLineageIfNew(String raw, String relation, int level, List<LineageNode> basement, Set<String> basementIds) {
        if (raw == null) {
            return;
        }
        String name = raw.replaceAll("<[^>]*>", "").trim();
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 0 && lastDot < name.length() - 1) {
            name = name.substring(lastDot + 1);
        }
        if (name.isEmpty() || name.equals("Object")) {
            return;
        }
        if (!basementIds.add(name)) {
            return;
        }
        // The id uses the list size before adding, so the third entry, "Container", gets
        // "lin:2:Container".
        basement.add(new LineageNode("lin:" + basement.size() + ":" + name, name, relation, level));
    }

    private static List<String> splitLines(String content) {
        // \R matches \n, \r\n or \r, and limit -1 keeps trailing empty strings: "a\nb\n" gives
        // three lines ["a", "b", ""], and empty content gives one empty line.
        String[] raw = content.split("\\R", -1);
        List<String> lines = new ArrayList<>(raw.length);
        for (String line : raw) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * Counts a file as binary when any of its first 4096 bytes is zero; later bytes are not
     * examined.
     */
    private static boolean looksBinary(byte[] bytes) {
        int limit = Math.min(bytes.length, 4096);
        for (int i = 0; i < limit; i++) {
            if (bytes[i] == 0) {
                return true;
            }
        }
        return false;
    }

    private static String extensionOf(String name) {
        int dot = name.lastIndexOf('.');
        // A dot at index 0 (".gitignore") or at the end ("notes.") yields no extension; otherwise
        // it is lower-cased, so "Main.JAVA" gives "java".
        if (dot <= 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        // Keeps a leading-dot name whole: ".env" stays ".env", while "notes.md" becomes "notes".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Tries the parser registry's language first, then a few fixed extensions, then the kind's
     * display name, and finally "Text" when the kind is null.
     */
    private static String languageNameFor(String extension, FileKind kind) {
        ParserLanguage parserLanguage = ParserLanguage.forExtension(extension);
        if (parserLanguage != null) {
            return parserLanguage.getDisplayName();
        }
        return switch (extension) {
            case "html", "htm" -> "HTML";
            case "css", "scss" -> "CSS";
            case "sql" -> "SQL";
            case "cs" -> "C#";
            default -> kind != null ? kind.getDisplayName() : "Text";
        };
    }

}
