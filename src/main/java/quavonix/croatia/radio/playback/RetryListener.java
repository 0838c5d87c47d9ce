/*
 * Handles the result of a metadata request. It adopts a usable new URL into the current item,
 * counts failures and picks the next delay from the Wi-Fi or mobile constants. It schedules
 * another request only while failures stay below that network's retry limit and a current item
 * exists. onMetadataRequestDone is called on every path.
 */
package quavonix.croatia.radio.playback;

final class RetryListener implements RetryCallback {
	final AudioService service;

	RetryListener(AudioService s) {
		this.service = s;
	}

	@Override
	public final void onMetadata(String content, String mu) {
		long delay = 10000;
		final boolean isWifi = NetworkUtils.isWifi(this.service);

		if (isWifi) {
			delay = AudioService.METADATA_INTERVAL_WIFI;
		} else {
			delay = AudioService.METADATA_INTERVAL_MOBILE;
		}

		// never refresh more often than every 10 seconds
		if (delay < 10000) {
			// This 10 s floor lasts only on the success path, because the failure branch replaces
			// delay with a retry value.
			delay = 10000;
		}

		// A value is usable when it is non-null, non-empty and not "unspecified" in any letter
		// case. The item is rebuilt only when the URL differs from the current one.
		if ((content != null) && (!"".equals(content)) && (!"unspecified".equalsIgnoreCase(content))) {
			if ((this.service.currentItem == null) || (!content.equals(this.service.currentItem.getUrl()))) {
				final AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);

				builder.url = content;
				this.service.currentItem = builder.build();
				this.service.updateNotification(this.service.buildNotificationText());
				this.service.notifyItemChanged();
			}
			this.service.onMetadataFound();
		} else {
			if ((mu != null) && (!"".equals(mu)) && (!"unspecified".equalsIgnoreCase(mu)) && ((this.service.currentItem == null) || (!mu.equals(this.service.currentItem.getUrl())))) {
				final AudioItemBuilder builder = new AudioItemBuilder(this.service.currentItem);

				builder.url = mu;
				this.service.currentItem = builder.build();
				this.service.updateNotification(this.service.buildNotificationText());
				this.service.notifyItemChanged();
			}
			// The count is not reset in this class; with a limit of 3, the third failure stops
			// further scheduling.
			this.service.metadataFailures += 1;

			if (isWifi) {
				delay = AudioService.METADATA_RETRY_WIFI;
			} else {
				delay = AudioService.METADATA_RETRY_MOBILE;
			}

			// wait at most one minute before retrying
			if (delay > 60000) {
				delay = 60000;
			}
		}

		// The pending request is cancelled before a new one is scheduled.
		this.service.cancelMetadataRequest();

		int retries = AudioService.MAX_RETRIES_WIFI;

		if (!isWifi) {
			retries = AudioService.MAX_RETRIES_MOBILE;
		}

		if ((this.service.metadataFailures < retries) && (this.service.currentItem != null)) {
			this.service.scheduleMetadataRequest(this.service.currentItem.getTitle(), delay);
		}

		this.service.onMetadataRequestDone();
	}
}
