package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification sound or alarm sound (RINGTONE_TYPE 1, 2 or
 * 4, as RingtoneManager's types). The track (AUDIO_ITEM) is copied from its downloaded file when
 * the shared cache map has one, otherwise from the assets at AUDIO_FOLDER/uri, into the public
 * Ringtones, Notifications or Alarms folder through the MediaStore, and its MediaStore uri is set
 * as the default. RINGTONE_SET or ERROR (with ERROR_MESSAGE) is broadcast
 * locally with the request's extras.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev130378.app196718.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		try {
			if (item == null || item.uri == null || item.uri.length() <= 0)
				throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
			String directory;
			switch (type) {
				case RingtoneManager.TYPE_RINGTONE:
					directory = Environment.DIRECTORY_RINGTONES;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					directory = Environment.DIRECTORY_NOTIFICATIONS;
					break;
				case RingtoneManager.TYPE_ALARM:
					directory = Environment.DIRECTORY_ALARMS;
					break;
				default:
					throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
			}
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			Uri uri;
			// Opened first, so a track that cannot be had changes nothing.
			InputStream in = openTrack(item, folder);
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Scoped storage: the MediaStore makes the file in the folder and hands out a
					// stream to fill it. A copy made earlier under the same name is replaced.
					String relativePath = directory + "/";
					Cursor earlier = getContentResolver().query(table, new String[] {MediaStore.MediaColumns._ID},
							MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[] {relativePath, name}, null);
					if (earlier != null) {
						try {
							while (earlier.moveToNext())
								getContentResolver().delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
						} finally {
							earlier.close();
						}
					}
					values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
					values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
					uri = getContentResolver().insert(table, values);
					if (uri == null)
						throw new IOException(relativePath + name);
					copy(in, getContentResolver().openOutputStream(uri));
				} else {
					// The file is written to the folder, then entered into the MediaStore by its
					// path.
					File dir = Environment.getExternalStoragePublicDirectory(directory);
					dir.mkdirs();
					File file = new File(dir, name);
					copy(in, new FileOutputStream(file));
					getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
					values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
					values.put(MediaStore.MediaColumns.SIZE, file.length());
					uri = getContentResolver().insert(table, values);
					if (uri == null)
						throw new IOException(file.getAbsolutePath());
				}
			} finally {
				in.close();
			}
			// Needs the write-settings permission, which the screens ask for first.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			Intent error = new Intent("com.mivorio.dev130378.app196718.SetRingtoneService.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtras(intent);
			error.putExtra("com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE", e.getMessage());
			LocalBroadcastManager.getInstance(this).sendBroadcast(error);
			return;
		}
		Intent done = new Intent("com.mivorio.dev130378.app196718.SetRingtoneService.RINGTONE_SET");
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(done);
	}

	/**
	 * The downloaded file from the map of the shared cache file "audio_cache.dat", which every
	 * screen makes the cache service's current file; else the asset.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
		if (map != null && map.isDownloaded(item.uri)) {
			File cached = new File(map.getPath(item.uri));
			if (cached.exists())
				return new FileInputStream(cached);
		}
		if (item.isAsset()) {
			String path = item.uri;
			if (folder != null && folder.length() > 0)
				path = folder + "/" + path;
			return getAssets().open(path);
		}
		// A remote file that was never downloaded.
		throw new FileNotFoundException(item.uri);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
		} finally {
			out.close();
		}
	}

	private static String getMimeType(String name) {
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		return mimeType != null ? mimeType : "audio/*";
	}
}
