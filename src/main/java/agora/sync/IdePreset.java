/*
 * Lists the IDE choices, each with the key stored in the properties file, the label shown to users
 * and a command template holding {file} and {line} placeholders. OS_DEFAULT, CUSTOM and OFF have
 * empty templates.
 */
package agora.sync;

import java.util.Locale;

/** Preset launch commands for IDE jump; {@code CUSTOM} and {@code OS_DEFAULT} are special. */
public enum IdePreset {
    VSCODE("vscode", "VS Code", "code --reuse-window --goto \"{file}:{line}\""),
    ANTIGRAVITY("antigravity", "Antigravity", "antigravity --reuse-window --goto \"{file}:{line}\""),
    CURSOR("cursor", "Cursor", "cursor --reuse-window --goto \"{file}:{line}\""),
    INTELLIJ("intellij", "IntelliJ", "idea --line {line} \"{file}\""),
    NOTEPADPP("notepadpp", "Notepad++", "notepad++ -n{line} \"{file}\""),
    OS_DEFAULT("os-default", "OS Default", ""),
    CUSTOM("custom", "Custom", ""),
    OFF("off", "Off", "");

    private final String key;
    private final String displayName;
    private final String defaultCommand;

    IdePreset(String key, String displayName, String defaultCommand) {
        this.key = key;
        this.displayName = displayName;
        this.defaultCommand = defaultCommand;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDefaultCommand() {
        return defaultCommand;
    }

    /** True when this preset substitutes {@code {file}} / {@code {line}} in a shell-like command. */
    public boolean usesCommandTemplate() {
        // CUSTOM counts as a template preset even though its default command is empty, so callers
        // exclude it when copying defaults.
        return this != OS_DEFAULT && this != OFF;
    }

    /**
     * Trims and lowercases before matching, so " IntelliJ " gives INTELLIJ; null, blank or unknown
     * keys give VSCODE.
     */
    public static IdePreset fromKey(String key) {
        if (key == null || key.isBlank()) {
            return VSCODE;
        }
        String normalized = key.trim().toLowerCase(Locale.ROOT);
        for (IdePreset preset : values()) {
            if (preset.key.equals(normalized)) {
                return preset;
            }
        }
        return VSCODE;
    }
}
