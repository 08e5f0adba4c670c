/*
 * Launches external programs for a file: the configured IDE at a line, the OS default application
 * or the platform file manager; it also copies a relative path to the clipboard. openInIde reads
 * the preset and command template from AgoraConfig and splits the template into arguments. It
 * substitutes {file} and {line} and hands the list to a single background thread that starts the
 * process. On Windows that thread wraps the command in cmd.exe when the program is not an .exe.
 * Status messages go through deliverFeedback, which runs the sink on the Swing event thread from
 * any thread, and HOST_OS, detected once, picks each platform command.
 */
package agora.sync;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

/** Cross-platform external openers for Level-2 jump, OS default, reveal, and path copy. */
public final class ExternalOpener {

    /**
     * A single daemon thread runs all launches in submission order, off the calling thread, and
     * does not keep the JVM alive at exit.
     */
    private static final ExecutorService LAUNCH_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "agora-external-opener");
        thread.setDaemon(true);
        return thread;
    });

    private ExternalOpener() {
    }

    public static HostOs getHostOs() {
        return HOST_OS;
    }

    /** Open the file at the given line using the configured IDE template (or the OS default). */
    public static void openInIde(Path file, int line, Consumer<String> statusSink) {
        if (file == null) {
            return;
        }
        // Line numbers below 1, such as 0 or -5, become 1.
        int oneBasedLine = Math.max(1, line);
        AgoraConfig config = AgoraConfig.getInstance();
        IdePreset preset = config.getIdePreset();
        String template = config.getIdeCommand();
        String label = file.getFileName() != null ? file.getFileName().toString() : file.toString();

        if (preset == IdePreset.OFF) {
            deliverFeedback(statusSink, "IDE Sync is Off · select an IDE in the top toolbar");
            return;
        }
        // A blank command under any remaining preset falls back to the OS default application
        // instead of failing.
        if (preset == IdePreset.OS_DEFAULT || template == null || template.isBlank()) {
            openWithOsDefault(file, statusSink);
            return;
        }

        Path absoluteFile = file.toAbsolutePath().normalize();
        // The template is split before substitution. Spaces or quotes inside the file path
        // therefore stay within one argument.
        List<String> command = tokenizeAndSubstitute(template, absoluteFile, oneBasedLine);
        if (command.isEmpty()) {
            deliverFeedback(statusSink, "IDE command is empty · configure via IDE toolbar button");
            return;
        }

        String suffix = oneBasedLine > 1 ? " : " + oneBasedLine : "";
        // This message appears before the launch; a failure detected later on the worker thread
        // sends a second message.
        deliverFeedback(statusSink, preset.getDisplayName() + " → " + label + suffix);

        LAUNCH_EXECUTOR.execute(() -> launchCommand(command, preset.getDisplayName(), statusSink));
    }

    /** Open the file with the OS registered default application. */
    public static void openWithOsDefault(Path file, Consumer<String> statusSink) {
        if (file == null) {
            return;
        }
        Path absoluteFile = file.toAbsolutePath().normalize();
        String label = absoluteFile.getFileName() != null
                ? absoluteFile.getFileName().toString()
                : absoluteFile.toString();
        deliverFeedback(statusSink, "OS Default → " + label);

        LAUNCH_EXECUTOR.execute(() -> {
            try {
                // Desktop.open is tried first; when it is unsupported or throws, the platform
                // command below is used instead.
                if (Desktop.isDesktopSupported()
                        && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                    Desktop.getDesktop().open(absoluteFile.toFile());
                    return;
                }
            } catch (IOException | UnsupportedOperationException ignored) {
                // Fall through to platform commands.
            }
            try {
                // The switch is an expression with no default, so it must name every HostOs
                // constant.
                ProcessBuilder pb = switch (HOST_OS) {
                    // Explorer opens the file with its registered application and does not
                    // pass the path through a command shell.
                    case WINDOWS -> new ProcessBuilder("explorer.exe",
                            absoluteFile.toString());
                    case MACOS -> new ProcessBuilder("open", absoluteFile.toString());
                    case LINUX -> new ProcessBuilder("xdg-open", absoluteFile.toString());
                };
                // The child is started without waiting for it, and its output is never read.
                pb.redirectErrorStream(true);
                pb.start();
            } catch (IOException ex) {
                deliverFeedback(statusSink, "Could not open " + label + ": " + ex.getMessage());
            }
        });
    }

    /** Reveal/select the file (or open its folder) in the native file manager. */
    public static void revealInFileManager(Path file, Consumer<String> statusSink) {
        if (file == null) {
            return;
        }
        Path absoluteFile = file.toAbsolutePath().normalize();
        String label = absoluteFile.getFileName() != null
                ? absoluteFile.getFileName().toString()
                : absoluteFile.toString();
        deliverFeedback(statusSink, HOST_OS.getRevealLabel() + " → " + label);

        LAUNCH_EXECUTOR.execute(() -> {
            try {
                ProcessBuilder pb;
                if (HOST_OS == HostOs.WINDOWS) {
                    if (Files.isDirectory(absoluteFile)) {
                        pb = new ProcessBuilder("explorer.exe", absoluteFile.toString());
                    } else {
                        // Explorer expects /select and the path joined by a comma in one argument,
                        // so they form a single string.
                        pb = new ProcessBuilder("explorer.exe", "/select," + absoluteFile);
                    }
                } else if (HOST_OS == HostOs.MACOS) {
                    if (Files.isDirectory(absoluteFile)) {
                        pb = new ProcessBuilder("open", absoluteFile.toString());
                    } else {
                        // open -R selects the file in Finder; a directory is opened itself
                        // instead.
                        pb = new ProcessBuilder("open", "-R", absoluteFile.toString());
                    }
                } else {
                    // This branch has no selection step: it opens the containing folder, or the
                    // path itself when it is a directory or has no parent, such as the root.
                    Path dir = Files.isDirectory(absoluteFile)
                            ? absoluteFile
                            : absoluteFile.getParent();
                    if (dir == null) {
                        dir = absoluteFile;
                    }
                    pb = new ProcessBuilder("xdg-open", dir.toString());
                }
                pb.redirectErrorStream(true);
                pb.start();
            } catch (IOException ex) {
                deliverFeedback(statusSink, "Could not reveal " + label + ": " + ex.getMessage());
            }
        });
    }

    /** Copy the given relative path, with forward slashes, to the system clipboard. */
    public static void copyRelativePath(String relativePath, Consumer<String> statusSink) {
        if (relativePath == null) {
            return;
        }
        // Backslashes become forward slashes, so src\main\App.java is copied as src/main/App.java.
        String normalized = relativePath.replace('\\', '/');
        // A RuntimeException from the clipboard, such as HeadlessException when there is no
        // display, becomes a status message instead of propagating.
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(normalized), null);
            deliverFeedback(statusSink, "Copied: " + normalized);
        } catch (RuntimeException ex) {
            deliverFeedback(statusSink, "Clipboard unavailable");
        }
    }

    /** Tokenize user template and substitute path + line placeholders. */
    public static List<String> tokenizeAndSubstitute(String template, Path absoluteFile, int line) {
        List<String> tokens = splitCommandTokens(template);
        if (tokens.isEmpty()) {
            return List.of();
        }
        String filePath = absoluteFile.toString();
        String lineStr = Integer.toString(Math.max(1, line));
        List<String> expanded = new ArrayList<>(tokens.size());
        for (String token : tokens) {
            expanded.add(token.replace("{file}", filePath).replace("{line}", lineStr));
        }
        return expanded;
    }

    private static void launchCommand(List<String> tokens, String presetName, Consumer<String> statusSink) {
        List<String> execArgs = buildPlatformExecArgs(tokens);
        // An IOException from start, such as a program that is not on PATH, is reported using the
        // first token as the program name.
        try {
            ProcessBuilder pb = new ProcessBuilder(execArgs);
            // Both streams are discarded, so the child never blocks on a pipe nobody reads.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            // Waits at most 1.4 seconds; a non-zero exit within that time is reported, while a
            // process still running afterwards is left alone and counts as success.
            boolean exited = process.waitFor(1400L, TimeUnit.MILLISECONDS);
            if (exited && process.exitValue() != 0) {
                deliverFeedback(statusSink,
                        presetName + " failed (\"" + tokens.get(0) + "\" exit "
                                + process.exitValue() + ") · check IDE menu");
            }
        } catch (IOException ex) {
            deliverFeedback(statusSink, "Cannot run \"" + tokens.get(0)
                    + "\" · check PATH or edit command in IDE menu");
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the executor thread can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /** Windows: wrap commands not ending in .exe in cmd.exe /c; .exe launches directly. */
    static List<String> buildPlatformExecArgs(List<String> tokens) {
        // Outside Windows, or for an empty list, the tokens are run exactly as given.
        if (HOST_OS != HostOs.WINDOWS || tokens.isEmpty()) {
            return tokens;
        }
        String executable = tokens.get(0);
        String lower = executable.toLowerCase(Locale.ROOT);
        // A program ending in .exe starts directly; anything else, such as a bare name like code,
        // runs through cmd.exe, which resolves names like batch scripts that a direct process
        // start cannot run.
        if (lower.endsWith(".exe")) {
            return tokens;
        }
        List<String> wrapped = new ArrayList<>(4);
        wrapped.add("cmd.exe");
        wrapped.add("/s");
        wrapped.add("/c");
        // The whole command is passed after /c as one string built by joinQuotedForCmd.
        wrapped.add(joinQuotedForCmd(tokens));
        return wrapped;
    }

    /** Quote arguments so cmd.exe keeps their special characters literal; /s strips the outer pair. */
    private static String joinQuotedForCmd(List<String> tokens) {
        // Tokens [code, --goto, C:\a b\x.txt:5] become "code "--goto" "C:\a b\x.txt:5""; the first
        // token stays bare unless it is empty or contains whitespace, and every later token is
        // quoted.
        StringBuilder line = new StringBuilder("\"");
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (i > 0) {
                line.append(' ');
            }
            if (i > 0 || token.isEmpty() || token.chars().anyMatch(Character::isWhitespace)) {
                // A token ending in a backslash gets one more backslash before its closing quote,
                // so C:\dir\ is written as "C:\dir\\" and the trailing backslash is not read as
                // escaping the quote.
                line.append('"').append(token).append(token.endsWith("\\") ? "\\\"" : "\"");
            } else {
                line.append(token);
            }
        }
        return line.append('"').toString();
    }

    private static void deliverFeedback(Consumer<String> statusSink, String message) {
        // A null sink and null or empty messages are ignored; otherwise the sink runs on the Swing
        // event thread, directly when already there and through invokeLater otherwise.
        if (statusSink == null || message == null || message.isEmpty()) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            statusSink.accept(message);
        } else {
            SwingUtilities.invokeLater(() -> statusSink.accept(message));
        }
    }

    public enum HostOs {
        WINDOWS("Windows", "Reveal in Explorer", "Ctrl+Click"),
        MACOS("macOS", "Reveal in Finder", "Cmd+Click"),
        LINUX("Linux", "Open Containing Folder", "Ctrl+Click");

        private final String displayName;
        private final String revealLabel;
        private final String jumpShortcutLabel;

        HostOs(String displayName, String revealLabel, String jumpShortcutLabel) {
            this.displayName = displayName;
            this.revealLabel = revealLabel;
            this.jumpShortcutLabel = jumpShortcutLabel;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getRevealLabel() {
            return revealLabel;
        }

        public String getJumpShortcutLabel() {
            return jumpShortcutLabel;
        }

        public static HostOs detect() {
            // Matches substrings of the lowercased os.name: "Windows 11" gives WINDOWS, "Mac OS X"
            // gives MACOS, and any name matching neither gives LINUX.
            String raw = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            if (raw.contains("win")) {
                return WINDOWS;
            }
            if (raw.contains("mac") || raw.contains("darwin")) {
                return MACOS;
            }
            return LINUX;
        }
    }

    /**
     * Computed once when the class initializes; every platform branch in this class reads it.
     */
    private static final HostOs HOST_OS = HostOs.detect();

    /**
     * Split a command template respecting double/single quotes and whitespace.
     * Quotes toggle inclusion; whitespace outside quotes separates tokens.
     */
    private static List<String> splitCommandTokens(String template) {
        List<String> tokens = new ArrayList<>();
        if (template == null || template.isBlank()) {
            return tokens;
        }
        // Quote characters are dropped and only toggle quoting, and a quote inside the other kind
        // stays literal; code --goto "{file}:{line}" yields [code, --goto, {file}:{line}].
        StringBuilder current = new StringBuilder();
        boolean inDouble = false;
        boolean inSingle = false;
        boolean tokenStarted = false;
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            if (ch == '"' && !inSingle) {
                inDouble = !inDouble;
                // Marking the token as started lets an empty pair like "" produce an empty
                // argument instead of nothing.
                tokenStarted = true;
                continue;
            }
            if (ch == '\'' && !inDouble) {
                inSingle = !inSingle;
                tokenStarted = true;
                continue;
            }
            if (Character.isWhitespace(ch) && !inDouble && !inSingle) {
                if (tokenStarted) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    tokenStarted = false;
                }
                continue;
            }
            current.append(ch);
            tokenStarted = true;
        }
        // An unclosed quote is not an error: everything after it ends up in the final token.
        if (tokenStarted) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
