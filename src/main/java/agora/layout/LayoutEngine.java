package agora.layout;

import agora.model.ProjectSnapshot;

/**
 * Converts a snapshot into a renderable scene layout.
 */
public interface LayoutEngine {

    String getName();

    /**
     * The single-argument form always lays out with GroundMode.EXPANDED.
     */
    default SceneLayout compute(ProjectSnapshot snapshot) {
        return compute(snapshot, GroundMode.EXPANDED);
    }

    SceneLayout compute(ProjectSnapshot snapshot, GroundMode groundMode);
}
