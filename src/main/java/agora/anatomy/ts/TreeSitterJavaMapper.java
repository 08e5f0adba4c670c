/*
 * Turns Java source text into a FileAnatomy by parsing it with a TreeSitterRuntime and walking the
 * syntax tree of one chosen top-level type. mapProgram first collects lineage (supertypes), data
 * members (record components, fields, constants, enum constants, nested types) and behavior
 * members (methods, constructors, static initializers). It then makes a second pass over each
 * behavior body to derive reads, calls and override links by matching simple names against those
 * members. Control-flow scope blocks come from the recursive pair extractControlBlocks and
 * visitForBlocks. AST line numbers are treated as one-based and looked up in the lines list for
 * signatures, headers and indentation.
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
import java.util.Map;
import java.util.Set;

/**
 * Maps Tree-sitter Java AST nodes into the normalized
 * {@link agora.anatomy.FileAnatomy} model.
 *
 * <p>It is defensive: every missing node simply produces fewer display nodes rather than throwing.
 */
public final class TreeSitterJavaMapper {
    /**
     * Engine label stored in every FileAnatomy this mapper builds.
     */
    public static final String ENGINE_NAME = "Tree-sitter AST";

    private TreeSitterJavaMapper() {
    }

    /**
     * Returns null rather than a partial anatomy when the runtime or content is missing or the
     * parse yields no usable root. The lines list should match content line for line, because
     * every signature, header and indent lookup indexes it with one-based AST line numbers.
     */
    public static FileAnatomy parse(TreeSitterRuntime runtime,
                                    Path path,
                                    String fileName,
                                    String relativePath,
                                    FileKind kind,
                                    String content,
                                    List<String> lines) {
        if (runtime == null || content == null)
            return null;
        // The tree is closed when the try ends, so all AST work happens inside mapProgram; no AST
        // node is placed into the returned FileAnatomy, only names, text, line numbers and ids
        // taken from the nodes.
        try (TreeSitterRuntime.AstTree tree = runtime.parse(ParserLanguage.JAVA, content)) {
            if (tree == null || tree.root() == null || tree.root().isNull())
                return null;
            return mapProgram(tree.root(), path, fileName, relativePath, kind, lines);
        }
    }

