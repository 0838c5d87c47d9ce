package quavonix.croatia.radio.playback;

/**
 * Only static members. checkAnalyticsNotice has no effect when called.
 */
final class NoticeHelper {
    /**
     * The app collects no analytics, so there is no notice to prepare.
     */
    static void checkAnalyticsNotice() {
    }
}
