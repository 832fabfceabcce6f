/*
 * Offers the same share targets as a RecyclerView grid: position 0 is the preview, position 1 a
 * subtitle, and later positions map to mSortedItems shifted by two. onCreate reads the path and
 * size from the intent and starts LoadPreviewImage. It builds mSortedItems, with any Facebook
 * entry placed first, and sets a four-column GridLayoutManager in which the two header rows span
 * the full width. Icon clicks turn the adapter position back into an item and either start the
 * Facebook share task or send an explicit intent. mPreview is filled later by the background task,
 * and only row 0 is refreshed.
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
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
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

public class ImageSharingActivityRV extends AppCompatActivity {
	public static final int IMAGE_SHARING_RES_CODE = 23234;
	public static final String IMAGE_FULL_PATH = "imgpath";
	public static final String IMAGE_VIEW_SIZE = "imgsize";
	private static final String FACEBOOK_NAME = "Facebook";
	/**
	 * Facebook packages are left out because setItems handles that package separately and always
	 * puts it first.
	 */
	private static final String []  SHARING_DEST_APPS = {
															"com.google.android.apps.plus",
															"com.google.android.apps.docs",
															"com.google.android.keep",
															"com.instagram.android", 
															"com.dropbox.android",
															"com.whatsapp",
															"com.twitter.android", 
															"com.android.email",
															"com.google.android.gm",
															"com.skype.raider",
															"com.motorola.messaging" };
	private ArrayList <ListItem> mSortedItems;
	private HashSet<String> mSharingDestApps = new HashSet<String> (Arrays.asList(SHARING_DEST_APPS));
	private String mImagePath;
	private int mImageSize;
	
	private RecyclerView mRecyclerView;
	private GridLayoutManager mLayoutManager;
	private SharingDestsAdapter mAdapter;
	/**
	 * Null until LoadPreviewImage succeeds; until then row 0 binds a null bitmap.
	 */
	private Bitmap mPreview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_sharing_rv);

        Toolbar toolbar = (Toolbar) findViewById(R.id.img_sharing_toolbar_rv);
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
		// Only the intent is read; after recreation getIntent returns the same launch intent, so
		// no saved state is needed.
		Intent intent = getIntent();
		mImagePath = intent.getExtras().getString(IMAGE_FULL_PATH);
		mImageSize = intent.getExtras().getInt(IMAGE_VIEW_SIZE);

		// onPostExecute runs on the main thread, so it cannot run before this onCreate returns and
		// mAdapter is set.
		new LoadPreviewImage().execute();

		String defaultApplication = Settings.Secure.getString(getContentResolver(), "sms_default_application");
		mSharingDestApps.add(defaultApplication);
		setItems();
		
		mLayoutManager = new GridLayoutManager(this, 4);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			
			@Override
			public int getSpanSize(int position) {
				// Headers take all 4 spans and icons take 1, so positions 0 and 1 each fill a row
				// and icons pack four to a row. mAdapter is assigned below, but the lookup is only
				// called during layout, after setAdapter.
				return mAdapter.getItemViewType(position) == SharingDestsAdapter.HOLDER_TYPE_IMAGE || mAdapter.getItemViewType(position) == SharingDestsAdapter.HOLDER_TYPE_SUBTITLE ? 4 : 1;
			}
		});
		
		mAdapter = new SharingDestsAdapter();
		mRecyclerView = (RecyclerView) findViewById(R.id.sharing_dests);
		mRecyclerView.setLayoutManager(mLayoutManager);																																		
		mRecyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
			
			@Override
			public boolean onInterceptTouchEvent(RecyclerView arg0, MotionEvent arg1) {
				// Returning false lets every touch through to the item views, so their click
				// listeners still fire.
				return false;
			}
			
			@Override
			public void onTouchEvent(RecyclerView arg0, MotionEvent arg1) {
			}
			
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean arg0) {
			}
		});
		mRecyclerView.setAdapter(mAdapter);
	}
	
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
		     Log.d("APP", "Name: " + packageClassName + " Packege:" + packageName);

		     CharSequence label = resInfo.loadLabel(pm);
		     Drawable icon = resInfo.loadIcon(pm);

		     // The Facebook entry gets the fixed label and an empty package and class, and is
		     // added straight to the list, ahead of every preferred app. Each resolved activity of
		     // that package adds its own entry.
		     if (packageName.equals("com.facebook.katana")) {
			     ListItem item = new ListItem(FACEBOOK_NAME, icon, "", "");
			     mSortedItems.add(item);
			     continue;
			}
		     
		     ListItem item = new ListItem(label.toString(), icon, packageName, packageClassName);
		     allItems.put(packageName, item);
		  
		 }

		 
		 // Preferred packages follow in array order, then the default SMS app, then the rest in
		 // unspecified HashMap order.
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
	 * Decodes a private file with the given density and returns null on any failure, closing the
	 * stream it opened.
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

	
	class SharingDestsAdapter extends RecyclerView.Adapter<SharingDestsAdapter.ViewHolder> {

		static final int HOLDER_TYPE_IMAGE = 0;
		static final int HOLDER_TYPE_SUBTITLE = 1;
		static final int HOLDER_TYPE_ICON = 2;
		
		@Override
		public int getItemCount() {
			// Two header rows come before the icons, e.g. 5 apps give 7 positions.
			return mSortedItems.size() + 2;
		}
		
		@Override
		public void onBindViewHolder(ViewHolder vh, int position) {
			int type = getItemViewType(position);
			switch (type) {
			case HOLDER_TYPE_IMAGE:
				((ImageView)vh.itemView).setImageBitmap(mPreview);
				break;
			case HOLDER_TYPE_ICON:
				((ImageView)vh.itemView).setImageDrawable(mSortedItems.get(position - 2).icon);
				break;

			// The subtitle row binds nothing; its text comes entirely from its layout.
			default:
				break;
			}
			
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
			ViewHolder vh = null;
			LayoutInflater inflater = LayoutInflater.from(ImageSharingActivityRV.this);
			switch (type) {
			case HOLDER_TYPE_IMAGE:
				View view = inflater.inflate(R.layout.item_image_sharing_image, parent, false);
				vh = new ImageHolder(view);
				break;

			case HOLDER_TYPE_SUBTITLE:
				view = inflater.inflate(R.layout.item_image_sharing_subtitle, parent, false);
				vh = new SubTitleHolder(view);
				break;

			case HOLDER_TYPE_ICON:
				// Icon cells reuse the image layout, and each gets an IconHolder so it responds to
				// clicks.
				view = inflater.inflate(R.layout.item_image_sharing_image, parent, false);
				vh = new IconHolder(view);
				break;

			default:
				break;
			}
			// getItemViewType returns only the three known types, so the null from the default
			// branch is never returned.
			return vh;
		}
		

		@Override
		public int getItemViewType(int position) {
			// Positions 0 and 1 are always the headers, even when mSortedItems is empty.
			int type = 0;
			switch (position) {
			case 0:
				type = HOLDER_TYPE_IMAGE;
				break;
			case 1:
				type = HOLDER_TYPE_SUBTITLE;
				break;

			default:
				type = HOLDER_TYPE_ICON;
				break;
			}
			return type;
		}
		
		/**
		 * Common base so the adapter's generic type can hold all three holder kinds; only
		 * IconHolder adds behaviour.
		 */
		abstract class ViewHolder extends RecyclerView.ViewHolder {

			public ViewHolder(View itemView) {
				super(itemView);
			}
			
		}
		
		class ImageHolder extends ViewHolder {
			public ImageHolder(View itemView) {
				super(itemView);
			}
		}
		
		class SubTitleHolder extends ViewHolder { 
			public SubTitleHolder(View itemView) {
				super(itemView);
			}
		}

		class IconHolder extends ViewHolder implements android.view.View.OnClickListener {
			public IconHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				// The position is looked up at click time, because a holder is reused for
				// different rows. NO_POSITION (-1) fails the check below, as do the header rows.
				int position = mRecyclerView.getChildAdapterPosition(v);
				if (position > 1) {
					ListItem item = mSortedItems.get(position - 2);
					// Only the item built for com.facebook.katana matches. Its packageName is empty,
					// so it must not reach setPackage.
					if (item.name.equals(FACEBOOK_NAME)) {
						new FBLoadSharedImage().execute();
					} else {
						Intent i = new Intent(Intent.ACTION_SEND);
						i.setType("image/jpeg");
						i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mImagePath)));
						i.putExtra(Intent.EXTRA_TEXT, getString(R.string.img_sharing_content_sign));   
				        i.setPackage(item.packageName); 
				        i.setClassName(item.packageName, item.packageClassName);
				        startActivity(i);
				     }
				 }
			}
			
		}
		
	}

		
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
	 * Decodes the preview at mImageSize on each side with centerCrop, using a blocking Picasso get
	 * on a worker thread.
	 */
	private class LoadPreviewImage extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				bitmap = Picasso.with(ImageSharingActivityRV.this)
							.load(new File(mImagePath))
							.resize(mImageSize, mImageSize)
							.centerCrop()
							.placeholder(R.drawable.empty_photo)
							.error(R.drawable.fab_item_add)
							.get();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			// A failed load keeps the previous preview rather than clearing it.
			if (result != null) {
			    mPreview = result;
			    if (mAdapter != null) {
			    	// Rebinds only row 0, so the icon rows are not redrawn.
			    	mAdapter.notifyItemChanged(0);
			    }
			}
		}
		
	}

	/**
	 * Decodes the full-size file off the main thread and then opens the Facebook share dialog with
	 * it; a failed decode passes a null bitmap on.
	 */
	private class FBLoadSharedImage extends AsyncTask<Void, Void, Bitmap> {

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			try {
				bitmap = Picasso.with(ImageSharingActivityRV.this).load(new File(mImagePath)).get();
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
			
			ShareDialog.show(ImageSharingActivityRV.this, content);
		}
		
	}

}
