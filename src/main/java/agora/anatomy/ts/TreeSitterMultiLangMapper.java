/*
 * Turns a tree-sitter parse of JavaScript, TypeScript, Python, C, C++, Rust or Go source into a
 * FileAnatomy made of lineage entries, data members and behaviours. parse opens the tree and picks
 * the one extractor for the language. That extractor walks the top-level nodes and records members
 * into a per-call Builder. As each behaviour is added, extractControlBlocks turns its body into
 * nested ScopeBlocks. build then walks every stored body again to link calls and identifier uses
 * to other members by simple name, so it must run before the tree is closed.
 */
package agora.anatomy.ts;

import agora.anatomy.FileAnatomy;
import agora.anatomy.FileAnatomyParser;
import agora.anatomy.LineageNode;
import agora.anatomy.MemberNode;
import agora.anatomy.ParserLanguage;
import agora.anatomy.ScopeBlock;
import agora.model.FileKind;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * AST field mapping for the tree-sitter languages JavaScript/TypeScript, Python, C/C++, Rust and Go.
 *
 * <p>Named fields are asked for first, so grammar skew degrades gracefully (a renamed field just
 * means one member is missed). Each language is fully isolated: an entry in here for Go never has
 * to care that Python's grammar names fields differently.
 */
public final class TreeSitterMultiLangMapper {

    /**
     * Engine label that build passes into every FileAnatomy, next to the language display name.
     */
    public static final String ENGINE_NAME = "Tree-sitter AST";

    /**
     * Private constructor: every entry point is static.
     */
    private TreeSitterMultiLangMapper() {
    }

    /**
     * Parse source and lift it into a {@link FileAnatomy}. Returns null when an input is missing,
     * the language has no extractor, or the parse produced no usable root.
     */
    public static FileAnatomy parse(TreeSitterRuntime runtime, ParserLanguage lang, Path path,
            String fileName, String relativePath, FileKind kind, String source, List<String> lines) {
        // A missing runtime, language or source gives null before any parsing. fileName must be
        // non-null because the Builder derives the default primary type from it.
        if (runtime == null || lang == null || source == null) return null;
        // The tree closes when this block exits, so build has to run inside it: the Builder keeps
        // AST body nodes and walks them again in build to find references.
        try (TreeSitterRuntime.AstTree tree = runtime.parse(lang, source)) {
            // A tree with no root, or with a null root node, gives null rather than an empty
            // anatomy.
            if (tree == null || tree.root() == null || tree.root().isNull()) return null;
            // A fresh Builder per call holds everything collected, so nothing found in one parse
            // carries over to the next.
            Builder b = new Builder(lang, fileName, lines);
            // One extractor runs per language; JavaScript and TypeScript share one, as do C and
            // C++.
            switch (lang) {
                case JAVASCRIPT, TYPESCRIPT -> extractJsTs(tree.root(), b);
                case PYTHON -> extractPython(tree.root(), b);
                case C, CPP -> extractCCpp(tree.root(), b);
                case RUST -> extractRust(tree.root(), b);
                case GO -> extractGo(tree.root(), b);
                default -> {
                    // Languages without an extractor return null, and try-with-resources still
                    // closes the tree.
                    return null;
                }
            }
            return b.build(path, relativePath, kind);
        }
    }

    // ── JavaScript / TypeScript ──────────────────────────────────────────────────────────────
    // Same grammar family; differences (interfaces, type aliases, enums) only trigger on the
    // TypeScript node types, others are simply never seen on JS files.

