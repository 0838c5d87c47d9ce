/*
 * Does the same reconciliation as the Radio28690 task, but for a Radio28689 screen. The worker
 * pass walks the playlist, clears download flags that no longer hold, queues Wi-Fi downloads,
 * stops stale play states and records the current item's state. onPostExecute refreshes the
 * adapter only if a record changed and the task was not cancelled. The radio field has to be set
 * before execute, because both methods read it and the constructor does not set it.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask6 extends AsyncTask<Object, Object, Object> {
    /**
     * Set from outside after construction, then read on both the worker thread and the UI thread.
     */
    Radio28689 radio;

    CacheSyncTask6() {
    }

    @Override
    protected final Object doInBackground( Object... args ) {
        // Returns false without touching any record when either the playlist or the cache service
        // is absent.
        if ( radio.playlist == null || radio.audioCacheService == null ) {
            return new Boolean( false );
        }
        
        boolean changed = false;
        // Both network checks are taken once before the loop, so a change mid-pass does not affect
        // the items already looked at.
        boolean mobile = NetworkUtil.isConnected();
        boolean wifi = NetworkUtil.isWifiConnected();
        
        if ( radio.audioService != null ) {
            // When the service plays another playlist, playing is the empty item and isSameAs
            // marks no entry as current.
            boolean sync = radio.playlist.matches( radio.audioService.getPlaylist() );
            AudioItem playing = sync ? radio.audioService.getCurrentItem() : AudioItem.empty();

            // The loop bound is fixed at the start, cancellation ends the pass early, and null
            // entries are passed over.
            for ( int i = 0, maxCount = radio.playlist.size(); i < maxCount && !isCancelled(); ++i ) {
                AudioItem item = radio.playlist.getItem(i);
                if ( item == null ) {
                    continue;
                }

                String id = item.getUri();
                boolean current = item.isSameAs( playing );

                if ( radio.audioCacheService.hasItem( id ) ) {
                    CacheItem cacheItem = radio.audioCacheService.getItem( id );
                    // Clears the downloaded flag when not on a connection, or when isCached
                    // rejects the id.
                    if ( cacheItem.isDownloading() && ( !mobile || !radio.isCached( id ) ) ) {
                        radio.audioCacheService.putBoolean( id, false );
                        changed = true;
                    }

                    CacheState state = cacheItem.getState();
                    // Queued entries are only started on Wi-Fi; local
                    // sources are never downloaded.
                    if ( wifi && state == CacheState.QUEUED ) {
                        if ( item.isDownloadable() && !item.getSource().isLocal() ) {
                            radio.audioCacheService.download( item.getUri(), false, false );
                        }
                    }
                    else if ( state == CacheState.PLAYING || state == CacheState.STREAMING ) {
                        // No item is playing or it's not the matching item
                        if ( !sync || !current ) {
                            // Example: a record still marked STREAMING for a track the service has
                            // left is reset to STOPPED here.
                            radio.audioCacheService.putItem( id, CacheState.STOPPED );
                            changed = true;
                        }
                    }
                }

                // This runs whether or not the cache already held the id, so the live state of the
                // current item is always written while it plays or is paused.
                if ( sync && current ) {
                    if ( radio.audioService.isPlaying() ) {
                        if ( radio.audioService.isStreaming() ) {
                            radio.audioCacheService.putItem( id, CacheState.STREAMING );
                            changed = true;
                        }
                        else {
                            radio.audioCacheService.putItem( id, CacheState.PLAYING );
                            changed = true;
                        }
                    }
                    else if ( radio.audioService.isPaused() ) {
                        // When the service is neither playing nor paused, nothing is written for
                        // the current item.
                        radio.audioCacheService.putItem( id, CacheState.PAUSED );
                        changed = true;
                    }
                }
            }
        }
        else {
            // With no playback service only stale download flags are cleared; play states are not
            // touched.
            for ( int i = 0, maxCount = radio.playlist.size(); i < maxCount && !isCancelled(); ++i ) {
                AudioItem item = radio.playlist.getItem(i);
                if ( item == null ) {
                    continue;
                }

                String id = item.getUri();
                if ( radio.audioCacheService.hasItem( id ) ) {
                    CacheItem cacheItem = radio.audioCacheService.getItem( id );
                    if ( cacheItem.isDownloading() && ( !mobile || !radio.isCached( id ) ) ) {
                        radio.audioCacheService.putBoolean( id, false );
                        changed = true;
                    }
                }
            }
        }

        return new Boolean( changed );
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute( Object result ) {
        // The Boolean result comes from doInBackground, which returns one on every path.
        boolean changed = ( (Boolean) result ).booleanValue();
        if ( isCancelled() || !changed ) {
            return;
        }

        // The adapter redraws only when a record changed, which avoids needless list refreshes.
        BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
        if ( listAdapter != null ) {
            listAdapter.notifyDataSetChanged();
        }
    }

}
