/*
 * Turns a Playlist into one JSON object holding its text fields, modes, cursor and an items array,
 * and writes it as UTF-8 to a private app file; load parses such a file back into a new Playlist.
 * Each call sets state to RUNNING and ends at FINISHED or FAILED, except that a load which sees
 * CANCELLED returns without an exception and without replacing the held playlist. A store built
 * with the no-argument constructor holds no playlist until a load finishes.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes a playlist as JSON in the app's files. A playlist manager runs it on its worker
 * thread and cancels it from another by setting state to CANCELLED.
 */
public final class PlaylistStore {
	/**
	 * Volatile so that a CANCELLED written by another thread is seen by the read loop; load and
	 * save each set it to RUNNING when they start.
	 */
	public volatile TaskState state = TaskState.PENDING;
	/** Modification time of the file read, in milliseconds since the epoch. */
	public long timestamp;
	private Playlist playlist;

	public PlaylistStore() {
	}

	public PlaylistStore(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Reads the file; a file that is not there throws FileNotFoundException, and one that cannot be
	 * read or is no playlist throws IOException.
	 */
	void load(Context context, String fileName) throws IOException {
		state = TaskState.RUNNING;
		File file = context.getFileStreamPath(fileName);
		// A directory counts as missing here, just like an absent file.
		if (!file.isFile()) {
			state = TaskState.FAILED;
			throw new FileNotFoundException(fileName);
		}
		// File.lastModified() gives 0 when the time cannot be read.
		timestamp = file.lastModified();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			// The whole file is gathered in memory first, because JSONObject parses the complete
			// text.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				// Returning here leaves state CANCELLED and the old playlist in place; the try
				// still closes the stream.
				if (state == TaskState.CANCELLED) return;
				bytes.write(buffer, 0, count);
			}
			// A missing or mistyped key throws JSONException and an unknown enum name throws
			// IllegalArgumentException; both become IOException below.
			Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
			if (state == TaskState.CANCELLED) return;
			// Assigned only after the second cancel check, so a cancel during parsing also keeps
			// the old playlist.
			playlist = loaded;
			state = TaskState.FINISHED;
		}
		catch (JSONException | IllegalArgumentException e) {
			state = TaskState.FAILED;
			throw new IOException("Not a playlist: " + fileName, e);
		}
		catch (IOException e) {
			// Read errors, including those from openFileInput, are rethrown unchanged once state
			// is marked FAILED.
			state = TaskState.FAILED;
			throw e;
		}
	}

	Playlist getPlaylist(Context context) {
		return playlist;
	}

	void save(Context context, String fileName) throws IOException {
		state = TaskState.RUNNING;
		// Without MODE_APPEND the existing file is replaced, not added to.
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(toJson(playlist).toString().getBytes("UTF-8"));
			state = TaskState.FINISHED;
		}
		catch (JSONException e) {
			// Wrapped so that save, like load, throws only IOException.
			state = TaskState.FAILED;
			throw new IOException(e);
		}
	}

	boolean isPending() {
		return state == TaskState.PENDING;
	}

	boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	boolean isFailed() {
		return state == TaskState.FAILED;
	}

	private static JSONObject toJson(Playlist playlist) throws JSONException {
		JSONObject json = new JSONObject();
		// put with a null value leaves the key out, and fromJson's optString(key, null) turns the
		// missing key back into null.
		json.put("id", playlist.id);
		json.put("name", playlist.name);
		json.put("folder", playlist.folder);
		json.put("owner", playlist.owner);
		json.put("description", playlist.description);
		json.put("image", playlist.image);
		json.put("category", playlist.category);
		json.put("tags", playlist.tags);
		// Enums are saved by name() and read back with valueOf, so renaming a constant makes files
		// saved before it fail to load.
		json.put("loadMode", playlist.loadMode.name());
		json.put("playlistMode", playlist.playlistMode.name());
		json.put("repeatMode", playlist.repeatMode.name());
		json.put("playerState", playlist.playerState.name());
		json.put("currentIndex", playlist.currentIndex);
		JSONArray items = new JSONArray();
		for (AudioItem item : playlist.items) {
			JSONObject itemJson = new JSONObject();
			// fromJson reads every item key with getString or getInt, so each item needs all of
			// these fields non-null to load back.
			itemJson.put("title", item.title);
			itemJson.put("url", item.url);
			itemJson.put("id", item.id);
			itemJson.put("type", item.type.name());
			itemJson.put("album", item.album);
			itemJson.put("artist", item.artist);
			itemJson.put("artUrl", item.artUrl);
			itemJson.put("duration", item.duration);
			itemJson.put("description", item.description);
			items.put(itemJson);
		}
		json.put("items", items);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		Playlist playlist = new Playlist();
		playlist.id = json.optString("id", null);
		playlist.name = json.optString("name", null);
		playlist.folder = json.optString("folder", null);
		playlist.owner = json.optString("owner", null);
		playlist.description = json.optString("description", null);
		playlist.image = json.optString("image", null);
		playlist.category = json.optString("category", null);
		playlist.tags = json.optString("tags", null);
		playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
		playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
		playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		playlist.playerState = PlayerState.valueOf(json.getString("playerState"));
		// The cursor comes back as it was saved, -1 included, with no check against the item
		// count.
		playlist.currentIndex = json.getInt("currentIndex");
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject itemJson = items.getJSONObject(i);
			AudioItemBuilder builder = new AudioItemBuilder();
			builder.title = itemJson.getString("title");
			builder.url = itemJson.getString("url");
			builder.id = itemJson.getString("id");
			builder.type = SourceType.valueOf(itemJson.getString("type"));
			builder.album = itemJson.getString("album");
			builder.artist = itemJson.getString("artist");
			builder.artUrl = itemJson.getString("artUrl");
			builder.duration = itemJson.getInt("duration");
			builder.description = itemJson.getString("description");
			playlist.items.add(builder.build());
		}
		return playlist;
	}
}
