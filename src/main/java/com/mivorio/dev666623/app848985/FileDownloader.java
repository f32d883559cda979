/*
 * Runs file downloads one intent at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (DOWNLOADING, PROGRESS, ERROR, CANCELLED, DOWNLOADED), each carrying
 * the request intent's extras plus the source URI. onHandleIntent reads the job's extras and calls
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and hands a DownloadTask to
 * HttpUtils as its progress listener. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets the volatile cancelled flags on the service and on the current task. The
 * worker sees those flags through the listener and after downloadFile returns.
 */
package com.mivorio.dev666623.app848985;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
	/**
	 * Progress listener for one download; it pairs the job's URI and request intent with the total
	 * size later given through setTotalBytes, and its cancelled flag is written from other
	 * threads, hence volatile.
	 */
	private final class DownloadTask implements HttpUtils.ProgressListener
	{
		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		DownloadTask(String fromUri, Intent intent)
		{
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			// No PROGRESS broadcast is sent once cancelled, and true is then returned so the
			// caller learns of the cancellation.
			if (!cancelled)
			{
				sendProgress(fromUri, progressBytes, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final int getChunkSize()
		{
			// Five percent of the total, but at least 2,097,152 bytes: a 100,000,000-byte file
			// gives 5,000,000, while a 10,000,000-byte file gives 500,000 and so the minimum;
			// before setTotalBytes runs the total is 0, which also gives the minimum.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}
	}

	/**
	 * URI and timestamp of the job in progress, written on the worker thread in onHandleIntent and
	 * read on the main thread by onStartCommand to match cancel requests.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy and checked after downloadFile returns.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced for each job; the cancel paths set its flag directly so a transfer already under
	 * way is told mid-download.
	 */
	volatile DownloadTask task;

	LocalBroadcastManager localBroadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the written file, the existing file when overwrite is false, or null for null
	 * arguments or after an IOException, in which case an ERROR broadcast has already been sent.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		if (fromUri == null || toPath == null)
		{
			return null;
		}

		File toFile = new File(toPath);
		if (toFile.isDirectory()) // a directory was given, so append a file name
		{
			// Only the URI is given, so the name is guessed from it alone.
			final String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null)
			{
				// This is not an IOException, so it skips the ERROR broadcast below and leaves
				// onHandleIntent.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));	// without a file name the download would go to the directory itself
			}
			toFile = new File(toFile, filename);
		}

		// An existing file counts as done, with no lock, request or DOWNLOADING broadcast, yet
		// onHandleIntent still reports it as DOWNLOADED.
		if (!overwrite && toFile.exists())
		{
			return toFile;
		}

		WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try
		{
			if (wifiLock != null)
			{
				// Without reference counting a single release frees the lock, matching the one
				// release in finally.
				wifiLock.setReferenceCounted(false);
				try
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) // continue without the lock
				{
					e.printStackTrace();
				}
			}
			
			final String toFileAbsPath = toFile.getAbsolutePath();
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			if (originalIntent != null)
			{
				intent.putExtras(originalIntent.getExtras());
			}
			intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", toFileAbsPath);
			// The announced path is the resolved absolute one, which differs from the requested
			// path when a directory was given.
			localBroadcastManager.sendBroadcast(intent);

			// The task gets its own copy of the request intent; publishing it in the field lets
			// onStartCommand and onDestroy reach it.
			task = new DownloadTask(fromUri, new Intent(originalIntent));
			DownloadTask listener = task;
			if (fromUri == null)
			{
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			// If no connection is returned nothing is written, yet toFile is still returned.
			if (connection != null)
			{
				if (unacceptableMimeTypes != null && HttpUtils.hasContentType(connection, unacceptableMimeTypes))
				{
					// Raised as a FileNotFoundException so it takes the IOException path and
					// yields an ERROR broadcast.
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtils.download(connection, toFile, listener);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			sendError(fromUri, e.getMessage(), originalIntent);
			// Null keeps onHandleIntent from sending DOWNLOADED.
			toFile = null;
		}
		finally
		{
			// Runs on success or failure, and only releases when held, since acquire may have
			// failed.
			if (wifiLock != null && wifiLock.isHeld())
			{
				wifiLock.release();
			}
		}
		return toFile;
	}

	private void sendCancelled(String fromUri, Intent originalIntent)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The request's extras go in first so receivers can match the error to their request; the
	 * later putExtra calls overwrite any same-named keys.
	 */
	private void sendError(String fromUri, String message, Intent originalIntent)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev666623.app848985.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Called from DownloadTask.onProgress while the task is not cancelled.
	 */
	private void sendProgress(String fromUri, long progress, long total, Intent originalIntent)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null)
		{
			intent.putExtras(originalIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev666623.app848985.extra.PROGRESS_BYTES", progress);
		intent.putExtra("com.mivorio.dev666623.app848985.extra.TOTAL_BYTES", total);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Both flags are set so a download still running on the worker thread sees the
		// cancellation.
		cancelled = true;
		if (task != null)
		{
			task.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel requests are handled in onStartCommand and carry no download job.
		if ("com.mivorio.dev666623.app848985.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			return;
		}
		// Cleared per job so a cancel aimed at an earlier job does not stop this one.
		cancelled = false;
		fromUri = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.mivorio.dev666623.app848985.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev666623.app848985.extra.UNACCEPTABLE_MIME_TYPES");
		// Missing overwrite means true, and a missing timestamp means 0, which onStartCommand
		// treats as matching any cancel.
		boolean overwrite = intent.getBooleanExtra("com.mivorio.dev666623.app848985.extra.OVERWRITE", true);

		// Checked here too so a malformed request yields an ERROR broadcast; downloadFile alone
		// would return null silently.
		if (fromUri == null || toPath == null)
		{
			sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// A cancellation outranks the result: even a finished file is then reported only as
		// CANCELLED.
		if (cancelled)
		{
			sendCancelled(fromUri, intent);
			return;
		}

		// Also reached for an existing file kept because overwrite was false.
		if (toFile != null)
		{
			final Intent bcastIntent = new Intent();
			bcastIntent.setAction("com.mivorio.dev666623.app848985.FileDownloader.broadcast.DOWNLOADED");
			bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			if (intent != null)
			{
				bcastIntent.putExtras(intent.getExtras());
			}
			bcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.FROM_URI", fromUri);
			bcastIntent.putExtra("com.mivorio.dev666623.app848985.extra.TO_PATH", toFile.getAbsolutePath());
			localBroadcastManager.sendBroadcast(bcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (action != null && action.equals("com.mivorio.dev666623.app848985.FileDownloader.action.CANCEL"))
			{
				String from = intent.getStringExtra("com.mivorio.dev666623.app848985.extra.FROM_URI");
				long time = intent.getLongExtra("com.mivorio.dev666623.app848985.extra.TIMESTAMP", 0);
				// a cancel request older than the current download does not stop it
				boolean cancel = (time == 0L || timestamp == 0L
						|| time >= timestamp);

				// A null URI cancels whatever is running; otherwise the URI must be non-empty,
				// equal the current job's and pass the timestamp test, e.g. with current timestamp
				// 1000 a cancel at 900 is ignored, while one at 1000, later, or 0 cancels.
				if (from == null || (from.length() > 0
						&& from.equals(fromUri) && cancel))
				{
					cancelled = true;
					if (task != null)
					{
						task.cancelled = true;
					}
					sendCancelled(fromUri, intent);
				}
			}
		}
		// Every intent, cancels included, is still queued for onHandleIntent, which drops the
		// cancel ones.
		return super.onStartCommand(intent, flags, startId);
	}
}
