/*
 * Keeps one process-wide set of preferences in a properties file under the app home directory: the
 * IDE preset and its command template, a font scale for level-2 text, and up to eight recent
 * project directories. Creating the single instance loads that file, or writes defaults when it is
 * absent. Each mutator updates fields under the instance monitor and rewrites the whole file
 * through saveToDisk. It then runs the change listeners after releasing the monitor. Getters read
 * under the same monitor, and the recent list is handed out as a copy.
 */
package agora.sync;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Persists Agora app-level preferences (IDE jump, recents, fonts) in the app home directory.
 */
public final class AgoraConfig {

    public static final String CONFIG_FILE_NAME = "agora.properties";

    /**
     * Bounds used by clampFontScale, both for setter input and for values read from disk.
     */
    public static final double MIN_L2_FONT_SCALE = 0.85;
    public static final double MAX_L2_FONT_SCALE = 1.45;
    public static final double DEFAULT_L2_FONT_SCALE = 1.0;

    /**
     * Caps both the in-memory recent list and the entry count read back from disk.
     */
    public static final int MAX_RECENT_PROJECTS = 8;

    private static final String KEY_IDE_PRESET = "ide.preset";
    private static final String KEY_IDE_COMMAND = "ide.command";
    private static final String KEY_L2_FONT_SCALE = "ui.l2.fontScale";
    private static final String KEY_RECENT_COUNT = "recent.project.count";
    private static final String KEY_RECENT_PREFIX = "recent.project.";

    /**
     * Must stay above INSTANCE: static fields initialize in text order, and creating INSTANCE
     * resolves the config path against this value.
     */
    private static final Path APP_HOME_DIR = resolveAppHomeDir();
    private static final AgoraConfig INSTANCE = new AgoraConfig(APP_HOME_DIR.resolve(CONFIG_FILE_NAME));

    private final Path configPath;
    /**
     * Holds everything loaded from the file, including keys this class does not manage; saveToDisk
     * overwrites only its own keys, so other entries survive a rewrite.
     */
    private final Properties props = new Properties();
    /**
     * Copy-on-write lets notifyListeners iterate without locking while other threads add
     * listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private IdePreset idePreset = IdePreset.VSCODE;
    private String ideCommand = IdePreset.VSCODE.getDefaultCommand();
    private double level2FontScale = DEFAULT_L2_FONT_SCALE;

    /**
     * Most recent first, normalized absolute paths, no duplicates, at most MAX_RECENT_PROJECTS
     * entries; guarded by this.
     */
    private final List<Path> recentProjects = new ArrayList<>();

    private AgoraConfig(Path configPath) {
        this.configPath = configPath.toAbsolutePath().normalize();
        // Runs inside the constructor, so the static INSTANCE is loaded (or its defaults are
        // written) before getInstance can return it.
        loadFromDisk();
    }

    public static AgoraConfig getInstance() {
        return INSTANCE;
    }

    public static Path getAppHomeDir() {
        return APP_HOME_DIR;
    }

    /** Parser directory under the app home: {@code <app home>/libs/parsers/}. */
    public Path getParsersDir() {
        return APP_HOME_DIR.resolve("libs").resolve("parsers");
    }

    public Path getConfigPath() {
        return configPath;
    }

    public synchronized IdePreset getIdePreset() {
        return idePreset;
    }

    public synchronized String getIdeCommand() {
        return ideCommand;
    }

    public synchronized String getToolbarLabel() {
        return "IDE · " + idePreset.getDisplayName();
    }

    public synchronized boolean isIdeEnabled() {
        return idePreset != IdePreset.OFF;
    }

    public synchronized double getLevel2FontScale() {
        return level2FontScale;
    }

    public void setLevel2FontScale(double scale) {
        // Clamps and rounds to two decimals before comparing, so 2.0 becomes 1.45 and 1.234
        // becomes 1.23; a difference of at most 0.001 counts as no change and skips both the save
        // and the listeners.
        double clamped = clampFontScale(scale);
        boolean changed;
        synchronized (this) {
            changed = Math.abs(this.level2FontScale - clamped) > 0.001;
            this.level2FontScale = clamped;
            if (changed) {
                saveToDisk();
            }
        }
        // Listeners run after the monitor is released, so their code does not execute while this
        // object's lock is held.
        if (changed) {
            notifyListeners();
        }
    }

    /**
     * Returns a read-only snapshot; later changes to the list do not show up in it.
     */
    public synchronized List<Path> getRecentProjects() {
        return Collections.unmodifiableList(new ArrayList<>(recentProjects));
    }