    /**
     * Builds the anatomy in three passes over the primary type: declarations into lineage, data
     * and behavior; then relations for each behavior; then control blocks of the type body. With
     * no top-level class, interface, enum or record, every list stays empty and the label is the
     * file name without its extension.
     */
    private static FileAnatomy mapProgram(TreeSitterRuntime.AstNode root,
                                          Path path,
                                          String fileName,
                                          String relativePath,
                                          FileKind kind,
                                          List<String> lines) {
        String fallbackFileLabel = stripExtension(fileName);
        List<LineageNode> lineage = new ArrayList<>();
        // Insertion-ordered set handed to the FileAnatomyParser lineage helpers together with the
        // lineage list on every call.
        Set<String> seenLineage = new LinkedHashSet<>();
        List<MemberNode> data = new ArrayList<>();
        List<MemberNode> behavior = new ArrayList<>();
        // Maps each beh: id to its declaration node, so the relation pass can walk method bodies
        // after all member names are known; only dispatchBodyMember fills it.
        Map<String, TreeSitterRuntime.AstNode> behaviorNodesById = new HashMap<>();

        // Shared counter for both "data:" and "beh:" ids
        int dataIdx = 0;
        TreeSitterRuntime.AstNode primaryType = findPrimaryTypeDeclaration(root);
        String fileLabel = fallbackFileLabel;
        // When the primary type has no name field, the file-name label is kept.
        if (primaryType != null) {
            TreeSitterRuntime.AstNode nameNode = primaryType.field("name");
            if (nameNode != null)
                fileLabel = nameNode.text().trim();

            extractLineage(primaryType, lineage, seenLineage);

            // Record components become data members tagged "record" and take ids before any body
            // member, e.g. record P(int x, int y) yields data:1 for x and data:2 for y.
            if (primaryType.type().equals("record_declaration")) {
                TreeSitterRuntime.AstNode params = primaryType.field("parameters");
                if (params != null) {
                    for (int i = 0, n = params.namedChildCount(); i < n; i++) {
                        TreeSitterRuntime.AstNode param = params.namedChild(i);
                        // Only formal_parameter children are listed; any other parameter kind,
                        // such as a spread_parameter, is skipped without using an id.
                        if (param == null || !param.type().equals("formal_parameter"))
                            continue;
                        TreeSitterRuntime.AstNode pName = param.field("name");
                        if (pName != null) {
                            int line = param.startLine();
                            dataIdx++;
                            data.add(new MemberNode(
                                    "data:" + dataIdx,
                                    agora.anatomy.MemberNode.Wing.DATA,
                                    pName.text().trim(),
                                    compactWhitespace(param.text()),
                                    "record",
                                    line,
                                    param.endLine(),
                                    indentOfLine(lines, line),
                                    false,
                                    List.of()));
                        }
                    }
                }
            }

            // Direct body members are visited in source order, so ids follow that order across
            // both wings, e.g. a field, a method and a second field get data:1, beh:2 and data:3.
            TreeSitterRuntime.AstNode body = primaryType.field("body");
            if (body != null) {
                for (int i = 0, n = body.namedChildCount(); i < n; i++) {
                    TreeSitterRuntime.AstNode child = body.namedChild(i);
                    if (child == null || child.isNull())
                        continue;

                    switch (child.type()) {
                        // Field and constant declarations are handled here as well as in
                        // dispatchBodyMember; both paths advance the counter through
                        // extractFieldDeclarators.
                        case "field_declaration", "constant_declaration" ->
                                dataIdx = extractFieldDeclarators(child, lines, data, dataIdx);
                        // Enum constants become data tagged "enum"; the signature runs from the
                        // constant's first line to the line of its name, which differ only when
                        // annotations precede the name, and annotation lines are skipped by
                        // compactSignature.
                        case "enum_constant" -> {
                            TreeSitterRuntime.AstNode ecName = child.field("name");
                            if (ecName != null) {
                                int line = child.startLine();
                                dataIdx++;
                                data.add(new MemberNode(
                                        "data:" + dataIdx,
                                        agora.anatomy.MemberNode.Wing.DATA,
                                        ecName.text().trim(),
                                        compactSignature(lines, line, Math.max(line, ecName.startLine())),
                                        "enum",
                                        line,
                                        child.endLine(),
                                        indentOfLine(lines, line),
                                        false,
                                        List.of()));
                            }
                        }
                        // Members that follow the enum constants sit inside
                        // enum_body_declarations, so they are unwrapped and dispatched like
                        // ordinary body members.
                        case "enum_body_declarations" -> {
                            for (int j = 0, m = child.namedChildCount(); j < m; j++) {
                                TreeSitterRuntime.AstNode subChild = child.namedChild(j);
                                if (subChild == null)
                                    continue;
                                dataIdx = dispatchBodyMember(subChild, fileLabel, lines, data, behavior, behaviorNodesById, dataIdx);
                            }
                        }
                        // Everything else goes through dispatchBodyMember, which returns the
                        // counter unchanged when it records nothing.
                        default -> dataIdx = dispatchBodyMember(child, fileLabel, lines, data, behavior, behaviorNodesById, dataIdx);
                    }
                }
            }
        }

        // Name-to-id indexes for the relation pass; lists let several members share a name, such
        // as overloaded methods, so one reference links to every member with that name.
        Map<String, List<String>> dataIdsByName = new HashMap<>();
        for (MemberNode node : data)
            dataIdsByName.computeIfAbsent(node.getName(), k -> new ArrayList<>()).add(node.getId());

        Map<String, List<String>> behaviorIdsByName = new HashMap<>();
        for (MemberNode node : behavior)
            behaviorIdsByName.computeIfAbsent(node.getName(), k -> new ArrayList<>()).add(node.getId());

        // A later lineage entry with the same name replaces an earlier one here.
        Map<String, String> lineageIdByName = new HashMap<>();
        for (LineageNode node : lineage)
            lineageIdByName.put(node.getName(), node.getId());

        Map<String, Set<String>> reads = new HashMap<>();
        Map<String, Set<String>> calls = new HashMap<>();
        Map<String, Set<String>> overrides = new HashMap<>();

        // Runs only after every member is indexed, so a call to a method declared further down the
        // file still resolves.
        for (MemberNode b : behavior) {
            TreeSitterRuntime.AstNode methodNode = behaviorNodesById.get(b.getId());
            Set<String> readSet = new HashSet<>();
            Set<String> callSet = new HashSet<>();
            Set<String> overrideSet = new HashSet<>();

            if (methodNode != null) {
                // Parameters are seeded as locals so a parameter that shadows a field is not
                // reported as a read of that field.
                Set<String> localNames = new HashSet<>();
                collectParameterNames(methodNode.field("parameters"), localNames);
                TreeSitterRuntime.AstNode body = methodNode.field("body");
                // When a static initializer yields no body field, its first block child is walked
                // instead, the same block dispatchBodyMember used for its scope blocks.
                if (body == null && methodNode.type().equals("static_initializer")) {
                    body = findFirstNamedChildOfType(methodNode, "block");
                }
                if (body != null) {
                    walkRelations(body, b.getId(), localNames, dataIdsByName, behaviorIdsByName, readSet, callSet);
                }
            }

            // An @Override member links only when some lineage exists.
            // FileAnatomyParser.knownOverrideOwner is asked for an owner of the method name; if it
            // names a recorded supertype, that entry is linked, otherwise the link falls back to
            // the first lineage entry.
            if (b.isOverride() && !lineage.isEmpty()) {
                String knownOwner = FileAnatomyParser.knownOverrideOwner(b.getName());
                if (knownOwner != null && lineageIdByName.containsKey(knownOwner)) {
                    overrideSet.add(lineageIdByName.get(knownOwner));
                } else {
                    overrideSet.add(lineage.get(0).getId());
                }
            }

            // Only non-empty sets are stored, so a missing key means no relation of that kind for
            // that member.
            if (!readSet.isEmpty())
                reads.put(b.getId(), readSet);
            if (!callSet.isEmpty())
                calls.put(b.getId(), callSet);
            if (!overrideSet.isEmpty())
                overrides.put(b.getId(), overrideSet);
        }

        // The type body is walked again at depth 0 with bodyIndent 0, so these blocks cover every
        // member's code with absolute indents, while the member-level blocks from
        // dispatchBodyMember are relative to each member's own indent.
        List<ScopeBlock> controlBlocks = new ArrayList<>();
        if (primaryType != null) {
            TreeSitterRuntime.AstNode primaryBody = primaryType.field("body");
            if (primaryBody != null) {
                extractControlBlocks(primaryBody, 0, 0, lines, controlBlocks);
            }
        }

        // The language is fixed as "Java" and the label is the primary type's name when one was
        // found.
        return new FileAnatomy(
                path,
                fileName,
                relativePath,
                kind,
                "Java",
                ENGINE_NAME,
                fileLabel,
                lines,
                lineage,
                data,
                behavior,
                controlBlocks,
                reads,
                calls,
                overrides,
                null);
    }

