/*
 * Binds each playlist track to an audio_list_item row, bolding and activating the current track
 * and adding a note from the audio cache map's state for the track's uri. Clicks and long-press
 * menus go to the two listeners with the row's position at that moment, which is the index into
 * the playlist. setPlaylist swaps the whole list and redraws every row.
 */
package com.torveza.newsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track: its title, description, whether it is the current track and
 * what the audio cache holds of it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

	public interface OnTrackSelectListener {
		void onTrackSelected(int index);
	}

	public interface OnTrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int index);
	}

	private final Context context;
	private final OnTrackSelectListener selectListener;
	private final OnTrackMenuListener menuListener;
	Playlist playlist;

	PlaylistAdapter(Context context, OnTrackSelectListener selectListener, OnTrackMenuListener menuListener, Playlist playlist) {
		this.context = context;
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new playlist may share no positions with the old one.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist shows an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TrackViewHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final TrackViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		if (item == null) {
			return;
		}
		// An empty or missing title falls back to the uri, so the row is never blank.
		holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		boolean current = playlist.isCurrentTrack(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
		if (item.description != null && item.description.length() > 0) {
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		} else {
			holder.description.setVisibility(View.GONE);
		}
		int stateText = getCacheStateText(item);
		if (stateText != 0) {
			holder.state.setText(stateText);
			holder.state.setVisibility(View.VISIBLE);
		} else {
			holder.state.setVisibility(View.GONE);
		}
		// The position is read at click time, not captured at binding, so a row moved since then
		// still reports its current index; it can be RecyclerView.NO_POSITION while the row is
		// leaving.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectListener.onTrackSelected(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
			}
		});
	}

	/**
	 * The row's cache note, or 0 for none: the map is the one the cache service keeps for this
	 * screen.
	 */
	private static int getCacheStateText(AudioItem item) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
		// No note when the map isn't loaded, the track can't be cached, or the map has no entry
		// for its uri.
		if (cacheMap == null || !item.isCacheable() || !cacheMap.contains(item.uri)) {
			return 0;
		}
		switch (cacheMap.getState(item.uri)) {
			case QUEUED:
				return R.string.cache_state_queued;
			case DOWNLOADING:
				return R.string.cache_state_downloading;
			case ERROR:
				return R.string.cache_state_error;
			case CANCELLED:
				return R.string.cache_state_cancelled;
			default:
				// Any other state shows as downloaded only when the file is actually available.
				return cacheMap.isAvailable(item.uri) ? R.string.cache_state_downloaded : 0;
		}
	}

	/**
	 * Finds the three text views once per inflated row, so binding only sets their content.
	 */
	static class TrackViewHolder extends RecyclerView.ViewHolder {

		final TextView title;
		final TextView description;
		final TextView state;

		TrackViewHolder(View itemView) {
			super(itemView);
			title = itemView.findViewById(R.id.track_row_title);
			description = itemView.findViewById(R.id.track_row_description);
			state = itemView.findViewById(R.id.track_row_state);
		}
	}
}
