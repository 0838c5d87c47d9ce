/*
 * Reconciles the cache service's per-track records with the radio's playlist and player on a
 * background thread, then refreshes the list if any record was written. doInBackground walks every
 * playlist item: it resets entries marked downloading when offline or not cached, starts queued
 * downloads on Wi-Fi, sets stray PLAYING or STREAMING entries to STOPPED and writes the live state
 * of the current track. It returns whether anything was written, and onPostExecute notifies the
 * adapter only for a true result from a task that was not cancelled.
 */
package quavonix.croatia.radio.playback;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class RefreshCacheTask extends AsyncTask {
   /**
    * Must be assigned before execute(); doInBackground dereferences it without a null check.
    */
   Radio28687 radio;

   @Override
   protected final Object doInBackground(Object[] params) {
      boolean changed;
      if(this.radio.playlist != null && this.radio.audioCacheService != null) {
         // Connectivity is sampled once per run, so a change during the loop is only seen by the
         // next run.
         boolean networkAvailable = NetworkUtil.isConnected();
         boolean wifiConnected = NetworkUtil.isWifiConnected();
         if(this.radio.audioService != null) {
            boolean isCurrentPlaylist = this.radio.playlist.matches(this.radio.audioService.getPlaylist());
            // For another playlist the current item is AudioItem.empty(), and isCurrentItem is
            // only ever used together with isCurrentPlaylist, so no item counts as current in that
            // case.
            AudioItem currentItem = isCurrentPlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
            int count = this.radio.playlist.size();
            changed = false;
            // isCancelled() is checked before each item, so cancel() stops the walk between
            // tracks; records already written stay written.
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  boolean isCurrentItem = item.isSameAs(currentItem);
                  if(this.radio.audioCacheService.hasItem(key)) {
                     CacheItem cacheItem = this.radio.audioCacheService.getItem(key);
                     // Example: online but not cached gives false or true, so the flag is reset;
                     // online and cached gives false or false, so it is kept.
                     if(cacheItem.isDownloading() && (!networkAvailable || !this.radio.isTrackCached(key))) {
                        this.radio.audioCacheService.putBoolean(key, false);
                        changed = true;
                     }

                     CacheState state = cacheItem.getState();
                     // Queued items start downloading only on Wi-Fi and only if downloadable and
                     // not from a local source; these calls do not set changed, so on their own
                     // they never trigger a list refresh.
                     if(wifiConnected && state == CacheState.QUEUED) {
                        if(item.isDownloadable() && !item.getSource().isLocal()) {
                           this.radio.audioCacheService.download(item.getUri(), false, false);
                        }
                     } else if((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                        this.radio.audioCacheService.putItem(key, CacheState.STOPPED);
                        changed = true;
                     }
                  }

                  // The current item gets STREAMING or PLAYING while playing and PAUSED while
                  // paused, and is left as found in any other player state; this runs even when
                  // the cache had no entry for the key.
                  if(isCurrentPlaylist && isCurrentItem) {
                     if(this.radio.audioService.isPlaying()) {
                        if(this.radio.audioService.isStreaming()) {
                           this.radio.audioCacheService.putItem(key, CacheState.STREAMING);
                           changed = true;
                        } else {
                           this.radio.audioCacheService.putItem(key, CacheState.PLAYING);
                           changed = true;
                        }
                     } else if(this.radio.audioService.isPaused()) {
                        this.radio.audioCacheService.putItem(key, CacheState.PAUSED);
                        changed = true;
                     }
                  }
               }
            }
         } else {
            // With no playback service only the download reset is applied, using the same rule as
            // above.
            int count = this.radio.playlist.size();
            changed = false;
            for(int i = 0; i < count && !this.isCancelled(); i++) {
               AudioItem item = this.radio.playlist.getItem(i);
               if(item != null) {
                  String key = item.getUri();
                  if(this.radio.audioCacheService.hasItem(key) && this.radio.audioCacheService.getItem(key).isDownloading() && (!networkAvailable || !this.radio.isTrackCached(key))) {
                     this.radio.audioCacheService.putBoolean(key, false);
                     changed = true;
                  }
               }
            }
         }
      } else {
         if(this.radio.playlist != null) {
            AudioCacheService service = this.radio.audioCacheService;
         }
         changed = false;
      }

      return new Boolean(changed);
   }

   @Override
   protected final void onCancelled() {}

   @Override
   protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Skipped after cancellation and when nothing was written, so an unchanged cache causes no
      // redraw.
      if(!this.isCancelled() && changed.booleanValue()) {
         BaseAdapter listAdapter = (BaseAdapter)this.radio.getListAdapter();
         if(listAdapter != null) {
            listAdapter.notifyDataSetChanged();
         }
      }

   }
}
