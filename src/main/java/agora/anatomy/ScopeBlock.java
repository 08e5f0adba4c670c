/*
 * Describes one structural scope over a line range, with its nested child scopes; the constructor
 * normalizes its inputs and computes the deepest nesting level of the whole subtree once, so the
 * getters only read stored values.
 */
package agora.anatomy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A structural scope (class/fn/block) spanning a line range within a document. */
public final class ScopeBlock {
    private final int startLine;
    private final int endLine;
    private final int depth;
    private final int indentCols;
    private final String header;
    private final List<ScopeBlock> children;
    private final int maxSubtreeDepth;

    public ScopeBlock(int startLine, int endLine, int depth, int indentCols, String header,
                      List<ScopeBlock> children) {
        this.startLine = startLine;
        // Bounds are coerced rather than rejected: endLine is raised to startLine if smaller,
        // depth is at least 1 and the indent at least 0, so getLineCount never drops below 1 for a
        // fresh block.
        this.endLine = Math.max(startLine, endLine);
        this.depth = Math.max(1, depth);
        this.indentCols = Math.max(0, indentCols);
        this.header = header == null ? "" : header;
        // The caller's list is copied and wrapped as unmodifiable, so later changes to that list
        // cannot make the cached maxSubtreeDepth stale.
        List<ScopeBlock> copied = children == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(children));
        this.children = copied;
        // Each child already holds its own subtree maximum, so one pass suffices: a depth-1 block
        // whose children report 2 and 3 stores 3.
        int max = this.depth;
        for (ScopeBlock child : copied) {
            if (child.getMaxSubtreeDepth() > max) max = child.getMaxSubtreeDepth();
        }
        this.maxSubtreeDepth = max;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }

    public int getLineCount() {
        return Math.max(1, endLine - startLine + 1);
    }

    public int getDepth() {
        return depth;
    }

    public int getIndentCols() {
        return indentCols;
    }

    public String getHeader() {
        return header;
    }

    public List<ScopeBlock> getChildren() {
        return children;
    }

    public int getMaxSubtreeDepth() {
        return maxSubtreeDepth;
    }

    public boolean containsLine(int line) {
        return line >= startLine && line <= endLine;
    }
}
