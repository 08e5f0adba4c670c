/*
 * Decides which languages get AST parsing, counts the languages found in the open project, and
 * installs missing Tree-sitter jars in the background. A single instance wraps a TreeSitterRuntime
 * over the configured parsers directory. Stored modes are user choices, but getMode reports OFF
 * for any AST language whose grammar is not ready. Project scans replace the per-language file
 * counts that drive the toolbar label. installAstAsync downloads and verifies jars, reloads the
 * runtime and switches the language ON. The mode and count maps are guarded by this object's
 * monitor, and every change is announced to listeners on the Swing event thread.
 */
package agora.anatomy;

import agora.anatomy.ts.TreeSitterRuntime;
import agora.model.ProjectNode;
import agora.model.ProjectSnapshot;
import agora.sync.AgoraConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

public final class ParserRegistry {
    /**
     * Created when the class is first loaded, which reads the config and scans the parsers
     * directory at that moment.
     */
    private static final ParserRegistry INSTANCE = new ParserRegistry(AgoraConfig.getInstance().getParsersDir());

    private final TreeSitterRuntime treeSitter;
    /**
     * Stored choice per language; it can still say ON after a grammar stops loading, which is why
     * readers go through getMode.
     */
    private final Map<ParserLanguage, ParserMode> selectedModes = new EnumMap<>(ParserLanguage.class);
    /**
     * Holds only languages with at least one matching file in the last scanned snapshot.
     */
    private final Map<ParserLanguage, Integer> detectedFileCounts = new EnumMap<>(ParserLanguage.class);
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();
    /**
     * One daemon thread runs the install tasks in order and does not keep the JVM alive on exit.
     */
    private final ExecutorService downloadExec = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "agora-parser-installer");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * These three fields are written by the installer thread and read by the UI without taking the
     * lock.
     */
    private volatile boolean downloadInProgress;
    private volatile ParserLanguage downloadingLanguage;
    private volatile String activeStatusMessage;

    private ParserRegistry(Path parsersDir) {
        this.treeSitter = new TreeSitterRuntime(parsersDir);
        treeSitter.refreshFromDisk();
        for (ParserLanguage language : ParserLanguage.values()) {
            // Example: MARKDOWN has no AST, so it starts ON; JAVA starts ON only if its jars
            // already load from disk, otherwise OFF.
            boolean defaultOn = !language.isAstSupported() || treeSitter.isLanguageReady(language);
            selectedModes.put(language, defaultOn ? ParserMode.ON : ParserMode.OFF);
        }
    }

    public static ParserRegistry getInstance() {
        return INSTANCE;
    }

    public TreeSitterRuntime getTreeSitterRuntime() {
        return treeSitter;
    }

    public Path getParsersDir() {
        return treeSitter.getParsersDir();
    }

    public boolean isDownloadInProgress() {
        return downloadInProgress;
    }

    public ParserLanguage getDownloadingLanguage() {
        return downloadingLanguage;
    }

    public String getActiveStatusMessage() {
        return activeStatusMessage;
    }

    public synchronized ParserMode getMode(ParserLanguage language) {
        if (language == null) {
            return ParserMode.OFF;
        }
        ParserMode selected = selectedModes.getOrDefault(language, ParserMode.OFF);
        // A stored ON is hidden as OFF while the grammar is not loadable, so callers never get ON
        // for a parser that cannot run.
        if (language.isAstSupported() && selected == ParserMode.ON && !treeSitter.isLanguageReady(language)) {
            return ParserMode.OFF;
        }
        return selected;
    }

    public void setMode(ParserLanguage language, ParserMode mode) {
        if (language == null || mode == null) {
            return;
        }
        synchronized (this) {
            // A request for ON with a grammar that is not ready triggers one disk rescan; if it is
            // still not ready, the request is dropped and no listener is told.
            if (language.isAstSupported() && mode == ParserMode.ON && !treeSitter.isLanguageReady(language)) {
                treeSitter.refreshFromDisk();
                if (!treeSitter.isLanguageReady(language)) {
                    return;
                }
            }
            selectedModes.put(language, mode);
        }
        // Listeners are called after the monitor is released, so they can call back into this
        // object without the lock being held.
        notifyListeners();
    }

    public boolean isAstReady(ParserLanguage language) {
        return language != null && language.isAstSupported() && treeSitter.isLanguageReady(language);
    }

    /**
     * Only languages present in the project count, so a project with no AST-capable files never
     * offers an upgrade.
     */
    public boolean hasAnyAstUpgradeAvailable() {
        synchronized (this) {
            for (ParserLanguage language : detectedFileCounts.keySet()) {
                if (language.isAstSupported() && !treeSitter.isLanguageReady(language)) {
                    return true;
                }
            }
            return false;
        }
    }

    public boolean hasAnyAstActive() {
        synchronized (this) {
            for (ParserLanguage language : detectedFileCounts.keySet()) {
                if (language.isAstSupported()
                        && getMode(language) == ParserMode.ON
                        && treeSitter.isLanguageReady(language)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Only moves OFF to ON for grammars that are now ready and never turns anything OFF, so a
     * language the user set OFF is switched back ON if its grammar loads.
     */
    public void reloadFromDisk() {
        synchronized (this) {
            treeSitter.refreshFromDisk();
            for (ParserLanguage language : ParserLanguage.values()) {
                if (language.isAstSupported()
                        && treeSitter.isLanguageReady(language)
                        && selectedModes.get(language) == ParserMode.OFF) {
                    selectedModes.put(language, ParserMode.ON);
                }
            }
        }
        notifyListeners();
    }

    public void updateDetectedLanguages(ProjectSnapshot snapshot) {
        // The tree walk runs outside the lock; the counts are then replaced all at once, so
        // readers see either the old counts or the new ones and never a partial mix.
        EnumMap<ParserLanguage, Integer> scan = new EnumMap<>(ParserLanguage.class);
        if (snapshot != null && snapshot.getRoot() != null) {
            collectCounts(snapshot.getRoot(), scan);
        }
        synchronized (this) {
            detectedFileCounts.clear();
            detectedFileCounts.putAll(scan);
        }
        notifyListeners();
    }

    public synchronized Map<ParserLanguage, Integer> getDetectedFileCounts() {
        // Returns a copy, so later scans do not change a map that a caller already holds.
        return Collections.unmodifiableMap(new EnumMap<>(detectedFileCounts));
    }

    public synchronized String buildToolbarLabel() {
        if (downloadInProgress) {
            return "Parsers \u00b7 Installing\u2026";
        }
        if (detectedFileCounts.isEmpty()) {
            return isAstReady(ParserLanguage.JAVA) ? "Parsers \u00b7 AST" : "Parsers";
        }

        // Picks the language with the most files. Markdown is skipped when other languages exist,
        // and ties go to the constant declared first, because EnumMap iterates in declaration
        // order and only a strictly larger count replaces the best. Example: {JAVA=10,
        // MARKDOWN=30} gives "Parsers · Java AST" if Java's grammar is ready and ON, and
        // {MARKDOWN=2} alone gives "Parsers · Markdown On".
        ParserLanguage dominant = null;
        int bestCount = -1;
        for (Map.Entry<ParserLanguage, Integer> entry : detectedFileCounts.entrySet()) {
            if (entry.getKey() == ParserLanguage.MARKDOWN
                    && detectedFileCounts.size() > 1) {
                continue;
            }
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                dominant = entry.getKey();
            }
        }
        if (dominant == null) {
            dominant = detectedFileCounts.keySet().iterator().next();
        }

        ParserMode mode = getMode(dominant);
        String badge;
        // "Plain" means the grammar is not installed, and "Off" means it is installed but the user
        // turned it off.
        if (dominant.isAstSupported()) {
            badge = mode == ParserMode.ON && isAstReady(dominant)
                    ? "AST"
                    : isAstReady(dominant) ? "Off" : "Plain";
        } else {
            badge = mode == ParserMode.ON ? "On" : "Off";
        }
        return "Parsers \u00b7 " + dominant.getDisplayName() + " " + badge;
    }

    public void installAstAsync(
            ParserLanguage language,
            Consumer<String> onProgress,
            Runnable onSuccess,
            Consumer<String> onError) {
        if (language == null || !language.isAstSupported()) {
            if (onError != null) {
                // Errors reach the callback on the Swing event thread, like the success and
                // progress callbacks.
                SwingUtilities.invokeLater(() -> onError.accept("No AST pack configured for " + (language == null ? "language" : language.getDisplayName())));
            }
            return;
        }
        // A second request while an install runs is ignored, and none of its callbacks are ever
        // called.
        if (downloadInProgress) {
            return;
        }
        downloadInProgress = true;
        downloadingLanguage = language;
        activeStatusMessage = "Preparing " + language.getDisplayName() + " AST\u2026";
        notifyListeners();

        downloadExec.submit(() -> {
            try {
                Path dir = treeSitter.getParsersDir();
                Files.createDirectories(dir);
                HttpClient client = HttpClient.newBuilder()
                        .followRedirects(HttpClient.Redirect.NORMAL)
                        .connectTimeout(Duration.ofSeconds(15))
                        .build();

                // The core jar is fetched first, because the grammar jar only becomes usable after
                // the refresh below.
                if (!treeSitter.isCoreJarPresent()) {
                    emitStatus("Downloading Tree-sitter core (" + ParserLanguage.CORE_SIZE_LABEL + ")\u2026", onProgress);
                    downloadVerified(client, ParserLanguage.CORE_DOWNLOAD_URL,
                            dir.resolve(ParserLanguage.CORE_JAR_NAME), ParserLanguage.CORE_SHA256);
                }

                if (!treeSitter.isGrammarJarPresent(language)) {
                    emitStatus("Downloading " + language.getDisplayName() + " AST ("
                            + language.getSizeLabel() + ")\u2026", onProgress);
                    downloadVerified(client, language.getDownloadUrl(),
                            dir.resolve(language.getJarFileName()), language.getExpectedSha256());
                }

                emitStatus("Hot-loading " + language.getDisplayName() + " AST\u2026", onProgress);
                // The refresh and the mode change run under the same monitor as setMode and
                // reloadFromDisk, so they cannot interleave with a user's mode change.
                synchronized (ParserRegistry.this) {
                    treeSitter.refreshFromDisk();
                    if (!treeSitter.isLanguageReady(language)) {
                        // The runtime's last error is preferred, so the user sees why loading
                        // failed rather than a generic message.
                        String err = treeSitter.getLastError();
                        throw new IOException(err != null
                                ? err : "Grammar JAR loaded but failed to initialize");
                    }
                    selectedModes.put(language, ParserMode.ON);
                }

                downloadInProgress = false;
                downloadingLanguage = null;
                activeStatusMessage = null;
                notifyListeners();
                if (onSuccess != null) {
                    SwingUtilities.invokeLater(onSuccess);
                }
            } catch (Exception ex) {
                // Any failure, including HTTP, checksum or load errors, clears the download state
                // so another install can start; if the exception has no message, its simple class
                // name is reported.
                downloadInProgress = false;
                downloadingLanguage = null;
                activeStatusMessage = null;
                notifyListeners();
                if (onError != null) {
                    String msg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName();
                    SwingUtilities.invokeLater(() -> onError.accept(msg));
                }
            }
        });
    }

    public void addChangeListener(Runnable listener) {
        if (listener != null) {
            changeListeners.add(listener);
        }
    }

    private void notifyListeners() {
        // The listener list is copied first; listeners run directly when already on the event
        // thread and are queued there otherwise.
        ArrayList<Runnable> snapshot = new ArrayList<>(changeListeners);
        Runnable notify = () -> {
            for (Runnable listener : snapshot) {
                listener.run();
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            notify.run();
        } else {
            SwingUtilities.invokeLater(notify);
        }
    }

    private void emitStatus(String message, Consumer<String> onProgress) {
        // The message is stored so a toolbar repaint can show it, and the callback gets it on the
        // event thread.
        activeStatusMessage = message;
        if (onProgress != null) {
            SwingUtilities.invokeLater(() -> onProgress.accept(message));
        }
        notifyListeners();
    }

    private static void downloadVerified(HttpClient client, String url, Path dest, String expectedSha256)
            throws Exception {
        // Data is written to a ".part" sibling and hashed as it arrives; it is moved to the real
        // name only after the checksum matches, so the jar name never holds partial or mismatched
        // bytes.
        Path tmp = dest.resolveSibling(dest.getFileName() + ".part");
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(45))
                .header("User-Agent", "Agora-Spatial-IDE")
                .GET()
                .build();
        HttpResponse<InputStream> response =
                client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            // The unread body is closed so the connection is released before the error is raised.
            response.body().close();
            throw new IOException("Maven Central returned HTTP " + response.statusCode());
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = response.body();
             OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                // Zero-byte reads are skipped; the loop ends only when read returns -1 at end of
                // stream.
                if (read > 0) {
                    digest.update(buffer, 0, read);
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException ex) {
            Files.deleteIfExists(tmp);
            throw ex;
        }

        String actualHex = toHex(digest.digest());
        if (expectedSha256 != null && !expectedSha256.isEmpty()
                && !expectedSha256.equalsIgnoreCase(actualHex)) {
            Files.deleteIfExists(tmp);
            throw new IOException("SHA-256 checksum mismatch for " + dest.getFileName());
        }
        // REPLACE_EXISTING replaces any jar already at the destination, and ATOMIC_MOVE means no
        // reader sees a half-moved file.
        Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes two lowercase hex digits, high half first; the masks handle
            // negative bytes, so byte -1 (0xff) gives "ff".
            sb.append(Character.forDigit((b >>> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }

    private static void collectCounts(ProjectNode node, EnumMap<ParserLanguage, Integer> out) {
        if (node == null) {
            return;
        }
        // Files are counted by extension, and files with no known extension are skipped. Directory
        // names are never matched; only their children are visited.
        if (!node.isDirectory()) {
            ParserLanguage language = ParserLanguage.forFileName(node.getName());
            if (language != null) {
                out.merge(language, 1, Integer::sum);
            }
            return;
        }
        for (ProjectNode child : node.getChildren()) {
            collectCounts(child, out);
        }
    }
}
