/*
 * Indexes JavaScript and TypeScript entry points and traces the calls reachable from each. Entry
 * points include listeners, on* handlers, observers, timers, routes, emitter handlers, lifecycle
 * methods, and module or IIFE startup. analyze gathers eligible files, parses them through the
 * Tree-sitter runtime with a per-path cache, and turns each tree into callables, call sites,
 * imports and raw events. buildProjectGraph resolves call sites into edges across files and adds
 * uncalled roots; buildEventCatalog then assigns ids and preview figures. The index keeps
 * JsProjectGraph.trace, a breadth-first walk from an event's root. Only the parse cache persists
 * between runs, and later graph builds reuse and mutate its callables.
 */
package agora.flow;

import agora.anatomy.ParserLanguage;
import agora.anatomy.ParserMode;
import agora.anatomy.ParserRegistry;
import agora.anatomy.ts.TreeSitterRuntime;
import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * AST-backed event-flow index for JavaScript and TypeScript files.
 *
 * <p>Parses source files using Tree-sitter and extracts:</p>
 * <ul>
 *   <li><strong>Logical containers</strong> — ES classes, object-literal method bags, and
 *       top-level function/IIFE boundaries. Used to attach events to named containers and
 *       to group callers/callees in the flow trace.</li>
 *   <li><strong>Entry hooks (events)</strong> — DOM event listeners ({@code addEventListener},
 *       {@code on*} properties), observer callbacks ({@code ResizeObserver}), HTTP route handlers,
 *       WebSocket/Worker creation, timer callbacks ({@code setInterval/setTimeout/rAF}),
 *       lifecycle hooks, and top-level IIFE startup.</li>
 *   <li><strong>Execution flow graph</strong> — BFS from each event entry over a name+file
 *       resolved call graph with DIRECT/POLYMORPHIC edge kinds.</li>
 * </ul>
 *
 * <p>Parsed files are cached by path and reused while mtime, size, grammar and relative path
 * are unchanged.</p>
 */
public final class JsEventFlowAnalyzer {

    /**
     * Files whose snapshot size is zero or above this cap are skipped before parsing. Their paths
     * still count as live, so any cache entry for them survives pruning.
     */
    private static final long MAX_SCAN_BYTES = 1_048_576L; // 1 MiB per JS/TS file cap
    /**
     * Upper bound on the steps one trace records. The BFS stops once the step list reaches this
     * size even if the queue still holds callables, so edges may name targets that never became
     * steps.
     */
    private static final int MAX_BFS_STEPS = 48;

    // Events that wire up app lifecycle/window events
    private static final Set<String> LIFECYCLE_DOM_EVENTS = Set.of(
            "resize", "beforeunload", "unload", "hashchange", "popstate",
            "visibilitychange", "focus", "blur", "pageshow", "pagehide");

    // Page/module startup events
    private static final Set<String> STARTUP_DOM_EVENTS = Set.of(
            "domcontentloaded", "load", "readystatechange");

    // WebSocket / IO-ish DOM events
    private static final Set<String> WS_IO_EVENTS = Set.of(
            "message", "open", "close", "error", "connect", "disconnect", "data", "end");

    // Hover/cosmetic events that clutter the entry surface
    private static final Set<String> COSMETIC_HOVER_EVENTS = Set.of(
            "mouseenter", "mouseleave", "mouseover", "mouseout",
            "pointerenter", "pointerleave");

    // DOM on* properties treated as real UI events
    private static final Set<String> ON_PROP_UI_EVENTS = Set.of(
            "onclick", "ondblclick", "onmousedown", "onmouseup", "onmousemove",
            "onmouseenter", "onmouseleave", "onwheel", "oncontextmenu",
            "onkeydown", "onkeyup", "onkeypress",
            "oninput", "onchange", "onsubmit", "onreset",
            "ondragstart", "ondragover", "ondrop",
            "onpointerdown", "onpointermove", "onpointerup",
            "ontouchstart", "ontouchmove", "ontouchend");

    // Lifecycle on* properties
    private static final Set<String> ON_PROP_LIFECYCLE_EVENTS = Set.of(
            "onresize", "onbeforeunload", "onunload", "onhashchange", "onpopstate",
            "onfocus", "onblur");

    // IO/socket on* properties
    private static final Set<String> ON_PROP_IO_EVENTS = Set.of(
            "onmessage", "onopen", "onclose", "onerror");

    // HTTP route registration method names
    private static final Set<String> HTTP_ROUTE_METHODS = Set.of(
            "get", "post", "put", "delete", "patch", "options", "head", "all", "use");

    // Observer global objects
    private static final Set<String> OBSERVER_TYPES = Set.of(
            "ResizeObserver", "IntersectionObserver", "MutationObserver", "PerformanceObserver");

    // Common JS builtins — skip these as flow targets
    private static final Set<String> BUILTIN_METHOD_NAMES = Set.of(
            // console + array
            "log", "warn", "error", "info", "debug", "trace", "dir", "table",
            "push", "pop", "shift", "unshift", "splice", "slice", "concat", "join",
            "split", "reverse", "sort", "map", "filter", "reduce", "forEach",
            "find", "findIndex", "some", "every", "includes", "indexOf", "flat",
            "flatMap", "keys", "values", "entries", "assign", "freeze", "create",
            "hasOwnProperty", "get", "set", "has", "delete", "clear", "add", "size",
            // string
            "trim", "toLowerCase", "toUpperCase", "startsWith", "endsWith", "replace",
            "replaceAll", "match", "test", "substring", "padStart", "parse", "stringify",
            // promise
            "then", "catch", "finally", "resolve", "reject", "all",
            // DOM queries
            "querySelector", "querySelectorAll", "getElementById", "getElementsByClassName",
            "getElementsByTagName", "createElement", "createElementNS", "createTextNode",
            "appendChild", "removeChild", "append", "prepend", "remove", "closest",
            "setAttribute", "getAttribute", "removeAttribute", "getBoundingClientRect",
            "focus", "blur", "click", "select", "preventDefault", "stopPropagation",
            "stopImmediatePropagation", "addEventListener", "removeEventListener",
            "dispatchEvent", "getContext",
            // canvas2d
            "save", "restore", "beginPath", "closePath", "moveTo", "lineTo", "arc",
            "rect", "fill", "stroke", "fillRect", "strokeRect", "clearRect",
            "fillText", "measureText", "translate", "scale", "rotate", "setTransform",
            // network
            "send", "open", "close", "abort", "json", "text", "blob", "arrayBuffer",
            // math / misc
            "min", "max", "abs", "floor", "ceil", "round", "hypot", "sqrt",
            "pow", "sin", "cos", "atan2", "random", "toString", "valueOf",
            "toFixed", "isNaN", "isFinite", "parseInt", "parseFloat", "now",
            "getItem", "setItem", "removeItem", "postMessage", "pushState", "replaceState",
            "contains", "toggle", "cloneNode", "insertBefore", "scrollIntoView", "scrollTo");

    // ── Internal model ─────────────────────────────────────────────────────────

    private static final class RawCallable {
        /**
         * A function-like unit the graph can reach: a named function, method, constructor,
         * object-literal member, the synthetic module or IIFE body, or an adapter made for a
         * registered handler. The key is unique per file position, e.g. src/app.js#App.render@12,
         * and edges and events refer to callables by it.
         */
        final String key;
        final String relPath;
        /**
         * Grouping name used when resolving by owner: the class or object-literal name, the module
         * name for top-level functions, or the assigned object's text for obj.fn = function
         * assignments.
         */
        final String ownerName;
        final String name;
        final Path path;
        /**
         * Constructors are named after their class. A recorded new Foo() call, whose hint and
         * method are both Foo, can therefore find them under the owner index as Foo#Foo.
         */
        final boolean isConstructor;
        /**
         * Together with topLevel, this decides whether an uncalled callable is offered as an
         * UNCALLED_ROOT event. Class methods not starting with an underscore are marked exported.
         */
        final boolean exported;
        final boolean topLevel;
        /**
         * Adapters are indexed only by key, never by name, so ordinary call resolution cannot land
         * on them. They are also never reported as uncalled roots.
         */
        final boolean isSyntheticAdapter;
        /**
         * Lines come from the declaring node. Their span, end minus start plus one, feeds the
         * simple-getter size test.
         */
        final int startLine;
        final int endLine;

        /**
         * Calls are appended in source order while the body is walked; summarizeCalls and
         * firstCallLine depend on that order.
         */
        final List<RawJsCall> calls = new ArrayList<>();
        /**
         * Readable side effects such as fetch(...) or storage access. buildProjectGraph also
         * appends a listener-wiring label here.
         */
        final List<String> milestones = new ArrayList<>();
        /**
         * Events whose callbacks this callable schedules through timers; a trace turns them into
         * handoff links.
         */
        final List<RawSpawn> spawnedEventKeys = new ArrayList<>();

        /**
         * Set only on adapters for handler references. buildProjectGraph resolves this receiver
         * and name like a call, which gives the adapter its edge to the real handler. An empty
         * receiver means an unqualified name.
         */
        String directTargetRecv = null;   // handler reference target (receiver hint)
        String directTargetName = null;
        /**
         * Label shown in trace steps and edges instead of name; set for inline handlers.
         */
        String displayNameOverride = null; // summarized label for anonymous handlers
        /**
         * Counts the listeners, observers, routes and emitter handlers this callable registers.
         */
        int adapterWireCount = 0;

        RawCallable(String key, String relPath, String ownerName, String name, Path path,
                    String sourcePath, boolean isConstructor, boolean exported,
                    boolean topLevel, boolean isSyntheticAdapter, int startLine, int endLine) {
            this.key = key;
            this.relPath = relPath;
            this.ownerName = ownerName;
            this.name = name;
            this.path = path;
            this.isConstructor = isConstructor;
            this.exported = exported;
            this.topLevel = topLevel;
            this.isSyntheticAdapter = isSyntheticAdapter;
            this.startLine = startLine;
            this.endLine = endLine;
        }
    }

    /**
     * One call site. receiverText is the raw compacted receiver, used for display and milestones.
     * receiverHint is the inferred type or name used for resolution. isThis marks this.method()
     * calls.
     */
    private record RawJsCall(String receiverText, String receiverHint, String methodName, boolean isConstructor, boolean isThis, int line) {}
    /**
     * A timer callback spawned by a callable, keyed by the spawned event's root callable.
     */
    private record RawSpawn(String eventRootKey, int line) {}

    /**
     * An entry point found during extraction, before it gets an id; rootCallableKey names the
     * callable a trace starts from.
     */
    private static final class RawEvent {
        final EventCategory category;
        final String originator;
        final String eventType;
        final String adapterLabel;
        final String relPath;
        final String ownerName;
        final Path path;
        final String rootCallableKey;
        final int line;
        /**
         * Set by buildEventCatalog before any trace runs; trace and collectHandoffs map root keys
         * back to ids through it.
         */
        String assignedId; // id assigned during catalog build

        RawEvent(EventCategory category, String originator, String eventType,
                 String adapterLabel, String relPath, String ownerName, Path path,
                 String sourceRelPath, String rootCallableKey, int line) {
            this.category = category;
            this.originator = originator;
            this.eventType = eventType;
            this.adapterLabel = adapterLabel;
            this.relPath = relPath;
            this.ownerName = ownerName;
            this.path = path;
            this.rootCallableKey = rootCallableKey;
            this.line = line;
        }
    }

    /**
     * An import binding. localName is the name used in the importing file. importedName is the
     * exported name, "default", or "*" for namespace imports and whole-module require bindings.
     */
    private record RawImport(String localName, String importedName, String specifier, boolean isNamespace) {}
    /**
     * An import resolved to a project-relative path that exists among the parsed files.
     */
    private record ImportTarget(String targetRelPath, String importedName, boolean isNamespace) {}
    /**
     * Everything extracted from one file. The cache keeps this record, so its callables and events
     * outlive a single analyze run.
     */
    private record ParsedJsFile(ParserLanguage lang, Path path, String relPath, String moduleName,
                                List<RawImport> imports, Map<String, String> topLevelVarTypes,
                                List<RawCallable> callables, List<RawEvent> rawEvents) {}
    /**
     * An outgoing edge keyed by target callable; line is the call site inside the caller.
     */
    private record ResolvedEdge(String targetKey, FlowTrace.EdgeKind kind, int line) {}
    /**
     * BFS frontier entry that remembers how the callable was reached, for the step's incoming-edge
     * fields.
     */
    private record QueueItem(RawCallable callable, int hop, FlowTrace.EdgeKind viaKind,
                             String fromClass, String fromMethod, int callSiteLine) {}

    /**
     * Resolved project graph; analyze hands its trace method to the index. Tracing only reads its
     * maps, apart from the lazily filled id lookup.
     */
    private static final class JsProjectGraph {
        final Map<String, RawCallable> callablesByKey;
        final Map<String, List<ResolvedEdge>> outgoingByKey;
        final Set<String> utilityFiles;
        final List<RawEvent> rawEvents;
        final Map<String, List<RawEvent>> timerEventsByFile;
        /**
         * Maps an event's root callable key to its assigned id. It is filled on the first trace
         * call, after buildEventCatalog has set every id.
         */
        final Map<String, String> eventIdByRootKey = new HashMap<>();

