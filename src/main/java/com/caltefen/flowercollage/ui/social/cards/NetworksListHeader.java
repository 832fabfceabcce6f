/*
 * Card placed first in the list as its header: TYPE_HEADER makes the adapter build a
 * NetworkCardHeader, which carries the app's like and +1 buttons. Its logo is the app launcher
 * icon, isLoggined always returns false, and both photo lists and the login button are null.
 */
package com.caltefen.flowercollage.ui.social.cards;

import android.graphics.Bitmap;
import android.view.View;

import com.caltefen.flowercollage.R;
import com.facebook.CallbackManager;
import com.facebook.share.widget.LikeView;

import java.lang.ref.WeakReference;

public class NetworksListHeader implements SocialNetworkCardFactory.ISocialNetworkCard {
    private LikeView likeView;
    /**
     * Held weakly so this card does not keep the manager alive; get() can return null after
     * collection.
     */
    private WeakReference<CallbackManager> mCallbackManager;

    public NetworksListHeader(WeakReference<CallbackManager> callbackManager) {
        mCallbackManager = callbackManager;
    }


    @Override
    public int getCardType() {
        return SocialNetworkCardFactory.TYPE_HEADER;
    }

    @Override
    public int getLogoResId() {
        return  R.drawable.ic_launcher;
    }

    @Override
    public boolean isLoggined() {
        return false;
    }

    @Override
    public Bitmap[] getOwnPhotoList() {
        return null;
    }

    @Override
    public Bitmap[] getFriendsPhotoList() {
        return null;
    }

    @Override
    public View getLoginButton() {
        return null;
    }
}
