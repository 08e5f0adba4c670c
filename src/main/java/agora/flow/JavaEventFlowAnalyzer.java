/*
 * Finds the entry points of a Java project and lets each one be traced as a call flow. Entry
 * points include main methods, static initializers, listener and adapter callbacks, Swing timers,
 * threads, executor tasks, shutdown hooks, HTTP route handlers and annotated routes. analyze
 * gathers the .java files from the snapshot and parses each one with the Tree-sitter runtime,
 * reusing the per-path cache when mtime and size are unchanged. extractFile, extractType and
 * walkBody turn each tree into records of types, callables, raw calls, events and callback wires.
 * buildProjectGraph resolves those calls into edges and filters or adds events, then
 * buildEventCatalog assigns ids and previews each event. ProjectGraph.trace walks the resolved
 * edges breadth-first on demand.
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
 * Instances hold only the parse cache. Every extraction and graph step is static and works on
 * values it is passed, so one analyzer can be reused across snapshots. The cache survives between
 * analyze calls and is pruned on each of them.
 */
public final class JavaEventFlowAnalyzer {

	/**
	 * Files whose reported size is zero or less, or above this byte limit (1 MiB), are skipped
	 * before they are read. They are not parsed and do not count in the status line.
	 */
	private static final long MAX_SCAN_BYTES = 1_048_576;
	/**
	 * Cap on how many steps a single trace records, applied on top of the hop cap passed to trace.
	 * Once 48 steps exist, the breadth-first loop stops even if the queue still holds callables.
	 */
	private static final int MAX_BFS_STEPS = 48;

	/**
	 * An anonymous class created from one of these bases becomes one event per declared method,
	 * with the class body walked per method. isListenerAdapterType also accepts any simple name
	 * ending in Adapter or Listener.
	 */
	private static final Set<String> LISTENER_ADAPTER_BASES = Set.of(
			"MouseAdapter", "MouseListener", "MouseMotionListener", "MouseWheelListener",
			"KeyAdapter", "KeyListener", "ActionListener", "AbstractAction",
			"WindowAdapter", "WindowListener", "ComponentAdapter", "ComponentListener",
			"FocusAdapter", "FocusListener", "DocumentListener", "ChangeListener",
			"ItemListener", "ListSelectionListener", "TreeSelectionListener", "PopupMenuListener");

	/**
	 * Method names inside anonymous adapters that are filed under LIFECYCLE instead of UI_EVENT,
	 * for example windowClosing or componentResized.
	 */
	private static final Set<String> LIFECYCLE_EVENT_METHODS = Set.of(
			"windowOpened", "windowClosing", "windowClosed", "windowActivated", "windowDeactivated",
			"componentResized", "componentShown", "componentHidden", "componentMoved");

	/**
	 * Annotation simple names that make a method a ROUTE_IO event. Matching uses the segment after
	 * the last dot, so a qualified annotation matches the same way as a plain one.
	 */
	private static final Set<String> ROUTE_ANNOTATIONS = Set.of(
			"GetMapping", "PostMapping", "PutMapping", "DeleteMapping", "PatchMapping",
			"RequestMapping", "GET", "POST", "PUT", "DELETE", "PATCH",
			"WebServlet", "OnMessage", "OnOpen", "OnClose", "MessageMapping", "EventListener");

	/**
	 * Call names treated as route mounts when the call has at least two arguments and the first
	 * one, with its quotes stripped, starts with "/". isRouteMountLabel reuses the set to
	 * recognise labels such as "GET /users".
	 */
	private static final Set<String> HTTP_ROUTE_MOUNT_METHODS = Set.of(
			"createContext", "get", "post", "put", "delete", "patch", "head", "options", "route", "addServlet");

	/**
	 * Supertype simple names that mark server handlers. An anonymous body of one of these types
	 * becomes ROUTE_IO events. A named class that lists one of them directly as a supertype has
	 * its handler methods added as events when nothing else reaches them.
	 */
	private static final Set<String> SERVER_HANDLER_BASES = Set.of(
			"HttpHandler", "HttpServlet", "Filter", "WebSocketListener", "ChannelInboundHandlerAdapter");

	/**
	 * Handler method names. In an anonymous body, a method with one of these names is classed as
	 * ROUTE_IO whatever the label. In a named handler class, only methods with these names become
	 * events.
	 */
	private static final Set<String> SERVER_HANDLER_METHODS = Set.of(
			"handle", "doFilter", "doGet", "doPost", "doPut", "doDelete", "service", "onMessage", "channelRead");

	/**
	 * A call with one of these names is resolved through the callbacks registered on the caller's
	 * type, not by type lookup. This applies when its receiver type is unknown or is one of the
	 * functional types below.
	 */
	private static final Set<String> FUNCTIONAL_DISPATCH_NAMES = Set.of(
			"run", "accept", "apply", "test", "get", "call");

	/**
	 * Receiver types, as primary or generic element, that make a call named in
	 * FUNCTIONAL_DISPATCH_NAMES count as a functional dispatch.
	 */
	private static final Set<String> FUNCTIONAL_TYPE_NAMES = Set.of(
			"Runnable", "Consumer", "BiConsumer", "Supplier", "Function", "BiFunction",
			"Predicate", "ActionListener", "Callable");

	/**
	 * When a receiver or return type is one of these and carries a generic element, the element
	 * type is resolved instead. For example, a field declared List<Enemy> leads calls on it to
	 * Enemy.
	 */
	private static final Set<String> CONTAINER_TYPE_NAMES = Set.of(
			"List", "ArrayList", "LinkedList", "Set", "HashSet", "LinkedHashSet",
			"Collection", "Iterable", "Optional", "Stream", "Queue", "Deque",
			"ArrayDeque", "CopyOnWriteArrayList");

	/**
	 * `new X(...)` of one of these types adds a "new X(...)" milestone to the enclosing callable.
	 * Lambda or method-reference arguments to these constructors are walked inline rather than
	 * turned into callback targets.
	 */
	private static final Set<String> IO_OR_SYSTEM_TYPES = Set.of(
			"Files", "ProcessBuilder", "HttpClient", "Desktop", "Toolkit",
			"URLClassLoader", "MethodHandles", "Socket", "ServerSocket", "DriverManager",
			"Connection", "ScheduledExecutorService", "ExecutorService", "Executors",
			"Thread", "Timer");

	/**
	 * Keyed by absolute normalized path. An entry is reused only when mtime, size and normalized
	 * relative path all match. Entries for paths missing from the latest snapshot are dropped at
	 * the end of each analyze.
	 */
	private final Map<Path, CachedFile> fileCache = new ConcurrentHashMap<>();

	public void clearCache() {
		// Every file is read and parsed again on the next analyze.
		fileCache.clear();
	}

	/**
	 * Returns EMPTY for a missing snapshot or root. It returns a not-ready index with a reason
	 * when the Java grammar is missing or switched off. Otherwise it parses every in-range file
	 * and builds the project graph and event catalog from them.
	 */
	public EventFlowIndex analyze(ProjectSnapshot snapshot) {
		if (snapshot == null || snapshot.getRoot() == null) {
			return EventFlowIndex.EMPTY;
		}
		ParserRegistry registry = ParserRegistry.getInstance();
		TreeSitterRuntime runtime = registry.getTreeSitterRuntime();
		// Both failure cases still give a usable index: flag false, the message, zero files, no
		// entries, and a trace function whose traces have no steps or edges.
		if (!registry.isAstReady(ParserLanguage.JAVA) || registry.getMode(ParserLanguage.JAVA) != ParserMode.ON) {
			String msg = !registry.isAstReady(ParserLanguage.JAVA)
					? "Java Tree-sitter AST grammar is not installed (open Parsers to install)"
					: "Java AST parser is currently toggled Off (enable AST in Parsers)";
			return new EventFlowIndex(false, msg, 0, List.of(),
					(entry, hops, showUtility) -> new FlowTrace(entry, hops, showUtility, List.of(), List.of()));
		}

		List<ProjectNode> javaFiles = new ArrayList<>();
		collectJavaFiles(snapshot.getRoot(), javaFiles);
		// A project with no Java files is reported as ready but empty, unlike the parser-not-ready
		// case above.
		if (javaFiles.isEmpty()) {
			return new EventFlowIndex(true, "No Java source files found in this project", 0, List.of(),
					(entry, hops, showUtility) -> new FlowTrace(entry, hops, showUtility, List.of(), List.of()));
		}

		List<ParsedFile> parsed = new ArrayList<>(javaFiles.size());
		// Every Java file found is recorded here, including ones skipped for size. The retainAll
		// below therefore removes cache entries only for files that are no longer in the snapshot.
		Set<Path> liveKeys = new HashSet<>(javaFiles.size() * 2);
		for (ProjectNode node : javaFiles) {
			Path path = node.getPath().toAbsolutePath().normalize();
			liveKeys.add(path);
			// The size check happens before parseCached, so out-of-range files are never read and
			// never enter the parsed list.
			if (node.getSizeBytes() <= 0 || node.getSizeBytes() > MAX_SCAN_BYTES) {
				continue;
			}
			ParsedFile pf = parseCached(runtime, path, node.getRelativePath(),
					node.getLastModifiedMillis(), node.getSizeBytes());
			if (pf != null) {
				parsed.add(pf);
			}
		}
		// Runs after all parses, so entries written during this pass are kept.
		fileCache.keySet().retainAll(liveKeys);

		ProjectGraph graph = buildProjectGraph(parsed);
		List<EventEntry> entries = buildEventCatalog(graph);
		// Primary events and the rest are counted separately. With 10 entries of which 7 have a
		// primary category, the text reads "7 events (+3 roots)".
		String status = String.format(Locale.US,
				"Java AST · %d files · %d events (+%d roots)",
				parsed.size(), countPrimary(entries), entries.size() - countPrimary(entries));
		// The index keeps graph::trace, so later traces run against this graph and not against a
		// new analyze.
		return new EventFlowIndex(true, status, parsed.size(), entries, graph::trace);
	}

