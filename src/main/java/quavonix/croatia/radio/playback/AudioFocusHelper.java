package quavonix.croatia.radio.playback;

import android.content.Context;
import android.media.AudioManager;

/**
 * Abstracts the Android Audio Focus system.
 *
 * Requesting and abandoning focus report through their return value whether the request was granted.
 */
public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusListener listener;

    public AudioFocusHelper(Context context, AudioFocusListener listener) {
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * A return of 1 means AUDIOFOCUS_REQUEST_GRANTED.
     */
    public boolean abandonFocus() {
        return 1 == audioManager.abandonAudioFocus(this);
    }

    /**
     * Requests focus on the music stream. The argument is the AudioManager focus gain type.
     */
    public boolean requestFocus(int focus) {
        return 1 == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focus);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // do the following operations if a listener is registered
        if (listener != null) {

            // notify listener of change in audio focus
            switch (focusChange) {
                // Only this loss allows ducking. Transient and permanent losses both report false.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLost(false);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onFocusLost(false);
                    break;
                // Only a full gain notifies the listener. Transient gains fall through to the
                // default case and are ignored.
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;

                default:
                    break;
            }
        }
    }
}