        JsProjectGraph(Map<String, RawCallable> callablesByKey,
                       Map<String, List<ResolvedEdge>> outgoingByKey,
                       Set<String> utilityFiles,
                       List<RawEvent> rawEvents,
                       Map<String, List<RawEvent>> timerEventsByFile) {
            this.callablesByKey = callablesByKey;
            this.outgoingByKey = outgoingByKey;
            this.utilityFiles = utilityFiles;
            this.rawEvents = rawEvents;
            this.timerEventsByFile = timerEventsByFile;
        }

        /**
         * Builds a breadth-first flow from the event's root callable. Each dequeued callable
         * becomes a step, and each resolved edge that passes the noise filters becomes a
         * deduplicated edge. Each newly seen target is queued one hop further.
         */
        FlowTrace trace(EventEntry event, int maxHops, boolean showUtilityNoise) {
            if (event == null) return null;

            // Populated once: the map is only rebuilt while empty, so ids must already be assigned
            // on the first call. When two events share a root, putIfAbsent keeps the first one's
            // id.
            if (eventIdByRootKey.isEmpty() && !rawEvents.isEmpty()) {
                for (RawEvent rv : rawEvents) {
                    if (rv.assignedId != null) {
                        eventIdByRootKey.putIfAbsent(rv.rootCallableKey, rv.assignedId);
                    }
                }
            }

            RawCallable rootCallable = callablesByKey.get(event.getRootCallableKey());
            // An unknown root yields an empty trace rather than null, so callers can always read
            // its figures.
            if (rootCallable == null) {
                return new FlowTrace(event, maxHops, showUtilityNoise, List.of(), List.of());
            }

            // A non-positive hop limit falls back to 10 hops.
            int effectiveHops = maxHops <= 0 ? 10 : maxHops;

            // For handler references with a single resolved target,
            // skip the adapter node and BFS from the target directly.
            RawCallable bfsStart = rootCallable;
            List<ResolvedEdge> rootEdges = outgoingByKey.getOrDefault(rootCallable.key, List.of());
            // Example: addEventListener('click', save) makes an adapter whose single edge goes to
            // save, so the trace begins at save and omits the adapter step. With zero or several
            // resolved targets, the adapter stays as the start.
            if (rootCallable.directTargetName != null && rootEdges.size() == 1) {
                RawCallable target = callablesByKey.get(rootEdges.get(0).targetKey);
                if (target != null) {
                    bfsStart = target;
                }
            }

            List<FlowTrace.FlowStep> steps = new ArrayList<>();
            List<FlowTrace.FlowEdge> edges = new ArrayList<>();
            Set<String> visited = new HashSet<>();
            Set<String> seenEdges = new HashSet<>();
            Queue<QueueItem> queue = new ArrayDeque<>();
            // Marking visited at enqueue time keeps a callable from being queued twice. Each
            // callable therefore appears at most once as a step, at the first hop it was reached.
            visited.add(bfsStart.key);
            // The start is queued at hop 0 with a TRIGGER edge kind and the event's own line as
            // its call site.
            queue.add(new QueueItem(bfsStart, 0, FlowTrace.EdgeKind.TRIGGER, "", "",
                    event.getLineNumber()));

            while (!queue.isEmpty() && steps.size() < MAX_BFS_STEPS) {
                QueueItem item = queue.poll();
                RawCallable callable = item.callable;

                // Handoffs leave out the event being traced itself.
                List<FlowTrace.HandoffLink> handoffs = collectHandoffs(callable, event.getId());
                String displayMethod = callable.displayNameOverride != null
                        ? callable.displayNameOverride : callable.name;

                steps.add(new FlowTrace.FlowStep(
                        steps.size(), item.hop, callable.relPath, callable.path,
                        callable.ownerName, displayMethod, callable.startLine,
                        item.viaKind, item.fromClass, item.fromMethod, item.callSiteLine,
                        callable.milestones, handoffs));

                // Callables at the hop limit are still recorded as steps, but their edges are not
                // explored. With maxHops 3, for example, a hop-3 callable is a leaf.
                if (item.hop >= effectiveHops) continue;

                for (ResolvedEdge out : outgoingByKey.getOrDefault(callable.key, List.of())) {
                    RawCallable target = callablesByKey.get(out.targetKey);
                    if (target == null) continue;
                    // Without utility noise, edges into a utility file are dropped unless the call
                    // stays inside that same file.
                    if (!showUtilityNoise && utilityFiles.contains(target.relPath)
                            && !target.relPath.equals(callable.relPath)) continue;

                    List<ResolvedEdge> targetOut = outgoingByKey.getOrDefault(target.key, List.of());
                    // Also dropped without noise: short get/is/has/set helpers that lead nowhere,
                    // having no outgoing edges, milestones or spawns.
                    if (!showUtilityNoise && isSimpleJsGetter(target.name,
                            target.endLine - target.startLine + 1)
                            && targetOut.isEmpty() && target.milestones.isEmpty()
                            && target.spawnedEventKeys.isEmpty()) continue;

                    int nextHop = item.hop + 1;
                    String toMethod = target.displayNameOverride != null
                            ? target.displayNameOverride : target.name;
                    // Edges are deduplicated by file, display name and kind. Two call sites from
                    // one callable to the same target therefore yield one edge carrying the first
                    // site's line.
                    String edgeKey = callable.relPath + "#" + displayMethod
                            + "->" + target.relPath + "#" + toMethod + ":" + out.kind;
                    if (seenEdges.add(edgeKey)) {
                        edges.add(new FlowTrace.FlowEdge(
                                callable.relPath, target.relPath,
                                callable.ownerName, displayMethod,
                                target.ownerName, toMethod,
                                item.hop, nextHop, out.line, out.kind));
                    }
                    // An edge is recorded even when its target was already visited, so back and
                    // cross edges appear while each target is expanded only once.
                    if (visited.add(target.key)) {
                        queue.add(new QueueItem(target, nextHop, out.kind,
                                callable.ownerName, displayMethod, out.line));
                    }
                }
            }

            return new FlowTrace(event, maxHops, showUtilityNoise, steps, edges);
        }

        /**
         * Turns the callable's timer spawns into links to the spawned events. Spawns whose root
         * has no id, and repeats of an id, are skipped. The label comes from the raw event holding
         * that id, found by a linear scan.
         */
        private List<FlowTrace.HandoffLink> collectHandoffs(RawCallable callable, String pivotId) {
            List<FlowTrace.HandoffLink> out = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            seen.add(pivotId);
            for (RawSpawn spawn : callable.spawnedEventKeys) {
                String id = eventIdByRootKey.get(spawn.eventRootKey);
                if (id == null || !seen.add(id)) continue;
                for (RawEvent rv : rawEvents) {
                    if (id.equals(rv.assignedId)) {
                        out.add(new FlowTrace.HandoffLink(
                                "↪ " + rv.originator + " · " + rv.eventType,
                                id, spawn.line));
                        break;
                    }
                }
            }
            return out;
        }
    }

    // ── File cache ─────────────────────────────────────────────────────────────

    private record CachedFile(ParserLanguage lang, long mtime, long size, ParsedJsFile parsed) {}
    /**
     * Parse results keyed by absolute normalized path, held in a concurrent map; analyze prunes it
     * to the paths seen in the current snapshot.
     */
    private final Map<Path, CachedFile> fileCache = new ConcurrentHashMap<>();

    /**
     * Forces the next analyze to reread and reparse every file.
     */
    public void clearCache() { fileCache.clear(); }

    // ── Public API ─────────────────────────────────────────────────────────────

    public EventFlowIndex analyze(ProjectSnapshot snapshot) {
        // Runs the full pipeline for one snapshot. Every early exit returns an index with no
        // events and a trace function that gives empty traces; the exits differ only in the
        // enabled flag and the message.
        if (snapshot == null || snapshot.getRoot() == null) {
            return EventFlowIndex.EMPTY;
        }

        ParserRegistry registry = ParserRegistry.getInstance();
        TreeSitterRuntime runtime = registry.getTreeSitterRuntime();
        // A grammar counts as enabled only when its AST is installed and its mode is ON; each
        // language is gated separately.
        boolean jsEnabled = registry.isAstReady(ParserLanguage.JAVASCRIPT)
                && registry.getMode(ParserLanguage.JAVASCRIPT) == ParserMode.ON;
        boolean tsEnabled = registry.isAstReady(ParserLanguage.TYPESCRIPT)
                && registry.getMode(ParserLanguage.TYPESCRIPT) == ParserMode.ON;

        List<ProjectNode> jsFiles = new ArrayList<>();
        collectJsTsFiles(snapshot.getRoot(), jsFiles);
        // With no files found, the enabled flag still reports whether either grammar is on, unlike
        // the later exits.
        if (jsFiles.isEmpty()) {
            return new EventFlowIndex(jsEnabled || tsEnabled, "No JavaScript/TypeScript files found",
                    0, List.of(), (e, h, n) -> new FlowTrace(e, h, n, List.of(), List.of()));
        }

        if (!jsEnabled && !tsEnabled) {
            // The message only inspects the JavaScript grammar: if that grammar is installed, the
            // disabled state is reported as toggled off.
            String reason = !registry.isAstReady(ParserLanguage.JAVASCRIPT)
                    ? "JavaScript Tree-sitter AST grammar is not installed (open Parsers to install)"
                    : "JavaScript AST parser is currently toggled Off (enable AST in Parsers)";
            return new EventFlowIndex(false, reason, 0, List.of(),
                    (e, h, n) -> new FlowTrace(e, h, n, List.of(), List.of()));
        }

        List<ParsedJsFile> parsedFiles = new ArrayList<>(jsFiles.size());
        Set<Path> livePaths = new HashSet<>(jsFiles.size() * 2);

        for (ProjectNode node : jsFiles) {
            ParserLanguage lang = ParserLanguage.forFileName(node.getName());
            // Files of a disabled language are skipped before their path is marked live, so their
            // cache entries are pruned below.
            if (lang == ParserLanguage.JAVASCRIPT && !jsEnabled) continue;
            if (lang == ParserLanguage.TYPESCRIPT && !tsEnabled) continue;
            if (lang != ParserLanguage.JAVASCRIPT && lang != ParserLanguage.TYPESCRIPT) continue;

            // Absolute normalized paths keep cache keys stable however the snapshot spells them.
            Path path = node.getPath().toAbsolutePath().normalize();
            livePaths.add(path);
            if (node.getSizeBytes() <= 0 || node.getSizeBytes() > MAX_SCAN_BYTES) continue;

            ParsedJsFile parsed = parseCached(runtime, lang, path, node.getRelativePath(),
                    node.getLastModifiedMillis(), node.getSizeBytes());
            // Files that cannot be read or parsed are left out without failing the run.
            if (parsed != null) parsedFiles.add(parsed);
        }

        // Drops cache entries for files that are gone or no longer eligible, so the cache follows
        // the current snapshot.
        fileCache.keySet().retainAll(livePaths);

        // When every candidate file was skipped or failed, the index is reported as not enabled.
        if (parsedFiles.isEmpty()) {
            return new EventFlowIndex(false, "No parseable JS/TS files for enabled AST grammars",
                    0, List.of(), (e, h, n) -> new FlowTrace(e, h, n, List.of(), List.of()));
        }

        // Order matters here. The graph must exist before ids and preview traces are made, and the
        // catalog must set ids before graph::trace serves later requests.
        JsProjectGraph graph = buildProjectGraph(parsedFiles);
        List<EventEntry> events = buildEventCatalog(graph);
        int primaryCount = countPrimary(events);
        // Mode label: TypeScript enabled and present gives "JS/TS AST" when JavaScript files were
        // also parsed, else "TS AST". Every other case reads "JS AST".
        String mode = tsEnabled && hasLang(parsedFiles, ParserLanguage.TYPESCRIPT)
                ? (hasLang(parsedFiles, ParserLanguage.JAVASCRIPT) ? "JS/TS AST" : "TS AST") : "JS AST";
        // Example: 4 parsed files and 9 events, 7 of them primary, give "JS AST · 4 files · 7
        // events (+2 roots)". Locale.US keeps the digits ASCII.
        String summary = String.format(Locale.US, "%s · %d files · %d events (+%d roots)",
                mode, parsedFiles.size(), primaryCount, events.size() - primaryCount);
        return new EventFlowIndex(true, summary, parsedFiles.size(), events, graph::trace);
    }

    private static boolean hasLang(List<ParsedJsFile> files, ParserLanguage lang) {
        for (ParsedJsFile f : files) if (f.lang == lang) return true;
        return false;
    }

    /**
     * Counts events whose category reports itself as primary; the summary shows the rest as roots.
     */
    private static int countPrimary(List<EventEntry> events) {
        int n = 0;
        for (EventEntry e : events) if (e.getCategory().isPrimaryEvent()) n++;
        return n;
    }

