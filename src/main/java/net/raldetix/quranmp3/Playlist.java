package net.raldetix.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with a current index, repeat and shuffle modes and the player state. The
 * items are fixed once the list is built by a PlaylistExpander or read by a PlaylistFileHandler;
 * only the current index, the modes, the state and the shuffle order change afterwards.
 */
public class Playlist {

	enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why advance is called: MANUAL for the next button, COMPLETED when a track has ended.
	 */
	enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * Set by the screens on the expander; it has no effect and is not copied into the playlist.
	 */
	enum ExpandMode {
		AUTOMATIC, MANUAL
	}

	/** Identity of the logical list. */
	String id;
	String title;
	String author;
	String description;
	String imageUrl;
	String link;
	String category;
	// Passed through from the expander only; not saved.
	String album;
	String cachePath;
	boolean expansionPending;
	int linesPerBatch;
	/** Asset sub-folder that asset uris are relative to; null or "" is the assets root. */
	String folder;
	/** Class name of the one-track screen; may be null. */
	String ownerClassName;
	/** The id up to its first '/', or the whole id; "/" when there is no id. Never null or empty. */
	String ownerTag = "/";
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlayerState state = AudioService.PlayerState.Stopped;

	private List<AudioItem> items = Collections.emptyList();
	private int currentIndex = -1;
	private int[] shuffleOrder;
	// When the tracks were built; kept through save and load as the file's header time.
	private long builtAt;

	private static Random random;

	Playlist() {
	}

	/**
	 * Creates the shared random generator if there is none yet.
	 */
	static synchronized void initialize() {
		if (random == null) {
			random = new Random();
		}
	}

