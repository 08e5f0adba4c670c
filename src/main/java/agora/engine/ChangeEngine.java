/*
 * Polls a project directory tree on one daemon thread and hands a ProjectSnapshot to a consumer on
 * the Swing event thread, but only when something changed. start schedules pollOnceSafe with a
 * fixed delay. Each poll calls scanNow, which rebuilds the ProjectNode tree through scanDirectory,
 * records a FileStamp per relative path and diffs that index against the previous one into added,
 * changed and removed sets. The first scan always yields a snapshot with empty sets. stop sets a
 * volatile flag that is checked at three points, then shuts the executor down for good.
 */
package agora.engine;

import agora.model.FileKind;
import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.model.SemanticClassifier;
import agora.model.TerritoryRole;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class ChangeEngine {
    /**
     * Starting interval; setPollIntervalMs never stores anything below 250 ms.
     */
    public static final long DEFAULT_POLL_INTERVAL_MS = 500L;

    /**
     * Compared against the lowercased name, so "Build" or "NODE_MODULES" are skipped as well; a
     * skipped directory is neither descended into nor indexed.
     */
    private static final Set<String> IGNORED_DIRS = Set.of(
        ".git",
        ".hg",
        ".svn",
        ".idea",
        ".vscode",
        ".gradle",
        ".mvn",
        "out",
        "target",
        "build",
        "dist",
        "node_modules",
        "__pycache__",
        ".cache",
        ".next",
        ".nuxt",
        ".turbo",
        "venv",
        ".venv",
        "coverage"
    );

    /**
     * Matched in lowercase like the directory names; shouldIgnore also drops every name ending in
     * ".class".
     */
    private static final Set<String> IGNORED_FILES = Set.of(
        ".ds_store",
        "thumbs.db",
        "desktop.ini"
    );

    private final Path rootPath;
    private final Consumer<ProjectSnapshot> onSnapshot;
    private final ScheduledExecutorService executor;

    /**
     * Volatile because setters run on the caller's thread while schedulePolling and the poll
     * thread read it.
     */
    private volatile long pollIntervalMs = DEFAULT_POLL_INTERVAL_MS;
    /**
     * Read on the poll thread and again inside the queued Swing task, so a snapshot queued just
     * before stop is never delivered.
     */
    private volatile boolean stopped = false;
    /**
     * Only touched inside synchronized methods; null before start and after stop.
     */
    private ScheduledFuture<?> scheduledTask;

    /**
     * Relative path to stamp from the previous scan, replaced wholesale at the end of every
     * scanNow; empty until the first scan.
     */
    private Map<String, FileStamp> lastIndex = Map.of();
    private boolean hasScannedOnce = false;

    public ChangeEngine(Path rootPath, Consumer<ProjectSnapshot> onSnapshot) {
        this.rootPath = rootPath.toAbsolutePath().normalize();
        this.onSnapshot = onSnapshot;
        // A single thread means polls never overlap, and the daemon flag lets the JVM exit even if
        // stop is never called.
        this.executor = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "agora-change-engine");
            thread.setDaemon(true);
            return thread;
        });
    }

    public Path getRootPath() {
        return rootPath;
    }

    public long getPollIntervalMs() {
        return pollIntervalMs;
    }

    /**
     * For example, a request for 100 stores 250; if polling is active, the task is cancelled and
     * rescheduled so the new interval applies, with that interval as the first delay.
     */
    public synchronized void setPollIntervalMs(long pollIntervalMs) {
        this.pollIntervalMs = Math.max(250L, pollIntervalMs);
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            scheduledTask.cancel(false);
            schedulePolling(this.pollIntervalMs);
        }
    }

    /**
     * Does nothing while a task is active; otherwise the first poll runs immediately with zero
     * delay.
     */
    public synchronized void start() {
        if (scheduledTask != null && !scheduledTask.isCancelled()) {
            return;
        }
        schedulePolling(0L);
    }

    /**
     * cancel(false) does not interrupt a scan in progress, but shutdownNow then interrupts the
     * worker, which makes a pending retry sleep in safeAttributes give up.
     */
    public synchronized void stop() {
        stopped = true;
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
            scheduledTask = null;
        }
        executor.shutdownNow();
    }

    /**
     * Returns null when nothing differs from the previous scan. Paths only in the new index are
     * added, paths in both with unequal stamps are changed, and paths only in the old index are
     * removed; e.g. editing a.txt alters its size or mtime, so "a.txt" lands in changedPaths.
     */
    public ProjectSnapshot scanNow() {
        Map<String, FileStamp> currentIndex = new HashMap<>();
        ProjectNode root = scanDirectory(rootPath, "", currentIndex);

        Set<String> addedPaths = new HashSet<>();
        Set<String> changedPaths = new HashSet<>();
        Set<String> removedPaths = new HashSet<>();

        if (hasScannedOnce) {
            for (Map.Entry<String, FileStamp> entry : currentIndex.entrySet()) {
                FileStamp previous = lastIndex.get(entry.getKey());
                if (previous == null) {
                    addedPaths.add(entry.getKey());
                } else if (!previous.equals(entry.getValue())) {
                    changedPaths.add(entry.getKey());
                }
            }

            for (String previousPath : lastIndex.keySet()) {
                if (!currentIndex.containsKey(previousPath)) {
                    removedPaths.add(previousPath);
                }
            }
        }

        ProjectSnapshot snapshot = null;
        boolean firstScan = !hasScannedOnce;
        boolean hasChanges = firstScan || !addedPaths.isEmpty() || !changedPaths.isEmpty() || !removedPaths.isEmpty();

        // The index is stored before the snapshot is built, so the next call diffs against this
        // scan whether or not it produced a snapshot.
        hasScannedOnce = true;
        lastIndex = currentIndex;

        if (hasChanges) {
            snapshot = new ProjectSnapshot(rootPath, root, System.currentTimeMillis(), addedPaths, changedPaths, removedPaths);
        }

        return snapshot;
    }

    /**
     * With a fixed delay, the next run starts one interval after the previous one finishes, so a
     * slow scan widens the gap instead of queuing runs.
     */
    private void schedulePolling(long initialDelayMs) {
        scheduledTask = executor.scheduleWithFixedDelay(
            this::pollOnceSafe,
            initialDelayMs,
            pollIntervalMs,
            TimeUnit.MILLISECONDS
        );
    }

    private void pollOnceSafe() {
        if (stopped) {
            return;
        }

        try {
            ProjectSnapshot snapshot = scanNow();
            // onSnapshot may be null; the scan and index update still happen.
            if (!stopped && snapshot != null && onSnapshot != null) {
                SwingUtilities.invokeLater(() -> {
                    // Re-checked because stop can run between queuing this task and the event
                    // thread executing it.
                    if (!stopped) {
                        onSnapshot.accept(snapshot);
                    }
                });
            }
        } catch (RuntimeException ex) {
            // A failed scan must not cancel the periodic task.
        }
    }

    /**
     * Recurses depth-first and adds an index entry for every non-ignored child file and directory;
     * the directory passed in with an empty relativePath (the root) is never indexed itself.
     */
    private ProjectNode scanDirectory(Path directory, String relativePath, Map<String, FileStamp> currentIndex) {
        long directoryLastModified = safeLastModified(directory);
        List<ProjectNode> children = new ArrayList<>();

        if (Files.isDirectory(directory)) {
            List<Path> orderedEntries = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
                for (Path entry : stream) {
                    orderedEntries.add(entry);
                }
            } catch (IOException ignored) {
                // Unreadable directory: keep whatever entries were listed.
            }

            // Listing order from the stream is unspecified, so sorting by lowercase name keeps
            // traversal order stable between scans.
            orderedEntries.sort(Comparator.comparing(path -> path.getFileName().toString().toLowerCase(Locale.ROOT)));

            for (Path entryPath : orderedEntries) {
                String fileName = entryPath.getFileName().toString();
                // shouldIgnore follows links, but safeAttributes does not: a symbolic link reports
                // neither directory nor regular file, so it is never descended into or indexed.
                if (shouldIgnore(entryPath, fileName)) {
                    continue;
                }

                // Separators are always "/", e.g. "src" and "Main.java" give "src/Main.java" on
                // every platform.
                String childRelativePath = relativePath.isEmpty() ? fileName : relativePath + "/" + fileName;
                BasicFileAttributes attributes = safeAttributes(entryPath);
                // An entry that can't be read on both attempts is left out of the index and so
                // shows up as removed if it was seen before.
                if (attributes == null) {
                    continue;
                }

                if (attributes.isDirectory()) {
                    ProjectNode childNode = scanDirectory(entryPath, childRelativePath, currentIndex);
                    children.add(childNode);
                    // A directory's stamp has size 0 and its own mtime, so it counts as changed
                    // only when that mtime changes.
                    currentIndex.put(childRelativePath, new FileStamp(true, 0L, childNode.getLastModifiedMillis()));
                } else if (attributes.isRegularFile()) {
                    long size = attributes.size();
                    long lastModified = attributes.lastModifiedTime().toMillis();
                    FileKind fileKind = SemanticClassifier.classifyFile(childRelativePath, fileName);
                    ProjectNode childNode = new ProjectNode(
                        entryPath,
                        childRelativePath,
                        fileName,
                        false,
                        size,
                        lastModified,
                        fileKind,
                        null,
                        List.of(),
                        fileKind.getDisplayName()
                    );
                    children.add(childNode);
                    currentIndex.put(childRelativePath, new FileStamp(false, size, lastModified));
                }
            }
        }

        // false sorts before true, so directories come first, then names compare
        // case-insensitively.
        children.sort(Comparator
            .comparing((ProjectNode node) -> !node.isDirectory())
            .thenComparing(node -> node.getName().toLowerCase(Locale.ROOT))
        );

        // A filesystem root such as "/" has no file name, so the full path string is used.
        String name = directory.getFileName() != null ? directory.getFileName().toString() : directory.toString();
        // Role and stack summary are derived from the finished, sorted child list, so they must
        // come after the loop and sort.
        TerritoryRole role = SemanticClassifier.classifyDirectory(relativePath, name, children);
        String stack = SemanticClassifier.summarizeDirectoryStack(role, children);

        return new ProjectNode(
            directory,
            relativePath,
            name,
            true,
            0L,
            directoryLastModified,
            null,
            role,
            children,
            stack
        );
    }

    /**
     * Files.isDirectory follows links, so a link to a directory is matched against the directory
     * list.
     */
    private static boolean shouldIgnore(Path path, String name) {
        String lowerName = name.toLowerCase(Locale.ROOT);
        if (Files.isDirectory(path)) {
            return IGNORED_DIRS.contains(lowerName);
        }
        return IGNORED_FILES.contains(lowerName) || lowerName.endsWith(".class");
    }

    /**
     * Falls back to 0 when the time can't be read, which then becomes the directory node's
     * timestamp.
     */
    private static long safeLastModified(Path path) {
        try {
            return Files.getLastModifiedTime(path).toMillis();
        } catch (IOException ex) {
            return 0L;
        }
    }

    private static BasicFileAttributes safeAttributes(Path path) {
        // One short retry for files that are briefly locked or mid-write.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            } catch (IOException ex) {
                if (attempt == 0) {
                    try {
                        Thread.sleep(12L);
                    } catch (InterruptedException interruptedException) {
                        // Restores the interrupt flag (e.g. from shutdownNow) rather than
                        // swallowing it, and skips the second attempt.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Record equality compares all three fields, which is what scanNow's change test relies on.
     */
    private record FileStamp(boolean directory, long size, long lastModifiedMillis) {
    }
}
