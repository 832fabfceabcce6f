// Stand-in for the Facebook SDK's LoginButton: a click signs in at once with a token made locally (or logs out when signed in).
package com.facebook.login.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.List;
import java.util.UUID;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Facebook");
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    return;
                }
                final AccessToken token = new AccessToken("local-" + UUID.randomUUID());
                // the token is current before the callback runs, as the callers read it back there
                AccessToken.setCurrentAccessToken(token);
                if (mCallback != null) {
                    mCallback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void setReadPermissions(List<String> permissions) {
    }

    public void setFragment(Fragment fragment) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }
}
