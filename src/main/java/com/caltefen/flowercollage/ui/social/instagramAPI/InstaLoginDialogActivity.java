// Stand-in for the Instagram sign-in screen (OAuth page handing back an access token): the token is made locally.
package com.caltefen.flowercollage.ui.social.instagramAPI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.caltefen.flowercollage.R;

import java.util.UUID;

/**
 * The Instagram service cannot be reached, so the sign-in button makes a token locally and returns
 * it as RESULT_OK with the "instatoken" extra; backing out returns RESULT_CANCELED.
 */
public class InstaLoginDialogActivity extends Activity {

    public static final String KEY_INSTA_TOKEN = "instatoken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button signIn = new Button(this);
        signIn.setText(R.string.insta_sign_in);
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(KEY_INSTA_TOKEN, "local-" + UUID.randomUUID().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        });
        setContentView(signIn);
        setResult(RESULT_CANCELED);
    }
}
