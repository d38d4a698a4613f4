package net.raldetix.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist: where it comes from (source and uri) and the text shown for it.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named by the lower-case words of the track-type resource arrays.
	 */
	enum Source {
		/** A path inside the assets, relative to the playlist folder. */
		ASSET("asset"),
		/** An absolute path on device storage. */
		FILE("file"),
		/** An http(s) audio file; it can be downloaded and cached. */
		URL("url"),
		/** An http(s) live stream; never downloaded. */
		STREAM("stream"),
		/** An http(s) RSS feed; never a track, it is expanded into its episodes. */
		PODCAST("podcast");

		final String word;

		Source(String word) {
			this.word = word;
		}

		boolean isStream() {
			return this == STREAM;
		}

		/**
		 * The source named by a track-type word. An empty or unknown word gives URL when the uri
		 * is an http(s) address, else ASSET.
		 */
		static Source of(String word, String uri) {
			for (Source source : values()) {
				if (source.word.equals(word)) {
					return source;
				}
			}
			if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
				return URL;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(Source.URL, "", null, null);

	Source source;
	String uri;
	String title;
	String description;
	String artist;
	String album;
	String pubDate;
	/** Length in seconds; 0 when unknown. */
	int duration;

	AudioItem(Source source, String uri, String title, String description) {
		this.source = source;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * The shared item that stands for "no item"; its empty uri matches nothing.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	static boolean isSameTrack(AudioItem a, AudioItem b) {
		return a != null && a.matches(b);
	}

	/**
	 * @return true if the other item has the same, non-empty uri
	 */
	boolean matches(AudioItem other) {
		return other != null && uri != null && !"".equals(uri) && uri.equals(other.uri);
	}

	boolean isRemote() {
		return source == Source.URL || source == Source.STREAM;
	}

	boolean isLocalFile() {
		return source == Source.FILE;
	}

	boolean isAsset() {
		return source == Source.ASSET;
	}

	boolean isPlayable() {
		return uri != null && !"".equals(uri) && source != Source.PODCAST;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("source", source.word);
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		json.put("artist", artist);
		json.put("album", album);
		json.put("pubDate", pubDate);
		json.put("duration", duration);
		return json;
	}

	static AudioItem fromJson(JSONObject json) {
		String uri = json.optString("uri", null);
		AudioItem item = new AudioItem(Source.of(json.optString("source", null), uri), uri,
				json.optString("title", null), json.optString("description", null));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.pubDate = json.optString("pubDate", null);
		item.duration = json.optInt("duration", 0);
		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(source.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(pubDate);
		out.writeInt(duration);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			Source source = Source.valueOf(in.readString());
			AudioItem item = new AudioItem(source, in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.pubDate = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