    /**
     * Records one class-body member and returns the advanced shared counter; callers must keep the
     * return value or the next id would repeat. Any node type not listed below leaves both lists
     * and the counter untouched.
     */
    private static int dispatchBodyMember(TreeSitterRuntime.AstNode child,
                                          String fileLabel,
                                          List<String> lines,
                                          List<agora.anatomy.MemberNode> data,
                                          List<agora.anatomy.MemberNode> behavior,
                                          Map<String, TreeSitterRuntime.AstNode> behaviorNodesById,
                                          int dataIdx) {
        String type = child.type();
        switch (type) {
            case "field_declaration", "constant_declaration" -> {
                return extractFieldDeclarators(child, lines, data, dataIdx);
            }
            // A nested type is listed as a single data member tagged "type"; its own fields and
            // methods are not recorded as members, but its control blocks are collected with
            // indents relative to its declaration line.
            case "class_declaration",
                 "interface_declaration",
                 "enum_declaration",
                 "record_declaration",
                 "annotation_type_declaration" -> {
                TreeSitterRuntime.AstNode cNameNode = child.field("name");
                // Falls back to "InnerType" when the node has no name field.
                String cName = cNameNode != null ? cNameNode.text().trim() : "InnerType";
                int cStartLine = child.startLine();
                int cEndLine = child.endLine();
                int cIndent = indentOfLine(lines, cStartLine);
                List<agora.anatomy.ScopeBlock> cBodyBlocks = new ArrayList<>();
                TreeSitterRuntime.AstNode cBody = child.field("body");
                if (cBody != null)
                    extractControlBlocks(cBody, 0, cIndent, lines, cBodyBlocks);
                // The counter is advanced before use, so ids start at 1.
                dataIdx++;
                // The signature reads at most three lines and stops at the first brace or
                // semicolon, e.g. a header split as "class A" then "extends B {" becomes "class A
                // extends B".
                data.add(new agora.anatomy.MemberNode(
                        "data:" + dataIdx,
                        agora.anatomy.MemberNode.Wing.DATA,
                        cName,
                        compactSignature(lines, cStartLine, Math.min(cEndLine, cStartLine + 2)),
                        "type",
                        cStartLine,
                        cEndLine,
                        cIndent,
                        false,
                        cBodyBlocks));
                return dataIdx;
            }
            // Methods and constructors become behavior members whose "beh:" ids come from the same
            // counter as data ids.
            case "method_declaration",
                 "constructor_declaration",
                 "compact_constructor_declaration" -> {
                TreeSitterRuntime.AstNode nameNode = child.field("name");
                // Without a name field the member takes the type label, which classifyMethodTag
                // then tags "ctor".
                String name = nameNode != null ? nameNode.text().trim() : fileLabel;
                int start = child.startLine();
                int end = child.endLine();
                int indent = indentOfLine(lines, start);
                // Override status comes from the annotation alone, matched by simple or qualified
                // name.
                boolean overrideAnn = hasAnnotation(child, "Override");
                String modifiers = modifiersText(child);
                TreeSitterRuntime.AstNode body = child.field("body");
                List<agora.anatomy.ScopeBlock> behaviorBodyBlocks = new ArrayList<>();
                if (body != null)
                    extractControlBlocks(body, 0, indent, lines, behaviorBodyBlocks);
                // The signature spans from the declaration start to the line where the body opens,
                // or up to four lines for a declaration with no body, and is cut at the first
                // brace or semicolon.
                String signature = compactSignature(lines, start, body != null ? Math.max(start, body.startLine()) : Math.min(end, start + 3));
                String tag = classifyMethodTag(type, name, fileLabel, modifiers, overrideAnn);
                dataIdx++;
                String behaviorId = "beh:" + dataIdx;
                behavior.add(new agora.anatomy.MemberNode(behaviorId, agora.anatomy.MemberNode.Wing.BEHAVIOR, name, signature, tag, start, end, indent, overrideAnn, behaviorBodyBlocks));
                // Keeps the node for the relation pass in mapProgram; the key must equal the
                // member id just created.
                behaviorNodesById.put(behaviorId, child);
                return dataIdx;
            }
            // Static initializers get the fixed name "static { }" and tag "init", and are never
            // flagged as overrides; their scope blocks come from their first block child.
            case "static_initializer" -> {
                int start = child.startLine();
                int end = child.endLine();
                int indent = indentOfLine(lines, start);
                List<agora.anatomy.ScopeBlock> staticBodyBlocks = new ArrayList<>();
                TreeSitterRuntime.AstNode sBlock = findFirstNamedChildOfType(child, "block");
                if (sBlock != null)
                    extractControlBlocks(sBlock, 0, indent, lines, staticBodyBlocks);
                dataIdx++;
                String staticId = "beh:" + dataIdx;
                behavior.add(new agora.anatomy.MemberNode(
                        staticId,
                        agora.anatomy.MemberNode.Wing.BEHAVIOR,
                        "static { }",
                        "static initializer",
                        "init",
                        start,
                        end,
                        indent,
                        false,
                        staticBodyBlocks));
                behaviorNodesById.put(staticId, child);
                return dataIdx;
            }
            default -> {
                return dataIdx;
            }
        }
    }

