package net.raldetix.quranmp3;

/**
 * Status of a playlist manager's last operation. Each manager stores it by name under the key
 * "STATUS" in its shared preferences and sends it as the STATUS extra of its broadcasts.
 */
public enum PlaylistStatus {
	/** Nothing stored yet. */
	UNKNOWN,
	LOADING,
	/** Read, and within the max age. */
	FRESH,
	/** Older than the max age, or dated in the future. */
	STALE,
	NOT_FOUND,
	/** Bad filename, I/O error or bad content. */
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	/** No current playlist, or the expander failed. */
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
