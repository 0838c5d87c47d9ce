package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of stations with its cursor, play order and repeat mode. Built by
 * PlaylistExpander, saved and loaded by PlaylistStore. Its id is the screen's asset folder, so
 * two playlists of one screen match each other.
 */
public final class Playlist {
	/**
	 * One generator is shared by all playlists.
	 */
	private static final Random random = new Random();

	String id;
	String name;
	String folder;
	String owner;
	String description;
	String image;
	String category;
	String tags;
	PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
	PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	PlayerState playerState = PlayerState.Stopped;
	/**
	 * -1 means no current track, and getCurrentItem then returns null.
	 */
	int currentIndex = -1;
	final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Indices left by shuffled moves, so previous() goes back the way it came. */
	private final Deque<Integer> shuffleHistory = new ArrayDeque<Integer>();

	/**
	 * Called before a playlist is handed to the audio service; it has nothing to prepare.
	 */
	static void prepare() {
	}

	/**
	 * True when the screen's arrays hold tracks, one type code for each file: such a playlist is
	 * expanded and saved by the playlist manager rather than built on the spot.
	 */
	static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] files = resources.getStringArray(filesResId);
		// For example, 3 files with 3 type codes gives true. No files, or 3 files with 2 codes,
		// gives false.
		return (files.length > 0) && (files.length == resources.getStringArray(typesResId).length);
	}

	String getId() {
		return id;
	}

	String getName() {
		return name;
	}

	String getFolder() {
		return folder;
	}

	String getDescription() {
		return description;
	}

	String getImage() {
		return image;
	}

	String getCategory() {
		return category;
	}

	String getTags() {
		return tags;
	}

	int size() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.getUri() : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	boolean isCurrentIndex(int index) {
		// -1 is never valid, so it never counts as current.
		return isValidIndex(index) && (index == currentIndex);
	}

	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// The first match wins, and -1 means none matched.
			if (items.get(i).isSameAs(item)) return i;
		}
		return -1;
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches no item.
			if (items.get(i).getUri().equals(uri)) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next track: a random other one in SHUFFLE, else the following one. Past the
	 * last track it wraps with ALL_TRACKS and stays on the last one otherwise.
	 */
	void advance(AdvanceMode advanceMode) {
		int size = items.size();
		if (size == 0) return;
		// A single track has no other track to pick, so it takes the step below instead.
		if ((playlistMode == PlaylistMode.SHUFFLE) && (size > 1)) {
			// nextInt gives 0..size-2, and skipping past currentIndex avoids repeating it. For
			// example, size 4 at index 1: 0, 1, 2 become 0, 2, 3.
			int next = random.nextInt(size - 1);
			if (next >= currentIndex) next++;
			// Only a real index is pushed, so previous() never returns to -1.
			if (isValidIndex(currentIndex)) shuffleHistory.push(currentIndex);
			currentIndex = next;
		}
		else if (currentIndex + 1 < size) {
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/**
	 * Moves to the previous track: back through the shuffled ones in SHUFFLE, else the one before.
	 * Before the first track it wraps with ALL_TRACKS and stays on the first one otherwise.
	 */
	void previous() {
		int size = items.size();
		if (size == 0) return;
		// With an empty history, shuffle steps back by index like the other modes.
		if ((playlistMode == PlaylistMode.SHUFFLE) && !shuffleHistory.isEmpty()) {
			currentIndex = shuffleHistory.pop();
		}
		else if (currentIndex > 0) {
			currentIndex--;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = size - 1;
		}
		else {
			// From -1 or from 0 without ALL_TRACKS this lands on 0.
			currentIndex = 0;
		}
	}

	PlaylistMode getPlaylistMode() {
		return playlistMode;
	}

	void setPlaylistMode(PlaylistMode playlistMode) {
		this.playlistMode = playlistMode;
		// History from the old mode would send previous() to unrelated tracks, so it is dropped.
		shuffleHistory.clear();
	}

	RepeatMode getRepeatMode() {
		return repeatMode;
	}

	void setRepeatMode(RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
	}

	PlayerState getPlayerState() {
		return playerState;
	}

	void setPlayerState(PlayerState playerState) {
		this.playerState = playerState;
	}

	/**
	 * The very same playlist object.
	 */
	boolean sameAs(Object other) {
		return this == other;
	}

	/**
	 * The same playlist, maybe another copy of it: the ids are equal.
	 */
	boolean matches(Playlist other) {
		// A null id never matches, not even the same object.
		return (other != null) && (id != null) && id.equals(other.id);
	}
}
