/*
 * Facebook entry for the social card list: it reports TYPE_ONLY_OWN, so the adapter gives it the
 * own-photos holder, and it counts as logged in when a current Facebook access token existed at
 * construction. It is also typed as a Facebook login callback, but those callback methods have
 * empty bodies, so a login does not change its state.
 */
package com.caltefen.flowercollage.ui.social.cards;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;

import com.caltefen.flowercollage.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.lang.ref.WeakReference;

public class FacebookCard implements SocialNetworkCardFactory.ISocialNetworkCard, FacebookCallback<LoginResult> {
    private static final String[] FACEBOOK_PERMISSIONS = {"user_friends,user_photos"};
    /**
     * Held weakly so the card does not keep the manager alive; get() can return null once the
     * manager is collected.
     */
    private WeakReference<CallbackManager> mCallbackManager;
    private AccessToken mAccessToken;
    private Fragment mHostFragment;

    public FacebookCard(WeakReference<CallbackManager> callbackManager) {
        mCallbackManager = callbackManager;
        // Read only once; nothing in this class reassigns it, so isLoggined reports the token
        // state at construction time.
        mAccessToken = AccessToken.getCurrentAccessToken();
    }

    @Override
    public int getCardType() {
        return SocialNetworkCardFactory.TYPE_ONLY_OWN;
    }

    @Override
    public int getLogoResId() {
        return R.drawable.com_facebook_button_icon;
    }

    @Override
    public boolean isLoggined() {
        return mAccessToken != null;
    }

    @Override
    public Bitmap[] getOwnPhotoList() {
        // Both photo lists and the login button come back as null, so callers must handle null.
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

    @Override
    public void onSuccess(LoginResult loginResult) {

    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }
}
