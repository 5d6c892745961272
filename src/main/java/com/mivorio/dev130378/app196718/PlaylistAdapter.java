package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's titles in rows of the layout it is handed, the current track marked. A tap
 * and a long press on a row go to the listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	// null when there is no item at position.
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
				int position = holder.getAdapterPosition();
				menuListener.onCreateItemContextMenu(menu, position);
				// The screens' cache and playback groups: 11 download and play, 12 download, 13 cancel
				// the download, 19 delete it; 16 pause, 17 stop and 18 play the current track from
				// the start, 14 play another.
				AudioItem item = getItem(position);
				if (item == null) {
					return;
				}
				if (item.isCacheable() && !item.type.isLiveStream()) {
					int cacheText = getCacheText(item);
					if (cacheText == R.string.audio_row_downloaded) {
						menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
					} else if (cacheText == R.string.audio_row_downloading) {
						menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
					} else {
						menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
						menu.add(12, position, 0, R.string.audio_context_menu_download);
					}
				}
				if (playlist.isCurrentIndex(position)) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
				} else {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		TextView row = (TextView) holder.itemView;
		boolean current = playlist.isCurrentIndex(position);
		AudioItem item = getItem(position);
		int cacheText = getCacheText(item);
		row.setText((cacheText != 0) ? context.getString(cacheText, item.title) : item.title);
		row.setActivated(current);
		row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
	}

	/**
	 * The row text for the item's state in the shared cache map ("audio_cache.dat", which every
	 * screen makes the cache service's current file): downloaded, downloading, or 0 for neither.
	 */
	private static int getCacheText(AudioItem item) {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map == null || item.uri == null) {
			return 0;
		}
		if (map.isDownloaded(item.uri)) {
			return R.string.audio_row_downloaded;
		}
		CacheItem.CacheState state = map.getState(item.uri);
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) ? R.string.audio_row_downloading : 0;
	}
}
