package quavonix.croatia.radio.playback;

/**
 * Formats a playback position for the time label.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Milliseconds as m:ss, or h:mm:ss from an hour on; a negative time shows as 0:00.
	 */
	static String format(int millis) {
		// Integer division truncates: 3725000 ms is 3725 s and shows as 1:02:05, and 59999 ms
		// shows as 0:59.
		int seconds = Math.max(millis, 0) / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		if (hours > 0) return String.format("%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format("%d:%02d", minutes, seconds % 60);
	}
}