    public void recordRecentProject(Path deployDir) {
        // Null and any path that is not an existing directory at call time are ignored without a
        // save or notification.
        if (deployDir == null) {
            return;
        }
        Path normalized = deployDir.toAbsolutePath().normalize();
        if (!java.nio.file.Files.isDirectory(normalized)) {
            return;
        }
        synchronized (this) {
            // An existing entry moves to the front: with [A, B], recording B gives [B, A]; a ninth
            // distinct path drops the oldest from the end.
            recentProjects.removeIf(existing -> existing.equals(normalized));
            recentProjects.add(0, normalized);
            while (recentProjects.size() > MAX_RECENT_PROJECTS) {
                recentProjects.remove(recentProjects.size() - 1);
            }
            saveToDisk();
        }
        notifyListeners();
    }

    public void clearRecentProjects() {
        boolean changed;
        synchronized (this) {
            changed = !recentProjects.isEmpty();
            recentProjects.clear();
            if (changed) {
                saveToDisk();
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    public void selectIdePreset(IdePreset preset) {
        if (preset == null) {
            return;
        }
        // Saves and notifies on every call, even when the preset does not change.
        synchronized (this) {
            this.idePreset = preset;
            // Template presets other than CUSTOM take their built-in command, CUSTOM keeps the
            // command already stored because its own default is empty, and OS_DEFAULT and OFF
            // clear it.
            if (preset.usesCommandTemplate() && preset != IdePreset.CUSTOM) {
                this.ideCommand = preset.getDefaultCommand();
            } else if (preset == IdePreset.OS_DEFAULT || preset == IdePreset.OFF) {
                this.ideCommand = "";
            }
            saveToDisk();
        }
        notifyListeners();
    }

    public void setCustomIdeCommand(String command) {
        // Maps typed text back to a preset: blank selects OS_DEFAULT, text equal to a built-in
        // default after trimming selects that preset (idea --line {line} "{file}" selects
        // INTELLIJ), and anything else selects CUSTOM.
        String trimmed = command == null ? "" : command.trim();
        synchronized (this) {
            if (trimmed.isEmpty()) {
                this.idePreset = IdePreset.OS_DEFAULT;
                this.ideCommand = "";
            } else {
                IdePreset matched = IdePreset.CUSTOM;
                for (IdePreset candidate : IdePreset.values()) {
                    if (candidate.usesCommandTemplate()
                            && candidate != IdePreset.CUSTOM
                            && candidate.getDefaultCommand().equals(trimmed)) {
                        matched = candidate;
                        break;
                    }
                }
                this.idePreset = matched;
                this.ideCommand = trimmed;
            }
            saveToDisk();
        }
        notifyListeners();
    }

    public void addChangeListener(Runnable listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    private void notifyListeners() {
        // Runs listeners synchronously on the calling thread, in registration order.
        for (Runnable listener : listeners) {
            listener.run();
        }
    }

    private static double clampFontScale(double scale) {
        double clamped = Math.max(MIN_L2_FONT_SCALE, Math.min(MAX_L2_FONT_SCALE, scale));
        // Rounding to two decimals keeps the field equal to what the %.2f format in saveToDisk
        // writes.
        return Math.round(clamped * 100.0) / 100.0;
    }

    /** App home: directory holding the running JAR; else CWD; if not writable, {@code ~/.agora}. */
    private static Path resolveAppHomeDir() {
        Path candidate = null;
        try {
            // When running from a packaged JAR the code source is a .jar file; when running from
            // compiled classes it is a directory, which is not a regular file, so the working
            // directory is used instead.
            CodeSource codeSource = AgoraConfig.class.getProtectionDomain().getCodeSource();
            URL location = codeSource != null ? codeSource.getLocation() : null;
            if (location != null) {
                Path codePath = Path.of(location.toURI()).toAbsolutePath().normalize();
                if (Files.isRegularFile(codePath)
                        && codePath.getFileName() != null
                        && codePath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar")) {
                    candidate = codePath.getParent();
                }
            }
        } catch (URISyntaxException | IllegalArgumentException | SecurityException ignored) {
            candidate = null;
        }
        if (candidate == null) {
            candidate = Path.of(".").toAbsolutePath().normalize();
        }
        // A candidate is kept only if it is a writable directory; otherwise the app home moves to
        // ~/.agora, which is created if needed.
        if (Files.isDirectory(candidate) && Files.isWritable(candidate)) {
            return candidate;
        }
        String userHome = System.getProperty("user.home");
        if (userHome != null && !userHome.isBlank()) {
            Path homeFallback = Path.of(userHome, ".agora").toAbsolutePath().normalize();
            try {
                Files.createDirectories(homeFallback);
                return homeFallback;
            } catch (IOException ignored) {
                // keep candidate
            }
        }
        // If user.home is unusable or ~/.agora cannot be created, the unwritable candidate is
        // still returned, and later writes there end in the ignored IOException branch of
        // saveToDisk.
        return candidate;
    }

    private synchronized void loadFromDisk() {
        // A missing file is created from the current defaults, so the first run leaves a complete
        // file on disk.
        if (!Files.isRegularFile(configPath)) {
            saveToDisk();
            return;
        }
        // A read failure leaves the fields at their current values, since they are assigned only
        // after props.load succeeds.
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            props.clear();
            props.load(reader);

            IdePreset loadedPreset = IdePreset.fromKey(props.getProperty(KEY_IDE_PRESET));
            String loadedCommand = props.getProperty(KEY_IDE_COMMAND);
            this.idePreset = loadedPreset;
            // A stored command wins over the preset default; a blank one falls back to the
            // preset's default, which is empty for CUSTOM.
            if (loadedCommand != null && !loadedCommand.isBlank()) {
                this.ideCommand = loadedCommand.trim();
            } else if (loadedPreset.usesCommandTemplate()) {
                this.ideCommand = loadedPreset.getDefaultCommand();
            } else {
                this.ideCommand = "";
            }

            String loadedFont = props.getProperty(KEY_L2_FONT_SCALE);
            // An absent key keeps the default, unparsable text resets to DEFAULT_L2_FONT_SCALE,
            // and numbers are clamped, so 0.5 loads as 0.85.
            if (loadedFont != null && !loadedFont.isBlank()) {
                try {
                    this.level2FontScale = clampFontScale(Double.parseDouble(loadedFont.trim()));
                } catch (NumberFormatException ignored) {
                    this.level2FontScale = DEFAULT_L2_FONT_SCALE;
                }
            }

            recentProjects.clear();
            String countRaw = props.getProperty(KEY_RECENT_COUNT);
            int count = 0;
            if (countRaw != null && !countRaw.isBlank()) {
                try {
                    // The count is held to 0..MAX_RECENT_PROJECTS, so a stored 20 reads only
                    // entries 0 to 7 and a negative count reads none.
                    count = Math.max(0, Math.min(MAX_RECENT_PROJECTS, Integer.parseInt(countRaw.trim())));
                } catch (NumberFormatException ignored) {
                    count = 0;
                }
            }
            for (int i = 0; i < count; i++) {
                String raw = props.getProperty(KEY_RECENT_PREFIX + i);
                if (raw == null || raw.isBlank()) {
                    continue;
                }
                try {
                    // Entries are not checked for existence here; malformed text throws
                    // InvalidPathException, an IllegalArgumentException, and entries that
                    // normalize to an existing path are dropped.
                    Path path = Path.of(raw.trim()).toAbsolutePath().normalize();
                    if (!recentProjects.contains(path)) {
                        recentProjects.add(path);
                    }
                } catch (IllegalArgumentException ignored) {
                    // skip corrupt entry
                }
            }
        } catch (IOException ignored) {
            // Non-fatal: use defaults.
        }
    }

    private synchronized void saveToDisk() {
        props.setProperty(KEY_IDE_PRESET, idePreset.getKey());
        props.setProperty(KEY_IDE_COMMAND, ideCommand == null ? "" : ideCommand);
        // Locale.US forces a dot as the decimal separator so Double.parseDouble can read the value
        // back; 1.2 is written as 1.20.
        props.setProperty(KEY_L2_FONT_SCALE, String.format(Locale.US, "%.2f", level2FontScale));
        // Removes indexes a little past the cap, not just the live range, so entries from an
        // earlier, longer list do not linger after the list shrinks.
        for (int i = 0; i < MAX_RECENT_PROJECTS + 4; i++) {
            props.remove(KEY_RECENT_PREFIX + i);
        }
        props.setProperty(KEY_RECENT_COUNT, Integer.toString(recentProjects.size()));
        for (int i = 0; i < recentProjects.size(); i++) {
            props.setProperty(KEY_RECENT_PREFIX + i, recentProjects.get(i).toString());
        }
        try {
            Path parent = configPath.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            try (Writer writer = Files.newBufferedWriter(configPath, StandardCharsets.UTF_8)) {
                props.store(writer, "Agora preferences (auto-saved)");
            }
        } catch (IOException ignored) {
            // Non-fatal.
        }
    }
}
