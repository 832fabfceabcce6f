/*
 * Shows one of two screens for the social tab, chosen each time the view is built: with no current
 * Facebook access token it inflates a start screen holding a Google +1 button, otherwise a photo
 * grid. The fragment is its own Facebook login callback, and login results reach it only through
 * onActivityResult, which hands them to the CallbackManager made in onCreate. A successful login
 * publishes the token and then detaches and reattaches the fragment, so onCreateView runs again
 * and takes the grid branch.
 */
package com.caltefen.flowercollage.ui.social;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.ui.social.gallery.FbPhotosAdapter;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.google.android.gms.plus.PlusOneButton;

/**
 * Fragment to start work with social networks
 */
public class SocialFragment extends Fragment implements FacebookCallback<LoginResult>{
    private static final String[] FACEBOOK_PERMISSIONS = {"user_friends,user_photos"};
    private static final String APPURL = "https://play.google.com/store/apps/details?id=com.caltefen.flowercollage";
    private static final int REQUEST_CODE = 0;
    private PlusOneButton mPlusOneButton;

    private static final String PREVIEW_SIZE = "prevsize";
    private static final String SPAN = "span";
    private RecyclerView mRecyclerView;
    private FbPhotosAdapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    //facebook user access token
    private AccessToken accessToken;
    private CallbackManager callbackManager;
    private ProgressBar mProgressBar;


    /**
     * Stores the preview size and span in the arguments bundle, so they survive the system
     * recreating the fragment through the empty public constructor.
     */
    static public SocialFragment newInstance(int previewSize, int span){
        SocialFragment social = new SocialFragment();
        Bundle args = new Bundle();
        args.putInt(PREVIEW_SIZE, previewSize);
        args.putInt(SPAN, span);
        social.setArguments(args);
        return social;
    }
    public SocialFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists, so onActivityResult always has a manager to forward to,
        // including results that arrive after the fragment is recreated.
        callbackManager = CallbackManager.Factory.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
// Inflate the layout for this fragment
        accessToken = AccessToken.getCurrentAccessToken();
        View v;
        if (accessToken == null) {
            v = inflater.inflate(R.layout.social_start_fragment, container, false);
            mPlusOneButton =  (PlusOneButton) v.findViewById(R.id.plus_one_button);
        } else {
            v = inflater.inflate(R.layout.fragment_gallery, container, false);
            //get recyclerview from xml
            mProgressBar = (ProgressBar) v.findViewById(R.id.loading_images_pb);
            mRecyclerView = (RecyclerView) v.findViewById(R.id.img_gallery_recycler_view);
            //lets use GridLayoutManager with the span of the activity
            mLayoutManager = new GridLayoutManager(getActivity(), ((MainActivity)getActivity()).getSpan());
            mRecyclerView.setLayoutManager(mLayoutManager);
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip a
            // full re-measure when items change.
            mRecyclerView.setHasFixedSize(true);

            requestFBFriendsPhoto();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button exists only when the start layout was inflated; initialize runs again on
        // every resume with the store page URL and request code 0.
        if (mPlusOneButton != null) {
            // Set up the Plus One button
            mPlusOneButton.initialize(APPURL, REQUEST_CODE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK's CallbackManager matches the result and delivers it to the login
        // callbacks registered with it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onSuccess(LoginResult loginResult) {
        accessToken = loginResult.getAccessToken();
        AccessToken.setCurrentAccessToken(accessToken);
        // Detach followed by attach destroys and rebuilds this fragment's view, re-running
        // onCreateView with the new token so the start screen is replaced by the grid.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
        requestFBFriendsPhoto();

    }

    @Override
    public void onCancel() {
        // Cancel and error only log under the "facebook" tag; the current screen stays as it is.
        Log.d("facebook", "login cancel");
    }

    @Override
    public void onError(FacebookException exception) {
        Log.d("facebook", "login error");

    }

    private void requestFBFriendsPhoto(){
    }
}
