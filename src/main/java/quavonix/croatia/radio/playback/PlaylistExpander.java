package quavonix.croatia.radio.playback;

import android.content.Context;
import android.content.res.Resources;

/**
 * Builds a Playlist from a screen's four track arrays: files, titles, descriptions and type codes
 * (the names of SourceType). A screen builds on the UI thread; a playlist manager builds on its
 * worker thread, where cancel() from another thread makes build() give up and return null.
 */
public final class PlaylistExpander {
	/**
	 * cancel() writes this from another thread while build() reads it between tracks, so it is
	 * volatile.
	 */
	private volatile TaskState state = TaskState.PENDING;
	private final Playlist playlist = new Playlist();
	/**
	 * Empty until tracks are set, so building without tracks gives a playlist with no items.
	 */
	private String[] files = new String[0];
	private String[] titles;
	private String[] descriptions;
	private String[] trackTypes;

	public PlaylistExpander(Context context) {
	}

	/**
	 * A copy of an existing playlist, to be filled with its tracks again.
	 */
	public PlaylistExpander(String id, String name) {
		playlist.id = id;
		playlist.name = name;
	}

	/**
	 * The asset folder, which is also the playlist's id unless one was given.
	 */
	PlaylistExpander setFolder(String folder) {
		playlist.folder = folder;
		return this;
	}

	PlaylistExpander setLoadMode(PlaylistLoadMode loadMode) {
		playlist.loadMode = loadMode;
		return this;
	}

	PlaylistExpander setPlaylistMode(PlaylistMode playlistMode) {
		playlist.playlistMode = playlistMode;
		return this;
	}

	PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
		playlist.repeatMode = repeatMode;
		return this;
	}

	/**
	 * The class name of the screen the playlist belongs to.
	 */
	PlaylistExpander setOwner(String owner) {
		playlist.owner = owner;
		return this;
	}

	PlaylistExpander withDescription(String description) {
		playlist.description = description;
		return this;
	}

	PlaylistExpander withImage(String image) {
		playlist.image = image;
		return this;
	}

	PlaylistExpander withCategory(String category) {
		playlist.category = category;
		return this;
	}

	PlaylistExpander withTags(String tags) {
		playlist.tags = tags;
		return this;
	}

	PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Resources resources = context.getResources();
		return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
	}

	PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
		this.files = files;
		this.titles = titles;
		this.descriptions = descriptions;
		this.trackTypes = trackTypes;
		return this;
	}

	/**
	 * Null when cancelled, or when a track has no type or a type that is not a SourceType name. A missing title or
	 * description is left empty.
	 */
	Playlist build() {
		if (state == TaskState.CANCELLED) return null;
		// Each call appends to the same playlist object.
		state = TaskState.RUNNING;
		// A folder alone also becomes the id, and an id alone becomes the folder. With neither,
		// both stay null.
		if (playlist.id == null) playlist.id = playlist.folder;
		if (playlist.folder == null) playlist.folder = playlist.id;
		try {
			for (int i = 0; i < files.length; i++) {
				// Cancellation is checked before each track, so a cancel stops the build within
				// one track.
				if (state == TaskState.CANCELLED) return null;
				AudioItemBuilder builder = new AudioItemBuilder();
				builder.url = files[i];
				// trim lets codes carry spaces. An unknown name throws IllegalArgumentException,
				// and fewer codes than files throw ArrayIndexOutOfBoundsException; both are caught
				// below.
				builder.type = SourceType.valueOf(trackTypes[i].trim());
				// Shorter title and description arrays leave the remaining tracks without them.
				if (i < titles.length) builder.title = titles[i];
				if (i < descriptions.length) builder.description = descriptions[i];
				playlist.items.add(builder.build());
			}
		}
		catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
			state = TaskState.FAILED;
			return null;
		}
		// A cancel that arrives during the last track still gives null.
		if (state == TaskState.CANCELLED) return null;
		state = TaskState.FINISHED;
		return playlist;
	}

	void cancel() {
		// May be called from any thread, before or during build().
		state = TaskState.CANCELLED;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}
}
