/*
 * Immutable record of one detected event whose constructor normalises its inputs: null strings
 * become empty, Windows separators become "/", and counts are clamped. The derived text methods
 * (file name, language tag, location and title) all build on the normalised relative path, line
 * number, adapter label and originator.
 */
package agora.flow;

import java.nio.file.Path;
import java.util.Locale;

/**
 * A single detected event in the current project.
 */
public final class EventEntry {
    private final String id;
    private final EventCategory category;
    private final String originator;
    private final String eventType;
    private final String adapterLabel;
    private final String fileRelativePath;
    private final Path filePath;
    private final String ownerTypeName;
    private final String rootCallableKey;
    private final int lineNumber;
    private final int estimatedTileCount;
    private final int estimatedHopCount;

    public EventEntry(String id,
                      EventCategory category,
                      String originator,
                      String eventType,
                      String adapterLabel,
                      String fileRelativePath,
                      Path filePath,
                      String ownerTypeName,
                      String rootCallableKey,
                      int lineNumber,
                      int tileCount,
                      int hopCount) {
        this.id = id;
        // A null category is treated as UI_EVENT, so getCategory never returns null.
        this.category = category == null ? EventCategory.UI_EVENT : category;
        // Falls back to the raw ownerTypeName argument, which is read before it is defaulted to
        // empty below.
        this.originator = originator == null || originator.isEmpty() ? ownerTypeName : originator;
        this.eventType = eventType == null ? "" : eventType;
        this.adapterLabel = adapterLabel == null ? "" : adapterLabel;
        this.fileRelativePath = fileRelativePath == null ? "" : fileRelativePath.replace('\\', '/');
        this.filePath = filePath;
        this.ownerTypeName = ownerTypeName == null ? "" : ownerTypeName;
        this.rootCallableKey = rootCallableKey == null ? "" : rootCallableKey;
        // Line is at least 1, tile count at least 1 and hop count at least 0; e.g. a line number
        // of 0 is stored as 1.
        this.lineNumber = Math.max(1, lineNumber);
        this.estimatedTileCount = Math.max(1, tileCount);
        this.estimatedHopCount = Math.max(0, hopCount);
    }

    public String getId() {
        return id;
    }

    public EventCategory getCategory() {
        return category;
    }

    public String getOriginator() {
        return originator;
    }

    public String getEventType() {
        return eventType;
    }

    public String getAdapterLabel() {
        return adapterLabel;
    }

    public String getFileRelativePath() {
        return fileRelativePath;
    }

    public Path getFilePath() {
        return filePath;
    }

    public String getOwnerTypeName() {
        return ownerTypeName;
    }

    public String getRootCallableKey() {
        return rootCallableKey;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getEstimatedTileCount() {
        return estimatedTileCount;
    }

    public int getEstimatedHopCount() {
        return estimatedHopCount;
    }

    /** File name only (last segment of the project-relative path). */
    public String getFileName() {
        // With no slash, the whole path is the file name; an empty path gives an empty name.
        int lastSlash = fileRelativePath.lastIndexOf('/');
        return lastSlash >= 0 ? fileRelativePath.substring(lastSlash + 1) : fileRelativePath;
    }

    /** Language tag derived from the file extension: Java, TS, JS, or empty. */
    public String getLanguageTag() {
        // Lowercased first, so "App.TSX" is tagged "TS".
        String fileName = getFileName().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".java")) {
            return "Java";
        }
        if (fileName.endsWith(".ts") || fileName.endsWith(".tsx")) {
            return "TS";
        }
        if (fileName.endsWith(".js") || fileName.endsWith(".mjs") || fileName.endsWith(".cjs") || fileName.endsWith(".jsx")) {
            return "JS";
        }
        return "";
    }

    /** "File.java:59 → adapter" location summary. */
    public String getLocationSummary() {
        String location = getFileName() + ":" + lineNumber;
        if (!adapterLabel.isEmpty()) {
            return location + " → " + adapterLabel;
        }
        return location;
    }

    /** Title text: "Originator · Event Type". */
    public String getTitle() {
        return originator + " · " + eventType;
    }
}
