/*
 * Shows device photos whose paths contain .jp or .pn, newest first, in a grid that can interleave
 * native ads. The adapter is built once in onCreate and outlives recreated views. A CursorLoader
 * over MediaStore feeds it through onLoadFinished, which on the first load sets the preview size,
 * attaches the adapter and hides the spinner. On Android M and later, if storage read permission
 * is missing, it is requested and the loader starts from onRequestPermissionsResult instead. Each
 * route also fetches a GCM token when none is stored. loadAds derives the ad count from the item
 * count and gives the same count and period to both the layout manager and the adapter.
 */
package com.caltefen.flowercollage.ui.gallery;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.caltefen.flowercollage.GCMImpl.GCMHelper;
import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

public class GalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{

    /**
     * Argument keys for newInstance; SPAN sets the grid's column count in onCreateView.
     */
    private static final String PREVIEW_SIZE = "prevsize";
    private static final String SPAN = "span";
    private GalleryAdapter mAdapter;
    private OnGalleryFragmentInteractionListener mListener;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;

    public GalleryFragment() {
        // Required empty public constructor
    }

    /**
     * @param size size of gallery item in pixel
     * @param span columns count
     * @return A new instance of fragment GalleryFragment.
     */
    public static GalleryFragment newInstance(int size, int span) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putInt(PREVIEW_SIZE, size);
        args.putInt(SPAN, span);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the id, modification time and file path are queried; the adapter reads the path
        // column.
        final String[] projection = new String[]{
                MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA};
        // These are substring matches on the path, so names such as a.jpg, a.jpeg and a.png pass,
        // as does any path containing .jp or .pn elsewhere.
        final String selection = "_data like '%.jp%' or _data like '%.pn%'";
        return new CursorLoader(getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, selection, null, MediaStore.Images
                .Media.DATE_MODIFIED + " DESC");

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every load hands its cursor to the adapter, so later reloads reach the grid without
        // reattaching.
        mAdapter.swapCursor(data);

        // Only the first load attaches the adapter. The size is set beforehand because photo
        // holders fix their size when created.
        if (mRecyclerView != null && mRecyclerView.getAdapter() == null) {
            mProgressBar.setVisibility(View.GONE);
            mAdapter.setImageSize(((MainActivity) getActivity()).getImageSize());
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
            mRecyclerView.setHasFixedSize(false);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is releasing.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here rather than in onCreateView so the adapter and its cursor survive view
        // recreation; it starts with no cursor.
        mAdapter = new GalleryAdapter(null, this, getLayoutInflater(savedInstanceState));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        mProgressBar = (ProgressBar)rootView.findViewById(R.id.loading_images_pb);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.img_gallery_recycler_view);
        ((GalleryLookupLayoutManager) mRecyclerView.getLayoutManager()).setSpanCount(getArguments().getInt(SPAN));
        // When a cursor is already loaded, the grid is attached at once instead of waiting for
        // onLoadFinished.
        if (mAdapter.getCursor() != null) {
            mAdapter.setImageSize(((MainActivity)getActivity()).getImageSize());
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            mRecyclerView.setHasFixedSize(false);
        } else {
            mRecyclerView.setHasFixedSize(true);
        }
        //load gallery images
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermissions((MainActivity)getActivity())) {
            // loading continues in onRequestPermissionsResult
        } else {
            // initLoader reuses loader 0 if it already exists, so a recreated view does not start
            // a second query.
            getLoaderManager().initLoader(0, null, this);
            // The spinner shows only until the first load; photos already shown keep it hidden.
            if (mAdapter.getCursor() == null)
                mProgressBar.setVisibility(View.VISIBLE);
            if (GCMHelper.checkPlayServices(getActivity())) {
                // A token is requested only when the stored token is empty.
                if (GCMHelper.loadGCMToken(getActivity()).isEmpty())
                    GCMHelper.getToken(getActivity(), null);
            }else{
                Log.e("GCM", "init failed");
            }
        }
        return rootView;
    }


    //ADS

    private final void loadAds() {
        // Asks for up to 5 ads; onAdsLoaded caps how many are actually placed.
        final NativeAdsManager nativeAdsManager = new NativeAdsManager(getContext(), "YOUR_PLACEMENT_ID", 5);
        nativeAdsManager.setListener(new NativeAdsManager.Listener() {
            @Override
            public final void onAdsLoaded() {
                final int adPeriod = getResources().getInteger(R.integer.fb_ads_period);
                final int spanCount = ((GalleryLookupLayoutManager) mRecyclerView.getLayoutManager()).getSpanCount();
                // One ad per full block of rows; e.g. 40 items, 3 columns and a period of 2 rows
                // give 40 / 6 = 6. That is then capped by the unique ads received, so 5 if 5
                // arrived.
                int numOfAds = mRecyclerView.getAdapter().getItemCount() / (spanCount  * adPeriod);
                int countOfAds = Math.min(nativeAdsManager.getUniqueNativeAdCount(), numOfAds);
                NativeAd[] nativeAds = new NativeAd[countOfAds];
                for (int i = 0; i != nativeAds.length; ++i) {
                    nativeAds[i] = nativeAdsManager.nextNativeAd();
                }
                ((GalleryLookupLayoutManager) mRecyclerView.getLayoutManager()).setLookUpEnabled(countOfAds, adPeriod);
                ((GalleryAdapter) mRecyclerView.getAdapter()).setLookUpEnabled(nativeAds, adPeriod, spanCount);
            }

            @Override
            public final void onAdError(AdError adError) {
                // A failure only prints the code and message; no ads are handed to the adapter.
                System.out.println("GridActivity.onCreate(...).new Listener() {...}.onAdError() " + adError.getErrorCode() + adError.getErrorMessage());
            }
        });
    }



    /**
     * Forwards to the host only while attached, since onDetach clears the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; otherwise attaching fails with a
            // message naming the interface.
            mListener = (OnGalleryFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnGalleryFragmentInteractionListener");
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private final boolean checkPermissions(final MainActivity activity) {
        // Storage and accounts are requested together, but only when storage read is not yet
        // granted. Returning false makes onCreateView skip loading for now.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.GET_ACCOUNTS},
                    0);
            return false;
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all items each time the fragment resumes, ads included.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TAG", "onRequestPermissionsResult: " + grantResults.length);
        // The request code is not checked. Results are matched by the permission at each index:
        // index 0 for storage and index 1 for accounts, the order checkPermissions requests them
        // in.
        if (grantResults != null && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED && TextUtils.equals(permissions[0], android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
            getLoaderManager().initLoader(0, null, this);
            // The spinner stays until onLoadFinished hides it on the first attach.
            mProgressBar.setVisibility(View.VISIBLE);
        }
        if (grantResults != null && grantResults.length > 1 &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED && TextUtils.equals(permissions[1], android.Manifest.permission.GET_ACCOUNTS)) {
            // The same GCM token step as in onCreateView, run here once the accounts permission is
            // granted.
            if (GCMHelper.checkPlayServices(getActivity())) {
                if (GCMHelper.loadGCMToken(getActivity()).isEmpty())
                    GCMHelper.getToken(getActivity(), null);
            }else{
                Log.e("GCM", "init failed");
            }
        }
    }

    public interface OnGalleryFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
