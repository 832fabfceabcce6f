/*
 * Shows a grid of the signed-in user's Facebook album photos and sends a chosen photo through an
 * editor and then a sharing screen. onCreate sets up the banner and interstitial ads, the toolbar
 * and the grid. It reads the grid's column count and cell size from the launching intent, then
 * starts one Graph API request for albums with up to 15 photos each. The response is parsed off
 * the main thread into PhotoDescription items that feed FbPhotosAdapter. The adapter calls back
 * into startPhotoEditor once a tapped photo is downloaded, and the editor's result comes back
 * through onActivityResult to showSharingActivity.
 */
package com.caltefen.flowercollage.ui.social.gallery;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltefen.flowercollage.ImageSharingActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.adv.InterstitialWorker;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotoGallery extends AppCompatActivity{

    /**
     * Intent extra keys the launcher must supply; onCreate reads both with getInt, so a missing
     * key reads as 0 columns or a 0-sized cell.
     */
    public static final String KEY_SPAN_COUNT = "spans";
    public static final String KEY_IMAGE_SIZE = "imagesize";
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private FbPhotosAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    private InterstitialWorker mIw;
    /**
     * Edge length of each square grid cell; it is passed to the adapter for thumbnails and doubled
     * for the sharing preview.
     */
    private int mImageSize;
    /**
     * Captured once in onCreate from the SDK's current token and used for the single Graph request
     * below.
     */
    private AccessToken accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_gallery);

        AdView mAdView = (AdView) findViewById(R.id.mainAdView);
        // Interstitial meant for after the editor returns; it is replaced by a fresh instance
        // further down before onActivityResult can use it.
        mIw = new InterstitialWorker(this, getString(R.string.admob_inter));
        mIw.initInterstitialAd();
        // A separate interstitial is loaded and shown right away on entry, independent of mIw.
        InterstitialWorker mDownloadingIw = new InterstitialWorker(this, getString(R.string.admob_inter));
        mDownloadingIw.initInterstitialAd();
        mDownloadingIw.showInterstitialAd();
        AdRequest adRequest = new AdRequest.Builder()
                                .build();

        mAdView.loadAd(adRequest);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.fb_gallery_toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_keyboard_backspace_white_24dp);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        // The navigation arrow simply finishes this activity rather than acting as an up button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extras bundle must be present, because getInt is called on it directly for both keys
        // below.
        Bundle data = getIntent().getExtras();

        mIw = new InterstitialWorker(this, getString(R.string.admob_inter));
        mIw.initInterstitialAd();

        mProgressBar = (ProgressBar) findViewById(R.id.sng_loading_images_pb);
        mLayoutManager = new GridLayoutManager(this, data.getInt(KEY_SPAN_COUNT));
        mImageSize = data.getInt(KEY_IMAGE_SIZE);
        mRecyclerView = (RecyclerView) findViewById(R.id.sng_gallery_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Fixed size holds only while the grid is empty and hidden; it is switched off once the
        // adapter is attached after the response.
        mRecyclerView.setHasFixedSize(true);
        accessToken = AccessToken.getCurrentAccessToken();
        // Runs asynchronously; the progress bar stays visible until the parsed result reaches
        // onPostExecute.
        requestFBFriendsPhoto();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 432 is the request code used in startPhotoEditor, so only editor results are handled
        // here.
        if(requestCode == 432){
            if (resultCode == RESULT_OK) {
                // The editor reports its saved file under this extra; scanning it adds the new
                // image to the media store before it is shared.
                String resFilePath = data.getExtras().getString("result_path_image_full");

                MediaScannerConnection.scanFile(this, new String[]{resFilePath}, null, null);
                showSharingActivity(resFilePath);
                mIw.showInterstitialAd();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Asks the Graph API for the current user's albums, each with up to 15 photos carrying a
     * thumbnail URL and the image variants, then parses and shows them. JSON parsing is handed to
     * a pooled AsyncTask so that the view updates happen in onPostExecute on the UI thread.
     */
    private void requestFBFriendsPhoto() {
        Log.d("FacebookGallery", "requestFBFriendsPhoto() start");
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object,  GraphResponse response) {
                        Log.d("FacebookGallery", "requestFBFriendsPhoto() request completed");
                        new AsyncTask<JSONObject, Void, ArrayList<PhotoDescription>>(){

                            @Override
                            protected ArrayList<PhotoDescription> doInBackground(JSONObject... params) {
                                Log.d("FacebookGallery", "requestFBFriendsPhoto() doInBackground() start");
                                ArrayList<PhotoDescription> photoList = new ArrayList<PhotoDescription>();
                                // A null object leaves the list empty, which later shows the
                                // no-images label instead of the grid.
                                if(params[0] != null) {
                                    try {
                                        Log.d("JSON", params.toString());
                                        // Any missing key or malformed entry throws JSONException,
                                        // which stops parsing for all remaining albums; photos
                                        // already added are still returned.
                                        JSONArray albums = params[0].getJSONObject("albums").getJSONArray("data");
                                        for (int albIdx = 0; albIdx < albums.length(); albIdx += 1) {
                                            JSONObject album = albums.getJSONObject(albIdx);
                                            // Albums without a photos field are skipped rather
                                            // than failing the whole parse.
                                            if (album.has("photos")) {

                                                JSONArray photos = album.getJSONObject("photos").getJSONArray("data");
                                                for (int i = 0; i < photos.length(); i += 1) {
                                                    JSONObject aPhoto = photos.getJSONObject(i);
                                                    PhotoDescription descr = new PhotoDescription();
                                                    descr.name = aPhoto.getString("id");
                                                    descr.thumbUrl = aPhoto.getString("picture");
                                                    // Only the first entry of images supplies the
                                                    // full-size URL and its width and height; the grid
                                                    // thumbnail comes from picture instead.
                                                    descr.url = aPhoto.getJSONArray("images").getJSONObject(0).getString("source");
                                                    descr.width = aPhoto.getJSONArray("images").getJSONObject(0).getInt("width");
                                                    descr.height = aPhoto.getJSONArray("images").getJSONObject(0).getInt("height");
                                                    photoList.add(descr);
                                                }
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.d("FacebookGallery", "requestFBFriendsPhoto() doInBackground() exception" + e.getMessage());
                                    }
                                    Log.d("FacebookGallery", "requestFBFriendsPhoto() doInBackground() finish");
                                }
                                return photoList;
                            }

                            @Override
                            protected void onPostExecute(ArrayList<PhotoDescription> result) {
                                Log.d("FacebookGallery", "requestFBFriendsPhoto() postExecure() start");
                                if(mProgressBar != null){
                                    mProgressBar.setVisibility(View.GONE);
                                }
                                // An empty list shows the label and leaves the grid hidden; the
                                // first non-empty result creates the adapter, and any later one
                                // replaces its list in place.
                                if(result.isEmpty()){
                                    Log.d("FacebookGallery", "requestFBFriendsPhoto() postExecure() result is empty");
                                    TextView noPhotoLbl = (TextView) findViewById(R.id.sng_no_images_lbl);
                                    noPhotoLbl.setVisibility(View.VISIBLE);
                                } else if(mAdapter == null){
                                    Log.d("FacebookGallery", "requestFBFriendsPhoto() postExecure() new Adapter");
                                    mAdapter = new FbPhotosAdapter(result, mImageSize, FacebookPhotoGallery.this);
                                    mRecyclerView.setAdapter(mAdapter);
                                    mRecyclerView.setVisibility(View.VISIBLE);
                                    mRecyclerView.setHasFixedSize(false);
                                }else{
                                    Log.d("FacebookGallery", "requestFBFriendsPhoto() postExecure() refresh Adapter");
                                    mAdapter.setPhotoList(result);
                                    mAdapter.notifyDataSetChanged();
                                }

                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);

                    }
                });
        Bundle parameters = new Bundle();
        // Field expansion limits each album's photos edge to 15 items and asks only for name,
        // picture and images per photo.
        parameters.putString("fields", "albums{name, photos.limit(15){name, picture,images}}");
        request.setParameters(parameters);
        request.executeAsync();
        Log.d("FacebookGallery", "requestFBFriendsPhoto() finish");
    }


    /**
     * Called by FbPhotosAdapter once a tapped photo is in the cache; the editor gets the file path
     * plus a resource-factory class name and a banner ad id from string resources.
     */
    public void startPhotoEditor(String imagePath) {
        Intent intent = new Intent(this, PhotoEditorActivity.class);
        intent.putExtra("key_source", imagePath);
        intent.putExtra("resclassname", getString(R.string.photo_res_factory));
        intent.putExtra("adId", getString(R.string.admob_banner));
        startActivityForResult(intent, 432);
    }

    public void showSharingActivity(String path) {
        Intent startIntent = new Intent(this, ImageSharingActivity.class);
        startIntent.putExtra(ImageSharingActivity.IMAGE_FULL_PATH, path);
        // The sharing preview is twice the grid cell size, so a cell size of 300 gives 600.
        startIntent.putExtra(ImageSharingActivity.IMAGE_VIEW_SIZE, mImageSize * 2);
        // IMAGE_SHARING_RES_CODE is not matched in onActivityResult, so its result goes to the superclass.
        startActivityForResult(startIntent, ImageSharingActivity.IMAGE_SHARING_RES_CODE);
    }

}
