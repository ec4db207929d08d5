package com.valrenix.musica;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Started service that fetches FROM_URI over HTTP into TO_PATH, each download on its own worker
 * thread, and reports it through local broadcasts: DOWNLOADING, PROGRESS, then one of
 * DOWNLOADED, CANCELLED or ERROR. The action CANCEL with a FROM_URI stops that download; it is
 * caught in onStartCommand on the main thread. The service stops itself when no download is left.
 */
public class FileDownloader extends Service
{
	private LocalBroadcastManager broadcastManager;
	private Handler mainHandler;

	/**
	 * Running downloads by FROM_URI. Only the main thread touches this map, so a download is
	 * removed from it, and the service stopped, by a message the worker posts when it ends.
	 */
	private final Map<String, Download> downloads = new HashMap<>();
	/**
	 * Read by stopIfIdle, which runs only on the main thread, like onStartCommand.
	 */
	private int lastStartId;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Kept before any check, so every start, even one that begins nothing, counts for
		// stopIfIdle.
		lastStartId = startId;
		final String fromUri = intent.getStringExtra("com.valrenix.musica.extra.FROM_URI");
		if (fromUri != null && fromUri.length() > 0) {
			Download download = downloads.get(fromUri);
			if ("com.valrenix.musica.FileDownloader.action.CANCEL".equals(intent.getAction())) {
				// The worker sees the flag at its next chunk and ends in CANCELLED. A CANCEL for a
				// URI that is not being fetched does nothing.
				if (download != null) {
					download.cancelled = true;
				}
			} else if (download == null) {
				// A URI already being fetched is not fetched a second time.
				download = new Download(intent);
				downloads.put(fromUri, download);
				new Thread(download).start();
			}
		}
		// A start that began no download, such as a CANCEL, stops an idle service at once.
		stopIfIdle();
		return Service.START_NOT_STICKY;
	}

	/**
	 * stopSelf with the latest start id, so a start that arrived after the last download ended
	 * keeps the service alive.
	 */
	private void stopIfIdle()
	{
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * One download. OVERWRITE is not read: its only caller, AudioCacheService, sends false after
	 * it has already decided that the file must be fetched (also when its own caller asked to
	 * overwrite), so an existing TO_PATH is always replaced. The reply is written to TO_PATH
	 * plus ".part" and renamed to TO_PATH only when complete, so an error or a cancel leaves no
	 * partial file and an older file in place.
	 */
	private final class Download implements Runnable
	{
		final Intent request;
		final String fromUri;
		final String toPath;
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
			this.fromUri = request.getStringExtra("com.valrenix.musica.extra.FROM_URI");
			this.toPath = request.getStringExtra("com.valrenix.musica.extra.TO_PATH");
		}

		/**
		 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so the receiver can
		 * tell which cache the download belongs to.
		 */
		Intent createBroadcast(String action)
		{
			Intent intent = new Intent(action);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.valrenix.musica.extra.FROM_URI", fromUri);
			intent.putExtra("com.valrenix.musica.extra.TO_PATH", toPath);
			intent.putExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.valrenix.musica.extra.AUDIO_CACHE_FILENAME"));
			return intent;
		}

		@Override
		public void run()
		{
			// Sent from the worker thread; LocalBroadcastManager delivers it on the main thread.
			broadcastManager.sendBroadcast(createBroadcast("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADING"));

			// A cancel ends the loop with no exception and leaves this result as it is.
			String result = "com.valrenix.musica.FileDownloader.broadcast.CANCELLED";
			String errorMessage = null;
			File partFile = new File(toPath + ".part");
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				// 15 seconds to connect and 30 between reads; a timeout is an IOException and ends
				// in ERROR.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				String acceptHeader = request.getStringExtra("com.valrenix.musica.extra.ACCEPT_HEADER");
				if (acceptHeader != null) {
					connection.setRequestProperty("Accept", acceptHeader);
				}

				int responseCode = connection.getResponseCode();
				// Any status outside 200 to 299, such as 404, ends in ERROR with this message.
				if (responseCode < 200 || responseCode >= 300) {
					throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
				}
				// Parameters are dropped, so "text/html; charset=utf-8" matches "text/html".
				String contentType = connection.getContentType();
				ArrayList<String> unacceptableTypes = request.getStringArrayListExtra("com.valrenix.musica.extra.UNACCEPTABLE_MIME_TYPES");
				if (contentType != null && unacceptableTypes != null) {
					// Lower-cased, so the list must hold lower-case types.
					String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
					if (unacceptableTypes.contains(mimeType)) {
						throw new IOException("Unacceptable content type " + contentType);
					}
				}

				// An unknown length (-1) is sent as 0, which gives a progress bar with no maximum.
				long totalBytes = Math.max(connection.getContentLength(), 0);
				long progressBytes = 0;
				long lastProgressTime = 0;
				// Makes the folder of TO_PATH when it does not exist yet.
				partFile.getParentFile().mkdirs();
				InputStream input = connection.getInputStream();
				OutputStream output = new FileOutputStream(partFile);
				try {
					byte[] buffer = new byte[8192];
					int count;
					// Tested before each read, so a cancel waits at most for one read, up to the
					// read timeout.
					while (cancelled == false && (count = input.read(buffer)) != -1) {
						output.write(buffer, 0, count);
						progressBytes += count;
						// At most two PROGRESS broadcasts a second, as each one updates a
						// notification and the system drops notifications sent faster.
						long now = System.currentTimeMillis();
						// lastProgressTime starts at 0, so the first chunk always sends a
						// PROGRESS.
						if (now - lastProgressTime >= 500) {
							lastProgressTime = now;
							Intent progress = createBroadcast("com.valrenix.musica.FileDownloader.broadcast.PROGRESS");
							progress.putExtra("com.valrenix.musica.extra.PROGRESS_BYTES", progressBytes);
							progress.putExtra("com.valrenix.musica.extra.TOTAL_BYTES", totalBytes);
							broadcastManager.sendBroadcast(progress);
						}
					}
				} finally {
					// Output is closed first, so every byte is in partFile before the rename.
					output.close();
					input.close();
				}
				// A cancel seen after the last chunk still skips the rename.
				if (cancelled == false) {
					if (partFile.renameTo(new File(toPath)) == false) {
						throw new IOException("Unable to write " + toPath);
					}
					result = "com.valrenix.musica.FileDownloader.broadcast.DOWNLOADED";
				}
			} catch (IOException | RuntimeException ex) {
				// A failure after a cancel still ends in CANCELLED.
				if (cancelled == false) {
					result = "com.valrenix.musica.FileDownloader.broadcast.ERROR";
					errorMessage = ex.getMessage();
				}
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				// After a rename there is no partFile, so this only removes what an error or a
				// cancel left.
				partFile.delete();
			}

			final Intent intent = createBroadcast(result);
			if (errorMessage != null) {
				intent.putExtra("com.valrenix.musica.extra.ERROR_MESSAGE", errorMessage);
			}
			// The autoplay extras go only with DOWNLOADED.
			if (result.equals("com.valrenix.musica.FileDownloader.broadcast.DOWNLOADED")) {
				intent.putExtra("com.valrenix.musica.extra.AUTOPLAY", request.getBooleanExtra("com.valrenix.musica.extra.AUTOPLAY", false));
				PendingIntent autoplayIntent = request.getParcelableExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT");
				if (autoplayIntent != null) {
					intent.putExtra("com.valrenix.musica.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
			}
			// The map is touched only on the main thread. The download leaves it before the result
			// is sent, so a receiver that starts the URI again gets a new download.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					downloads.remove(fromUri);
					broadcastManager.sendBroadcast(intent);
					stopIfIdle();
				}
			});
		}
	}
}