    private ParsedJsFile parseCached(TreeSitterRuntime runtime, ParserLanguage lang,
                                     Path path, String relPath, long mtime, long size) {
        // A cache hit needs the same mtime, size, language and normalized relative path; any
        // difference rereads and reparses the whole file.
        CachedFile cached = fileCache.get(path);
        // Relative paths are normalized to forward slashes, the form used in every key and import
        // lookup.
        String normalizedRel = relPath.replace('\\', '/');
        if (cached != null && cached.mtime == mtime && cached.size == size
                && cached.lang == lang && cached.parsed.relPath.equals(normalizedRel)) {
            return cached.parsed;
        }

        String source;
        try {
            // A read failure returns null and leaves any older cache entry as it is.
            source = Files.readString(path, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }

        // The tree is closed on exit, so extractFile must copy out everything it needs. The parsed
        // result keeps only strings, line numbers and paths.
        try (TreeSitterRuntime.AstTree tree = runtime.parse(lang, source)) {
            if (tree == null || tree.root() == null || tree.root().isNull()) return null;
            ParsedJsFile parsed = extractFile(tree.root(), lang, path, normalizedRel);
            // Only successful parses are cached.
            fileCache.put(path, new CachedFile(lang, mtime, size, parsed));
            return parsed;
        }
    }

    // ── AST extraction ─────────────────────────────────────────────────────────

    private static ParsedJsFile extractFile(TreeSitterRuntime.AstNode root, ParserLanguage lang,
                                            Path path, String relPath) {
        // Collects one file's imports, callables and events. Top-level statements that are not
        // declarations are gathered into a synthetic module callable. Example: src/ui/app.js gives
        // the module name app.
        String moduleName = stripExtension(fileNameOf(relPath));
        List<RawImport> imports = new ArrayList<>();
        Map<String, String> topLevelVarTypes = new HashMap<>();
        List<RawCallable> callables = new ArrayList<>();
        List<RawEvent> rawEvents = new ArrayList<>();
        // A single-element array shared by reference through the recursion, so every adapter and
        // handler key made for this file gets a distinct number.
        int[] idCounter = {0};

        // Synthetic "<module>" callable accumulates top-level executable statements
        String moduleKey = relPath + "#<module>@1";
        // The module callable spans the whole file. It is neither exported nor top-level, and its
        // name starts with "<", which keeps it out of uncalled roots.
        RawCallable moduleCallable = new RawCallable(moduleKey, relPath, moduleName,
                "<module init>", path, relPath, false, false, false, false, 1,
                Math.max(1, root.endLine()));

        int childCount = root.namedChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeSitterRuntime.AstNode child = root.namedChild(i);
            if (child == null || child.isNull()) continue;
            visitTopLevel(child, moduleName, path, relPath, imports, topLevelVarTypes,
                    moduleCallable, callables, rawEvents, idCounter, false);
        }

        // If top-level statements produced calls/milestones, register the module callable
        if (!moduleCallable.calls.isEmpty() || !moduleCallable.milestones.isEmpty()
                || !moduleCallable.spawnedEventKeys.isEmpty()) {
            // The module callable joins the graph only when top-level code did something, so a
            // file made only of declarations adds no module node.
            callables.add(moduleCallable);
            // Also register as startup root if it calls something meaningful
            if (!moduleCallable.calls.isEmpty() || !moduleCallable.spawnedEventKeys.isEmpty()) {
                // A startup event needs calls or spawns; milestones alone register the callable
                // without an event. Its label is the first non-builtin call, and its line is the
                // first call or spawn.
                rawEvents.add(new RawEvent(EventCategory.STARTUP, moduleName, "module init",
                        summarizeCalls(moduleCallable, "top-level"), relPath,
                        moduleName, path, relPath, moduleKey, firstCallLine(moduleCallable)));
            }
        }

        return new ParsedJsFile(lang, path, relPath, moduleName, imports,
                topLevelVarTypes, callables, rawEvents);
    }

    /** Visit a top-level statement, routing to class/function/variable/expression extractors. */
    private static void visitTopLevel(TreeSitterRuntime.AstNode node, String moduleName,
                                      Path path, String relPath, List<RawImport> imports,
                                      Map<String, String> topLevelVarTypes,
                                      RawCallable moduleCallable, List<RawCallable> callables,
                                      List<RawEvent> rawEvents, int[] idCounter,
                                      boolean exported) {
        // Dispatches one top-level statement; it is also reused for statements inside an IIFE
        // body, with the IIFE as the module callable. The exported flag is set only by unwrapping
        // an export statement.
        if (node == null || node.isNull()) return;
        String type = node.type();
        switch (type) {
            case "import_statement" -> extractEsImport(node, imports);
            case "export_statement" -> {
                // Unwrap: export class/function/const → treat inner declaration as exported
                TreeSitterRuntime.AstNode decl = node.field("declaration");
                if (decl != null) {
                    visitTopLevel(decl, moduleName, path, relPath, imports, topLevelVarTypes,
                            moduleCallable, callables, rawEvents, idCounter, true);
                } else {
                    // No declaration field: visit remaining children (skipping export clause and source) as exported
                    for (int i = 0; i < node.namedChildCount(); i++) {
                        TreeSitterRuntime.AstNode child = node.namedChild(i);
                        // Re-exports such as export { a } from './a' contribute nothing, since
                        // both the export clause and the source string are skipped.
                        if (child != null && !child.type().equals("export_clause")
                                && !child.type().equals("string")) {
                            visitTopLevel(child, moduleName, path, relPath, imports, topLevelVarTypes,
                                    moduleCallable, callables, rawEvents, idCounter, true);
                        }
                    }
                }
            }
            case "class_declaration", "abstract_class_declaration" ->
                    extractClassDecl(node, path, relPath, topLevelVarTypes,
                            callables, rawEvents, idCounter, exported);
            // Function declarations become top-level callables owned by the module name. A
            // declaration without a name node is skipped.
            case "function_declaration", "generator_function_declaration" -> {
                TreeSitterRuntime.AstNode nameNode = node.field("name");
                if (nameNode != null) {
                    String fnName = nameNode.text().trim();
                    extractFunctionCallable(fnName, moduleName, path, relPath, node,
                            node.field("body"), topLevelVarTypes, callables, rawEvents,
                            idCounter, exported, true, false);
                }
            }
            case "lexical_declaration", "variable_declaration" -> {
                for (int i = 0; i < node.namedChildCount(); i++) {
                    TreeSitterRuntime.AstNode decl = node.namedChild(i);
                    if (decl == null || !decl.type().equals("variable_declarator")) continue;
                    TreeSitterRuntime.AstNode nameNode = decl.field("name");
                    TreeSitterRuntime.AstNode value = decl.field("value");
                    if (nameNode == null || value == null) continue;

                    // CommonJS: const foo = require('...')
                    if (isRequireCall(value)) {
                        // require bindings become imports and are not walked, so the require call
                        // itself is never recorded as a call.
                        extractCommonJsImport(nameNode, value, imports);
                        continue;
                    }

                    String varName = nameNode.text().trim();
                    // A function assigned to a variable becomes a callable named after the
                    // variable; e.g. const init = () => {...} in app.js gives owner app and name
                    // init.
                    if (value.type().equals("arrow_function") || value.type().equals("function_expression")) {
                        extractFunctionCallable(varName, moduleName, path, relPath, decl,
                                value.field("body"), topLevelVarTypes, callables, rawEvents,
                                idCounter, exported, true, false);
                    } else if (value.type().equals("class")) {
                        // Class expressions take the variable's name as class name. Object
                        // literals bound to a plain identifier become method bags. Destructured or
                        // other values fall to the type-and-walk branch below.
                        extractClassExpr(varName, value, path, relPath, topLevelVarTypes,
                                callables, rawEvents, idCounter, exported);
                    } else if (value.type().equals("object") && isSimpleIdentifier(varName)) {
                        // Object literal bag: const eventHandlers = { onClick() {}, ... }
                        extractObjectLiteralMethods(varName, value, path, relPath,
                                topLevelVarTypes, callables, rawEvents, idCounter, exported);
                    } else {
                        // Infer and track variable type for call resolution
                        String inferredType = inferJsExprType(value, topLevelVarTypes, moduleName);
                        // The type goes into the shared file map before the initializer is walked,
                        // so later top-level statements can resolve calls on this variable. The
                        // walk gets a copy plus the variable name as bound name, so const ro = new
                        // ResizeObserver(cb) uses ro as originator.
                        if (!inferredType.isEmpty() && isSimpleIdentifier(varName)) {
                            topLevelVarTypes.put(varName, inferredType);
                        }
                        // Walk the initializer for event registration + milestones
                        walkJsBody(value, moduleCallable, new HashMap<>(topLevelVarTypes),
                                isSimpleIdentifier(varName) ? varName : null,
                                callables, rawEvents, idCounter);
                    }
                }
            }
            case "expression_statement" -> {
                // IIFE: (() => { ... })() or (function() { ... })()
                TreeSitterRuntime.AstNode expr = node.namedChildCount() > 0 ? node.namedChild(0) : null;
                if (expr != null) {
                    // An IIFE or a function assigned to a member is handled on its own and returns
                    // early. Any other expression statement is walked into the module callable.
                    if (handleTopLevelIife(expr, moduleName, path, relPath,
                            topLevelVarTypes, callables, rawEvents, idCounter)) return;
                    // window.fn = function() {} or module.exports = function() {}
                    if (handleAssignedFunctionAtTopLevel(expr, moduleName, path, relPath,
                            topLevelVarTypes, callables, rawEvents, idCounter)) return;
                }
                walkJsBody(node, moduleCallable, new HashMap<>(topLevelVarTypes),
                        null, callables, rawEvents, idCounter);
            }
            // Any other statement, such as an if or a loop at file level, adds its calls and
            // events to the module callable.
            default -> walkJsBody(node, moduleCallable, new HashMap<>(topLevelVarTypes),
                    null, callables, rawEvents, idCounter);
        }
    }

    /**
     * Recognizes (function(){...})() and (() => ...)() after removing one layer of parentheses.
     * The callee must be the function literal itself, so an ordinary foo() returns false.
     */
    private static boolean handleTopLevelIife(TreeSitterRuntime.AstNode expr, String moduleName,
                                              Path path, String relPath,
                                              Map<String, String> topLevelVarTypes,
                                              List<RawCallable> callables,
                                              List<RawEvent> rawEvents, int[] idCounter) {
        if (!expr.type().equals("call_expression")) return false;
        TreeSitterRuntime.AstNode fn = expr.field("function");
        if (fn != null && fn.type().equals("parenthesized_expression")) {
            fn = fn.namedChildCount() > 0 ? fn.namedChild(0) : fn;
        }
        if (fn == null || (!fn.type().equals("arrow_function") && !fn.type().equals("function_expression"))) {
            return false;
        }

        TreeSitterRuntime.AstNode fnBody = fn.field("body");
        if (fnBody == null) return false;

        // Keyed by start line, e.g. src/app.js#iife@3.
        String iifeKey = relPath + "#iife@" + expr.startLine();
        RawCallable iifeCallable = new RawCallable(iifeKey, relPath, moduleName,
                "IIFE init", path, relPath, false, false, false, false,
                expr.startLine(), expr.endLine());

        // The IIFE's statements see file-level types through a copy; declarations inside it add to
        // this copy only.
        Map<String, String> iifeVars = new HashMap<>(topLevelVarTypes);
        // A block body is treated like a file body, so functions and classes declared inside
        // become callables of their own, owned by the module name. An expression body is walked
        // directly.
        if (fnBody.type().equals("statement_block")) {
            for (int i = 0; i < fnBody.namedChildCount(); i++) {
                TreeSitterRuntime.AstNode stmt = fnBody.namedChild(i);
                if (stmt != null) {
                    visitTopLevel(stmt, moduleName, path, relPath, new ArrayList<>(),
                            iifeVars, iifeCallable, callables, rawEvents, idCounter, false);
                }
            }
        } else {
            walkJsBody(fnBody, iifeCallable, iifeVars, null, callables, rawEvents, idCounter);
        }

        // Like the module callable, the IIFE and its startup event are registered only when it
        // recorded calls, milestones or spawns.
        if (!iifeCallable.calls.isEmpty() || !iifeCallable.milestones.isEmpty()
                || !iifeCallable.spawnedEventKeys.isEmpty()) {
            callables.add(iifeCallable);
            rawEvents.add(new RawEvent(EventCategory.STARTUP, moduleName, "IIFE startup",
                    summarizeCalls(iifeCallable, "IIFE"), relPath, moduleName, path,
                    relPath, iifeKey, expr.startLine()));
        }
        // Returns true even when nothing was registered, so the caller does not walk the IIFE a
        // second time into the module callable.
        return true;
    }

    private static boolean handleAssignedFunctionAtTopLevel(TreeSitterRuntime.AstNode expr,
                                                             String moduleName,
                                                             Path path, String relPath,
                                                             Map<String, String> topLevelVarTypes,
                                                             List<RawCallable> callables,
                                                             List<RawEvent> rawEvents,
                                                             int[] idCounter) {
        // Handles obj.name = function or arrow at file level. Plain identifier targets and
        // non-function values fall back to the generic walk.
        if (!expr.type().equals("assignment_expression")) return false;
        TreeSitterRuntime.AstNode left = expr.field("left");
        TreeSitterRuntime.AstNode right = expr.field("right");
        if (left == null || right == null) return false;
        if (!right.type().equals("arrow_function") && !right.type().equals("function_expression")) return false;

        // window.foo = function, module.exports = function
        if (!left.type().equals("member_expression")) return false;
        TreeSitterRuntime.AstNode obj = left.field("object");
        TreeSitterRuntime.AstNode prop = left.field("property");
        if (obj == null || prop == null) return false;
        String assignedName = prop.text().trim();
        String objName = compactText(obj.text(), 32);
        // on* handler properties return false so the generic walk registers them as events
        // instead; e.g. window.onload = function () {} becomes a STARTUP event.
        if (isOnEventProperty(assignedName)) return false; // element.onclick = handled elsewhere
        // Functions put on window, globalThis, exports or module.exports are owned by the module
        // name. Others keep the object's text as owner, e.g. App.start = () => {} gives owner App.
        // In both cases the callable is marked exported and top-level.
        boolean isExported = objName.equals("window") || objName.equals("globalThis")
                || objName.equals("exports") || objName.equals("module.exports");

        extractFunctionCallable(assignedName, isExported ? moduleName : objName,
                path, relPath, expr, right.field("body"), topLevelVarTypes,
                callables, rawEvents, idCounter, true, true, false);
        return true;
    }

