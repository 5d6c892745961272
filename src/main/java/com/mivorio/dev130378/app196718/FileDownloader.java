package com.mivorio.dev130378.app196718;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>An {@link IntentService} subclass for downloading files in background. Broadcasts status via {@link LocalBroadcastManager}.</p>
 * <p>You can start this service with a download request intent, or send a cancel intent setting its
 * action to {@link #ACTION_CANCEL}. Set extras for the request and cancel intents with the parameters
 * (the EXTRA_ constants below). The broadcasts carry the extras of the original intent.
 * <br>During download service will broadcast the following local intents:
 * <ul>
 *	<li>{@link #BROADCAST_DOWNLOADING}, with {@link #EXTRA_FROM_URI} set to the initial source URI and {@link #EXTRA_TO_PATH} set to where the file will be stored locally.</li>
 *	<li>{@link #BROADCAST_DOWNLOADED}, with {@link #EXTRA_FROM_URI} set to the source URI and {@link #EXTRA_TO_PATH} set to the local path where the file is stored.</li>
 *	<li>{@link #BROADCAST_CANCELLED}, with {@link #EXTRA_FROM_URI} set to the current source URI, if canceled.</li>
 *	<li>{@link #BROADCAST_ERROR}, with {@link #EXTRA_FROM_URI} set to the current source URI (or null) and {@link #EXTRA_ERROR_MESSAGE} set to the error message.</li>
 *	<li>{@link #BROADCAST_PROGRESS}, with {@link #EXTRA_FROM_URI} set to the source URI, {@link #EXTRA_PROGRESS_BYTES} and {@link #EXTRA_TOTAL_BYTES}
 *	set to the downloaded and total bytes counts.</li>
 * </ul>
 */
public class FileDownloader extends IntentService
{
	public final static String ACTION_CANCEL = "com.mivorio.dev130378.app196718.FileDownloader.action.CANCEL";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev130378.app196718.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev130378.app196718.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev130378.app196718.FileDownloader.broadcast.ERROR";
	public final static String BROADCAST_PROGRESS = "com.mivorio.dev130378.app196718.FileDownloader.broadcast.PROGRESS";
	public final static String EXTRA_FROM_URI = "com.mivorio.dev130378.app196718.extra.FROM_URI";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev130378.app196718.extra.TO_PATH";
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app196718.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app196718.extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app196718.extra.ERROR_MESSAGE";
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app196718.extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app196718.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev130378.app196718.extra.OVERWRITE";
	/**
	 * The request timestamp. A cancel intent with an older timestamp than the current request does not cancel it.
	 */
	private final static  String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app196718.extra.TIMESTAMP";

	LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	private volatile String fromUri;
	ProgressBroadcaster progressListener;

	/**
	 * Sets the flag which ends the cancellable download.
	 */
	@Override
	public void onDestroy() {
		// onDestroy can run while a download is in progress; the listener flag makes onProgress
		// report cancellation back to FileDownloadTask.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Creates a FileDownloader.
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Generates a file path based on the URI if the path is a directory, checks if local file exists, and downloads the file if not or overwrite is set.
	 *
	 * @param uri URI to download.
	 * @param path File path to save the file to.
	 * @param accept Accept HTTP header.
	 * @param unacceptable Unacceptable mime type list.
	 * @param overwrite Set to overwrite local file if exists.
	 * @param originalIntent Request intent whose extras are added to the broadcasts.
	 * @return Downloaded file, null on error.
	 * @throws IllegalArgumentException when no filename can be guessed and the path is a directory.
	 */
	private File downloadFile(String uri, String path, String accept, Collection<String> unacceptable, boolean overwrite,
							  Intent originalIntent)
	{
		if (uri == null || path == null)
			return null;

		File target = new File(path);
		if (target.isDirectory())
		{
			// The name is guessed from the URI alone, with no Content-Disposition or MIME type.
			String fileName = URLUtil.guessFileName(uri, null, null);
			if (fileName == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			target = new File(target, fileName);
		}

		// An existing file is returned without a DOWNLOADING broadcast, and the caller still
		// reports it as DOWNLOADED.
		if (!overwrite && target.exists())
			return target;

		IOException error = null;
		WifiManager.WifiLock lock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
				createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (lock != null)
			{
				// Not reference counted, so the single release in the finally block frees the lock
				// however many times it was acquired.
				lock.setReferenceCounted(false);
				try
				{
					// If acquiring is unsupported, the failure is only logged and the download
					// goes ahead without the lock.
					lock.acquire();
				}
				catch (UnsupportedOperationException e)
				{
					e.printStackTrace();
				}
			}

			// Sending 'downloading' intent
			sendDownloading(uri, target.getAbsolutePath(), originalIntent);

			// Downloading
			progressListener = new ProgressBroadcaster(uri, new Intent(originalIntent));
			progressListener.cancelled = cancelled;
			FileDownloadTask.download(uri, target, accept, unacceptable, progressListener);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			error = e;

			// Sending 'error' intent
			sendError(uri, error.getMessage(), originalIntent);
		}
		finally
		{
			if (lock != null)
			{
				// Checked because the acquire above may have failed.
				if (lock.isHeld())
					lock.release();
			}
		}

		// The ERROR broadcast has already been sent, so null just keeps the caller from sending
		// DOWNLOADED.
		if (error != null)
		{
			// Nothing else to do
			return null;
		}

		return target;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles download intent
	 *
	 * @param intent Intent with the parameters, described on the class.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		// A cancel ends only the request it matched; the queued ones still run.
		cancelled = false;
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		// 0 when absent. A 0 on either side turns off the timestamp check in onStartCommand.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is missing.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// The error broadcast can carry a null source URI here.
		if ((fromUri == null) || (toPath == null))
		{
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

	    File file = downloadFile(fromUri, toPath, accept, unacceptable, overwrite, intent);
		// Checked before the DOWNLOADED broadcast, so a cancelled request reports CANCELLED even
		// if a file was returned.
		if (cancelled)
		{
			sendCancelled(fromUri, intent);
			return;
		}

		// Sending 'downloaded' intent
		if (file != null)
			sendDownloaded(fromUri, file.getAbsolutePath(), intent);
	}

	/**
	 * Handles the cancel intent.
	 * {@inheritDoc}
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
				final long intentTimestamp = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
				// For example, a cancel stamped 1000 against a running request stamped 1500 is
				// ignored, while a cancel stamped 2000 matches.
				final boolean stopService = (intentTimestamp == 0) || (timestamp == 0) || (intentTimestamp >= timestamp);
				// A null URI cancels whatever is running, regardless of timestamp. An empty URI
				// never matches. Otherwise the URI must equal the current request's and pass the
				// timestamp check.
				if ((fromUri == null) || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && stopService))
				{
					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;
					sendCancelled(this.fromUri, intent);
				}
			}
		}
		// Cancel intents also go to the superclass, which queues them for onHandleIntent, where
		// they are ignored.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sends a local intent with the specified content.
	 * @param action Intent action.
	 * @param fromUri Source URI.
	 * @param toPath Local file path.
	 * @param intent Original intent.
	 */
	private void sendBroadcast(String action, String fromUri, String toPath, Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends a BROADCAST_CANCELLED intent with the specified source URI.
	 *
	 * @param from Source URI.
	 * @param intent Original intent.
	 */
	private void sendCancelled(String from, Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends an BROADCAST_DOWNLOADED intent with the specified source and target.
	 *
	 * @param from Source URI.
	 * @param to Local file path.
	 * @param intent Original intent.
	 */
	private void sendDownloaded(String from, String to, Intent intent)
	{
		sendBroadcast(BROADCAST_DOWNLOADED, from, to, intent);
	}

	/**
	 * Sends an BROADCAST_DOWNLOADING intent with the specified source and target.
	 *
	 * @param from Source URI.
	 * @param to Local file path.
	 * @param intent Original intent.
	 */
	private void sendDownloading(String from, String to, Intent intent)
	{
		sendBroadcast(BROADCAST_DOWNLOADING, from, to, intent);
	}

	/**
	 * Sends an BROADCAST_ERROR intent with the specified source URI and an error message.
	 *
	 * @param from Source URI.
	 * @param msg Error message description.
	 * @param intent Original intent.
	 */
	private void sendError(String from, String msg, Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, msg);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcasts progress status.
	 */
	private final class ProgressBroadcaster implements FileDownloadTask.DownloadCallback
	{
		private String uri;
		private long totalBytes;
		private Intent originalIntent;
		/**
		 * Set by onStartCommand and onDestroy and read in onProgress.
		 */
		boolean cancelled;

		ProgressBroadcaster(String uri, Intent originalIntent) {
			this.uri = uri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getUpdateInterval()
		{
			// For example, 100 MB gives 5 MB steps, while 10 MB gives 0.5 MB and is raised to the
			// 2 MB floor. Before setTotalBytes is called, totalBytes is 0, so the interval is 2
			// MB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024); // Call back every 5% of the file, at least 2 MB apart
		}

		@Override
		public final boolean onProgress(long downloadedBytes)
		{
			// Sending 'progress' intent
			if (!cancelled)
				sendBroadcastProgress(uri, downloadedBytes, totalBytes, originalIntent);
			// The flag goes back to FileDownloadTask, and no progress broadcast is sent once it is
			// set.
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}
	}

	/**
	 * Sends a BROADCAST_PROGRESS intent with current download progress parameters.
	 *
	 * @param from Source URI.
	 * @param progress Bytes downloaded now.
	 * @param total Total size of the file to download.
	 * @param intent Original intent.
	 */
	private void sendBroadcastProgress(String from, long progress, long total, Intent intent)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PROGRESS);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcastIntent.putExtras(intent.getExtras());
		broadcastIntent.putExtra(EXTRA_FROM_URI, from);
		broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
		broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, total);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