	/**
	 * @return true if the resource arrays contain a podcast entry, which has to be expanded
	 */
	static boolean isExpandable(Context context, int typesRes, int filesRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < files.length; i++) {
			if (!TextUtils.isEmpty(files[i])
					&& AudioItem.Source.of(entry(types, i), files[i]) == AudioItem.Source.PODCAST) {
				return true;
			}
		}
		return false;
	}

	private static String entry(String[] array, int i) {
		return (array != null && i < array.length) ? array[i] : null;
	}

	private void setId(String id) {
		this.id = id;
		String tag = id;
		if (id != null) {
			final int slash = id.indexOf('/');
			if (slash >= 0) {
				tag = id.substring(0, slash);
			}
		}
		this.ownerTag = TextUtils.isEmpty(tag) ? "/" : tag;
	}

	int size() {
		return items.size();
	}

	/**
	 * @return the item at index i, or null if i is not a valid index
	 */
	AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * @return the current index, or -1 if there is none
	 */
	int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Sets the current index; an invalid index is ignored.
	 */
	void setCurrentIndex(int i) {
		if (isValidIndex(i)) {
			currentIndex = i;
		}
	}

	boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	boolean isCurrentIndex(int i) {
		return i != -1 && i == currentIndex;
	}

	String uriAt(int i) {
		final AudioItem item = getItem(i);
		return item != null ? item.uri : null;
	}

	/**
	 * @return the index of the first item that matches the given one, or -1
	 */
	int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @return the index of the first item with the given uri, or -1
	 */
	int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * @return true if the other playlist is the same logical list (same id)
	 */
	boolean isSameAs(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * @return true if the other playlist is this one, or an identical copy: same id, same uris in
	 *         the same order and the same current index
	 */
	boolean isEqualTo(Playlist other) {
		if (other == this) {
			return true;
		}
		if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()
				|| other.currentIndex != currentIndex) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Makes a new random play order, with the current item (if any) first. The display order is
	 * not changed.
	 */
	void shuffle() {
		initialize();
		final int n = items.size();
		final int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			final int j = random.nextInt(i + 1);
			final int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		if (isValidIndex(currentIndex)) {
			for (int i = 0; i < n; i++) {
				if (order[i] == currentIndex) {
					order[i] = order[0];
					order[0] = currentIndex;
					break;
				}
			}
		}
		shuffleOrder = order;
	}

	/**
	 * @return the item index at the given position of the play order
	 */
	private int indexAt(int position) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null) {
				shuffle();
			}
			return shuffleOrder[position];
		}
		return position;
	}

	/**
	 * @return the position of the given item index in the play order, or -1
	 */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null) {
				shuffle();
			}
			for (int i = 0; i < shuffleOrder.length; i++) {
				if (shuffleOrder[i] == index) {
					return i;
				}
			}
			return -1;
		}
		return index;
	}

	/**
	 * Moves to the next item in play order. A completed track stays current with repeat
	 * ONE_TRACK. Past the end the list wraps to the first item with repeat ALL_TRACKS or a manual
	 * advance; otherwise the last item stays current.
	 * 
	 * @return true if there is an item to play, false for an empty list or the end of the list
	 */
	boolean advance(AdvanceReason reason) {
		final int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return false;
		}
		if (currentIndex == -1) {
			currentIndex = indexAt(0);
			return true;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= n) {
			if (repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) {
				position = 0;
			} else {
				return false;
			}
		}
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous item in play order, wrapping to the last one.
	 */
	void moveToPrevious() {
		final int n = items.size();
		if (n == 0) {
			currentIndex = -1;
			return;
		}
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			position = n - 1;
		}
		currentIndex = indexAt(position);
	}

	/**
	 * The playlist line of the saved file; null strings are left out.
	 */
	JSONObject toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("title", title);
		json.put("author", author);
		json.put("description", description);
		json.put("imageUrl", imageUrl);
		json.put("link", link);
		json.put("category", category);
		json.put("folder", folder);
		json.put("ownerClassName", ownerClassName);
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("currentIndex", currentIndex);
		final JSONArray array = new JSONArray();
		for (AudioItem item : items) {
			array.put(item.toJson());
		}
		json.put("items", array);
		return json;
	}

	/**
	 * Reads the playlist line of a saved file. Unknown mode names give the defaults; an invalid
	 * current index gives the first item.
	 */
	static Playlist fromJson(JSONObject json, long builtAt) throws JSONException {
		final Playlist playlist = new Playlist();
		playlist.setId(json.optString("id", null));
		playlist.title = json.optString("title", null);
		playlist.author = json.optString("author", null);
		playlist.description = json.optString("description", null);
		playlist.imageUrl = json.optString("imageUrl", null);
		playlist.link = json.optString("link", null);
		playlist.category = json.optString("category", null);
		playlist.folder = json.optString("folder", null);
		playlist.ownerClassName = json.optString("ownerClassName", null);
		try {
			playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ""));
		} catch (IllegalArgumentException e) {
			playlist.shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		try {
			playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", ""));
		} catch (IllegalArgumentException e) {
			playlist.repeatMode = RepeatMode.OFF;
		}
		final JSONArray array = json.getJSONArray("items");
		final List<AudioItem> list = new ArrayList<AudioItem>();
		for (int i = 0; i < array.length(); i++) {
			list.add(AudioItem.fromJson(array.getJSONObject(i)));
		}
		playlist.items = Collections.unmodifiableList(list);
		final int index = json.optInt("currentIndex", -1);
		playlist.currentIndex = playlist.isValidIndex(index) ? index : (list.isEmpty() ? -1 : 0);
		playlist.builtAt = builtAt;
		return playlist;
	}

	/**
	 * Saves a playlist to, or reads it from, an app-private file of two lines: a header with the
	 * time the tracks were built, then the playlist as JSON. Reading is done in two steps, so the
	 * caller can check the age in the header before the playlist itself is read.
	 */
	public static class PlaylistFileHandler {

		/**
		 * RUNNING: a step is in progress. STARTED: the header is read, the playlist is not yet.
		 */
		public enum LoaderState {
			READY, RUNNING, STARTED, FINISHED, FAILED, CANCELLED
		}

		volatile LoaderState state = LoaderState.READY;
		/** Header time of the file (ms), set by readHeader. */
		long timestamp;
		private Playlist playlist;
		private String filename;

		/**
		 * A handler for loading.
		 */
		PlaylistFileHandler() {
		}

		/**
		 * A handler for saving the given playlist.
		 */
		PlaylistFileHandler(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the header line of the file and sets the timestamp.
		 * 
		 * @throws java.io.FileNotFoundException
		 *             if there is no such file
		 * @throws IOException
		 *             if the file cannot be read or its header is bad
		 */
		void readHeader(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				final BufferedReader reader = openReader(context, filename);
				try {
					final String line = reader.readLine();
					if (line == null) {
						throw new IOException("Empty playlist file " + filename);
					}
					timestamp = new JSONObject(line).getLong("savedAt");
				} finally {
					reader.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist header in " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			this.filename = filename;
			moveTo(LoaderState.STARTED);
		}

		/**
		 * Reads the playlist from the file whose header was read.
		 * 
		 * @return the playlist, or null if cancelled
		 * @throws IOException
		 *             if the file cannot be read or its content is bad
		 */
		Playlist createPlaylist(Context context) throws IOException {
			if (state == LoaderState.CANCELLED) {
				return null;
			}
			state = LoaderState.RUNNING;
			final Playlist loaded;
			try {
				final BufferedReader reader = openReader(context, filename);
				try {
					reader.readLine();
					final String line = reader.readLine();
					if (line == null) {
						throw new IOException("No playlist in " + filename);
					}
					loaded = Playlist.fromJson(new JSONObject(line), timestamp);
				} finally {
					reader.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Bad playlist in " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			moveTo(LoaderState.FINISHED);
			return loaded;
		}

		/**
		 * Writes the playlist to the given app-private file. A cancel does not stop a save.
		 */
		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try {
				final JSONObject header = new JSONObject();
				header.put("format", 1);
				header.put("savedAt", playlist.builtAt != 0 ? playlist.builtAt : System.currentTimeMillis());
				final String body = playlist.toJson().toString();
				final Writer writer = new BufferedWriter(new OutputStreamWriter(
						context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"));
				try {
					writer.write(header.toString());
					writer.write('\n');
					writer.write(body);
					writer.write('\n');
				} finally {
					writer.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Cannot write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.FINISHED;
		}

		private static BufferedReader openReader(Context context, String filename) throws IOException {
			return new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
		}

		// A cancel from another thread is not overwritten.
		private void moveTo(LoaderState next) {
			if (state != LoaderState.CANCELLED) {
				state = next;
			}
		}

		boolean isStarted() {
			return state == LoaderState.STARTED;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean isFailed() {
			return state == LoaderState.FAILED;
		}
	}

	/**
	 * Builds a playlist from the entries of the resource arrays. A "podcast" entry is expanded:
	 * its feed is fetched and its episodes become tracks, so addTracks must run off the main
	 * thread when there is one.
	 */
	public static class PlaylistExpander {

		private static final int CONNECT_TIMEOUT_MILLIS = 15000;
		private static final int READ_TIMEOUT_MILLIS = 30000;
		private static final int MAX_REDIRECTS = 5;

		String playlistId;
		String title;
		String author;
		String description;
		String imageUrl;
		String link;
		String category;
		// Passed through to the playlist unchanged.
		String album;
		String cachePath;
		boolean expansionPending;
		int linesPerBatch;
		String folder;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String episodeClassName;

		private volatile PlaylistFileHandler.LoaderState state = PlaylistFileHandler.LoaderState.READY;
		// The feed connection being read, so that cancel can end a blocked read.
		private volatile HttpURLConnection connection;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		/**
		 * The playlist id defaults to the class name of the given context.
		 */
		PlaylistExpander(Context context) {
			this.playlistId = context.getClass().getName();
		}

		PlaylistExpander(String id, String title) {
			this.playlistId = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four string arrays with the given resource ids.
		 */
		PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one track per entry; a podcast entry adds the episodes of its feed. Entries with an
		 * empty file are skipped. A feed that cannot be fetched or read fails the expander.
		 */
		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			moveTo(PlaylistFileHandler.LoaderState.RUNNING);
			for (int i = 0; i < files.length; i++) {
				if (state == PlaylistFileHandler.LoaderState.CANCELLED) {
					break;
				}
				final String file = files[i];
				if (TextUtils.isEmpty(file)) {
					continue;
				}
				final AudioItem.Source source = AudioItem.Source.of(entry(types, i), file);
				if (source == AudioItem.Source.PODCAST) {
					try {
						addFeed(file);
					} catch (IOException e) {
						e.printStackTrace();
						moveTo(PlaylistFileHandler.LoaderState.FAILED);
						break;
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						moveTo(PlaylistFileHandler.LoaderState.FAILED);
						break;
					} catch (RuntimeException e) {
						// A connection that cancel closes from another thread may fail this way.
						if (state != PlaylistFileHandler.LoaderState.CANCELLED) {
							throw e;
						}
						break;
					}
				} else {
					items.add(new AudioItem(source, file, entry(titles, i), entry(descriptions, i)));
				}
			}
			if (state == PlaylistFileHandler.LoaderState.RUNNING) {
				state = PlaylistFileHandler.LoaderState.STARTED;
			}
			return this;
		}

		/**
		 * @return the playlist, or null if the expander failed or was cancelled
		 */
		Playlist build() {
			if (state == PlaylistFileHandler.LoaderState.FAILED
					|| state == PlaylistFileHandler.LoaderState.CANCELLED) {
				return null;
			}
			final Playlist playlist = new Playlist();
			playlist.setId(playlistId);
			playlist.title = title;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.category = category;
			playlist.album = album;
			playlist.cachePath = cachePath;
			playlist.expansionPending = expansionPending;
			playlist.linesPerBatch = linesPerBatch;
			playlist.folder = folder;
			playlist.ownerClassName = episodeClassName;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
			playlist.currentIndex = items.isEmpty() ? -1 : 0;
			playlist.builtAt = System.currentTimeMillis();
			moveTo(PlaylistFileHandler.LoaderState.FINISHED);
			return playlist;
		}

		/**
		 * Cancels the expansion; a feed read in progress is ended by closing its connection.
		 */
		void cancel() {
			state = PlaylistFileHandler.LoaderState.CANCELLED;
			final HttpURLConnection open = connection;
			if (open != null) {
				open.disconnect();
			}
		}

		boolean isCancelled() {
			return state == PlaylistFileHandler.LoaderState.CANCELLED;
		}

		boolean isStarted() {
			return state == PlaylistFileHandler.LoaderState.STARTED;
		}

		boolean isRunning() {
			return state == PlaylistFileHandler.LoaderState.RUNNING;
		}

		// A cancel from another thread is not overwritten.
		private void moveTo(PlaylistFileHandler.LoaderState next) {
			if (state != PlaylistFileHandler.LoaderState.CANCELLED) {
				state = next;
			}
		}

		/**
		 * Fetches the RSS feed at the given URL and adds its episodes. Redirects are followed,
		 * also between http and https; any answer but 200 is an error.
		 */
		private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
			URL url = new URL(feedUrl);
			HttpURLConnection conn = null;
			try {
				for (int redirects = 0;; redirects++) {
					conn = (HttpURLConnection) url.openConnection();
					connection = conn;
					if (state == PlaylistFileHandler.LoaderState.CANCELLED) {
						return;
					}
					conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
					conn.setReadTimeout(READ_TIMEOUT_MILLIS);
					conn.setInstanceFollowRedirects(false);
					final int code = conn.getResponseCode();
					final String location = conn.getHeaderField("Location");
					if (redirects < MAX_REDIRECTS && location != null
							&& (code == HttpURLConnection.HTTP_MOVED_PERM
									|| code == HttpURLConnection.HTTP_MOVED_TEMP
									|| code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308)) {
						conn.disconnect();
						url = new URL(url, location);
						continue;
					}
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " for " + url);
					}
					break;
				}
				final InputStream in = conn.getInputStream();
				try {
					parseFeed(in, url);
				} finally {
					in.close();
				}
			} finally {
				connection = null;
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		/**
		 * Reads the channel and its items. The channel header fills the expander's header fields
		 * that are still empty; each item with an enclosure becomes a track.
		 */
		private void parseFeed(InputStream in, URL feedUrl) throws IOException, XmlPullParserException {
			final XmlPullParser parser = Xml.newPullParser();
			// Without namespace processing the names keep their prefix, e.g. "itunes:duration".
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);

			String channelTitle = null;
			String channelAuthor = null;
			String managingEditor = null;
			String channelDescription = null;
			String channelLink = null;
			String channelCategory = null;
			String itunesCategory = null;
			String channelImage = null;
			String itunesImage = null;
			final List<AudioItem> episodes = new ArrayList<AudioItem>();

			String itemTitle = null;
			String itemDescription = null;
			String itemSummary = null;
			String itemPubDate = null;
			String itemDuration = null;
			String itemAuthor = null;
			String enclosureUrl = null;

			// Names of the open elements; text elements are read whole and never pushed.
			final List<String> open = new ArrayList<String>();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					final String parent = open.isEmpty() ? null : open.get(open.size() - 1);
					boolean container = true;
					if ("channel".equals(parent)) {
						if ("item".equals(name)) {
							if (state == PlaylistFileHandler.LoaderState.CANCELLED) {
								return;
							}
							itemTitle = null;
							itemDescription = null;
							itemSummary = null;
							itemPubDate = null;
							itemDuration = null;
							itemAuthor = null;
							enclosureUrl = null;
						} else if ("title".equals(name)) {
							channelTitle = readText(parser);
							container = false;
						} else if ("itunes:author".equals(name)) {
							channelAuthor = readText(parser);
							container = false;
						} else if ("managingEditor".equals(name)) {
							managingEditor = readText(parser);
							container = false;
						} else if ("description".equals(name)) {
							channelDescription = readText(parser);
							container = false;
						} else if ("link".equals(name)) {
							channelLink = readText(parser);
							container = false;
						} else if ("category".equals(name)) {
							final String text = readText(parser);
							if (TextUtils.isEmpty(channelCategory)) {
								channelCategory = text;
							}
							container = false;
						} else if ("itunes:category".equals(name)) {
							if (TextUtils.isEmpty(itunesCategory)) {
								itunesCategory = parser.getAttributeValue(null, "text");
							}
						} else if ("itunes:image".equals(name)) {
							itunesImage = parser.getAttributeValue(null, "href");
						}
					} else if ("image".equals(parent) && open.size() >= 2
							&& "channel".equals(open.get(open.size() - 2))) {
						if ("url".equals(name)) {
							channelImage = readText(parser);
							container = false;
						}
					} else if ("item".equals(parent)) {
						if ("title".equals(name)) {
							itemTitle = readText(parser);
							container = false;
						} else if ("description".equals(name)) {
							itemDescription = readText(parser);
							container = false;
						} else if ("itunes:summary".equals(name)) {
							itemSummary = readText(parser);
							container = false;
						} else if ("pubDate".equals(name)) {
							itemPubDate = readText(parser);
							container = false;
						} else if ("itunes:duration".equals(name)) {
							itemDuration = readText(parser);
							container = false;
						} else if ("itunes:author".equals(name)) {
							itemAuthor = readText(parser);
							container = false;
						} else if ("enclosure".equals(name)) {
							enclosureUrl = parser.getAttributeValue(null, "url");
						}
					}
					if (container) {
						open.add(name);
					}
				} else if (event == XmlPullParser.END_TAG) {
					final String name = open.remove(open.size() - 1);
					final String parent = open.isEmpty() ? null : open.get(open.size() - 1);
					if ("item".equals(name) && "channel".equals(parent) && !TextUtils.isEmpty(enclosureUrl)) {
						String text = TextUtils.isEmpty(itemDescription) ? itemSummary : itemDescription;
						if (text != null) {
							text = Html.fromHtml(text).toString().trim();
							if (text.length() == 0) {
								text = null;
							}
						}
						final AudioItem episode = new AudioItem(AudioItem.Source.URL,
								new URL(feedUrl, enclosureUrl).toString(), itemTitle, text);
						episode.pubDate = itemPubDate;
						episode.duration = parseDuration(itemDuration);
						episode.artist = itemAuthor;
						episodes.add(episode);
					}
				}
				event = parser.next();
			}

			if (TextUtils.isEmpty(channelAuthor)) {
				channelAuthor = managingEditor;
			}
			if (TextUtils.isEmpty(channelCategory)) {
				channelCategory = itunesCategory;
			}
			if (TextUtils.isEmpty(channelImage)) {
				channelImage = itunesImage;
			}
			for (AudioItem episode : episodes) {
				if (TextUtils.isEmpty(episode.artist)) {
					episode.artist = channelAuthor;
				}
				episode.album = channelTitle;
			}
			if (TextUtils.isEmpty(title)) {
				title = channelTitle;
			}
			if (TextUtils.isEmpty(author)) {
				author = channelAuthor;
			}
			if (TextUtils.isEmpty(description)) {
				description = channelDescription;
			}
			if (TextUtils.isEmpty(link)) {
				link = channelLink;
			}
			if (TextUtils.isEmpty(category)) {
				category = channelCategory;
			}
			if (TextUtils.isEmpty(imageUrl)) {
				imageUrl = channelImage;
			}
			items.addAll(episodes);
		}

		/**
		 * Reads the text of the current element up to its end tag, skipping any tags inside it.
		 */
		private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
			final StringBuilder text = new StringBuilder();
			int depth = 1;
			while (depth > 0) {
				final int event = parser.next();
				if (event == XmlPullParser.START_TAG) {
					depth++;
				} else if (event == XmlPullParser.END_TAG) {
					depth--;
				} else if (event == XmlPullParser.TEXT) {
					text.append(parser.getText());
				} else if (event == XmlPullParser.END_DOCUMENT) {
					throw new XmlPullParserException("Unexpected end of feed");
				}
			}
			return text.toString().trim();
		}

		/**
		 * @return the seconds of an itunes:duration ("h:mm:ss", "mm:ss" or seconds), or 0 if it is
		 *         absent or bad
		 */
		private static int parseDuration(String text) {
			if (text == null) {
				return 0;
			}
			try {
				int seconds = 0;
				for (String part : text.split(":")) {
					seconds = seconds * 60 + Integer.parseInt(part.trim());
				}
				return seconds;
			} catch (NumberFormatException e) {
				return 0;
			}
		}
	}
}