	/**
	 * Counts entries whose category reports itself as primary; analyze uses the count for the
	 * status text only.
	 */
	private static int countPrimary(List<EventEntry> entries) {
		int n = 0;
		for (EventEntry e : entries) {
			if (e.getCategory().isPrimaryEvent()) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Returns the cached ParsedFile when mtime, size and relative path match. Otherwise it reads
	 * the file as UTF-8, parses it, extracts its records and caches the result. Read failures and
	 * empty trees return null and are not cached, so the same file is tried again on the next
	 * analyze.
	 */
	private ParsedFile parseCached(TreeSitterRuntime runtime, Path path, String rel, long modified, long size) {
		CachedFile cached = fileCache.get(path);
		// Backslashes become forward slashes, so cache checks, event ids and edge signatures use
		// one path form on every platform.
		String relPath = rel.replace('\\', '/');
		if (cached != null && cached.mtime == modified && cached.size == size && cached.parsed.relPath.equals(relPath)) {
			return cached.parsed;
		}
		String text;
		try {
			// Files.readString throws MalformedInputException, an IOException, for bytes that are
			// not valid UTF-8, so such files are skipped like unreadable ones.
			text = Files.readString(path, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			return null;
		}
		// The tree is closed when this block ends. extractFile copies everything it needs into
		// strings, paths and line numbers, so no syntax node outlives the tree.
		try (TreeSitterRuntime.AstTree tree = runtime.parse(ParserLanguage.JAVA, text)) {
			if (tree == null || tree.root() == null || tree.root().isNull()) {
				return null;
			}
			ParsedFile parsed = extractFile(tree.root(), path, relPath);
			fileCache.put(path, new CachedFile(modified, size, parsed));
			return parsed;
		}
	}


	/**
	 * Walks only the top-level named children in source order. It collects the package name and
	 * sorts imports into explicit, wildcard and static maps. Each top-level type declaration is
	 * handed to extractType, which recurses into nested types.
	 */
	private static ParsedFile extractFile(TreeSitterRuntime.AstNode root, Path path, String relPath) {
		String packageName = "";
		Map<String, String> explicitImports = new HashMap<>();
		List<String> wildcardImports = new ArrayList<>();
		Map<String, String> staticImports = new HashMap<>();
		List<RawType> types = new ArrayList<>();

		int count = root.namedChildCount();
		for (int i = 0; i < count; i++) {
			TreeSitterRuntime.AstNode child = root.namedChild(i);
			if (child == null || child.isNull()) {
				continue;
			}
			String type = child.type();
			if (type.equals("package_declaration")) {
				packageName = extractScopedName(child);
			} else if (type.equals("import_declaration")) {
				String full = child.text().trim();
				// Static imports are detected from the raw text, since the scoped name alone does
				// not show the static keyword.
				boolean isStatic = full.startsWith("import static ") || full.contains(" static ");
				// Wildcard is tested before static, so `import static a.B.*` lands in the wildcard
				// list as "a.B", just like a package wildcard. extractScopedName returns the name
				// without the ".*" part.
				boolean isWildcard = full.contains(".*");
				String fqn = extractScopedName(child);
				if (fqn.isEmpty()) {
					continue;
				}
				if (isWildcard) {
					wildcardImports.add(fqn);
				} else if (isStatic) {
					// `import static a.b.C.m` stores "m" → "a.b.C". An unqualified call m(...)
					// later resolves its owner through this map.
					int lastDot = fqn.lastIndexOf('.');
					if (lastDot > 0) {
						staticImports.put(fqn.substring(lastDot + 1), fqn.substring(0, lastDot));
					}
				} else {
					// `import java.util.List` stores "List" → "java.util.List"; a name without
					// dots maps to itself.
					int lastDot = fqn.lastIndexOf('.');
					String shortName = lastDot >= 0 ? fqn.substring(lastDot + 1) : fqn;
					explicitImports.put(shortName, fqn);
				}
			} else if (isTypeDeclNode(type)) {
				// The package name is set when its declaration is reached, which comes before any
				// type in valid Java.
				extractType(child, packageName, "", path, relPath, types);
			}
		}
		return new ParsedFile(path, relPath, packageName, explicitImports, wildcardImports, staticImports, types);
	}

	/**
	 * Builds one RawType for a class, interface, enum or record and appends it to the sink. A
	 * nested type gets its enclosing FQN plus a dot, so package a, class Outer, inner class Inner
	 * gives "a.Outer.Inner". Nested types are extracted during the first pass, so they reach the
	 * sink before their enclosing type does.
	 */
	private static void extractType(TreeSitterRuntime.AstNode node, String packageName, String enclosingFqn,
			Path path, String relPath, List<RawType> sink) {
		TreeSitterRuntime.AstNode nameNode = node.field("name");
		if (nameNode == null) {
			return;
		}
		String simpleName = nameNode.text().trim();
		if (simpleName.isEmpty()) {
			return;
		}
		String fqn = enclosingFqn.isEmpty()
				? (packageName.isEmpty() ? simpleName : packageName + "." + simpleName)
				: enclosingFqn + "." + simpleName;
		// The node type minus "_declaration", giving "class", "interface", "enum" or "record".
		// Later checks compare against these strings.
		String kind = node.type().replace("_declaration", "");

		List<String> superTypes = new ArrayList<>();
		extractSuperTypeNames(node, superTypes);

		Map<String, TypeHint> fieldToType = new LinkedHashMap<>();
		List<RawCallable> callables = new ArrayList<>();
		List<RawCallbackWire> wires = new ArrayList<>();
		List<RawEvent> events = new ArrayList<>();
		List<RawCall> instanceInitWalk = new ArrayList<>();
		// A one-element array serves as a counter shared by reference through every walk of this
		// type. Each synthetic key (adapter, lambda, ref, route) takes the next number, so two
		// callbacks on the same line still get distinct keys.
		int[] seq = new int[]{0};

		// Record components become entries in the field-type map, so record accessors and
		// component names resolve like fields.
		if (node.type().equals("record_declaration")) {
			TreeSitterRuntime.AstNode params = node.field("parameters");
			if (params != null) {
				collectFormalParamTypes(params, fieldToType);
			}
		}

		TreeSitterRuntime.AstNode body = node.field("body");
		if (body != null) {
			// First pass: field types and nested types, so member bodies can resolve fields declared later.
			int memberCount = body.namedChildCount();
			for (int i = 0; i < memberCount; i++) {
				TreeSitterRuntime.AstNode member = body.namedChild(i);
				if (member == null || member.isNull()) {
					continue;
				}
				String mType = member.type();
				// Constant declarations are included so interface constants contribute field
				// types.
				if (mType.equals("field_declaration") || mType.equals("constant_declaration")) {
					extractFieldTypes(member, fieldToType);
				} else if (mType.equals("enum_body_declarations")) {
					int enumMemberCount = member.namedChildCount();
					for (int j = 0; j < enumMemberCount; j++) {
						TreeSitterRuntime.AstNode enumMember = member.namedChild(j);
						if (enumMember != null && (enumMember.type().equals("field_declaration")
								|| enumMember.type().equals("constant_declaration"))) {
							extractFieldTypes(enumMember, fieldToType);
						}
					}
				} else if (isTypeDeclNode(mType)) {
					extractType(member, packageName, fqn, path, relPath, sink);
				}
			}

			// The second pass walks initializers and member bodies with the complete field map
			// from the first pass.
			for (int i = 0; i < memberCount; i++) {
				TreeSitterRuntime.AstNode member = body.namedChild(i);
				if (member == null || member.isNull()) {
					continue;
				}
				String mType = member.type();
				// Only instance and static field declarations are walked as initializers. A
				// constant_declaration goes to extractMemberCallable below, which ignores anything
				// that is not a method, constructor or static initializer.
				if (mType.equals("field_declaration")) {
					extractFieldInitializerWiring(member, fqn, simpleName, path, relPath,
							fieldToType, callables, events, wires, instanceInitWalk, seq);
				} else if (mType.equals("enum_body_declarations")) {
					int enumMemberCount = member.namedChildCount();
					for (int j = 0; j < enumMemberCount; j++) {
						TreeSitterRuntime.AstNode enumMember = member.namedChild(j);
						if (enumMember != null) {
							extractMemberCallable(enumMember, fqn, simpleName, path, relPath,
									fieldToType, callables, events, wires, seq);
						}
					}
				} else {
					// Nested type declarations also arrive here and are skipped by the member-type
					// check in extractMemberCallable.
					extractMemberCallable(member, fqn, simpleName, path, relPath,
							fieldToType, callables, events, wires, seq);
				}
			}
		}

		// Field initializer calls run ahead of every constructor body.
		boolean hasExplicitCtor = false;
		List<RawCallable> fieldInits = new ArrayList<>();
		for (RawCallable c : callables) {
			// Initializer callables are recognised by the "#<field:" marker that
			// extractFieldInitializerWiring puts in their keys.
			if (c.key.contains("#<field:")) {
				fieldInits.add(c);
			}
		}
		// addAll(0, ...) puts field-initializer calls ahead of each constructor's own calls. They
		// are copied into every constructor. Events and wires raised inside initializers were
		// already recorded during the walk, so plain calls, milestones, spawns and counters move here.
		for (RawCallable c : callables) {
			// Initializer callables are built with isConstructor set. The contains check keeps
			// them from being merged into themselves.
			if (c.isConstructor && !fieldInits.contains(c)) {
				if (!instanceInitWalk.isEmpty()) {
					// instanceInitWalk holds the calls of every field initializer, including ones
					// whose callable was not kept because it had no milestones or spawns.
					c.calls.addAll(0, instanceInitWalk);
				}
				for (RawCallable f : fieldInits) {
					c.milestones.addAll(f.milestones);
					c.spawnedEventKeys.addAll(f.spawnedEventKeys);
					c.adapterWireCount += f.adapterWireCount;
					c.routeMountCount += f.routeMountCount;
				}
				hasExplicitCtor = true;
			}
		}
		// With no explicit constructor, the initializer callables stay. Their methodName is the
		// type's simple name, so `new Owner()` calls still resolve to them through the
		// "fqn#Simple" method index.
		if (hasExplicitCtor) {
			callables.removeAll(fieldInits);
		}

		// Parameter names of the constructor with the most parameters; ties keep the first one
		// found. buildProjectGraph maps a "ctor" wire's argument index to a name through this
		// list. For Panel(Runnable onJump, Runnable onStatus), argument 1 becomes "onStatus".
		List<String> primaryCtorParamNames = new ArrayList<>();
		if (hasExplicitCtor) {
			for (RawCallable c : callables) {
				if (c.isConstructor && c.paramNames.size() > primaryCtorParamNames.size()) {
					primaryCtorParamNames = c.paramNames;
				}
			}
		}

		sink.add(new RawType(fqn, simpleName, packageName, path, relPath, kind,
				node.startLine(), superTypes, fieldToType, primaryCtorParamNames, callables, events, wires));
	}

	/**
	 * Walks each initialized declarator of one field declaration into a temporary callable. The
	 * walk is labelled with the field name, so a Timer or adapter created there is attributed to
	 * that field. Plain calls go to the shared initializer sink, and the callable is kept only if
	 * it did something beyond calling.
	 */
	private static void extractFieldInitializerWiring(TreeSitterRuntime.AstNode fieldDecl,
			String ownerFqn, String ownerSimple, Path path, String relPath,
			Map<String, TypeHint> ownerFields, List<RawCallable> callables, List<RawEvent> events,
			List<RawCallbackWire> wires, List<RawCall> instanceInitWalkSink, int[] seq) {
		int n = fieldDecl.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode declarator = fieldDecl.namedChild(i);
			if (declarator == null || !declarator.type().equals("variable_declarator")) {
				continue;
			}
			TreeSitterRuntime.AstNode name = declarator.field("name");
			TreeSitterRuntime.AstNode value = declarator.field("value");
			if (value == null) {
				continue;
			}
			// A declarator without a name node falls back to the owner's simple name, which keeps
			// the key and label non-empty.
			String fieldName = name != null ? name.text().trim() : ownerSimple;
			// This callable gathers what the initializer does for the constructors. It is added
			// to the callables list only when it has milestones, spawns or wire counts.
			RawCallable init = new RawCallable(ownerFqn + "#<field:" + fieldName + ">",
					ownerFqn, ownerSimple, ownerSimple, path, relPath,
					true, false, false, false, 0, TypeHint.NONE,
					declarator.startLine(), declarator.endLine(), false);
			// The owner's field map is copied so locals declared inside lambdas in the initializer
			// cannot leak into the type's field types.
			walkBody(value, init, new HashMap<>(ownerFields), fieldName, false, callables, events, wires, seq);
			instanceInitWalkSink.addAll(init.calls);
			if (!init.milestones.isEmpty() || !init.spawnedEventKeys.isEmpty()
					|| init.adapterWireCount > 0 || init.routeMountCount > 0) {
				callables.add(init);
			}
		}
	}

	private static void extractMemberCallable(TreeSitterRuntime.AstNode member, String ownerFqn, String ownerSimple,
			Path path, String relPath, Map<String, TypeHint> ownerFields, List<RawCallable> callables,
			List<RawEvent> events, List<RawCallbackWire> wires, int[] seq) {
		String mType = member.type();
		if (!mType.equals("method_declaration") && !mType.equals("constructor_declaration")
				&& !mType.equals("compact_constructor_declaration") && !mType.equals("static_initializer")) {
			return;
		}
		boolean isConstructor = mType.equals("constructor_declaration") || mType.equals("compact_constructor_declaration");
		boolean isStaticInit = mType.equals("static_initializer");
		TreeSitterRuntime.AstNode nameNode = member.field("name");
		// Constructors take their name node, which holds the class name, so constructor calls
		// recorded as `new Simple(...)` find them under "fqn#Simple".
		String methodName = isStaticInit ? "static {}" : (nameNode != null ? nameNode.text().trim() : ownerSimple);
		String modifiers = modifiersText(member);
		// A substring check on the full modifiers text, which also contains annotation text.
		boolean isStatic = isStaticInit || modifiers.contains("static");
		boolean isPublic = modifiers.contains("public");
		List<String> annotations = extractAnnotationNames(member);
		boolean isOverride = annotations.contains("Override");

		// Parameters are added on top of a copy of the fields, so a parameter shadows a field of
		// the same name within this body only.
		Map<String, TypeHint> local = new HashMap<>(ownerFields);
		List<String> paramNames = new ArrayList<>();
		int paramCount = 0;
		TreeSitterRuntime.AstNode params = member.field("parameters");
		if (params != null) {
			paramCount = collectFormalParamTypes(params, local, paramNames);
		}
		// Constructors and static initializers report the owner type as their return type.
		// Chained-call resolution uses this hint to continue after a call such as
		// `Foo.create().run()`.
		TypeHint returnHint = (isConstructor || isStaticInit)
				? TypeHint.of(ownerSimple)
				: extractTypeHint(member.field("type"));

		// For example "a.Foo#save/1@42". The start line keeps overloads with equal arity apart.
		// buildProjectGraph groups them under "a.Foo#save" without the arity or line.
		String key = ownerFqn + "#" + methodName + "/" + paramCount + "@" + member.startLine();
		RawCallable callable = new RawCallable(key, ownerFqn, ownerSimple, methodName,
				path, relPath, isConstructor, isStatic, isPublic, isOverride, paramCount, returnHint,
				member.startLine(), member.endLine(), false);
		callable.paramNames.addAll(paramNames);
		callable.annotations.addAll(annotations);

		// Only a public static main with exactly one parameter counts. The parameter's type is not
		// checked.
		boolean isMain = isStatic && isPublic && methodName.equals("main") && paramCount == 1;
		TreeSitterRuntime.AstNode body = member.field("body");
		// A static initializer has no body field, so its block child is looked up directly.
		if (body == null && isStaticInit) {
			body = findFirstChildOfType(member, "block");
		}
		if (body != null) {
			walkBody(body, callable, local, null, isMain, callables, events, wires, seq);
		}
		// The callable is added after its walk, so synthetic callables created inside the body
		// come earlier in the list.
		callables.add(callable);

		if (isMain) {
			events.add(new RawEvent(EventCategory.STARTUP, ownerSimple, "main(String[] args)",
					"main()", ownerFqn, ownerSimple, path, relPath, key, member.startLine()));
			return;
		}
		// A static initializer counts as a startup event only if it made a call or recorded a
		// milestone.
		if (isStaticInit && (!callable.calls.isEmpty() || !callable.milestones.isEmpty())) {
			events.add(new RawEvent(EventCategory.STARTUP, ownerSimple, "static initializer",
					"static {}", ownerFqn, ownerSimple, path, relPath, key, member.startLine()));
			return;
		}
		// Recorded as a LIFECYCLE event here. buildProjectGraph drops it unless some edge reaches
		// a non-passive type other than its own.
		if (methodName.equals("paintComponent") && paramCount == 1 && !callable.calls.isEmpty()) {
			events.add(new RawEvent(EventCategory.LIFECYCLE, ownerSimple, "paintComponent (Render)",
					"paintComponent()", ownerFqn, ownerSimple, path, relPath, key, member.startLine()));
			return;
		}
		// Annotations are checked in declaration order, and the first route or Scheduled
		// annotation decides the event.
		for (String ann : annotations) {
			if (ROUTE_ANNOTATIONS.contains(ann)) {
				events.add(new RawEvent(EventCategory.ROUTE_IO, ownerSimple, "@" + ann,
						methodName + "()", ownerFqn, ownerSimple, path, relPath, key, member.startLine()));
				return;
			}
			if (ann.equals("Scheduled")) {
				events.add(new RawEvent(EventCategory.TIMER_ASYNC, ownerSimple, "@Scheduled",
						methodName + "()", ownerFqn, ownerSimple, path, relPath, key, member.startLine()));
				return;
			}
		}
	}

	/**
	 * Recursive visitor that records calls, milestones, spawns, events and callback wires into
	 * owner. Its local argument maps names to type hints and is copied at each scope boundary.
	 * assigningTo carries the variable or field name that the current expression is being assigned
	 * to, so creation handlers can name what they create.
	 */
	private static void walkBody(TreeSitterRuntime.AstNode node, RawCallable owner, Map<String, TypeHint> local,
			String assigningTo, boolean inMainBody, List<RawCallable> callables, List<RawEvent> events,
			List<RawCallbackWire> wires, int[] seq) {
		if (node == null || node.isNull()) {
			return;
		}
		String type = node.type();

		// The scope map is copied here, so a variable declared inside a block, loop or catch
		// clause is gone once the walk leaves it.
		if (type.equals("block") || type.equals("for_statement")
				|| type.equals("enhanced_for_statement") || type.equals("catch_clause")) {
			Map<String, TypeHint> scoped = new HashMap<>(local);
			// The enhanced-for variable is typed from its declaration. For `for (Enemy e :
			// enemies)`, the loop scope gets e → Enemy.
			if (type.equals("enhanced_for_statement")) {
				TypeHint elemType = extractTypeHint(node.field("type"));
				TreeSitterRuntime.AstNode namePart = node.field("name");
				if (namePart != null && !elemType.isEmpty()) {
					scoped.put(namePart.text().trim(), elemType);
				}
			} else if (type.equals("catch_clause")) {
				TreeSitterRuntime.AstNode catchParam = findFirstChildOfType(node, "catch_formal_parameter");
				if (catchParam != null && catchParam.field("name") != null) {
					TreeSitterRuntime.AstNode catchType = findFirstChildOfType(catchParam, "catch_type");
					TypeHint hint = extractTypeHint(catchType);
					scoped.put(catchParam.field("name").text().trim(), hint);
				}
			}
			int n = node.namedChildCount();
			for (int i = 0; i < n; i++) {
				walkBody(node.namedChild(i), owner, scoped, null, inMainBody, callables, events, wires, seq);
			}
			return;
		}

		// Each initializer is walked before its variable is bound, so `Foo f = f2.make()` sees the
		// outer bindings. A declared type wins; an empty type or var falls back to
		// inferExpressionType. For example, `var t = new Timer(...)` binds t → Timer.
		if (type.equals("local_variable_declaration")) {
			TypeHint declaredType = extractTypeHint(node.field("type"));
			int n = node.namedChildCount();
			for (int i = 0; i < n; i++) {
				TreeSitterRuntime.AstNode declarator = node.namedChild(i);
				if (declarator == null || !declarator.type().equals("variable_declarator")) {
					continue;
				}
				TreeSitterRuntime.AstNode name = declarator.field("name");
				TreeSitterRuntime.AstNode value = declarator.field("value");
				String varName = name != null ? name.text().trim() : null;
				if (value != null) {
					// The variable name travels into the value, so `Timer blink = new Timer(500,
					// ...)` gets the originator "Owner.blink".
					walkBody(value, owner, local, varName, inMainBody, callables, events, wires, seq);
				}
				if (varName != null && !varName.isEmpty()) {
					TypeHint resolved = declaredType;
					if (resolved.isEmpty() || resolved.primary.equals("var")) {
						resolved = inferExpressionType(value, local, owner.ownerSimple);
					}
					if (!resolved.isEmpty()) {
						local.put(varName, resolved);
					}
				}
			}
			return;
		}

		// The right side gets the assigned name. For `this.timer = new Timer(...)`,
		// extractSimpleIdentifierOrField yields "timer".
		if (type.equals("assignment_expression")) {
			TreeSitterRuntime.AstNode left = node.field("left");
			TreeSitterRuntime.AstNode right = node.field("right");
			String leftName = extractSimpleIdentifierOrField(left);
			walkBody(left, owner, local, null, inMainBody, callables, events, wires, seq);
			walkBody(right, owner, local, leftName, inMainBody, callables, events, wires, seq);
			return;
		}

		// super(...) and this(...) are recorded as constructor calls named "super" or "this".
		// isSuper leads buildProjectGraph to look up the first resolved supertype's constructor.
		if (type.equals("explicit_constructor_invocation")) {
			TreeSitterRuntime.AstNode args = node.field("arguments");
			int argCount = countArguments(args);
			boolean isSuper = node.text().trim().startsWith("super");
			owner.calls.add(new RawCall(isSuper ? "super" : "this", TypeHint.of(owner.ownerSimple),
					owner.ownerSimple, argCount, true, false, isSuper, node.startLine(), null));
			if (args != null) {
				walkBody(args, owner, local, null, inMainBody, callables, events, wires, seq);
			}
			return;
		}

		if (type.equals("object_creation_expression")) {
			handleObjectCreation(node, owner, local, assigningTo, inMainBody, callables, events, wires, seq);
			return;
		}

		if (type.equals("method_invocation")) {
			handleMethodInvocation(node, owner, local, assigningTo, inMainBody, callables, events, wires, seq);
			return;
		}

		// A lambda handled here, and not by a callback handler, is walked inline. Its calls count
		// as calls of the enclosing callable, with typed lambda parameters added to a copied
		// scope.
		if (type.equals("lambda_expression")) {
			Map<String, TypeHint> lambdaScope = new HashMap<>(local);
			collectLambdaParamNames(node.field("parameters"), lambdaScope);
			walkBody(node.field("body"), owner, lambdaScope, null, inMainBody, callables, events, wires, seq);
			return;
		}

		// Other nodes pass their children on with assigningTo cleared. Only the direct value of a
		// declaration or assignment carries the name.
		int n = node.namedChildCount();
		for (int i = 0; i < n; i++) {
			walkBody(node.namedChild(i), owner, local, null, inMainBody, callables, events, wires, seq);
		}
	}

	/**
	 * Checks constructor forms in a fixed order: Swing Timer, Thread with a callable, DropTarget
	 * with an anonymous listener, and anonymous listener or handler classes. Anything else is
	 * recorded as a constructor call, with callable arguments turned into "ctor" callback wires.
	 */
	private static void handleObjectCreation(TreeSitterRuntime.AstNode node, RawCallable owner,
			Map<String, TypeHint> local, String assigningTo, boolean inMainBody, List<RawCallable> callables,
			List<RawEvent> events, List<RawCallbackWire> wires, int[] seq) {
		TypeHint type = extractTypeHint(node.field("type"));
		String typeName = type.primary;
		TreeSitterRuntime.AstNode argsNode = node.field("arguments");
		TreeSitterRuntime.AstNode classBody = findFirstChildOfType(node, "class_body");
		int line = node.startLine();

		// `new Timer(16, e -> tick())` becomes a TIMER_ASYNC event labelled "Swing Timer (16ms)";
		// a non-numeric delay such as DELAY gives "Swing Timer (DELAY)". The delay text is capped
		// at 18 characters. The method returns here either way, so the Timer itself is not
		// recorded as a constructor call and its arguments are not walked.
		if (typeName.equals("Timer") && argsNode != null && countArguments(argsNode) >= 2) {
			TreeSitterRuntime.AstNode args0 = getArgument(argsNode, 0);
			TreeSitterRuntime.AstNode args1 = getArgument(argsNode, 1);
			String delay = args0 != null ? compactText(args0.text(), 18) : "";
			String originator = assigningTo != null && !assigningTo.isEmpty()
					? owner.ownerSimple + "." + assigningTo : owner.ownerSimple;
			String label = "Swing Timer" + (delay.isEmpty() ? "" : (isAllDigits(delay) ? " (" + delay + "ms)" : " (" + delay + ")"));
			String targetKey = registerCallbackEvent(EventCategory.TIMER_ASYNC, originator, label, args1,
					owner, local, callables, events, wires, seq, line);
			if (targetKey != null) {
				// The spawn links the creating callable to the timer event, and collectHandoffs
				// turns it into a handoff link in traces.
				owner.milestones.add("creates " + label + " [boundary]");
				owner.spawnedEventKeys.add(new RawSpawn(targetKey, line));
			}
			return;
		}

		// Only a lambda or method reference as the first argument makes a thread event. `new
		// Thread(() -> loop(), "worker")` is labelled "Thread (worker)". Any other first argument
		// falls through to the generic constructor handling below.
		if (typeName.equals("Thread") && argsNode != null && countArguments(argsNode) >= 1) {
			TreeSitterRuntime.AstNode args0 = getArgument(argsNode, 0);
			if (isCallableExpression(args0)) {
				String name = countArguments(argsNode) >= 2 ? stripQuotes(getArgument(argsNode, 1).text()) : "Thread";
				String tid = owner.ownerSimple;
				String targetKey = registerCallbackEvent(EventCategory.TIMER_ASYNC, tid, "Thread (" + name + ")", args0,
						owner, local, callables, events, wires, seq, line);
				if (targetKey != null) {
					owner.milestones.add("creates Thread [boundary]");
					owner.spawnedEventKeys.add(new RawSpawn(targetKey, line));
				}
				return;
			}
		}

		// `new DropTarget(canvas, new DropTargetAdapter() {...})` turns each method of the
		// anonymous adapter into an event whose originator is the component expression.
		if (typeName.equals("DropTarget") && argsNode != null && countArguments(argsNode) >= 2) {
			TreeSitterRuntime.AstNode component = getArgument(argsNode, 0);
			TreeSitterRuntime.AstNode anon = getArgument(argsNode, 1);
			if (anon != null && anon.type().equals("object_creation_expression")) {
				TreeSitterRuntime.AstNode anonBody = findFirstChildOfType(anon, "class_body");
				if (anonBody != null) {
					String originator = friendlyOriginator(component, owner.ownerSimple);
					TypeHint anonType = extractTypeHint(anon.field("type"));
					String label = anonType.primary.isEmpty() ? "DropTargetAdapter" : anonType.primary;
					int added = extractAnonymousAdapterEvents(anonBody, originator, label, owner,
							local, callables, events, wires, seq);
					if (added > 0) {
						owner.adapterWireCount += added;
					}
					return;
				}
			}
		}

		// Anonymous listener or handler bodies become per-method events. The originator is the
		// assigned variable, except for the names "mouse" and "listener", where the owner's simple
		// name is kept.
		if (classBody != null && (isListenerAdapterType(typeName) || SERVER_HANDLER_BASES.contains(typeName))) {
			String originator = owner.ownerSimple;
			if (assigningTo != null && !assigningTo.isEmpty() && !assigningTo.equals("mouse")
					&& !assigningTo.equals("listener")) {
				originator = assigningTo;
			}
			int added = extractAnonymousAdapterEvents(classBody, originator, typeName, owner,
					local, callables, events, wires, seq);
			if (added > 0) {
				owner.adapterWireCount += added;
			}
			return;
		}

		int argCount = countArguments(argsNode);
		if (!typeName.isEmpty()) {
			// The constructor call uses the type's simple name as methodName, which is the name
			// constructors are indexed under.
			owner.calls.add(new RawCall(typeName, type, typeName, argCount, true, false, false, line, null));
			if (IO_OR_SYSTEM_TYPES.contains(typeName)) {
				owner.milestones.add("new " + typeName + "(...)");
			}
		}

		if (argsNode != null) {
			int n = argsNode.namedChildCount();
			for (int i = 0; i < n; i++) {
				TreeSitterRuntime.AstNode arg = argsNode.namedChild(i);
				if (arg != null) {
					// A lambda or method reference passed to a project constructor becomes a
					// callback target plus a wire with its argument index. Later, a run() or
					// accept() call inside that type can reach it through a CALLBACK edge.
					if (isCallableExpression(arg) && !typeName.isEmpty() && !IO_OR_SYSTEM_TYPES.contains(typeName)) {
						String ctorTarget = materializeCallbackTarget(arg, typeName + " callback", owner,
								local, callables, events, wires, seq, line);
						if (ctorTarget != null) {
							wires.add(new RawCallbackWire(typeName, "ctor", i, ctorTarget, line));
						}
					} else {
						walkBody(arg, owner, local, null, inMainBody, callables, events, wires, seq);
					}
				}
			}
		}

		// Anonymous bodies of other types are walked inline, so their calls count as the owner's.
		if (classBody != null) {
			walkBody(classBody, owner, local, null, inMainBody, callables, events, wires, seq);
		}
	}

	/**
	 * Checks call forms in order, and each matched form returns early. The forms are EDT dispatch,
	 * shutdown hooks, HTTP route mounts, listener registration, ActionMap puts, bindKey, and
	 * executor scheduling or submitting. Other calls get a milestone check and are then recorded
	 * as plain calls with an inferred receiver type.
	 */
	private static void handleMethodInvocation(TreeSitterRuntime.AstNode node, RawCallable owner,
			Map<String, TypeHint> local, String assigningTo, boolean inMainBody, List<RawCallable> callables,
			List<RawEvent> events, List<RawCallbackWire> wires, int[] seq) {
		TreeSitterRuntime.AstNode objectNode = node.field("object");
		TreeSitterRuntime.AstNode nameNode = node.field("name");
		TreeSitterRuntime.AstNode args = node.field("arguments");
		if (nameNode == null) {
			return;
		}
		String methodName = nameNode.text().trim();
		int line = node.startLine();
		int argCount = countArguments(args);
		// The receiver text has whitespace collapsed and is capped at 40 characters. It is kept
		// for labels, handoff checks and dotted-field resolution in buildProjectGraph.
		String receiverText = objectNode != null ? compactText(objectNode.text(), 40) : "";

		// `SwingUtilities.invokeLater(() -> show())` adds the milestone
		// "SwingUtilities.invokeLater(EDT)" and walks the lambda body inline. A method reference
		// becomes a direct call. Any other argument falls through to the later checks.
		if ((methodName.equals("invokeLater") || methodName.equals("invokeAndWait")) && argCount >= 1) {
			String where = (receiverText.isEmpty() ? "" : receiverText + ".") + methodName + "(EDT)";
			owner.milestones.add(where);
			TreeSitterRuntime.AstNode arg0 = getArgument(args, 0);
			if (arg0 != null && arg0.type().equals("lambda_expression")) {
				Map<String, TypeHint> scope = new HashMap<>(local);
				collectLambdaParamNames(arg0.field("parameters"), scope);
				walkBody(arg0.field("body"), owner, scope, null, inMainBody, callables, events, wires, seq);
				return;
			}
			if (arg0 != null && arg0.type().equals("method_reference")) {
				addMethodRefAsDirectCall(arg0, owner, local, line);
				return;
			}
		}

		if (methodName.equals("addShutdownHook") && argCount >= 1) {
			TreeSitterRuntime.AstNode arg0 = getArgument(args, 0);
			TreeSitterRuntime.AstNode callable = arg0;
			// `addShutdownHook(new Thread(() -> save()))` is unwrapped to the Thread's first
			// argument, so the lambda inside is what gets registered.
			if (arg0 != null && arg0.type().equals("object_creation_expression")) {
				TreeSitterRuntime.AstNode innerArgs = arg0.field("arguments");
				if (innerArgs != null && countArguments(innerArgs) >= 1) {
					callable = getArgument(innerArgs, 0);
				}
			}
			if (isCallableExpression(callable)) {
				String targetKey = registerCallbackEvent(EventCategory.LIFECYCLE, owner.ownerSimple,
						"ShutdownHook", callable, owner, local, callables, events, wires, seq, line);
				if (targetKey != null) {
					owner.milestones.add("registers ShutdownHook [boundary]");
					owner.spawnedEventKeys.add(new RawSpawn(targetKey, line));
				}
				return;
			}
		}

		// The handler is the last argument. `server.createContext("/api", new ApiHandler())` gives
		// the label "HTTP /api", and `app.get("/users", ctx -> list(ctx))` gives "GET /users". A
		// first argument not starting with "/" after quote stripping skips this whole block.
		if (HTTP_ROUTE_MOUNT_METHODS.contains(methodName) && argCount >= 2) {
			TreeSitterRuntime.AstNode path = getArgument(args, 0);
			TreeSitterRuntime.AstNode handler = getArgument(args, argCount - 1);
			String routePath = path != null ? stripQuotes(path.text()) : "";
			if (routePath.startsWith("/") && handler != null) {
				String originator = friendlyOriginator(objectNode, owner.ownerSimple);
				String label = (methodName.equals("createContext") || methodName.equals("route") || methodName.equals("addServlet"))
						? "HTTP " + routePath : methodName.toUpperCase(Locale.ROOT) + " " + routePath;
				if (handler.type().equals("object_creation_expression")) {
					TreeSitterRuntime.AstNode anonBody = findFirstChildOfType(handler, "class_body");
					if (anonBody != null) {
						int added = extractAnonymousAdapterEvents(anonBody, originator, label, owner,
								local, callables, events, wires, seq);
						// Counts at least one mount even if the anonymous body declared no
						// eventful methods.
						owner.routeMountCount += Math.max(1, added);
						return;
					}
					// A named handler class becomes a synthetic route callable with
					// directTargetRef {Class, "handle"}. buildProjectGraph resolves that into a
					// DIRECT edge to the class's handle method.
					TreeSitterRuntime.AstNode ctorTypeNode = handler.field("type");
					String ctorSimple = ctorTypeNode != null ? compactText(ctorTypeNode.text(), 80) : "";
					// Generic arguments are cut off, so "Handler<Req>" becomes "Handler".
					int lt = ctorSimple.indexOf('<');
					if (lt > 0) {
						ctorSimple = ctorSimple.substring(0, lt).trim();
					}
					TypeHint parsedType = extractTypeHint(ctorTypeNode);
					if (!parsedType.isEmpty()) {
						String rootKey = owner.ownerFqn + "#route:" + (++seq[0]) + ":" + parsedType.primary + "@" + line;
						RawCallable anon = new RawCallable(rootKey, owner.ownerFqn, owner.ownerSimple,
								parsedType.primary + ".handle", owner.path, owner.relPath,
								false, false, false, false, 0, TypeHint.NONE, line, line, true);
						anon.directTargetRef = new String[]{ctorSimple.isEmpty() ? parsedType.primary : ctorSimple, "handle"};
						callables.add(anon);
						events.add(new RawEvent(EventCategory.ROUTE_IO, originator, label,
								parsedType.primary + ".handle()", owner.ownerFqn, owner.ownerSimple,
								owner.path, owner.relPath, rootKey, line));
						// Callable constructor arguments of the handler are wired by argument
						// index, the same way as the generic constructor case.
						TreeSitterRuntime.AstNode ctorArgs = handler.field("arguments");
						if (ctorArgs != null) {
							int cn = ctorArgs.namedChildCount();
							for (int i = 0; i < cn; i++) {
								TreeSitterRuntime.AstNode arg = ctorArgs.namedChild(i);
								if (isCallableExpression(arg)) {
									String t = materializeCallbackTarget(arg, parsedType.primary + " callback",
											owner, local, callables, events, wires, seq, line);
									if (t != null) {
										wires.add(new RawCallbackWire(ctorSimple.isEmpty() ? parsedType.primary : ctorSimple,
												"ctor", i, t, line));
									}
								}
							}
						}
						owner.routeMountCount++;
						return;
					}
				} else if (isCallableExpression(handler)) {
					registerCallbackEvent(EventCategory.ROUTE_IO, originator, label, handler,
							owner, local, callables, events, wires, seq, line);
					owner.routeMountCount++;
					return;
				} else if (handler.type().equals("identifier")) {
					String identName = handler.text().trim();
					TypeHint varType = local.get(identName);
					if (varType != null && !varType.isEmpty()) {
						String rootKey = owner.ownerFqn + "#route:" + (++seq[0]) + ":" + varType.primary + "@" + line;
						RawCallable refCallable = new RawCallable(rootKey, owner.ownerFqn, owner.ownerSimple,
								varType.primary + ".handle", owner.path, owner.relPath,
								false, false, false, false, 0, TypeHint.NONE, line, line, true);
						refCallable.directTargetRef = new String[]{varType.primary, "handle"};
						callables.add(refCallable);
						events.add(new RawEvent(EventCategory.ROUTE_IO, originator, label,
								varType.primary + ".handle()", owner.ownerFqn, owner.ownerSimple,
								owner.path, owner.relPath, rootKey, line));
						owner.routeMountCount++;
						return;
					}
				}
			}
		}

		// `button.addActionListener(e -> save())` gives the originator "button" and the event type
		// "ActionListener" in UI_EVENT. Names containing Window, Component or Hierarchy go to
		// LIFECYCLE. The handler is the last argument.
		if (isListenerRegistrationMethod(methodName) && argCount >= 1) {
			TreeSitterRuntime.AstNode handler = getArgument(args, argCount - 1);
			String originator = friendlyOriginator(objectNode, owner.ownerSimple);
			TypeHint componentType = objectNode != null ? inferExpressionType(objectNode, local, owner.ownerSimple)
					: TypeHint.of(owner.ownerSimple);
			EventCategory category = classifyListenerMethod(methodName);
			String eventType = cleanListenerEventName(methodName);

			if (handler != null && handler.type().equals("object_creation_expression")) {
				TreeSitterRuntime.AstNode anonBody = findFirstChildOfType(handler, "class_body");
				if (anonBody != null) {
					TypeHint anonType = extractTypeHint(handler.field("type"));
					String label = anonType.primary.isEmpty() ? eventType : anonType.primary;
					int added = extractAnonymousAdapterEvents(anonBody, originator, label, owner,
							local, callables, events, wires, seq);
					// Math.max makes the registration count as one wire even when the anonymous
					// body produced no events.
					owner.adapterWireCount += Math.max(1, added);
					return;
				}
			}
			if (isCallableExpression(handler)) {
				String handlerKey = registerCallbackEvent(category, originator, eventType, handler,
						owner, local, callables, events, wires, seq, line);
				owner.adapterWireCount++;
				// A wire is added only when the receiver's type is known and differs from the
				// owner. A later functional call inside that component type can then dispatch to
				// this handler.
				if (handlerKey != null && !componentType.isEmpty() && !componentType.primary.equals(owner.ownerSimple)) {
					wires.add(new RawCallbackWire(componentType.primary, methodName, -1, handlerKey, line));
				}
				return;
			}
			// Any other handler expression, such as a variable or this, only counts as a wire; no
			// event or edge is created.
			owner.adapterWireCount++;
			return;
		}

		// Matches only when the receiver text contains "ActionMap", for example
		// `getActionMap().put("save", new AbstractAction() {...})`. The label becomes "KeyAction
		// (save)".
		if (methodName.equals("put") && argCount == 2 && receiverText.contains("ActionMap")) {
			TreeSitterRuntime.AstNode key = getArgument(args, 0);
			TreeSitterRuntime.AstNode action = getArgument(args, 1);
			String keyName = key != null ? stripQuotes(key.text()) : "Action";
			if (action != null && action.type().equals("object_creation_expression")) {
				TreeSitterRuntime.AstNode anonBody = findFirstChildOfType(action, "class_body");
				if (anonBody != null) {
					String originator = owner.ownerSimple;
					int added = extractAnonymousAdapterEvents(anonBody, originator,
							"KeyAction (" + keyName + ")", owner, local, callables, events, wires, seq);
					owner.adapterWireCount += Math.max(1, added);
					return;
				}
			}
		}

		// The key name is the second-to-last argument and the action is the last one. With five or
		// more arguments, argument 2 is read for a keystroke, which can give "Key [Ctrl+S] save";
		// otherwise the label is "Key: save".
		if (methodName.equals("bindKey") && argCount >= 4) {
			TreeSitterRuntime.AstNode keyArg = getArgument(args, argCount - 2);
			TreeSitterRuntime.AstNode actionArg = getArgument(args, argCount - 1);
			if (isCallableExpression(actionArg)) {
				String keyName = keyArg != null ? stripQuotes(keyArg.text()) : "KeyBinding";
				String keyStroke = argCount >= 5 ? extractKeyStrokeLabel(getArgument(args, 2)) : "";
				String label = keyStroke.isEmpty() ? "Key: " + keyName : "Key [" + keyStroke + "] " + keyName;
				registerCallbackEvent(EventCategory.UI_EVENT, owner.ownerSimple, label, actionArg,
						owner, local, callables, events, wires, seq, line);
				owner.adapterWireCount++;
				return;
			}
		}

		// For example, `exec.scheduleAtFixedRate(this::tick, ...)` gives "Scheduled Heartbeat
		// (scheduleAtFixedRate)" and `pool.submit(() -> load())` gives "Async Task (submit)". Both
		// are TIMER_ASYNC events with a spawn link.
		if (isAsyncScheduleOrSubmit(methodName) && argCount >= 1) {
			TreeSitterRuntime.AstNode callable = getArgument(args, 0);
			if (isCallableExpression(callable)) {
				String originator = friendlyOriginator(objectNode, owner.ownerSimple);
				String label = methodName.startsWith("schedule") ? "Scheduled Heartbeat (" + methodName + ")"
						: "Async Task (" + methodName + ")";
				String targetKey = registerCallbackEvent(EventCategory.TIMER_ASYNC, originator, label, callable,
						owner, local, callables, events, wires, seq, line);
				if (targetKey != null) {
					owner.milestones.add("spawns " + label + " [boundary]");
					owner.spawnedEventKeys.add(new RawSpawn(targetKey, line));
				}
				return;
			}
		}

		// Runs for every call that reached this point, whether or not it later resolves to a
		// project callable.
		recordNotableMilestone(receiverText, methodName, owner, line);

		// Receivers that are calls or creations are walked first, so in `a.b().c()` the call to b
		// is recorded before c. Identifier and field receivers are not walked.
		if (objectNode != null && objectNode.type().equals("method_invocation")) {
			walkBody(objectNode, owner, local, null, inMainBody, callables, events, wires, seq);
		} else if (objectNode != null && objectNode.type().equals("object_creation_expression")) {
			walkBody(objectNode, owner, local, null, inMainBody, callables, events, wires, seq);
		}

		TypeHint receiverType;
		boolean isStaticOrType = false;
		boolean isSuper = false;
		String chainedHint = null;
		// An unqualified call or one on this uses the owner type; super also sets isSuper. An
		// uppercase identifier not bound in scope, as in Files.readString(p), is treated as a
		// static call on that type name.
		if (objectNode == null || objectNode.type().equals("this")) {
			receiverType = TypeHint.of(owner.ownerSimple);
		} else if (objectNode.type().equals("super")) {
			isSuper = true;
			receiverType = TypeHint.of(owner.ownerSimple);
		} else {
			receiverType = inferExpressionType(objectNode, local, owner.ownerSimple);
			if (objectNode.type().equals("identifier")) {
				String nm = objectNode.text().trim();
				if (!nm.isEmpty() && Character.isUpperCase(nm.charAt(0)) && !local.containsKey(nm)) {
					isStaticOrType = true;
					receiverType = TypeHint.of(nm);
				}
			} else if (objectNode.type().equals("method_invocation")) {
				TreeSitterRuntime.AstNode chainedName = objectNode.field("name");
				if (chainedName != null) {
					chainedHint = chainedName.text().trim();
				}
			}
		}

		RawCall call = new RawCall(receiverText, receiverType, methodName, argCount,
				false, isStaticOrType, isSuper, line, chainedHint);
		owner.calls.add(call);

		if (args != null) {
			int n = args.namedChildCount();
			for (int i = 0; i < n; i++) {
				TreeSitterRuntime.AstNode arg = args.namedChild(i);
				if (arg == null) {
					continue;
				}
				// A method-reference argument to a setter becomes a wire on the receiver's type.
				// `panel.setJumpHandler(this::jump)` registers jump under the method name
				// "setJumpHandler". Lambdas in this position are walked inline instead.
				if (arg.type().equals("method_reference")) {
					if (methodName.startsWith("set") && !receiverType.isEmpty()) {
						String targetKey = materializeCallbackTarget(arg, methodName, owner, local, callables, events, wires, seq, line);
						if (targetKey != null) {
							wires.add(new RawCallbackWire(receiverType.primary, methodName, i, targetKey, line));
						}
						continue;
					}
				}
				walkBody(arg, owner, local, null, inMainBody, callables, events, wires, seq);
			}
		}
	}

	/**
	 * Makes one synthetic callable and one event for each method declared in an anonymous class
	 * body, skipping description and toString. Each callable is marked as a synthetic adapter, so
	 * calls by name never resolve into it. The return value is the number of events added.
	 */
	private static int extractAnonymousAdapterEvents(TreeSitterRuntime.AstNode anonBody, String originator,
			String label, RawCallable parent, Map<String, TypeHint> parentLocal,
			List<RawCallable> callables, List<RawEvent> events, List<RawCallbackWire> wires, int[] seq) {
		int added = 0;
		int memberCount = anonBody.namedChildCount();
		for (int i = 0; i < memberCount; i++) {
			TreeSitterRuntime.AstNode member = anonBody.namedChild(i);
			if (member == null || !member.type().equals("method_declaration")) {
				continue;
			}
			TreeSitterRuntime.AstNode nameNode = member.field("name");
			if (nameNode == null) {
				continue;
			}
			String lineShort = nameNode.text().trim();
			if (lineShort.equals("description") || lineShort.equals("toString")) {
				continue;
			}
			int line = member.startLine();
			Map<String, TypeHint> local = new HashMap<>(parentLocal);
			int paramCount = collectFormalParamTypes(member.field("parameters"), local);
			// For example "a.Foo#adapter:3:actionPerformed@42", taking the next number from the
			// shared counter.
			String rootKey = parent.ownerFqn + "#adapter:" + (++seq[0]) + ":" + lineShort + "@" + line;
			// The method name becomes label.method, for example "ActionListener.actionPerformed",
			// and traces show it that way.
			RawCallable anon = new RawCallable(rootKey, parent.ownerFqn, parent.ownerSimple,
					label + "." + lineShort, parent.path, parent.relPath,
					false, false, false, true, paramCount, TypeHint.NONE,
					line, member.endLine(), true);
			TreeSitterRuntime.AstNode methodBody = member.field("body");
			if (methodBody != null) {
				walkBody(methodBody, anon, local, null, false, callables, events, wires, seq);
			}
			callables.add(anon);

			EventCategory category;
			String eventType;
			// Any method named in SERVER_HANDLER_METHODS counts as a server handler under any
			// label. For example, label "HttpHandler" with method handle gives ROUTE_IO
			// "HttpHandler.handle", and a mount label "GET /x" stays "GET /x".
			boolean isRouteLabel = isRouteMountLabel(label);
			boolean isServerHandler = SERVER_HANDLER_BASES.contains(label) || SERVER_HANDLER_METHODS.contains(lineShort)
					|| isRouteLabel;
			if (isServerHandler) {
				category = EventCategory.ROUTE_IO;
				// Mount labels such as "HTTP /x" or "GET /x" stay as they are. Filter becomes
				// "HTTP Filter (doFilter)" and other handlers become "Base.method".
				eventType = isRouteLabel ? label
						: label.equals("Filter") ? "HTTP Filter (doFilter)" : label + "." + lineShort;
			} else if (LIFECYCLE_EVENT_METHODS.contains(lineShort)) {
				category = EventCategory.LIFECYCLE;
				eventType = lineShort;
			} else {
				category = EventCategory.UI_EVENT;
				// KeyAction labels are kept whole so the key name remains visible; other UI events
				// are named after the method, such as "actionPerformed".
				eventType = label.startsWith("KeyAction") ? label : lineShort;
			}
			events.add(new RawEvent(category, originator, eventType, lineShort + "()",
					parent.ownerFqn, parent.ownerSimple, parent.path, parent.relPath, rootKey, line));
			added++;
		}
		return added;
	}

	/**
	 * Turns a lambda or method reference into a root callable plus an event, and returns the
	 * root's key for spawn links. A method reference makes a body-less callable with
	 * directTargetRef. A lambda makes a walked callable named after its first meaningful call. Any
	 * other node kind returns null and records nothing.
	 */
	private static String registerCallbackEvent(EventCategory category, String originator, String eventType,
			TreeSitterRuntime.AstNode callableNode, RawCallable owner, Map<String, TypeHint> local,
			List<RawCallable> callables, List<RawEvent> events, List<RawCallbackWire> wires,
			int[] seq, int line) {
		if (callableNode == null || callableNode.isNull()) {
			return null;
		}
		if (callableNode.type().equals("method_reference")) {
			String[] ref = parseMethodReference(callableNode, local, owner.ownerSimple);
			String nodeLabel = ref[1] + "()";
			// Event roots use "#evref:" and "#lambda:" keys; materializeCallbackTarget uses
			// "#cbref:" and "#cblambda:".
			String key = owner.ownerFqn + "#evref:" + (++seq[0]) + ":" + ref[1] + "@" + line;
			RawCallable refCallable = new RawCallable(key, owner.ownerFqn, owner.ownerSimple,
					ref[1], owner.path, owner.relPath, false, false, false, false, 0,
					TypeHint.NONE, line, line, true);
			refCallable.directTargetRef = ref;
			callables.add(refCallable);
			events.add(new RawEvent(category, originator, eventType, nodeLabel, owner.ownerFqn,
					owner.ownerSimple, owner.path, owner.relPath, key, line));
			return key;
		}
		if (callableNode.type().equals("lambda_expression")) {
			Map<String, TypeHint> scope = new HashMap<>(local);
			collectLambdaParamNames(callableNode.field("parameters"), scope);
			String key = owner.ownerFqn + "#lambda:" + (++seq[0]) + "@" + line;
			RawCallable callable = new RawCallable(key, owner.ownerFqn, owner.ownerSimple,
					"lambda :" + line, owner.path, owner.relPath, false, false, false, false, 0,
					TypeHint.NONE, line, callableNode.endLine(), true);
			TreeSitterRuntime.AstNode lambdaBody = callableNode.field("body");
			if (lambdaBody != null) {
				walkBody(lambdaBody, callable, scope, null, false, callables, events, wires, seq);
			}
			String inline = summarizeLambdaCalls(callable);
			callable.displayNameOverride = inline;
			callables.add(callable);
			events.add(new RawEvent(category, originator, eventType, inline, owner.ownerFqn,
					owner.ownerSimple, owner.path, owner.relPath, key, line));
			return key;
		}
		return null;
	}

	/**
	 * Same as registerCallbackEvent but creates no event. The callable is reached only through
	 * CALLBACK edges or direct refs, for constructor and setter wires.
	 */
	private static String materializeCallbackTarget(TreeSitterRuntime.AstNode arg, String label,
			RawCallable owner, Map<String, TypeHint> local, List<RawCallable> callables,
			List<RawEvent> events, List<RawCallbackWire> wires, int[] seq, int line) {
		if (arg == null || arg.isNull()) {
			return null;
		}
		if (arg.type().equals("method_reference")) {
			String[] ref = parseMethodReference(arg, local, owner.ownerSimple);
			String key = owner.ownerFqn + "#cbref:" + (++seq[0]) + ":" + ref[1] + "@" + line;
			RawCallable refCallable = new RawCallable(key, owner.ownerFqn, owner.ownerSimple, ref[1],
					owner.path, owner.relPath, false, false, false, false, 0,
					TypeHint.NONE, line, line, true);
			refCallable.directTargetRef = ref;
			callables.add(refCallable);
			return key;
		}
		if (arg.type().equals("lambda_expression")) {
			Map<String, TypeHint> scope = new HashMap<>(local);
			collectLambdaParamNames(arg.field("parameters"), scope);
			String key = owner.ownerFqn + "#cblambda:" + (++seq[0]) + "@" + line;
			RawCallable callable = new RawCallable(key, owner.ownerFqn, owner.ownerSimple,
					"callback :" + line, owner.path, owner.relPath, false, false, false, false, 0,
					TypeHint.NONE, line, arg.endLine(), true);
			TreeSitterRuntime.AstNode lambdaBody = arg.field("body");
			if (lambdaBody != null) {
				walkBody(lambdaBody, callable, scope, null, false, callables, events, wires, seq);
			}
			callable.displayNameOverride = summarizeLambdaCalls(callable);
			callables.add(callable);
			return key;
		}
		return null;
	}

	/**
	 * Records a method reference such as `this::show` as an ordinary call with arity -1, which
	 * lets any overload match. `Foo::new` is flagged as a constructor call.
	 */
	private static void addMethodRefAsDirectCall(TreeSitterRuntime.AstNode methodRef, RawCallable owner,
			Map<String, TypeHint> local, int line) {
		String[] ref = parseMethodReference(methodRef, local, owner.ownerSimple);
		if (ref != null && !ref[1].isEmpty()) {
			owner.calls.add(new RawCall(ref[0], TypeHint.of(ref[0]), ref[1], -1, ref[1].equals("new"), false, false, line, null));
		}
	}

	/**
	 * Returns {typeName, methodName}. "this::save" gives {Owner, save}. "panel::repaint" with
	 * panel typed Panel gives {Panel, repaint}. "Util::go" gives {Util, go}. Text without "::"
	 * gives {Owner, text}.
	 */
	private static String[] parseMethodReference(TreeSitterRuntime.AstNode methodRef, Map<String, TypeHint> local,
			String ownerSimple) {
		String text = methodRef.text().trim();
		int sep = text.indexOf("::");
		if (sep < 0) {
			return new String[]{ownerSimple, text};
		}
		String namePart = text.substring(0, sep).trim();
		String methodPart = text.substring(sep + 2).trim();
		if (namePart.equals("this") || namePart.isEmpty()) {
			return new String[]{ownerSimple, methodPart};
		}
		TypeHint localType = local.get(namePart);
		if (localType != null && !localType.isEmpty()) {
			return new String[]{localType.primary, methodPart};
		}
		return new String[]{namePart, methodPart};
	}

	/**
	 * Chooses a display name for a lambda. The first pass skips a list of UI, accessor and logging
	 * calls. The second pass accepts anything except repaint and println. After that the first
	 * milestone is used, and finally "lambda :line". `e -> { repaint(); controller.save(); }`
	 * becomes "save()".
	 */
	private static String summarizeLambdaCalls(RawCallable lambda) {
		for (RawCall call : lambda.calls) {
			if (!call.methodName.equals("repaint") && !call.methodName.equals("setVisible")
					&& !call.methodName.equals("get") && !call.methodName.equals("incrementAndGet")
					&& !call.methodName.equals("isShutdown") && !call.methodName.equals("isEmpty")
					&& !call.methodName.equals("isDirectory") && !call.methodName.equals("isDesktopSupported")
					&& !call.methodName.equals("showGridView") && !call.methodName.equals("currentTimeMillis")
					&& !call.methodName.equals("println") && !call.methodName.equals("printStackTrace")
					&& !call.methodName.equals("getText") && !call.methodName.equals("trim")
					&& !call.methodName.equals("entrySet") && !call.methodName.equals("getKey")
					&& !call.methodName.equals("getValue")) {
				return call.methodName + "()";
			}
		}
		for (RawCall call : lambda.calls) {
			if (!call.methodName.equals("repaint") && !call.methodName.equals("println")) {
				return call.methodName + "()";
			}
		}
		if (!lambda.milestones.isEmpty()) {
			return lambda.milestones.get(0);
		}
		return "lambda :" + lambda.startLine;
	}

	/**
	 * Matching is mostly by method name alone, so any readString call is labelled
	 * "Files.readString()". HttpServer.create requires the exact receiver text. Each label is
	 * added at most once per callable.
	 */
	private static void recordNotableMilestone(String receiver, String method, RawCallable owner, int line) {
		String m = null;
		if (method.equals("setVisible")) {
			m = "setVisible(...)";
		} else if (method.equals("showOpenDialog")) {
			m = "JFileChooser.showOpenDialog";
		} else if (method.equals("shutdownNow") || method.equals("shutdown")) {
			m = (receiver.isEmpty() ? "" : receiver + ".") + method + "()";
		} else if (method.equals("readString") || method.equals("readAllLines")
				|| method.equals("writeString") || method.equals("walkFileTree")
				|| method.equals("newDirectoryStream")) {
			m = "Files." + method + "()";
		} else if (method.equals("setLookAndFeel")) {
			m = "UIManager.setLookAndFeel";
		} else if (method.equals("prepareStatement") || method.equals("executeQuery")
				|| method.equals("executeUpdate")) {
			m = "SQL query";
		} else if (method.equals("sendResponseHeaders")) {
			m = "HTTP response";
		} else if (method.equals("create") && receiver.equals("HttpServer")) {
			m = "HttpServer.create";
		}
		if (m != null && !owner.milestones.contains(m)) {
			owner.milestones.add(m);
		}
	}

	/**
	 * Indexes all types and callables and resolves supertypes and callback wires. It then turns
	 * each callable's raw calls into edges, classifies passive types, filters events, and adds
	 * handler and uncalled-root events. The steps depend on each other in this order: wires need
	 * resolved types, and the event pass needs edges and the passive set.
	 */
	private static ProjectGraph buildProjectGraph(List<ParsedFile> files) {
		Map<String, RawType> typesByFqn = new LinkedHashMap<>();
		Map<String, List<RawType>> typesBySimple = new HashMap<>();
		Map<String, ParsedFile> fileOfType = new HashMap<>();
		Map<String, RawCallable> callables = new LinkedHashMap<>();
		Map<String, List<RawCallable>> methodsByKey = new HashMap<>();

		// A later type with the same FQN replaces the earlier one in typesByFqn. typesBySimple
		// keeps both, which makes a simple-name lookup ambiguous, and resolveType then returns
		// null for it.
		for (ParsedFile file : files) {
			for (RawType type : file.types) {
				typesByFqn.put(type.fqn, type);
				typesBySimple.computeIfAbsent(type.simpleName, k -> new ArrayList<>()).add(type);
				fileOfType.put(type.fqn, file);
				for (RawCallable c : type.callables) {
					callables.put(c.key, c);
					// Synthetic adapters, lambdas and refs stay out of the method index, so a call
					// by name resolves only to declared methods and constructors. Overloads share
					// one "fqn#name" bucket.
					if (!c.isSyntheticAdapter) {
						methodsByKey.computeIfAbsent(type.fqn + "#" + c.methodName, k -> new ArrayList<>()).add(c);
					}
				}
			}
		}

		// Supertypes outside the project do not resolve and are left out of the resolved list.
		// They remain in RawType.superTypes as simple names, which the handler and widget checks
		// compare against.
		Map<String, List<String>> subtypesByFqn = new HashMap<>();
		Map<String, List<String>> resolvedSupertypeFqns = new HashMap<>();
		for (RawType type : typesByFqn.values()) {
			ParsedFile file = fileOfType.get(type.fqn);
			List<String> resolved = new ArrayList<>();
			for (String superSimple : type.superTypes) {
				RawType superType = resolveType(superSimple, file, type.fqn, typesByFqn, typesBySimple);
				if (superType != null) {
					resolved.add(superType.fqn);
					subtypesByFqn.computeIfAbsent(superType.fqn, k -> new ArrayList<>()).add(type.fqn);
				}
			}
			resolvedSupertypeFqns.put(type.fqn, resolved);
		}

		Map<String, List<RegisteredCallback>> registeredByTypeFqn = new HashMap<>();
		for (RawType type : typesByFqn.values()) {
			ParsedFile file = fileOfType.get(type.fqn);
			for (RawCallbackWire wire : type.callbackWires) {
				// Each wire's target type is resolved from the registering type's file and
				// imports. A "ctor" wire gets the parameter name at its argument index, or "" when
				// the index is past the list or is -1.
				RawType target = resolveType(wire.targetTypeSimple, file, type.fqn, typesByFqn, typesBySimple);
				if (target != null) {
					String paramHint = "";
					if (wire.wireMethodName.equals("ctor") && wire.argIndex >= 0
							&& wire.argIndex < target.ctorParamNames.size()) {
						paramHint = target.ctorParamNames.get(wire.argIndex);
					}
					registeredByTypeFqn.computeIfAbsent(target.fqn, k -> new ArrayList<>()).add(
							new RegisteredCallback(wire.wireMethodName, paramHint, wire.callbackCallableKey, wire.line));
				}
			}
		}

		Map<String, List<ResolvedEdge>> outgoingByKey = new HashMap<>();
		Set<String> frameworkDispatchTargetKeys = new HashSet<>();
		// inboundFrom maps a type to the files that call it. inboundTo maps a type to the project
		// types it calls. Both feed classifyUtilityAndPassiveTypes.
		Map<String, Set<String>> inboundFrom = new HashMap<>();
		Map<String, Set<String>> inboundTo = new HashMap<>();

		for (RawType type : typesByFqn.values()) {
			ParsedFile file = fileOfType.get(type.fqn);
			for (RawCallable caller : type.callables) {
				List<ResolvedEdge> edges = new ArrayList<>();

				// A synthetic reference callable gets DIRECT edges to its resolved target. Targets
				// are added to frameworkDispatchTargetKeys, which here collects every callable
				// reached by any edge.
				if (caller.directTargetRef != null) {
					RawType target = resolveType(caller.directTargetRef[0], file, type.fqn, typesByFqn, typesBySimple);
					if (target != null) {
						for (RawCallable target2 : resolveMethodInHierarchy(target.fqn, caller.directTargetRef[1], -1,
								typesByFqn, methodsByKey, resolvedSupertypeFqns)) {
							edges.add(new ResolvedEdge(target2.key, FlowTrace.EdgeKind.DIRECT, caller.startLine));
							frameworkDispatchTargetKeys.add(target2.key);
						}
					}
				}

				for (RawCall call : caller.calls) {
					// Inside Panel, `onJump.run()` on a field typed Runnable counts as a
					// functional dispatch. It is matched against callbacks registered on Panel
					// itself, not on the receiver's type, and the continue below skips normal
					// resolution for it.
					boolean functionalDispatch = FUNCTIONAL_DISPATCH_NAMES.contains(call.methodName)
							&& (call.receiverType.isEmpty()
									|| FUNCTIONAL_TYPE_NAMES.contains(call.receiverType.primary)
									|| FUNCTIONAL_TYPE_NAMES.contains(call.receiverType.genericElem));
					if (functionalDispatch) {
						List<RegisteredCallback> callbacks = registeredByTypeFqn.get(type.fqn);
						if (callbacks != null && !callbacks.isEmpty()) {
							for (RegisteredCallback reg : callbacks) {
								if (!callbackMatchesReceiver(reg.wireMethod, reg.paramHint, call.receiverText, callbacks.size())) {
									continue;
								}
								RawCallable target = unwrapDirectRef(reg.callableKey, callables,
										typesByFqn, typesBySimple, fileOfType, methodsByKey, resolvedSupertypeFqns);
								// Self-edges are skipped, so a callback that calls back into its
								// own dispatcher does not loop on itself.
								if (target != null && !target.key.equals(caller.key)) {
									edges.add(new ResolvedEdge(target.key, FlowTrace.EdgeKind.CALLBACK, call.line));
									frameworkDispatchTargetKeys.add(target.key);
								}
							}
						}
						continue;
					}

					RawType resolvedOwner = null;
					// For a chained call, the chained method is looked up on the receiver type and
					// its return type gives the owner. A container return type such as List<Item>
					// yields Item. The first candidate that resolves wins.
					if (call.chainedMethodHint != null && !call.receiverType.isEmpty()) {
						RawType chainTarget = resolveType(call.receiverType.primary, file, type.fqn, typesByFqn, typesBySimple);
						if (chainTarget != null) {
							for (RawCallable chained : resolveMethodInHierarchy(chainTarget.fqn, call.chainedMethodHint, -1,
									typesByFqn, methodsByKey, resolvedSupertypeFqns)) {
								if (!chained.returnType.isEmpty()) {
									String next = CONTAINER_TYPE_NAMES.contains(chained.returnType.primary)
											&& !chained.returnType.genericElem.isEmpty()
											? chained.returnType.genericElem : chained.returnType.primary;
									resolvedOwner = resolveType(next, fileOfType.get(chainTarget.fqn),
											chainTarget.fqn, typesByFqn, typesBySimple);
									if (resolvedOwner != null) {
										break;
									}
								}
							}
						}
					}
					// With no chained result, the receiver type is used, or its generic element
					// for containers.
					if (resolvedOwner == null && !call.receiverType.isEmpty()) {
						String receiverName = call.receiverType.primary;
						if (CONTAINER_TYPE_NAMES.contains(receiverName) && !call.receiverType.genericElem.isEmpty()) {
							receiverName = call.receiverType.genericElem;
						}
						resolvedOwner = resolveType(receiverName, file, type.fqn, typesByFqn, typesBySimple);
					}
					// A dotted receiver is tried as base plus field. For `game.world.spawn()`, if
					// this type has field game of type Game and Game has field world of type
					// World, the owner becomes World.
					if (resolvedOwner == null && call.receiverText != null && call.receiverText.contains(".")) {
						int lastDot = call.receiverText.lastIndexOf('.');
						String base = call.receiverText.substring(0, lastDot).trim();
						String middleField = call.receiverText.substring(lastDot + 1).trim();
						RawType baseType = resolveType(base, file, type.fqn, typesByFqn, typesBySimple);
						if (baseType == null && !base.contains(".")) {
							TypeHint fieldHint = type.fieldTypes.get(base);
							if (fieldHint != null && !fieldHint.isEmpty()) {
								baseType = resolveType(fieldHint.primary, file, type.fqn, typesByFqn, typesBySimple);
							}
						}
						if (baseType != null) {
							TypeHint deeperHint = baseType.fieldTypes.get(middleField);
							if (deeperHint != null && !deeperHint.isEmpty()) {
								String next = CONTAINER_TYPE_NAMES.contains(deeperHint.primary)
										&& !deeperHint.genericElem.isEmpty()
										? deeperHint.genericElem : deeperHint.primary;
								resolvedOwner = resolveType(next, fileOfType.get(baseType.fqn),
										baseType.fqn, typesByFqn, typesBySimple);
							}
						}
					}

					// An unqualified call with no resolved owner falls back to the static imports,
					// so `import static a.Util.log` lets log(...) resolve to a.Util.
					if (resolvedOwner == null && call.receiverText.isEmpty() && file.staticImports.containsKey(call.methodName)) {
						resolvedOwner = typesByFqn.get(file.staticImports.get(call.methodName));
					}
					if (resolvedOwner == null) {
						continue;
					}

					// A call on an interface with known project implementers fans out to a
					// POLYMORPHIC edge for each implementer's match. The match may come from that
					// implementer's own supertypes. Interfaces without implementers fall through
					// to direct resolution.
					List<String> subtypes = subtypesByFqn.get(resolvedOwner.fqn);
					if (resolvedOwner.kind.equals("interface") && subtypes != null && !subtypes.isEmpty() && !call.isConstructor) {
						for (String subFqn : subtypes) {
							for (RawCallable impl : resolveMethodInHierarchy(subFqn, call.methodName, call.arity,
									typesByFqn, methodsByKey, resolvedSupertypeFqns)) {
								if (impl.key.equals(caller.key)) {
									continue;
								}
								edges.add(new ResolvedEdge(impl.key, FlowTrace.EdgeKind.POLYMORPHIC, call.line));
								frameworkDispatchTargetKeys.add(impl.key);
								recordTypeLink(type, typesByFqn.get(subFqn), inboundFrom, inboundTo);
							}
						}
						continue;
					}

					String searchFqn = resolvedOwner.fqn;
					// super calls search the first resolved supertype. When none resolved,
					// searchFqn is null and no edge is made.
					if (call.isSuper) {
						List<String> supers = resolvedSupertypeFqns.getOrDefault(type.fqn, List.of());
						searchFqn = supers.isEmpty() ? null : supers.get(0);
					}
					if (searchFqn != null) {
						// `super(...)` names the supertype's constructor, indexed under its own simple name.
						String methodName = call.isSuper && call.isConstructor && typesByFqn.containsKey(searchFqn)
								? typesByFqn.get(searchFqn).simpleName() : call.methodName;
						for (RawCallable target : resolveMethodInHierarchy(searchFqn, methodName, call.arity,
								typesByFqn, methodsByKey, resolvedSupertypeFqns)) {
							if (target.key.equals(caller.key)) {
								continue;
							}
							edges.add(new ResolvedEdge(target.key, FlowTrace.EdgeKind.DIRECT, call.line));
							frameworkDispatchTargetKeys.add(target.key);
							recordTypeLink(type, typesByFqn.get(target.ownerFqn), inboundFrom, inboundTo);
						}
					}
				}

				// Each note is added only once. Cached ParsedFile objects are reused across
				// analyze calls with the same RawCallable instances, so without this check each
				// run would append the note again. Two mounts read "mounts 2 HTTP routes
				// [boundary]".
				if (caller.routeMountCount > 0) {
					String note = "mounts " + caller.routeMountCount
							+ (caller.routeMountCount == 1 ? " HTTP route" : " HTTP routes") + " [boundary]";
					if (!caller.milestones.contains(note)) {
						caller.milestones.add(note);
					}
				}
				if (caller.adapterWireCount > 0) {
					String note = "wires " + caller.adapterWireCount
							+ (caller.adapterWireCount == 1 ? " event adapter" : " event adapters") + " [boundary]";
					if (!caller.milestones.contains(note)) {
						caller.milestones.add(note);
					}
				}
				// Every callable gets an entry, possibly empty, so later lookups can tell "no
				// outgoing calls" from "unknown".
				outgoingByKey.put(caller.key, edges);
			}
		}

		// Passive types are computed after all edges exist, because the classification reads the
		// inbound and outbound type links recorded above.
		Set<String> passive = classifyUtilityAndPassiveTypes(typesByFqn, subtypesByFqn, inboundFrom, inboundTo, files.size());

		List<RawEvent> finalEvents = new ArrayList<>();
		Map<String, List<RawEvent>> timerEventsByOwnerFqn = new HashMap<>();
		Map<String, RawEvent> windowOpenedByOwnerFqn = new HashMap<>();

		for (RawType type : typesByFqn.values()) {
			for (RawEvent ev : type.rawEvents) {
				RawCallable root = callables.get(ev.rootCallableKey);
				List<ResolvedEdge> downEdges = root != null ? outgoingByKey.getOrDefault(root.key, List.of()) : List.of();

				// Paint events only count when they reach a non-passive type outside their own class.
				if (ev.eventType.startsWith("paintComponent")) {
					boolean hasExternal = false;
					for (ResolvedEdge edge : downEdges) {
						RawCallable target = callables.get(edge.targetKey);
						if (target != null && !target.ownerFqn.equals(type.fqn) && !passive.contains(target.ownerFqn)) {
							hasExternal = true;
							break;
						}
					}
					if (!hasExternal) {
						continue;
					}
				}
				// Hover, press, move and drag-enter or drag-exit handlers are dropped when their
				// root has no edges, milestones or spawns.
				if (ev.category == EventCategory.UI_EVENT && root != null
						&& (ev.eventType.equals("mouseEntered") || ev.eventType.equals("mouseExited")
								|| ev.eventType.equals("mousePressed") || ev.eventType.equals("mouseMoved")
								|| ev.eventType.equals("dragEnter") || ev.eventType.equals("dragExit"))
						&& downEdges.isEmpty() && root.milestones.isEmpty() && root.spawnedEventKeys.isEmpty()) {
					continue;
				}

				finalEvents.add(ev);
				// Both handoff indexes are built from kept events only. Only the first
				// windowOpened event per type is stored.
				if (ev.category == EventCategory.TIMER_ASYNC) {
					timerEventsByOwnerFqn.computeIfAbsent(type.fqn, k -> new ArrayList<>()).add(ev);
				} else if (ev.eventType.equals("windowOpened")) {
					windowOpenedByOwnerFqn.putIfAbsent(type.fqn, ev);
				}
			}
		}

		// Targets of reference roots are added as well, so a method reached as a route's handle
		// target is not added again as a handler or uncalled-root event.
		Set<String> rootCallableKeys = new HashSet<>();
		for (RawEvent ev : finalEvents) {
			rootCallableKeys.add(ev.rootCallableKey);
			RawCallable root = callables.get(ev.rootCallableKey);
			if (root != null && root.directTargetRef != null) {
				for (ResolvedEdge edge : outgoingByKey.getOrDefault(root.key, List.of())) {
					rootCallableKeys.add(edge.targetKey);
				}
			}
		}

		// Only direct supertypes named in SERVER_HANDLER_BASES count. A class that inherits
		// HttpServlet through an intermediate project class is not matched here.
		for (RawType type : typesByFqn.values()) {
			boolean isServerHandler = false;
			for (String superSimple : type.superTypes) {
				if (SERVER_HANDLER_BASES.contains(superSimple)) {
					isServerHandler = true;
					break;
				}
			}
			if (!isServerHandler) {
				continue;
			}
			for (RawCallable callable : type.callables) {
				if (callable.isSyntheticAdapter || callable.isConstructor) {
					continue;
				}
				// A handler method is added only if no event already uses it as its root and no
				// edge reaches it. This avoids listing a handler that is already shown under a
				// route mount.
				if (SERVER_HANDLER_METHODS.contains(callable.methodName)
						&& !rootCallableKeys.contains(callable.key)
						&& !frameworkDispatchTargetKeys.contains(callable.key)) {
					finalEvents.add(new RawEvent(EventCategory.ROUTE_IO, type.simpleName,
							"Handler." + callable.methodName + "()", callable.methodName + "()",
							type.fqn, type.simpleName, type.path, type.relPath, callable.key, callable.startLine));
					rootCallableKeys.add(callable.key);
				}
			}
		}

		// Adds public methods of active, non-interface types that no edge reaches as UNCALLED_ROOT
		// entries. Constructors, overrides, synthetic callables and short accessors are skipped,
		// and so are methods that neither call a project callable nor record a milestone.
		for (RawType type : typesByFqn.values()) {
			if (passive.contains(type.fqn) || type.kind.equals("interface")) {
				continue;
			}
			for (RawCallable callable : type.callables) {
				if (callable.isSyntheticAdapter || callable.isConstructor || callable.isOverride || !callable.isPublic) {
					continue;
				}
				if (frameworkDispatchTargetKeys.contains(callable.key) || rootCallableKeys.contains(callable.key)) {
					continue;
				}
				// Inclusive span: startLine 10 and endLine 14 give 5 lines.
				int bodyLines = callable.endLine - callable.startLine + 1;
				if (isSimpleGetterOrSetter(callable.methodName, bodyLines)) {
					continue;
				}
				if (outgoingByKey.getOrDefault(callable.key, List.of()).isEmpty() && callable.milestones.isEmpty()) {
					continue;
				}
				finalEvents.add(new RawEvent(EventCategory.UNCALLED_ROOT, type.simpleName,
						"public " + callable.methodName + "()", callable.methodName + "()",
						type.fqn, type.simpleName, type.path, type.relPath, callable.key, callable.startLine));
			}
		}

		return new ProjectGraph(typesByFqn, callables, outgoingByKey, passive,
				finalEvents, timerEventsByOwnerFqn, windowOpenedByOwnerFqn);
	}

	/**
	 * Decides whether a registered callback belongs to a functional call. byName is the number of
	 * callbacks registered on the type, and with zero or one everything matches. Otherwise the
	 * receiver's last segment is compared, lowercase, with the parameter hint by substring either
	 * way; "this.onJump" matches hint "onJump". Without a hint, fixed keyword pairs decide, so
	 * "jumpHandler" matches a wire named "setJumpHandler".
	 */
	private static boolean callbackMatchesReceiver(String wireMethod, String paramHint, String receiverText, int byName) {
		if (byName <= 1) {
			return true;
		}
		String receiver = receiverText == null ? "" : receiverText.trim();
		int dot = receiver.lastIndexOf('.');
		if (dot >= 0 && dot + 1 < receiver.length()) {
			receiver = receiver.substring(dot + 1);
		}
		receiver = receiver.toLowerCase(Locale.ROOT);
		String paramHintLower = paramHint == null ? "" : paramHint.toLowerCase(Locale.ROOT);
		String wireMethodLower = wireMethod == null ? "" : wireMethod.toLowerCase(Locale.ROOT);

		if (!paramHintLower.isEmpty() && !receiver.isEmpty()) {
			return receiver.equals(paramHintLower) || receiver.contains(paramHintLower) || paramHintLower.contains(receiver);
		}

		// Reached with an empty hint or an empty receiver. A constructor wire then matches only if
		// it has no hint; a hinted one with an empty receiver is rejected.
		if (wireMethodLower.equals("ctor")) {
			return paramHintLower.isEmpty();
		}
		if (receiver.contains("jump") && wireMethodLower.contains("jump")) {
			return true;
		}
		if (receiver.contains("status") && wireMethodLower.contains("status")) {
			return true;
		}
		if (receiver.contains("mode") && wireMethodLower.contains("mode")) {
			return true;
		}
		if (receiver.contains("selection") && wireMethodLower.contains("selection")) {
			return true;
		}
		if (receiver.contains("action") && wireMethodLower.contains("action")) {
			return true;
		}
		if (receiver.contains("change") && wireMethodLower.contains("change")) {
			return true;
		}
		return false;
	}

	/**
	 * A reference callable resolves to the first method found for {type, method} in the hierarchy.
	 * Anything else, such as a lambda callable, or a reference whose target cannot be resolved, is
	 * returned as it is.
	 */
	private static RawCallable unwrapDirectRef(String key, Map<String, RawCallable> callables,
			Map<String, RawType> typesByFqn, Map<String, List<RawType>> typesBySimple,
			Map<String, ParsedFile> fileOfType, Map<String, List<RawCallable>> methodsByKey,
			Map<String, List<String>> resolvedSupertypeFqns) {
		RawCallable callable = callables.get(key);
		if (callable == null) {
			return null;
		}
		if (callable.directTargetRef != null) {
			ParsedFile file = fileOfType.get(callable.ownerFqn);
			RawType target = resolveType(callable.directTargetRef[0], file, callable.ownerFqn, typesByFqn, typesBySimple);
			if (target != null) {
				List<RawCallable> impls = resolveMethodInHierarchy(target.fqn, callable.directTargetRef[1], -1,
						typesByFqn, methodsByKey, resolvedSupertypeFqns);
				if (!impls.isEmpty()) {
					return impls.get(0);
				}
			}
		}
		return callable;
	}

	/**
	 * Returns FQNs of types that traces hide by default. Types that raised a startup, timer or
	 * route event are excluded; this check uses the unfiltered raw events. So are interfaces with
	 * implementers and types with any milestone or spawn. The remaining types are tested against
	 * the rules below in order, and the first match marks the type.
	 */
	private static Set<String> classifyUtilityAndPassiveTypes(Map<String, RawType> typesByFqn,
			Map<String, List<String>> subtypesByFqn, Map<String, Set<String>> inboundFrom,
			Map<String, Set<String>> inboundTo, int totalFiles) {
		Set<String> result = new HashSet<>();
		for (RawType type : typesByFqn.values()) {
			boolean isEntry = false;
			for (RawEvent ev : type.rawEvents) {
				if (ev.category == EventCategory.STARTUP || ev.category == EventCategory.TIMER_ASYNC
						|| ev.category == EventCategory.ROUTE_IO) {
					isEntry = true;
					break;
				}
			}
			if (isEntry) {
				continue;
			}
			if (type.kind.equals("interface") && subtypesByFqn.containsKey(type.fqn)) {
				continue;
			}

			// Project types this type calls into.
			Set<String> links = inboundTo.getOrDefault(type.fqn, Set.of());
			// hasImpl marks a non-trivial method spanning 26 or more lines, paintComponent
			// excluded. nonTrivialMethods counts the methods that are not getters or setters.
			boolean hasMilestone = false;
			boolean hasImpl = false;
			int nonTrivialMethods = 0;
			for (RawCallable c : type.callables) {
				if (!c.milestones.isEmpty() || !c.spawnedEventKeys.isEmpty()) {
					hasMilestone = true;
				}
				if (!c.isConstructor && !c.isSyntheticAdapter) {
					int lines = c.endLine - c.startLine + 1;
					if (!isSimpleGetterOrSetter(c.methodName, lines)) {
						nonTrivialMethods++;
						if (lines >= 26 && !c.methodName.equals("paintComponent")) {
							hasImpl = true;
						}
					}
				}
			}

			if (hasMilestone) {
				continue;
			}

			// Enums and records that call no other project type are passive regardless of method
			// length.
			if ((type.kind.equals("enum") || type.kind.equals("record")) && links.isEmpty()) {
				result.add(type.fqn);
				continue;
			}
			// Any type that calls no project type and has no long method is passive.
			if (links.isEmpty() && !hasImpl) {
				result.add(type.fqn);
				continue;
			}

			// A small JComponent or JPanel subclass is passive when it links to at most two types
			// and every linked type is an enum, a record or named with a Style suffix.
			boolean isTinyWidget = type.superTypes.contains("JComponent") || type.superTypes.contains("JPanel");
			if (isTinyWidget && nonTrivialMethods <= 4 && !hasImpl && links.size() <= 2) {
				boolean styleOnly = true;
				for (String linkedFqn : links) {
					RawType linked = typesByFqn.get(linkedFqn);
					if (linked != null && !linked.simpleName.endsWith("Style")
							&& !linked.kind.equals("enum") && !linked.kind.equals("record")) {
						styleOnly = false;
						break;
					}
				}
				if (styleOnly) {
					result.add(type.fqn);
					continue;
				}
			}

			// Widely used leaf types count as utilities.
			int inboundCount = inboundFrom.getOrDefault(type.fqn, Set.of()).size();
			// inboundFrom counts distinct calling files. With 40 files the threshold is max(6, 10)
			// = 10; with 8 files it is max(6, 2) = 6. Below 8 files this rule never applies.
			if (totalFiles >= 8 && inboundCount >= Math.max(6, (int) (totalFiles * 0.25)) && links.isEmpty()) {
				result.add(type.fqn);
			}
		}
		return result;
	}

	/**
	 * Assigns ids to all kept events, then builds one catalog entry per event with a three-hop
	 * preview trace for file and hop counts. Entries are sorted by category order, originator,
	 * event type and line.
	 */
	private static List<EventEntry> buildEventCatalog(ProjectGraph graph) {
		List<EventEntry> entries = new ArrayList<>(graph.rawEvents.size());
		Map<String, Integer> seenIds = new HashMap<>();
		for (RawEvent ev : graph.rawEvents) {
			// Ids look like "evt:src/A.java:42:button:ActionListener". A second identical id
			// becomes "...#2" and a third "...#3".
			String baseId = "evt:" + ev.relPath + ":" + ev.line + ":" + ev.originator + ":" + ev.eventType;
			int dupIdx = seenIds.merge(baseId, 1, Integer::sum);
			// Ids are written onto the shared RawEvent objects before any trace runs. The preview
			// trace below fills eventIdByRootKey lazily from these ids, so assigning them later
			// would leave handoffs unresolved.
			ev.assignedId = dupIdx == 1 ? baseId : baseId + "#" + dupIdx;
		}

		for (RawEvent ev : graph.rawEvents) {
			String relPath = ev.relPath;
			Path path = ev.path;
			String ownerSimple = ev.ownerSimple;
			int line = ev.line;
			String label = ev.adapterLabel;
			RawCallable root = graph.callablesByKey.get(ev.rootCallableKey);
			List<ResolvedEdge> edges = root != null ? graph.outgoingByKey.getOrDefault(root.key, List.of()) : List.of();

			// A route event whose reference root has exactly one target is shown at that target's
			// file, class and line instead of at the mount site.
			if (root != null && root.directTargetRef != null && edges.size() == 1) {
				RawCallable target = graph.callablesByKey.get(edges.get(0).targetKey);
				if (target != null && ev.category == EventCategory.ROUTE_IO) {
					relPath = target.relPath;
					path = target.path;
					ownerSimple = target.ownerSimple;
					line = target.startLine;
					label = target.methodName + "()";
				}
			} else if (root != null && root.isSyntheticAdapter && root.directTargetRef == null && !edges.isEmpty()) {
				RawCallable target = graph.callablesByKey.get(edges.get(0).targetKey);
				if (target != null) {
					label = target.ownerSimple + "." + target.methodName + "()";
					root.displayNameOverride = root.methodName + " → " + target.methodName + "()";
				}
			}

			// The seed entry carries placeholder counts of 1 file and hop 0 only to run the
			// preview. The stored entry replaces them with the preview's measured values.
			EventEntry seed = new EventEntry(ev.assignedId, ev.category, ev.originator, ev.eventType,
					label, relPath, path, ownerSimple, ev.rootCallableKey, line, 1, 0);
			FlowTrace preview = graph.trace(seed, 3, false);
			entries.add(new EventEntry(ev.assignedId, ev.category, ev.originator, ev.eventType,
					label, relPath, path, ownerSimple, ev.rootCallableKey, line,
					preview.getDistinctFileCount(), preview.getMaxObservedHop()));
		}

		entries.sort(Comparator.comparingInt((EventEntry e) -> e.getCategory().ordinal())
				.thenComparing(EventEntry::getOriginator, String.CASE_INSENSITIVE_ORDER)
				.thenComparing(EventEntry::getEventType, String.CASE_INSENSITIVE_ORDER)
				.thenComparingInt(EventEntry::getLineNumber));
		return entries;
	}

	/**
	 * Holds the cache key parts next to the parse result, so a change in mtime or size forces a
	 * reparse.
	 */
	private record CachedFile(long mtime, long size, ParsedFile parsed) {
	}

	/**
	 * primary is a simple type name. genericElem is the last type argument that is not String or
	 * Integer, or "" when there is none. NONE stands for an unknown type.
	 */
	private record TypeHint(String primary, String genericElem) {

		static final TypeHint NONE = new TypeHint("", "");

		static TypeHint of(String name) {
			return name == null || name.isEmpty() ? NONE : new TypeHint(name, "");
		}

		boolean isEmpty() {
			return primary == null || primary.isEmpty();
		}
	}

	/**
	 * Import data is kept per file because resolveType needs the referring file's package and
	 * imports.
	 */
	private record ParsedFile(Path path, String relPath, String packageName,
			Map<String, String> explicitImports, List<String> wildcardImports,
			Map<String, String> staticImports, List<RawType> types) {
	}

	/**
	 * ctorParamNames comes from the widest constructor; callables, rawEvents and callbackWires
	 * were filled during extraction.
	 */
	private record RawType(String fqn, String simpleName, String packageName, Path path, String relPath,
			String kind, int startLine, List<String> superTypes, Map<String, TypeHint> fieldTypes,
			List<String> ctorParamNames, List<RawCallable> callables, List<RawEvent> rawEvents,
			List<RawCallbackWire> callbackWires) {
	}

	/**
	 * One method, constructor, initializer, lambda, adapter method or reference stub. The lists
	 * and counters are mutated during extraction and again by buildProjectGraph when it adds
	 * notes.
	 */
	private static final class RawCallable {

		final String key;
		final String ownerFqn;
		final String ownerSimple;
		final String methodName;
		final Path path;
		final String relPath;
		final boolean isConstructor;
		final boolean isStatic;
		final boolean isPublic;
		final boolean isOverride;
		final int paramCount;
		final TypeHint returnType;
		final int startLine;
		final int endLine;
		final boolean isSyntheticAdapter;
		final List<String> paramNames = new ArrayList<>();
		final List<String> annotations = new ArrayList<>();
		final List<RawCall> calls = new ArrayList<>();
		final List<String> milestones = new ArrayList<>();
		final List<RawSpawn> spawnedEventKeys = new ArrayList<>();
		/**
		 * Set only on reference stubs: {type name, method name}, resolved to a real callable at
		 * graph time.
		 */
		String[] directTargetRef = null;
		/**
		 * Display text used in traces in place of methodName, such as a lambda's summarized call.
		 */
		String displayNameOverride = null;
		int adapterWireCount = 0;
		int routeMountCount = 0;

		RawCallable(String key, String ownerFqn, String ownerSimple, String methodName,
				Path path, String relPath, boolean isConstructor, boolean isStatic, boolean isPublic,
				boolean isOverride, int paramCount, TypeHint returnType, int startLine, int endLine,
				boolean isSyntheticAdapter) {
			this.key = key;
			this.ownerFqn = ownerFqn;
			this.ownerSimple = ownerSimple;
			this.methodName = methodName;
			this.path = path;
			this.relPath = relPath;
			this.isConstructor = isConstructor;
			this.isStatic = isStatic;
			this.isPublic = isPublic;
			this.isOverride = isOverride;
			this.paramCount = paramCount;
			this.returnType = returnType != null ? returnType : TypeHint.NONE;
			this.startLine = startLine;
			this.endLine = endLine;
			this.isSyntheticAdapter = isSyntheticAdapter;
		}
	}

	/**
	 * arity -1 means "any", used for method references. isStaticOrType marks calls on an uppercase
	 * identifier not found in scope.
	 */
	private record RawCall(String receiverText, TypeHint receiverType, String methodName, int arity,
			boolean isConstructor, boolean isStaticOrType, boolean isSuper, int line, String chainedMethodHint) {
	}

	private record RawSpawn(String eventRootKey, int line) {
	}

	/**
	 * wireMethodName is "ctor" for constructor arguments, otherwise the registering method's name.
	 * argIndex is -1 for listener registrations.
	 */
	private record RawCallbackWire(String targetTypeSimple, String wireMethodName, int argIndex,
			String callbackCallableKey, int line) {
	}

	private record RegisteredCallback(String wireMethod, String paramHint, String callableKey, int line) {
	}

	private static final class RawEvent {

		final EventCategory category;
		final String originator;
		final String eventType;
		final String adapterLabel;
		final String ownerFqn;
		final String ownerSimple;
		final Path path;
		final String relPath;
		final String rootCallableKey;
		final int line;
		/**
		 * Filled in by buildEventCatalog; null until then.
		 */
		String assignedId;

		RawEvent(EventCategory category, String originator, String eventType, String adapterLabel,
				String ownerFqn, String ownerSimple, Path path, String relPath, String rootCallableKey, int line) {
			this.category = category;
			this.originator = originator;
			this.eventType = eventType;
			this.adapterLabel = adapterLabel;
			this.ownerFqn = ownerFqn;
			this.ownerSimple = ownerSimple;
			this.path = path;
			this.relPath = relPath;
			this.rootCallableKey = rootCallableKey;
			this.line = line;
		}
	}

	private record ResolvedEdge(String targetKey, FlowTrace.EdgeKind kind, int line) {
	}

	/**
	 * One pending breadth-first node with the edge kind, caller and call-site line that reached
	 * it.
	 */
	private record QueueItem(RawCallable callable, int hop, FlowTrace.EdgeKind viaKind, String fromClass,
			String fromMethod, int callSiteLine) {
	}

	/**
	 * Immutable after construction except for the lazily filled id map and the display names that
	 * buildEventCatalog writes onto callables.
	 */
	private static final class ProjectGraph {

		final Map<String, RawType> typesByFqn;
		final Map<String, RawCallable> callablesByKey;
		final Map<String, List<ResolvedEdge>> outgoingByKey;
		final Set<String> passiveOrUtilityTypes;
		final List<RawEvent> rawEvents;
		final Map<String, List<RawEvent>> timerEventsByOwnerFqn;
		final Map<String, RawEvent> windowOpenedByOwnerFqn;
		/**
		 * Root key → event id. The first event seen for a root wins.
		 */
		final Map<String, String> eventIdByRootKey = new HashMap<>();

		ProjectGraph(Map<String, RawType> typesByFqn, Map<String, RawCallable> callablesByKey,
				Map<String, List<ResolvedEdge>> outgoingByKey, Set<String> passiveOrUtilityTypes,
				List<RawEvent> rawEvents, Map<String, List<RawEvent>> timerEventsByOwnerFqn,
				Map<String, RawEvent> windowOpenedByOwnerFqn) {
			this.typesByFqn = typesByFqn;
			this.callablesByKey = callablesByKey;
			this.outgoingByKey = outgoingByKey;
			this.passiveOrUtilityTypes = passiveOrUtilityTypes;
			this.rawEvents = rawEvents;
			this.timerEventsByOwnerFqn = timerEventsByOwnerFqn;
			this.windowOpenedByOwnerFqn = windowOpenedByOwnerFqn;
		}

		/**
		 * Breadth-first walk from the event's root callable. Each callable appears once as a step,
		 * while edges into already visited callables are still recorded. Without showUtility,
		 * passive types, plain accessors and empty cross-type constructors are pruned.
		 */
		FlowTrace trace(EventEntry entry, int maxRelevantHops, boolean showUtility) {
			if (entry == null) {
				return null;
			}
			// Filled once, on the first trace after ids exist; a graph without events leaves it
			// empty.
			if (eventIdByRootKey.isEmpty() && !rawEvents.isEmpty()) {
				for (RawEvent ev : rawEvents) {
					if (ev.assignedId != null) {
						eventIdByRootKey.putIfAbsent(ev.rootCallableKey, ev.assignedId);
					}
				}
			}
			RawCallable root = callablesByKey.get(entry.getRootCallableKey());
			if (root == null) {
				return new FlowTrace(entry, maxRelevantHops, showUtility, List.of(), List.of());
			}

			// A zero or negative hop limit becomes 10.
			int hopCap = maxRelevantHops <= 0 ? 10 : maxRelevantHops;
			List<ResolvedEdge> rootEdges = outgoingByKey.getOrDefault(root.key, List.of());
			// A reference stub with a single target starts at that target, so the stub itself is
			// not shown as a step.
			if (root.directTargetRef != null && rootEdges.size() == 1) {
				RawCallable target = callablesByKey.get(rootEdges.get(0).targetKey);
				if (target != null) {
					root = target;
				}
			}

			List<FlowTrace.FlowStep> steps = new ArrayList<>();
			List<FlowTrace.FlowEdge> outEdges = new ArrayList<>();
			Set<String> visited = new HashSet<>();
			Set<String> seenEdges = new HashSet<>();

			Queue<QueueItem> queue = new ArrayDeque<>();
			visited.add(root.key);
			queue.add(new QueueItem(root, 0, FlowTrace.EdgeKind.TRIGGER, "", "", entry.getLineNumber()));

			while (!queue.isEmpty() && steps.size() < MAX_BFS_STEPS) {
				QueueItem item = queue.poll();
				RawCallable current = item.callable;
				List<FlowTrace.HandoffLink> handoffs = collectHandoffs(current, entry.getId());
				String currentMethod = current.displayNameOverride != null ? current.displayNameOverride : current.methodName;
				steps.add(new FlowTrace.FlowStep(steps.size(), item.hop, current.relPath, current.path,
						current.ownerSimple, currentMethod, current.startLine,
						item.viaKind, item.fromClass, item.fromMethod, item.callSiteLine,
						current.milestones, handoffs));

				// Callables at the hop cap are recorded but not expanded; with a cap of 3, hop-3
				// steps appear without children.
				if (item.hop >= hopCap) {
					continue;
				}

				for (ResolvedEdge edge : outgoingByKey.getOrDefault(current.key, List.of())) {
					RawCallable next = callablesByKey.get(edge.targetKey);
					if (next == null) {
						continue;
					}
					if (!showUtility && passiveOrUtilityTypes.contains(next.ownerFqn)
							&& !next.ownerFqn.equals(current.ownerFqn)) {
						continue;
					}

					List<ResolvedEdge> nextOutgoing = outgoingByKey.getOrDefault(next.key, List.of());
					if (!showUtility && isSimpleGetterOrSetter(next.methodName, next.endLine - next.startLine + 1)
							&& nextOutgoing.isEmpty() && next.milestones.isEmpty() && next.spawnedEventKeys.isEmpty()) {
						continue;
					}
					if (!showUtility && next.isConstructor && !next.ownerFqn.equals(current.ownerFqn)
							&& nextOutgoing.isEmpty() && next.milestones.isEmpty() && next.spawnedEventKeys.isEmpty()
							&& next.adapterWireCount == 0) {
						continue;
					}
					if (!showUtility && next.isConstructor && !next.ownerFqn.equals(current.ownerFqn)
							&& isPassiveWidgetConstructor(next, nextOutgoing)) {
						continue;
					}

					int nextHop = item.hop + 1;
					String nextMethod = next.displayNameOverride != null ? next.displayNameOverride : next.methodName;
					// The signature uses display names and edge kind, so two overloads shown under
					// the same name and reached by the same kind collapse into one edge.
					String edgeSig = current.relPath + "#" + currentMethod + "->" + next.relPath + "#" + nextMethod + ":" + edge.kind;
					if (seenEdges.add(edgeSig)) {
						outEdges.add(new FlowTrace.FlowEdge(current.relPath, next.relPath,
								current.ownerSimple, currentMethod, next.ownerSimple, nextMethod,
								item.hop, nextHop, edge.line, edge.kind));
					}
					// Only the first path to a callable queues it, so its hop is the shortest hop
					// count found.
					if (visited.add(next.key)) {
						queue.add(new QueueItem(next, nextHop, edge.kind, current.ownerSimple, currentMethod, edge.line));
					}
				}
			}

			return new FlowTrace(entry, maxRelevantHops, showUtility, steps, outEdges);
		}

		/**
		 * Builds links from a callable to other events it starts. These come from recorded spawns,
		 * start() or ensureTimerRunning() calls matched to timer events, and setVisible() matched
		 * to a windowOpened event. seen is seeded with the source id, so an event never links to
		 * itself.
		 */
		private List<FlowTrace.HandoffLink> collectHandoffs(RawCallable callable, String sourceEventId) {
			List<FlowTrace.HandoffLink> links = new ArrayList<>();
			Set<String> seen = new HashSet<>();
			seen.add(sourceEventId);

			for (RawSpawn spawn : callable.spawnedEventKeys) {
				String targetId = eventIdByRootKey.get(spawn.eventRootKey);
				if (targetId != null && seen.add(targetId)) {
					RawEvent targetEvent = findRawEventById(targetId);
					if (targetEvent != null) {
						links.add(new FlowTrace.HandoffLink("↪ " + targetEvent.originator + " · " + targetEvent.eventType,
								targetId, spawn.line));
					}
				}
			}

			for (RawCall call : callable.calls) {
				if (call.methodName.equals("start") || call.methodName.equals("ensureTimerRunning")) {
					List<RawEvent> candidates = new ArrayList<>();
					// An empty receiver, a receiver containing "Timer" or ensureTimerRunning uses
					// the timers of this callable's own type. Otherwise timers are taken from
					// every type whose simple name equals the receiver type.
					if (call.receiverText.isEmpty() || call.receiverText.contains("Timer")
							|| call.methodName.equals("ensureTimerRunning")) {
						candidates.addAll(timerEventsByOwnerFqn.getOrDefault(callable.ownerFqn, List.of()));
					} else if (!call.receiverType.isEmpty()) {
						for (RawType type : typesByFqn.values()) {
							if (type.simpleName.equals(call.receiverType.primary)) {
								candidates.addAll(timerEventsByOwnerFqn.getOrDefault(type.fqn, List.of()));
							}
						}
					}
					for (RawEvent timer : candidates) {
						if (timer.assignedId != null && seen.add(timer.assignedId)) {
							links.add(new FlowTrace.HandoffLink("↪ " + timer.originator + " · " + timer.eventType,
									timer.assignedId, call.line));
						}
					}
				}
				if (call.methodName.equals("setVisible")) {
					// `dialog.setVisible(true)` with dialog typed SettingsDialog looks up
					// SettingsDialog's windowOpened event; an unknown receiver type uses the
					// owner.
					String receiverSimple = call.receiverType.isEmpty() ? callable.ownerSimple : call.receiverType.primary;
					for (RawType type : typesByFqn.values()) {
						if (type.simpleName.equals(receiverSimple)) {
							RawEvent windowOpened = windowOpenedByOwnerFqn.get(type.fqn);
							if (windowOpened != null && windowOpened.assignedId != null && seen.add(windowOpened.assignedId)) {
								links.add(new FlowTrace.HandoffLink("↪ " + windowOpened.originator + " · windowOpened",
										windowOpened.assignedId, call.line));
							}
						}
					}
				}
			}
			return links;
		}

		/**
		 * True for a JComponent or JPanel subclass whose constructor reaches only its own type or
		 * passive types, and whose type raised no startup event.
		 */
		private boolean isPassiveWidgetConstructor(RawCallable callable, List<ResolvedEdge> outgoing) {
			RawType owner = typesByFqn.get(callable.ownerFqn);
			if (owner == null) {
				return false;
			}
			boolean isWidget = owner.superTypes.contains("JComponent") || owner.superTypes.contains("JPanel");
			if (!isWidget) {
				return false;
			}
			for (ResolvedEdge edge : outgoing) {
				RawCallable target = callablesByKey.get(edge.targetKey);
				if (target != null && !target.ownerFqn.equals(callable.ownerFqn)
						&& !passiveOrUtilityTypes.contains(target.ownerFqn)) {
					return false;
				}
			}
			return owner.rawEvents.stream().noneMatch(ev -> ev.category == EventCategory.STARTUP);
		}

		/**
		 * Linear scan over all events; used only when a spawn link is turned into a handoff.
		 */
		private RawEvent findRawEventById(String id) {
			for (RawEvent ev : rawEvents) {
				if (id.equals(ev.assignedId)) {
					return ev;
				}
			}
			return null;
		}
	}

	/**
	 * Resolves in order: exact FQN, nested type of the context, explicit import, same package,
	 * wildcard imports, then a simple name unique in the project. For "Panel" in a.Main, a nested
	 * a.Main.Panel wins over a.Panel. A simple name defined in two packages and not reachable by
	 * the earlier steps gives null.
	 */
	private static RawType resolveType(String simpleOrFqn, ParsedFile file, String contextFqn,
			Map<String, RawType> typesByFqn, Map<String, List<RawType>> typesBySimple) {
		if (simpleOrFqn == null || simpleOrFqn.isEmpty()) {
			return null;
		}
		if (typesByFqn.containsKey(simpleOrFqn)) {
			return typesByFqn.get(simpleOrFqn);
		}
		String simple = simpleOrFqn;
		int lastDot = simple.lastIndexOf('.');
		if (lastDot >= 0) {
			simple = simple.substring(lastDot + 1);
		}
		if (contextFqn != null && !contextFqn.isEmpty()) {
			RawType nested = typesByFqn.get(contextFqn + "." + simple);
			if (nested != null) {
				return nested;
			}
		}
		if (file != null) {
			String imported = file.explicitImports.get(simple);
			if (imported != null && typesByFqn.containsKey(imported)) {
				return typesByFqn.get(imported);
			}
			String samePackage = file.packageName.isEmpty() ? simple : file.packageName + "." + simple;
			if (typesByFqn.containsKey(samePackage)) {
				return typesByFqn.get(samePackage);
			}
			for (String wildPkg : file.wildcardImports) {
				RawType t = typesByFqn.get(wildPkg + "." + simple);
				if (t != null) {
					return t;
				}
			}
		}
		List<RawType> byName = typesBySimple.get(simple);
		return byName != null && byName.size() == 1 ? byName.get(0) : null;
	}

	/**
	 * Breadth-first up the resolved supertypes; the search stops at the first type declaring the
	 * name. With a known arity and several overloads, all overloads of that arity are returned, or
	 * the first overload if none match. With arity -1, only the first overload is returned.
	 */
	private static List<RawCallable> resolveMethodInHierarchy(String typeFqn, String methodName, int arity,
			Map<String, RawType> typesByFqn, Map<String, List<RawCallable>> methodsByKey,
			Map<String, List<String>> supertypesByFqn) {
		Set<String> visited = new HashSet<>();
		Queue<String> queue = new ArrayDeque<>();
		queue.add(typeFqn);
		while (!queue.isEmpty()) {
			String fqn = queue.poll();
			if (!visited.add(fqn)) {
				continue;
			}
			List<RawCallable> exact = methodsByKey.get(fqn + "#" + methodName);
			if (exact != null && !exact.isEmpty()) {
				if (arity >= 0 && exact.size() != 1) {
					List<RawCallable> refined = new ArrayList<>();
					for (RawCallable c : exact) {
						if (c.paramCount == arity) {
							refined.add(c);
						}
					}
					return refined.isEmpty() ? List.of(exact.get(0)) : refined;
				}
				return List.of(exact.get(0));
			}
			for (String superFqn : supertypesByFqn.getOrDefault(fqn, List.of())) {
				queue.add(superFqn);
			}
		}
		return List.of();
	}

	/**
	 * Self-links are skipped. inboundFrom stores file paths, so two callers in one file count
	 * once.
	 */
	private static void recordTypeLink(RawType from, RawType to, Map<String, Set<String>> inboundFrom,
			Map<String, Set<String>> inboundTo) {
		if (from == null || to == null || from.fqn.equals(to.fqn)) {
			return;
		}
		inboundFrom.computeIfAbsent(to.fqn, k -> new HashSet<>()).add(from.relPath);
		inboundTo.computeIfAbsent(from.fqn, k -> new HashSet<>()).add(to.fqn);
	}

	/**
	 * A cheap guess at an expression's type. It handles this, scoped identifiers, constructors,
	 * casts, parentheses and uppercase names. For a method call it returns the receiver's type,
	 * not the call's return type.
	 */
	private static TypeHint inferExpressionType(TreeSitterRuntime.AstNode node, Map<String, TypeHint> local,
			String ownerSimple) {
		if (node == null || node.isNull()) {
			return TypeHint.NONE;
		}
		String type = node.type();
		if (type.equals("this")) {
			return TypeHint.of(ownerSimple);
		}
		if (type.equals("identifier")) {
			String name = node.text().trim();
			TypeHint local2 = local.get(name);
			if (local2 != null) {
				return local2;
			}
			// Unbound names starting in uppercase are taken as type names, as in Toolkit or a
			// static-holder class.
			if (!name.isEmpty() && Character.isUpperCase(name.charAt(0))) {
				return TypeHint.of(name);
			}
			return TypeHint.NONE;
		}
		if (type.equals("object_creation_expression")) {
			return extractTypeHint(node.field("type"));
		}
		if (type.equals("field_access")) {
			TreeSitterRuntime.AstNode object = node.field("object");
			TreeSitterRuntime.AstNode field = node.field("field");
			if (object != null && object.type().equals("this") && field != null) {
				TypeHint fieldType = local.get(field.text().trim());
				return fieldType != null ? fieldType : TypeHint.NONE;
			}
			if (field != null) {
				String fieldName = field.text().trim();
				// An uppercase field name returns the whole dotted text, such as "pkg.Outer";
				// resolveType later reduces it to the last segment.
				if (!fieldName.isEmpty() && Character.isUpperCase(fieldName.charAt(0))) {
					return TypeHint.of(node.text().trim());
				}
			}
			return TypeHint.NONE;
		}
		if (type.equals("cast_expression")) {
			return extractTypeHint(node.field("type"));
		}
		if (type.equals("parenthesized_expression") && node.namedChildCount() > 0) {
			return inferExpressionType(node.namedChild(0), local, ownerSimple);
		}
		if (type.equals("method_invocation")) {
			TreeSitterRuntime.AstNode object = node.field("object");
			TreeSitterRuntime.AstNode name = node.field("name");
			if (name != null && name.text().trim().equals("getInstance") && object != null) {
				return inferExpressionType(object, local, ownerSimple);
			}
			if (object != null) {
				return inferExpressionType(object, local, ownerSimple);
			}
			// An unqualified call is assumed to be on the owner type.
			return TypeHint.of(ownerSimple);
		}
		return TypeHint.NONE;
	}

	/**
	 * Reduces a type node to a TypeHint. "java.util.List" gives List. "Map<String, Panel>" gives
	 * primary Map with element Panel. "List<Integer>" gives List with no element. "Panel[]" gives
	 * Panel. Any other node kind gives NONE.
	 */
	private static TypeHint extractTypeHint(TreeSitterRuntime.AstNode typeNode) {
		if (typeNode == null || typeNode.isNull()) {
			return TypeHint.NONE;
		}
		String type = typeNode.type();
		if (type.equals("type_identifier") || type.equals("identifier")) {
			return TypeHint.of(typeNode.text().trim());
		}
		if (type.equals("scoped_type_identifier")) {
			String full = typeNode.text().trim();
			int lastDot = full.lastIndexOf('.');
			return TypeHint.of(lastDot >= 0 ? full.substring(lastDot + 1) : full);
		}
		if (type.equals("generic_type")) {
			String primary = "";
			String genericElem = "";
			int children = typeNode.namedChildCount();
			for (int i = 0; i < children; i++) {
				TreeSitterRuntime.AstNode child = typeNode.namedChild(i);
				if (child == null) {
					continue;
				}
				if (child.type().equals("type_arguments")) {
					// Last type argument that isn't String or Integer, e.g. the value type of a map.
					for (int j = child.namedChildCount() - 1; j >= 0; j--) {
						TypeHint argHint = extractTypeHint(child.namedChild(j));
						if (!argHint.isEmpty() && !argHint.primary.equals("String") && !argHint.primary.equals("Integer")) {
							genericElem = argHint.primary;
							break;
						}
					}
				} else {
					TypeHint childHint = extractTypeHint(child);
					if (!childHint.isEmpty()) {
						primary = childHint.primary;
					}
				}
			}
			return new TypeHint(primary, genericElem);
		}
		if (type.equals("array_type")) {
			return extractTypeHint(typeNode.field("element"));
		}
		if (type.equals("catch_type") && typeNode.namedChildCount() > 0) {
			return extractTypeHint(typeNode.namedChild(0));
		}
		return TypeHint.NONE;
	}

	/**
	 * Every declarator shares the declaration's type, so `Panel a, b;` maps both a and b to Panel.
	 * Declarations with an unreadable type add nothing.
	 */
	private static void extractFieldTypes(TreeSitterRuntime.AstNode fieldDecl, Map<String, TypeHint> sink) {
		TypeHint baseType = extractTypeHint(fieldDecl.field("type"));
		if (baseType.isEmpty()) {
			return;
		}
		int n = fieldDecl.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode declarator = fieldDecl.namedChild(i);
			if (declarator != null && declarator.type().equals("variable_declarator")) {
				TreeSitterRuntime.AstNode name = declarator.field("name");
				if (name != null) {
					sink.put(name.text().trim(), baseType);
				}
			}
		}
	}

	private static int collectFormalParamTypes(TreeSitterRuntime.AstNode formalParams, Map<String, TypeHint> local) {
		return collectFormalParamTypes(formalParams, local, null);
	}

	/**
	 * Counts formal and varargs parameters and records each name, or "" when there is none, into
	 * the optional sink. Only parameters with both a name and a type enter the scope map. The
	 * count is the arity used in callable keys and overload matching.
	 */
	private static int collectFormalParamTypes(TreeSitterRuntime.AstNode formalParams, Map<String, TypeHint> local,
			List<String> paramNameSink) {
		if (formalParams == null || formalParams.isNull()) {
			return 0;
		}
		int count = 0;
		int n = formalParams.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode param = formalParams.namedChild(i);
			if (param == null) {
				continue;
			}
			if (param.type().equals("formal_parameter") || param.type().equals("spread_parameter")) {
				count++;
				TypeHint typeHint = extractTypeHint(param.field("type"));
				TreeSitterRuntime.AstNode nameNode = param.field("name");
				// A varargs parameter may hold its name inside a variable_declarator instead of a
				// name field.
				if (nameNode == null && param.type().equals("spread_parameter")) {
					TreeSitterRuntime.AstNode declarator = findFirstChildOfType(param, "variable_declarator");
					if (declarator != null) {
						nameNode = declarator.field("name");
					}
				}
				String paramName = nameNode != null ? nameNode.text().trim() : "";
				if (paramNameSink != null) {
					paramNameSink.add(paramName);
				}
				if (!paramName.isEmpty() && !typeHint.isEmpty()) {
					local.put(paramName, typeHint);
				}
			}
		}
		return count;
	}

