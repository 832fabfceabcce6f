/*
 * Shows a grid of Instagram image URLs from the Instagram API: either the signed-in user's own
 * recent media or their feed, as chosen by the arguments each factory method sets. onCreate reads
 * the token and content type, and onCreateView builds the grid and calls loadPhotos. loadPhotos
 * fetches one page on a background thread, parseResponse keeps the image URLs and stores the
 * next-page link in mNextUrl, and onPostExecute creates or extends the adapter. The scroll
 * listener calls loadPhotos again for later pages, and mLoading keeps page requests from
 * overlapping. Tapping a cell downloads the full image to a cache file and passes its path to the
 * hosting InstaPhotoGallery, which must be the activity because span and preview size are read
 * from it.
 */
package com.caltefen.flowercollage.ui.social.gallery;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.caltefen.flowercollage.R;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstaGalleryGridFragment extends Fragment{

	private static final String KEY_CONTENT_TYPE = "contenttype";
	/**
	 * These values are only stored in the arguments and compared against each other, so they need
	 * only differ.
	 */
	private static final int CONTENT_TYPE_FEED = 1743;
	private static final int CONTENT_TYPE_USER = 1751;
	private static final String KEY_INSTA_TOKEN = "instatoken";
	/**
	 * Both templates take the token through %s, and the feed request also asks for 60 items per
	 * page.
	 */
	private static final String USER_PHOTO_REQUEST = "https://api.instagram.com/v1/users/self/media/recent/?access_token=%s";
	private static final String FEED_BASE_PHOTO_REQUEST = "https://api.instagram.com/v1/users/self/feed/?access_token=%s&count=60";

	private ProgressBar mProgressBar;
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private InstaPhotosAdapter mAdapter;
	private int mContentType;
	private String mToken;
	/**
	 * Holds the next-page link from the last answer; empty means no page has loaded yet or there
	 * are no more pages, and doInBackground then builds a first-page URL from the templates.
	 */
	private String mNextUrl = "";
	/**
	 * Set when a page request starts and cleared in its onPostExecute on the main thread, so
	 * scroll events and a rebuilt view do not start a second request meanwhile.
	 */
	private boolean mLoading;


	/**
	 * Passing the values as arguments keeps them across recreation of the fragment by the fragment
	 * manager, which a constructor field would not.
	 */
	public static InstaGalleryGridFragment newFeedGreedInstance(String token) {
		InstaGalleryGridFragment fragment = new InstaGalleryGridFragment();
		Bundle args = new Bundle();
		args.putString(KEY_INSTA_TOKEN, token);
		args.putInt(KEY_CONTENT_TYPE, CONTENT_TYPE_FEED);
		fragment.setArguments(args);
		return fragment;
	}

	public static InstaGalleryGridFragment newUserGreedInstance(String token) {
		InstaGalleryGridFragment fragment = new InstaGalleryGridFragment();
		Bundle args = new Bundle();
		args.putString(KEY_INSTA_TOKEN, token);
		args.putInt(KEY_CONTENT_TYPE, CONTENT_TYPE_USER);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads back what the factory method stored; the token goes into every first-page request.
		mContentType = getArguments().getInt(KEY_CONTENT_TYPE);
		mToken = getArguments().getString(KEY_INSTA_TOKEN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_instagram_gallery, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.insta_loading_images_pb);
		mRecyclerView = (RecyclerView) view.findViewById(R.id.insta_img_gallery_rv);
		// The column count comes from the hosting activity, and the cast throws unless that
		// activity is an InstaPhotoGallery.
		mLayoutManager = new GridLayoutManager(getActivity(), ((InstaPhotoGallery)getActivity()).getSpan());
		mRecyclerView.setLayoutManager(mLayoutManager);
		// Reaching the end of the grid (by scrolling or when a page does not fill it) loads the next
		// page, if the last answer named one.
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// canScrollVertically(1) is false once the bottom of the grid is visible. After
				// the last page, parseResponse leaves mNextUrl empty, so no further load starts.
				if (!mLoading && !mNextUrl.isEmpty() && !recyclerView.canScrollVertically(1))
					loadPhotos();
			}
		});
		// A view rebuilt for a surviving fragment (its tab left and came back) shows the photos
		// already loaded; a load still running fills the new view when it ends.
		if (mAdapter != null) {
			mRecyclerView.setAdapter(mAdapter);
			mRecyclerView.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		} else if (!mLoading)
			loadPhotos();
		return view;
	}

	/**
	 * Turns one API answer into the standard-resolution URLs of items whose type is image; items
	 * of any other type are skipped. It also stores the next-page link, or clears it when
	 * pagination has none. Text that is not valid JSON, such as the empty string a failed request
	 * yields, throws JSONException, which is printed; the URLs gathered so far are returned and
	 * mNextUrl keeps its old value if pagination was not reached.
	 */
	private ArrayList<String> parseResponse(String data) {
		ArrayList<String> resList = new ArrayList<String>();
		try {
			JSONObject response = new JSONObject(data);
			JSONObject pagination = response.getJSONObject("pagination");
			if (pagination.has("next_url")){
				mNextUrl = pagination.getString("next_url");
			} else mNextUrl = "";
			JSONArray dataObjects = response.getJSONArray("data");
			
			for (int i = 0, length = dataObjects.length(); i < length; i++) {
				  JSONObject obj = dataObjects.getJSONObject(i);
				  if(obj.getString("type").equals("image")){
					  JSONObject imagesObj = obj.getJSONObject("images");
					  JSONObject standartResolution = imagesObj.getJSONObject("standard_resolution");
					  String imageURL = standartResolution.getString("url");
					  resList.add(imageURL);
				  }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resList;
	}

	/**
	 * Must be called on the main thread, because the AsyncTask is started here and mLoading is
	 * read and written on that thread.
	 */
	private void loadPhotos(){
		mLoading = true;
		AsyncTask<Void, Void, ArrayList<String>> photosLoader = new AsyncTask<Void, Void, ArrayList<String>>(){

				@Override
				protected ArrayList<String> doInBackground(Void... params) {
					StringBuilder responseStrBuilder = new StringBuilder();
					try {
						URL url = null;
						// A stored next-page link comes first; otherwise the first page is
						// requested, which is the user's own media for CONTENT_TYPE_USER and the
						// feed for any other type.
						if(!mNextUrl.isEmpty()){
							url = new URL(mNextUrl);
						} else if(mContentType == CONTENT_TYPE_USER) {
							if(mNextUrl.isEmpty()){
								url = new URL(String.format(USER_PHOTO_REQUEST, mToken));
							}
						} else {
							url = new URL(String.format(FEED_BASE_PHOTO_REQUEST, mToken));
						}
							
						 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						 try {
							 // An answer other than 200 leaves the builder empty, and
							 // parseResponse then returns an empty list.
							 if(conn.getResponseCode() == HttpURLConnection.HTTP_OK){
								BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
								String inputStr;
								while ((inputStr = streamReader.readLine()) != null)
									responseStrBuilder.append(inputStr);								
							 }
						} finally {
							 conn.disconnect();
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Network errors are printed and still fall through to parsing whatever text
					// was read.
					return parseResponse(responseStrBuilder.toString());
				}

				@Override
				protected void onPostExecute(ArrayList<String> result) {
					// Cleared first so the scroll listener can ask for the next page once this one
					// is shown.
					mLoading = false;
					if(mProgressBar != null)
						mProgressBar.setVisibility(View.GONE);
					// An empty page, including one from a failed request, shows the no-images
					// label even when earlier pages are already in the grid.
					if(result.isEmpty()){
						// Without a view (the screen was left) there is no label to show.
						if(getView() != null)
							getView().findViewById(R.id.insta_no_images_lbl).setVisibility(View.VISIBLE);
					} else {
						// The first load creates the adapter. Later loads (next pages) are appended
						// to its list.
						if(mAdapter == null){
							mAdapter = new InstaPhotosAdapter(result);
							// mRecyclerView is the view set by the latest onCreateView, so a load
							// that began before the view was rebuilt fills the new grid.
							mRecyclerView.setAdapter(mAdapter);
							mRecyclerView.setVisibility(View.VISIBLE);
							mRecyclerView.setHasFixedSize(false);
					} else {
							// Appends straight to the adapter's list, which is the list given to
							// its constructor, so getItemCount grows with it.
							mAdapter.mPhotosList.addAll(result);
							mAdapter.notifyDataSetChanged();
						}
					}
				}			
			};
		// Uses the thread pool so that page loads do not wait behind other AsyncTasks on the
		// default serial executor.
		photosLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Binds each URL in mPhotosList to a square cell; onPostExecute appends to the same list.
	 */
	class InstaPhotosAdapter extends RecyclerView.Adapter<InstaPhotosAdapter.InstaPhotoViewHolder> {

		private ArrayList<String> mPhotosList;

        InstaPhotosAdapter(ArrayList<String> list) {
        	super();
        	mPhotosList = list;
        }

        /**
         * Replaces the list without notifying the RecyclerView, so a caller must call
         * notifyDataSetChanged afterwards.
         */
        public void setPhotoList(ArrayList<String> list){
        	mPhotosList = list;
        }
        
		@Override
		public int getItemCount() {
			return mPhotosList.size();
		}

		@Override
		public void onBindViewHolder(InstaPhotoViewHolder holder, int position) {
			if(position >= mPhotosList.size()){
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.empty_photo));
			}
			holder.url = mPhotosList.get(position);
			// Each image is decoded at the activity's preview size and center-cropped to fill the
			// square, showing empty_photo while it loads and fab_item_add if it fails.
			int previewSize = ((InstaPhotoGallery)getActivity()).getImageSize();
			Picasso.with(getActivity()).load(holder.url).resize(previewSize, previewSize).centerCrop().placeholder(R.drawable.empty_photo).error(R.drawable.fab_item_add).into(holder.image);
		}

		@Override
		public InstaPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_item, parent, false);
	        return new InstaPhotoViewHolder(view);
		}

	    class InstaPhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	        ImageView image;
	        String url;

	        /**
	         * Sets each cell to a previewSize square; the holder is its own click listener, so a
	         * tap uses the url of the item bound to it at that moment.
	         */
	        public InstaPhotoViewHolder(View itemView) {
	            super(itemView);
	            int previewSize = ((InstaPhotoGallery)getActivity()).getImageSize();
	            image = (ImageView) itemView.findViewById(R.id.gallery_item_image);
	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(previewSize, previewSize);
	        	image.setLayoutParams(params);
	        	image.setOnClickListener(this);
	        }

	        @Override
	        public void onClick(View view) {
	        	// Downloads the tapped photo's full file while a 0 to 100 progress dialog is
	        	// shown, then opens the editor on it; the URL comes from the enclosing holder's
	        	// url field.
	        	AsyncTask<PhotoDescription, Integer, Boolean> downLoader = new AsyncTask<PhotoDescription, Integer, Boolean>(){
	        		private ProgressDialog mProgressDialog;
	        		private String absFileName;

	        		@Override
					protected void onPreExecute() {
						mProgressDialog = new ProgressDialog(getActivity());
						mProgressDialog.setTitle(R.string.fb_file_downloading_dlg_title);
						mProgressDialog.setIndeterminate(false);
						mProgressDialog.setMax(100);
						mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.show();
	        		}
					
	        		@Override
	        		protected void onProgressUpdate(Integer... values) {
	        			mProgressDialog.setProgress(values[0]);
	        		}
	        			
					@Override
					protected Boolean doInBackground(PhotoDescription... params) {
						boolean res = false;
						InputStream input = null;
						OutputStream output = null;
						HttpURLConnection connection = null;
						try {
				            URL url = new URL(InstaPhotoViewHolder.this.url);
				            connection = (HttpURLConnection) url.openConnection();
				            connection.connect();
				            // used to show a 0-100% progress bar
				            int fileLength = connection.getContentLength();

				            // Every download reuses one cache file name and deletes the previous
				            // file first, so only the last tapped photo is kept.
				            File tempFile = new File(getActivity().getCacheDir(), "insta_photo_temp.jpg");
				            if(tempFile.exists()){
				            	tempFile.delete();
				            }
				            absFileName = tempFile.getAbsolutePath();
				            
				            input = new BufferedInputStream(connection.getInputStream());
				            output = new FileOutputStream(tempFile);

				            byte data[] = new byte[1024];
				            long total = 0;
				            int count;
				            while ((count = input.read(data)) != -1) {
				                total += count;
				                // publishing the progress....
				                publishProgress((int) (total * 100 / fileLength));
				                output.write(data, 0, count);
				            }
				            
				            output.flush();
				            // Reached only when the whole stream has been copied; any exception
				            // leaves res false, so the editor is not opened.
				            res = true;
				        } catch (Exception e) {
				            e.printStackTrace();
				        } finally {
				        	connection.disconnect();
				            try {
				                if (output != null)
				                    output.close();
				                if (input != null)
				                    input.close();
				            } catch (IOException e) {
				                e.printStackTrace();
				            }
				        }
						
						return res;
					}
					
					@Override
					protected void onPostExecute(Boolean result) {
						mProgressDialog.dismiss();
						// On success the hosting activity opens the editor with the cached file
						// path.
						if(result){
							((InstaPhotoGallery)getActivity()).startPhotoEditor(absFileName);
						}
					}
	        	};
	        	downLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
			}	            
	    }

	}
	
}
