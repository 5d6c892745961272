package com.mivorio.dev130378.app196718;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist entry. Its type is the token of the screen's track_types array: a live stream, a
 * remote audio file, an audio file among the assets, or a remote playlist that the playlist
 * manager expands into its tracks.
 */
public class AudioItem implements Parcelable {

	public enum Kind {
		LIVE_STREAM, REMOTE_FILE, ASSET, PLAYLIST;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	public String title, description, album, artist, year;
	public String uri;
	public Kind type = Kind.REMOTE_FILE;
	public String shoutcast, radioUrl;

	public AudioItem() {
	}

	// A placeholder that matches no real item.
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == Kind.ASSET;
	}

	// Only remote files can be downloaded to the cache.
	public boolean isCacheable() {
		return type == Kind.REMOTE_FILE;
	}

	// Items played from the web share their uri.
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean matches(AudioItem other) {
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeStringArray(new String[] {title, description, album, artist, year, uri, type.name(), shoutcast, radioUrl});
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String[] fields = in.createStringArray();
			AudioItem item = new AudioItem();
			item.title = fields[0];
			item.description = fields[1];
			item.album = fields[2];
			item.artist = fields[3];
			item.year = fields[4];
			item.uri = fields[5];
			item.type = Kind.valueOf(fields[6]);
			item.shoutcast = fields[7];
			item.radioUrl = fields[8];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
