/*
 * Keeps recent file, member and deletion events and turns their age into animated cues (beat,
 * ember, ping) for the grid scene. recordSnapshotChanges and recordMemberChange store timestamped
 * events. File events are keyed by normalized relative path, member events by their raw key, and
 * deleted files become positioned ghosts. Render code then asks fileCue, memberCue, territoryCue,
 * folderCue or evaluateRemovedGhost with the current animation time; territory and folder queries
 * return the strongest cue among descendants. Only hasActiveAnimations prunes expired entries, so
 * it must be called for old events to be released, and all timestamps must come from one
 * nanosecond clock.
 */
package agora.ui.grid;

import agora.layout.FileTile;
import agora.layout.SceneLayout;
import agora.layout.Territory;
import agora.model.ProjectSnapshot;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LiveActivityTracker {

	/**
	 * The beat runs for 3.4 s and the ember holds over the same window, then decays until 26 s,
	 * when events expire; the ping ring covers the first 1.25 s and ghosts last 2.4 s.
	 */
	static final long ACTIVE_PULSE_NS = 3_400_000_000L;
	static final long PING_RING_NS = 1_250_000_000L;
	static final long EMBER_TOTAL_NS = 26_000_000_000L;
	static final long REMOVED_GHOST_NS = 2_400_000_000L;
	/**
	 * A MODIFIED event arriving within 0.75 s of an ADDED event on the same key keeps the ADDED
	 * kind.
	 */
	private static final long ADDED_STICKY_WINDOW_NS = 750_000_000L;
	static final Color MODIFIED_ACCENT = new Color(92, 232, 255);
	static final Color MODIFIED_CORE = new Color(224, 252, 255);
	static final Color ADDED_ACCENT = new Color(76, 242, 168);
	static final Color ADDED_CORE = new Color(216, 255, 238);
	static final Color REMOVED_ACCENT = new Color(255, 107, 122);
	static final Color REMOVED_CORE = new Color(255, 214, 220);

	enum ChangeKind {
		MODIFIED(MODIFIED_ACCENT, MODIFIED_CORE),
		ADDED(ADDED_ACCENT, ADDED_CORE),
		REMOVED(REMOVED_ACCENT, REMOVED_CORE);

		private final Color accent;
		private final Color core;

		ChangeKind(Color accent, Color core) {
			this.accent = accent;
			this.core = core;
		}

		Color accentColor() {
			return accent;
		}

		Color coreColor() {
			return core;
		}
	}

	/**
	 * Beat and ember are 0..1 strengths, and pingProgress is 0..1 during the ring, otherwise -1.
	 * combinedStrength weights ember by 0.72, so beat 0.3 with ember 0.8 gives 0.576.
	 */
	record VisualCue(ChangeKind kind, double beat, double ember, double pingProgress) {
		Color accentColor() {
			return kind.accentColor();
		}

		Color coreColor() {
			return kind.coreColor();
		}

		double combinedStrength() {
			return Math.max(beat, ember * 0.72);
		}

		/**
		 * Only beat and ember are scaled; the ping keeps its progress, and a factor of 1.7 acts as
		 * 1.
		 */
		VisualCue attenuated(double factor) {
			double clamped = clamp01(factor);
			return new VisualCue(kind, beat * clamped, ember * clamped, pingProgress);
		}
	}

	record RemovedGhost(String relativePath, double cellX, double cellY, double baseZ, long eventNs) {
	}

	/**
	 * The floors are where the beat and ember rise starts, so a re-triggered event climbs from its
	 * current glow instead of dropping to zero.
	 */
	private record ActivityEvent(ChangeKind kind, long eventNs, double floorBeat, double floorEmber) {
	}

	private final Map<String, ActivityEvent> fileEvents = new HashMap<>();
	private final List<RemovedGhost> removedGhosts = new ArrayList<>();
	private final Map<String, ActivityEvent> memberEvents = new HashMap<>();

	void clear() {
		fileEvents.clear();
		removedGhosts.clear();
		memberEvents.clear();
	}

	/** Clears all member plate events. */
	void clearMemberEvents() {
		memberEvents.clear();
	}

	/**
	 * layout is the scene before the change and nextLayout the scene after it. Added paths are
	 * handled before modified ones, so a path in both lists is stored as ADDED and then
	 * re-triggered at age 0, which stays ADDED through the sticky window.
	 */
	void recordSnapshotChanges(ProjectSnapshot snapshot,
			SceneLayout layout,
			SceneLayout nextLayout,
			long eventNs) {
		if (snapshot == null || !snapshot.hasChanges()) {
			return;
		}
		Set<String> nextFilePaths = collectAllFilePaths(nextLayout);
		Map<String, FileTile> indexedGroundTiles = indexGroundTilesByPath(layout);
		Set<String> layoutFilePaths = collectAllFilePaths(layout);

		for (String path : snapshot.getAddedPaths()) {
			String rel = normalizeRel(path);
			if (rel.isEmpty()) {
				continue;
			}
			// An empty next path set means the new scene gives no file list, so every added or
			// modified path is accepted.
			if (nextFilePaths.isEmpty() || nextFilePaths.contains(rel)) {
				putOrReignite(fileEvents, rel, ChangeKind.ADDED, eventNs);
				removeGhostForPath(rel);
			}
		}
		for (String path : snapshot.getModifiedPaths()) {
			String rel = normalizeRel(path);
			if (rel.isEmpty()) {
				continue;
			}
			if (nextFilePaths.isEmpty() || nextFilePaths.contains(rel)) {
				putOrReignite(fileEvents, rel, ChangeKind.MODIFIED, eventNs);
				removeGhostForPath(rel);
			}
		}
		for (String path : snapshot.getRemovedPaths()) {
			String rel = normalizeRel(path);
			if (rel.isEmpty()) {
				continue;
			}
			// Only track deletions for files that were real tiles in the pre-change scene
			boolean existedPreviously = indexedGroundTiles.containsKey(rel)
					|| layoutFilePaths.contains(rel);
			if (!existedPreviously) {
				continue;
			}
			// A deleted file's live event is dropped so it is shown only as a ghost.
			fileEvents.remove(rel);
			FileTile tile = indexedGroundTiles.get(rel);
			if (tile != null) {
				Territory territory = layout != null
						? layout.findTerritoryById(tile.getTerritoryId())
						: null;
				// The ghost sits on its territory's top surface, or at 0.05 when the tile's
				// territory is not found.
				double baseZ = territory != null
						? TerritoryLayer.topSurfaceZ(territory.getDepth())
						: 0.05;
				// Replacing any earlier ghost for the path keeps at most one ghost per path.
				removeGhostForPath(rel);
				removedGhosts.add(new RemovedGhost(rel, tile.getX(), tile.getY(), baseZ, eventNs));
			} else {
				removeGhostForPath(rel);
				// The path is known only from the layout's ghost tile list, so the ghost has no
				// cell position and uses NaN coordinates.
				removedGhosts.add(new RemovedGhost(rel, Double.NaN, Double.NaN, 0.05, eventNs));
			}
		}
	}

	/**
	 * Pulse a specific folder or file member plate (same cue system as grid tiles).
	 *
	 * @param key member key
	 */
	void recordMemberChange(String key, ChangeKind kind, long eventNs) {
		if (key == null || key.isEmpty() || kind == null) {
			return;
		}
		putOrReignite(memberEvents, key, kind, eventNs);
	}

	/**
	 * A new key starts with zero floors. An existing key is first evaluated at its current age,
	 * and the new event's floors are at least 0.35 beat and 0.75 ember. For example, a re-trigger
	 * 0.4 s after an unfloored event sees beat 1.0 and ember 1.0, so both floors become 1 and the
	 * cue stays at full strength. If the old event has already expired, its cue is null and the
	 * floors are 0.
	 */
	private static void putOrReignite(Map<String, ActivityEvent> target,
			String key,
			ChangeKind kind,
			long eventNs) {
		ActivityEvent previous = target.get(key);
		if (previous == null) {
			target.put(key, new ActivityEvent(kind, eventNs, 0.0, 0.0));
			return;
		}

		long age = Math.max(0L, eventNs - previous.eventNs);
		VisualCue previousCue = evaluateEvent(previous, age);
		ChangeKind resolvedKind = kind;
		if (kind == ChangeKind.MODIFIED
				&& previous.kind == ChangeKind.ADDED
				&& age < ADDED_STICKY_WINDOW_NS) {
			// Keep the "Added" kind when a modification follows shortly after creation.
			resolvedKind = ChangeKind.ADDED;
		}
		double floorBeat = previousCue != null ? Math.max(0.35, previousCue.beat()) : 0.0;
		double floorEmber = previousCue != null ? Math.max(0.75, previousCue.ember()) : 0.0;
		target.put(key, new ActivityEvent(resolvedKind, eventNs, floorBeat, floorEmber));
	}

	/**
	 * Has the side effect of pruning expired events and ghosts before reporting whether any
	 * remain.
	 */
	boolean hasActiveAnimations(long animationNs) {
		pruneExpired(animationNs);
		return !fileEvents.isEmpty() || !removedGhosts.isEmpty() || !memberEvents.isEmpty();
	}

	/**
	 * Any event younger than 3.52 s (the beat window plus 0.12 s) counts as fast, and so does any
	 * ghost.
	 */
	boolean hasFastPulse(long animationNs) {
		long fastWindow = ACTIVE_PULSE_NS + 120_000_000L;
		for (ActivityEvent event : fileEvents.values()) {
			if (animationNs - event.eventNs <= fastWindow) {
				return true;
			}
		}
		if (!removedGhosts.isEmpty()) {
			return true;
		}
		for (ActivityEvent event : memberEvents.values()) {
			if (animationNs - event.eventNs <= fastWindow) {
				return true;
			}
		}
		return false;
	}

	VisualCue fileCue(String relativePath, long animationNs) {
		if (relativePath == null || fileEvents.isEmpty()) {
			return null;
		}
		// The path is normalized the same way it was when stored, so backslash or slash-padded
		// forms still match.
		ActivityEvent event = fileEvents.get(normalizeRel(relativePath));
		if (event == null) {
			return null;
		}
		return evaluateEvent(event, animationNs - event.eventNs);
	}

	VisualCue memberCue(String fileTileId, long animationNs) {
		if (fileTileId == null || memberEvents.isEmpty()) {
			return null;
		}
		ActivityEvent event = memberEvents.get(fileTileId);
		if (event == null) {
			return null;
		}
		return evaluateEvent(event, animationNs - event.eventNs);
	}

	/**
	 * Each file under the territory is weakened by its depth below it. With territory "src", the
	 * file "src/a/b.java" is 1 hop deep and scaled by 0.52. Only a cue with combined strength
	 * above 0 can win, so a cue carrying only a ping is not returned, and on ties the first one
	 * found is kept.
	 */
	VisualCue territoryCue(String territoryPath, long animationNs) {
		if (fileEvents.isEmpty() && removedGhosts.isEmpty()) {
			return null;
		}

		String normalizedTerritoryPath = normalizeRel(territoryPath);
		double bestIntensity = 0.0;
		VisualCue bestCue = null;

		for (Map.Entry<String, ActivityEvent> entry : fileEvents.entrySet()) {
			int hopCount = descendantHops(normalizedTerritoryPath, entry.getKey());
			if (hopCount < 0) {
				continue;
			}
			double falloff = territoryHopAttenuation(hopCount);
			VisualCue cue = evaluateEvent(entry.getValue(), animationNs - entry.getValue().eventNs);
			if (cue == null) {
				continue;
			}
			VisualCue scaledCue = cue.attenuated(falloff);
			double intensity = scaledCue.combinedStrength();
			if (intensity > bestIntensity) {
				bestIntensity = intensity;
				bestCue = scaledCue;
			}
		}

		for (RemovedGhost ghost : removedGhosts) {
			int hopCount = descendantHops(normalizedTerritoryPath, ghost.relativePath);
			if (hopCount < 0) {
				continue;
			}
			double falloff = territoryHopAttenuation(hopCount);
			VisualCue cue = evaluateRemoved(animationNs - ghost.eventNs);
			if (cue == null) {
				continue;
			}
			VisualCue scaledCue = cue.attenuated(falloff);
			double intensity = scaledCue.combinedStrength();
			if (intensity > bestIntensity) {
				bestIntensity = intensity;
				bestCue = scaledCue;
			}
		}

		return bestCue;
	}

	/**
	 * Unlike territoryCue, every descendant counts at full strength, and an empty folder path
	 * matches every file.
	 */
	VisualCue folderCue(String folderRelativePath, long animationNs) {
		if (fileEvents.isEmpty() && removedGhosts.isEmpty()) {
			return null;
		}

		String normalizedFolderPath = normalizeRel(folderRelativePath);
		double bestIntensity = 0.0;
		VisualCue bestCue = null;

		for (Map.Entry<String, ActivityEvent> entry : fileEvents.entrySet()) {
			if (!isDescendantOfFolder(normalizedFolderPath, entry.getKey())) {
				continue;
			}
			VisualCue cue = evaluateEvent(entry.getValue(), animationNs - entry.getValue().eventNs);
			if (cue == null) {
				continue;
			}
			double intensity = cue.combinedStrength();
			if (intensity > bestIntensity) {
				bestIntensity = intensity;
				bestCue = cue;
			}
		}

		for (RemovedGhost ghost : removedGhosts) {
			if (!isDescendantOfFolder(normalizedFolderPath, ghost.relativePath)) {
				continue;
			}
			VisualCue cue = evaluateRemoved(animationNs - ghost.eventNs);
			if (cue == null) {
				continue;
			}
			double intensity = cue.combinedStrength();
			if (intensity > bestIntensity) {
				bestIntensity = intensity;
				bestCue = cue;
			}
		}

		return bestCue;
	}

	List<RemovedGhost> getRemovedGhosts() {
		// The returned view reads through to the live list, so it changes when events are recorded
		// or pruned.
		return removedGhosts.isEmpty() ? List.of() : Collections.unmodifiableList(removedGhosts);
	}

	VisualCue evaluateRemovedGhost(RemovedGhost ghost, long animationNs) {
		if (ghost == null) {
			return null;
		}
		return evaluateRemoved(animationNs - ghost.eventNs);
	}

	/**
	 * File and member events expire at 26 s, ghosts at 2.4 s.
	 */
	private void pruneExpired(long animationNs) {
		if (!fileEvents.isEmpty()) {
			Iterator<Map.Entry<String, ActivityEvent>> iterator = fileEvents.entrySet().iterator();
			while (iterator.hasNext()) {
				ActivityEvent event = iterator.next().getValue();
				if (animationNs - event.eventNs >= EMBER_TOTAL_NS) {
					iterator.remove();
				}
			}
		}
		if (!removedGhosts.isEmpty()) {
			removedGhosts.removeIf(ghost -> animationNs - ghost.eventNs >= REMOVED_GHOST_NS);
		}
		if (!memberEvents.isEmpty()) {
			Iterator<Map.Entry<String, ActivityEvent>> iterator = memberEvents.entrySet().iterator();
			while (iterator.hasNext()) {
				ActivityEvent event = iterator.next().getValue();
				if (animationNs - event.eventNs >= EMBER_TOTAL_NS) {
					iterator.remove();
				}
			}
		}
	}

	private void removeGhostForPath(String relativePath) {
		if (removedGhosts.isEmpty()) {
			return;
		}
		removedGhosts.removeIf(ghost -> ghost.relativePath.equals(relativePath));
	}

	/**
	 * The beat rises from its floor to 1 by 0.24 s and holds until 0.62 s. It falls to 0.34 by
	 * 1.55 s, swells back to 0.84 by 2.05 s, holds until 2.35 s and fades to 0 at 3.4 s. The ember
	 * rises from its floor within 0.16 s and sags to 0.84 by 3.4 s. It then decays as
	 * 0.84·(1−p)^1.48 over the remaining 22.6 s; at 14.7 s, p is 0.5 and the ember is about 0.30.
	 */
	private static VisualCue evaluateEvent(ActivityEvent event, long ageNs) {
		if (ageNs < 0L) {
			ageNs = 0L;
		}
		if (ageNs >= EMBER_TOTAL_NS) {
			return null;
		}

		double ageSeconds = ageNs / 1_000_000_000.0;
		double beat = 0.0;
		double beatWindow = ACTIVE_PULSE_NS / 1_000_000_000.0;
		if (ageSeconds < beatWindow) {
			if (ageSeconds <= 0.24) {
				double rise = smoothstep(0.0, 0.24, ageSeconds);
				beat = event.floorBeat + (1.0 - event.floorBeat) * rise;
			} else if (ageSeconds <= 0.62) {
				beat = 1.0;
			} else if (ageSeconds <= 1.55) {
				double fall = smoothstep(0.62, 1.55, ageSeconds);
				beat = 1.0 - (0.66 * fall);
			} else if (ageSeconds <= 2.05) {
				double tailStart = smoothstep(1.55, 2.05, ageSeconds);
				beat = 0.34 + (0.50 * tailStart);
			} else if (ageSeconds <= 2.35) {
				beat = 0.84;
			} else {
				double settle = smoothstep(2.35, beatWindow, ageSeconds);
				beat = 0.84 * (1.0 - settle);
			}
		}

		double ember;
		double pendingStart = beatWindow;
		if (ageSeconds < pendingStart) {
			double rise = smoothstep(0.0, 0.16, ageSeconds);
			double hold = 1.0 - (0.16 * smoothstep(0.62, pendingStart, ageSeconds));
			ember = (event.floorEmber + (1.0 - event.floorEmber) * rise) * hold;
		} else {
			double decayProgress = clamp01((ageSeconds - pendingStart)
					/ ((EMBER_TOTAL_NS / 1_000_000_000.0) - pendingStart));
			ember = 0.84 * Math.pow(1.0 - decayProgress, 1.48);
		}

		double ping = -1.0;
		if (ageNs < PING_RING_NS) {
			ping = ageNs / (double) PING_RING_NS;
		}

		// A cue with negligible beat and ember and no ping is reported as absent.
		if (beat <= 0.003 && ember <= 0.003 && ping < 0.0) {
			return null;
		}
		return new VisualCue(event.kind, beat, ember, ping);
	}

	/**
	 * The flash ramps up over the first 8% of the ghost's life (0.192 s) and then decays. At 1.2 s
	 * the progress is 0.5 and the flash is about 0.39, with the ember set to 0.75 of the flash.
	 */
	private static VisualCue evaluateRemoved(long ageNs) {
		if (ageNs < 0L) {
			ageNs = 0L;
		}
		if (ageNs >= REMOVED_GHOST_NS) {
			return null;
		}
		double progress = ageNs / (double) REMOVED_GHOST_NS;
		double flash = smoothstep(0.0, 0.08, progress) * Math.pow(1.0 - progress, 1.35);
		double ping = -1.0;
		if (ageNs < PING_RING_NS) {
			ping = ageNs / (double) PING_RING_NS;
		}
		return new VisualCue(ChangeKind.REMOVED, flash, flash * 0.75, ping);
	}

	private static double territoryHopAttenuation(int hopCount) {
		if (hopCount <= 0) {
			return 1.0;
		}
		if (hopCount == 1) {
			return 0.52;
		}
		if (hopCount == 2) {
			return 0.28;
		}
		return 0.16;
	}

	/**
	 * Counts the slashes after the territory prefix, so "src" with "src/a/b.java" gives 1, and a
	 * file directly inside gives 0. An empty territory matches only top-level files, and -1 means
	 * the file is not a descendant.
	 */
	private static int descendantHops(String territoryPath, String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return -1;
		}
		if (territoryPath.isEmpty()) {
			return filePath.indexOf('/') < 0 ? 0 : -1;
		}
		String prefix = territoryPath + "/";
		if (!filePath.startsWith(prefix)) {
			return -1;
		}
		int hopCount = 0;
		for (int i = prefix.length(); i < filePath.length(); i++) {
			if (filePath.charAt(i) == '/') {
				hopCount++;
			}
		}
		return hopCount;
	}

	private static boolean isDescendantOfFolder(String folderPath, String filePath) {
		if (filePath == null || filePath.isEmpty()) {
			return false;
		}
		if (folderPath.isEmpty()) {
			return true;
		}
		// The trailing slash stops "src" from matching "src2/x".
		return filePath.startsWith(folderPath + "/");
	}

	/**
	 * Paths from the layout's ghost tiles are preferred, and its ground file tiles are used only
	 * when there are no ghost tiles.
	 */
	private static Set<String> collectAllFilePaths(SceneLayout layout) {
		if (layout == null) {
			return Set.of();
		}
		List<FileTile> tiles = layout.getGhostFileTiles();
		if (tiles.isEmpty()) {
			tiles = layout.getFileTiles();
		}
		if (tiles.isEmpty()) {
			return Set.of();
		}
		Set<String> paths = new HashSet<>(tiles.size() * 2);
		for (FileTile tile : tiles) {
			if (tile.getNode() != null) {
				paths.add(normalizeRel(tile.getNode().getRelativePath()));
			}
		}
		return paths;
	}

	/**
	 * Only ground file tiles are indexed; if two tiles normalize to the same path, the later one
	 * wins.
	 */
	private static Map<String, FileTile> indexGroundTilesByPath(SceneLayout layout) {
		if (layout == null || layout.getFileTiles().isEmpty()) {
			return Map.of();
		}
		Map<String, FileTile> tileByPath = new HashMap<>(layout.getFileTiles().size() * 2);
		for (FileTile tile : layout.getFileTiles()) {
			if (tile.getNode() != null) {
				tileByPath.put(normalizeRel(tile.getNode().getRelativePath()), tile);
			}
		}
		return tileByPath;
	}

	/**
	 * Turns backslashes into slashes and strips leading and trailing slashes, so "\\src\\a\\"
	 * becomes "src/a"; null gives "".
	 */
	private static String normalizeRel(String path) {
		if (path == null || path.isEmpty()) {
			return "";
		}
		String rel = path.replace('\\', '/');
		while (rel.startsWith("/")) {
			rel = rel.substring(1);
		}
		while (rel.endsWith("/")) {
			rel = rel.substring(0, rel.length() - 1);
		}
		return rel;
	}

	/**
	 * Hermite ease between the edges, clamped to 0..1; x at the midpoint gives 0.5.
	 */
	private static double smoothstep(double edge0, double edge1, double x) {
		double t = clamp01((x - edge0) / (edge1 - edge0));
		return t * t * (3.0 - (2.0 * t));
	}

	private static double clamp01(double value) {
		return Math.max(0.0, Math.min(1.0, value));
	}
}
