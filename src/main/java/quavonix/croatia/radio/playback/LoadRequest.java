package quavonix.croatia.radio.playback;

/**
 * Initiates a request to load an icon into an ImageView. It's meant to be added to
 * the processing queue of {@link IconLoader}.
 */
final class LoadRequest {
	/**
	 * The target may be null, in which case deliveries skip it.
	 */
	final IconLoader loader;
    public int iconId;
    public DrawableTarget target;

	private LoadRequest(IconLoader mLoader) {
		super();
		this.loader = mLoader;
	}

	LoadRequest(IconLoader mLoader, byte unused) {
		this(mLoader);
	}
}