    /**
     * Adds one data member per named variable_declarator and returns the advanced counter.
     * Declarators in one declaration share its signature, kind and line range, e.g. "private int
     * a, b;" yields members a and b, both with signature "private int a, b;".
     */
    private static int extractFieldDeclarators(TreeSitterRuntime.AstNode fieldNode, List<String> lines, List<MemberNode> data, int dataIdx) {
        String modifiers = modifiersText(fieldNode);
        // Constant status comes from the node type or from both words appearing in the modifiers
        // text, e.g. "private static final" gives "const" while "static" alone gives "field".
        boolean isConstant = fieldNode.type().equals("constant_declaration") || (modifiers.contains("static") && modifiers.contains("final"));
        String kind = isConstant ? "const" : "field";
        int start = fieldNode.startLine();
        int end = fieldNode.endLine();
        int indent = indentOfLine(lines, start);
        // The signature covers at most two lines, so a multi-line initializer adds only its first
        // two lines before the semicolon or brace cut.
        String signature = compactSignature(lines, start, Math.min(end, start + 1));
        for (int i = 0, n = fieldNode.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode childDec = fieldNode.namedChild(i);
            if (childDec == null || !childDec.type().equals("variable_declarator"))
                continue;
            TreeSitterRuntime.AstNode decNameNode = childDec.field("name");
            if (decNameNode == null)
                continue;
            String name = decNameNode.text().trim();
            // Empty names are dropped without using an id.
            if (name.isEmpty())
                continue;
            dataIdx++;
            data.add(new MemberNode("data:" + dataIdx, agora.anatomy.MemberNode.Wing.DATA, name, signature, kind, start, end, indent, false, List.of()));
        }
        return dataIdx;
    }

    /**
     * Picks the first top-level class, interface, enum or record whose modifiers text contains
     * "public", else the first such type in source order. Annotation type declarations are never
     * picked, and null means no candidate exists.
     */
    private static TreeSitterRuntime.AstNode findPrimaryTypeDeclaration(TreeSitterRuntime.AstNode root) {
        TreeSitterRuntime.AstNode firstType = null;
        for (int i = 0, n = root.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode child = root.namedChild(i);
            if (child == null)
                continue;
            String type = child.type();
            if (!type.equals("class_declaration")
                    && !type.equals("interface_declaration")
                    && !type.equals("enum_declaration")
                    && !type.equals("record_declaration"))
                continue;
            if (firstType == null)
                firstType = child;
            if (modifiersText(child).contains("public"))
                return child;
        }
        return firstType;
    }

    /**
     * Superclass names go through addLineageWithKnownChain with relation "extends"; interface
     * names go through addLineageIfNew with the argument 1 and relation "implements", or "extends"
     * when the declaration is itself an interface.
     */
    private static void extractLineage(TreeSitterRuntime.AstNode typeDecl, List<LineageNode> lineage, Set<String> seen) {
        TreeSitterRuntime.AstNode superclass = typeDecl.field("superclass");
        if (superclass != null) {
            for (String name : extractTypeNames(superclass)) {
                FileAnatomyParser.addLineageWithKnownChain(name, "extends", lineage, seen);
            }
        }

        TreeSitterRuntime.AstNode interfaces = typeDecl.field("interfaces");
        if (interfaces != null) {
            String relation = typeDecl.type().equals("interface_declaration") ? "extends" : "implements";
            for (String name : extractTypeNames(interfaces)) {
                FileAnatomyParser.addLineageIfNew(name, relation, 1, lineage, seen);
            }
        }

        // Direct children are also scanned by node type: extends_interfaces and superclass
        // children use the known-chain helper, super_interfaces the plain helper, all with the
        // same seen set.
        for (int i = 0, n = typeDecl.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode child = typeDecl.namedChild(i);
            if (child == null)
                continue;
            String type = child.type();
            if (type.equals("extends_interfaces")) {
                for (String name : extractTypeNames(child))
                    FileAnatomyParser.addLineageWithKnownChain(name, "extends", lineage, seen);
            } else if (type.equals("super_interfaces")) {
                for (String name : extractTypeNames(child))
                    FileAnatomyParser.addLineageIfNew(name, "implements", 1, lineage, seen);
            } else if (type.equals("superclass")) {
                for (String name : extractTypeNames(child))
                    FileAnatomyParser.addLineageWithKnownChain(name, "extends", lineage, seen);
            }
        }
    }

