/*
 * Mutable holder of one track's text fields, all starting as empty strings rather than null, plus
 * an initially empty tag list, tied to its owning TrackMetadataReader.
 */
package quavonix.croatia.radio.playback;

import java.util.ArrayList;
import java.util.List;

final class TrackMetadata {

    final TrackMetadataReader owner;
    String title = "";
    String artist = "";
    String album = "";
    String genre = "";
    List tags = new ArrayList();

    private TrackMetadata(TrackMetadataReader owner) {
        this.owner = owner;
    }

    TrackMetadata(TrackMetadataReader owner, byte unused) {
        this(owner);
    }
}