    // ── Class extraction ───────────────────────────────────────────────────────

    private static void extractClassDecl(TreeSitterRuntime.AstNode classNode, Path path,
                                         String relPath, Map<String, String> topLevelVarTypes,
                                         List<RawCallable> callables, List<RawEvent> rawEvents,
                                         int[] idCounter, boolean exported) {
        // An anonymous class declaration takes the file name without extension as its class name.
        TreeSitterRuntime.AstNode nameNode = classNode.field("name");
        String className = nameNode != null ? nameNode.text().trim() : stripExtension(fileNameOf(relPath));
        extractClassExpr(className, classNode, path, relPath, topLevelVarTypes,
                callables, rawEvents, idCounter, exported);
    }

    private static void extractClassExpr(String className, TreeSitterRuntime.AstNode classNode,
                                         Path path, String relPath,
                                         Map<String, String> topLevelVarTypes,
                                         List<RawCallable> callables, List<RawEvent> rawEvents,
                                         int[] idCounter, boolean exported) {
        // Only a direct class_body child is used; a class without one yields no callables.
        TreeSitterRuntime.AstNode body = findFirstChildOfType(classNode, "class_body");
        if (body == null) return;

        // Scan field definitions for type inference (foo = new Bar())
        Map<String, String> classVarTypes = new HashMap<>(topLevelVarTypes);
        // Field initializers are scanned first so every method can resolve calls on fields typed
        // by new expressions. For example, chart = new Chart() lets this.chart.draw() look for
        // Chart#draw.
        for (int i = 0; i < body.namedChildCount(); i++) {
            TreeSitterRuntime.AstNode member = body.namedChild(i);
            if (member == null) continue;
            if (member.type().equals("field_definition") || member.type().equals("public_field_definition")) {
                TreeSitterRuntime.AstNode fieldName = member.field("property");
                if (fieldName == null) fieldName = member.field("name");
                TreeSitterRuntime.AstNode fieldValue = member.field("value");
                if (fieldName != null && fieldValue != null) {
                    String inferredType = inferJsExprType(fieldValue, classVarTypes, className);
                    if (!inferredType.isEmpty()) {
                        classVarTypes.put("this." + fieldName.text().trim(), inferredType);
                    }
                }
            }
        }

        // Process methods
        for (int i = 0; i < body.namedChildCount(); i++) {
            TreeSitterRuntime.AstNode member = body.namedChild(i);
            if (member == null || !member.type().equals("method_definition")) continue;

            TreeSitterRuntime.AstNode nameNode = member.field("name");
            if (nameNode == null) continue;
            String methodName = nameNode.text().trim();
            boolean isCtor = methodName.equals("constructor");
            // Constructors take the class name, matching how new Foo() calls are recorded.
            String effectiveName = isCtor ? className : methodName;

            // Methods are never top-level. A method counts as exported when the class is exported
            // or its name does not start with an underscore.
            RawCallable callable = extractFunctionCallable(effectiveName, className, path, relPath,
                    member, member.field("body"), classVarTypes, callables, rawEvents, idCounter,
                    exported || !methodName.startsWith("_"), false, isCtor);

            // Collect this.field = new Foo() for constructor
            if (isCtor && callable != null) {
                // Constructor this.x assignments are copied into the class map only after the
                // constructor is walked, because its walk used a private copy. Methods declared
                // after the constructor see these types; earlier ones do not.
                TreeSitterRuntime.AstNode ctorBody = member.field("body");
                if (ctorBody != null) collectThisFieldAssignments(ctorBody, classVarTypes, className);
            }

            // Lifecycle-style methods are registered as event roots automatically
            if ((methodName.equals("connectedCallback") || methodName.equals("disconnectedCallback")
                    || methodName.equals("componentDidMount")) && callable != null) {
                // connectedCallback, disconnectedCallback and componentDidMount become LIFECYCLE
                // events rooted at the method itself.
                rawEvents.add(new RawEvent(EventCategory.LIFECYCLE, className, methodName,
                        methodName + "()", relPath, className, path, relPath, callable.key,
                        member.startLine()));
            }
        }
    }

    /**
     * Registers each function-valued member of an object literal as a callable owned by the
     * variable name. Method shorthand and key: function pairs are both accepted, quoted keys are
     * unquoted, and other members are ignored.
     */
    private static void extractObjectLiteralMethods(String objectName, TreeSitterRuntime.AstNode objectLit,
                                                    Path path, String relPath,
                                                    Map<String, String> topLevelVarTypes,
                                                    List<RawCallable> callables, List<RawEvent> rawEvents,
                                                    int[] idCounter, boolean exported) {
        for (int i = 0; i < objectLit.namedChildCount(); i++) {
            TreeSitterRuntime.AstNode member = objectLit.namedChild(i);
            if (member == null) continue;
            if (member.type().equals("method_definition")) {
                TreeSitterRuntime.AstNode nameNode = member.field("name");
                if (nameNode != null) {
                    extractFunctionCallable(nameNode.text().trim(), objectName, path, relPath,
                            member, member.field("body"), topLevelVarTypes, callables, rawEvents,
                            idCounter, exported, false, false);
                }
            } else if (member.type().equals("pair")) {
                TreeSitterRuntime.AstNode key = member.field("key");
                TreeSitterRuntime.AstNode val = member.field("value");
                if (key != null && val != null
                        && (val.type().equals("arrow_function") || val.type().equals("function_expression"))) {
                    String methodName = stripQuotes(key.text().trim());
                    extractFunctionCallable(methodName, objectName, path, relPath,
                            member, val.field("body"), topLevelVarTypes, callables, rawEvents,
                            idCounter, exported, false, false);
                }
            }
        }
    }

    /**
     * Returns null without registering anything when the name is null or empty.
     */
    private static RawCallable extractFunctionCallable(String name, String ownerName, Path path,
                                                        String relPath, TreeSitterRuntime.AstNode decl,
                                                        TreeSitterRuntime.AstNode body,
                                                        Map<String, String> topLevelVarTypes,
                                                        List<RawCallable> callables,
                                                        List<RawEvent> rawEvents, int[] idCounter,
                                                        boolean exported, boolean topLevel,
                                                        boolean isConstructor) {
        if (name == null || name.isEmpty()) return null;
        int startLine = decl.startLine();
        int endLine = decl.endLine();
        // Key format is file#owner.name@startLine, e.g. src/app.js#App.render@12.
        String key = relPath + "#" + ownerName + "." + name + "@" + startLine;
        RawCallable callable = new RawCallable(key, relPath, ownerName, name, path, relPath,
                isConstructor, exported, topLevel, false, startLine, endLine);
        // The body is walked with a copy of the types so locals do not leak to siblings. A null
        // body still registers an empty callable.
        if (body != null) {
            walkJsBody(body, callable, new HashMap<>(topLevelVarTypes), null, callables, rawEvents, idCounter);
        }
        // The callable is added after the walk, so adapters and handlers created inside its body
        // come earlier in the list.
        callables.add(callable);
        return callable;
    }

    // ── Body walker ────────────────────────────────────────────────────────────

    /**
     * Walks a JS/TS function body or expression tree, collecting:
     * <ul>
     *   <li>Call expressions — recorded as RawJsCall for graph resolution</li>
     *   <li>New expressions — type inference + native milestone detection</li>
     *   <li>Event registration — addEventListener, on* props, observers</li>
     *   <li>Timer/rAF callbacks — setInterval, setTimeout, requestAnimationFrame</li>
     *   <li>HTTP route registrations — app.get/router.post etc.</li>
     * </ul>
     */
    private static void walkJsBody(TreeSitterRuntime.AstNode node, RawCallable callable,
                                   Map<String, String> varTypes, String boundVarName,
                                   List<RawCallable> callables, List<RawEvent> rawEvents,
                                   int[] idCounter) {
        // boundVarName is the variable or plain identifier being assigned, used to name observer
        // and timer originators. It reaches only the immediate initializer or right-hand side and
        // is dropped for deeper nodes.
        if (node == null || node.isNull()) return;
        String type = node.type();

        // Block-introducing scopes that fork the variable map
        if (type.equals("statement_block") || type.equals("for_statement") || type.equals("for_in_statement")) {
            // Blocks and for loops get a fresh copy of the type map, so declarations inside them
            // do not reach code after the block.
            Map<String, String> childVarTypes = new HashMap<>(varTypes);
            for (int i = 0; i < node.namedChildCount(); i++) {
                walkJsBody(node.namedChild(i), callable, childVarTypes, null,
                        callables, rawEvents, idCounter);
            }
            return;
        }

        // Variable declarations: track types, walk initializers
        if (type.equals("lexical_declaration") || type.equals("variable_declaration")) {
            // Each initializer is walked before its type is recorded. The type goes into the
            // current map, where later statements in the same block can see it.
            for (int i = 0; i < node.namedChildCount(); i++) {
                TreeSitterRuntime.AstNode vd = node.namedChild(i);
                if (vd == null || !vd.type().equals("variable_declarator")) continue;
                TreeSitterRuntime.AstNode nameNode = vd.field("name");
                TreeSitterRuntime.AstNode valNode = vd.field("value");
                String varName = nameNode != null ? nameNode.text().trim() : null;
                if (valNode != null) {
                    walkJsBody(valNode, callable, varTypes, varName, callables, rawEvents, idCounter);
                    if (varName != null && isSimpleIdentifier(varName)) {
                        String inferredType = inferJsExprType(valNode, varTypes, callable.ownerName);
                        if (!inferredType.isEmpty()) varTypes.put(varName, inferredType);
                    }
                }
            }
            return;
        }

        // Assignment: track this.x = new Foo() and handle on* property assignments
        if (type.equals("assignment_expression")) {
            TreeSitterRuntime.AstNode left = node.field("left");
            TreeSitterRuntime.AstNode right = node.field("right");
            if (left == null || right == null) return;

            // element.onclick = handler
            if (left.type().equals("member_expression")) {
                TreeSitterRuntime.AstNode obj = left.field("object");
                TreeSitterRuntime.AstNode prop = left.field("property");
                if (obj != null && prop != null) {
                    String propName = prop.text().trim();
                    // Only handler-like values become on* events. Others, such as el.onclick =
                    // null, fall through to the generic handling below.
                    if (isOnEventProperty(propName) && isJsHandlerExpr(right)) {
                        registerOnPropEvent(obj, propName, right, callable, varTypes,
                                callables, rawEvents, idCounter, node.startLine());
                        return;
                    }
                    // this.x = new Foo() — type inference
                    if (obj.type().equals("this")) {
                        String inferredType = inferJsExprType(right, varTypes, callable.ownerName);
                        if (!inferredType.isEmpty()) {
                            varTypes.put("this." + propName, inferredType);
                        }
                    }
                }
            }
            // Recurse into both sides; the right side is bound to a plain identifier target
            String assignedVar = left.type().equals("identifier") ? left.text().trim() : null;
            // Both sides are walked so calls inside them are still recorded. Only a plain
            // identifier target is passed on as the bound name.
            walkJsBody(left, callable, varTypes, null, callables, rawEvents, idCounter);
            walkJsBody(right, callable, varTypes, assignedVar, callables, rawEvents, idCounter);
            return;
        }

        // New expressions: observer callbacks, WebSocket/Worker, milestones
        if (type.equals("new_expression")) {
            handleJsNewExpression(node, callable, varTypes, boundVarName,
                    callables, rawEvents, idCounter);
            return; // Already walked args inside handler
        }

        // Call expressions
        if (type.equals("call_expression")) {
            handleJsCallExpression(node, callable, varTypes, boundVarName,
                    callables, rawEvents, idCounter);
            return; // Args walked inside handler
        }

        // Nested non-handler arrow/function: walk its body into the same callable with a forked scope
        if (type.equals("arrow_function") || type.equals("function_expression")) {
            // Nested functions not used as handlers add their calls to the enclosing callable. For
            // example, the body of items.forEach(x => render(x)) adds render to the outer
            // function.
            Map<String, String> nestedVars = new HashMap<>(varTypes);
            walkJsBody(node.field("body"), callable, nestedVars, null, callables, rawEvents, idCounter);
            return;
        }

        // Default: recurse into all named children
        for (int i = 0; i < node.namedChildCount(); i++) {
            walkJsBody(node.namedChild(i), callable, varTypes, null, callables, rawEvents, idCounter);
        }
    }

