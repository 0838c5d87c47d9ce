/*
 * Each run switches currentTimeView between VISIBLE (0) and INVISIBLE (4) and inverts
 * playlistLoaded, so running it repeatedly makes the time blink; with no view, nothing changes.
 */
package quavonix.croatia.radio.playback;

final class ProgressTick implements Runnable {
        final Radio28711 radio;

        ProgressTick(Radio28711 radio) {
            this.radio = radio;
        }

        @Override
        public final void run() {
            if (radio.currentTimeView != null) {
                if (radio.playlistLoaded) {
                    radio.currentTimeView.setVisibility(0);
                } else {
                    radio.currentTimeView.setVisibility(4);
                }
                radio.playlistLoaded = !radio.playlistLoaded;
            }
        }
    }