    /**
     * Simple names of the types in one supertype clause, in source order.
     */
    private static List<String> extractTypeNames(TreeSitterRuntime.AstNode typeNode) {
        List<String> names = new ArrayList<>();
        collectDirectTypeNames(typeNode, names);
        return names;
    }

    /**
     * Reduces each type reference to its simple name: a scoped name keeps the text after its last
     * dot, and generic arguments are skipped, e.g. java.util.List<String> gives only List. Any
     * other node is searched through all its named children.
     */
    private static void collectDirectTypeNames(TreeSitterRuntime.AstNode node, List<String> names) {
        if (node == null || node.isNull())
            return;
        String type = node.type();
        if (type.equals("type_identifier")) {
            names.add(node.text().trim());
            return;
        }
        if (type.equals("scoped_type_identifier")) {
            String text = node.text().trim();
            int dot = text.lastIndexOf('.');
            names.add(dot >= 0 ? text.substring(dot + 1) : text);
            return;
        }
        if (type.equals("generic_type")) {
            for (int i = 0, n = node.namedChildCount(); i < n; i++) {
                TreeSitterRuntime.AstNode child = node.namedChild(i);
                if (child == null || child.type().equals("type_arguments"))
                    continue;
                collectDirectTypeNames(child, names);
            }
            return;
        }
        for (int i = 0, n = node.namedChildCount(); i < n; i++) {
            collectDirectTypeNames(node.namedChild(i), names);
        }
    }

    /**
     * Sends each named child of node to visitForBlocks at the given depth; blocks land in out, and
     * bodyIndent is subtracted from each block's line indent.
     */
    private static void extractControlBlocks(TreeSitterRuntime.AstNode node,
                                             int depth,
                                             int bodyIndent,
                                             List<String> lines,
                                             List<agora.anatomy.ScopeBlock> out) {
        if (node == null || node.isNull())
            return;
        for (int i = 0, n = node.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode child = node.namedChild(i);
            if (child == null || child.isNull())
                continue;
            visitForBlocks(child, depth, bodyIndent, lines, out);
        }
    }

    /**
     * Turns one node into zero or more ScopeBlocks: a statement with a braced body becomes a block
     * one level deeper than the caller, holding its nested blocks as children, while other nodes
     * are searched through at the same depth. Headers come from the block's first source line.
     */
    private static void visitForBlocks(TreeSitterRuntime.AstNode node,
                                       int depth,
                                       int bodyIndent,
                                       List<String> lines,
                                       List<agora.anatomy.ScopeBlock> out) {
        switch (node.type()) {
            // An if with a braced then-branch becomes one block. When the else starts on the line
            // where that branch ends, the block end moves back a line, e.g. if at 10 and "} else
            // {" at 14 gives end 13, and the else block starts at 14 with header "else".
            case "if_statement" -> {
                TreeSitterRuntime.AstNode consequence = node.field("consequence");
                TreeSitterRuntime.AstNode alternative = node.field("alternative");
                int childDepth = depth + 1;
                if (consequence != null && consequence.type().equals("block")) {
                    int start = node.startLine();
                    int end = consequence.endLine();
                    if (alternative != null && end >= alternative.startLine() && end > start)
                        end = Math.max(start, alternative.startLine() - 1);
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(consequence, childDepth, bodyIndent, lines, children);
                    String header = headerFromLine(lines, start, false);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), header, children));
                } else if (consequence != null) {
                    // A then-branch without braces opens no block; its contents are still searched
                    // at the current depth.
                    visitForBlocks(consequence, depth, bodyIndent, lines, out);
                }

