/*
 * Shows a square preview of a saved image, a grid of apps that accept a JPEG through ACTION_SEND,
 * and a print button. onCreate reads the path and size from the launch extras or the saved state,
 * starts the preview load, and calls setItems to fill mSortedItems. It then inflates rows of three
 * cells and tags each cell with its index into mSortedItems. onClick reads that tag back: the
 * Facebook entry goes through LoadSharedImage to the share dialog, and every other entry gets an
 * explicit send intent. The print listener wraps the same file in a print job and hands it to
 * PrintUtil.
 */
package com.caltefen.flowercollage;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.caltefen.photoeditor.Logs;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.hp.mss.hpprint.model.ImagePrintItem;
import com.hp.mss.hpprint.model.PrintItem;
import com.hp.mss.hpprint.model.PrintJobData;
import com.hp.mss.hpprint.model.asset.ImageAsset;
import com.hp.mss.hpprint.util.ImageLoaderUtil;
import com.hp.mss.hpprint.util.PrintUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Acts as the click listener for every destination cell, so onClick must tell cells apart by their
 * tag.
 */
public class ImageSharingActivity extends AppCompatActivity implements View.OnClickListener{
	public static final int IMAGE_SHARING_RES_CODE = 23234;
	public static final String IMAGE_FULL_PATH = "imgpath";
	/**
	 * Side length in pixels of the square preview, used for both width and height in the resize.
	 */
	public static final String IMAGE_VIEW_SIZE = "imgsize";
	/**
	 * Compared with the label the package manager reports, not with a package name, so the match
	 * only works when that app's label is exactly this text.
	 */
	private static final String FACEBOOK_NAME = "Facebook";
	/**
	 * The order here becomes the order at the front of the grid, because setItems walks this array
	 * first.
	 */
	private static final String []  SHARING_DEST_APPS = {	"com.whatsapp",
															"com.facebook.katana",
															"com.facebook.orca", 
															"com.viber.voip",
															"com.google.android.apps.plus",
															"com.google.android.apps.docs",
															"com.google.android.keep",
															"com.instagram.android", 
															"com.dropbox.android", 
															"com.twitter.android", 
															"com.android.email",
															"com.google.android.gm",
															"com.skype.raider",
															"com.motorola.messaging" };
	/**
	 * Built once in setItems, and the grid cells keep indexes into it, so its order must not
	 * change after onCreate.
	 */
	private ArrayList <ListItem> mSortedItems;
	/**
	 * Preferred packages plus the default SMS app added in onCreate; as a HashSet, its iteration
	 * order is unspecified.
	 */
	private HashSet<String> mSharingDestApps = new HashSet<String> (Arrays.asList(SHARING_DEST_APPS));
	private String mImagePath;
	private int mImageSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_sharing);

        Toolbar toolbar = (Toolbar) findViewById(R.id.img_sharing_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_clear_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setTitle(R.string.img_sharing_tb_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				setResult(RESULT_OK);
				finish();
			}
		});
        
		ImageView preview = (ImageView) findViewById(R.id.sharing_img_view);
		// A null bundle means a fresh launch, so the extras are read. Otherwise the values come
		// back under the keys onSaveInstanceState writes. A fresh launch needs both extras
		// present.
		if (savedInstanceState == null) {
			Intent intent = getIntent();		
			mImagePath = intent.getExtras().getString(IMAGE_FULL_PATH);
			mImageSize = intent.getExtras().getInt(IMAGE_VIEW_SIZE);
		} else {
			mImagePath = savedInstanceState.getString("path");
			mImageSize = savedInstanceState.getInt("size");
		}
		
		final File imgFile = new  File(mImagePath);
		// Picasso loads off the main thread, shows empty_photo until the file decodes, and shows
		// fab_item_add if the load fails. The image is scaled to mImageSize on each side, and
		// centerCrop trims the overflow.
		Picasso.with(this).load(imgFile)
		 .resize(mImageSize, mImageSize)
		 .centerCrop()
		 .placeholder(R.drawable.empty_photo)
		 .error(R.drawable.fab_item_add)
		 .into(preview);
		// The setting can be null when no default SMS app is set; the HashSet accepts null, and
		// containsKey(null) in setItems then finds nothing.
		String defaultApplication = Settings.Secure.getString(getContentResolver(), "sms_default_application");
		mSharingDestApps.add(defaultApplication);
		setItems();
		
		TableLayout grid = (TableLayout) findViewById(R.id.sharing_dests_grid);
		int size = mSortedItems.size();
		// One row per three items, e.g. 7 items gives i = 0, 3, 6: two full rows and a last row
		// with only its first cell filled. Unfilled cells keep their layout defaults and get no
		// click listener. The i < size test below always holds inside the loop.
		for (int i = 0; i < size; i+=3) {
			TableRow row = (TableRow)LayoutInflater.from(this).inflate(R.layout.image_sharing_dests_row, null);
			if (i < size) {
				TextView imgView = (TextView)row.findViewById(R.id.shar_dest_icon1);
				imgView.setCompoundDrawablesWithIntrinsicBounds(null, mSortedItems.get(i).icon, null, null);
				imgView.setText(mSortedItems.get(i).name);
				// The boxed Integer tag is what onClick casts back to find the item.
				imgView.setTag(i);
				imgView.setOnClickListener(this);
			}
			
			if (i+1 < size) {
				TextView imgView2 = (TextView)row.findViewById(R.id.shar_dest_icon2);
				imgView2.setCompoundDrawablesWithIntrinsicBounds(null, mSortedItems.get(i+1).icon, null, null);
				imgView2.setTag(i+1);
				imgView2.setText(mSortedItems.get(i+1).name);
				imgView2.setOnClickListener(this);
			}
			if (i+2 < size) {
				TextView imgView3 = (TextView)row.findViewById(R.id.shar_dest_icon3);
				imgView3.setCompoundDrawablesWithIntrinsicBounds(null, mSortedItems.get(i+2).icon, null, null);
				imgView3.setTag(i+2);
				imgView3.setText(mSortedItems.get(i+2).name);
				imgView3.setOnClickListener(this);
			}
			grid.addView(row);
		}
		
		ImageButton printPicBtn = (ImageButton)findViewById(R.id.printPicBtn);
		printPicBtn.setOnClickListener(onPrintPicBtnClickListener);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones onCreate reads when it restores.
		outState.putString("path", mImagePath);
		outState.putInt("size", mImageSize);
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Collects activities that handle ACTION_SEND for image/jpeg, skipping this app and any
	 * package containing "com.caltefen". Results are keyed by package, so if a package resolves to
	 * several activities only the last one is kept. Preferred packages come first, then the rest
	 * in HashMap iteration order, which is unspecified.
	 */
	private void setItems() {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");

		 PackageManager pm = getPackageManager();
		 List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);

		 HashMap<String, ListItem> allItems = new HashMap<String, ListItem>();
		
		 mSortedItems = new ArrayList <ListItem>();

		 for(ResolveInfo resInfo : resInfos) {
		     String packageName = resInfo.activityInfo.packageName;

			if (packageName.equals(getPackageName()) || packageName.contains("com.caltefen"))
				continue;
			
		     String packageClassName = resInfo.activityInfo.name;
		     Log.d("APP", "Name: " + packageClassName + " Packege: LoadLabel: "+resInfo.loadLabel(pm));

		     CharSequence label = resInfo.loadLabel(pm);
		     Drawable icon = resInfo.loadIcon(pm);

		      
		     ListItem item = new ListItem(label.toString(), icon, packageName, packageClassName);
		     allItems.put(packageName, item);
		  
		 }

		 
		 for(String packName : SHARING_DEST_APPS) {
			if (allItems.containsKey(packName)) {
				mSortedItems.add(allItems.remove(packName));
			}
		 }
		 // The preferred set adds the default SMS app, which follows the listed packages.
		 for(String packName : mSharingDestApps) {
			if (allItems.containsKey(packName)) {
				mSortedItems.add(allItems.remove(packName));
			}
		 }
		 Collection<ListItem> otherApp = allItems.values();
		 mSortedItems.addAll(otherApp);

    }
	
	/**
	 * Opens a file from the app's private storage and decodes it with inDensity set to the given
	 * density. Any Throwable, including a missing file, yields null. The stream is closed whenever
	 * it was opened.
	 */
	public Drawable loadImageFromFilesystem(String filename, int originalDensity) {
	    // Attempt to load image
	    Drawable drawable = null;
	    InputStream is = null;
	    BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inDensity = originalDensity;
	    try {
	        is = openFileInput(filename);
	        drawable = Drawable.createFromResourceStream(getResources(), null, is , filename, opts);
	    } catch (Throwable t) {
	    } finally {
	        // Close stream
	        if (null != is) {
	            try { is.close(); } catch (Throwable t1) { }
	        }
	    }
	    return drawable;
	}

	@Override
	public void onClick(View v) {
		// The tag is the index set in onCreate, so it is always within mSortedItems.
		int index = (Integer)v.getTag();
		ListItem item = mSortedItems.get(index);
		Logs.getInstance().photoShared(item.name);
		if (item.name.equals(FACEBOOK_NAME)) {
			// Runs on the thread pool so the full-size decode is not queued behind other serially
			// run AsyncTasks.
			new LoadSharedImage().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/jpeg");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
			i.putExtra(Intent.EXTRA_TEXT, getString(R.string.img_sharing_content_sign));   
	        // packageName and packageClassName name the app and its activity, so the intent goes
	        // straight to that app without a chooser.
	        i.setPackage(item.packageName); 
	        // Naming both the package and the activity class makes this an explicit intent, so
	        // startActivity opens that one activity.
	        i.setClassName(item.packageName, item.packageClassName);
	        startActivity(i);
	     }

	}

	/**
	 * Adapter over mSortedItems that shows only each item's icon. It reads the list live, so it
	 * reflects whatever setItems last built.
	 */
	class ShareAdapter extends BaseAdapter
	{
		
		@Override
		public int getCount() {
			return mSortedItems.size();
		}

		@Override
		public ListItem getItem(int position) {
			return mSortedItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView v;
			// Reuses the recycled view when one is offered and inflates a new one otherwise.
			if (convertView == null) {
				v = (ImageView)getLayoutInflater().inflate(R.layout.share_apps_grid_item, null, false);
				
			} else {
				v = (ImageView) convertView;
			}

			v.setImageDrawable(mSortedItems.get(position).icon);
			return v;
		}
	}

		
	/**
	 * One share target: label, icon, package name and activity class name.
	 * toString returns the label.
	 */
	class ListItem
	{
		public final String name;
		public final Drawable icon;
		public final String packageName;
		public final String packageClassName;
		
		public ListItem(String text, Drawable icon, String packName, String packCName ) {
			name = text;
			this.icon = icon;
			packageName = packName;
			packageClassName = packCName;
		}
		public String toString() 
		{
			return name;
		}
	}
	
	/**
	 * Decodes the full-size image with Picasso's blocking get on a worker thread, then builds the
	 * share content on the main thread. On an IOException the bitmap is null and is still passed
	 * to the builder.
	 */
	private class LoadSharedImage extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				bitmap = Picasso.with(ImageSharingActivity.this).load(new File(mImagePath)).get();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			SharePhoto photo = new SharePhoto.Builder()
		    .setBitmap(result)
		    .build();
			
			SharePhotoContent content = new SharePhotoContent.Builder()
		    .addPhoto(photo)
		    .build();
			
			// The SDK dialog takes the bitmap itself rather than a file URI, which is why this
			// path needs the decode above.
			ShareDialog.show(ImageSharingActivity.this, content);
		}
		
	}
	
	private View.OnClickListener onPrintPicBtnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// An empty path means there is nothing to print, so the click does nothing.
			if (!mImagePath.isEmpty()) {
				// Loads the bitmap from the path and sizes it as a 4 by 5 inch asset for the print
				// layout.
				ImageAsset bitmapAsset = 
						new ImageAsset(ImageSharingActivity.this,
								ImageLoaderUtil.getImageBitmap(mImagePath), 
								ImageAsset.MeasurementUnits.INCHES, 4, 5);
				PrintItem printItem = new ImagePrintItem(bitmapAsset);
				PrintJobData printJobData = new PrintJobData(ImageSharingActivity.this, printItem);
				// Set the print job name
				printJobData.setJobName("Example");		

				// Specify print attributes as desired
				PrintAttributes printAttributes = new PrintAttributes.Builder()
						.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
				        .build();
				printJobData.setPrintDialogOptions(printAttributes);

				// PrintUtil holds the job data statically, so it is set before print reads it.
				PrintUtil.setPrintJobData(printJobData);
				PrintUtil.print(ImageSharingActivity.this);
				// Logged once the print flow is launched, not when printing completes.
				Logs.getInstance().photoPrinted("print");
			}
		}
	};

}
