/*
 * Enumerates three ground modes, each holding a fixed display label that getLabel returns.
 */
package agora.layout;

public enum GroundMode {
    EXPANDED("Flat"),
    COMPACT_SUBFOLDERS("Compact"),
    COMPACT_TOP_FOLDERS("Icons");

    private final String label;

    GroundMode(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
