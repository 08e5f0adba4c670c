/*
 * Holds the events detected in one project with an id lookup, per-category counts and scan status,
 * and delegates trace expansion to a pluggable TraceResolver. The constructors copy the entry
 * list, build the id map once and replace a missing badge or resolver with defaults. When no
 * resolver is supplied, trace still answers, but with empty trace lists.
 */
package agora.flow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable index of every event entry detected in a project, plus the
 * trace resolver used to expand a selected entry into a flow chain.
 */
public final class EventFlowIndex {
    public static final int DEFAULT_MAX_DEPTH = 3;

    /**
     * Shared placeholder with no AST, zero files and no entries; built through the shorter
     * constructor, so its badge is "JAVA / JS AST".
     */
    public static final EventFlowIndex EMPTY = new EventFlowIndex(
        false,
        "No Java project scanned yet",
        0,
        List.of(),
        (entry, depth, expand) -> new FlowTrace(entry, depth, expand, List.of(), List.of())
    );

    private final boolean astAvailable;
    private final String badgeLabel;
    private final String statusMessage;
    private final int scannedFiles;
    private final List<EventEntry> entries;
    private final Map<String, EventEntry> entriesById;
    private final TraceResolver traceResolver;

    public EventFlowIndex(boolean astAvailable,
                          String statusMessage,
                          int scannedFiles,
                          List<EventEntry> entries,
                          TraceResolver traceResolver) {
        // Supplies the default badge text; callers wanting another badge use the six-argument
        // constructor.
        this(astAvailable, "JAVA / JS AST", statusMessage, scannedFiles, entries, traceResolver);
    }

    public EventFlowIndex(boolean astAvailable,
                          String badgeLabel,
                          String statusMessage,
                          int scannedFiles,
                          List<EventEntry> entries,
                          TraceResolver traceResolver) {
        this.astAvailable = astAvailable;
        // A null or empty badge becomes "AST".
        this.badgeLabel = badgeLabel == null || badgeLabel.isEmpty() ? "AST" : badgeLabel;
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        this.scannedFiles = Math.max(0, scannedFiles);
        // The list is copied into a new ArrayList before wrapping, so later changes to the
        // caller's list do not reach this index.
        this.entries = entries == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(entries));

        Map<String, EventEntry> byId = new HashMap<>();
        // With duplicate ids the later entry wins in the map, while both stay in the entries list.
        for (EventEntry entry : this.entries) {
            byId.put(entry.getId(), entry);
        }
        this.entriesById = Collections.unmodifiableMap(byId);

        // A null resolver is replaced by one returning a FlowTrace with empty lists, so trace
        // never has to check for it.
        this.traceResolver = traceResolver == null
            ? (entry, depth, expand) -> new FlowTrace(entry, depth, expand, List.of(), List.of())
            : traceResolver;
    }

    public boolean isAstAvailable() {
        return astAvailable;
    }

    /** Badge label; "AST" when none was given. */
    public String getBadgeLabel() {
        return badgeLabel;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the same count as getScannedFiles.
     */
    public int getScannedJavaFiles() {
        return scannedFiles;
    }

    public int getScannedFiles() {
        return scannedFiles;
    }

    public List<EventEntry> getEntries() {
        return entries;
    }

    public EventEntry findEntryById(String id) {
        return id == null ? null : entriesById.get(id);
    }

    /**
     * Counts every entry except UNCALLED_ROOT ones.
     */
    public int countPrimaryEntries() {
        int count = 0;
        for (EventEntry entry : entries) {
            if (entry.getCategory().isPrimaryEvent()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Passing null returns 0, since EventEntry never stores a null category.
     */
    public int countByCategory(EventCategory category) {
        int count = 0;
        for (EventEntry entry : entries) {
            if (entry.getCategory() == category) {
                count++;
            }
        }
        return count;
    }

    /**
     * Expand {@code entry} into a trace chain with the given depth.
     * Delegates to the configured resolver.
     */
    public FlowTrace trace(EventEntry entry, int maxDepth, boolean openLoop) {
        // A null entry returns null without calling the resolver; maxDepth and openLoop are passed
        // through unchecked.
        if (entry == null) {
            return null;
        }
        return traceResolver.resolve(entry, maxDepth, openLoop);
    }

    /** Resolves an event entry + depth into a trace chain. */
    @FunctionalInterface
    public interface TraceResolver {
        FlowTrace resolve(EventEntry entry, int maxDepth, boolean openLoop);
    }
}