    /**
     * Handles new X(...). Observers with a handler first argument become LIFECYCLE events; other
     * constructors are treated as milestones or calls below.
     */
    private static void handleJsNewExpression(TreeSitterRuntime.AstNode node, RawCallable callable,
                                               Map<String, String> varTypes, String boundVarName,
                                               List<RawCallable> callables, List<RawEvent> rawEvents,
                                               int[] idCounter) {
        TreeSitterRuntime.AstNode ctorNode = node.field("constructor");
        TreeSitterRuntime.AstNode argsNode = node.field("arguments");
        if (ctorNode == null) return;

        // For new lib.Widget() only the property name Widget is used.
        String ctorName = extractSimpleName(ctorNode);
        int line = node.startLine();

        // Observers — register callback as lifecycle event
        if (OBSERVER_TYPES.contains(ctorName) && argsNode != null && argsNode.namedChildCount() >= 1) {
            TreeSitterRuntime.AstNode firstArg = argsNode.namedChild(0);
            if (isJsHandlerExpr(firstArg)) {
                // The originator is the bound variable, so const ro = new ResizeObserver(cb) gives
                // ro; otherwise it is the owner name. The event type is the observer constructor's
                // name.
                String originator = boundVarName != null && !boundVarName.isEmpty()
                        ? boundVarName : callable.ownerName;
                registerJsCallbackEvent(EventCategory.LIFECYCLE, originator, ctorName, firstArg,
                        callable, varTypes, callables, rawEvents, idCounter, line);
                callable.adapterWireCount++;
                // The observer's other arguments are not walked on this path. An inline callback
                // body is walked inside registerJsCallbackEvent.
                return;
            }
        }

        // WebSocket / EventSource / Worker — milestones
        if (ctorName.equals("WebSocket") || ctorName.equals("EventSource") || ctorName.equals("Worker")) {
            // WebSocket, EventSource and Worker appear only as milestones and add no edge. Other
            // non-builtin constructors are recorded with the constructor name as both receiver
            // hint and method. Resolution can then find them as Foo#Foo, the key constructors are
            // indexed under.
            callable.milestones.add("new " + ctorName + "(...)");
        } else if (!ctorName.isEmpty() && !isStandardJsBuiltinCtor(ctorName)) {
            // Regular constructor call — track as call
            callable.calls.add(new RawJsCall(ctorName, ctorName, ctorName, true, false, line));
        }

        // Walk constructor arguments for nested calls
        if (argsNode != null) {
            walkJsBody(argsNode, callable, varTypes, null, callables, rawEvents, idCounter);
        }
    }

    /**
     * Classifies a call and returns after the first pattern that registers an event. Calls
     * matching no pattern are checked for milestones, then recorded unless their method name is
     * builtin, and their arguments are walked.
     */
    private static void handleJsCallExpression(TreeSitterRuntime.AstNode node, RawCallable callable,
                                               Map<String, String> varTypes, String boundVarName,
                                               List<RawCallable> callables, List<RawEvent> rawEvents,
                                               int[] idCounter) {
        TreeSitterRuntime.AstNode fnNode = node.field("function");
        TreeSitterRuntime.AstNode argsNode = node.field("arguments");
        if (fnNode == null) return;

        int line = node.startLine();
        int argCount = argsNode != null ? argsNode.namedChildCount() : 0;

        // Member-call pattern: receiver.method(args)
        TreeSitterRuntime.AstNode receiver = null;
        String methodName;
        if (fnNode.type().equals("member_expression")) {
            receiver = fnNode.field("object");
            TreeSitterRuntime.AstNode prop = fnNode.field("property");
            methodName = prop != null ? prop.text().trim() : "";
        } else if (fnNode.type().equals("identifier")) {
            methodName = fnNode.text().trim();
        } else {
            // Computed call like arr[0]() — walk fn and args
            walkJsBody(fnNode, callable, varTypes, null, callables, rawEvents, idCounter);
            // Calls whose callee is neither a member nor an identifier, e.g. arr[0](), are not
            // recorded; only the callee and the arguments are walked.
            if (argsNode != null) walkJsBody(argsNode, callable, varTypes, null, callables, rawEvents, idCounter);
            return;
        }

        // Receiver text is flattened and cut to 36 characters. It is used for display and for the
        // substring checks in classification and milestones.
        String receiverText = receiver != null ? compactText(receiver.text(), 36) : "";

        // ── addEventListener(eventType, handler) with 2+ args ─────────────────
        if (methodName.equals("addEventListener") && argCount >= 2) {
            // The event name is the first argument's text with one pair of quotes removed, so a
            // non-literal such as EVENTS.SAVE is kept as written. A non-handler second argument
            // falls through to the generic call path.
            TreeSitterRuntime.AstNode rawEventArg = argsNode.namedChild(0);
            String eventType = stripQuotes(rawEventArg.text());
            TreeSitterRuntime.AstNode handlerArg = argsNode.namedChild(1);
            String originator = friendlyJsOriginator(receiver, callable.ownerName);
            // Example: window.addEventListener('resize', onResize) is classified LIFECYCLE with
            // originator window.
            EventCategory category = classifyDomEventName(eventType, receiverText);
            if (isJsHandlerExpr(handlerArg)) {
                registerJsCallbackEvent(category, originator, eventType, handlerArg,
                        callable, varTypes, callables, rawEvents, idCounter, line);
                // Registration returns before the argument walk, so an inline handler's calls go
                // only to its own handler callable, not to the registering function.
                callable.adapterWireCount++;
                return;
            }
        }

        // ── Timer / rAF callbacks ──────────────────────────────────────────────
        if ((methodName.equals("setInterval") || methodName.equals("setTimeout") || methodName.equals("requestAnimationFrame")) && argCount >= 1) {
            // The method name is matched whatever the receiver is, so window.setTimeout(...)
            // qualifies too.
            TreeSitterRuntime.AstNode cb = argsNode.namedChild(0);
            if (isJsHandlerExpr(cb)) {
                String delayHint = "";
                // The delay is shown as written, up to 14 characters. setTimeout(tick, 500) gives
                // "setTimeout (500ms)" and setInterval(poll, RATE) gives "setInterval (RATE)";
                // requestAnimationFrame never shows a delay.
                if (argCount >= 2 && !methodName.equals("requestAnimationFrame")) {
                    delayHint = compactText(argsNode.namedChild(1).text(), 14);
                }
                String eventType = delayHint.isEmpty()
                        ? methodName : methodName + " (" + (isAllDigits(delayHint) ? delayHint + "ms" : delayHint) + ")";
                // Example: const id = setInterval(poll, 1000) inside a callable owned by App gives
                // originator App.id. Without a bound variable the originator is just the owner.
                String originator = boundVarName != null && !boundVarName.isEmpty()
                        ? callable.ownerName + "." + boundVarName : callable.ownerName;
                String rootKey = registerJsCallbackEvent(EventCategory.TIMER_ASYNC, originator,
                        eventType, cb, callable, varTypes, callables, rawEvents, idCounter, line);
                // Timers are the only registrations that also become handoffs. The registering
                // callable gets a boundary milestone and a spawn pointing at the new event's root,
                // which a trace shows as a handoff link.
                if (rootKey != null) {
                    callable.milestones.add("spawns " + eventType + " [boundary]");
                    callable.spawnedEventKeys.add(new RawSpawn(rootKey, line));
                }
                return;
            }
        }

        // ── HTTP route registration ────────────────────────────────────────────
        if (receiver != null && HTTP_ROUTE_METHODS.contains(methodName) && argCount >= 2) {
            // Example: app.get('/api/users', auth, listUsers) yields the event "GET /api/users",
            // handled by listUsers, the last argument. Arguments in between are not walked, and a
            // first argument not starting with / falls through.
            TreeSitterRuntime.AstNode firstArg = argsNode.namedChild(0);
            TreeSitterRuntime.AstNode lastArg = argsNode.namedChild(argCount - 1);
            String routePath = firstArg != null ? stripQuotes(firstArg.text()) : "";
            if (routePath.startsWith("/") && isJsHandlerExpr(lastArg)) {
                String originator = friendlyJsOriginator(receiver, callable.ownerName);
                String eventType = methodName.toUpperCase(Locale.ROOT) + " " + routePath;
                registerJsCallbackEvent(EventCategory.ROUTE_IO, originator, eventType, lastArg,
                        callable, varTypes, callables, rawEvents, idCounter, line);
                callable.adapterWireCount++;
                return;
            }
        }

        // ── .on(eventName, handler) EventEmitter pattern ──────────────────────
        if (receiver != null && (methodName.equals("on") || methodName.equals("once")) && argCount >= 2) {
            // Emitter-style on/once calls need a string literal name and a handler-like last
            // argument. For example, socket.on('message', handle) is classified ROUTE_IO because
            // the receiver text contains socket.
            TreeSitterRuntime.AstNode firstArg = argsNode.namedChild(0);
            TreeSitterRuntime.AstNode lastArg = argsNode.namedChild(argCount - 1);
            if (firstArg != null && firstArg.type().equals("string") && isJsHandlerExpr(lastArg)) {
                String eventName = stripQuotes(firstArg.text());
                String originator = friendlyJsOriginator(receiver, callable.ownerName);
                EventCategory cat = classifyDomEventName(eventName, receiverText);
                registerJsCallbackEvent(cat, originator, eventName, lastArg,
                        callable, varTypes, callables, rawEvents, idCounter, line);
                callable.adapterWireCount++;
                return;
            }
        }

        // ── Milestones ────────────────────────────────────────────────────────
        recordJsMilestone(receiverText, methodName, argsNode, callable);

        // ── First-order call — record + walk receiver + args ──────────────────
        if (receiver != null && (receiver.type().equals("call_expression") || receiver.type().equals("new_expression"))) {
            // Chained calls such as fetch(url).then(fn) reach the inner call through their
            // receiver. Other receiver forms are not walked here.
            walkJsBody(receiver, callable, varTypes, null, callables, rawEvents, idCounter);
        }

        boolean isThis = receiver != null && receiver.type().equals("this");
        // The receiver hint is the owner name for this.method(), or an inferred type where one is
        // known. Failing that, it is the receiver identifier itself, so charts.render() keeps
        // charts for namespace lookup. For this.field it is the field's type, or else the field
        // name.
        String receiverType = "";
        if (receiver == null) {
            receiverType = "";
        } else if (isThis) {
            receiverType = callable.ownerName;
        } else {
            // Try var type lookup
            receiverType = inferJsExprType(receiver, varTypes, callable.ownerName);
            if (receiverType.isEmpty() && receiver.type().equals("identifier")) {
                receiverType = receiver.text().trim();
            } else if (receiverType.isEmpty() && receiver.type().equals("member_expression")) {
                TreeSitterRuntime.AstNode inner = receiver.field("object");
                TreeSitterRuntime.AstNode innerProp = receiver.field("property");
                if (inner != null && inner.type().equals("this") && innerProp != null) {
                    String propText = innerProp.text().trim();
                    receiverType = varTypes.getOrDefault("this." + propText, propText);
                }
            }
        }

        // Builtin names are skipped even on user objects, so store.get() or list.add() is never
        // recorded as a call.
        if (!methodName.isEmpty() && !BUILTIN_METHOD_NAMES.contains(methodName)) {
            callable.calls.add(new RawJsCall(receiverText, receiverType, methodName,
                    false, isThis, line));
        }

        // Arguments are walked after recording, so for save(load()) the call list holds save
        // before load.
        if (argsNode != null) {
            walkJsBody(argsNode, callable, varTypes, null, callables, rawEvents, idCounter);
        }
    }

    // ── Event registration helpers ─────────────────────────────────────────────

    private static void registerOnPropEvent(TreeSitterRuntime.AstNode objNode, String propName,
                                            TreeSitterRuntime.AstNode handler, RawCallable callable,
                                            Map<String, String> varTypes, List<RawCallable> callables,
                                            List<RawEvent> rawEvents, int[] idCounter, int line) {
        // Maps an on* property to a category and strips the on prefix for the event type. For
        // example, btn.onclick = save gives a UI_EVENT named click; onload and onreadystatechange
        // count as STARTUP.
        String propLower = propName.toLowerCase(Locale.ROOT);
        String originator = friendlyJsOriginator(objNode, callable.ownerName);
        EventCategory cat;
        if (propLower.equals("onload") || propLower.equals("onreadystatechange")) {
            cat = EventCategory.STARTUP;
        } else if (ON_PROP_IO_EVENTS.contains(propLower)) {
            cat = EventCategory.ROUTE_IO;
        } else if (ON_PROP_LIFECYCLE_EVENTS.contains(propLower)) {
            cat = EventCategory.LIFECYCLE;
        } else {
            cat = EventCategory.UI_EVENT;
        }
        registerJsCallbackEvent(cat, originator,
                propLower.startsWith("on") ? propLower.substring(2) : propName,
                handler, callable, varTypes, callables, rawEvents, idCounter, line);
        callable.adapterWireCount++;
    }

