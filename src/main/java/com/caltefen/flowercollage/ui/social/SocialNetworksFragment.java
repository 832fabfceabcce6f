/*
 * Shows a social-networks screen with Facebook Like and Google +1 buttons, a Facebook card and an
 * Instagram card, and a native ad card. Each card shows a login button until a token exists, then
 * a row of up to four square photo previews. The Facebook token comes from the SDK's current
 * AccessToken after the LoginButton callback. The Instagram token comes back from a login activity
 * and is kept in the "instagram" SharedPreferences. The preview side is measured by a layout
 * listener on the Facebook card, and the previews are downloaded synchronously with Picasso inside
 * AsyncTasks, then added as ImageViews on the main thread. MainActivity asks for login state and
 * triggers logout through INetworksLogout, and it refreshes its options menu after each login
 * here.
 */
package com.caltefen.flowercollage.ui.social;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.ui.social.gallery.FacebookPhotoGallery;
import com.caltefen.flowercollage.ui.social.gallery.InstaPhotoGallery;
import com.caltefen.flowercollage.ui.social.gallery.PhotoDescription;
import com.caltefen.flowercollage.ui.social.instagramAPI.InstaLoginDialogActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.widget.LikeView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialNetworksFragment extends Fragment implements MainActivity.INetworksLogout, AdListener, View.OnClickListener {

    /**
     * Read permissions handed to the Facebook login button in initFacebookCard through
     * Arrays.asList.
     */
    private static final String[] FACEBOOK_PERMISSIONS = {"user_friends,user_photos"};
    /**
     * Request code the +1 button is initialized with on every onResume.
     */
    private static final int REQUEST_CODE = 0;
    /**
     * Passed to the Like view's second setObjectIdAndType call in initFacebookCard, right after
     * the app id.
     */
    private static final String FB_LIKEBTN_TARGET_URL = "YOUR_FACEBOOK_PAGE_ID";
    private static final String APPURL = "https://play.google.com/store/apps/details?id=com.caltefen.flowercollage";
    /**
     * Format template whose %1$s is replaced by the Instagram token; count=4 matches
     * PREVIEW_COUNT, so at most four recent media come back.
     */
    private static final String USER_PHOTO_REQUEST = "https://api.instagram.com/v1/users/self/media/recent/?access_token=%1$s&count=4";
    /**
     * Code for the Play services resolution started in onConnectionFailed; onActivityResult only
     * logs whether it returned RESULT_OK.
     */
    private static final int RESOLV_CONNECTING_REQUEST_CODE = 1232;
    /**
     * No branch in onActivityResult handles this code, so the result goes to callbackManager and
     * then to super.
     */
    public static final int FB_GALLERY_REQUEST_CODE = 16321;
    public static final int INSTA_LOGIN_REQ_CODE = 18634;
    /**
     * onActivityResult accepts this code and does nothing with the result.
     */
    public static final int INSTA_GALLERY_REQUEST_CODE = 2122;
    /**
     * Most previews a card shows: it caps the Facebook parsing loop and divides the card width
     * when the preview side is measured.
     */
    static final int PREVIEW_COUNT = 4;
    /**
     * Bundle keys for the two measured sizes, written in onSaveInstanceState and read back in
     * onCreate.
     */
    static final String KEY_PREVIEW_SIZE = "previewsize";
    static final String KEY_LOGOVIEW_SIZE = "logoviewsize";

    /**
     * Facebook token used by requestFBPhoto. It is read in onCreate, replaced on login success and
     * cleared on logout, and initFacebookCard treats null as logged out.
     */
    private AccessToken accessToken;

    /**
     * Must receive every onActivityResult so that the login button's registered callback,
     * mFBListener, gets called.
     */
    private CallbackManager callbackManager;
    private LoginButton mFbLogingButton;
    private LikeView mAppLikeButton;
    private PlusOneButton mAppPlusOneButton;
    private LinearLayout mFacebookGall;
    /**
     * Side in pixels of each square preview, 0 until the Facebook card is first measured; while it
     * is 0 the Facebook task downloads nothing.
     */
    private int mPreviewSize;
    /**
     * Header height used as the logo's square size; a later measure of 0 keeps the old value.
     */
    private int mLogoViewHeight;
    private ImageView mInstaLoginBtn;
    private LinearLayout mInstaGallery;
    private CardView adView;
    private AdChoicesView adChoicesView;
    /**
     * Non-null once loadNativeAd has started a load; onError sets it back to null so a later
     * loadNativeAd can try again.
     */
    private NativeAd nativeAd;

    /**
     * Login button callback; success swaps the button for the gallery and starts loading its
     * previews.
     */
    private FacebookCallback<LoginResult> mFBListener = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            mFbLogingButton.setVisibility(View.GONE);
            // Takes the token the SDK now holds as current, which requestFBPhoto then uses for its
            // Graph request.
            accessToken = AccessToken.getCurrentAccessToken();
            mFacebookGall.setVisibility(View.VISIBLE);
            requestFBPhoto(mFacebookGall);
            // MainActivity's menu shows the log-out item from now on.
            getActivity().supportInvalidateOptionsMenu();
        }

        @Override
        public void onCancel() {
            // Cancel and error only log; the login button stays visible, so the user can simply
            // try again.
            Log.d("FACEBOOK LOGIN", "Canceled");
        }

        @Override
        public void onError(FacebookException e) {
            Log.e("FACEBOOK LOGIN", "Error: " + e);
        }
    };

    /**
     * Set on every Facebook preview; opens the full gallery with the span and image size
     * MainActivity reports.
     */
    private View.OnClickListener mFbOpenGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent gallery = new Intent(getActivity(), FacebookPhotoGallery.class);
            gallery.putExtra("spans", ((MainActivity) getActivity()).getSpan());
            gallery.putExtra("imagesize", ((MainActivity) getActivity()).getImageSize());
            startActivityForResult(gallery, FB_GALLERY_REQUEST_CODE);
        }
    };

    @Override
    public boolean isFBLoggedIn() {
        // Reads the SDK's current token rather than the field, so it reflects logins done through
        // the SDK anywhere.
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void faceBookLogout() {
        LoginManager.getInstance().logOut();
        // The retained copy goes too, or a recreated card would show the old token's gallery.
        accessToken = null;
        // Removes every child after the first, which drops the previews or the "Images not found"
        // label; with only one child the count is 0 and nothing is removed.
        mFacebookGall.removeViews(1, mFacebookGall.getChildCount() - 1);
        mFacebookGall.setVisibility(View.GONE);
        mFbLogingButton.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean isInstaLoggedIn() {
        // Goes to SharedPreferences, not to mInstaToken, so only a saved token counts; with no
        // activity loadInstaToken returns "", which reads as logged out.
        return !loadInstaToken().isEmpty();
    }

    @Override
    public void instaLogout() {
        // Clearing the field and saving the empty string makes isInstaLoggedIn false and stops the
        // card listener from requesting previews.
        mInstaToken = "";
        saveInstaToken();
        // Same as the Facebook logout: the first child stays, everything added after it goes.
        mInstaGallery.removeViews(1, mInstaGallery.getChildCount() - 1);
        mInstaLoginBtn.setVisibility(View.VISIBLE);
    }

    //GOOGLE PLUS
    private GoogleApiClient.OnConnectionFailedListener mGPConnectionFailedCallback = new GoogleApiClient.OnConnectionFailedListener() {
        // Hands the failure to Play services to resolve; if the resolution intent cannot be sent,
        // the exception is printed and nothing else happens.
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.e("GOOGLE PLUS", "Connection failed");
            try {
                result.startResolutionForResult(getActivity(), RESOLV_CONNECTING_REQUEST_CODE);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Opens the Instagram login activity; onActivityResult reads the token from its "instatoken"
     * extra.
     */
    private View.OnClickListener mInstaLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), InstaLoginDialogActivity.class);
            startActivityForResult(i, INSTA_LOGIN_REQ_CODE);
        }
    };

    /**
     * Passes the token as it is now, so the gallery activity uses the same login as the previews.
     */
    private View.OnClickListener mInstaOpenGalleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent gallery = new Intent(getActivity(), InstaPhotoGallery.class);
            gallery.putExtra("token", mInstaToken);
            startActivityForResult(gallery, INSTA_GALLERY_REQUEST_CODE);
        }
    };
    private String adPlacementId = "YOUR_AD_PLACEMENT_ID";

    /**
     * Sends a Graph "me" request for albums and their photos. Its callback runs an AsyncTask on
     * the thread pool that parses at most PREVIEW_COUNT photos and downloads square bitmaps.
     * onPostExecute then hides the loading view inside lo and adds either the previews or an
     * "Images not found" label.
     */
    private void requestFBPhoto(final LinearLayout lo) {
        Log.d("SocialNetworksFragment", "requestFBPhoto() start");
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                new AsyncTask<JSONObject, Void, ArrayList<Bitmap>>() {

                    @Override
                    protected ArrayList<Bitmap> doInBackground(JSONObject... graphObjects) {
                        Log.d("SocialNetworksFragment", "requestFBPhoto() doInBackground() start");
                        ArrayList<Bitmap> resBitmaps = null;
                        // A null object from the Graph callback ends the task with null, which
                        // onPostExecute shows as the "Images not found" label.
                        if (graphObjects[0] == null)
                            return null;

                        ArrayList<PhotoDescription> photoList = new ArrayList<>();
                        try {
                            Log.d("JSON", graphObjects.toString());
                            // A response without "albums" throws JSONException here, and the catch
                            // below returns null, giving the same label.
                            JSONArray albums = graphObjects[0].getJSONObject("albums").getJSONArray("data");
                            // Stops once four photos are collected; the inner break handles the
                            // album being scanned. For example, albums with 3 and 5 photos give 3
                            // from the first and 1 from the second.
                            for (int albIdx = 0; (albIdx < albums.length()) && (photoList.size() != PREVIEW_COUNT); albIdx++) {
                                JSONObject album = albums.getJSONObject(albIdx);
                                // Albums with no "photos" field are skipped, not treated as
                                // errors.
                                if (album.has("photos")) {
                                    JSONArray photos = album.getJSONObject("photos").getJSONArray("data");
                                    for (int i = 0; i < photos.length(); i++) {
                                        JSONObject aPhoto = photos.getJSONObject(i);
                                        PhotoDescription descr = new PhotoDescription();
                                        descr.name = aPhoto.getString("id");
                                        descr.thumbUrl = aPhoto.getString("picture");
                                        // Uses the first entry of the "images" array for the URL
                                        // and size, and the preview below is cut from that URL,
                                        // not from thumbUrl.
                                        descr.url = aPhoto.getJSONArray("images").getJSONObject(0).getString("source");
                                        descr.width = aPhoto.getJSONArray("images").getJSONObject(0).getInt("width");
                                        descr.height = aPhoto.getJSONArray("images").getJSONObject(0).getInt("height");
                                        photoList.add(descr);
                                        if (photoList.size() == PREVIEW_COUNT)
                                            break;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return null;
                        }
                        resBitmaps = new ArrayList<>();
                        // While mPreviewSize is 0 no photo is downloaded and an empty, non-null
                        // list is returned, so onPostExecute adds neither previews nor the label.
                        for (int i = 0; (i < photoList.size()) && (mPreviewSize > 0); i++) {
                            try {
                                // Picasso's get() blocks until the bitmap is ready, which is why
                                // it runs in doInBackground; each image is resized and
                                // center-cropped to a square of mPreviewSize.
                                Bitmap preview = Picasso.with(getActivity()).load(photoList.get(i).url)
                                        .resize(mPreviewSize, mPreviewSize).centerCrop()
                                        .error(R.drawable.fab_item_add)
                                        .get();
                                resBitmaps.add(preview);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d("SocialNetworksFragment", "requestFBPhoto() doInBackground() finish");
                        return resBitmaps;
                    }

                    @Override
                    protected void onPostExecute(ArrayList<Bitmap> result) {
                        Log.d("SocialNetworksFragment", "requestFBPhoto() onPostExecute() start");
                        // The loading view is hidden whether or not any images were found.
                        lo.findViewById(R.id.fb_loading_card_images).setVisibility(View.GONE);
                        if (result == null) {
                            TextView noImagesLbl = new TextView(getActivity());
                            noImagesLbl.setText("Images not found");
                            noImagesLbl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            noImagesLbl.setGravity(Gravity.CENTER);
                            lo.addView(noImagesLbl);
                        } else {
                            ImageView preview;
                            for (int i = 0; i < result.size(); i++) {
                                preview = new ImageView(getActivity());
                                preview.setImageBitmap(result.get(i));
                                preview.setClickable(true);
                                preview.setOnClickListener(mFbOpenGalleryListener);
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                // Every preview gets a right margin of space_between_content
                                // except index 3, the fourth, so a full row ends flush with the
                                // card.
                                layoutParams.setMargins(0, 0, i == 3 ? 0 : (int) getActivity().getResources().getDimension(R.dimen.space_between_content), 0);
                                lo.addView(preview, layoutParams);
                            }
                        }
                        Log.d("SocialNetworksFragment", "requestFBPhoto() onPostExecute() finish");
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
            }
        });
        Bundle parameters = new Bundle();
        // Asks for up to 4 albums with up to 4 photos each, with only the fields the parser above
        // reads.
        parameters.putString("fields", "albums.limit(4){name, photos.limit(4){name, picture,images}}");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Empty means no Instagram login; it is filled from SharedPreferences in initInstagram or from
     * the login activity's result.
     */
    private String mInstaToken = "";

    /**
     * Only replaces the field: nothing is saved and no previews are requested.
     */
    public void setInstaToken(String token) {
        mInstaToken = token;
    }

    /**
     * Fetches recent Instagram media in the background, downloads image previews and adds them to
     * lo after hiding the Instagram loading view. Unlike the Facebook task it never returns null,
     * so "nothing found" is an empty list.
     */
    private void requestInstaPhoto(final LinearLayout lo) {
        Log.d("SocialNetworksFragment", "requestInstaPhoto() start");
        new AsyncTask<Void, Void, ArrayList<Bitmap>>() {
            @Override
            protected ArrayList<Bitmap> doInBackground(Void... v) {
                Log.d("SocialNetworksFragment", "requestInstaPhoto() doInBackground start");
                StringBuilder responseStrBuilder = new StringBuilder();
                try {
                    URL url = new URL(String.format(USER_PHOTO_REQUEST, mInstaToken));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    try {
                        // Any status other than 200 leaves the builder empty; the empty text then
                        // fails to parse below, and the result is an empty list with the "Images
                        // not found" label.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                            String inputStr;
                            while ((inputStr = streamReader.readLine()) != null)
                                responseStrBuilder.append(inputStr);
                        }
                    } finally {
                        // The connection is closed in finally, even when reading the stream
                        // throws.
                        conn.disconnect();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                ArrayList<Bitmap> resList = new ArrayList<>();
                try {
                    // Network errors are caught above and parsing still runs on whatever text was
                    // read.
                    JSONObject jsonObject = new JSONObject(responseStrBuilder.toString());
                    JSONArray dataObjects = jsonObject.getJSONArray("data");
                    final int length = dataObjects.length();
                    JSONObject obj;
                    for (int i = 0; i < length; i++) {
                        obj = dataObjects.getJSONObject(i);
                        // Only items of type "image" become previews, so videos among the four
                        // recent items leave fewer than four.
                        if (obj.getString("type").equals("image")) {
                            String imageURL = obj.getJSONObject("images").getJSONObject("standard_resolution").getString("url");
                            // Blocking download, the same as in the Facebook task, cropped to a
                            // square of mPreviewSize.
                            Bitmap img = Picasso.with(getActivity()).load(imageURL)
                                    .resize(mPreviewSize, mPreviewSize).centerCrop()
                                    .error(R.drawable.fab_item_add)
                                    .get();
                            resList.add(img);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Log.d("SocialNetworksFragment", "requestInstaPhoto() doInBackground finish");
                return resList;
            }

            @Override
            protected void onPostExecute(ArrayList<Bitmap> result) {
                Log.d("SocialNetworksFragment", "requestInstaPhoto() onPostExecute start");
                lo.findViewById(R.id.insta_loading_card_images).setVisibility(View.GONE);
                // The list is never null here, so an empty list is the only "not found" case.
                if (result.isEmpty()) {
                    TextView noImagesLbl = new TextView(getActivity());
                    noImagesLbl.setText("Images not found");
                    noImagesLbl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    noImagesLbl.setGravity(Gravity.CENTER);
                    lo.addView(noImagesLbl);
                } else {
                    ImageView preview;
                    for (int i = 0; i < result.size(); i++) {
                        preview = new ImageView(getActivity());
                        preview.setImageBitmap(result.get(i));
                        preview.setClickable(true);
                        preview.setOnClickListener(mInstaOpenGalleryListener);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Same margin rule as the Facebook row: the fourth preview has no right
                        // margin.
                        layoutParams.setMargins(0, 0, i == 3 ? 0 : (int) getActivity().getResources().getDimension(R.dimen.space_between_content), 0);
                        lo.addView(preview, layoutParams);
                    }
                }
                Log.d("SocialNetworksFragment", "requestInstaPhoto() onPostExecute finish");
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across activity recreation, so its tokens and measured sizes
        // survive a rotation.
        setRetainInstance(true);
        Log.d("SocialNetworksFragment", "onCreate() start");
        // The SDK has to be initialized before the CallbackManager is created and the current
        // token is read below.
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        }
        callbackManager = CallbackManager.Factory.create();
        accessToken = AccessToken.getCurrentAccessToken();

        // After a restore the last measured sizes come back, so previews and logo can use them
        // before the next measure.
        if (savedInstanceState != null) {
            mPreviewSize = savedInstanceState.getInt(KEY_PREVIEW_SIZE);
            mLogoViewHeight = savedInstanceState.getInt(KEY_LOGOVIEW_SIZE);
        }
        Log.d("SocialNetworksFragment", "onCreate() finish");

        // Ad manager asked for 5 ads; its listener only logs what it gets.
        final NativeAdsManager nativeAdsManager = new NativeAdsManager(getActivity(), "YOUR_NATIVE_ADS_MANAGER_PLACEMENT_ID", 5);
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public final void onAdsLoaded() {
                // Logs the unique ad count, then pulls that many ads from the manager and logs
                // each one; the array only sets how many times the loop runs.
                int countOfAds = nativeAdsManager.getUniqueNativeAdCount();
                System.out.println("GridActivity.onCreate(...).new Listener() {...}.onAdsLoaded()" + countOfAds);
                NativeAd[] nativeAds = new NativeAd[countOfAds];
                for (NativeAd ad : nativeAds) {
                    System.out.println("GridActivity.onCreate() - " + nativeAdsManager.nextNativeAd());
                }
            }

            @Override
            public final void onAdError(AdError adError) {
                System.out.println("GridActivity.onCreate(...).new Listener() {...}.onAdError() " + adError.getErrorCode() + adError.getErrorMessage());
            }
        });
    }


    /**
     * Creates and loads a single ad; while nativeAd is non-null, further calls do nothing.
     */
    protected void loadNativeAd() {
        if (nativeAd == null) {
            // Create a native ad
            nativeAd = new NativeAd(getActivity(), "YOUR_NATIVE_AD_PLACEMENT_ID");

            // Set a listener to get notified on changes or when the user interact with the ad.
            nativeAd.setAdListener(this);

            // Initiate a request to load the ad.
            nativeAd.loadAd();
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Ad error callback
        Log.d("TAG", "onError: " + adError.getErrorCode() + " " + adError.getErrorMessage());
        // Clearing the field lets the next loadNativeAd call create a fresh ad.
        nativeAd = null;
    }

    /**
     * Fills the ad card from the loaded ad, but only while the fragment has a view; an ad loaded
     * without one is not shown.
     */
    @Override
    public void onAdLoaded(Ad ad) {
        // Ad loaded callback
        if (getView() != null) {
            adView = (CardView) getView().findViewById(R.id.ad_unit);
            adView.setVisibility(View.VISIBLE);


            ImageView nativeAdIcon = (ImageView) adView.findViewById(R.id.native_ad_icon);
            TextView nativeAdTitle = (TextView) adView.findViewById(R.id.native_ad_title);
            TextView nativeAdBody = (TextView) adView.findViewById(R.id.native_ad_body);
            MediaView nativeAdMedia = (MediaView) adView.findViewById(R.id.native_ad_media);
            TextView nativeAdSocialContext = (TextView) adView.findViewById(R.id.native_ad_social_context);
            Button nativeAdCallToAction = (Button) adView.findViewById(R.id.native_ad_call_to_action);

            // Setting the Text
            nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
            nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
            nativeAdTitle.setText(nativeAd.getAdTitle());
            nativeAdBody.setText(nativeAd.getAdBody());

            // Downloading and setting the ad icon.
            NativeAd.Image adIcon = nativeAd.getAdIcon();
            NativeAd.downloadAndDisplayImage(adIcon, nativeAdIcon);

            nativeAd.getAdCoverImage();
            nativeAdMedia.setNativeAd(nativeAd);

            // Add the AdChoices icon
            FrameLayout adChoicesContainer = adView;
            AdChoicesView adChoicesView = new AdChoicesView(adView.getContext(), nativeAd, true);
            // The AdChoices icon is 48 by 36 pixels and pinned to the right edge of the card.
            adChoicesContainer.addView(adChoicesView, new FrameLayout.LayoutParams(48, 36, Gravity.RIGHT));

            // Register the ad view to listen for clicks.
            nativeAd.registerViewForInteraction(adView);
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        // Ad clicked callback
    }

    @Override
    public void onClick(View v) {
        if (adView != null) {
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both sizes are saved so onCreate can restore them when the fragment is recreated from a
        // Bundle.
        outState.putInt(KEY_PREVIEW_SIZE, mPreviewSize);
        outState.putInt(KEY_LOGOVIEW_SIZE, mLogoViewHeight);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("SocialNetworksFragment", "onCreateView() start");
        // Inflated without a parent; the returned scroll view becomes the fragment's view.
        NestedScrollView v = (NestedScrollView) inflater.inflate(R.layout.fragment_social_networks_list, null);

        final ImageView ico = (ImageView) v.findViewById(R.id.networks_header_ico);
        final LinearLayout header = (LinearLayout) v.findViewById(R.id.networks_header_lo);
        // The listener removes itself on its first call, so the header is measured once per
        // created view; below Jelly Bean the older method name is needed.
        ViewTreeObserver viewTreeObserver = header.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        header.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        header.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // A zero height keeps the previous value, and the logo is loaded only once
                    // some height is known.
                    if (header.getHeight() > 0) {
                        mLogoViewHeight = header.getHeight();
                    }
                    if (mLogoViewHeight != 0)
                        Picasso.with(getActivity()).load(R.drawable.lc_logo)
                                .resize(mLogoViewHeight, mLogoViewHeight)
                                .into(ico);
                    Log.d("SocialNetworksFragment", "onCreateView() Header observer finish");
                }
            });
        }

        final CardView fbCardView = (CardView) v.findViewById(R.id.fb_cardview);
        // The Facebook card's width sets the preview side for both cards.
        viewTreeObserver = fbCardView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi")
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        fbCardView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        fbCardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // Leaves room for six gaps of space_between_content, then splits the rest by
                    // four. For example, a width of 1000 with 16-pixel gaps gives (1000 - 96) / 4
                    // = 226.
                    int size = (fbCardView.getWidth() - getResources().getDimensionPixelSize(R.dimen.space_between_content) * 6) / PREVIEW_COUNT;
                    if (size > 0) {
                        mPreviewSize = size;
                    }
                    // A stored Instagram token's previews are asked for here, once their size is
                    // known.
                    if (mPreviewSize > 0 && !mInstaToken.isEmpty())
                        requestInstaPhoto(mInstaGallery);
                    Log.d("SocialNetworksFragment", "onCreateView() CardView observer finish");
                }
            });
        }

        Log.d("SocialNetworksFragment", "onCreateView() finish");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cards are wired only here, when the view exists: initFacebookCard may start the
        // Facebook request and initInstagram loads the stored Instagram token.
        initFacebookCard(getView());
        initInstagram(getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the CallbackManager first, so Facebook login results reach
        // mFBListener whatever the request code is.
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESOLV_CONNECTING_REQUEST_CODE) {
            Log.i("Google Plus Sign In is", resultCode == Activity.RESULT_OK ? "Success" : "Failed");
        } else if (requestCode == INSTA_LOGIN_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK reply has to carry the "instatoken" extra; an empty token leaves the
                // card and the menu unchanged.
                mInstaToken = data.getExtras().getString("instatoken");
                if (!mInstaToken.isEmpty()) {
                    saveInstaToken();
                    mInstaLoginBtn.setVisibility(View.GONE);
                    // The gallery is looked up again from the current view before it is shown.
                    mInstaGallery = (LinearLayout) getView().findViewById(R.id.insta_images_gallery_lo);
                    mInstaGallery.setVisibility(View.VISIBLE);
                    // Before the first layout (a recreated screen) the card's layout listener
                    // asks for them, at the new size.
                    if (ViewCompat.isLaidOut(getView()))
                        requestInstaPhoto(mInstaGallery);
                    // MainActivity's menu is rebuilt so it reflects the new Instagram login.
                    getActivity().supportInvalidateOptionsMenu();
                }
            }
        } else if (requestCode == INSTA_GALLERY_REQUEST_CODE) {
            // nothing to do when returning from the Instagram gallery
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button is found only in initFacebookCard, so this runs only after the cards are
        // wired, and then again on every resume.
        if (mAppPlusOneButton != null)
            mAppPlusOneButton.initialize(APPURL, REQUEST_CODE);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Scales the Facebook icon by 1.6 and applies padding from dimens. For example, a 24 by 24
     * icon gets 38 by 38 bounds, because 38.4 is truncated.
     */
    private void resizeFBLoginButton() {
        Drawable drawable = getResources().getDrawable(R.drawable.com_facebook_button_icon);
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        float fbIconScale = 1.6f;
        drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth() * fbIconScale), (int) (drawable.getIntrinsicHeight() * fbIconScale));

        mFbLogingButton.setCompoundDrawables(drawable, null, null, null);
        // Padding and icon spacing come from the fb_margin_override dimens, so any change to the
        // button's look goes there.
        mFbLogingButton.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.fb_margin_override_textpadding));
        mFbLogingButton.setPadding(
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_lr),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_top),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_ri),
                getResources().getDimensionPixelSize(R.dimen.fb_margin_override_bottom));
    }

    private void initFacebookAds(ViewGroup v) {


    }

    /**
     * Sets up the Like and +1 buttons, prepares the login button, and shows and fills the gallery
     * when a Facebook token already exists.
     */
    private void initFacebookCard(View v) {
        Log.d("SocialNetworksFragment", "initFacebookCard() start");
        mAppPlusOneButton = (PlusOneButton) v.findViewById(R.id.app_plus_one_btn);
        mAppLikeButton = (LikeView) v.findViewById(R.id.app_facebook_like_btn);
        // Both calls set the Like target; the second one, with FB_LIKEBTN_TARGET_URL, runs last.
        mAppLikeButton.setObjectIdAndType(getResources().getString(R.string.facebook_app_id), LikeView.ObjectType.PAGE);
        mAppLikeButton.setObjectIdAndType(FB_LIKEBTN_TARGET_URL, LikeView.ObjectType.PAGE);
        mAppLikeButton.setLikeViewStyle(LikeView.Style.STANDARD);
        mAppLikeButton.setFragment(this);
        mAppLikeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);

        mFbLogingButton = (LoginButton) v.findViewById(R.id.fb_loging_btn);
        mFacebookGall = (LinearLayout) v.findViewById(R.id.fb_images_gallery_lo);

        // The login button is prepared even with a stored Facebook token, because a logout from
        // the menu shows it again. With a token the gallery is shown and filled straight away.
        resizeFBLoginButton();
        mFbLogingButton.setReadPermissions(Arrays.asList(FACEBOOK_PERMISSIONS));
        // The fragment is passed so the login flow's result comes back to this fragment's
        // onActivityResult and from there to callbackManager.
        mFbLogingButton.setFragment(this);
        mFbLogingButton.registerCallback(callbackManager, mFBListener);
        if (accessToken != null) {
            mFbLogingButton.setVisibility(View.GONE);
            mFacebookGall.setVisibility(View.VISIBLE);
            requestFBPhoto(mFacebookGall);
        }
        Log.d("SocialNetworksFragment", "initFacebookCard() finish");

    }

    /**
     * Finds the Instagram views, loads the stored token, sizes the sign-in image and shows the
     * gallery instead of the button when a token exists.
     */
    private void initInstagram(View v) {
        Log.d("SocialNetworksFragment", "initInstagram() start");
        mInstaLoginBtn = (ImageView) v.findViewById(R.id.insta_loging_btn);
        mInstaGallery = (LinearLayout) v.findViewById(R.id.insta_images_gallery_lo);

        mInstaToken = loadInstaToken();
        // The sign-in image and its listener are set up even with a stored token, because a logout
        // from the menu shows the button again.
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int imageHeight, imageWidth, actualWidth, actualHeight;
        // scale the sign-in image to 70% of the screen width, keeping its aspect ratio
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image's dimensions, without decoding its pixels, to get the aspect ratio.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.inst_signin, options);
        imageHeight = options.outHeight;
        imageWidth = options.outWidth;
        float  ratio = (float) imageWidth / (float) imageHeight;
        // Scales the image to 70% of the screen width and keeps its ratio. For example, a
        // 1080-pixel screen and a 600 by 150 image give 756 by 189.
        actualWidth = (int)(outSize.x*0.7f);
        actualHeight = (int)(actualWidth/ratio);
        Picasso.with(getActivity()).load(R.drawable.inst_signin).resize(actualWidth, actualHeight).into(mInstaLoginBtn);

        mInstaLoginBtn.setOnClickListener(mInstaLoginListener);
        // With a token the previews are not requested here; the Facebook card's layout listener
        // does that once mPreviewSize is known.
        if (!mInstaToken.isEmpty()) {
            mInstaLoginBtn.setVisibility(View.GONE);
            mInstaGallery.setVisibility(View.VISIBLE);
        }
        Log.d("SocialNetworksFragment", "initInstagram() finish");
    }

    /**
     * commit() writes synchronously, so isInstaLoggedIn sees the new value as soon as this
     * returns.
     */
    private void saveInstaToken() {
        getActivity().getSharedPreferences("instagram", Context.MODE_PRIVATE).edit().putString("token", mInstaToken).commit();
    }

    /**
     * Without an attached activity there are no preferences to read, so "" is returned, which
     * means logged out.
     */
    private String loadInstaToken() {
        if (getActivity() != null)
            return getActivity().getSharedPreferences("instagram", Context.MODE_PRIVATE).getString("token", "");
        else
            return "";
    }
}