    private static void extractJsTs(TreeSitterRuntime.AstNode root, Builder b) {
        // Each top-level named child is visited once; statements inside function bodies are never
        // treated as members.
        int n = root.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode ch = root.namedChild(i);
            if (ch == null || ch.isNull()) continue;
            visitJsTsTopLevel(ch, b);
        }
    }

    /**
     * Routes one top-level node by its grammar type and recurses only for export wrappers; any
     * other type reaches the empty default.
     */
    private static void visitJsTsTopLevel(TreeSitterRuntime.AstNode ch, Builder b) {
        switch (ch.type()) {
            case "export_statement" -> {
                // An exported declaration is handled exactly as if it were not exported, so export
                // function f() still gives behaviour f.
                TreeSitterRuntime.AstNode inner = ch.field("declaration");
                if (inner != null) {
                    visitJsTsTopLevel(inner, b);
                } else {
                    // export { foo, bar } — a behaviour-less re-export list; just walk.
                    int cn = ch.namedChildCount();
                    for (int i = 0; i < cn; i++) visitJsTsTopLevel(ch.namedChild(i), b);
                }
            }
            case "class_declaration", "abstract_class_declaration" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                // Every class sets primaryType, so when a file holds several classes the last one
                // wins; a class with no name leaves it unchanged.
                if (nm != null) b.primaryType = nm.text().trim();
                // Only the heritage and body children matter here; decorators, type parameters and
                // the name node are passed over.
                int cn = ch.namedChildCount();
                for (int i = 0; i < cn; i++) {
                    TreeSitterRuntime.AstNode c = ch.namedChild(i);
                    if (c == null) continue;
                    if (c.type().equals("class_heritage")) {
                        extractJsHeritage(c, b);
                    } else if (c.type().equals("class_body")) {
                        extractJsClassBody(c, b);
                    }
                }
            }
            case "interface_declaration" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                if (nm != null) {
                    // Interfaces become data, not the primary type, so a file that holds only
                    // interfaces keeps the file-name default.
                    b.addData(nm.text().trim(), "interface", ch);
                }
                TreeSitterRuntime.AstNode ext = findChildOfType(ch, "extends_type_clause");
                if (ext != null) {
                    // Every type identifier or plain identifier found under the extends clause
                    // becomes its own extends lineage entry.
                    collectIdentifiersOfTypes(ext, Set.of("type_identifier", "identifier"),
                            name -> b.addLineage(name, "extends"));
                }
            }
            case "type_alias_declaration", "enum_declaration" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                if (nm != null) {
                    // enum_declaration gives sub enum, and type_alias_declaration gives type.
                    String sub = ch.type().startsWith("enum") ? "enum" : "type";
                    b.addData(nm.text().trim(), sub, ch);
                }
            }
            case "function_declaration", "generator_function_declaration" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                if (nm != null) {
                    // Only the body goes to addBehavior for scope and reference extraction, so
                    // parameters are never walked.
                    b.addBehavior(nm.text().trim(), "fn", ch, ch.field("body"), false, null);
                }
            }
            // The const test reads the raw declaration text, so const gives const while let and
            // var both give var. With several declarators, such as const a = 1, b = () => {}, each
            // one is judged separately under the same keyword.
            case "lexical_declaration", "variable_declaration" -> {
                // const/let/var x = ..., or const f = () => {...} — pull arrow-function bodies
                // out as behaviours, plain values as data.
                boolean isConst = ch.text().trim().startsWith("const ");
                int cn = ch.namedChildCount();
                for (int i = 0; i < cn; i++) {
                    TreeSitterRuntime.AstNode declarator = ch.namedChild(i);
                    // Children that are not declarators, such as comments, are skipped.
                    if (declarator == null || !declarator.type().equals("variable_declarator")) continue;
                    TreeSitterRuntime.AstNode nm = declarator.field("name");
                    TreeSitterRuntime.AstNode val = declarator.field("value");
                    if (nm == null) continue;
                    String varName = nm.text().trim();
                    // A function value makes the variable a behaviour. Its span is the whole
                    // declaration, but its body is the function's own body, so const f = () => {
                    // ... } is reported as fn f.
                    if (val != null && (val.type().equals("arrow_function")
                            || val.type().equals("function_expression"))) {
                        b.addBehavior(varName, "fn", ch, val.field("body"), false, null);
                    } else if (isSimpleIdent(varName)) {
                        // Destructuring names fail isSimpleIdent because the name text, for
                        // example { a, b }, holds braces and spaces, so such declarations give no
                        // data node.
                        b.addData(varName, isConst ? "const" : "var", ch);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Handles two heritage shapes. Names wrapped in extends_clause or implements_clause are
     * collected with the matching sub. A bare identifier or type identifier directly under the
     * heritage node is taken as extends.
     */
    private static void extractJsHeritage(TreeSitterRuntime.AstNode heritage, Builder b) {
        int cn = heritage.namedChildCount();
        for (int i = 0; i < cn; i++) {
            TreeSitterRuntime.AstNode c = heritage.namedChild(i);
            if (c == null) continue;
            if (c.type().equals("extends_clause")) {
                collectIdentifiersOfTypes(c, Set.of("identifier", "type_identifier"),
                        name -> b.addLineage(name, "extends"));
            } else if (c.type().equals("implements_clause")) {
                collectIdentifiersOfTypes(c, Set.of("type_identifier", "identifier"),
                        name -> b.addLineage(name, "implements"));
            } else if (c.type().equals("identifier") || c.type().equals("type_identifier")) {
                b.addLineage(c.text().trim(), "extends");
            }
        }
    }

    /**
     * Records methods as behaviours and fields as data; every other kind of class member reaches
     * the empty default.
     */
    private static void extractJsClassBody(TreeSitterRuntime.AstNode body, Builder b) {
        int n = body.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode m = body.namedChild(i);
            if (m == null) continue;
            switch (m.type()) {
                case "method_definition" -> {
                    TreeSitterRuntime.AstNode nm = m.field("name");
                    // This break leaves the switch case for this member only, and the loop goes on
                    // with the next member.
                    if (nm == null) break;
                    String name = nm.text().trim();
                    // Only the literal name constructor is tagged ctor; getters, setters and every
                    // other method are tagged method.
                    String sub = name.equals("constructor") ? "ctor" : "method";
                    b.addBehavior(name, sub, m, m.field("body"), false, null);
                }
                case "field_definition", "public_field_definition" -> {
                    // The name is looked up under property first and under name second, so both
                    // field-definition node shapes are covered.
                    TreeSitterRuntime.AstNode nm = m.field("property");
                    if (nm == null) nm = m.field("name");
                    if (nm != null) b.addData(nm.text().trim(), "field", m);
                }
                default -> {
                }
            }
        }
    }

    // ── Python ──────────────────────────────────────────────────────────────────────────────

    private static void extractPython(TreeSitterRuntime.AstNode root, Builder b) {
        // First-assignment-only dedup: a later reassignment shouldn't show up as a second DATA node.
        Set<String> seenDataNames = new HashSet<>();
        // Only top-level statements are visited here; a class recurses into its own body from
        // visitPythonStmt.
        int n = root.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode ch = root.namedChild(i);
            // seenDataNames is shared across the whole file, so module names, class attributes and
            // self attributes all dedupe against each other. A module-level x followed later by
            // self.x gives one data node.
            if (ch != null) visitPythonStmt(ch, b, seenDataNames, false);
        }
    }

    /**
     * inClass is true only for statements directly inside a top-level class body. It decides
     * whether a class is primary or nested, and whether self attributes are gathered.
     */
    private static void visitPythonStmt(TreeSitterRuntime.AstNode ch, Builder b,
            Set<String> seenDataNames, boolean inClass) {
        // Decorators wrap the def or class. Unwrapping keeps inClass, so a decorated method is
        // still treated as a method, and the recorded span is the inner definition's span without
        // its decorator lines.
        if (ch.type().equals("decorated_definition")) {
            TreeSitterRuntime.AstNode def = ch.field("definition");
            if (def != null) visitPythonStmt(def, b, seenDataNames, inClass);
            return;
        }
        switch (ch.type()) {
            case "class_definition" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                // A top-level class becomes primaryType, and with several top-level classes the
                // last one wins.
                if (nm != null && !inClass) b.primaryType = nm.text().trim();
                else if (nm != null) {
                    // Nested class: recorded as data only, its body is not walked.
                    b.addData(nm.text().trim(), "class", ch);
                    return;
                }
                TreeSitterRuntime.AstNode bases = ch.field("superclasses");
                if (bases != null) {
                    int cn = bases.namedChildCount();
                    for (int i = 0; i < cn; i++) {
                        TreeSitterRuntime.AstNode c = bases.namedChild(i);
                        // Every named child of the superclass list is added by its raw text
                        // whatever its form, for example Base or mod.Base.
                        if (c != null) b.addLineage(c.text().trim(), "base");
                    }
                }
                TreeSitterRuntime.AstNode body = ch.field("body");
                if (body != null) {
                    int cn = body.namedChildCount();
                    for (int i = 0; i < cn; i++) {
                        // Methods, class-level assignments and nested classes all come through
                        // this loop.
                        visitPythonStmt(body.namedChild(i), b, seenDataNames, true);
                    }
                }
            }
            case "function_definition" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                if (nm == null) break;
                String name = nm.text().trim();
                // Order matters here. __init__ is tested before the underscore rule, so it becomes
                // ctor while other dunder names such as __repr__ become helper; main becomes main
                // and every other name becomes def.
                String sub = name.equals("__init__") ? "ctor"
                        : name.equals("main") ? "main"
                        : name.startsWith("_") ? "helper" : "def";
                TreeSitterRuntime.AstNode body = ch.field("body");
                b.addBehavior(name, sub, ch, body, false, null);
                // Only methods are scanned for self attributes; self assignments in a top-level
                // function are ignored.
                if (inClass && body != null) {
                    collectPythonSelfAttrs(body, b, seenDataNames);
                }
            }
            case "expression_statement" -> {
                // Module/class-level assignment: x = 1 or X = 10 (constant-style)
                TreeSitterRuntime.AstNode first = ch.namedChildCount() > 0 ? ch.namedChild(0) : null;
                // Only the first named child is checked, and only when it is a plain assignment;
                // bare expressions and other statement forms are not data.
                if (first != null && first.type().equals("assignment")) {
                    TreeSitterRuntime.AstNode lhs = first.field("left");
                    // Tuple targets, and attribute targets such as obj.x = 1, are not identifiers,
                    // so they are skipped.
                    if (lhs != null && lhs.type().equals("identifier")) {
                        String name = lhs.text().trim();
                        // add returns false for a name already seen, so only the first assignment
                        // to a name is recorded.
                        if (seenDataNames.add(name)) {
                            // A name equal to its own upper-case form is const: MAX_SIZE and _ are
                            // const, while max_size and Retry are field.
                            String sub = name.equals(name.toUpperCase(Locale.ROOT)) ? "const" : "field";
                            b.addData(name, sub, ch);
                        }
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Searches the whole method body depth-first, including nested blocks and nested functions,
     * for assignments whose target is self.name.
     */
    private static void collectPythonSelfAttrs(TreeSitterRuntime.AstNode fnBody, Builder b,
            Set<String> seenDataNames) {
        if (fnBody == null || fnBody.isNull()) return;
        if (fnBody.type().equals("assignment")) {
            TreeSitterRuntime.AstNode lhs = fnBody.field("left");
            if (lhs != null && lhs.type().equals("attribute")) {
                TreeSitterRuntime.AstNode obj = lhs.field("object");
                TreeSitterRuntime.AstNode attr = lhs.field("attribute");
                // The receiver text must be exactly self, so a method whose first parameter has
                // another name contributes no attributes.
                if (obj != null && obj.text().trim().equals("self") && attr != null) {
                    String name = attr.text().trim();
                    // The data node spans the assignment itself, so self.count = 0 inside __init__
                    // gives field count at that line.
                    if (seenDataNames.add(name)) b.addData(name, "field", fnBody);
                }
            }
        }
        // Recursion goes on even after a match, so assignments nested inside the matched node are
        // still found.
        int n = fnBody.namedChildCount();
        for (int i = 0; i < n; i++) {
            collectPythonSelfAttrs(fnBody.namedChild(i), b, seenDataNames);
        }
    }

    // ── C / C++ ────────────────────────────────────────────────────────────────────────────

    private static void extractCCpp(TreeSitterRuntime.AstNode root, Builder b) {
        int n = root.namedChildCount();
        for (int i = 0; i < n; i++) {
            // visitCCppDecl accepts null children, so no check is needed here.
            visitCCppDecl(root.namedChild(i), b);
        }
    }

    private static void visitCCppDecl(TreeSitterRuntime.AstNode ch, Builder b) {
        // The null check is needed because this is also called directly on body children and on
        // children of namespaces and templates.
        if (ch == null || ch.isNull()) return;
        switch (ch.type()) {
            case "preproc_include" -> {
                TreeSitterRuntime.AstNode path = ch.field("path");
                // Only quoted includes are recorded; an angle-bracket include has a different path
                // node type and is skipped. The quotes are stripped, so "util/log.h" becomes
                // util/log.h.
                if (path != null && path.type().equals("string_literal")) {
                    String raw = path.text().trim().replace("\"", "");
                    if (!raw.isEmpty()) b.addLineage(raw, "include");
                }
            }
            case "preproc_def", "preproc_function_def" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                // Both object-like macros and function-like macros become macro data spanning the
                // directive.
                if (nm != null) b.addData(nm.text().trim(), "macro", ch);
            }
            // Namespaces and extern linkage blocks are transparent: their contents are visited as
            // if they were top-level, and names stay unqualified.
            case "namespace_definition", "linkage_specification" -> {
                TreeSitterRuntime.AstNode body = ch.field("body");
                if (body != null) {
                    int cn = body.namedChildCount();
                    for (int i = 0; i < cn; i++) visitCCppDecl(body.namedChild(i), b);
                }
            }
            // The parameter list is skipped and the templated declaration is visited as if it had
            // no template, so template<class T> class Box gives class Box.
            case "template_declaration" -> {
                // Visit the templated declaration itself, skipping the parameter list.
                int cn = ch.namedChildCount();
                for (int i = 0; i < cn; i++) {
                    TreeSitterRuntime.AstNode inner = ch.namedChild(i);
                    if (inner != null && !inner.type().equals("template_parameter_list")) {
                        visitCCppDecl(inner, b);
                    }
                }
            }
            case "struct_specifier", "class_specifier", "enum_specifier", "union_specifier" -> {
                TreeSitterRuntime.AstNode nm = ch.field("name");
                // The sub is the part before the first underscore, so class_specifier gives class
                // and union_specifier gives union.
                String kindWord = ch.type().substring(0, ch.type().indexOf('_'));
                if (nm != null) {
                    String typeName = nm.text().trim();
                    // Every named specifier overwrites primaryType, including ones reached through
                    // declarations, so with several types in a file the last one visited wins.
                    b.primaryType = typeName;
                    b.addData(typeName, kindWord, ch);
                }
                // Bases come from the first base_class_clause child; every type or plain
                // identifier inside it becomes an extends entry, so class D : public B gives B.
                TreeSitterRuntime.AstNode bases = findChildOfType(ch, "base_class_clause");
                if (bases != null) {
                    collectIdentifiersOfTypes(bases, Set.of("type_identifier", "identifier"),
                            name -> b.addLineage(name, "extends"));
                }
                TreeSitterRuntime.AstNode body = ch.field("body");
                // Members are read only for classes and structs, so enum and union bodies give no
                // fields. Of the body's children, only function definitions and field declarations
                // are used.
                if (body != null && (ch.type().equals("class_specifier") || ch.type().equals("struct_specifier"))) {
                    int cn = body.namedChildCount();
                    for (int i = 0; i < cn; i++) {
                        TreeSitterRuntime.AstNode m = body.namedChild(i);
                        if (m == null) continue;
                        if (m.type().equals("function_definition")) {
                            // An inline method goes through the same function_definition case as a
                            // free function, so it gets the main-or-fn sub and no owner.
                            visitCCppDecl(m, b);
                        } else if (m.type().equals("field_declaration")) {
                            // A field declaration with no declarator gives null and therefore no
                            // data node.
                            String fieldName = extractCDeclaratorName(m.field("declarator"));
                            if (fieldName != null) b.addData(fieldName, "field", m);
                        }
                    }
                }
            }
            case "type_definition" -> {
                // typedef struct {...} Point gives typedef Point. The struct inside is not
                // visited, so it sets no primaryType.
                String name = extractCDeclaratorName(ch.field("declarator"));
                if (name != null) b.addData(name, "typedef", ch);
            }
            case "function_definition" -> {
                String name = extractCDeclaratorName(ch.field("declarator"));
                if (name != null) {
                    // Free functions and out-of-line methods are both fn unless named main.
                    // extractCDeclaratorName reduces a qualified name such as Foo::run to run.
                    String sub = name.equals("main") ? "main" : "fn";
                    b.addBehavior(name, sub, ch, ch.field("body"), false, null);
                }
            }
            case "declaration" -> {
                // Top-level/forward declarations. `struct Foo;` / `class Bar {...};` style
                // specifiers are captured by visiting the inner type specifier directly.
                TreeSitterRuntime.AstNode typeSpec = ch.field("type");
                // Declarations whose type is a struct, class or enum specifier are handed to the
                // specifier case.
                if (typeSpec != null && (typeSpec.type().equals("struct_specifier")
                        || typeSpec.type().equals("class_specifier")
                        || typeSpec.type().equals("enum_specifier"))) {
                    visitCCppDecl(typeSpec, b);
                    // This break ends the declaration case, so for struct Foo x; only Foo is
                    // recorded and the variable x is not.
                    break;
                }
                TreeSitterRuntime.AstNode decl = ch.field("declarator");
                TreeSitterRuntime.AstNode shape = decl;
                // Pointer layers are peeled only to decide whether this is a prototype; the name
                // is still taken from the full declarator below. For char *make(void); one
                // pointer_declarator is peeled, a function_declarator is found, and nothing is
                // recorded.
                while (shape != null && shape.type().equals("pointer_declarator")) {
                    shape = shape.field("declarator");
                }
                // Function prototypes, including ones returning pointers, are skipped, so only
                // variables remain.
                if (decl != null && (shape == null || !shape.type().equals("function_declarator"))) {
                    // For a variable, the name is dug out of the unpeeled declarator, so an
                    // initialiser or pointer around the name does not matter.
                    String name = extractCDeclaratorName(decl);
                    if (name != null) {
                        // This is a substring test on the whole declaration text, so static const
                        // int N = 4; and const char *p; both give const.
                        String sub = ch.text().contains("const ") ? "const" : "var";
                        b.addData(name, sub, ch);
                    }
                }
            }
            default -> {
            }
        }
    }

    /** Digs through C/C++ declarator nesting (pointer_declarator wrapping function_declarator, etc.). */
    private static String extractCDeclaratorName(TreeSitterRuntime.AstNode decl) {
        // Returns the first name reachable through declarator wrappers, or null when none exists.
        if (decl == null || decl.isNull()) return null;
        String type = decl.type();
        if (type.equals("identifier") || type.equals("field_identifier")
                || type.equals("type_identifier") || type.equals("destructor_name")) {
            // Terminal name nodes are returned as written, so a destructor keeps its tilde, as in
            // ~Foo.
            return decl.text().trim();
        }
        if (type.equals("qualified_identifier")) {
            TreeSitterRuntime.AstNode nm = decl.field("name");
            // A qualified name keeps only its name part, so Foo::run gives run; without a name
            // field, the whole text is used.
            return nm != null ? nm.text().trim() : decl.text().trim();
        }
        TreeSitterRuntime.AstNode inner = decl.field("declarator");
        // The declarator field is followed first: int *buf = NULL goes from init_declarator to
        // pointer_declarator to buf. Only when that field is absent are the children searched in
        // order, and the first name found wins.
        if (inner != null) return extractCDeclaratorName(inner);
        int n = decl.namedChildCount();
        for (int i = 0; i < n; i++) {
            String name = extractCDeclaratorName(decl.namedChild(i));
            if (name != null) return name;
        }
        return null;
    }

    // ── Rust ───────────────────────────────────────────────────────────────────────────────

    private static void extractRust(TreeSitterRuntime.AstNode root, Builder b) {
        // Only top-level items are read, so items nested inside other items are not visited.
        int n = root.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode item = root.namedChild(i);
            if (item == null) continue;
            switch (item.type()) {
                case "struct_item", "enum_item", "trait_item", "type_item", "const_item", "static_item" -> {
                    TreeSitterRuntime.AstNode nm = item.field("name");
                    if (nm != null) {
                        String name = nm.text().trim();
                        // The sub is the item type up to its first underscore, so static_item
                        // gives static and type_item gives type.
                        String sub = item.type().substring(0, item.type().indexOf('_'));
                        // Only structs and enums claim primaryType, and the last one in the file
                        // wins.
                        if (sub.equals("struct") || sub.equals("enum")) b.primaryType = name;
                        b.addData(name, sub, item);
                    }
                }
                case "function_item" -> {
                    TreeSitterRuntime.AstNode nm = item.field("name");
                    if (nm != null) {
                        String name = nm.text().trim();
                        String sub = name.equals("main") ? "main"
                                : item.text().trim().startsWith("pub") ? "pub" : "fn";
                        b.addBehavior(name, sub, item, item.field("body"), false, null);
                    }
                }
                // An impl block supplies lineage, sometimes the primary type, and behaviours;
                // methods of a trait impl are credited to that trait.
                case "impl_item" -> {
                    TreeSitterRuntime.AstNode traitNode = item.field("trait");
                    TreeSitterRuntime.AstNode typeNode = item.field("type");
                    String traitName = null;
                    if (traitNode != null) {
                        traitName = traitNode.text().trim();
                        // A trait impl adds the trait's raw text as trait lineage, with any
                        // generic arguments kept, for example From<u8>.
                        b.addLineage(traitName, "trait");
                    }
                    // The impl target replaces primaryType only while primaryType still equals the
                    // file-name default. Generic arguments are stripped, so impl<T> Stack<T> gives
                    // Stack.
                    if (typeNode != null && b.primaryType.equals(stripExtension(b.fileName))) {
                        b.primaryType = typeNode.text().trim().replaceAll("<[^>]*>", "");
                    }
                    TreeSitterRuntime.AstNode body = item.field("body");
                    if (body == null) break;
                    int cn = body.namedChildCount();
                    for (int j = 0; j < cn; j++) {
                        TreeSitterRuntime.AstNode m = body.namedChild(j);
                        // Only functions in the impl body become behaviours; associated consts and
                        // types are skipped.
                        if (m == null || !m.type().equals("function_item")) continue;
                        TreeSitterRuntime.AstNode nm = m.field("name");
                        if (nm == null) continue;
                        String name = nm.text().trim();
                        // Methods of a trait impl are marked as target-type members, tagged trait
                        // and owned by the trait name, which build later links to lineage;
                        // inherent methods have no owner.
                        boolean inTarget = traitName != null;
                        String sub = inTarget ? "trait"
                                : m.text().trim().startsWith("pub") ? "pub" : "method";
                        b.addBehavior(name, sub, m, m.field("body"), inTarget, traitName);
                    }
                }
                default -> {
                }
            }
        }
    }

    // ── Go ─────────────────────────────────────────────────────────────────────────────────

    private static void extractGo(TreeSitterRuntime.AstNode root, Builder b) {
        // Reads only top-level declarations; a grouped type declaration is handled by iterating
        // its type_spec children.
        int n = root.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode decl = root.namedChild(i);
            if (decl == null) continue;
            switch (decl.type()) {
                case "type_declaration" -> {
                    int cn = decl.namedChildCount();
                    for (int j = 0; j < cn; j++) {
                        TreeSitterRuntime.AstNode spec = decl.namedChild(j);
                        if (spec == null || !spec.type().equals("type_spec")) continue;
                        TreeSitterRuntime.AstNode nm = spec.field("name");
                        TreeSitterRuntime.AstNode typeNode = spec.field("type");
                        if (nm == null) continue;
                        String name = nm.text().trim();
                        // struct and interface come from the spec's type node; anything else, such
                        // as type ID int, is type.
                        String sub = typeNode != null && typeNode.type().equals("struct_type") ? "struct"
                                : typeNode != null && typeNode.type().equals("interface_type") ? "interface"
                                : "type";
                        // Struct and interface declarations overwrite primaryType in source order.
                        if (sub.equals("struct") || sub.equals("interface")) b.primaryType = name;
                        b.addData(name, sub, spec);
                    }
                }
                case "const_declaration", "var_declaration" -> {
                    String sub = decl.type().startsWith("const") ? "const" : "var";
                    int cn = decl.namedChildCount();
                    for (int j = 0; j < cn; j++) {
                        TreeSitterRuntime.AstNode spec = decl.namedChild(j);
                        if (spec == null) continue;
                        // Each child with a name field contributes that name; children without one
                        // are skipped.
                        TreeSitterRuntime.AstNode nm = spec.field("name");
                        if (nm != null) b.addData(nm.text().trim(), sub, spec);
                    }
                }
                case "function_declaration", "method_declaration" -> {
                    TreeSitterRuntime.AstNode nm = decl.field("name");
                    if (nm != null) {
                        String name = nm.text().trim();
                        // The name main is checked first, then the declaration type decides method
                        // or fn; methods are not linked to their receiver type.
                        String sub = name.equals("main") ? "main"
                                : decl.type().equals("method_declaration") ? "method" : "fn";
                        b.addBehavior(name, sub, decl, decl.field("body"), false, null);
                    }
                }
                default -> {
                }
            }
        }
    }

    // ── Shared: control-block extraction ──

    private static final Set<String> CONTROL_BLOCK_TYPES = Set.of(
            // JS/TS
            "if_statement", "else_clause",
            "for_statement", "for_in_statement",
            "while_statement", "do_statement", "switch_statement",
            "catch_clause", "finally_clause",
            // Python
            "elif_clause",
            "try_statement", "except_clause", "with_statement",
            // Go
            "expression_switch_statement", "type_switch_statement",
            "select_statement",
            // Rust
            "if_expression", "for_expression", "while_expression",
            "loop_expression", "match_expression",
            // C/C++
            "for_range_loop"
    );

    /**
     * Collects control blocks (and multi-line closures) below a behaviour body as nested
     * {@link ScopeBlock}s; else/elif/catch/except/finally clauses become sibling blocks.
     */
    private static void extractControlBlocks(TreeSitterRuntime.AstNode node, int level, int behaviorIndent,
            List<String> lines, List<ScopeBlock> out) {
        // Each call scans the direct named children of node. level is the depth given to any block
        // found at this layer, and behaviorIndent is subtracted so indents are relative to the
        // owning behaviour.
        if (node == null || node.isNull()) return;
        int n = node.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode ch = node.namedChild(i);
            if (ch == null || ch.isNull()) continue;
            String type = ch.type();
            // A control node that spans a single line is not a block: it falls through to the
            // generic recursion, so any blocks inside it are still searched for at the same level.
            if (CONTROL_BLOCK_TYPES.contains(type)) {
                int childLevel = level + 1;
                int sl = ch.startLine();
                int el = ch.endLine();
                if (el > sl) {
                    List<ScopeBlock> nested = new ArrayList<>();
                    int cn = ch.namedChildCount();
                    int firstElseLine = el;
                    List<TreeSitterRuntime.AstNode> elseKids = new ArrayList<>();
                    for (int k = 0; k < cn; k++) {
                        TreeSitterRuntime.AstNode gk = ch.namedChild(k);
                        if (gk == null) continue;
                        String gkType = gk.type();
                        if (gkType.equals("else_clause") || gkType.equals("elif_clause")
                                || gkType.equals("catch_clause") || gkType.equals("except_clause")
                                || gkType.equals("finally_clause")) {
                            // Only the first clause sets the cut, and only when it starts on a
                            // later line; an else on the header line leaves the end at el.
                            // Math.max keeps the end at or after the start.
                            if (elseKids.isEmpty() && gk.startLine() > sl) {
                                firstElseLine = Math.min(firstElseLine, gk.startLine() - 1);
                            }
                            elseKids.add(gk);
                        } else {
                            // Children that are not clauses are searched at childLevel, so their
                            // blocks nest inside this block's list.
                            extractControlBlocks(gk, childLevel, behaviorIndent, lines, nested);
                        }
                    }
                    out.add(new ScopeBlock(sl, Math.max(sl, firstElseLine), childLevel,
                            relIndent(lines, sl, behaviorIndent), headerFromLine(lines, sl), nested));
                    // Clauses are added after the main block as siblings at the same level, each
                    // with its own nested list; in an else-if chain the inner if therefore nests
                    // inside the else block.
                    for (TreeSitterRuntime.AstNode eg : elseKids) {
                        int egSl = eg.startLine();
                        int egEl = eg.endLine();
                        List<ScopeBlock> egNested = new ArrayList<>();
                        extractControlBlocks(eg, childLevel, behaviorIndent, lines, egNested);
                        out.add(new ScopeBlock(egSl, egEl, childLevel, relIndent(lines, egSl, behaviorIndent),
                                headerFromLine(lines, egSl), egNested));
                    }
                    // continue skips the generic recursion below, so the statement's children are
                    // not scanned twice.
                    continue;
                }
            }
            // Multi-line closures count as blocks even though they are not control statements;
            // such a block runs from the closure's first line to its body's last line.
            if ((type.equals("arrow_function") || type.equals("closure_expression")
                    || type.equals("func_literal")) && ch.endLine() > ch.startLine()) {
                TreeSitterRuntime.AstNode body = ch.field("body");
                if (body != null && body.endLine() > body.startLine()) {
                    int childLevel = level + 1;
                    int sl = ch.startLine();
                    List<ScopeBlock> nested = new ArrayList<>();
                    extractControlBlocks(body, childLevel, behaviorIndent, lines, nested);
                    out.add(new ScopeBlock(sl, body.endLine(), childLevel, relIndent(lines, sl, behaviorIndent),
                            headerFromLine(lines, sl), nested));
                    continue;
                }
            }
            // Any other node is transparent: its children are scanned at the same level into the
            // same list.
            extractControlBlocks(ch, level, behaviorIndent, lines, out);
        }
    }

    // ── Shared: cross-reference extraction ──

    private static final Set<String> CALL_NODE_TYPES = Set.of(
            "call_expression",     // JS/TS, Rust, Go
            "call"                 // Python
    );
    private static final Set<String> IDENT_NODE_TYPES = Set.of(
            "identifier", "property_identifier", "field_identifier", "type_identifier"
    );

    /**
     * For one behaviour body, collects the ids of behaviours it calls and of data it mentions.
     * Matching is by simple name only, so every same-named member in the file gets linked.
     */
    private static void walkRelations(TreeSitterRuntime.AstNode node, String ownId,
            Map<String, List<String>> dataByName, Map<String, List<String>> bhvByName,
            Set<String> dataOut, Set<String> bhvOut) {
        if (node == null || node.isNull()) return;
        String type = node.type();
        if (CALL_NODE_TYPES.contains(type)) {
            TreeSitterRuntime.AstNode fn = node.field("function");
            if (fn != null) {
                String calleeName = extractCalleeSimpleName(fn);
                if (calleeName != null) {
                    List<String> ids = bhvByName.get(calleeName);
                    // A behaviour never references itself, but a call to a different behaviour
                    // with the same name, such as an overload, is kept.
                    if (ids != null) for (String id : ids) if (!id.equals(ownId)) bhvOut.add(id);
                }
            }
        } else if (IDENT_NODE_TYPES.contains(type)) {
            // Any identifier whose text matches a data name counts as a use, including locals and
            // parameters that share that name.
            String name = node.text().trim();
            List<String> ids = dataByName.get(name);
            if (ids != null) dataOut.addAll(ids);
        }
        // Children are walked after a call as well, so arguments and the callee expression add
        // their own matches.
        int n = node.namedChildCount();
        for (int i = 0; i < n; i++) {
            walkRelations(node.namedChild(i), ownId, dataByName, bhvByName, dataOut, bhvOut);
        }
    }

    /**
     * Reduces a callee to its last name. A bare identifier is returned as is; otherwise the first
     * present field among property, attribute, field and name is used, so obj.save() and
     * self.save() both give save.
     */
    private static String extractCalleeSimpleName(TreeSitterRuntime.AstNode fn) {
        if (fn == null || fn.isNull()) return null;
        String type = fn.type();
        if (type.equals("identifier") || type.equals("property_identifier")
                || type.equals("field_identifier")) {
            return fn.text().trim();
        }
        TreeSitterRuntime.AstNode prop = fn.field("property");
        if (prop != null) return prop.text().trim();
        prop = fn.field("attribute");
        if (prop != null) return prop.text().trim();
        TreeSitterRuntime.AstNode nm = fn.field("field");
        if (nm != null) return nm.text().trim();
        nm = fn.field("name");
        if (nm != null) return nm.text().trim();
        // Other callee shapes, such as f()(), give null and link nothing.
        return null;
    }

    // ── Shared builder ─────────────────────────────────────────────────────────────────────

    private static final class Builder {
        final ParserLanguage lang;
        final String fileName;
        final List<String> lines;
        /**
         * Starts as the file name without its extension; the extractors overwrite it when they
         * find a type.
         */
        String primaryType;
        /**
         * Lineage entries kept in insertion order; seenLineage is handed along with this list to
         * FileAnatomyParser.addLineageIfNew.
         */
        final List<LineageNode> basement = new ArrayList<>();
        final Set<String> seenLineage = new LinkedHashSet<>();
        final List<MemberNode> dataNodes = new ArrayList<>();
        final List<MemberNode> bhvNodes = new ArrayList<>();
        /**
         * Body AST nodes kept for the reference pass in build. They belong to the open tree and
         * are usable only until parse closes it.
         */
        final Map<String, TreeSitterRuntime.AstNode> bodyByMemberId = new HashMap<>();
        /**
         * Holds owner names only for behaviours added with a non-null owner, which the Rust
         * trait-impl path alone passes.
         */
        final Map<String, String> ownerByBhvId = new HashMap<>();
        /**
         * One counter serves both data and behaviour ids, so ids are unique within a file: data:1,
         * beh:2, data:3 in call order.
         */
        int idSeq = 0;

        Builder(ParserLanguage lang, String fileName, List<String> lines) {
            this.lang = lang;
            this.fileName = fileName;
            this.lines = lines;
            this.primaryType = stripExtension(fileName);
        }

        void addLineage(String name, String sub) {
            // Every lineage entry is passed with level 1, the shared basement list and the seen
            // set.
            FileAnatomyParser.addLineageIfNew(name, sub, 1, basement, seenLineage);
        }

        void addData(String name, String sub, TreeSitterRuntime.AstNode node) {
            // Null or empty names are dropped silently and use no id.
            if (name == null || name.isEmpty()) return;
            int sl = node.startLine();
            int el = node.endLine();
            // Indent counts leading spaces, with each tab counted as 4, on the node's first line;
            // the signature is that same line compacted.
            int ind = indentOfLine(lines, sl);
            dataNodes.add(new MemberNode("data:" + (++idSeq), MemberNode.Wing.DATA, name,
                    compactSig(lines, sl), sub, sl, el, ind, false, List.of()));
        }

        void addBehavior(String name, String sub, TreeSitterRuntime.AstNode node,
                TreeSitterRuntime.AstNode body, boolean isTargetType, String ownerTypeName) {
            if (name == null || name.isEmpty()) return;
            int sl = node.startLine();
            int el = node.endLine();
            int ind = indentOfLine(lines, sl);
            List<ScopeBlock> scopes = new ArrayList<>();
            if (body != null) {
                // Scopes start at level 0 relative to this behaviour's indent, so a block directly
                // in the body has level 1.
                extractControlBlocks(body, 0, ind, lines, scopes);
            }
            String id = "beh:" + (++idSeq);
            bhvNodes.add(new MemberNode(id, MemberNode.Wing.BEHAVIOR, name,
                    compactSig(lines, sl), sub, sl, el, ind, isTargetType, scopes));
            // A behaviour with no body gets no scopes and is skipped by the reference pass in
            // build.
            if (body != null) bodyByMemberId.put(id, body);
            if (ownerTypeName != null) ownerByBhvId.put(id, ownerTypeName);
        }

        /**
         * Indexes members by name, then walks each stored body to collect references. A map gets
         * an entry only for a behaviour that has at least one reference of that kind.
         */
        FileAnatomy build(Path path, String relativePath, FileKind kind) {
            Map<String, List<String>> dataByName = new HashMap<>();
            for (MemberNode m : dataNodes) {
                dataByName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m.getId());
            }
            Map<String, List<String>> bhvByName = new HashMap<>();
            for (MemberNode m : bhvNodes) {
                bhvByName.computeIfAbsent(m.getName(), k -> new ArrayList<>()).add(m.getId());
            }
            Map<String, String> lineageIdByName = new HashMap<>();
            for (LineageNode ln : basement) {
                // When two lineage entries share a name, the later id replaces the earlier one.
                lineageIdByName.put(ln.getName(), ln.getId());
            }

            Map<String, Set<String>> dataRefs = new HashMap<>();
            Map<String, Set<String>> bhvRefs = new HashMap<>();
            Map<String, Set<String>> lineageRefs = new HashMap<>();

            for (MemberNode bhv : bhvNodes) {
                Set<String> dOut = new HashSet<>();
                Set<String> bOut = new HashSet<>();
                Set<String> lOut = new HashSet<>();
                TreeSitterRuntime.AstNode body = bodyByMemberId.get(bhv.getId());
                if (body != null) {
                    walkRelations(body, bhv.getId(), dataByName, bhvByName, dOut, bOut);
                }
                String ownerRaw = ownerByBhvId.get(bhv.getId());
                if (ownerRaw != null) {
                    // Owner text is simplified before the lookup: generic arguments are removed,
                    // then only the last dotted segment is kept, so a.b.Thing<T> gives Thing.
                    String ownerSimple = ownerRaw.replaceAll("<[^>]*>", "").trim();
                    int dotIdx = ownerSimple.lastIndexOf('.');
                    if (dotIdx >= 0) ownerSimple = ownerSimple.substring(dotIdx + 1);
                    String lineageId = lineageIdByName.get(ownerSimple);
                    if (lineageId != null) lOut.add(lineageId);
                }
                if (!dOut.isEmpty()) dataRefs.put(bhv.getId(), dOut);
                if (!bOut.isEmpty()) bhvRefs.put(bhv.getId(), bOut);
                if (!lOut.isEmpty()) lineageRefs.put(bhv.getId(), lOut);
            }

            // lines is the same list the Builder used for signatures and indents, and the three
            // reference maps are keyed by behaviour id.
            return new FileAnatomy(path, fileName, relativePath, kind,
                    lang.getDisplayName(), ENGINE_NAME, primaryType, lines,
                    basement, dataNodes, bhvNodes, List.of(),
                    dataRefs, bhvRefs, lineageRefs, null);
        }
    }

    // ── Shared tree-sitter helpers ─────────────────────────────────────────────────────────

    private static TreeSitterRuntime.AstNode findChildOfType(TreeSitterRuntime.AstNode parent, String type) {
        // Searches only direct named children and returns the first match, or null.
        if (parent == null || parent.isNull()) return null;
        int n = parent.namedChildCount();
        for (int i = 0; i < n; i++) {
            TreeSitterRuntime.AstNode ch = parent.namedChild(i);
            if (ch != null && ch.type().equals(type)) return ch;
        }
        return null;
    }

    /**
     * Pre-order search that passes each node whose type is in nodeTypes to sink and does not look
     * inside a match.
     */
    private static void collectIdentifiersOfTypes(TreeSitterRuntime.AstNode node, Set<String> nodeTypes,
            Consumer<String> sink) {
        if (node == null || node.isNull()) return;
        if (nodeTypes.contains(node.type())) {
            sink.accept(node.text().trim());
            return;
        }
        int n = node.namedChildCount();
        for (int i = 0; i < n; i++) {
            collectIdentifiersOfTypes(node.namedChild(i), nodeTypes, sink);
        }
    }

    /**
     * Accepts letters, digits, underscore and dollar sign; rejects null, empty strings, and any
     * text with spaces, braces or dots.
     */
    private static boolean isSimpleIdent(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') return false;
        }
        return true;
    }

    /**
     * Compacts the 1-based line into a signature: it trims, drops a trailing { or :, and caps the
     * length at 96. A 120-char line becomes 95 chars plus an ellipsis, and an out-of-range line
     * gives an empty string.
     */
    private static String compactSig(List<String> lines, int lineNoOneBased) {
        if (lineNoOneBased < 1 || lineNoOneBased > lines.size()) return "";
        String t = lines.get(lineNoOneBased - 1).trim();
        t = t.replaceFirst("\\s*\\{$", "").replaceFirst(":$", "").trim();
        return t.length() > 96 ? t.substring(0, 95) + "\u2026" : t;
    }

    /**
     * Works like compactSig but also drops a leading }, so } else if (x) { becomes else if (x). It
     * caps at 54 chars and falls back to { block } when nothing is left or the line is out of
     * range.
     */
    private static String headerFromLine(List<String> lines, int lineNoOneBased) {
        if (lineNoOneBased < 1 || lineNoOneBased > lines.size()) return "{ block }";
        String line = lines.get(lineNoOneBased - 1).trim();
        line = line.replaceFirst("^}\\s*", "").replaceFirst("\\s*\\{$", "").replaceFirst(":$", "").trim();
        if (line.length() > 54) line = line.substring(0, 53) + "\u2026";
        return line.isEmpty() ? "{ block }" : line;
    }

    /**
     * Leading width, counting a space as 1 and a tab as 4, so a tab plus two spaces gives 6; an
     * out-of-range line gives 0.
     */
    private static int indentOfLine(List<String> lines, int lineNoOneBased) {
        if (lineNoOneBased < 1 || lineNoOneBased > lines.size()) return 0;
        String line = lines.get(lineNoOneBased - 1);
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == ' ') width++;
            else if (c == '\t') width += 4;
            else break;
        }
        return width;
    }

    /**
     * Clamped at 0 when the line is indented less than the behaviour's header.
     */
    private static int relIndent(List<String> lines, int lineNoOneBased, int behaviorIndent) {
        return Math.max(0, indentOfLine(lines, lineNoOneBased) - behaviorIndent);
    }

    /**
     * Cuts at the last dot only when it is past index 0: main.rs gives main, a.b.ts gives a.b, and
     * .env stays .env.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
