/*
 * Hosts the photo editor: it reads a source image path from the launching intent and builds the
 * editing resources from a factory class named in the intent or in saved state. It places a
 * PhotoGLSurfaceView in the layout, and that one view serves as renderer, rotation, crop, undo
 * history and image processor. The toolbarsManager swaps tool fragments into one container and
 * pushes each on the back stack. Popping a tool, whether through Back, the navigation arrow or
 * Done, returns to the main toolbar through onBackStackChanged. Across a configuration change the
 * edit history travels as JSON together with the crop rectangle, and onResume replays it into the
 * new view. Saving writes a JPEG in the background and returns its path as the activity result.
 */
package com.caltefen.photoeditor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.ICropPicture;
import com.caltefen.photoeditor.renderer.IPictureRenderer;
import com.caltefen.photoeditor.renderer.IPictureRotation;
import com.caltefen.photoeditor.renderer.IUndoRedoOperations;
import com.caltefen.photoeditor.renderer.PhotoGLSurfaceView;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.InvalidMarkException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * It implements IPictureManager so the save dialog can call savePicture, Handler.Callback to
 * receive the codes that DecodeBitmapTask sends, and the back stack listener to bring back the
 * main toolbar once every tool fragment has been popped.
 */
public class PhotoEditorActivity extends AppCompatActivity implements
	IPictureManager,
	Handler.Callback,
    FragmentManager.OnBackStackChangedListener{
	
	private static final int LOG_LEVEL = Log.DEBUG;
	private static final String TAG = "PhotoEditorActivity";
	/**
	 * Keys in the saved-state bundle, written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String HISTORYPOS_KEY_NAME = "histpos";
	private static final String TITLE_KEY_NAME = "curtitle";
	private static final String TOOLBAR_KEY_NAME = "curtoolbar";
	private static final String CURRENT_FRAME_ID = "curframeid";
    /**
     * Intent extra and saved-state key holding the fully qualified name of the
     * IResourcesCollectionsFactory class that onCreate instantiates by reflection.
     */
    public static final String RES_CLASS_NAME = "resclassname";


	
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();

	/**
	 * Saved-state key for whether the view's history progress dialog was showing.
	 */
	public static final String KEY_PROGRESS_DLG = "showing";
	
	/**
	 * Message codes that DecodeBitmapTask sends to the handler and that handleMessage handles.
	 */
	private static final int WHAT_BITMAP_DECODED = 0;
	private static final int WHAT_BITMAP_DECODE_FAILED = 1;
	private static final int BUFFER_SIZE = 128*1024;
	
	/**
	 * Intent extra carrying the source image file path; onCreate reads it and finishes when the
	 * file does not exist.
	 */
	public static final String KEY_SOURCE = "key_source";	
	public static final String RESULT_SOURCE = "result_source";
	public static final String RESULT_TIME = "result_time";
	public static final String RESULT_HASH = "result_hash";
	public static final String RESULT_CAPTION = "result_caption";

    public static final String SHAR_SELECTED = "shar_selected";

	public static final String RESULT_TAG = "key_selected";
	public static final String KEY_PROPERTY_ID = "key_property_id";

	public static final int RESULT_GALLERY = 5001;
	public static final int PHOTOEDITOR_REQUEST = 432;
	/**
	 * Result extra holding the absolute path of the saved JPEG, set by setActivityResult.
	 */
	public static final String RESULT_PATH_IMAGE_FULL = "result_path_image_full";

	public static final String DEFAULT_PREF_NAME = "default_pref";

	public static final String SP_FILE_NAME = "phedt_settings";
	public static final String HINT_KEY = "show_hint";

	public static final String RESULT_FBSHARE = "fb_share";
	public static final String RESULT_SAVE_TO_DEVICE = "save_to_device_flag";

	/**
	 * Created in onCreate by reflection from m_resClassName; it supplies the toolbar factory and
	 * the resource collections.
	 */
	private IResourcesCollectionsFactory resFactory;
    private String m_resClassName;

	/**
	 * Handler on the main thread that calls back into handleMessage; created in onCreate and
	 * cleared, together with its pending messages, in onDestroy.
	 */
	private Handler mHandler = null;
	
	/**
	 * Created in onCreate; several of the interface fields below refer to this same object.
	 */
	private PhotoGLSurfaceView m_GLView;
	
	public IPictureRotation pictureRotation;
	public IImageProcessor imageProcessor;
	public IPictureRenderer pictureRenderer;
	/**
	 * Taken from the factory in onCreate, then replaced by the collections the GL view holds; the
	 * same goes for the filters, enhances and stickers collections.
	 */
	public IPicturesFramesCollection framesCollection;
	public IPicturesFiltersCollection filtersCollection;
	public IPictureEnhancesCollections enhancesCollection;
	public ICropPicture cropPicture;
	public IMainToolbarFactory mainTbFactory;
	public ICollageDescrCollection collagesCollection;
	public ICollageDescrCollection gridsCollection;
	public IStickersCollection stickersCollection;
	/**
	 * Refers to this activity; the save confirmation dialog calls savePicture through it.
	 */
	public IPictureManager pictureManager;
	
	public IPresetFilteringRules presetFilteringRules;
	
	// 1000 is the main toolbar
	public int m_currentToolbar=IMainToolbarFactory.TOOLBAR_MAIN;
	/**
	 * Title codes; m_curTitle keeps MAIN_TITLE here and is written to the saved state.
	 */
	public static final int MAIN_TITLE = 2000;
	public static final int TOOLBAR_TITLE = 2001;
	private int m_curTitle=MAIN_TITLE;
	/**
	 * Tool ID of the frame that was applied when the frames tool opened, or -1 when there was
	 * none; saved and restored across recreation.
	 */
	private int m_curFrameID;
	
	/**
	 * Path taken from KEY_SOURCE; onResume decodes the bitmap from it again on every resume.
	 */
	private String SOURCE_PICTURE;
	private String m_destDir;

    private Toolbar mToolbar;


	
	/**
	 * The GL view in its role as undo history; isPrevOperation decides whether Undo and Done show
	 * on the main toolbar.
	 */
	public IUndoRedoOperations operHistory;

	/**
	 * Read by onPrepareOptionsMenu to show or hide the Undo and Done items; a change takes effect
	 * only after invalidateOptionsMenu.
	 */
	private boolean mIsUndoButtonsVisible = false;

	private boolean mIsDoneButtonVisible = false;
	/**
	 * History JSON handed over through the non-configuration instance; onResume replays it into
	 * the queue once and then clears it.
	 */
	private JSONObject m_history;
	private String m_uid;
	private String m_time;
	/**
	 * Queue position, recorded in onPause and restored from saved state.
	 */
	private int m_historyPos = -1;
	/**
	 * One popup field serves both the frame hint and the tilt hint, so showing one replaces the
	 * reference to the other.
	 */
	private PopupWindow m_frameHintWnd;
	private boolean m_isPreviewTitleNeedToShow = true;

	boolean isPreBack;

	/**
	 * Delegates to the GL view, so it works only between onCreate and onDestroy, while the view
	 * exists.
	 */
	public int getPhotoGLSViewOperCount() {
		return m_GLView.getOperationCount();
	}


    /**
     * Switches the fragment in the toolbar container and keeps the action bar caption, the
     * navigation icon and the ad in step with the chosen tool.
     */
    public interface IToolbarsManager
	{
		public void showRotationToolbar();
		
		public void showGridsFragment();
		
		public void showCollagesFragment();

		public void showNotesToolbar();
		
		public void showStickersToolbar();
		
		public void showMultiStickersToolbar();
		
		public void showEnhancesToolbar();
		
		public void showFramesToolbar();
		
		public void showFiltersToolbar();
		
		public void showCropToolbar();
		
		public Fragment getCurrentToolbar();
		
		public Fragment getCurrentTitle();
		
		public void showMainToolbar();
		
		public int getCurrentToolbarID();

		public void showToolCaption();
		
		public void hideAdFragment();
		public void showAdFragment();
	}
	
	/**
	 * Each tool's show method first stores the tool's ID in m_currentToolbar. makeTransaction tags
	 * the fragment with that ID, and getCurrentToolbar finds it by the same tag.
	 */
	public IToolbarsManager toolbarsManager = new IToolbarsManager()
	{
		// Hides Undo and Done while a tool is open, and showAds decides whether the ad stays
		// visible for this tool. The caption is set last, once m_currentToolbar already names the
		// new tool.
		private void makeTransaction(Fragment f, boolean showAds)
		{
			mIsDoneButtonVisible = mIsUndoButtonsVisible = false;
            invalidateOptionsMenu();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			// The tool takes the main toolbar's place, which popping the tool gives back.
			transaction.replace(R.id.phedt_toolbars_container, f, String.valueOf(m_currentToolbar));
			// Back, the navigation arrow and Done all pop this entry; when the stack is empty,
			// onBackStackChanged shows the main toolbar again.
			transaction.addToBackStack(null);
			transaction.commit();

			if(!showAds)
				hideAdFragment();
			else
				showAdFragment();
			showToolCaption();
		}

		// The current tool's caption and back arrow; onCreate gives them back to a tool restored
		// over a recreation.
		@Override
		public void showToolCaption() {
			// replace the actionBar icon picture
            mToolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
            // Each tool ID picks its caption. The stickers ID has no case here, so its caption
            // stays whatever was set before.
            switch(m_currentToolbar){
                case IMainToolbarFactory.TOOLBAR_CROP:
                    getSupportActionBar().setTitle(R.string.photoeditor_crop_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_ENHANCES:
                    getSupportActionBar().setTitle(R.string.photoeditor_enhance_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_FILTERS:
                    getSupportActionBar().setTitle(R.string.photoeditor_filters_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_FRAMES:
                    getSupportActionBar().setTitle(R.string.photoeditor_frames_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_GRIDS:
                    getSupportActionBar().setTitle(R.string.photoeditor_grids_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_COLLAGES:
                    getSupportActionBar().setTitle(R.string.photoeditor_collages_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_MULTI_STICKERS:
                    getSupportActionBar().setTitle(R.string.photoeditor_multistickers_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_NOTES:
                    getSupportActionBar().setTitle(R.string.photoeditor_text_caption);
                    break;
                case IMainToolbarFactory.TOOLBAR_ROTATION:
                    getSupportActionBar().setTitle(R.string.photoeditor_rotation_caption);
                    break;
            }
		}

		@Override
		public void showRotationToolbar() {
			m_currentToolbar=IMainToolbarFactory.TOOLBAR_ROTATION;
			makeTransaction(new RotationToolbarFragment(), true);
		}
		
		@Override
		public void showFramesToolbar() {
			m_currentToolbar=IMainToolbarFactory.TOOLBAR_FRAMES;
			// With no frame applied, m_curFrameID becomes -1 and the frames fragment is created
			// with that ID.
			final boolean isCurFrame = pictureRenderer.getCurrentFrame() != null;
			m_curFrameID = isCurFrame ? pictureRenderer.getCurrentFrame().getToolID() : -1;
			makeTransaction(FramesToolbarFragment.newInstance(m_curFrameID), true);
		}
		
		@Override
		public void showFiltersToolbar() {
			m_currentToolbar=IMainToolbarFactory.TOOLBAR_FILTERS;
			makeTransaction(new FiltersToolbarFragment(), true);
		}
		
		@Override
		public void showCropToolbar() {
			m_currentToolbar=IMainToolbarFactory.TOOLBAR_CROP;
			makeTransaction(new CropToolbarFragment(), true);
		}
		
		@Override
		public void showEnhancesToolbar() {
			m_currentToolbar=IMainToolbarFactory.TOOLBAR_ENHANCES;
			// Enhances, notes and stickers open with the ad hidden; the other tools keep it shown.
			makeTransaction(new EnhancesToolbarFragment(), false);
		}
		
		@Override
		public Fragment getCurrentToolbar() {
			// Looks the fragment up by the tag makeTransaction derived from the same ID, so the
			// result is right only while m_currentToolbar still names the tool that was shown.
			return getSupportFragmentManager().findFragmentByTag(String.valueOf(m_currentToolbar));
		}
		
		@Override
		public Fragment getCurrentTitle() {
			return new Fragment();
		}
		
		@Override
		public void showMainToolbar() {
			// The caption and the close icon are set on every call, even when the main fragment
			// already exists.
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_MAIN;
			final String mainTbTag = "Main Toolbar";
            getSupportActionBar().setTitle(R.string.photoeditor_main_caption);
            mToolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
			FragmentManager fragmentManager = getSupportFragmentManager();
			MaintToolbarFragment maintToolbarFragment = (MaintToolbarFragment)fragmentManager.findFragmentByTag(mainTbTag);
			// The main toolbar fragment is looked up by tag and added only once. Coming back from
			// a tool just reveals it again, and the ad a tool may have hidden.
			if (maintToolbarFragment==null){
				fragmentManager.beginTransaction().add(R.id.phedt_toolbars_container,new MaintToolbarFragment(),mainTbTag).commit();
			}
			if(isAdEnabled)
				showAdFragment();
            // Undo and Done come back only when the history holds an operation to undo.
            mIsDoneButtonVisible = mIsUndoButtonsVisible = operHistory.isPrevOperation();
            invalidateOptionsMenu();
		}
		
		@Override
		public int getCurrentToolbarID()
		{
			return m_currentToolbar;
		}

		@Override
		public void showNotesToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_NOTES;
			makeTransaction(new NotesToolbarFragment(), false);
		}

		@Override
		public void showStickersToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_STICKERS;
			makeTransaction(new StickersToolbarFragment(), false);
		}
		
		@Override
		public void showCollagesFragment() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_COLLAGES;
			makeTransaction(new CollageFragment(), true);
		}

		@Override
		public void showGridsFragment() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_GRIDS;
			makeTransaction(new GridsToolbarFragment(), true);
		}

		@Override
		public void showMultiStickersToolbar() {
			m_currentToolbar = IMainToolbarFactory.TOOLBAR_MULTI_STICKERS;
			makeTransaction(new MultiStickerFragment(), true);
		}

		// Both ad methods do nothing when ads are disabled or when the screen is judged too small
		// for the current toolbar.
		@Override
		public void hideAdFragment() {

			if(!isAdEnabled)
				return;

			if(!isScreenGood())
				return;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment adFragment = fm.findFragmentById(R.id.phedt_ad_container);
			if(adFragment != null && adFragment.isVisible())
				ft.hide(adFragment);
			ft.commit();
		}

		@Override
		public void showAdFragment() {
			if(!isAdEnabled)
				return;

			if(!isScreenGood())
				return;

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			Fragment adFragment = fm.findFragmentById(R.id.phedt_ad_container);
			// The ad fragment is created once, with mAdID as its argument; later calls only show
			// it again if it is hidden.
			if(adFragment == null){
				adFragment = new AdFragment();
				Bundle args = new Bundle();
				args.putString(KEY_AD_ID, mAdID);
				adFragment.setArguments(args);
				ft.replace(R.id.phedt_ad_container, adFragment);
			}else if(!adFragment.isVisible()) {
				ft.show(adFragment);
			}

			ft.commit();
		}

		// On the main toolbar a screen passes when either side exceeds 320 px. With a tool open it
		// needs a diagonal of at least 3.5 inches, computed from the pixel counts and the dpi. For
		// 480x800 px at 240 dpi the sides are 2.0 and 3.33 inches, giving a diagonal of about
		// 3.89, so it passes.
		private boolean isScreenGood()
		{
			boolean result;
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			if(m_currentToolbar == IMainToolbarFactory.TOOLBAR_MAIN) {
				result = dm.widthPixels > 320 || dm.heightPixels > 320;
			}else {
				double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
				double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
				result = Math.sqrt(x + y) >= 3.5;
			}

			return result;
		}
	};


	/**
	 * Tool fragments set these flags; the menu changes only at the next invalidateOptionsMenu.
	 */
	void setDoneButtonVisible(boolean isVisible){
		mIsDoneButtonVisible = isVisible;
	}

	void setUndoButtonVisible(boolean isVisible){
		mIsUndoButtonsVisible = isVisible;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.currentMethod(LOG_LEVEL, TAG);
        
        
        setContentView(R.layout.photoeditor_main_activity);
        // The handler uses this activity as its callback, so decode results arrive in
        // handleMessage on the main thread.
        mHandler = new Handler(this);

		mToolbar = (Toolbar)findViewById(R.id.photoeditor_toolbar);
		mToolbar.setTitleTextColor(getResources().getColor(R.color.icons));
		setSupportActionBar(mToolbar);
		getSupportActionBar().setHomeButtonEnabled(false);



		// The navigation arrow first lets a cancelable tool handle the press. Otherwise it closes
		// the editor from the main toolbar, or pops the open tool.
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkBackPressed())
					return;

				if(toolbarsManager.getCurrentToolbarID() == IMainToolbarFactory.TOOLBAR_MAIN){
					finish();
				}else {
					getSupportFragmentManager().popBackStack();
				}
			}
		});



		// Writes true under HINT_KEY on every creation of the editor.
		SharedPreferences sp = getSharedPreferences(DEFAULT_PREF_NAME, MODE_PRIVATE);
		sp.edit().putBoolean(HINT_KEY, true).commit();



		// Expects the launching intent to carry extras; both the ad ID and the source path come
		// from them.
		Bundle extras = getIntent().getExtras();
		mAdID = extras.getString(KEY_AD_ID);

		mIsAdv = false;
		pictureManager = this;
		SOURCE_PICTURE = getIntent().getExtras().getString(KEY_SOURCE);
		File src = new File(SOURCE_PICTURE);
		// A missing source file ends the activity; finish only schedules the close, so the steps
		// below still run.
		if(!src.exists()){
			finish();
		}

        FrameLayout glLayout = (FrameLayout) findViewById(R.id.phedt_surface_container);


        // For the factory class name, saved state takes precedence over the intent.
        if(savedInstanceState != null){
            m_resClassName = savedInstanceState.getString(RES_CLASS_NAME);
        } else {
            m_resClassName = getIntent().getStringExtra(RES_CLASS_NAME);
        }

        // On a new instance resFactory is null, so the class is loaded by name. If loading fails,
        // resFactory stays null and the activity finishes.
        if (resFactory != null) {
            resFactory.setContext(this);
            m_resClassName = resFactory.getClass().getName();
        } else {
            try {
                Class resClass = Class.forName(m_resClassName);
                resFactory = (IResourcesCollectionsFactory) resClass.newInstance();
                resFactory.setContext(this);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (resFactory == null) {
            finish();
        } else {

		ResourcesDownloader.initializeInstance(this);
		mainTbFactory = resFactory.getMainToolbarFactory();
		framesCollection = resFactory.getFramesCollection();
		filtersCollection = resFactory.getFilterCollection();
		enhancesCollection = resFactory.getEnhancesCollections(null);
		stickersCollection = resFactory.getStickersCollection(null);
		collagesCollection = resFactory.getCollagesDescriptionCollection();
		gridsCollection = resFactory.getGridsDescriptionCollection();
        Log.d(TAG,"onCreate: " + (collagesCollection != null ? collagesCollection : "null"));
		// The GL view is built from the same factory and then takes the renderer, rotation, crop,
		// history and image processor roles.
		m_GLView = new PhotoGLSurfaceView(this, resFactory);
		m_GLView.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		m_GLView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);
		glLayout.addView(m_GLView);
		Bitmap cropIcon= BitmapFactory.decodeResource(getResources(), R.drawable.pointer);
		m_GLView.setCornerIcon(cropIcon);
		pictureRotation = m_GLView;
		pictureRenderer = m_GLView;
		cropPicture = m_GLView;
		operHistory = m_GLView; 
		framesCollection = m_GLView.getFramesCollections();
		filtersCollection = m_GLView.getFiltersCollection();
		enhancesCollection = m_GLView.getEnhancesCollections();
		stickersCollection = m_GLView.getStickersCollections();
		imageProcessor = m_GLView;
		presetFilteringRules = new ConstPresetFiltersCollection();

		// A two-element list comes back only from onRetainCustomNonConfigurationInstance, with the
		// history JSON at index 0 and the crop rectangle at index 1. The rectangle goes straight
		// to the new view, while the history waits for onResume.
		@SuppressWarnings("unchecked")
		final ArrayList<Object> savedObj = (ArrayList<Object>)getLastCustomNonConfigurationInstance();
		if(savedObj != null && savedObj.size() == 2){
			m_history = (JSONObject)savedObj.get(0);
			cropPicture.setCropRect((ICropPicture.CropRect) savedObj.get(1));
		}

		// From here on, an empty back stack brings back the main toolbar.
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		if(savedInstanceState != null){
			m_historyPos = savedInstanceState.getInt(HISTORYPOS_KEY_NAME);
			// Without a saved tool ID the editor opens on the main toolbar.
			m_currentToolbar = savedInstanceState.getInt(TOOLBAR_KEY_NAME, IMainToolbarFactory.TOOLBAR_MAIN);
			m_curFrameID = savedInstanceState.getInt(CURRENT_FRAME_ID, 0);
			m_GLView.showHistoryProcDialog = savedInstanceState.getBoolean(KEY_PROGRESS_DLG, false);
            m_resClassName = savedInstanceState.getString(RES_CLASS_NAME);
		}
		// A tool open over a recreation keeps its saved ID, and the fragment manager restores it.
		if(m_currentToolbar == IMainToolbarFactory.TOOLBAR_MAIN)
			toolbarsManager.showMainToolbar();
		else
			toolbarsManager.showToolCaption();
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		Logs.currentMethod(LOG_LEVEL, TAG);
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{		
		outState.putInt(TOOLBAR_KEY_NAME, m_currentToolbar);
		outState.putInt(TITLE_KEY_NAME, m_curTitle);
		// The queue position is read from the GL view at this moment, not from m_historyPos.
		outState.putInt(HISTORYPOS_KEY_NAME, m_GLView.editorActionQueue.getCurrentPos());
		outState.putInt(CURRENT_FRAME_ID, m_curFrameID);
		outState.putBoolean(KEY_PROGRESS_DLG, m_GLView.showHistoryProcDialog);
        outState.putString(RES_CLASS_NAME, m_resClassName);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// The hint popup took its size from the layout at the time it was shown, so it is
		// dismissed here.
		if(m_frameHintWnd != null)
			m_frameHintWnd.dismiss();
		
		super.onConfigurationChanged(newConfig);
		
		Logs.currentMethod(LOG_LEVEL, TAG);
	}
	
	
	@Override
	protected void onResume() 
	{
		super.onResume();		
		Logs.currentMethod(LOG_LEVEL, TAG);
		
		if(m_GLView != null)
		{			
			// Each resume decodes the source again at up to 1200 px and gives it to the view
			// before the history is replayed onto it.
			m_GLView.setSourceBitmap(loadBitmap(getApplicationContext(), SOURCE_PICTURE, 1200), SOURCE_PICTURE);
			// The history kept over a recreation goes back into the new view's queue.
			if(m_history != null) {
				m_GLView.JSONtoActionQueue(m_history);
				// onCreate set Undo and Done before the queue held it: on the main toolbar they
				// follow it now.
				if(getSupportFragmentManager().getBackStackEntryCount() == 0)
					toolbarsManager.showMainToolbar();
			}
			m_history = null;
			// Replays the whole queue onto the fresh bitmap, so earlier edits survive the reload.
			m_GLView.applyAllHistory();
			m_GLView.onResume();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_photo_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items are looked up by ID on every call, and their visibility mirrors the two
		// flags.
		MenuItem item = menu.findItem(R.id.id_undo_action);
		item.setVisible(mIsUndoButtonsVisible);
		item = menu.findItem(R.id.id_done_action);
		item.setVisible(mIsDoneButtonVisible);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Undo is skipped when a cancelable tool takes the press as Back. After an undo, both
		// items hide once no earlier operation remains.
		if(item.getItemId() == R.id.id_done_action){
			onDoneActionClick();
		}else if(item.getItemId() == R.id.id_undo_action && !checkBackPressed()){
			operHistory.undoOperation();
			if(!operHistory.isPrevOperation()){
				mIsDoneButtonVisible = mIsUndoButtonsVisible = false;
			}
			invalidateOptionsMenu();
		}else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		final ArrayList<Object> res = new ArrayList<Object>();
		final JSONObject history = m_GLView.actionQueueToJSON(m_uid, "tmp.jpg", m_token, m_time);
		final ICropPicture.CropRect rect = cropPicture.getCropRect();
		res.add(history);
		res.add(rect);
		return res;
	}

	@Override
	protected void onPause() {
		if(m_GLView != null){
			// Records the queue position before the view pauses.
			m_historyPos = m_GLView.editorActionQueue.getCurrentPos();
			
			m_GLView.onPause();
		}
		Logs.currentMethod(LOG_LEVEL, TAG);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() 
	{
		Logs.currentMethod(LOG_LEVEL, TAG);
		
		if(m_GLView != null)
		{
			// The view is released and set to null; onResume and onPause check it for null before
			// using it.
			m_GLView.onDestroy();
			m_GLView = null;
		}

		// Pending decode messages are dropped, so none reaches handleMessage after the view is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		Logs.currentMethod(LOG_LEVEL, TAG);
		super.onStop();
	}
	
	/**
	 * Gates both ad methods and the ad that shows with the main toolbar.
	 */
	private boolean isAdEnabled = true;
	/**
	 * Ad unit ID from the intent's KEY_AD_ID extra, passed to AdFragment as an argument.
	 */
	private String mAdID = "";
	
	private boolean mIsAdv;

	public boolean isAdv() {
		return mIsAdv;
	}

	
	public static final String DEFAULT_ADMOB_ID = "default_admob_id";
	public static final String DEFAULT_AD_ENABLED = "default_ad_enabled";
	public static final String KEY_AD_ID = "adId";


	
	String m_token;

	private class GLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
	{

		@Override
		public void onGlobalLayout() {
			if(getResources().getConfiguration().keyboardHidden == Configuration.KEYBOARDHIDDEN_YES)
			{	
				AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {
					
					@Override
					protected void onPostExecute(Void result) {
						if(m_currentToolbar == IMainToolbarFactory.TOOLBAR_NOTES)
							;
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						try {
							Thread t = Thread.currentThread();
							t.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						return null;
					}
				};
				
				
				at.execute();
			}
		}
		
	}


	/**
	 * Captures the result image on the main thread in onPreExecute and writes it as a JPEG to the
	 * public Pictures directory in doInBackground. onPostExecute then closes the progress dialog
	 * and, when asked, the editor. The single Boolean parameter says whether to finish after
	 * saving.
	 */
	private class SavingTask extends AsyncTask<Boolean, Void, Void> {

		ProgressDialog procDlg;
		Bitmap resImg;
		private boolean m_closeAfterSaving;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Open dialogs in the view are dismissed before the progress dialog appears; the
			// progress dialog cannot be cancelled.
			m_GLView.dismissDialogs();
			procDlg = ProgressDialog.show(PhotoEditorActivity.this, "", "Saving image...", true, false);
			// Taken here, on the main thread, before the background work starts.
			resImg = m_GLView.getResultImage();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			procDlg.dismiss();
			
			if(m_closeAfterSaving)
			{
				finish();
			}
		}
		
		@Override
		protected Void doInBackground(Boolean...params) {	
			m_closeAfterSaving = params[0];
			// With no image the result is set to cancelled and nothing is written; onPostExecute
			// still closes the dialog.
			if(resImg == null){
				setResult(Activity.RESULT_CANCELED);
				return null;
			}
			
			File path = null;

			// The file name is IMG_ followed by the date and the time to the second.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

			path.mkdirs();
			

				try {
					File file = new File (path, "IMG_" +timeStamp+".jpg");
					FileOutputStream out = new FileOutputStream(file);
					try {
						// Quality 100 keeps the JPEG at its highest quality, and the stream closes
						// even when compress or flush throws.
						resImg.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					// The bitmap is recycled only after a successful write; the result then
					// carries the file's absolute path.
					resImg.recycle();
					setActivityResult(file.getAbsolutePath());
					
				} catch (IOException e) {
					// On an I/O error the result is set to cancelled, and onPostExecute still
					// runs.
					e.printStackTrace();
					setResult(Activity.RESULT_CANCELED);
				}
				
			
			return null;
		}
	}
	
	

	@Override
	public void savePicture(boolean closeEditor) {
		AsyncTask<Boolean, Void, Void> savingTask = new SavingTask();
		// The JPEG is written in the background; onPostExecute closes the editor when asked.
		savingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, closeEditor);
	}
	
	public void setPopupVisibility(boolean isVisibile)
	{
		if(isVisibile)
			m_GLView.myShowGallery();
		else
			m_GLView.myHideGallery();
	}
	
	public IGalleryResultResiver gallaryResultResiver = new IGalleryResultResiver() {
		
		@Override
		public void getGalleryResult(String path) {		
		}
	};
	
	/**
	 * Queries the content resolver for the DATA column and returns the file path stored in the
	 * first row.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		    String[] proj = { MediaStore.Images.Media.DATA };
		    Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    cursor.moveToFirst();
		    String path =  cursor.getString(column_index);
		    cursor.close();
			return path;
		}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_GALLERY:
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri selectedImage = data.getData();

					gallaryResultResiver.getGalleryResult(getRealPathFromURI(selectedImage));
				}
			}
			break;	
		default:
			;
		}
	}

	/**
	 * Done applies the open tool's pending change, then pops the tool so that onBackStackChanged
	 * returns to the main toolbar. On the main toolbar it asks for confirmation to save and close
	 * instead.
	 */
	private void onDoneActionClick() {
        switch (toolbarsManager.getCurrentToolbarID()) {
			// collages, multistickers, enhances, filters, grids, notes, stickers
			case IMainToolbarFactory.TOOLBAR_COLLAGES:
			case IMainToolbarFactory.TOOLBAR_MULTI_STICKERS:
			case IMainToolbarFactory.TOOLBAR_ENHANCES:
			case IMainToolbarFactory.TOOLBAR_FILTERS:
			case IMainToolbarFactory.TOOLBAR_GRIDS:
			case IMainToolbarFactory.TOOLBAR_NOTES:
			case IMainToolbarFactory.TOOLBAR_STICKERS:
				// A filter that is previewed but not yet kept is added to the chain; a cancelable
				// fragment is then told the change was applied.
				if(pictureRenderer.isAppliedFilter())
					pictureRenderer.addAppliedFilterToChain();
				if(toolbarsManager.getCurrentToolbar() instanceof CancelableFragment)
					((CancelableFragment) toolbarsManager.getCurrentToolbar()).onApplied();
				break;
			// frames
			case IMainToolbarFactory.TOOLBAR_FRAMES:
				final IPicturesFrame frame = pictureRenderer.getCurrentFrame();
				// A frame is applied only when one is selected.
				if(frame != null)
					pictureRenderer.applyCurrentFrame();
				break;
			// rotation
			case IMainToolbarFactory.TOOLBAR_ROTATION:
				pictureRenderer.applyRotation();
				break;
			// crop
			case IMainToolbarFactory.TOOLBAR_CROP:
				cropPicture.cropPicture();
				break;
			// main toolbar: confirm saving
			case IMainToolbarFactory.TOOLBAR_MAIN:
				// Confirming saves the image and closes the editor once the JPEG is written;
				// cancelling only dismisses the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.photo_saving_confirm);
				builder.setPositiveButton(R.string.photo_saving_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						pictureManager.savePicture(true);
					}
				});
				builder.setNegativeButton(R.string.photo_saving_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				final AlertDialog dialog = builder.create();
				// The buttons exist only after show, so their colours are set afterwards.
				dialog.show();
				Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				b.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));

				b = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
				b.setTextColor(getResources().getColor(android.R.color.darker_gray));
				// Returns early so the back stack is not popped on the main toolbar.
				return;
        }
        getSupportFragmentManager().popBackStack();
		// popBackStack runs asynchronously, so m_currentToolbar still holds the tool at this point
		// and the applied tool gets logged.
		if(toolbarsManager.getCurrentToolbarID() != IMainToolbarFactory.TOOLBAR_MAIN)
		    Logs.getInstance().toolInstanceApplied();
	}

	/**
	 * Stores the path under RESULT_PATH_IMAGE_FULL with RESULT_OK; the saving task calls it from
	 * its background thread.
	 */
	public void setActivityResult(String fullPath) {
		Intent result = new Intent();
		result.putExtra(RESULT_PATH_IMAGE_FULL, fullPath);
		
		setResult(Activity.RESULT_OK, result);
	}
	
	/**
	 * Decodes fileName with subsampling, rotates it by its EXIF orientation and scales it so that
	 * its longer side is at most max, rounding both sides up to even numbers.
	 */
	public static Bitmap loadBitmap(Context context, String fileName, int max){
		
		
		// Unreadable EXIF data, or any orientation other than the four listed, leaves 0, meaning
		// no rotation.
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(fileName);
			switch(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)){
			case ExifInterface.ORIENTATION_NORMAL:
				orientation = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass reads only the dimensions.
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(fileName, opts);
		int init_scale = 1;
		
		
		
		// Raises the sample size until neither side, divided by the next size up, still reaches
		// 1200 px, and the height squared, divided by the size, no longer exceeds 3,200,000. For a
		// 4000x3000 photo: 4000/2 = 2000 is at least 1200, so the size goes to 2; 4000/3 = 1333 is
		// at least 1200, so it goes to 3; 4000/4 = 1000 and 3000/4 = 750 are both below 1200, and
		// (3000/3)^2 = 1,000,000 is within the limit, so the loop stops at 3. The limit is
		// hard-coded and does not use the max argument.
		while((opts.outWidth/(init_scale+1) >= 1200) || ((opts.outHeight/(init_scale+1)>=1200))
				|| ((opts.outHeight/init_scale)*(opts.outHeight/init_scale) > 3200000))
		{
			init_scale++;
		}

		// A fresh Options object decodes the pixels with the chosen sample size.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = init_scale;
		Bitmap bm = BitmapFactory.decodeFile(fileName, opts);
		
		
		
		// scale is the larger of the two ratios of side to max and is never below 1, so small
		// images are not enlarged. With max 1200 and a 1333x1000 bitmap, scaleX is about 1.111,
		// which gives 1199 rounded up to 1200 by 900.
		float scaleX = (float)bm.getWidth()/max;
		float scaleY = (float)bm.getHeight()/max;
		
		float scale = (scaleY > scaleX) ? scaleY : scaleX;
		
		if(scale < 1)
			scale = 1;
		
		
		Matrix m = new Matrix();
		// Rotation comes before scaling. The ratio already uses the larger side, so the sides
		// swapping after a turn of 90 or 270 degrees does not change the scale.
		if(orientation != 0)
			m.postRotate(orientation);
		// createBitmap may return the source object when nothing changes, hence the identity check
		// before recycling.
		Bitmap newbmp = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, false);

		if(newbmp != bm)
			bm.recycle();
		
		
		// An odd size is raised by one pixel, so a 1199 px side becomes 1200.
		int newx = (int)(newbmp.getWidth()/scale);
		if(newx%2 != 0)
			newx++;
		int newy = (int)(newbmp.getHeight()/scale);
		if(newy%2!=0)
			newy++;
		
		
		Bitmap newbmp2 = Bitmap.createScaledBitmap(newbmp, newx, newy, false);
		if(newbmp2 != newbmp)
			newbmp.recycle(); 
				
		
		return newbmp2;
	}

	
	/**
	 * Opens the file through a buffer of bufferSize bytes. When the options ask for bounds only,
	 * it decodes the bounds, clears the flag and rewinds to the mark, so the same stream can be
	 * decoded again. Returns null when opening or rewinding fails.
	 */
	private static final InputStream loadBitmapStream(String source, BitmapFactory.Options options, int bufferSize) {
		BufferedInputStream bufferedInputStream = null;
		InputStream result = null;
		try {
			bufferedInputStream = new BufferedInputStream(new FileInputStream(source), bufferSize);
			if(options.inJustDecodeBounds) {
				// The mark is valid for bufferSize bytes, so the rewind succeeds only if the
				// bounds decode read no further than that.
				bufferedInputStream.mark(bufferSize);
				BitmapFactory.decodeStream(bufferedInputStream, null, options);
				options.inJustDecodeBounds = false;
				try{
					bufferedInputStream.reset();
					result = bufferedInputStream;
				}catch (InvalidMarkException e){
					bufferedInputStream.close();
				}
			}else {
				result = bufferedInputStream;
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Doubles the sample size while half of each side, divided by the current size, is still above
	 * its limit on both axes. For 4000x3000 with limits of 1000: 2000 and 1500 exceed them, so the
	 * size becomes 2; 2000/2 = 1000 no longer exceeds the limit, so it returns 2.
	 */
	private static final int calculateInSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight)
	{
		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		if(height > maxHeight || width > maxWidth)
		{
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while(halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}


	/**
	 * Runs loadBitmap off the main thread, hands the bitmap to the view, replays the history and
	 * reports success or failure to the handler. The view, context and handler are held weakly, so
	 * if any of them has been collected the task returns without sending a message.
	 */
	private static final class DecodeBitmapTask implements Runnable
	{

		private final WeakReference<PhotoGLSurfaceView> mGLSurfaceView;
		private final WeakReference<Context> mContext;
		private final WeakReference<Handler> mHandler;
		private final String mFileName;
		private final int mSize;

		public DecodeBitmapTask(PhotoGLSurfaceView glSurfaceView, Context context, Handler handler, String fileName, int size)
		{
			mGLSurfaceView = new WeakReference<PhotoGLSurfaceView>(glSurfaceView);
			mContext = new WeakReference<Context>(context);
			mHandler = new WeakReference<Handler>(handler);
			mFileName = fileName;
			mSize = size;
		}

		@Override
		public void run() {
			final PhotoGLSurfaceView glSurfaceView = mGLSurfaceView.get();
			final Context context = mContext.get();
			final Handler handler = mHandler.get();
			if(glSurfaceView == null || context == null || handler == null)
				return;
			try {
				// The view receives the bitmap and replays its history on this worker thread,
				// before the handler is told.
				Bitmap scaledBitmap = loadBitmap(context, mFileName, mSize);
				glSurfaceView.setSourceBitmap(scaledBitmap, mFileName);
				glSurfaceView.applyAllHistory();
				Message.obtain(handler, WHAT_BITMAP_DECODED).sendToTarget();
			}catch (Exception e)
			{
				e.printStackTrace();
				Message.obtain(handler, WHAT_BITMAP_DECODE_FAILED).sendToTarget();
			}
		}
	}
	
	
	public static final int REAUTH_ACTIVITY_CODE = 12402;

	boolean pickFriendsWhenSessionOpened;

	int crop_count  = 0;
	int rotate_count  = 0;
	int effect_count  = 0;
	int frame_count  = 0;
	int backpr = 0;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what)
		{
		case WHAT_BITMAP_DECODED:
			m_GLView.onResume();
			return true;
		case WHAT_BITMAP_DECODE_FAILED:
			Toast.makeText(getApplicationContext(), "Can't use this bitmap", Toast.LENGTH_SHORT).show();
			return true;
		}
		
		return false;
	}

	
	
	@Override
	public void onBackPressed()
	{
		if(checkBackPressed())
			return;

		super.onBackPressed();

	}
	
	/**
	 * Returns true when the current tool fragment handled Back itself (a CancelableFragment), so
	 * callers stop there. At the main toolbar it first sets the result to cancelled, so leaving the
	 * editor reports no image.
	 */
	private final boolean checkBackPressed()
	{
		if(toolbarsManager.getCurrentToolbarID() == IMainToolbarFactory.TOOLBAR_MAIN)
			setResult(RESULT_CANCELED);

		Fragment toolbar = toolbarsManager.getCurrentToolbar();
		// With no fragment, or one that is not cancelable, Back is never consumed here.
		return toolbar instanceof CancelableFragment && ((CancelableFragment) toolbar).onBackPressed();
	}


	long period = 0;
	

	
	public static final String SHAR_MODE = "shar_mode";

    /**
     * Shows the main toolbar and the ad, then sets the caption, the icon and the Undo and Done
     * flags the same way showMainToolbar does.
     */
    public void backToMain(){
        toolbarsManager.showMainToolbar();
        toolbarsManager.showAdFragment();
        getSupportActionBar().setTitle(R.string.photoeditor_main_caption);
        mIsDoneButtonVisible = mIsUndoButtonsVisible = operHistory.isPrevOperation();
        mToolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        invalidateOptionsMenu();
    }

	/**
	 * Shows the hint only while the frame_hint key is absent; the key is stored before the popup
	 * appears, so later calls return at once. The popup takes the current width and height of the
	 * phedt_mail_lo view, and any touch dismisses it and clears the reference.
	 */
	public void showPhotoeditorFrameHint() {
		final SharedPreferences sp = getSharedPreferences(DEFAULT_PREF_NAME, MODE_PRIVATE);
		if(!sp.contains("frame_hint")){
			sp.edit().putBoolean("frame_hint", true).commit();
			
			LayoutInflater layoutInflater
			  = getLayoutInflater();
			RelativeLayout popUpView = (RelativeLayout) layoutInflater.inflate(R.layout.photoeditor_hint, null);
			m_frameHintWnd = new PopupWindow(popUpView);
			m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
			m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(m_frameHintWnd != null){
						m_frameHintWnd.dismiss();
						m_frameHintWnd = null;
					}
					return true;
				}
			});
			final View v = findViewById(R.id.phedt_mail_lo);
			m_frameHintWnd.setWidth(v.getWidth());
			m_frameHintWnd.setHeight(v.getHeight());
			m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}		
	}
	
	/**
	 * Works like the frame hint, but is keyed by tilt_hint, with the same layout and popup field.
	 */
	public void showPhotoeditorTiltHint() {
		final SharedPreferences sp = getSharedPreferences(DEFAULT_PREF_NAME, MODE_PRIVATE);
		if(!sp.contains("tilt_hint")){
			sp.edit().putBoolean("tilt_hint", true).commit();

			LayoutInflater layoutInflater
			  = getLayoutInflater();
			RelativeLayout popUpView = (RelativeLayout) layoutInflater.inflate(R.layout.photoeditor_hint, null);
			m_frameHintWnd = new PopupWindow(popUpView);
			m_frameHintWnd.setBackgroundDrawable(new BitmapDrawable());
			m_frameHintWnd.setTouchInterceptor(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(m_frameHintWnd != null){
						m_frameHintWnd.dismiss();
						m_frameHintWnd = null;
					}
					return true;
				}
			});
			final View v = findViewById(R.id.phedt_mail_lo);
			m_frameHintWnd.setWidth(v.getWidth());
			m_frameHintWnd.setHeight(v.getHeight());
			m_frameHintWnd.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		}		
	}

	/**
	 * The tilt hint shares the frame hint's popup, so hiding either one dismisses whichever hint
	 * is showing.
	 */
	public void hideTiltHint(){
		hideFrameHint();
		
	}
	/**
	 * Dismisses the popup but keeps the reference in the field.
	 */
	public void hideFrameHint(){
		if(m_frameHintWnd != null){
			m_frameHintWnd.dismiss();
		}
	}
	
	
	@Override
	public void onBackStackChanged() {		
		final FragmentManager fm = getSupportFragmentManager();
		if(fm.getBackStackEntryCount() == 0){
			toolbarsManager.showMainToolbar();
		}
	}
}
