package com.taltenix.songs.ikhits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * <p>Fetches a URI over HTTP into a file, telling a listener of the progress.</p>
 */
public final class Downloader
{
	/**
	 * Receives the size and the progress of a download, and may stop it.
	 */
	public interface DownloadListener
	{
		/** Called once the answer has come, with its length, or -1 when it is not known. */
		void setTotalBytes(long value);

		/** How many bytes to receive between two calls of {@link #onProgress(long)}. */
		int getChunkSize();

		/**
		 * Called each time another chunk has arrived, and at the end.
		 * @return true to stop the download; the partial file is then deleted.
		 */
		boolean onProgress(long progressBytes);
	}

	private Downloader()
	{
	}

	/**
	 * Downloads fromUri into file, following redirects.
	 * @param acceptHeader The Accept header to send, or null for none.
	 * @param unacceptableMimeTypes Content types that fail the download, or null.
	 * @throws IOException when the answer is not 2xx, has an unacceptable content type, or cannot be read or written.
	 */
	public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try
		{
			// HttpURLConnection does not follow a redirect that changes the protocol, such as http
			// to https.
			connection.setInstanceFollowRedirects(true);
			if (acceptHeader != null)
			{
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// Sends the request, so the Accept header has to be set before.
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
			{
				throw new IOException("Download of " + fromUri + " failed: HTTP " + code + " " + connection.getResponseMessage());
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				// Parameters are cut and the type lowercased: "Audio/MPEG; charset=x" gives
				// "audio/mpeg". The collection must hold lowercase types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase();
				if (unacceptableMimeTypes.contains(mimeType))
				{
					throw new IOException("Download of " + fromUri + " failed: unacceptable content type " + mimeType);
				}
			}
			// getContentLength is -1 when the length is unknown or above Integer.MAX_VALUE.
			listener.setTotalBytes(connection.getContentLength());

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try
			{
				byte[] buffer = new byte[8192];
				long progressBytes = 0;
				// Reads come in up to 8192 bytes, so reports can lag. Example: chunk 10000 reports
				// at 16384, then at 32768.
				long nextProgress = listener.getChunkSize();
				int count;
				while ((count = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, count);
					progressBytes += count;
					if (progressBytes >= nextProgress)
					{
						if (listener.onProgress(progressBytes))
						{
							// complete is still false, so the finally deletes the partial file.
							return;
						}
						nextProgress = progressBytes + listener.getChunkSize();
					}
				}
				// One last call always comes with the total. Stopping here deletes the finished
				// file too.
				complete = !listener.onProgress(progressBytes);
			}
			finally
			{
				out.close();
				in.close();
				if (!complete)
				{
					// Also reached when a read or write throws. The result of delete is not
					// checked.
					file.delete();
				}
			}
		}
		finally
		{
			connection.disconnect();
		}
	}
}
