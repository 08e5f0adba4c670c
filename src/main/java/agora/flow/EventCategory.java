/*
 * Fixed set of six Event Trace categories, each with a display name, a short description and an
 * accent colour. Five are event-driven buckets; UNCALLED_ROOT is the fallback, and isPrimaryEvent
 * is false only for it.
 */
package agora.flow;

import java.awt.Color;

/**
 * Semantic category used to colorize and group Event Trace roots.
 */
public enum EventCategory {
    STARTUP("Startup", "Main & application boot", new Color(0xff, 0xca, 0x4b)),
    UI_EVENT("UI Events", "Mouse, keyboard, button & widget adapters", new Color(0x6e, 0xc6, 0xff)),
    LIFECYCLE("Lifecycle", "Window, render & framework hooks", new Color(0x66, 0xe0, 0xac)),
    TIMER_ASYNC("Timers & Async", "Heartbeats, timers, threads & executors", new Color(0xc0, 0x92, 0xff)),
    ROUTE_IO("Routes & IO", "HTTP endpoints, sockets & handlers", new Color(0xff, 0x94, 0x72)),
    /**
     * Declaration order fixes the order of values() and ordinal().
     */
    UNCALLED_ROOT("Other Roots", "Public methods with no internal callers", new Color(0x98, 0xa8, 0xc2));

    private final String displayName;
    private final String description;
    private final Color accentColor;

    EventCategory(String displayName, String description, Color accentColor) {
        this.displayName = displayName;
        this.description = description;
        this.accentColor = accentColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public Color getAccentColor() {
        return accentColor;
    }

    /** True for the five event-driven buckets, false for the no-internal-callers fallback. */
    public boolean isPrimaryEvent() {
        return this != UNCALLED_ROOT;
    }
}
