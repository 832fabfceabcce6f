// Stand-in for the Facebook SDK's GraphRequest: asks https://graph.facebook.com/me (the local stub server in runs) for its JSON.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    static final String ME_URL = "https://graph.facebook.com/me";

    private final AccessToken mToken;
    private final GraphJSONObjectCallback mCallback;
    private Bundle mParameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        mToken = token;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        mParameters = parameters;
    }

    /** Fetches on a worker thread; the callback runs on the main thread (object null on failure). */
    public void executeAsync() {
        // Returns nothing, where the SDK's executeAsync hands back a GraphRequestAsyncTask; each
        // request gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = fetch();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Every outcome gets a bare GraphResponse, where the SDK's would carry the
                        // error; here only a null object marks failure, whether from an exception
                        // or a status other than 200.
                        mCallback.onCompleted(json, new GraphResponse());
                    }
                });
            }
        }, "GraphRequest").start();
    }

    private JSONObject fetch() {
        try {
            final StringBuilder url = new StringBuilder(ME_URL).append("?access_token=")
                    .append(URLEncoder.encode(mToken != null ? mToken.getToken() : "", "UTF-8"));
            for (String key : mParameters.keySet()) {
                url.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(mParameters.get(key)), "UTF-8"));
            }
            final HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            try {
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                final InputStream in = conn.getInputStream();
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bytes.write(buf, 0, n);
                }
                in.close();
                return new JSONObject(bytes.toString("UTF-8"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
