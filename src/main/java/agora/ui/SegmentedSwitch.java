/*
 * The two-label case of MultiSegmentedSwitch: left label is index 0, right label index 1. The
 * switch itself draws, slides and takes the keys; this class only maps its index to a boolean.
 */
package agora.ui;

import java.awt.BorderLayout;
import java.util.function.Consumer;

import javax.swing.JPanel;

/**
 * Two-way toggle (e.g. 2D / 2.5D); {@code true} means the right side is selected.
 */
public final class SegmentedSwitch extends JPanel {

    private static final long serialVersionUID = 1L;
    private final MultiSegmentedSwitch segments;

    public SegmentedSwitch(final String leftLabel, final String rightLabel, final boolean rightSelected,
                           final int width, final String tooltip) {
        super(new BorderLayout());
        setOpaque(false);
        segments = new MultiSegmentedSwitch(new String[] { leftLabel, rightLabel }, rightSelected ? 1 : 0, width, tooltip);
        add(segments, BorderLayout.CENTER);
    }

    public boolean isRightSelected() { return segments.getSelectedIndex() == 1; }

    public void setRightSelected(final boolean rightSelected, final boolean fireListeners, final boolean animated) {
        segments.setSelectedIndex(rightSelected ? 1 : 0, fireListeners, animated);
    }

    /** Fired only when the user (or a firing call) changes the side. */
    public void addSelectionListener(final Consumer<Boolean> listener) {
        segments.addSelectionListener(index -> listener.accept(index == 1));
    }
}
