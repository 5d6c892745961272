package com.mivorio.dev130378.app196718;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache map of one cache file: per uri its state, the name of its file in the cache folder,
 * whether that file is downloaded and kept, and a resume position in seconds. The players' sync
 * tasks call it from a background thread while the service uses it on the main thread, so every
 * member is synchronized. It is written and read as JSON by AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater.
 */
public class AudioCacheMap {

	/**
	 * Told when the map removes a downloaded file itself.
	 */
	public interface CacheDeleteCallback {
		void onDeleted(String fromUri, String path, boolean success);
	}

	/**
	 * Stands for "no map yet".
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheDeleteCallback deleteCallback;
	public CacheEventCallback statusCallback;

	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private final Map<String, Integer> positions = new HashMap<String, Integer>();

	public AudioCacheMap(CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The cache folder: the app's folder on the external storage.
	 */
	public String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev130378.app196718/cache/audio").getPath();
	}

	/**
	 * A file name for the uri: the name the uri ends with, prefixed with the uri's hash so that
	 * two uris ending alike get two files. For example "http://host/a/song.mp3" gives
	 * "1f3c2a9b_song.mp3".
	 */
	public String makeFileName(String uri) {
		return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
	}

	public synchronized boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	/**
	 * A copy of the entry, so readers on other threads see one consistent state; an empty entry
	 * for an unknown uri.
	 */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		CacheItem copy = CacheItem.empty();
		if (item != null) {
			copy.state = item.state;
			copy.fileName = item.fileName;
			copy.cached = item.cached;
		}
		return copy;
	}

	public synchronized CacheItem.CacheState getState(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized boolean isDownloaded(String uri) {
		CacheItem item = items.get(uri);
		return item != null && item.cached;
	}

	/**
	 * The full path of a file in the cache folder. The key is a uri of the map, whose stored file
	 * name is used, or else a stored file name itself (the players pass CacheItem.fileName). Empty
	 * when the uri has no file name.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		String name = item != null ? item.fileName : key;
		if (name == null || name.length() <= 0)
			return "";
		return new File(getCacheDir(), name).getPath();
	}

	public synchronized void setFileName(String uri, String name) {
		itemFor(uri).fileName = name;
	}

	public synchronized void setPosition(String uri, int seconds) {
		positions.put(uri, seconds);
	}

	/**
	 * Reports the new state to statusCallback when it differs from the old one.
	 */
	public void setState(String uri, CacheItem.CacheState state) {
		CacheEventCallback callback;
		synchronized (this) {
			CacheItem item = itemFor(uri);
			if (item.state == state)
				return;
			item.state = state;
			callback = statusCallback;
		}
		// Called outside the lock: the callback broadcasts and may call back into the map.
		if (callback != null)
			callback.onStatusChanged(uri, state);
	}

	/**
	 * Marks the uri's file as downloaded and kept, or not. Releasing an entry whose file is still
	 * there deletes that file and reports it to deleteCallback.
	 */
	public void setDownloaded(String uri, boolean downloaded) {
		String path = null;
		CacheDeleteCallback callback;
		synchronized (this) {
			CacheItem item = itemFor(uri);
			item.cached = downloaded;
			if (!downloaded && item.fileName != null && item.fileName.length() > 0)
				path = getPath(uri);
			callback = deleteCallback;
		}
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				boolean success = file.delete();
				if (callback != null)
					callback.onDeleted(uri, path, success);
			}
		}
	}

	/**
	 * Copies every entry and position of the other map into this one; where both know a uri, the
	 * other map's entry wins.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems = new HashMap<String, CacheItem>();
		Map<String, Integer> otherPositions;
		synchronized (other) {
			for (String uri : other.items.keySet())
				otherItems.put(uri, other.getItem(uri));
			otherPositions = new HashMap<String, Integer>(other.positions);
		}
		synchronized (this) {
			items.putAll(otherItems);
			positions.putAll(otherPositions);
		}
	}

	/**
	 * Writes the map as {"items": {uri: {"state", "fileName", "cached"}}, "positions": {uri: n}}.
	 */
	public void write(OutputStream out) throws IOException {
		try {
			JSONObject itemsJson = new JSONObject();
			JSONObject positionsJson = new JSONObject();
			synchronized (this) {
				for (Map.Entry<String, CacheItem> e : items.entrySet()) {
					JSONObject itemJson = new JSONObject();
					itemJson.put("state", e.getValue().state.name());
					itemJson.put("fileName", e.getValue().fileName);
					itemJson.put("cached", e.getValue().cached);
					itemsJson.put(e.getKey(), itemJson);
				}
				for (Map.Entry<String, Integer> e : positions.entrySet())
					positionsJson.put(e.getKey(), e.getValue().intValue());
			}
			JSONObject json = new JSONObject();
			json.put("items", itemsJson);
			json.put("positions", positionsJson);
			out.write(json.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Reads entries written by write into this map. Throws on a file that is not such a map.
	 */
	public void read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1)
			bytes.write(buffer, 0, n);
		try {
			JSONObject json = new JSONObject(bytes.toString("UTF-8"));
			JSONObject itemsJson = json.getJSONObject("items");
			JSONObject positionsJson = json.getJSONObject("positions");
			synchronized (this) {
				Iterator<String> keys = itemsJson.keys();
				while (keys.hasNext()) {
					String uri = keys.next();
					JSONObject itemJson = itemsJson.getJSONObject(uri);
					CacheItem item = itemFor(uri);
					item.state = CacheItem.CacheState.valueOf(itemJson.getString("state"));
					item.fileName = itemJson.getString("fileName");
					item.cached = itemJson.getBoolean("cached");
				}
				keys = positionsJson.keys();
				while (keys.hasNext()) {
					String uri = keys.next();
					positions.put(uri, positionsJson.getInt(uri));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}
}
