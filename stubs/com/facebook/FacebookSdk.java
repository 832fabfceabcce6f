// Stand-in for the Facebook SDK's FacebookSdk: initialization only remembers the context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context sContext;

    public static synchronized boolean isInitialized() {
        return sContext != null;
    }

    public static synchronized void sdkInitialize(Context context) {
        sContext = context.getApplicationContext();
    }
}
