/*
 * Mutable holder that collects AudioItem fields and passes itself to the AudioItem constructor in
 * build. Defaults are empty strings, SourceType.URI and zero duration. The copy constructor copies
 * every field, so a caller can change one field, such as artist or url, and rebuild.
 */
package quavonix.croatia.radio.playback;

public final class AudioItemBuilder {
	String title = "";
	String url = "";
	String id = "";
	SourceType type = SourceType.URI;
	String album = "";
	String artist = "";
	String artUrl = "";
	int duration = 0;
	String description = "";

	public AudioItemBuilder() {
	}
	
	public AudioItemBuilder(AudioItem original) {
		this.title = original.title;
		this.url = original.url;
		this.id = original.id;
		this.type = original.type;
		this.album = original.album;
		this.artist = original.artist;
		this.artUrl = original.artUrl;
		this.duration = original.duration;
		this.description = original.description;
	}

	public final AudioItem build() {
		return new AudioItem(this);
	}
}
