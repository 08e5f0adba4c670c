package agora.anatomy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A single domain element discovered in a source file — a method, function, or field.
 *
 * <p>MemberNode carries identity, span, indentation metadata, and a tree of
 * {@link ScopeBlock} children.
 *
 * <p>Thread-safety: immutable after construction. Safe to share across threads.
 */
public final class MemberNode {

    /** Domain wing — data structures/fields vs. behaviors/methods. */
    public enum Wing {
        /** Data members such as fields. */
        DATA,
        /** Behavior members such as methods and functions. */
        BEHAVIOR
    }

    // -----------------------------------------------------------------
    // Immutable fields
    // -----------------------------------------------------------------
    private final String id;
    private final Wing wing;
    private final String name;
    private final String signature;     // declared signature, or name when absent
    private final String kindTag;      // declared kind tag, or "" when absent
    private final int startLine;       // 1-based inclusive start (declaration)
    private final int endLine;         // 1-based inclusive end
    private final int baseIndentCols; // column offset of declaration level
    private final boolean overrideFlag;

    private final List<ScopeBlock> rootBlocks;
    private final List<ScopeBlock> allBlocks;
    private final int maxDepth;

    public MemberNode(String id, Wing wing, String name, String declaredSignature,
                      String declaredKindTag, int start, int end,
                      int indentCols, boolean overrideFlag, List<ScopeBlock> blocks) {
        this.id               = id;
        this.wing             = wing;
        this.name             = name;
        this.signature        = declaredSignature != null ? declaredSignature : name;
        this.kindTag          = declaredKindTag  != null ? declaredKindTag  : "";
        // Start lines below 1 are raised to 1, keeping the span 1-based.
        this.startLine        = Math.max(1, start);
        this.endLine          = Math.max(startLine, end);
        this.baseIndentCols   = Math.max(0, indentCols);
        this.overrideFlag     = overrideFlag;

        // The caller's list is copied, so later changes to it do not reach this node. A null list
        // gives an empty one.
        this.rootBlocks = blocks != null
                ? Collections.unmodifiableList(new ArrayList<>(blocks))
                : List.of();

        // Flatten all blocks and compute max depth
        ArrayList<ScopeBlock> flat = new ArrayList<>();
        int depth = 0;
        // allBlocks is filled in pre-order, each root followed depth-first by its descendants.
        // With no blocks, maxDepth stays 0.
        for (ScopeBlock root : rootBlocks) {
            collectBlocks(root, flat);
            if (root.getMaxSubtreeDepth() > depth) {
                depth = root.getMaxSubtreeDepth();
            }
        }
        this.allBlocks = Collections.unmodifiableList(flat);
        this.maxDepth = depth;
    }

    private static void collectBlocks(ScopeBlock block, List<ScopeBlock> out) {
        out.add(block);
        for (ScopeBlock child : block.getChildren()) {
            collectBlocks(child, out);
        }
    }

    public String getId() { return id; }
    public Wing getWing() { return wing; }
    public boolean isData() { return wing == Wing.DATA; }
    public boolean isBehavior() { return wing == Wing.BEHAVIOR; }
    public String getName() { return name; }
    public String getSignature() { return signature; }
    public String getKindTag() { return kindTag; }
    public int getStartLine() { return startLine; }
    public int getEndLine() { return endLine; }
    public int getLineCount() { return Math.max(1, endLine - startLine + 1); }
    public int getBaseIndentCols() { return baseIndentCols; }
    public boolean isOverride() { return overrideFlag; }

    public List<ScopeBlock> getRootBlocks() { return rootBlocks; }
    public List<ScopeBlock> getAllBlocks() { return allBlocks; }
    public int getBlockCount() { return allBlocks.size(); }
    public int getMaxDepth() { return maxDepth; }

    /** Returns the deepest block containing the given line (smallest on ties), or null. */
    public ScopeBlock findDeepestBlockAtLine(int line) {
        ScopeBlock result = null;
        for (ScopeBlock b : allBlocks) {
            if (b.containsLine(line)) {
                // Deeper blocks win. At equal depth the shorter block wins, and at equal depth and
                // length the first block in pre-order wins.
                if (result == null
                        || b.getDepth() > result.getDepth()
                        || (b.getDepth() == result.getDepth()
                            && b.getLineCount() < result.getLineCount())) {
                    result = b;
                }
            }
        }
        return result;
    }

    /** Returns the ancestor chain of the given block, from root to target (inclusive). */
    public List<ScopeBlock> findAncestorChain(ScopeBlock target) {
        if (target == null) return List.of();
        ArrayList<ScopeBlock> chain = new ArrayList<>();
        findPathRecursive(rootBlocks, target, chain);
        return chain;
    }

    /**
     * The search descends only into children whose range covers the target's whole range, and it
     * removes a child again when that branch misses. Matching is by identity, so a target not
     * reached this way yields an empty chain.
     */
    private static boolean findPathRecursive(List<ScopeBlock> children, ScopeBlock target, List<ScopeBlock> path) {
        for (ScopeBlock child : children) {
            if (child == target) {
                path.add(child);
                return true;
            }
            if (child.containsLine(target.getStartLine()) && child.containsLine(target.getEndLine())) {
                path.add(child);
                if (findPathRecursive(child.getChildren(), target, path)) return true;
                path.remove(path.size() - 1);
            }
        }
        return false;
    }
}
