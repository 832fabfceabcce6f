/*
 * Downloads one collage file from a frames host into a collages folder in the app's external files
 * directory, on whatever thread runs it. It reports through the given handler with
 * MSG_KEY_DOWNLOADING_FINISHED. The message carries the file's absolute path when the file is
 * already present or the download succeeds, and carries no object when the folder can't be made,
 * no network is connected or the transfer fails.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadCollageTask implements Runnable {
	public static final String COLLAGES_DIR = "collages";
	public static final String COLLAGES_URL = "http://frames-cdn.example/frames/";

	public static final int MSG_KEY_DOWNLOADING_PROGRESS = 121212;
	public static final int MSG_KEY_DOWNLOADING_FINISHED = 131313;

	static final int CONNECTION_TIMEOUT = 30000;
	static final String DOWNLOADING_STEP = "Downloading collage";

	/**
	 * The expected size and the bytes received so far; run only adds to the received count.
	 */
	private int m_contentSize = 0;
	private int m_downloadedInfoSize = 0;

	private Context m_context;
	private File m_collagesDir;
	private Handler m_handler;
	private String m_fileName;

	final String BASE_URL;

	public DownloadCollageTask(Context context, int size, String baseURL, String fileName, Handler handler) {
		m_context = context;
		m_contentSize = size;
		// baseURL is a host name, and the frames path segment is added here.
		BASE_URL = "http://"+baseURL+"/frames/";
		m_handler = handler;
		m_fileName = fileName;
	}

	@Override
	public void run() {
		m_collagesDir = new File(m_context.getExternalFilesDir(null), COLLAGES_DIR);
		if (m_collagesDir == null) {
			Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED);
			m_handler.sendMessage(msg);
			return;
		}

		// mkdir returns false for a folder that already exists, so isDirectory covers that case.
		boolean dirExists = (m_collagesDir.mkdir()) || (m_collagesDir.isDirectory());
		if (!dirExists) {
			Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED);
			m_handler.sendMessage(msg);
			return;
		}

		ConnectivityManager conn_manager = (ConnectivityManager) 
				m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net_info = conn_manager.getActiveNetworkInfo();
		if (net_info == null || !net_info.isConnected()) {
			Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED);
			m_handler.sendMessage(msg);
			return;
		}

		File outputFile = new File(m_collagesDir, m_fileName);
		// An existing file counts as already downloaded and is reported without contacting the
		// server.
		if (outputFile.exists()) {
			Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED, outputFile.getAbsolutePath());
			m_handler.sendMessage(msg);
			return;
		}
		
		InputStream input = null;
		OutputStream output = null;
		try {
			URL url = new URL(BASE_URL + m_fileName);
			Log.i("COLLAGE_DOWNLOAD", "url= " + url.toString());
			URLConnection connection = url.openConnection();
			// Only the read timeout is set, so connecting uses the default.
			connection.setReadTimeout(CONNECTION_TIMEOUT);
			connection.connect();

			input = new BufferedInputStream(connection.getInputStream());
			output = new FileOutputStream(outputFile);

			final int BUFFER_SIZE = 16 * 1024 - 1;
			byte data[] = new byte[BUFFER_SIZE];
			int count = -1;

			// Copies in chunks of up to 16383 bytes and counts every byte received.
			while ((count = input.read(data)) != -1) {
				m_downloadedInfoSize += count;
				output.write(data, 0, count);
			}
			output.flush();
			// Closed before reporting success, so the file is complete on disk when its path is
			// sent.
			output.close();

			if (m_handler != null) {
				Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED, outputFile.getAbsolutePath());
				m_handler.sendMessage(msg);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A download cut short leaves no file behind, so no later run takes it as finished.
			close(output);
			outputFile.delete();
			Message msg = m_handler.obtainMessage(MSG_KEY_DOWNLOADING_FINISHED);
			m_handler.sendMessage(msg);
		} finally {
			close(input);
			// Closing output again after the catch block has closed it has no effect on a file
			// stream.
			close(output);
		}
	}

	private static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
