package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.util.ArrayList;

/**
 * Provides interface to download and retrieve information about frames and collages.
 * 
 */
public class ResourcesDownloader {
	public interface IDownloadingFinishListener {
		void onDownloadingFinish();
	}
	//Images types count for downloaded frames
	public final static int FRM_IMGS_TYPES_COUNT = 3;
	//Images types count for downloaded collages
	public final static int COLLAGE_IMGS_TYPES_COUNT = 2;
	/**
	 * Frame images live under <external files dir>/frames/<id><suffix>, and DownloadedFrames
	 * builds its paths from this name.
	 */
	public static final String FRAMES_DIR = "frames";
	public static final String COLLAGES_DIR = "collages";
	
	private static ResourcesDownloader				m_Instance;
	private Context m_context;
	private AsyncTask<String, Integer, Void> m_task=null;
	private IDownloadingFinishListener m_listener=null;
	
	IDownloadedCollages res=null;
	
/**
 * Instance initializer. You must call this method in onCreate method of your application.
 * <p>
 * <b>Note</b>: It's assumed that the database helper object is associated with the global 
 * application context. 
 * </p>
 */	
	public static void initializeInstance(Context context) {
		// Only the first call creates the instance; later calls with another context are ignored.
		if (m_Instance == null) {
			m_Instance = new ResourcesDownloader(context);
		}
	}

/**
 * Frees instance of the <i>ResourcesDownloader</i> class object.
 */
	public static void freeInstance() {
			// getInstance throws IllegalStateException when there is no instance, so calling
			// freeInstance twice throws.
			getInstance().m_context=null;
			m_Instance = null;
	}

/**
 * Provides access to <i>ResourcesDownloader</i> class object.
 * @return Instance
 */	
	public static ResourcesDownloader getInstance() {
		if (m_Instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()+" is not initialized, call initializeInstance(..) method first.");
		}

		return m_Instance;
	}
	
/**
 * ResourcesDownloader constructor.
  * @param context link to the application context.
 */
	protected ResourcesDownloader(Context context) {
		// This also sets up the DatabaseManager singleton, which getFrames and getCollages open,
		// so initializeInstance must run before either is used.
		m_context=context;
		//Initialize database manager singleton
		DatabaseManager.initializeInstance(new ResourcesDbHalper(m_context));
	}

/**
 * Sets downloading finish listener.
 */
	public void setDownloadingFinishListener(IDownloadingFinishListener listener)  {
		// The listener is handed to each task when it is created, so changing it does not affect a
		// download already started.
		m_listener=listener;
	}
	
/**
 * Starts downloading of frames.
 * @param url content index url.
 * @param maxScrWidth size value passed to the downloading task.
 * @param serverPrefix server prefix.
 * @param informer downloading process informer.
 */
	public void downloadFrames(String url,int maxScrWidth, String serverPrefix,IPicturesFrame.IDownloadingInformer informer) {
		// Each call replaces m_task, so cancelDownloading reaches only the most recent task; an
		// earlier one keeps running.
		m_task=new DownloadFrameTask(m_context,maxScrWidth,serverPrefix,informer,m_listener);
		// An AsyncTask instance can be executed only once, hence a new task for every download.
		m_task.execute(url);
	}

	/**
	 * Starts downloading of collages.
	 * @param url content index url.
	 * @param maxScrWidth size value passed to the downloading task.
	 * @param serverPrefix server prefix.
	 * @param informer downloading process informer.
	 */
		public void downloadCollages(String url, int maxScrWidth,String serverPrefix,
				ICollageDescription.IDownloadingInformer informer) {
			m_task=new DownloadCollageTask(m_context,maxScrWidth,serverPrefix,informer,m_listener);
			m_task.execute(url);
	}

	/**
	 * Cancels current downloading process.
	 */
	public void cancelDownloading() {
		// Does nothing before the first download; cancel(true) may interrupt the running worker
		// thread.
		if(m_task!=null)
			m_task.cancel(true);
	}

/**
 * Returns all downloaded frames.
 * @return IDownloadedFrames interface.
 */
	public IDownloadedFrames getFrames() {
		IDownloadedFrames res=null;
		//open database
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor frameCursor = db.rawQuery("select * from "+ResourcesDbHalper.FRAMES_TABLE_NAME, null);
		// An empty table returns null rather than an empty list, so callers must check for null.
		if(frameCursor!=null && frameCursor.moveToFirst()) {
			ArrayList<Pair<Integer,Integer>> frms=new ArrayList<Pair<Integer,Integer>>();
            int columnId = frameCursor.getColumnIndexOrThrow(ResourcesDbHalper.FRAMES_COLUMN_NAME_ID);
            int columnScalableFlag = frameCursor.getColumnIndexOrThrow(ResourcesDbHalper.FRAMES_COLUMN_NAME_SCALABLE_FLAG);
        	do {
        		int id=frameCursor.getInt(columnId);
        		//0 - not scalable; 1 - scalable
        		int flag=frameCursor.getInt(columnScalableFlag);
        		//make pair <frameID>,<Scalable flag>
        		Pair<Integer, Integer>  frame=new Pair<Integer,Integer>(id,flag);
        		frms.add(frame);
        	}
        	while (frameCursor.moveToNext());
        	//create structure to interact with frames
        	res=new DownloadedFrames(m_context, frms);
		}
		if(frameCursor!=null)
			frameCursor.close();
		return res;
	}

	/**
	 * Returns all downloaded collages.
	 * @return IDownloadedCollages interface.
	 */
	public IDownloadedCollages getCollages() {
		IDownloadedCollages res=null;
		//open database
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor collageCursor = db.rawQuery("select * from "+ResourcesDbHalper.COLLAGES_TABLE_NAME, null);
		if(collageCursor!=null && collageCursor.moveToFirst()) {
			ArrayList<Pair<Integer,Integer>> collages=new ArrayList<Pair<Integer,Integer>>();
            int columnId = collageCursor.getColumnIndexOrThrow(ResourcesDbHalper.COLLAGES_COLUMN_NAME_ID);
            // Collages use the same pair layout as frames, but the second value is the collage
            // type, not a scalable flag.
            int columnType = collageCursor.getColumnIndexOrThrow(ResourcesDbHalper.COLLAGES_TYPE_FLAG);
        	do {
        		int id=collageCursor.getInt(columnId);
        		//collage type
        		int type=collageCursor.getInt(columnType);
        		//make pair <collageID>,<type>
        		Pair<Integer, Integer>  collage=new Pair<Integer,Integer>(id,type);
        		collages.add(collage);
        	}
        	while (collageCursor.moveToNext());
        	//create structure to interact with collages
        	res=new DownloadedCollages(m_context, collages);
		}
		if(collageCursor!=null)
			collageCursor.close();
		return res;
	}

}
