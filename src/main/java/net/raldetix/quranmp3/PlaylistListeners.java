package net.raldetix.quranmp3;

import android.view.ContextMenu;

/**
 * Namespace for the row callbacks of PlaylistAdapter.
 */
interface PlaylistListeners {

	interface ItemClickListener {
		void onItemClick(int position);
	}

	interface ItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}
}
