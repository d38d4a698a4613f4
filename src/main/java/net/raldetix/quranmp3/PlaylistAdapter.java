package net.raldetix.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import net.raldetix.quranmp3.CacheItem.CacheState;

/**
 * Rows of the podcast episode list: title, relative publication date, cache status, saved play
 * position and a mark on the current episode. Status and position come from the bound cache and
 * are hidden while there is none. A click opens the row; a long press builds its context menu,
 * whose items the activity handles in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface AdapterItemClickListener extends PlaylistListeners.ItemClickListener {
	}

	public interface AdapterContextMenuListener extends PlaylistListeners.ItemContextMenuListener {
	}

	static final class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView date;
		TextView status;
		ProgressBar progress;
		ImageView current;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			date = (TextView) itemView.findViewById(R.id.row_date);
			status = (TextView) itemView.findViewById(R.id.row_status);
			progress = (ProgressBar) itemView.findViewById(R.id.row_progress);
			current = (ImageView) itemView.findViewById(R.id.row_current);
		}
	}

	Context context;
	PlaylistListeners.ItemClickListener clickListener;
	PlaylistListeners.ItemContextMenuListener menuListener;
	Playlist playlist;
	AudioCacheApi cache;

	PlaylistAdapter(Context context, AdapterItemClickListener clickListener,
			AdapterContextMenuListener menuListener, Playlist playlist, AudioCacheApi cache) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
	}

	/** Returns null when there is no playlist or no item at position. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	/** null unbinds the cache; the rows then hide status and position. */
	public void setCache(AudioCacheApi c) {
		cache = c;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(R.layout.podcast_list_row, parent, false);
		final ViewHolder holder = new ViewHolder(itemView);
		itemView.setOnClickListener(v -> {
			int p = holder.getAdapterPosition();
			if (p != RecyclerView.NO_POSITION) {
				clickListener.onItemClick(p);
			}
		});
		// The listener makes the row long-clickable; the items added go to onContextItemSelected.
		itemView.setOnCreateContextMenuListener((menu, v, info) ->
				menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);

		// Relative date with minute resolution, as on the episode screen; text that cannot be
		// parsed is shown as given.
		if (TextUtils.isEmpty(item.pubDate)) {
			holder.date.setVisibility(View.GONE);
		} else {
			Date d = DateParser.parse(item.pubDate);
			if (d != null) {
				holder.date.setText(DateUtils.getRelativeTimeSpanString(
						d.getTime(), new Date().getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH));
			} else {
				holder.date.setText(item.pubDate);
			}
			holder.date.setVisibility(View.VISIBLE);
		}

		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);

		// NONE, STOPPED and READY show no status; PLAYING, STREAMING and PAUSED mark the playing row.
		CacheState state = cache != null ? cache.getItemStatus(item.uri) : null;
		if (state == null || state == CacheState.NONE || state == CacheState.STOPPED
				|| state == CacheState.READY) {
			holder.status.setVisibility(View.GONE);
		} else {
			holder.status.setText(state.getLabel(context));
			holder.status.setVisibility(View.VISIBLE);
		}

		// Saved play position (ms) against the duration (s).
		int savedPosition = cache != null ? cache.getProgress(item.uri) : -1;
		if (item.duration > 0 && savedPosition > 0) {
			holder.progress.setMax(item.duration * 1000);
			holder.progress.setProgress(savedPosition);
			holder.progress.setVisibility(View.VISIBLE);
		} else {
			holder.progress.setVisibility(View.GONE);
		}
	}
}
