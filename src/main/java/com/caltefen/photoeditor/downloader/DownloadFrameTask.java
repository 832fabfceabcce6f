/*
 * Downloads the images of each frame listed in a JSON array into the app's external "frames"
 * folder, then records each finished frame in the "frames" table with an optional scalable flag.
 * onPreExecute creates the folder and checks the network, and doInBackground does nothing unless
 * that check passed. Bytes read are summed across all files and reported to the informer, along
 * with a step label, as a percentage of the total size given to the constructor. The files of the
 * entry in progress are tracked so that a cancel can delete them, while frames already stored keep
 * theirs.
 */
package com.caltefen.photoeditor.downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class DownloadFrameTask extends AsyncTask<String, Integer, Void>
{

	private Context										m_context;
	private IPicturesFrame.IDownloadingInformer			m_informer;
	private File										m_framesDir;
	private boolean										m_isOnline	= false;
	static final String									DOWNLOADING_STEP	= "Downloading frame";
	final String										BASE_URL;
	/**
	 * Expected byte total for the whole run; every progress percentage divides by it, so it must
	 * not be zero.
	 */
	private int											m_contentSize		= 0;
	/**
	 * Running byte count across every image of every frame, reset at the start of doInBackground.
	 */
	private int											m_downloadedInfoSize = 0;
	static final int									CONNECTION_TIMEOUT = 30000;
	/**
	 * The second item of an entry must equal this string exactly for the frame to be stored as
	 * scalable.
	 */
	static final String									IS_SCALABLE_VALUE	= "1";

	/**
	 * Images of the frame currently downloading; it is cleared once that frame's row is inserted.
	 */
	private ArrayList<File>								m_downloadedFiles	= new ArrayList<File>();
	private SQLiteDatabase								m_database;
	private ResourcesDownloader.IDownloadingFinishListener	m_finishListener;

	public DownloadFrameTask(Context context, int fullSize, String baseUrl,
			IPicturesFrame.IDownloadingInformer informer,
			ResourcesDownloader.IDownloadingFinishListener finishListener)
	{
		m_context = context;
		m_informer = informer;
		m_database = DatabaseManager.getInstance().openDatabase();
		m_contentSize = fullSize;
		BASE_URL = "http://" + baseUrl + "/frames/";
		m_finishListener = finishListener;
	}

	@Override
	protected void onPreExecute()
	{

		m_framesDir = new File(m_context.getExternalFilesDir(null), "frames");
		if (m_framesDir == null)
		{
			m_isOnline = false;
		}
		else
		{
			// make sure app can access the dir
			if (m_framesDir.mkdir() || m_framesDir.isDirectory())
			{
				ConnectivityManager conn_manager = (ConnectivityManager) m_context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info_net = conn_manager.getActiveNetworkInfo();
				if (info_net != null && info_net.isConnected())
					m_isOnline = true;
				else
					m_isOnline = false;
			}
			else
			{
				m_isOnline = false;
			}
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		// AsyncTask calls this only when doInBackground ends without a cancel; a cancelled task
		// gets onCancelled instead, so the finish listener is not told.
		m_framesDir = null;
		Runtime rt = Runtime.getRuntime();
		rt.gc();
		if (m_finishListener != null)
			m_finishListener.onDownloadingFinish();

	}

	@Override
	protected void onCancelled(Void result)
	{
		// delete the files downloaded so far
		for (File file : m_downloadedFiles)
		{
			if (file.exists())
			{
				file.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... info)
	{
		if (m_informer != null)
		{
			int realInfo = info[0];
			// Integer percentage, truncated toward zero: with a total of 4000 bytes, 1000 read
			// gives 1000 * 100 / 4000 = 25; the -1 sent first gives 0 for any total above 100.
			realInfo = realInfo * 100 / m_contentSize;
			m_informer.infoChange(DOWNLOADING_STEP, realInfo);
		}
	}

	private static File resolveInDir(File dir, String name) throws IOException
	{
		File file = new File(dir, name);
		// The added separator stops a sibling such as "framesX" from passing the prefix test; a
		// name whose canonical path leaves dir, for example through "..", throws instead.
		String basePath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	private void downloadBitmap(File fileToDownload, String url) throws IOException
	{
		System.out.println("DownloadFrameTask.downloadBitmap() - " + url);

		URL remoteUrl = new URL(url);
		Log.i("FRAME_DOWNLOAD", "url= " + remoteUrl.toString());
		URLConnection connection = remoteUrl.openConnection();
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		// Only the read timeout is set; a read that stalls past 30 seconds throws, and
		// doInBackground catches it and ends the run.
		connection.connect();

		// download the file through the connection that has the timeout
		try (InputStream input = new BufferedInputStream(connection.getInputStream());
				OutputStream output = new FileOutputStream(fileToDownload))
		{
			byte data[] = new byte[1024];
			int count;
			while ((count = input.read(data)) != -1)
			{
				// On cancel the loop stops early and the partial file stays on disk for the caller
				// to list.
				if (isCancelled())
					break;
				m_downloadedInfoSize += count;
				publishProgress(m_downloadedInfoSize);
				output.write(data, 0, count);
			}

			output.flush();
		}
	}

	@Override
	protected Void doInBackground(String... params)
	{
		Void result = null;
		if (m_isOnline)
		{
			// Sent once before any bytes arrive, so the informer is called before the first image
			// starts.
			publishProgress(-1);
			try
			{
				JSONArray frameCollection = new JSONArray(params[0]);
				String sBaseUrl = BASE_URL;
				m_downloadedInfoSize = 0;

				for (int i = 0; i < frameCollection.length(); i++)
				{

					JSONArray jsonEntry = frameCollection.getJSONArray(i);
					// Each entry is an array: item 0 is the frame id and item 1 is its scalable
					// flag.
					String id = jsonEntry.getString(0);
					// One image per type index, named from the id plus the suffix for that index.
					for (int i_type = 0; i_type < ResourcesDownloader.FRM_IMGS_TYPES_COUNT; i_type++)
					{
						StringBuffer fileName = new StringBuffer();
						fileName.append(id);
						fileName.append(DownloadedFrames.getBtnImgSuffix(m_context, i_type));
						File downloadedPic = resolveInDir(m_framesDir, fileName.toString());
						if (downloadedPic.exists())
						{
							downloadedPic.delete();
						}
						// Prefixing the base URL turns the local name into the remote one, so
						// local and remote names always match.
						fileName.insert(0, sBaseUrl);

						downloadBitmap(downloadedPic, fileName.toString());
						m_downloadedFiles.add(downloadedPic);
						// a cancelled download stops here; onCancelled deletes this entry's files
						if (isCancelled())
							return result;
					}

					// The row is written only after every image arrived, so a frame that fails
					// part way gets no row.
					m_database.beginTransaction();
					ContentValues cv = new ContentValues();
					cv.put("id", id);
					// Any value other than "1" leaves the isscalable column out of the inserted
					// row.
					if (jsonEntry.getString(1).equals(IS_SCALABLE_VALUE))
						cv.put("isscalable", 1);
					m_database.insert("frames", null, cv);
					m_database.setTransactionSuccessful();
					m_database.endTransaction();
					// the entry is stored: its files stay even if the download is cancelled later
					m_downloadedFiles.clear();
				}
				// Reached only when every frame succeeded, which drives the informer to 100.
				publishProgress(m_contentSize);
			}
			catch (JSONException e)
			{
				// A JSON or IO error stops the whole loop; frames stored before it keep their rows
				// and images.
				e.printStackTrace();
			}
			catch (IOException e)
			{

				e.printStackTrace();
			}
		}

		return result;
	}

}
