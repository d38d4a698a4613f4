package net.raldetix.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the audio player's track list: title (the uri when there is none), description, and a
 * mark on the current track. A click plays the row; a long press builds the row's context menu,
 * whose items the activity handles in onContextItemSelected.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onTrackClick(int position);
	}

	public interface ContextMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	static final class ViewHolder extends RecyclerView.ViewHolder {
		TextView title;
		TextView description;
		ImageView current;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
			current = (ImageView) itemView.findViewById(R.id.row_current);
		}
	}

	Context context;
	ItemClickListener clickListener;
	ContextMenuListener menuListener;
	Playlist playlist;
	int rowLayout;

	AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayoutRes;
	}

	/** Returns null when there is no playlist or no item at position. */
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	public void setPlaylist(Playlist p) {
		playlist = p;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final ViewHolder holder = new ViewHolder(itemView);
		itemView.setOnClickListener(v -> {
			int p = holder.getAdapterPosition();
			if (p != RecyclerView.NO_POSITION) {
				clickListener.onTrackClick(p);
			}
		});
		// The listener makes the row long-clickable; the items added go to onContextItemSelected.
		itemView.setOnCreateContextMenuListener((menu, v, info) ->
				menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = getItem(position);
		holder.title.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		if (TextUtils.isEmpty(item.description)) {
			holder.description.setVisibility(View.GONE);
		} else {
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		}
		holder.current.setVisibility(playlist.isCurrentIndex(position) ? View.VISIBLE : View.GONE);
	}
}