                if (alternative != null) {
                    // An else-if is visited at the same depth, so a chain of else-ifs yields
                    // sibling blocks rather than nested ones.
                    if (alternative.type().equals("if_statement")) {
                        visitForBlocks(alternative, depth, bodyIndent, lines, out);
                    } else if (alternative.type().equals("block")) {
                        int start = alternative.startLine();
                        int end = alternative.endLine();
                        List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                        extractControlBlocks(alternative, childDepth, bodyIndent, lines, children);
                        String header = headerFromLine(lines, start, true);
                        out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), header, children));
                    } else {
                        visitForBlocks(alternative, depth, bodyIndent, lines, out);
                    }
                }
            }
            // Loops and synchronized statements become blocks only with a braced body; otherwise
            // the whole statement is searched, so a lambda inside a single-statement loop is still
            // found.
            case "for_statement", "enhanced_for_statement", "while_statement", "do_statement", "synchronized_statement" -> {
                TreeSitterRuntime.AstNode body = node.field("body");
                int childDepth = depth + 1;
                if (body != null && body.type().equals("block")) {
                    int start = node.startLine();
                    int end = node.endLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(body, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
                } else {
                    extractControlBlocks(node, depth, bodyIndent, lines, out);
                }
            }
            // A switch always produces a block, even with no body, and its cases are searched one
            // level deeper.
            case "switch_statement", "switch_expression" -> {
                TreeSitterRuntime.AstNode body = node.field("body");
                int childDepth = depth + 1;
                int start = node.startLine();
                int end = node.endLine();
                List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                if (body != null)
                    extractControlBlocks(body, childDepth, bodyIndent, lines, children);
                out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
            }
            // The try block ends where its body ends, unless the first catch or finally begins on
            // that line, in which case it ends one line earlier, e.g. try at 5 and "} catch (E e)
            // {" at 9 gives end 8. Each catch and finally then becomes a sibling block whose
            // header drops the leading closing brace.
            case "try_statement", "try_with_resources_statement" -> {
                int childDepth = depth + 1;
                TreeSitterRuntime.AstNode body = node.field("body");
                int blockEnd = body != null ? body.endLine() : node.endLine();
                for (int i = 0, n = node.namedChildCount(); i < n; i++) {
                    TreeSitterRuntime.AstNode child = node.namedChild(i);
                    if (child == null)
                        continue;
                    if (child.type().equals("catch_clause") || child.type().equals("finally_clause")) {
                        if (blockEnd >= child.startLine() && blockEnd > node.startLine())
                            blockEnd = Math.max(node.startLine(), child.startLine() - 1);
                        // Only the first catch or finally clause can shorten the try block.
                        break;
                    }
                }
                if (body != null) {
                    int start = node.startLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(body, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, blockEnd, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
                }
                for (int i = 0, n = node.namedChildCount(); i < n; i++) {
                    TreeSitterRuntime.AstNode child = node.namedChild(i);
                    if (child == null)
                        continue;
                    String type = child.type();
                    if (!type.equals("catch_clause") && !type.equals("finally_clause"))
                        continue;
                    // A clause with no body field falls back to its first block child.
                    TreeSitterRuntime.AstNode catchBody = child.field("body");
                    if (catchBody == null)
                        catchBody = findFirstNamedChildOfType(child, "block");
                    int start = child.startLine();
                    int end = child.endLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    if (catchBody != null)
                        extractControlBlocks(catchBody, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, true), children));
                }
            }
            // Lambdas count as scopes only when their braced body spans more than one line;
            // single-line or expression lambdas are searched in place.
            case "lambda_expression" -> {
                TreeSitterRuntime.AstNode body = node.field("body");
                if (body != null && body.type().equals("block") && body.endLine() > body.startLine()) {
                    int childDepth = depth + 1;
                    int start = node.startLine();
                    int end = body.endLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(body, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
                } else {
                    extractControlBlocks(node, depth, bodyIndent, lines, out);
                }
            }
            // Anonymous class bodies follow the same rule: only a body spanning several lines
            // becomes a block, ending on the body's last line.
            case "object_creation_expression" -> {
                TreeSitterRuntime.AstNode classBody = findFirstNamedChildOfType(node, "class_body");
                if (classBody != null && classBody.endLine() > classBody.startLine()) {
                    int childDepth = depth + 1;
                    int start = node.startLine();
                    int end = classBody.endLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(classBody, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
                } else {
                    extractControlBlocks(node, depth, bodyIndent, lines, out);
                }
            }
            // A multi-line bare block inside another scope gets its own block. At depth 0, such as
            // a method body reached from the type-level pass, the block adds nothing of its own
            // and its statements report to the caller's list.
            case "block" -> {
                if (node.endLine() > node.startLine() && depth > 0) {
                    int childDepth = depth + 1;
                    int start = node.startLine();
                    int end = node.endLine();
                    List<agora.anatomy.ScopeBlock> children = new ArrayList<>();
                    extractControlBlocks(node, childDepth, bodyIndent, lines, children);
                    out.add(new agora.anatomy.ScopeBlock(start, end, childDepth, relIndent(lines, start, bodyIndent), headerFromLine(lines, start, false), children));
                } else {
                    extractControlBlocks(node, depth, bodyIndent, lines, out);
                }
            }
            default -> extractControlBlocks(node, depth, bodyIndent, lines, out);
        }
    }

    /**
     * Collects reads of data members and calls of behavior members in one body by simple name,
     * with no type resolution. localNames holds names that shadow members; scoping nodes copy it
     * so inner declarations do not leak out, while local declarations add to the current set so
     * later siblings see them.
     */
    private static void walkRelations(TreeSitterRuntime.AstNode node,
                                      String currentBehaviorId,
                                      Set<String> localNames,
                                      Map<String, List<String>> dataIdsByName,
                                      Map<String, List<String>> behaviorIdsByName,
                                      Set<String> reads,
                                      Set<String> calls) {
        if (node == null || node.isNull())
            return;

        String type = node.type();
        // Blocks, for loops, catch clauses and lambdas open a new scope: an enhanced for adds its
        // loop variable, a catch its parameter and a lambda its parameters; a basic for's own
        // declarations reach the copy through the local_variable_declaration case.
        if (type.equals("block") || type.equals("for_statement") || type.equals("enhanced_for_statement") || type.equals("catch_clause") || type.equals("lambda_expression")) {
            Set<String> scopedLocals = new HashSet<>(localNames);
            if (type.equals("enhanced_for_statement")) {
                TreeSitterRuntime.AstNode nameNode = node.field("name");
                if (nameNode != null)
                    scopedLocals.add(nameNode.text().trim());
            } else if (type.equals("catch_clause")) {
                TreeSitterRuntime.AstNode catchParam = findFirstNamedChildOfType(node, "catch_formal_parameter");
                if (catchParam != null && catchParam.field("name") != null)
                    scopedLocals.add(catchParam.field("name").text().trim());
            } else if (type.equals("lambda_expression")) {
                collectParameterNames(node.field("parameters"), scopedLocals);
            }

            for (int i = 0, n = node.namedChildCount(); i < n; i++) {
                walkRelations(node.namedChild(i), currentBehaviorId, scopedLocals, dataIdsByName, behaviorIdsByName, reads, calls);
            }
            return;
        }

        // The initializer is walked before the name is added, so in "int x = x + 1;" the
        // right-hand x still counts as a read when a data member named x exists.
        if (type.equals("local_variable_declaration")) {
            for (int i = 0, n = node.namedChildCount(); i < n; i++) {
                TreeSitterRuntime.AstNode child = node.namedChild(i);
                if (child == null || !child.type().equals("variable_declarator"))
                    continue;
                TreeSitterRuntime.AstNode value = child.field("value");
                if (value != null) {
                    walkRelations(value, currentBehaviorId, localNames, dataIdsByName, behaviorIdsByName, reads, calls);
                }
                TreeSitterRuntime.AstNode nameNode = child.field("name");
                if (nameNode != null)
                    localNames.add(nameNode.text().trim());
            }
            return;
        }

        // Only this.name counts as a field read; for other.name the object expression is walked
        // but the field name is ignored, so a same-named field of another object is not linked.
        if (type.equals("field_access")) {
            TreeSitterRuntime.AstNode object = node.field("object");
            TreeSitterRuntime.AstNode fieldName = node.field("field");
            if (object != null && object.type().equals("this") && fieldName != null) {
                List<String> ids = dataIdsByName.get(fieldName.text().trim());
                if (ids != null)
                    reads.addAll(ids);
            } else if (object != null) {
                walkRelations(object, currentBehaviorId, localNames, dataIdsByName, behaviorIdsByName, reads, calls);
            }
            return;
        }

        // Unqualified or this-qualified calls link to every behavior with that name except the
        // calling member, so all overloads match and direct recursion is not recorded; for calls
        // on other receivers only the receiver and arguments are searched.
        if (type.equals("method_invocation")) {
            TreeSitterRuntime.AstNode object = node.field("object");
            TreeSitterRuntime.AstNode methodName = node.field("name");
            TreeSitterRuntime.AstNode arguments = node.field("arguments");
            if (object == null || object.type().equals("this")) {
                if (methodName != null) {
                    List<String> ids = behaviorIdsByName.get(methodName.text().trim());
                    if (ids != null) {
                        for (String id : ids)
                            if (!id.equals(currentBehaviorId))
                                calls.add(id);
                    }
                }
            } else {
                walkRelations(object, currentBehaviorId, localNames, dataIdsByName, behaviorIdsByName, reads, calls);
            }
            if (arguments != null)
                walkRelations(arguments, currentBehaviorId, localNames, dataIdsByName, behaviorIdsByName, reads, calls);
            return;
        }

        // A bare identifier not shadowed by a local counts as a read of every data member with
        // that name, including enum constants, record components and nested type names.
        if (type.equals("identifier")) {
            String name = node.text().trim();
            if (!localNames.contains(name)) {
                List<String> ids = dataIdsByName.get(name);
                if (ids != null)
                    reads.addAll(ids);
            }
            return;
        }

        // Every other node type is searched through its named children.
        for (int i = 0, n = node.namedChildCount(); i < n; i++)
            walkRelations(node.namedChild(i), currentBehaviorId, localNames, dataIdsByName, behaviorIdsByName, reads, calls);
    }

    /**
     * Adds parameter names found under paramsNode to out: a lone identifier counts as a name,
     * formal and spread parameters use their name field or else a variable_declarator child's
     * name, and other nodes are searched recursively. Null or null-node input adds nothing.
     */
    private static void collectParameterNames(TreeSitterRuntime.AstNode paramsNode, Set<String> out) {
        if (paramsNode == null || paramsNode.isNull())
            return;
        String type = paramsNode.type();
        if (type.equals("identifier")) {
            out.add(paramsNode.text().trim());
            return;
        }
        if (type.equals("formal_parameter") || type.equals("spread_parameter")) {
            TreeSitterRuntime.AstNode name = paramsNode.field("name");
            if (name != null)
                out.add(name.text().trim());
            else {
                TreeSitterRuntime.AstNode variableDecl = findFirstNamedChildOfType(paramsNode, "variable_declarator");
                if (variableDecl != null && variableDecl.field("name") != null)
                    out.add(variableDecl.field("name").text().trim());
            }
            return;
        }
        for (int i = 0, n = paramsNode.namedChildCount(); i < n; i++) {
            collectParameterNames(paramsNode.namedChild(i), out);
        }
    }

    private static boolean hasAnnotation(TreeSitterRuntime.AstNode node, String annotationName) {
        TreeSitterRuntime.AstNode modifiers = findFirstNamedChildOfType(node, "modifiers");
        if (modifiers == null)
            return false;
        for (int i = 0, n = modifiers.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode child = modifiers.namedChild(i);
            if (child == null)
                continue;
            if (child.type().equals("marker_annotation") || child.type().equals("annotation")) {
                TreeSitterRuntime.AstNode name = child.field("name");
                if (name != null) {
                    String text = name.text().trim();
                    if (text.equals(annotationName) || text.endsWith("." + annotationName))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Raw text of the modifiers child, annotations included, or "" when there is none; callers
     * test it with contains.
     */
    private static String modifiersText(TreeSitterRuntime.AstNode node) {
        TreeSitterRuntime.AstNode modifiers = findFirstNamedChildOfType(node, "modifiers");
        return modifiers == null ? "" : modifiers.text();
    }

    /**
     * Searches only direct named children and returns the first match, or null.
     */
    private static TreeSitterRuntime.AstNode findFirstNamedChildOfType(TreeSitterRuntime.AstNode node, String type) {
        if (node == null || node.isNull())
            return null;
        for (int i = 0, n = node.namedChildCount(); i < n; i++) {
            TreeSitterRuntime.AstNode child = node.namedChild(i);
            if (child != null && child.type().equals(type))
                return child;
        }
        return null;
    }

    private static String classifyMethodTag(String astNodeType,
                                            String name,
                                            String typeName,
                                            String modifiersText,
                                            boolean hasOverride) {
        if (astNodeType.equals("constructor_declaration")
                || astNodeType.equals("compact_constructor_declaration")
                || name.equals(typeName))
            return "ctor";
        if (name.equals("main") && modifiersText.contains("static"))
            return "main";
        if (hasOverride)
            return "override";
        if (modifiersText.contains("public"))
            return "public";
        if (modifiersText.contains("protected"))
            return "protected";
        return "helper";
    }

    private static String compactSignature(List<String> lines, int start, int endLine) {
        int first = Math.max(0, start - 1);
        // Clamps the range into the list, so an endLine before start still reads the start line
        // and an empty list yields "".
        int end = Math.min(lines.size() - 1, Math.max(first, endLine - 1));
        StringBuilder sb = new StringBuilder();
        for (int i = first; i <= end; i++) {
            String part = lines.get(i).trim();
            if (part.startsWith("@"))
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(part);
            if (part.contains("{") || part.contains(";"))
                break;
        }
        String s = sb.toString().replaceFirst("\\s*\\{.*$", "").replaceAll("\\s+", " ").trim();
        if (s.isEmpty() && first < lines.size())
            s = lines.get(first).trim();
        if (s.length() > 96)
            s = s.substring(0, 95) + "…";
        return s;
    }

    /**
     * Collapses runs of whitespace to single spaces, with the same 96-character cap as
     * compactSignature.
     */
    private static String compactWhitespace(String s) {
        String out = s.replaceAll("\\s+", " ").trim();
        if (out.length() > 96)
            out = out.substring(0, 95) + "…";
        return out;
    }

    /**
     * Header for a ScopeBlock: the trimmed source line with a trailing brace removed and, when
     * asked, a leading closing brace, capped at 54 characters (53 plus an ellipsis). Out-of-range
     * lines or an empty result, such as a line holding only "{", give "{ block }".
     */
    private static String headerFromLine(List<String> lines, int oneBasedLine, boolean stripLeadingBrace) {
        if (oneBasedLine < 1 || oneBasedLine > lines.size())
            return "{ block }";
        String raw = lines.get(oneBasedLine - 1).trim();
        if (stripLeadingBrace)
            raw = raw.replaceFirst("^}\\s*", "");
        raw = raw.replaceFirst("\\s*\\{$", "").trim();
        if (raw.length() > 54)
            raw = raw.substring(0, 53) + "…";
        return raw.isEmpty() ? "{ block }" : raw;
    }

    /**
     * Counts leading spaces as 1 and tabs as 4 up to the first other character, e.g. a tab then
     * two spaces gives 6; lines outside the list give 0.
     */
    private static int indentOfLine(List<String> lines, int oneBasedLine) {
        if (oneBasedLine < 1 || oneBasedLine > lines.size())
            return 0;
        String line = lines.get(oneBasedLine - 1);
        int count = 0;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == ' ') {
                count++;
            } else if (ch == '\t') {
                count += 4;
            } else {
                break;
            }
        }
        return count;
    }

    /**
     * Indent relative to the enclosing member and never negative, e.g. 12 with bodyIndent 4 gives
     * 8, and 2 with bodyIndent 4 gives 0.
     */
    private static int relIndent(List<String> lines, int oneBasedLine, int bodyIndent) {
        return Math.max(0, indentOfLine(lines, oneBasedLine) - bodyIndent);
    }

    /**
     * Drops only the last extension and keeps a name whose only dot is at the start, so "Foo.java"
     * gives "Foo" and ".hidden" is unchanged.
     */
    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
