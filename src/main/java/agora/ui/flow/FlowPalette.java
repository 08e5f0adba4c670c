package agora.ui.flow;

import agora.flow.FlowTrace;

import java.awt.Color;

/**
 * Event-flow colours shared by the events view, the grid side panel and the grid layers. The
 * surface, text and accent values are the ones the dialogs use, so the flow panels match them.
 */
public final class FlowPalette {
    /** Trigger / hop 0, the dialogs' Sandstone Gold. */
    public static final Color HOP_0_GOLD = new Color(242, 192, 92);
    /** Every downstream hop, the orange of the help legend's "Downstream Hops" chip. */
    private static final Color HOP_DOWNSTREAM = new Color(238, 152, 68);
    public static final Color POLYMORPHIC_VIOLET = new Color(176, 146, 246);
    public static final Color CALLBACK_LAVENDER = new Color(200, 182, 250);
    public static final Color HANDOFF_ACCENT = new Color(86, 214, 242);
    public static final Color BORDER_GOLD = new Color(170, 136, 72);

    public static final Color SURFACE_BG = new Color(15, 19, 28);
    /** Header, drawer and side-panel background: the dialogs' header band. */
    public static final Color PANEL_BG = new Color(21, 27, 40);
    public static final Color CARD_BG = new Color(22, 29, 43);
    public static final Color ROW_ALT_BG = new Color(18, 23, 34);
    public static final Color ROW_HOVER_BG = new Color(30, 40, 58);
    public static final Color ROW_SELECTED_BG = new Color(38, 50, 74);
    public static final Color BORDER_SUBTLE = new Color(48, 62, 86);

    public static final Color TEXT_PRIMARY = new Color(236, 242, 252);
    public static final Color TEXT_SECONDARY = new Color(164, 180, 204);
    public static final Color TEXT_MUTED = new Color(118, 134, 158);

    private FlowPalette() {}

    /** Same RGB; the alpha is clamped to 0..255, so computed values can be passed as they are. */
    public static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.max(0, Math.min(255, alpha)));
    }

    /** Polymorphic and callback edges keep their own accents; the rest take the hop colour. */
    public static Color colorForHop(int hop, FlowTrace.EdgeKind kind) {
        if (kind == FlowTrace.EdgeKind.POLYMORPHIC) return POLYMORPHIC_VIOLET;
        if (kind == FlowTrace.EdgeKind.CALLBACK) return CALLBACK_LAVENDER;
        return hopColor(hop);
    }

    public static Color colorForHop(int hop, boolean polymorphic) {
        return polymorphic ? POLYMORPHIC_VIOLET : hopColor(hop);
    }

    private static Color hopColor(int hop) {
        return hop <= 0 ? HOP_0_GOLD : HOP_DOWNSTREAM;
    }
}