    /**
     * Register an event for a callback node.
     *
     * <ul>
     *   <li><b>Identifier handler</b> — synthetic adapter whose direct target is the named function.</li>
     *   <li><b>Member ref / bind</b> — same, with the receiver type as target hint.</li>
     *   <li><b>Inline arrow/function</b> — synthetic adapter node summarising what it calls.</li>
     * </ul>
     */
    private static String registerJsCallbackEvent(EventCategory category, String originator,
                                                   String eventType, TreeSitterRuntime.AstNode callbackNode,
                                                   RawCallable callable, Map<String, String> varTypes,
                                                   List<RawCallable> callables, List<RawEvent> rawEvents,
                                                   int[] idCounter, int line) {
        // Returns the root callable key of the new event, or null when the node is not a supported
        // form; in that case nothing is registered.
        if (callbackNode == null || callbackNode.isNull()) return null;
        String nodeType = callbackNode.type();

        // ── Direct identifier handler ─────────────────────────────────────────
        if (nodeType.equals("identifier")) {
            String funcName = callbackNode.text().trim();
            // Key example: src/ui.js#evref:3:save@42. The per-file counter keeps two references on
            // one line distinct.
            String eventKey = callable.relPath + "#evref:" + (++idCounter[0]) + ":" + funcName + "@" + line;
            RawCallable adapter = new RawCallable(eventKey, callable.relPath, callable.ownerName,
                    funcName, callable.path, callable.relPath, false, false, false, true, line, line);
            // An empty receiver makes the direct target resolve like an unqualified call: named
            // import first, then the same file, then top-level functions by name.
            adapter.directTargetRecv = "";
            adapter.directTargetName = funcName;
            callables.add(adapter);
            rawEvents.add(new RawEvent(category, originator, eventType,
                    funcName + "()", callable.relPath, callable.ownerName,
                    callable.path, callable.relPath, eventKey, line));
            return eventKey;
        }

        // ── Member expression reference: this.methodName or obj.methodName ─────
        if (nodeType.equals("member_expression")) {
            TreeSitterRuntime.AstNode objExpr = callbackNode.field("object");
            TreeSitterRuntime.AstNode propExpr = callbackNode.field("property");
            if (propExpr != null) {
                String methodName = propExpr.text().trim();
                // Receiver hint: the owner for this.method, an inferred type for typed variables
                // or this fields, else the plain identifier. Other receivers leave it empty.
                String receiverType = objExpr != null && objExpr.type().equals("this")
                        ? callable.ownerName
                        : (objExpr != null ? inferJsExprType(objExpr, varTypes, callable.ownerName) : "");
                if (receiverType.isEmpty() && objExpr != null && objExpr.type().equals("identifier")) {
                    receiverType = objExpr.text().trim();
                }
                String eventKey = callable.relPath + "#evref:" + (++idCounter[0]) + ":" + methodName + "@" + line;
                RawCallable adapter = new RawCallable(eventKey, callable.relPath, callable.ownerName,
                        methodName, callable.path, callable.relPath, false, false, false, true, line, line);
                adapter.directTargetRecv = receiverType;
                adapter.directTargetName = methodName;
                callables.add(adapter);
                rawEvents.add(new RawEvent(category, originator, eventType,
                        methodName + "()", callable.relPath, callable.ownerName,
                        callable.path, callable.relPath, eventKey, line));
                return eventKey;
            }
        }

        // ── .bind(this) call expression — unwrap the bind object ─────────────
        if (nodeType.equals("call_expression")) {
            TreeSitterRuntime.AstNode fn = callbackNode.field("function");
            if (fn != null && fn.type().equals("member_expression")) {
                TreeSitterRuntime.AstNode prop = fn.field("property");
                // this.onResize.bind(this) is registered as this.onResize; any arguments to bind
                // are ignored.
                if (prop != null && prop.text().trim().equals("bind")) {
                    return registerJsCallbackEvent(category, originator, eventType,
                            fn.field("object"), callable, varTypes, callables, rawEvents,
                            idCounter, line);
                }
            }
        }

        // ── Inline anonymous arrow / function expression ──────────────────────
        if (nodeType.equals("arrow_function") || nodeType.equals("function_expression")) {
            // Inline handlers get their own callable, e.g. src/ui.js#handler:4@42, whose body is
            // walked with a copy of the surrounding types.
            String handlerKey = callable.relPath + "#handler:" + (++idCounter[0]) + "@" + line;
            RawCallable handler = new RawCallable(handlerKey, callable.relPath, callable.ownerName,
                    "handler :" + line, callable.path, callable.relPath,
                    false, false, false, true, line, callbackNode.endLine());
            TreeSitterRuntime.AstNode body = callbackNode.field("body");
            if (body != null) {
                walkJsBody(body, handler, new HashMap<>(varTypes), null, callables, rawEvents, idCounter);
            }
            // The label is the first non-builtin call, else the first milestone, else text like
            // "handler :42". It serves as both the step name and the event's adapter label.
            String handlerLabel = summarizeCalls(handler, "handler :" + line);
            handler.displayNameOverride = handlerLabel;
            callables.add(handler);
            rawEvents.add(new RawEvent(category, originator, eventType,
                    handlerLabel, callable.relPath, callable.ownerName,
                    callable.path, callable.relPath, handlerKey, line));
            return handlerKey;
        }

        return null;
    }

    /**
     * Adds at most one milestone per call and ignores one already present on the callable.
     */
    private static void recordJsMilestone(String receiverText, String methodName,
                                          TreeSitterRuntime.AstNode argsNode, RawCallable callable) {
        String milestone = null;
        if (methodName.equals("fetch")) {
            String arg = argsNode != null && argsNode.namedChildCount() >= 1
                    ? stripQuotes(argsNode.namedChild(0).text()) : "";
            // For example, fetch('/api/items') gives fetch(/api/items); an empty argument or one
            // longer than 32 characters becomes fetch(...).
            milestone = arg.isEmpty() || arg.length() > 32 ? "fetch(...)" : "fetch(" + arg + ")";
        } else if (methodName.equals("send") && (
                receiverText.toLowerCase(Locale.ROOT).contains("ws")
                || receiverText.toLowerCase(Locale.ROOT).contains("socket")
                || receiverText.toLowerCase(Locale.ROOT).contains("xhr"))) {
            // send counts only when the lowercased receiver text contains ws, socket or xhr, e.g.
            // this.ws.send(...).
            milestone = receiverText + ".send(...)";
        } else if ((receiverText.equals("localStorage") || receiverText.equals("sessionStorage"))
                && (methodName.equals("setItem") || methodName.equals("getItem"))) {
            milestone = receiverText + "." + methodName + "()";
        } else if (methodName.equals("postMessage") || methodName.equals("pushState")) {
            milestone = methodName + "(...)";
        }
        if (milestone != null && !callable.milestones.contains(milestone)) {
            callable.milestones.add(milestone);
        }
    }

    // ── Project graph builder ──────────────────────────────────────────────────

    private static JsProjectGraph buildProjectGraph(List<ParsedJsFile> files) {
        // Builds the graph in passes: index callables, resolve imports, and resolve each
        // callable's calls into edges. It then finds utility files, filters raw events, and adds
        // uncalled roots.
        Map<String, RawCallable> callablesByKey = new LinkedHashMap<>();
        Map<String, ParsedJsFile> filesByRelPath = new LinkedHashMap<>();
        // Name indices are keyed by file#name, owner#name, name for top-level functions and
        // constructors, and bare name. Each holds every match, so one lookup can return several
        // candidates.
        Map<String, List<RawCallable>> callablesByFileAndName = new HashMap<>();
        Map<String, List<RawCallable>> callablesByOwnerAndName = new HashMap<>();
        Map<String, List<RawCallable>> topLevelOrCtorByName = new HashMap<>();
        Map<String, List<RawCallable>> callablesByName = new HashMap<>();

        for (ParsedJsFile file : files) {
            filesByRelPath.put(file.relPath, file);
            for (RawCallable c : file.callables) {
                callablesByKey.put(c.key, c);
                // Adapters stay reachable by key only.
                if (c.isSyntheticAdapter) continue;
                callablesByFileAndName.computeIfAbsent(file.relPath + "#" + c.name,
                        k -> new ArrayList<>()).add(c);
                callablesByOwnerAndName.computeIfAbsent(c.ownerName + "#" + c.name,
                        k -> new ArrayList<>()).add(c);
                if (c.topLevel || c.isConstructor) {
                    topLevelOrCtorByName.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c);
                }
                callablesByName.computeIfAbsent(c.name, k -> new ArrayList<>()).add(c);
            }
        }

        // Resolve imports to target files
        Map<String, Map<String, ImportTarget>> importsByFile = new HashMap<>();
        // Per file, maps each local binding name to its resolved target. Imports of files that
        // were not parsed are left out.
        for (ParsedJsFile file : files) {
            Map<String, ImportTarget> importedNames = new HashMap<>();
            for (RawImport imp : file.imports) {
                String targetFile = resolveRelativeJsPath(file.relPath, imp.specifier, filesByRelPath);
                // Unresolved imports are dropped, so calls through them fall through to the later
                // resolution steps.
                if (targetFile != null) {
                    importedNames.put(imp.localName,
                            new ImportTarget(targetFile, imp.importedName, imp.isNamespace));
                }
            }
            importsByFile.put(file.relPath, importedNames);
        }

        Map<String, List<ResolvedEdge>> resolvedCalls = new HashMap<>();
        // calledKeys marks every callable that is the target of any edge. callerFiles and
        // calleeFiles record cross-file relations per file for the utility test.
        Set<String> calledKeys = new HashSet<>();
        Map<String, Set<String>> callerFiles = new HashMap<>();
        Map<String, Set<String>> calleeFiles = new HashMap<>();

        for (ParsedJsFile file : files) {
            Map<String, ImportTarget> fileImports = importsByFile.getOrDefault(file.relPath, Map.of());
            for (RawCallable c : file.callables) {
                List<ResolvedEdge> edges = new ArrayList<>();

                // Direct handler binding (from registerJsCallbackEvent)
                if (c.directTargetName != null) {
                    // An adapter's handler reference is resolved first, at the adapter's own line,
                    // so its edge precedes any call edges.
                    resolveJsCall(c.directTargetRecv, c.directTargetName, false,
                            file, c, fileImports, callablesByFileAndName, callablesByOwnerAndName,
                            topLevelOrCtorByName, callablesByName, c.startLine, edges,
                            calledKeys, callerFiles, calleeFiles);
                }

                for (RawJsCall call : c.calls) {
                    resolveJsCall(call.receiverHint, call.methodName, call.isConstructor,
                            file, c, fileImports, callablesByFileAndName, callablesByOwnerAndName,
                            topLevelOrCtorByName, callablesByName, call.line, edges,
                            calledKeys, callerFiles, calleeFiles);
                }

                // Callables that wire event listeners get a boundary milestone
                if (c.adapterWireCount > 0) {
                    // Example: two registrations give "wires 2 event listeners [boundary]". The
                    // contains check matters because cached callables persist across analyze runs
                    // and would otherwise gain the label again.
                    String wireLabel = "wires " + c.adapterWireCount
                            + (c.adapterWireCount == 1 ? " event listener" : " event listeners")
                            + " [boundary]";
                    if (!c.milestones.contains(wireLabel)) {
                        c.milestones.add(wireLabel);
                    }
                }

                resolvedCalls.put(c.key, edges);
            }
        }

        // ── Utility file detection ───────────────────────────────────────────
        Set<String> utilityFiles = new HashSet<>();
        // A utility file has no events, calls nothing in other files, and is called from many
        // others; the test applies only to projects of 6 or more parsed files. With 20 files the
        // caller threshold is max(3, 5) = 5; with 8 files it is max(3, 2) = 3.
        for (ParsedJsFile file : files) {
            if (!file.rawEvents.isEmpty()) continue;
            Set<String> callees = calleeFiles.getOrDefault(file.relPath, Set.of());
            Set<String> callers = callerFiles.getOrDefault(file.relPath, Set.of());
            if (callees.isEmpty() && files.size() >= 6
                    && callers.size() >= Math.max(3, (int) (files.size() * 0.25))) {
                utilityFiles.add(file.relPath);
            }
        }

        // ── Raw event catalog ────────────────────────────────────────────────
        List<RawEvent> allRaw = new ArrayList<>();
        Map<String, List<RawEvent>> timerByFile = new HashMap<>();
        // Roots of kept events. A callable that is already an event root is not offered again as
        // an uncalled root.
        Set<String> eventRootKeys = new HashSet<>();

        for (ParsedJsFile file : files) {
            for (RawEvent re : file.rawEvents) {
                RawCallable rootCallable = callablesByKey.get(re.rootCallableKey);
                // A hover event such as mouseenter is dropped when its root has no edges,
                // milestones or spawns, e.g. a handler that only calls classList.toggle.
                List<ResolvedEdge> outgoing = rootCallable != null
                        ? resolvedCalls.getOrDefault(rootCallable.key, List.of()) : List.of();
                // Drop cosmetic hover entries with no meaningful behavior
                if (re.category == EventCategory.UI_EVENT
                        && COSMETIC_HOVER_EVENTS.contains(re.eventType.toLowerCase(Locale.ROOT))
                        && outgoing.isEmpty()
                        && (rootCallable == null
                            || (rootCallable.milestones.isEmpty() && rootCallable.spawnedEventKeys.isEmpty()))) {
                    continue;
                }
                allRaw.add(re);
                eventRootKeys.add(re.rootCallableKey);
                if (re.category == EventCategory.TIMER_ASYNC) {
                    timerByFile.computeIfAbsent(file.relPath, k -> new ArrayList<>()).add(re);
                }
            }
        }

