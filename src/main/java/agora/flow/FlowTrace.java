/*
 * Holds the result of tracing one event entry: a list of steps, each at a hop distance from the
 * entry, plus the call edges between them, and answers per-file questions for a view that caps how
 * many hops it shows. The constructor copies both lists and precomputes the largest hop and the
 * set of step files in first-seen order. Every query clamps the requested cap through
 * effectiveHopLimit and then scans the steps (and, for highlighted lines, also the edges),
 * comparing paths after turning backslashes into forward slashes. All fields are set only in the
 * constructor, so the queries can be called in any order.
 */
package agora.flow;

import agora.anatomy.MemberNode;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FlowTrace {
    private final EventEntry entry;
    private final int maxDepth;
    private final boolean includeUtilities;
    private final List<FlowStep> steps;
    private final List<FlowEdge> edges;
    private final int maxObservedHop;
    private final int distinctFileCount;
    private final Set<String> allFiles;

    /**
     * Several queries treat TRIGGER and DIRECT as concrete links that win over POLYMORPHIC and
     * CALLBACK when more than one step competes for the same file, member or method.
     */
    public enum EdgeKind { TRIGGER, DIRECT, POLYMORPHIC, CALLBACK }

    /**
     * highlightedLinesForFile uses callSiteLine only when it is positive, so zero or a negative
     * value means no known line.
     */
    public record HandoffLink(String label, String targetEventId, int callSiteLine) {}

    public record FlowStep(
            int index,
            int hop,
            String fileRelativePath,
            Path filePath,
            String className,
            String methodName,
            int lineNumber,
            EdgeKind viaKind,
            String calledFromClass,
            String calledFromMethod,
            int callSiteLine,
            List<String> milestones,
            List<HandoffLink> handoffs
    ) {
        /**
         * Backslashes become forward slashes so that the path comparisons in the queries match
         * Windows-style input; null lists become empty, and non-null lists are copied immutably
         * with List.copyOf, which rejects null elements.
         */
        public FlowStep {
            fileRelativePath = fileRelativePath == null ? "" : fileRelativePath.replace('\\', '/');
            milestones = milestones == null ? List.of() : List.copyOf(milestones);
            handoffs = handoffs == null ? List.of() : List.copyOf(handoffs);
        }

        public String displayMethod() {
            if (methodName == null || methodName.isEmpty()) return "";
            // Names that already carry a parameter list or a brace, or that start with "lambda",
            // are shown unchanged; e.g. "run" becomes "run()" while "lambda$0" stays as it is.
            if (methodName.endsWith(")") || methodName.contains("{") || methodName.startsWith("lambda")) {
                return methodName;
            }
            return methodName + "()";
        }

        public String shortTitle() {
            return className + "." + displayMethod();
        }
    }

    public record FlowEdge(
            String fromFileRelativePath,
            String toFileRelativePath,
            String fromClass,
            String fromMethod,
            String toClass,
            String toMethod,
            int fromHop,
            int toHop,
            int callSiteLine,
            EdgeKind kind
    ) {
        /**
         * Same slash and null normalization as FlowStep, so edge paths compare equal to step paths
         * in highlightedLinesForFile.
         */
        public FlowEdge {
            fromFileRelativePath = fromFileRelativePath == null ? "" : fromFileRelativePath.replace('\\', '/');
            toFileRelativePath = toFileRelativePath == null ? "" : toFileRelativePath.replace('\\', '/');
        }
    }

    public FlowTrace(EventEntry entry, int maxDepth, boolean includeUtilities,
                     List<FlowStep> steps, List<FlowEdge> edges) {
        this.entry = entry;
        this.maxDepth = maxDepth;
        this.includeUtilities = includeUtilities;
        // Copying into a new ArrayList means later changes to the caller's list do not reach this
        // trace.
        this.steps = steps == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(steps));
        this.edges = edges == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(edges));
        // Starting at 0 means an empty trace, or one whose hops are all negative, reports a
        // largest hop of 0.
        int maxHop = 0;
        Set<String> files = new LinkedHashSet<>();
        for (FlowStep step : this.steps) {
            if (step.hop() > maxHop) {
                maxHop = step.hop();
            }
            // Steps with an empty path (null paths were already turned into "") are not counted as
            // files.
            if (!step.fileRelativePath().isEmpty()) {
                files.add(step.fileRelativePath());
            }
        }
        this.maxObservedHop = maxHop;
        this.allFiles = Collections.unmodifiableSet(files);
        this.distinctFileCount = files.size();
    }

    public EventEntry getEntry() {
        return entry;
    }

    public int getMaxDepth() {
        return maxDepth;
    }

    public boolean isIncludeUtilities() {
        return includeUtilities;
    }

    public List<FlowStep> getSteps() {
        return steps;
    }

    public List<FlowEdge> getEdges() {
        return edges;
    }

    public int getMaxObservedHop() {
        return maxObservedHop;
    }

    public int getDistinctFileCount() {
        return distinctFileCount;
    }

    public Set<String> getAllFiles() {
        return allFiles;
    }

    /**
     * A negative request means no cap; with maxObservedHop 3, a request of -1 gives 3, 5 gives 3
     * and 2 gives 2.
     */
    public int effectiveHopLimit(int requestedLimit) {
        if (requestedLimit < 0) {
            return maxObservedHop;
        }
        return Math.min(maxObservedHop, requestedLimit);
    }

    public Set<String> getVisibleFiles(int requestedLimit) {
        int limit = effectiveHopLimit(requestedLimit);
        // When the clamped limit reaches the deepest hop, the precomputed set is returned without
        // a rescan; otherwise a new set keeps the steps' first-seen order.
        if (limit >= maxObservedHop) {
            return allFiles;
        }
        Set<String> visible = new LinkedHashSet<>();
        for (FlowStep step : steps) {
            if (step.hop() <= limit && !step.fileRelativePath().isEmpty()) {
                visible.add(step.fileRelativePath());
            }
        }
        return visible;
    }

    /**
     * Returns -1 for a null or empty path, or when no step of that file lies within the limit.
     */
    public int minHopForFile(String relativePath, int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty()) {
            return -1;
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        int min = Integer.MAX_VALUE;
        for (FlowStep step : steps) {
            if (step.hop() <= limit && normalized.equals(step.fileRelativePath()) && step.hop() < min) {
                min = step.hop();
            }
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    /**
     * True only when at least one step of the file is within the limit and none of them arrived
     * via TRIGGER or DIRECT; e.g. steps reached only by POLYMORPHIC and CALLBACK give true, and a
     * single DIRECT step returns false at once.
     */
    public boolean isPolymorphicOnlyFile(String relativePath, int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty()) {
            return false;
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        boolean seen = false;
        for (FlowStep step : steps) {
            if (step.hop() > limit || !normalized.equals(step.fileRelativePath())) {
                continue;
            }
            seen = true;
            if (step.viaKind() == EdgeKind.TRIGGER || step.viaKind() == EdgeKind.DIRECT) {
                return false;
            }
        }
        return seen;
    }

    /** Minimum hop for any file under a folder path (relative, forward slashes). */
    public int minHopForFolder(String folderPath, int requestedLimit) {
        if (folderPath == null) {
            return -1;
        }
        String normalizedFolder = folderPath.replace('\\', '/');
        // Appending a slash keeps "src/a" from matching "src/ab/X.java"; an empty folder stands
        // for the root and matches every step, even steps whose path is empty.
        if (!normalizedFolder.isEmpty() && !normalizedFolder.endsWith("/")) {
            normalizedFolder = normalizedFolder + "/";
        }
        int limit = effectiveHopLimit(requestedLimit);
        int min = Integer.MAX_VALUE;
        for (FlowStep step : steps) {
            if (step.hop() > limit) {
                continue;
            }
            String filePath = step.fileRelativePath();
            if (!normalizedFolder.isEmpty() && !filePath.startsWith(normalizedFolder)) {
                continue;
            }
            if (step.hop() < min) {
                min = step.hop();
            }
        }
        return min == Integer.MAX_VALUE ? -1 : min;
    }

    public record MemberFlowMatch(int minHop, EdgeKind viaKind, String nestedLabel) {}

    /**
     * Maps each member id to the step that best explains it: the lowest hop, and on equal hops a
     * TRIGGER or DIRECT step. Returns an empty map for a null or empty path or member list.
     */
    public Map<String, MemberFlowMatch> matchMembersForFile(String relativePath, List<MemberNode> members,
                                                            int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty() || members == null || members.isEmpty()) {
            return Map.of();
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        Map<String, MemberFlowMatch> matches = new HashMap<>();
        for (FlowStep step : steps) {
            if (step.hop() > limit || !normalized.equals(step.fileRelativePath())) {
                continue;
            }
            String calledName = normalizeMemberMatchName(step.methodName());
            MemberNode bestMatch = null;
            boolean nested = false;
            // The step line is first matched against member line ranges, and the first containing
            // member in list order wins; nested is set when the step's short name differs from
            // that member's name, e.g. a lambda inside a method.
            if (step.lineNumber() > 0) {
                for (MemberNode member : members) {
                    if (step.lineNumber() >= member.getStartLine()
                            && step.lineNumber() <= member.getEndLine()) {
                        bestMatch = member;
                        nested = !calledName.isEmpty() && !calledName.equals(member.getName());
                        break;
                    }
                }
            }
            // Falls back to an exact name match when the step has no positive line or no member
            // range contains it.
            if (bestMatch == null && !calledName.isEmpty()) {
                for (MemberNode member : members) {
                    if (member.getName().equals(calledName)) {
                        bestMatch = member;
                        break;
                    }
                }
            }
            if (bestMatch == null) {
                continue;
            }
            String nestedLabel = nested ? shortNestedLabel(step.methodName()) : "";
            MemberFlowMatch existing = matches.get(bestMatch.getId());
            // On equal hops any TRIGGER or DIRECT step replaces the stored match, so a later
            // direct step overrides an earlier polymorphic one, and also an earlier direct one.
            if (existing == null
                    || step.hop() < existing.minHop()
                    || (step.hop() == existing.minHop()
                    && (step.viaKind() == EdgeKind.TRIGGER || step.viaKind() == EdgeKind.DIRECT))) {
                matches.put(bestMatch.getId(), new MemberFlowMatch(step.hop(), step.viaKind(), nestedLabel));
            }
        }
        return matches;
    }

    private static String shortNestedLabel(String fullName) {
        if (fullName == null || fullName.isEmpty()) {
            return "";
        }
        String label = fullName.trim();
        int arrow = label.indexOf('\u2192');
        if (arrow >= 0 && arrow + 1 < label.length()) {
            label = label.substring(arrow + 1).trim();
        }
        int dot = label.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < label.length()) {
            label = label.substring(dot + 1).trim();
        }
        if (label.endsWith("()")) {
            label = label.substring(0, label.length() - 2);
        }
        // Longer labels keep 15 characters plus an ellipsis, which stays inside the 16-character
        // cap.
        if (label.length() > 16) {
            label = label.substring(0, 15) + "\u2026";
        }
        return label;
    }

    /**
     * Keys are short names from normalizeMemberMatchName, so overloads and same-named methods of
     * nested classes share one entry; merge with Math::min keeps the smallest hop.
     */
    public Map<String, Integer> methodMinHopsForFile(String relativePath, int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty()) {
            return Map.of();
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        Map<String, Integer> hops = new HashMap<>();
        for (FlowStep step : steps) {
            if (step.hop() > limit || !normalized.equals(step.fileRelativePath())) {
                continue;
            }
            String methodName = normalizeMemberMatchName(step.methodName());
            if (methodName.isEmpty()) {
                continue;
            }
            hops.merge(methodName, step.hop(), Math::min);
        }
        return hops;
    }

    public Map<String, EdgeKind> methodEdgeKindsForFile(String relativePath, int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty()) {
            return Map.of();
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        Map<String, EdgeKind> kinds = new HashMap<>();
        for (FlowStep step : steps) {
            if (step.hop() > limit || !normalized.equals(step.fileRelativePath())) {
                continue;
            }
            String methodName = normalizeMemberMatchName(step.methodName());
            if (methodName.isEmpty()) {
                continue;
            }
            // Unlike matchMembersForFile, hops are not compared here: the first kind seen is kept
            // unless a later TRIGGER or DIRECT step overwrites it, so the last such step wins.
            EdgeKind existing = kinds.get(methodName);
            if (existing == null
                    || step.viaKind() == EdgeKind.TRIGGER
                    || step.viaKind() == EdgeKind.DIRECT) {
                kinds.put(methodName, step.viaKind());
            }
        }
        return kinds;
    }

    /** Line numbers in a file that may contain flow call sites (the hop-0 step line is always included). */
    public Set<Integer> highlightedLinesForFile(String relativePath, int requestedLimit) {
        if (relativePath == null || relativePath.isEmpty()) {
            return Set.of();
        }
        String normalized = relativePath.replace('\\', '/');
        int limit = effectiveHopLimit(requestedLimit);
        Set<Integer> lines = new HashSet<>();
        for (FlowStep step : steps) {
            if (step.hop() > limit || !normalized.equals(step.fileRelativePath())) {
                continue;
            }
            // Only hop-0 steps add their own line; other steps add only the call-site lines of
            // their handoffs.
            if (step.hop() == 0 && step.lineNumber() > 0) {
                lines.add(step.lineNumber());
            }
            for (HandoffLink handoff : step.handoffs()) {
                if (handoff.callSiteLine() > 0) {
                    lines.add(handoff.callSiteLine());
                }
            }
        }
        // An edge adds its call-site line to the file it leaves from, provided that its target hop
        // is within the limit.
        for (FlowEdge edge : edges) {
            if (edge.toHop() <= limit
                    && normalized.equals(edge.fromFileRelativePath())
                    && edge.callSiteLine() > 0) {
                lines.add(edge.callSiteLine());
            }
        }
        return lines;
    }

    /**
     * Strips a parameter list and any qualifier; e.g. " pkg.Foo.bar(int) " becomes "pkg.Foo.bar"
     * and then "bar". A "(" at index 0 is not cut, and a trailing dot is kept.
     */
    private static String normalizeMemberMatchName(String methodName) {
        if (methodName == null || methodName.isEmpty()) {
            return "";
        }
        String name = methodName.trim();
        int paren = name.indexOf('(');
        if (paren > 0) {
            name = name.substring(0, paren);
        }
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot + 1 < name.length()) {
            name = name.substring(dot + 1);
        }
        return name.trim();
    }
}
