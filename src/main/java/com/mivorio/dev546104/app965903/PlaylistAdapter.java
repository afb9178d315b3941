package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (views R.id.row_title and R.id.row_description of the
 * row layout), the current track selected. Taps and long-presses go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface RowClickListener {
		void onRowClick(int position);
	}

	public interface RowContextMenuListener {
		void onCreateRowContextMenu(ContextMenu menu, int position);
	}

	/**
	 * Adds to a row's menu the cache and player items, groups 11 to 19, each where the screens'
	 * handlers act on the row: download (and play) for a track that can be cached, cancel while the
	 * cache is bound, pause and stop where the service plays the row, reset where either holds,
	 * and delete for any track.
	 */
	public static void addCacheAndPlayerItems(ContextMenu menu, int position, AudioItem item, Playlist playlist,
											  AudioService audioService, boolean cacheBound) {
		if (item != null && item.isCacheable()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (item != null && cacheBound) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
		}
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		menu.add(15, position, 0, R.string.audio_context_menu_play_now);
		boolean servicePlaysRow = audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
		if (servicePlaysRow) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
		}
		if (audioService != null && (servicePlaysRow || cacheBound)) {
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
		}
		if (item != null) {
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	private final LayoutInflater inflater;
	private final RowClickListener clickListener;
	private final RowContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, RowClickListener clickListener, RowContextMenuListener menuListener,
						   Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, or null when there is no such row. */
	public AudioItem getItem(int position) {
		return null != playlist ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return null != playlist ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.itemView.setSelected(playlist.isCurrentIndex(position));
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			clickListener.onRowClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.onCreateRowContextMenu(menu, getAdapterPosition());
		}
	}
}