        // ── Uncalled exported roots ──────────────────────────────────────────
        for (ParsedJsFile file : files) {
            // Files judged utility never contribute uncalled roots.
            if (utilityFiles.contains(file.relPath)) continue;
            for (RawCallable c : file.callables) {
                // Candidates are exported or top-level named functions that nothing calls, that
                // are not already event roots, and that are not tiny getters. They must also do
                // something: have edges, milestones or spawns. A name starting with < excludes the
                // module callable.
                if (c.isSyntheticAdapter || c.isConstructor) continue;
                if (c.name.startsWith("<")) continue;
                if (!c.exported && !c.topLevel) continue;
                if (calledKeys.contains(c.key)) continue;
                if (eventRootKeys.contains(c.key)) continue;
                if (isSimpleJsGetter(c.name, c.endLine - c.startLine + 1)) continue;
                List<ResolvedEdge> out = resolvedCalls.getOrDefault(c.key, List.of());
                if (out.isEmpty() && c.milestones.isEmpty() && c.spawnedEventKeys.isEmpty()) continue;

                // The event type reads export name() or fn name(). When a handler reference
                // resolves through its adapter, the handler counts as called and is not listed
                // here.
                allRaw.add(new RawEvent(EventCategory.UNCALLED_ROOT, c.ownerName,
                        (c.exported ? "export " : "fn ") + c.name + "()",
                        c.name + "()", file.relPath, c.ownerName, file.path,
                        file.relPath, c.key, c.startLine));
            }
        }

