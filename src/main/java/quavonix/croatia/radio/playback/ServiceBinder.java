package quavonix.croatia.radio.playback;

import android.app.Service;
import android.os.Binder;

/**
 * The binder that AudioService and AudioCacheService return from onBind: the client takes the
 * service itself from it. Binding is local, within the app's process.
 */
public class ServiceBinder<S extends Service> extends Binder {
    private final S service;

    public ServiceBinder(final S service) {
        // Holds the service for as long as the binder lives, and every client gets this same
        // instance.
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
