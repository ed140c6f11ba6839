package com.taltenix.songs.ikhits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>This intent service provides asynchronous downloading of files. It can also be used to download any type of resource while using
 * a Wifi lock so that it does not turn off the Wifi while downloading. Messages are broadcasted to
 * notify others of progress and completion.</p>
 */
public class FileDownloader extends IntentService
{
	/**
	 * Initializes the Intent service.
	 */
	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager localBroadcastManager;
	final class ProgressListener implements Downloader.DownloadListener
	{
		volatile boolean cancelled;
		private String fromUri;
		private long totalBytes;
		private Intent intent;

		ProgressListener(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final void setTotalBytes(long value)
		{
			totalBytes = value;
		}

		@Override
		public final int getChunkSize()
		{
			// The chunk is 5% of the total but at least 2 MiB; for a 100 MB file that is 5 MB, and
			// with an unknown or zero total it stays at 2 MiB.
			return Math.max((int) (0.05D * totalBytes), 2 * 1024 * 1024);
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				broadcastProgress(fromUri, progressBytes, totalBytes, intent);
			}
			// Returning true asks the downloader to stop, and no progress is broadcast once
			// cancelled is set.
			return cancelled;
		}
	}

	/*
	Broadcasts cancellation of a download.
	 */
	private void broadcastCancelled(String fromUri, Intent intent)
	{
		Intent message = new Intent();
		message.setAction("com.example.songs.ikhits.FileDownloader.broadcast.CANCELLED");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				message.putExtras(extras);
			}
		}
		// Set after the copied extras so the URI of this service wins over any same-named extra
		// from the request.
		message.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(message);
	}

	/*
	Broadcasts download progress. Called periodically during a long download.
	 */
	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent)
	{
		Intent message = new Intent();
		message.setAction("com.example.songs.ikhits.FileDownloader.broadcast.PROGRESS");
		message.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				message.putExtras(extras);
			}
		}
		message.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
		message.putExtra("com.example.songs.ikhits.extra.PROGRESS_BYTES", progressBytes);
		message.putExtra("com.example.songs.ikhits.extra.TOTAL_BYTES", totalBytes);
		localBroadcastManager.sendBroadcast(message);
	}

	/**
	 * Processes an intent to download a file.
	 * @param fromUri A URI to download.
	 * @param toFile A file path to save the download to.
	 * @param acceptHeader Specifies the accept header for the content type.
	 * @param unacceptableMimeTypes A list of unacceptable content types.
	 * @param overwrite Indicates whether to overwrite the file if it already exists. If set to false, an existing file is returned as-is
	 *                  without downloading.
	 * @param intent An intent to be used for any broadcasts. Extras from this Intent will be copied to the broadcast Intent.
	 */
	private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		File file = null;
		if (fromUri != null && toFile != null)
		{
			file = new File(toFile);

			// determine the filename of the target file
			if (file.isDirectory())
			{
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename == null)
				{
					// This exception is not caught here and ends the handling of the intent
					// without an error broadcast.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				file = new File(file, filename);
			}

			// check if the file already exists
			if (!overwrite && file.exists())
			{
				// No broadcast is sent for this early return; the caller still reports DOWNLOADED
				// for the existing file.
				return file;
			}

			// get a Wifi lock to keep Wifi from turning off, even if the app is in the background, during downloading
			WifiManager.WifiLock wifiLock = null;
			try
			{
				WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
				if (wifiLock != null)
				{
					// Not reference counted, so one release undoes any number of acquires.
					wifiLock.setReferenceCounted(false);
					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						e.printStackTrace();
					}
				}

				// download the file
				String toPath = file.getAbsolutePath();
				// broadcast that the download is starting
				Intent message = new Intent();
				message.setAction("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADING");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						message.putExtras(extras);
					}
				}
				message.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
				message.putExtra("com.example.songs.ikhits.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(message);
				// The listener is stored in a field so a cancel request or onDestroy can flag it
				// while the download runs.
				listener = new ProgressListener(fromUri, new Intent(intent));
				Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), intent);
				// A null result tells onHandleIntent not to broadcast DOWNLOADED, since ERROR was
				// already sent.
				file = null;
			}
			finally
			{
				if (wifiLock != null)
				{
					// The lock may never have been acquired if acquire threw, so release only when
					// held.
					if (wifiLock.isHeld())
					{
						wifiLock.release();
					}
				}
			}
		}
		return file;
	}

	volatile ProgressListener listener;

	/*
	Broadcasts an error while downloading or copying a file.
	 */
	private void broadcastError(String fromUri, String message, Intent intent)
	{
		Intent messageIntent = new Intent();
		messageIntent.setAction("com.example.songs.ikhits.FileDownloader.broadcast.ERROR");
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				messageIntent.putExtras(extras);
			}
		}
		messageIntent.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
		messageIntent.putExtra("com.example.songs.ikhits.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(messageIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before any intent is handled, because every broadcast goes through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (listener != null)
		{
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	/*
	Handles the intent to download a file.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel request is acted on in onStartCommand and is queued only to keep the start ids
		// in order; it is not a download.
		if ("com.example.songs.ikhits.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		fromUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.example.songs.ikhits.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.example.songs.ikhits.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.example.songs.ikhits.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.songs.ikhits.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		boolean overwrite = intent.getBooleanExtra("com.example.songs.ikhits.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null)
		{
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked before the result so a cancelled download reports CANCELLED rather than
			// DOWNLOADED, even if a file came back.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
				return;
			}
			if (file != null)
			{
				String path = file.getAbsolutePath();
				Intent message = new Intent();
				message.setAction("com.example.songs.ikhits.FileDownloader.broadcast.DOWNLOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					Bundle extras = intent.getExtras();
					if (extras != null)
					{
						message.putExtras(extras);
					}
				}
				message.putExtra("com.example.songs.ikhits.extra.FROM_URI", fromUri);
				message.putExtra("com.example.songs.ikhits.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(message);
			}
		}
		else
		{
			// Sent when the source URI or target path is missing; fromUri may be null here.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	/**
	 * We override this to handle a cancel request if the download is in progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.example.songs.ikhits.FileDownloader.action.CANCEL"))
			{
				String cancelUri = intent.getStringExtra("com.example.songs.ikhits.extra.FROM_URI");
				long cancelTimestamp = intent.getLongExtra("com.example.songs.ikhits.extra.TIMESTAMP", 0);
				// A zero on either side matches any download; otherwise a cancel sent before the
				// current download started is ignored.
				boolean goodTimestamp = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
				// A cancel with no URI cancels whatever is running; an empty URI never matches.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && goodTimestamp))
				{
					cancelled = true;
					if (listener != null)
					{
						listener.cancelled = true;
					}
					broadcastCancelled(fromUri, intent);
					// Stopping the service runs onDestroy, which marks the listener cancelled
					// again; queued intents are dropped.
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