	/**
	 * Inferred parameters are bare identifiers, which collectFormalParamTypes skips, so only
	 * explicitly typed lambda parameters enter the scope. A single unparenthesized parameter is
	 * ignored.
	 */
	private static void collectLambdaParamNames(TreeSitterRuntime.AstNode params, Map<String, TypeHint> local) {
		if (params == null || params.isNull()) {
			return;
		}
		if (params.type().equals("formal_parameters") || params.type().equals("inferred_parameters")) {
			collectFormalParamTypes(params, local);
		}
	}

	/**
	 * `class A extends JPanel implements Runnable, Comparable<A>` gives JPanel, Runnable and
	 * Comparable.
	 */
	private static void extractSuperTypeNames(TreeSitterRuntime.AstNode typeDecl, List<String> sink) {
		int n = typeDecl.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode child = typeDecl.namedChild(i);
			if (child == null) {
				continue;
			}
			String type = child.type();
			if (type.equals("superclass") || type.equals("super_interfaces") || type.equals("extends_interfaces")) {
				collectDirectTypeNames(child, sink);
			}
		}
	}

	/**
	 * Type arguments are skipped, so generic parameters never appear as supertypes.
	 */
	private static void collectDirectTypeNames(TreeSitterRuntime.AstNode node, List<String> sink) {
		if (node == null || node.isNull()) {
			return;
		}
		String type = node.type();
		if (type.equals("type_identifier")) {
			sink.add(node.text().trim());
			return;
		}
		if (type.equals("scoped_type_identifier")) {
			String full = node.text().trim();
			int lastDot = full.lastIndexOf('.');
			sink.add(lastDot >= 0 ? full.substring(lastDot + 1) : full);
			return;
		}
		if (type.equals("generic_type")) {
			int n = node.namedChildCount();
			for (int i = 0; i < n; i++) {
				TreeSitterRuntime.AstNode child = node.namedChild(i);
				if (child == null || child.type().equals("type_arguments")) {
					continue;
				}
				collectDirectTypeNames(child, sink);
			}
			return;
		}
		int n = node.namedChildCount();
		for (int i = 0; i < n; i++) {
			collectDirectTypeNames(node.namedChild(i), sink);
		}
	}

	private static List<String> extractAnnotationNames(TreeSitterRuntime.AstNode member) {
		List<String> out = new ArrayList<>();
		TreeSitterRuntime.AstNode mods = findFirstChildOfType(member, "modifiers");
		if (mods == null) {
			return out;
		}
		int n = mods.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode child = mods.namedChild(i);
			if (child == null) {
				continue;
			}
			if (child.type().equals("marker_annotation") || child.type().equals("annotation")) {
				TreeSitterRuntime.AstNode nameNode = child.field("name");
				if (nameNode != null) {
					String name = nameNode.text().trim();
					int lastDot = name.lastIndexOf('.');
					out.add(lastDot >= 0 ? name.substring(lastDot + 1) : name);
				}
			}
		}
		return out;
	}

	private static String modifiersText(TreeSitterRuntime.AstNode member) {
		TreeSitterRuntime.AstNode mods = findFirstChildOfType(member, "modifiers");
		// The text includes annotations, so the substring checks on it can match inside annotation
		// text.
		return mods != null ? mods.text() : "";
	}

	/**
	 * Returns the first identifier or scoped identifier child, such as the package name, or ""
	 * when there is none.
	 */
	private static String extractScopedName(TreeSitterRuntime.AstNode declaration) {
		int n = declaration.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode child = declaration.namedChild(i);
			if (child != null && (child.type().equals("scoped_identifier") || child.type().equals("identifier"))) {
				return child.text().trim();
			}
		}
		return "";
	}

	private static boolean isTypeDeclNode(String type) {
		return type.equals("class_declaration") || type.equals("interface_declaration")
				|| type.equals("enum_declaration") || type.equals("record_declaration");
	}

	/**
	 * The name-suffix fallback also catches project-defined listener and adapter types.
	 */
	private static boolean isListenerAdapterType(String typeName) {
		return LISTENER_ADAPTER_BASES.contains(typeName)
				|| typeName.endsWith("Adapter") || typeName.endsWith("Listener");
	}

	/**
	 * Matches addMouseListener, addWindowAdapter, setChangeListener and any setOn... name.
	 */
	private static boolean isListenerRegistrationMethod(String name) {
		if (name.startsWith("add") && (name.endsWith("Listener") || name.endsWith("Adapter"))) {
			return true;
		}
		if (name.startsWith("set") && (name.endsWith("Listener") || name.startsWith("setOn"))) {
			return true;
		}
		return false;
	}

	private static EventCategory classifyListenerMethod(String name) {
		if (name.contains("Window") || name.contains("Component") || name.contains("Hierarchy")) {
			return EventCategory.LIFECYCLE;
		}
		return EventCategory.UI_EVENT;
	}

	/**
	 * "addActionListener" gives "ActionListener" and "setOnAction" gives "OnAction"; a bare "add"
	 * or "set" is kept as it is.
	 */
	private static String cleanListenerEventName(String name) {
		String event = name;
		if (event.startsWith("add")) {
			event = event.substring(3);
		} else if (event.startsWith("set")) {
			event = event.substring(3);
		}
		return event.isEmpty() ? name : event;
	}

	/**
	 * "HTTP /x" and "GET /x" are mount labels; "KeyAction (x)" and "ActionListener" are not.
	 */
	private static boolean isRouteMountLabel(String label) {
		int sp = label.indexOf(' ');
		return label.startsWith("HTTP ") || (sp > 0 && label.startsWith("/", sp + 1)
				&& HTTP_ROUTE_MOUNT_METHODS.contains(label.substring(0, sp).toLowerCase(Locale.ROOT)));
	}

	private static boolean isAsyncScheduleOrSubmit(String name) {
		return name.equals("scheduleAtFixedRate") || name.equals("scheduleWithFixedDelay")
				|| name.equals("schedule") || name.equals("submit") || name.equals("execute");
	}

	private static boolean isCallableExpression(TreeSitterRuntime.AstNode node) {
		if (node == null || node.isNull()) {
			return false;
		}
		String type = node.type();
		return type.equals("lambda_expression") || type.equals("method_reference");
	}

	/**
	 * Methods longer than 7 lines never count. Since && binds tighter than ||, set-methods count
	 * only up to 5 lines: a 6-line setFoo is not an accessor, while a 6-line getFoo is.
	 */
	private static boolean isSimpleGetterOrSetter(String methodName, int lines) {
		if (lines > 7) {
			return false;
		}
		return methodName.startsWith("get") || methodName.startsWith("is") || methodName.startsWith("has")
				|| methodName.startsWith("set") && lines <= 5 || methodName.equals("toString")
				|| methodName.equals("hashCode") || methodName.equals("equals")
				|| methodName.equals("centerX") || methodName.equals("centerY")
				|| methodName.equals("width") || methodName.equals("height");
	}

	/**
	 * Used to decide between "(16ms)" and "(DELAY)" in Swing Timer labels.
	 */
	private static boolean isAllDigits(String value) {
		if (value == null || value.isEmpty()) {
			return false;
		}
		for (int i = 0; i < value.length(); i++) {
			if (!Character.isDigit(value.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * "this.button" gives "button". Text longer than 28 characters is cut to its last dotted
	 * segment. this, null or empty text gives the fallback.
	 */
	private static String friendlyOriginator(TreeSitterRuntime.AstNode objectNode, String fallback) {
		if (objectNode == null || objectNode.isNull() || objectNode.type().equals("this")) {
			return fallback;
		}
		String text = objectNode.text().trim();
		if (text.startsWith("this.")) {
			text = text.substring(5);
		}
		if (text.length() > 28) {
			int lastDot = text.lastIndexOf('.');
			if (lastDot >= 0 && lastDot + 1 < text.length()) {
				text = text.substring(lastDot + 1);
			}
		}
		return text.isEmpty() ? fallback : text;
	}

	/**
	 * Returns the assigned name for `x = ...` or `this.x = ...`, and null for array or other
	 * targets.
	 */
	private static String extractSimpleIdentifierOrField(TreeSitterRuntime.AstNode node) {
		if (node == null || node.isNull()) {
			return null;
		}
		if (node.type().equals("identifier")) {
			return node.text().trim();
		}
		if (node.type().equals("field_access") && node.field("field") != null) {
			return node.field("field").text().trim();
		}
		return null;
	}

	/**
	 * "getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK)" gives "Ctrl+S". Only one modifier
	 * is shown, checked in the order Ctrl, Shift, Alt. Text without "VK_" gives "".
	 */
	private static String extractKeyStrokeLabel(TreeSitterRuntime.AstNode expr) {
		if (expr == null || expr.isNull()) {
			return "";
		}
		String text = expr.text();
		int vk = text.indexOf("VK_");
		if (vk < 0) {
			return "";
		}
		int end = vk + 3;
		while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_')) {
			end++;
		}
		String key = text.substring(vk + 3, end);
		if (text.contains("CTRL_DOWN")) {
			return "Ctrl+" + key;
		}
		if (text.contains("SHIFT_DOWN")) {
			return "Shift+" + key;
		}
		if (text.contains("ALT_DOWN")) {
			return "Alt+" + key;
		}
		return key;
	}

	/**
	 * Removes one pair of surrounding double quotes; anything else is returned trimmed.
	 */
	private static String stripQuotes(String raw) {
		if (raw == null) {
			return "";
		}
		String value = raw.trim();
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			return value.substring(1, value.length() - 1);
		}
		return value;
	}

	/**
	 * Collapses all whitespace runs to single spaces, then cuts the result to at most max
	 * characters.
	 */
	private static String compactText(String text, int max) {
		if (text == null) {
			return "";
		}
		String compact = text.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
		return compact.length() > max ? compact.substring(0, max) : compact;
	}

	/**
	 * Counts named children, which are the argument expressions; a missing list counts as zero.
	 */
	private static int countArguments(TreeSitterRuntime.AstNode arguments) {
		return arguments == null || arguments.isNull() ? 0 : arguments.namedChildCount();
	}

	private static TreeSitterRuntime.AstNode getArgument(TreeSitterRuntime.AstNode arguments, int index) {
		if (arguments == null || index < 0 || index >= arguments.namedChildCount()) {
			return null;
		}
		return arguments.namedChild(index);
	}

	/**
	 * Looks at direct named children only, not deeper descendants.
	 */
	private static TreeSitterRuntime.AstNode findFirstChildOfType(TreeSitterRuntime.AstNode node, String type) {
		if (node == null || node.isNull()) {
			return null;
		}
		int n = node.namedChildCount();
		for (int i = 0; i < n; i++) {
			TreeSitterRuntime.AstNode child = node.namedChild(i);
			if (child != null && child.type().equals(type)) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Depth-first over the snapshot tree. The extension check ignores case, so "Main.JAVA" is
	 * included.
	 */
	private static void collectJavaFiles(ProjectNode node, List<ProjectNode> out) {
		if (node == null) {
			return;
		}
		if (!node.isDirectory()) {
			if (node.getName().toLowerCase(Locale.ROOT).endsWith(".java")) {
				out.add(node);
			}
			return;
		}
		for (ProjectNode child : node.getChildren()) {
			collectJavaFiles(child, out);
		}
	}
}
