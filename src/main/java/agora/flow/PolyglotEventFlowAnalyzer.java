/*
 * Runs the Java and JavaScript analyzers on the same snapshot and chooses what to return from
 * whether each side scanned at least one file with an AST available. A single usable side is
 * returned with its own entries and trace function. When both sides are usable, their entries are
 * merged and sorted, and each trace is sent back to the analyzer that owns the entry. Otherwise
 * the index has no entries, and its trace function returns empty FlowTrace objects; clearCache
 * forwards to both analyzers.
 */
package agora.flow;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserRegistry;
import agora.model.ProjectSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Combines the Java and JavaScript event flow analysis results.
 */
public final class PolyglotEventFlowAnalyzer {
    private final JavaEventFlowAnalyzer javaAnalyzer = new JavaEventFlowAnalyzer();
    private final JsEventFlowAnalyzer jsAnalyzer = new JsEventFlowAnalyzer();

    public void clearCache() {
        javaAnalyzer.clearCache();
        jsAnalyzer.clearCache();
    }

    public EventFlowIndex analyze(ProjectSnapshot snapshot) {
        // A null snapshot or root returns EMPTY without running either analyzer.
        if (snapshot == null || snapshot.getRoot() == null) {
            return EventFlowIndex.EMPTY;
        }

        EventFlowIndex javaIndex = javaAnalyzer.analyze(snapshot);
        EventFlowIndex jsIndex = jsAnalyzer.analyze(snapshot);

        // A side whose AST is available but which scanned zero files counts as unusable here.
        boolean javaOk = javaIndex.getScannedFiles() > 0 && javaIndex.isAstAvailable();
        boolean jsOk = jsIndex.getScannedFiles() > 0 && jsIndex.isAstAvailable();

        if (javaOk && !jsOk) {
            return new EventFlowIndex(true, "JAVA AST", javaIndex.getStatusMessage(),
                    javaIndex.getScannedFiles(), javaIndex.getEntries(), javaIndex::trace);
        }
        if (jsOk && !javaOk) {
            // The label follows the status prefix: "TS " gives "TS AST", "JS/TS" gives "JS/TS
            // AST", and anything else gives "JS AST".
            String name = jsIndex.getStatusMessage().startsWith("TS ") ? "TS AST"
                    : jsIndex.getStatusMessage().startsWith("JS/TS") ? "JS/TS AST" : "JS AST";
            return new EventFlowIndex(true, name, jsIndex.getStatusMessage(),
                    jsIndex.getScannedFiles(), jsIndex.getEntries(), jsIndex::trace);
        }
        if (javaOk && jsOk) {
            List<EventEntry> merged = new ArrayList<>(javaIndex.getEntries().size() + jsIndex.getEntries().size());
            merged.addAll(javaIndex.getEntries());
            merged.addAll(jsIndex.getEntries());
            // Entries are ordered by category ordinal, then originator and event type ignoring
            // case, then line number.
            merged.sort(Comparator.comparingInt((EventEntry e) -> e.getCategory().ordinal())
                    .thenComparing(EventEntry::getOriginator, String.CASE_INSENSITIVE_ORDER)
                    .thenComparing(EventEntry::getEventType, String.CASE_INSENSITIVE_ORDER)
                    .thenComparingInt(EventEntry::getLineNumber));
            // Entries whose category is not a primary event are reported as roots; e.g. 10 merged
            // entries with 7 primary give "7 events (+3 roots)".
            int primaryEvents = 0;
            for (EventEntry e : merged) {
                if (e.getCategory().isPrimaryEvent()) {
                    primaryEvents++;
                }
            }
            int files = javaIndex.getScannedFiles() + jsIndex.getScannedFiles();
            String status = String.format(Locale.US,
                    "Java (%df) + JS (%df) · %d events (+%d roots)",
                    javaIndex.getScannedFiles(), jsIndex.getScannedFiles(), primaryEvents,
                    merged.size() - primaryEvents);
            return new EventFlowIndex(true, "JAVA + JS AST", status, files, merged,
                    (entry, maxDepth, includeUtils) -> {
                        if (entry == null) {
                            return null;
                        }
                        // Any entry whose id the Java index does not hold is traced by the JS
                        // index, including ids that neither index holds.
                        if (javaIndex.findEntryById(entry.getId()) != null) {
                            return javaIndex.trace(entry, maxDepth, includeUtils);
                        }
                        return jsIndex.trace(entry, maxDepth, includeUtils);
                    });
        }
        if (!javaIndex.isAstAvailable() && !jsIndex.isAstAvailable()) {
            // An installed Java grammar that is switched Off says so instead of asking for an install.
            return new EventFlowIndex(false, "AST", ParserRegistry.getInstance().isAstReady(ParserLanguage.JAVA)
                    ? javaIndex.getStatusMessage() : "Install Java or JavaScript AST parser in Parsers to scan event flows",
                    0, List.of(), (entry, maxDepth, includeUtils) -> new FlowTrace(entry, maxDepth, includeUtils, List.of(), List.of()));
        }
        // Reached when at least one side has an AST but no side is usable; the message names the
        // side that lacks an AST, and only when both have one does it report that no source files
        // were found.
        String status = !javaIndex.isAstAvailable()
                ? javaIndex.getStatusMessage()
                : (!jsIndex.isAstAvailable() ? jsIndex.getStatusMessage() : "No Java or JavaScript source files found in this project");
        // Always true on this path, because the case where both sides lack an AST has already
        // returned.
        return new EventFlowIndex(javaIndex.isAstAvailable() || jsIndex.isAstAvailable(),
                "JAVA / JS AST", status, 0, List.of(),
                (entry, maxDepth, includeUtils) -> new FlowTrace(entry, maxDepth, includeUtils, List.of(), List.of()));
    }
}
