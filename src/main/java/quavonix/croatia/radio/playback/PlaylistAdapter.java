/*
 * Builds one row per playlist item and reuses recycled rows through a TrackViewHolder stored as
 * the row's tag, so findViewById runs only when a row is first inflated. setPlaylist swaps the
 * list and calls notifyDataSetChanged so the bound views redraw.
 */
package quavonix.croatia.radio.playback;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a screen's list: a station's title over its artist or description, in the screen's
 * row layout (android.R.id.text1 and text2). The current track's title is bold.
 */
public final class PlaylistAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; it may be null, which getCount and getItem treat
	 * as an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so the same item gets a different id once its position
		// changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TrackViewHolder holder;
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
			holder = new TrackViewHolder();
			holder.titleView = (TextView)row.findViewById(android.R.id.text1);
			holder.artistView = (TextView)row.findViewById(android.R.id.text2);
			row.setTag(holder);
		}
		else {
			holder = (TrackViewHolder)row.getTag();
		}
		// Needs a non-null playlist; with none, getCount returns 0 and no row is requested.
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item.getTitle());
		// The style is set on every bind because a recycled row may still carry the bold of the
		// row it last showed.
		holder.titleView.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		// An empty artist falls back to the description; for example, a station with artist ""
		// shows its description instead.
		holder.artistView.setText(item.getArtist().length() > 0 ? item.getArtist() : item.getDescription());
		return row;
	}
}
