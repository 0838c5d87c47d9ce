/*
 * Mutable holder for CacheItem fields that build passes to CacheItem's constructor; type starts
 * null, index 0, loaded false and path empty.
 */
package quavonix.croatia.radio.playback;

public final class CacheItemBuilder {
	int index;
	CacheState type;
	boolean loaded;
	String path = "";

	public CacheItemBuilder() {
	}

	public CacheItemBuilder(CacheItem original) {
		this.index = original.index;
		this.type = original.type;
		this.loaded = original.loaded;
		this.path = original.path;
	}

	public final CacheItem build() {
		return new CacheItem(this);
	}
}
