/*
 * Keeps one shared instance, created by initInstance and dropped by freeInstance; getInstance
 * returns null outside that window, and the adapter's calls would then throw NullPointerException.
 * Each new instance starts with a NetworksListHeader at position 0, so a fresh instance reports
 * one card, of type TYPE_HEADER. The TYPE_ constants are the view types the adapter switches on.
 */
package com.caltefen.flowercollage.ui.social.cards;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.facebook.CallbackManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton holding the ordered card list behind SocialNetworksCardsAdapter; indexes in
 * mSupportedNetworks are adapter positions.
 */
public class SocialNetworkCardFactory {
    /**
     * These values serve as RecyclerView view types, so each must stay distinct and match a case
     * in the adapter's switch statements.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ONLY_OWN = 1;
    public static final int TYPE_PUBLIC = 2;

    private static SocialNetworkCardFactory mInstance = null;
    private ArrayList<ISocialNetworkCard> mSupportedNetworks = new ArrayList<>();
    WeakReference<CallbackManager> mCallbackManager;


    public interface ISocialNetworkCard {
        int getCardType();

        int getLogoResId();

        boolean isLoggined();

        Bitmap[] getOwnPhotoList();

        Bitmap[] getFriendsPhotoList();

        View getLoginButton();
    }

    private Map<Integer, ISocialNetworkCard> mCards = new HashMap<>();

    private SocialNetworkCardFactory() {
        // insert header
        mSupportedNetworks.add(new NetworksListHeader(mCallbackManager));
    }

    ArrayList<ISocialNetworkCard> getSocialNetworksCards() {

        return null;
    }

    public static void initInstance(Context context,CallbackManager callbackManager) {
        // Each call replaces any earlier instance, discarding its card list, then wraps the given
        // callback manager in a fresh weak reference.
        mInstance = new SocialNetworkCardFactory();
        mInstance.mCallbackManager = new WeakReference<CallbackManager>(callbackManager);

    }

    public static void freeInstance() {
        mInstance = null;
    }

    public static SocialNetworkCardFactory getInstance() {
        return mInstance;
    }

    int getCardsCount() {
        return mSupportedNetworks.size();
    }

    int getCardType(int position) {
        // The position must be in 0..getCardsCount()-1, otherwise ArrayList.get throws
        // IndexOutOfBoundsException.
        return mSupportedNetworks.get(position).getCardType();
    }


}
