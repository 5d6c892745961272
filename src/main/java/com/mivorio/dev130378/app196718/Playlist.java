/*
 * Holds an ordered list of AudioItem tracks with a current index, and steps through it in
 * sequential or shuffled order under the repeat mode. position() and indexAt() translate between
 * item indexes and places in play order, and the shuffle order is rebuilt whenever its size no
 * longer matches the items. PlaylistExpander turns parallel resource arrays into a Playlist and
 * fetches remote M3U or PLS entries over HTTP. PlaylistLoader writes a playlist as JSON to an
 * app-private file and reads it back; load must run before read, because read uses the JSON that
 * load kept.
 */
package com.mivorio.dev130378.app196718;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index and its shuffle and repeat modes. The screen and
 * AudioService share one instance once they hold the same list.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	// MANUAL is the user's next; AUTOMATIC follows the end of a track and honours ONE_TRACK.
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	public enum ExpandMode { AUTOMATIC }

	/**
	 * Compared by isSamePlaylist. build takes it from the expander's id or else from its
	 * storageKey, and the part before the first slash becomes the folder.
	 */
	public String id;
	public String name;
	// Asset uris are relative to this folder.
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Each entry is an item index, and its place in this list is its play position; shuffled()
	 * redraws it whenever its size differs from items.
	 */
	public List<Integer> shuffleOrder = new ArrayList<Integer>();
	public String creator, info, annotation, image;
	public String filesSource, descriptionsSource, titlesSource, trackTypesSource;
	public String description, genre, author, artwork;
	public String album, artist;
	public String link;
	public String imageUrl;
	public String mode, state, flags;
	public String title;
	public String status, audioPath, playlistTitle, jingleResId;
	public String type;
	public String shuffle, autoPlay, repeat, continuous, continuousPlay;
	public String properties, settings, options, extras;
	public String standardImageId, remoteImagePrefix, remoteAudioPrefix, cdn;
	public String sourceName, baseDir, sourceType, saveFlag, sourceUrl;
	public String imageUri, copyright, category, startIndex, source;
	public String url, baseUrl, path, tag;
	public String sourceFlags, fileSuffix, fileDirectory, typeFilter;
	public String fileFormat, mediaType;
	public String artworkUrl;
	public String playMode, currentTrack, trackPosition;

	/**
	 * -1 means no current track. setCurrentIndex keeps the value in range or -1, and
	 * getCurrentItem returns null for any index outside items.
	 */
	private int currentIndex = -1;

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	/**
	 * TextUtils.equals lets a null uri match the first item whose uri is null; -1 when nothing
	 * matches.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(uri, items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * -1 never counts as current, even while currentIndex is -1 too.
	 */
	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	// The same list: the same id, whatever object holds it.
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists whose ids are both null also count as the same list, since
		// TextUtils.equals treats two nulls as equal.
		return other != null && TextUtils.equals(id, other.id);
	}

	// The very same object.
	public boolean matches(Object other) {
		return this == other;
	}

	public static void prepare() {
	}

	/**
	 * Moves to the next track in play order. Past the last one, ALL_TRACKS starts again, a manual
	 * step stays on the last track and an automatic one ends the list (index -1).
	 */
	public void advance(AdvanceMode mode) {
		// Under ONE_TRACK an automatic advance keeps the index, so the same track plays again,
		// while a manual one still moves on; an empty list never moves.
		if (items.isEmpty() || (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
			return;
		}
		// Works in play positions: with no current track position(-1) is -1, so the step lands on
		// position 0. Example: SHUFFLE with shuffleOrder [2,0,1] and current index 0 gives
		// position 1, the next position is 2, and indexAt(2) is item 1.
		int position = position(currentIndex) + 1;
		if (position >= items.size()) {
			// Example with 3 items under OFF: from position 2 a manual step keeps index as it is,
			// while an automatic one sets it to -1.
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				if (mode == AdvanceMode.AUTOMATIC) {
					currentIndex = -1;
				}
				return;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
	}

	// Moves to the previous track in play order; before the first, ALL_TRACKS goes to the last.
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// With no current track this is -2, so the step lands on the last track under ALL_TRACKS
		// and on the first otherwise. Without ALL_TRACKS, stepping back from the first track stays
		// on it.
		int position = position(currentIndex) - 1;
		if (position < 0) {
			position = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
	}

	// A new random play order that starts with the current track.
	public void shuffle() {
		shuffleOrder = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
		// Putting the current track first makes it position 0, so advance then walks the remaining
		// tracks in the random order.
		if (currentIndex != -1) {
			shuffleOrder.remove(Integer.valueOf(currentIndex));
			shuffleOrder.add(0, currentIndex);
		}
	}

	private boolean shuffled() {
		if (shuffleMode != ShuffleMode.SHUFFLE) {
			return false;
		}
		if (shuffleOrder.size() != items.size()) {
			shuffle();
		}
		return true;
	}

	private int position(int index) {
		// -1 stays -1 without touching shuffleOrder, so a list with no current track starts from
		// position 0 in either mode.
		return (index != -1 && shuffled()) ? shuffleOrder.indexOf(index) : index;
	}

	private int indexAt(int position) {
		return shuffled() ? shuffleOrder.get(position) : position;
	}

	/**
	 * A list is expandable when one of its entries is a remote playlist, which the playlist
	 * manager fetches.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesRes);
		String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length; i++) {
			// types and files are read in parallel, so files must be at least as long as types.
			// Kind.valueOf throws IllegalArgumentException for a type name that is not a Kind, and
			// a playlist entry with an empty file does not count.
			if (AudioItem.Kind.valueOf(types[i]) == AudioItem.Kind.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four track arrays. A remote playlist entry is fetched and each of
	 * its stream urls becomes a live stream track, so expand runs off the main thread.
	 */
	public static class PlaylistExpander {
		// "<asset folder>/<playlist name>"
		public String storageKey;
		public String ownerClassName;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ExpandMode expandMode;
		public String creator, info, annotation, image;
		public String filesSource, descriptionsSource, titlesSource, trackTypesSource;
		public String description, genre, author, artwork;
		public String album, artist;
		public String link;
		public String imageUrl;
		public String mode, state, flags;
		public String title;
		public String status, audioPath, playlistTitle, jingleResId;
		public String folder, type;
		public String shuffle, autoPlay, repeat, continuous, continuousPlay;
		public String properties, settings, options, extras;
		public String standardImageId, remoteImagePrefix, remoteAudioPrefix, cdn;
		public String sourceName, baseDir, sourceType, saveFlag;
		public String imageUri, copyright, category, startIndex, source;
		public String url, baseUrl, path, directory, tag;
		public String sourceFlags, fileSuffix, fileDirectory, typeFilter;
		public String fileFormat, mediaType;
		public String artworkUrl;
		public String playMode, currentTrack, trackPosition;

		private String id;
		// The display name; a manager may replace it with an attribute of the list it expands.
		public String name;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These flags are volatile so that another thread can poll them, or call cancel(), while
		 * expand runs in the background; pending clears when expand starts, and running holds only
		 * while it loops.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(Context owner) {
		}

		/**
		 * The no-argument-id constructor above leaves id null, so build falls back to storageKey.
		 */
		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * files sets the count, so titles, descriptions and types must be at least as long. A
		 * cancel stops the loop before the next entry and keeps the tracks already added. An
		 * IOException from a remote fetch sets failed and ends the loop. Items accumulate across
		 * calls.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.Kind kind = AudioItem.Kind.valueOf(types[i]);
					if (kind == AudioItem.Kind.PLAYLIST) {
						// Each url of the fetched list becomes its own LIVE_STREAM track with this
						// entry's title and description; a list with no urls adds nothing.
						for (String stream : fetchStreams(files[i])) {
							items.add(newItem(stream, titles[i], descriptions[i], AudioItem.Kind.LIVE_STREAM));
						}
					} else {
						items.add(newItem(files[i], titles[i], descriptions[i], kind));
					}
				}
			} catch (IOException e) {
				failed = true;
			}
			running = false;
			return this;
		}

		// null when a remote playlist could not be fetched.
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist();
			// Example: no id and storageKey "music/rock" give id "music/rock" and folder "music".
			playlist.id = (id != null) ? id : storageKey;
			playlist.name = name;
			if (playlist.id != null && playlist.id.indexOf('/') != -1) {
				playlist.folder = playlist.id.substring(0, playlist.id.indexOf('/'));
			}
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.filesSource = filesSource;
			playlist.descriptionsSource = descriptionsSource;
			playlist.titlesSource = titlesSource;
			playlist.trackTypesSource = trackTypesSource;
			playlist.description = description;
			playlist.genre = genre;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.album = album;
			playlist.artist = artist;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.mode = mode;
			playlist.state = state;
			playlist.flags = flags;
			playlist.title = title;
			playlist.status = status;
			playlist.audioPath = audioPath;
			playlist.playlistTitle = playlistTitle;
			playlist.jingleResId = jingleResId;
			playlist.type = type;
			// A folder carried over from an earlier list wins over the one in the id.
			if (folder != null) {
				playlist.folder = folder;
			}
			playlist.shuffle = shuffle;
			playlist.autoPlay = autoPlay;
			playlist.repeat = repeat;
			playlist.continuous = continuous;
			playlist.continuousPlay = continuousPlay;
			playlist.properties = properties;
			playlist.settings = settings;
			playlist.options = options;
			playlist.extras = extras;
			playlist.standardImageId = standardImageId;
			playlist.remoteImagePrefix = remoteImagePrefix;
			playlist.remoteAudioPrefix = remoteAudioPrefix;
			playlist.cdn = cdn;
			playlist.sourceName = sourceName;
			playlist.baseDir = baseDir;
			playlist.sourceType = sourceType;
			playlist.saveFlag = saveFlag;
			playlist.imageUri = imageUri;
			playlist.copyright = copyright;
			playlist.category = category;
			playlist.startIndex = startIndex;
			playlist.source = source;
			playlist.url = url;
			playlist.baseUrl = baseUrl;
			playlist.path = path;
			playlist.tag = tag;
			playlist.sourceFlags = sourceFlags;
			playlist.fileSuffix = fileSuffix;
			playlist.fileDirectory = fileDirectory;
			playlist.typeFilter = typeFilter;
			playlist.fileFormat = fileFormat;
			playlist.mediaType = mediaType;
			playlist.artworkUrl = artworkUrl;
			playlist.playMode = playMode;
			playlist.currentTrack = currentTrack;
			playlist.trackPosition = trackPosition;
			// The playlist gets its own list of the same item objects, so a later expand does not
			// change it.
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		private static AudioItem newItem(String uri, String title, String description, AudioItem.Kind kind) {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = kind;
			return item;
		}

		// The stream urls of an M3U or PLS playlist.
		private static List<String> fetchStreams(String url) throws IOException {
			List<String> streams = new ArrayList<String>();
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				for (String line; (line = reader.readLine()) != null; ) {
					line = line.trim();
					if (line.matches("(?i)file\\d+=.*")) {
						line = line.substring(line.indexOf('=') + 1);
					}
					if (line.startsWith("http://") || line.startsWith("https://")) {
						streams.add(line);
					}
				}
			} finally {
				connection.disconnect();
			}
			return streams;
		}
	}

	/**
	 * Saves a playlist to a file of the app with its save time, and loads it back.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile LoaderState state = LoaderState.PENDING;
		// Save time in ms
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		// A missing file throws FileNotFoundException.
		public void load(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			InputStream in;
			try {
				in = context.openFileInput(fileName);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder text = new StringBuilder();
				// JSON allows line breaks only as whitespace between tokens, so joining the lines
				// without them keeps the meaning of the text.
				for (String line; (line = reader.readLine()) != null; ) {
					text.append(line);
				}
				json = new JSONObject(text.toString());
				// A file without a timestamp throws JSONException, which surfaces as IOException
				// with the state FAILED.
				timestamp = json.getLong("timestamp");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} finally {
				in.close();
			}
			// Any other state set meanwhile on the public field, such as CANCELLED, is kept rather
			// than overwritten with DONE.
			if (state == LoaderState.RUNNING) {
				state = LoaderState.DONE;
			}
		}

		/**
		 * Needs the playlist passed to the constructor. Shuffle and repeat modes are not stored,
		 * so a playlist that is read back starts SEQUENTIAL and OFF.
		 */
		public void save(Context context, String fileName) throws IOException {
			state = LoaderState.RUNNING;
			try {
				JSONObject out = new JSONObject();
				out.put("timestamp", System.currentTimeMillis());
				out.put("id", playlist.id);
				out.put("name", playlist.name);
				out.put("folder", playlist.folder);
				out.put("currentIndex", playlist.currentIndex);
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					// A null field is left out of the JSON, and read's optString with a null
					// fallback turns the missing key back into null.
					items.put(new JSONObject().put("title", item.title).put("description", item.description)
							.put("album", item.album).put("artist", item.artist).put("year", item.year)
							.put("uri", item.uri).put("type", item.type.name()));
				}
				out.put("items", items);
				// MODE_PRIVATE replaces any earlier file of this name.
				OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try {
					stream.write(out.toString().getBytes("UTF-8"));
				} finally {
					stream.close();
				}
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
			state = LoaderState.DONE;
		}

		// The playlist that load read.
		public Playlist read(Context context) throws IOException {
			// Uses the JSON kept by load, so it must follow a successful load.
			try {
				Playlist result = new Playlist();
				result.id = json.optString("id", null);
				result.name = json.optString("name", null);
				result.folder = json.optString("folder", null);
				JSONArray items = json.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject entry = items.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.title = entry.optString("title", null);
					item.description = entry.optString("description", null);
					item.album = entry.optString("album", null);
					item.artist = entry.optString("artist", null);
					item.year = entry.optString("year", null);
					item.uri = entry.optString("uri", null);
					// A missing type, or a type name that is not a Kind, fails the whole read.
					item.type = AudioItem.Kind.valueOf(entry.getString("type"));
					result.items.add(item);
				}
				// An index beyond the tracks read back becomes -1 through setCurrentIndex.
				result.setCurrentIndex(json.getInt("currentIndex"));
				return result;
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