        return new JsProjectGraph(callablesByKey, resolvedCalls, utilityFiles, allRaw, timerByFile);
    }

    /**
     * Tries the strategies in order and stops at the first that finds candidates. Steps 5 and 6
     * can find candidates yet add no edges when there are too many.
     */
    private static void resolveJsCall(String receiverHint, String methodName, boolean isConstructor,
                                      ParsedJsFile file, RawCallable sourceCallable,
                                      Map<String, ImportTarget> fileImports,
                                      Map<String, List<RawCallable>> byFileName,
                                      Map<String, List<RawCallable>> byOwnerName,
                                      Map<String, List<RawCallable>> byTopLevelName,
                                      Map<String, List<RawCallable>> byName,
                                      int callLine, List<ResolvedEdge> edges,
                                      Set<String> calledKeys,
                                      Map<String, Set<String>> callerFiles,
                                      Map<String, Set<String>> calleeFiles) {
        if (methodName == null || methodName.isEmpty()) return;

        // 1. Import-namespace resolution (e.g., charts.render())
        if (receiverHint != null && !receiverHint.isEmpty() && fileImports.containsKey(receiverHint)) {
            // Example: with import * as charts from './charts', charts.render() looks up
            // src/charts.js#render. The receiver hint is the identifier because charts has no
            // inferred type.
            ImportTarget target = fileImports.get(receiverHint);
            String key = target.targetRelPath + "#" + methodName;
            List<RawCallable> candidates = byFileName.get(key);
            if (candidates != null && !candidates.isEmpty()) {
                addResolvedTargets(sourceCallable, candidates, FlowTrace.EdgeKind.DIRECT, callLine,
                        edges, calledKeys, callerFiles, calleeFiles);
                return;
            }
        }

        // 2. Named import resolution (e.g., renderChart() when imported by name)
        if ((receiverHint == null || receiverHint.isEmpty() || isConstructor)
                && fileImports.containsKey(methodName)) {
            ImportTarget target = fileImports.get(methodName);
            // A default import is looked up under its local name: import renderChart from
            // './chart' makes renderChart() look for chart#renderChart. An aliased named import
            // uses the exported name, so paint() imported as { draw as paint } looks for draw.
            String resolvedName = target.importedName.equals("default") ? methodName : target.importedName;
            String key = target.targetRelPath + "#" + resolvedName;
            List<RawCallable> candidates = byFileName.get(key);
            if (candidates != null && !candidates.isEmpty()) {
                addResolvedTargets(sourceCallable, candidates, FlowTrace.EdgeKind.DIRECT, callLine,
                        edges, calledKeys, callerFiles, calleeFiles);
                return;
            }
        }

        // 3. Owner-type resolution (this.method() or a typed receiver)
        if (receiverHint != null && !receiverHint.isEmpty()) {
            // Owner matching is project-wide: receiver hint Editor with method save matches every
            // Editor#save in any file.
            List<RawCallable> sameOwner = byOwnerName.get(receiverHint + "#" + methodName);
            if (sameOwner != null && !sameOwner.isEmpty()) {
                addResolvedTargets(sourceCallable, sameOwner, FlowTrace.EdgeKind.DIRECT, callLine,
                        edges, calledKeys, callerFiles, calleeFiles);
                return;
            }
        }

        // 4. Same-file function resolution
        String sameFileKey = file.relPath + "#" + methodName;
        // When earlier steps fail, obj.save() resolves to every save defined in this file,
        // whatever obj is.
        List<RawCallable> sameFile = byFileName.get(sameFileKey);
        if (sameFile != null && !sameFile.isEmpty()) {
            addResolvedTargets(sourceCallable, sameFile, FlowTrace.EdgeKind.DIRECT, callLine,
                    edges, calledKeys, callerFiles, calleeFiles);
            return;
        }

        // 5. Top-level / constructor resolution by name for unqualified calls
        if (receiverHint == null || receiverHint.isEmpty() || isConstructor) {
            // Unqualified calls match top-level functions and constructors by name across the
            // project. One candidate gives a DIRECT edge and two or three give POLYMORPHIC edges.
            // More than three give none, and the search still ends here.
            List<RawCallable> topLevel = byTopLevelName.get(methodName);
            if (topLevel != null && !topLevel.isEmpty()) {
                FlowTrace.EdgeKind kind = topLevel.size() == 1
                        ? FlowTrace.EdgeKind.DIRECT : FlowTrace.EdgeKind.POLYMORPHIC;
                if (topLevel.size() <= 3) {
                    addResolvedTargets(sourceCallable, topLevel, kind, callLine,
                            edges, calledKeys, callerFiles, calleeFiles);
                }
                return;
            }
        }

        // 6. Project-wide name fallback, only with a real receiver and no builtin clash.
        if (receiverHint != null && !receiverHint.isEmpty()
                && !BUILTIN_METHOD_NAMES.contains(methodName)
                && methodName.length() >= 4) {
            // Last resort for calls with a receiver: a non-builtin name of at least 4 characters
            // gets POLYMORPHIC edges when it is defined once or twice anywhere. Three or more
            // definitions give none.
            List<RawCallable> global = byName.get(methodName);
            if (global != null && global.size() >= 1 && global.size() <= 2) {
                addResolvedTargets(sourceCallable, global, FlowTrace.EdgeKind.POLYMORPHIC, callLine,
                        edges, calledKeys, callerFiles, calleeFiles);
            }
        }
    }

    private static void addResolvedTargets(RawCallable sourceCallable,
                                            List<RawCallable> candidates,
                                            FlowTrace.EdgeKind kind, int callLine,
                                            List<ResolvedEdge> edges, Set<String> calledKeys,
                                            Map<String, Set<String>> callerFiles,
                                            Map<String, Set<String>> calleeFiles) {
        // Self-calls are skipped, so recursion adds no edge and does not mark the callable as
        // called.
        for (RawCallable candidate : candidates) {
            if (candidate.key.equals(sourceCallable.key)) continue;
            edges.add(new ResolvedEdge(candidate.key, kind, callLine));
            calledKeys.add(candidate.key);
            // Only cross-file edges feed the utility-file statistics.
            if (!sourceCallable.relPath.equals(candidate.relPath)) {
                callerFiles.computeIfAbsent(candidate.relPath, k -> new HashSet<>())
                        .add(sourceCallable.relPath);
                calleeFiles.computeIfAbsent(sourceCallable.relPath, k -> new HashSet<>())
                        .add(candidate.relPath);
            }
        }
    }

    // ── Event catalog builder ──────────────────────────────────────────────────

    private static List<EventEntry> buildEventCatalog(JsProjectGraph graph) {
        // Assigns every id before running any trace. trace fills its id lookup on first use and
        // does not refill it, so this order is required.
        List<EventEntry> events = new ArrayList<>(graph.rawEvents.size());
        Map<String, Integer> idCounts = new HashMap<>();
        for (RawEvent re : graph.rawEvents) {
            // Example id: jsevt:src/ui.js:42:window:resize. A second event with the same text gets
            // the suffix #2 and a third gets #3, in raw event order.
            String base = "jsevt:" + re.relPath + ":" + re.line
                    + ":" + re.originator + ":" + re.eventType;
            int ord = idCounts.merge(base, 1, Integer::sum);
            re.assignedId = ord == 1 ? base : base + "#" + ord;
        }
        for (RawEvent re : graph.rawEvents) {
            // Each event is traced 3 hops deep without utility noise. The stored entry takes its
            // distinct file count and maximum hop from that trace.
            FlowTrace trace = graph.trace(new EventEntry(
                    re.assignedId, re.category, re.originator, re.eventType, re.adapterLabel,
                    re.relPath, re.path, re.ownerName, re.rootCallableKey, re.line, 1, 0), 3, false);
            events.add(new EventEntry(re.assignedId, re.category, re.originator, re.eventType,
                    re.adapterLabel, re.relPath, re.path, re.ownerName, re.rootCallableKey,
                    re.line, trace.getDistinctFileCount(), trace.getMaxObservedHop()));
        }
        // Sorted by category order, then by originator and event type ignoring case, then by line.
        events.sort(Comparator
                .comparingInt((EventEntry e) -> e.getCategory().ordinal())
                .thenComparing(EventEntry::getOriginator, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(EventEntry::getEventType, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(EventEntry::getLineNumber));
        return events;
    }

    // ── Import extraction ──────────────────────────────────────────────────────

    /** Extract ES module imports from an {@code import_statement} node. */
    private static void extractEsImport(TreeSitterRuntime.AstNode importNode, List<RawImport> imports) {
        TreeSitterRuntime.AstNode source = importNode.field("source");
        if (source == null) return;
        String specifier = stripQuotes(source.text());
        // Bare package specifiers are skipped, so only relative imports reach resolution.
        if (!specifier.startsWith(".")) return; // Only relative imports

        for (int i = 0; i < importNode.namedChildCount(); i++) {
            TreeSitterRuntime.AstNode child = importNode.namedChild(i);
            if (child == null || !child.type().equals("import_clause")) continue;

            for (int j = 0; j < child.namedChildCount(); j++) {
                TreeSitterRuntime.AstNode clause = child.namedChild(j);
                if (clause == null) continue;
                String clauseType = clause.type();

                if (clauseType.equals("identifier")) {
                    // Default import: import Foo from './foo'
                    String localName = clause.text().trim();
                    // Default imports are stored with importedName "default" and later resolved by
                    // their local name.
                    imports.add(new RawImport(localName, "default", specifier, false));

                } else if (clauseType.equals("namespace_import")) {
                    // Namespace import: import * as Foo from './foo'
                    // The identifier inside namespace_import is the local alias
                    TreeSitterRuntime.AstNode nsId = findFirstChildOfType(clause, "identifier");
                    if (nsId != null) {
                        // Namespace imports use "*" and are matched by receiver during resolution.
                        imports.add(new RawImport(nsId.text().trim(), "*", specifier, true));
                    }

                } else if (clauseType.equals("named_imports")) {
                    // Named imports: { Foo, Bar as Baz }
                    for (int k = 0; k < clause.namedChildCount(); k++) {
                        TreeSitterRuntime.AstNode spec = clause.namedChild(k);
                        if (spec == null || !spec.type().equals("import_specifier")) continue;
                        TreeSitterRuntime.AstNode nameNode = spec.field("name");
                        TreeSitterRuntime.AstNode aliasNode = spec.field("alias");
                        if (nameNode == null) continue;
                        String importedName = nameNode.text().trim();
                        // An alias maps the local name to the exported name.
                        String localName = aliasNode != null ? aliasNode.text().trim() : importedName;
                        imports.add(new RawImport(localName, importedName, specifier, false));
                    }
                }
            }
        }
    }

    /** Detect {@code const foo = require('./foo')} pattern. */
    private static boolean isRequireCall(TreeSitterRuntime.AstNode valueNode) {
        // Matches only a bare require(...) call; member forms such as module.require(...) are not
        // treated as imports.
        if (valueNode == null || !valueNode.type().equals("call_expression")) return false;
        TreeSitterRuntime.AstNode fn = valueNode.field("function");
        return fn != null && fn.type().equals("identifier") && fn.text().trim().equals("require");
    }

    private static void extractCommonJsImport(TreeSitterRuntime.AstNode nameNode,
                                               TreeSitterRuntime.AstNode callNode,
                                               List<RawImport> imports) {
        TreeSitterRuntime.AstNode args = callNode.field("arguments");
        // A require with no argument is ignored. The first argument must be a relative path once
        // quotes are stripped.
        if (args == null || args.namedChildCount() < 1) return;
        TreeSitterRuntime.AstNode specArg = args.namedChild(0);
        String specifier = stripQuotes(specArg.text());
        if (!specifier.startsWith(".")) return; // Only relative paths

        if (nameNode.type().equals("identifier")) {
            // const path = require('./path') — namespace-style
            String localName = nameNode.text().trim();
            // A whole-module binding acts like a namespace: mod.fn() resolves into the required
            // file.
            imports.add(new RawImport(localName, "*", specifier, true));

        } else if (nameNode.type().equals("object_pattern")) {
            // const { resolveFile, tryResolve } = require('./resolver')
            for (int i = 0; i < nameNode.namedChildCount(); i++) {
                // Only shorthand and key: value entries are read. Other pattern forms, such as
                // rest elements or defaults, are skipped.
                TreeSitterRuntime.AstNode part = nameNode.namedChild(i);
                if (part == null) continue;
                if (part.type().equals("shorthand_property_identifier_pattern")) {
                    // { foo } — imports foo by its own name
                    String name = part.text().trim();
                    imports.add(new RawImport(name, name, specifier, false));
                } else if (part.type().equals("pair_pattern")) {
                    // { foo: bar } — key = imported name, value = local binding
                    TreeSitterRuntime.AstNode keyNode = part.field("key");
                    TreeSitterRuntime.AstNode valNode = part.field("value");
                    if (keyNode != null && valNode != null) {
                        String importedName = keyNode.text().trim();
                        String localName = valNode.text().trim();
                        imports.add(new RawImport(localName, importedName, specifier, false));
                    }
                }
            }
        }
    }

    /** Resolve a relative specifier from the importing file's dir to a project-relative path. */
    private static String resolveRelativeJsPath(String importerRelPath, String specifier,
                                                 Map<String, ParsedJsFile> byRelPath) {
        // Example: importer src/ui/app.js with ../lib/chart normalizes to src/lib/chart.
        // Resolution tries that exact path, then each extension in JS_EXTENSIONS order, then index
        // files; the first parsed file found wins, else null.
        if (specifier == null || !specifier.startsWith(".")) return null;
        int lastSlash = importerRelPath.lastIndexOf('/');
        String importerDir = lastSlash >= 0 ? importerRelPath.substring(0, lastSlash) : "";
        Path base = importerDir.isEmpty()
                ? Path.of(specifier)
                : Path.of(importerDir, specifier);
        // Platform separators are turned into forward slashes to match relative paths.
        String normalized = base.normalize().toString().replace('\\', '/');
        // Strip leading "./"
        if (normalized.startsWith("./")) normalized = normalized.substring(2);

        // Exact match
        if (byRelPath.containsKey(normalized)) return normalized;
        // Try with each JS extension
        for (String ext : JS_EXTENSIONS) {
            if (byRelPath.containsKey(normalized + ext)) return normalized + ext;
        }
        // Try index files under a directory path
        for (String ext : JS_EXTENSIONS) {
            if (byRelPath.containsKey(normalized + "/index" + ext)) return normalized + "/index" + ext;
        }
        return null;
    }

    /**
     * The order sets precedence when several files share a base name, starting with .js.
     */
    private static final String[] JS_EXTENSIONS = {".js", ".mjs", ".cjs", ".jsx", ".ts", ".tsx"};

    // ── this.x = new Foo() collection ─────────────────────────────────────────

    private static void collectThisFieldAssignments(TreeSitterRuntime.AstNode node,
                                                     Map<String, String> classVarTypes,
                                                     String className) {
        // Walks the whole constructor subtree, nested functions included. A later assignment to
        // the same field overwrites an earlier type.
        if (node == null || node.isNull()) return;
        if (node.type().equals("assignment_expression")) {
            TreeSitterRuntime.AstNode left = node.field("left");
            TreeSitterRuntime.AstNode right = node.field("right");
            if (left != null && left.type().equals("member_expression") && right != null) {
                TreeSitterRuntime.AstNode obj = left.field("object");
                TreeSitterRuntime.AstNode prop = left.field("property");
                if (obj != null && obj.type().equals("this") && prop != null) {
                    String inferredType = inferJsExprType(right, classVarTypes, className);
                    if (!inferredType.isEmpty()) {
                        classVarTypes.put("this." + prop.text().trim(), inferredType);
                    }
                }
            }
        }
        for (int i = 0; i < node.namedChildCount(); i++) {
            collectThisFieldAssignments(node.namedChild(i), classVarTypes, className);
        }
    }

    // ── Expression type inference ──────────────────────────────────────────────

    private static String inferJsExprType(TreeSitterRuntime.AstNode expr,
                                          Map<String, String> varTypes, String ownerName) {
        // Only four forms yield a type: new X() gives X, this gives the owner, and an identifier
        // or this.field gives its recorded type. Everything else, including call results, gives an
        // empty string.
        if (expr == null || expr.isNull()) return "";
        String type = expr.type();
        if (type.equals("new_expression")) {
            return extractSimpleName(expr.field("constructor"));
        }
        if (type.equals("this")) {
            return ownerName;
        }
        if (type.equals("identifier")) {
            return varTypes.getOrDefault(expr.text().trim(), "");
        }
        if (type.equals("member_expression")) {
            TreeSitterRuntime.AstNode obj = expr.field("object");
            TreeSitterRuntime.AstNode prop = expr.field("property");
            if (obj != null && obj.type().equals("this") && prop != null) {
                return varTypes.getOrDefault("this." + prop.text().trim(), "");
            }
        }
        return "";
    }

    // ── Classification helpers ─────────────────────────────────────────────────

    private static EventCategory classifyDomEventName(String eventType, String receiverHint) {
        // Startup and lifecycle names win regardless of receiver. IO names need a socket-like
        // receiver: message on socket is ROUTE_IO but on window is UI_EVENT. Anything else
        // defaults to UI_EVENT.
        String eventLower = eventType == null ? "" : eventType.toLowerCase(Locale.ROOT);
        String receiverLower = receiverHint == null ? "" : receiverHint.toLowerCase(Locale.ROOT);
        if (STARTUP_DOM_EVENTS.contains(eventLower)) return EventCategory.STARTUP;
        if (LIFECYCLE_DOM_EVENTS.contains(eventLower)) return EventCategory.LIFECYCLE;
        if (WS_IO_EVENTS.contains(eventLower)) {
            if (receiverLower.contains("ws") || receiverLower.contains("socket")
                    || receiverLower.contains("stream") || receiverLower.contains("source")) {
                return EventCategory.ROUTE_IO;
            }
        }
        return EventCategory.UI_EVENT;
    }

    private static boolean isOnEventProperty(String name) {
        // The on prefix check is case-sensitive but the set match is not, so onClick counts while
        // OnClick does not.
        if (name == null || !name.startsWith("on")) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.equals("onload") || lower.equals("onreadystatechange")
                || ON_PROP_UI_EVENTS.contains(lower) || ON_PROP_LIFECYCLE_EVENTS.contains(lower)
                || ON_PROP_IO_EVENTS.contains(lower);
    }

    /**
     * Handler-like values are function literals, identifiers, member references, and calls whose
     * text contains .bind(.
     */
    private static boolean isJsHandlerExpr(TreeSitterRuntime.AstNode node) {
        if (node == null || node.isNull()) return false;
        String type = node.type();
        return type.equals("arrow_function") || type.equals("function_expression")
                || type.equals("identifier") || type.equals("member_expression")
                || (type.equals("call_expression") && node.text().contains(".bind("));
    }

    /**
     * Constructors of these built-in types are recorded neither as calls nor as milestones, so new
     * Map() adds nothing.
     */
    private static boolean isStandardJsBuiltinCtor(String name) {
        return name.equals("Map") || name.equals("Set") || name.equals("WeakMap")
                || name.equals("WeakSet") || name.equals("Array") || name.equals("Object")
                || name.equals("Date") || name.equals("RegExp") || name.equals("Promise")
                || name.equals("Error") || name.equals("URL") || name.equals("URLSearchParams")
                || name.equals("FormData") || name.equals("Headers") || name.equals("AbortController")
                || name.equals("Float32Array") || name.equals("Uint8Array") || name.equals("Int32Array")
                || name.equals("Image") || name.equals("CustomEvent") || name.equals("Event");
    }

    private static boolean isSimpleJsGetter(String name, int bodyLines) {
        // Examples: getName over 5 lines counts, while setName over 5 lines does not, since
        // setters need 4 or fewer. Nothing over 6 lines counts.
        if (bodyLines > 6) return false;
        return name.startsWith("get") || name.startsWith("is") || name.startsWith("has")
                || (name.startsWith("set") && bodyLines <= 4);
    }

    private static String friendlyJsOriginator(TreeSitterRuntime.AstNode node, String fallback) {
        if (node == null || node.isNull()) return fallback;
        if (node.type().equals("this")) return fallback;
        // Examples: document.getElementById("save-btn") gives #save-btn,
        // document.querySelector('.menu') gives .menu, and this.canvas gives canvas. A bare this
        // gives the fallback owner name.
        String text = node.text().replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        // Compress long getElementById("long-id") to readable short form
        if (text.contains("getElementById(") || text.contains("querySelector(")) {
            // The selector is the first quoted string after the first parenthesis. An empty string
            // or a missing closing quote falls back to the general form below.
            int parenIdx = text.indexOf('(');
            int quoteStart = -1;
            if (parenIdx >= 0) {
                for (int i = parenIdx + 1; i < text.length(); i++) {
                    char c = text.charAt(i);
                    if (c == '"' || c == '\'' || c == '`') { quoteStart = i; break; }
                }
            }
            if (quoteStart >= 0) {
                int quoteEnd = text.indexOf(text.charAt(quoteStart), quoteStart + 1);
                if (quoteEnd > quoteStart + 1) {
                    String inner = text.substring(quoteStart + 1, quoteEnd);
                    // Only getElementById ids get a # prefix, and only when one is not already
                    // there.
                    String prefix = text.contains("getElementById") && !inner.startsWith("#") ? "#" : "";
                    return compactText(prefix + inner, 30);
                }
            }
        }
        // Other receivers are cut to 34 characters before a leading this. is dropped.
        String compact = compactText(text, 34);
        // Strip this. prefix for readability
        if (compact.startsWith("this.")) compact = compact.substring(5);
        return compact.isEmpty() ? fallback : compact;
    }

    /**
     * Picks the first call whose name is not builtin, then the first milestone, then the fallback;
     * e.g. calls to save and then render give save().
     */
    private static String summarizeCalls(RawCallable callable, String fallback) {
        for (RawJsCall call : callable.calls) {
            if (!BUILTIN_METHOD_NAMES.contains(call.methodName)) {
                return call.methodName + "()";
            }
        }
        if (!callable.milestones.isEmpty()) return callable.milestones.get(0);
        return fallback;
    }

    /**
     * Line preference: the first call, then the first spawn, then the callable's start line.
     */
    private static int firstCallLine(RawCallable callable) {
        if (!callable.calls.isEmpty()) return callable.calls.get(0).line;
        if (!callable.spawnedEventKeys.isEmpty()) return callable.spawnedEventKeys.get(0).line;
        return callable.startLine;
    }

    // ── Utility methods ────────────────────────────────────────────────────────

    private static String extractSimpleName(TreeSitterRuntime.AstNode node) {
        // A member expression returns only its last property; other node forms give an empty
        // string.
        if (node == null || node.isNull()) return "";
        if (node.type().equals("identifier")) return node.text().trim();
        if (node.type().equals("member_expression")) {
            TreeSitterRuntime.AstNode prop = node.field("property");
            return prop != null ? prop.text().trim() : "";
        }
        return "";
    }

    /**
     * Rejects destructuring patterns and names containing spaces, braces or dots, such as { a, b }
     * or a.b.
     */
    private static boolean isSimpleIdentifier(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '$') return false;
        }
        return true;
    }

    /**
     * Decides whether a timer delay gets an ms suffix; empty input returns false.
     */
    private static boolean isAllDigits(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Removes one matching pair of double, single or backtick quotes after trimming. A template
     * literal with placeholders keeps its ${...} text.
     */
    private static String stripQuotes(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() >= 2
                && ((s.startsWith("\"") && s.endsWith("\""))
                || (s.startsWith("'") && s.endsWith("'"))
                || (s.startsWith("`") && s.endsWith("`")))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * Collapses whitespace runs into single spaces and truncates to maxLen characters without an
     * ellipsis.
     */
    private static String compactText(String text, int maxLen) {
        if (text == null) return "";
        String flat = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return flat.length() > maxLen ? flat.substring(0, maxLen) : flat;
    }

    private static String fileNameOf(String relPath) {
        int slash = relPath.lastIndexOf('/');
        return slash >= 0 ? relPath.substring(slash + 1) : relPath;
    }

    /**
     * A dot at index 0 does not count as an extension, and only the last extension is removed, so
     * app.test.js gives app.test.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }

    /**
     * Searches direct named children only, not deeper descendants.
     */
    private static TreeSitterRuntime.AstNode findFirstChildOfType(TreeSitterRuntime.AstNode node, String type) {
        if (node == null || node.isNull()) return null;
        for (int i = 0; i < node.namedChildCount(); i++) {
            TreeSitterRuntime.AstNode child = node.namedChild(i);
            if (child != null && child.type().equals(type)) return child;
        }
        return null;
    }

    /**
     * Recursively collects JS and TS files. Minified .min.js and .min.mjs bundles and .d.ts
     * declaration files are skipped by their lowercased name.
     */
    private static void collectJsTsFiles(ProjectNode node, List<ProjectNode> results) {
        if (node == null) return;
        if (!node.isDirectory()) {
            ParserLanguage lang = ParserLanguage.forFileName(node.getName());
            if (lang == ParserLanguage.JAVASCRIPT || lang == ParserLanguage.TYPESCRIPT) {
                String name = node.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".min.js") || name.endsWith(".min.mjs") || name.endsWith(".d.ts")) return;
                results.add(node);
            }
            return;
        }
        for (ProjectNode child : node.getChildren()) {
            collectJsTsFiles(child, results);
        }
    }
}
