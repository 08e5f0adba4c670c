/*
 * Holds the parsed picture of one file: its text lines, lineage entries, data and behavior
 * members, file-level blocks, and three behavior-keyed relation maps (to data, to called
 * behaviors, to lineage). The constructor fills defaults for null arguments, copies every list
 * into an unmodifiable list, indexes members and lineage by id, and derives a reverse map for each
 * relation so lookups work in both directions. A file that could not be read carries a non-null
 * reason and no lines. After construction nothing changes, and relation lookups return an empty
 * set for ids with no entry.
 */
package agora.anatomy;

import agora.model.FileKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FileAnatomy {

    private final Path path;
    private final String name;
    private final String relativePath;
    private final FileKind fileKind;
    private final String languageName;
    private final String parserEngine;
    private final String primaryTypeName;
    private final List<String> lines;
    private final List<LineageNode> basement;
    private final List<MemberNode> dataMembers;
    private final List<MemberNode> behaviorMembers;
    private final List<ScopeBlock> fileBlocks;
    private final String unreadableReason;

    /**
     * Data and behavior members share one id index; behaviors are inserted second, so a behavior
     * whose id equals a data member's id replaces it here.
     */
    private final Map<String, MemberNode> membersById;
    private final Map<String, LineageNode> lineageById;

    /**
     * Forward maps are keyed by behavior id and given by the caller; the matching reverse maps are
     * computed in the constructor and never passed in.
     */
    private final Map<String, Set<String>> behaviorToData;
    private final Map<String, Set<String>> dataToBehavior;
    private final Map<String, Set<String>> behaviorToCalled;
    private final Map<String, Set<String>> behaviorToCallers;
    private final Map<String, Set<String>> behaviorToLineage;
    private final Map<String, Set<String>> lineageToBehavior;

    public FileAnatomy(Path path, String name, String relativePath, FileKind fileKind, String languageName,
                       String primaryTypeName, List<String> lines, List<LineageNode> basement,
                       List<MemberNode> dataMembers, List<MemberNode> behaviorMembers, List<ScopeBlock> fileBlocks,
                       Map<String, Set<String>> behaviorToData,
                       Map<String, Set<String>> behaviorToCalled,
                       Map<String, Set<String>> behaviorToLineage,
                       String unreadableReason) {
        // Defaults the engine to "Built-in Fast", which does not contain "AST", so anatomies built
        // this way report isAstParsed() as false.
        this(path, name, relativePath, fileKind, languageName, "Built-in Fast", primaryTypeName,
                lines, basement, dataMembers, behaviorMembers, fileBlocks,
                behaviorToData, behaviorToCalled, behaviorToLineage, unreadableReason);
    }

    public FileAnatomy(Path path, String name, String relativePath, FileKind fileKind, String languageName,
                       String parserEngine,
                       String primaryTypeName, List<String> lines, List<LineageNode> basement,
                       List<MemberNode> dataMembers, List<MemberNode> behaviorMembers, List<ScopeBlock> fileBlocks,
                       Map<String, Set<String>> behaviorToData,
                       Map<String, Set<String>> behaviorToCalled,
                       Map<String, Set<String>> behaviorToLineage,
                       String unreadableReason) {
        this.path = path;
        this.name = name;
        // A null relative path falls back to the bare file name, so the synthetic file-member id
        // built from it always has a value.
        this.relativePath = relativePath != null ? relativePath : name;
        this.fileKind = fileKind != null ? fileKind : FileKind.OTHER;
        this.languageName = languageName != null ? languageName : "Text";
        // An empty engine string is treated like null and gets the same default.
        this.parserEngine = parserEngine != null && !parserEngine.isEmpty() ? parserEngine : "Built-in Fast";
        this.primaryTypeName = primaryTypeName != null && !primaryTypeName.isEmpty() ? primaryTypeName : name;
        // The list is copied before wrapping, so later edits to the caller's list do not show
        // through here.
        this.lines = lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
        this.basement = basement == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(basement));
        this.dataMembers = dataMembers == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(dataMembers));
        this.behaviorMembers = behaviorMembers == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(behaviorMembers));
        this.fileBlocks = fileBlocks == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(fileBlocks));
        // Kept exactly as given: null means readable, and isReadable depends on that alone.
        this.unreadableReason = unreadableReason;

        Map<String, MemberNode> memberIndex = new HashMap<>();
        for (MemberNode member : this.dataMembers) {
            memberIndex.put(member.getId(), member);
        }
        for (MemberNode member : this.behaviorMembers) {
            memberIndex.put(member.getId(), member);
        }
        this.membersById = Collections.unmodifiableMap(memberIndex);

        Map<String, LineageNode> lineageIndex = new HashMap<>();
        for (LineageNode node : this.basement) {
            lineageIndex.put(node.getId(), node);
        }
        this.lineageById = Collections.unmodifiableMap(lineageIndex);

        // Each reverse map is built from the already frozen forward map, so entries with null or
        // empty sets are dropped before inversion. Example: behaviorToData {m1:{f1,f2}, m2:{f1}}
        // yields dataToBehavior {f1:{m1,m2}, f2:{m1}}.
        this.behaviorToData = freezeMap(behaviorToData);
        this.dataToBehavior = invertMap(this.behaviorToData);
        this.behaviorToCalled = freezeMap(behaviorToCalled);
        this.behaviorToCallers = invertMap(this.behaviorToCalled);
        this.behaviorToLineage = freezeMap(behaviorToLineage);
        this.lineageToBehavior = invertMap(this.behaviorToLineage);
    }

    /**
     * Returns an unmodifiable map in which each set is a fresh unmodifiable copy; null or empty
     * input gives an empty map, and keys whose set is null or empty are left out.
     */
    private static Map<String, Set<String>> freezeMap(Map<String, Set<String>> source) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        Map<String, Set<String>> copy = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                copy.put(entry.getKey(), Collections.unmodifiableSet(new HashSet<>(entry.getValue())));
            }
        }
        return Collections.unmodifiableMap(copy);
    }

    /**
     * Expects a non-null map whose sets are non-null; the constructor only passes freezeMap
     * results, which meet both. Each target id collects every key that pointed to it.
     */
    private static Map<String, Set<String>> invertMap(Map<String, Set<String>> forward) {
        if (forward.isEmpty()) {
            return Map.of();
        }
        Map<String, Set<String>> reverse = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : forward.entrySet()) {
            for (String target : entry.getValue()) {
                reverse.computeIfAbsent(target, key -> new HashSet<>()).add(entry.getKey());
            }
        }
        // Freezing the reverse map wraps its sets so callers cannot change them.
        return freezeMap(reverse);
    }

    public Path getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public FileKind getFileKind() {
        return fileKind;
    }

    public String getLanguageName() {
        return languageName;
    }

    public String getParserEngine() {
        return parserEngine;
    }

    /**
     * A substring test on the engine label: "Plain Text", "Markdown" and the "Built-in Fast"
     * default all give false.
     */
    public boolean isAstParsed() {
        return parserEngine.contains("AST");
    }

    public String getPrimaryTypeName() {
        return primaryTypeName;
    }

    public List<String> getLines() {
        return lines;
    }

    public int getTotalLineCount() {
        return lines.size();
    }

    /**
     * Takes a one-based line number; anything outside 1..size returns an empty string instead of
     * throwing. With three lines, getLine(0) and getLine(4) both give "".
     */
    public String getLine(int oneBasedLine) {
        if (oneBasedLine < 1 || oneBasedLine > lines.size()) {
            return "";
        }
        return lines.get(oneBasedLine - 1);
    }

    public List<LineageNode> getBasement() {
        return basement;
    }

    public List<MemberNode> getDataMembers() {
        return dataMembers;
    }

    public List<MemberNode> getBehaviorMembers() {
        return behaviorMembers;
    }

    public List<ScopeBlock> getFileBlocks() {
        return fileBlocks;
    }

    public boolean isReadable() {
        return unreadableReason == null;
    }

    public String getUnreadableReason() {
        return unreadableReason;
    }

    /**
     * File-level blocks do not count; only data members, behavior members or lineage entries make
     * this true.
     */
    public boolean hasStructuredMembers() {
        return !dataMembers.isEmpty() || !behaviorMembers.isEmpty() || !basement.isEmpty();
    }

    /**
     * A null id returns null without touching the index, as does an id that is not present.
     */
    public MemberNode findMemberById(String memberId) {
        return memberId == null ? null : membersById.get(memberId);
    }

    public LineageNode findLineageById(String lineageId) {
        return lineageId == null ? null : lineageById.get(lineageId);
    }

    /**
     * Unknown behavior ids give an immutable empty set, so callers can iterate without a null
     * check.
     */
    public Set<String> getRelatedDataIds(String behaviorId) {
        return behaviorToData.getOrDefault(behaviorId, Set.of());
    }

    public Set<String> getReferencingBehaviorIds(String dataId) {
        return dataToBehavior.getOrDefault(dataId, Set.of());
    }

    public Set<String> getCalledBehaviorIds(String behaviorId) {
        return behaviorToCalled.getOrDefault(behaviorId, Set.of());
    }

    public Set<String> getCallerBehaviorIds(String behaviorId) {
        return behaviorToCallers.getOrDefault(behaviorId, Set.of());
    }

    public Set<String> getOverriddenLineageIds(String behaviorId) {
        return behaviorToLineage.getOrDefault(behaviorId, Set.of());
    }

    public Set<String> getOverridingBehaviorIds(String lineageId) {
        return lineageToBehavior.getOrDefault(lineageId, Set.of());
    }

    /**
     * Builds a synthetic behavior member covering the whole file, with id "file:" plus the
     * relative path and the file-level blocks as its children. The end line is at least 1, so an
     * empty file still spans 1..1; a 120-line file spans 1..120, labelled e.g. "Main.java (Java)".
     */
    public MemberNode asFullFileMember() {
        return new MemberNode(
                "file:" + relativePath,
                MemberNode.Wing.BEHAVIOR,
                name,
                name + " (" + languageName + ")",
                "file",
                1,
                Math.max(1, lines.size()),
                0,
                false,
                fileBlocks
        );
    }
}
