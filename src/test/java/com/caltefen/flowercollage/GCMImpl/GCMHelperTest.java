/*
 * Checks what happens on a first Robolectric launch of MainActivity with the stub server acting as
 * proxy: the app gets a GCM token, stores it in private preferences and sends it to the backend
 * along with the device account's email and name.
 */
package com.caltefen.flowercollage.GCMImpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GCMHelperTest {

    @Test
    public void firstStartRegistersTheGcmTokenWithTheBackendAndKeepsIt() throws Exception {
        StubServer.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // The permissions and the Google account give the app an identity to report; the expected
        // request takes email from this account and name from the part before the at sign.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("jane.doe@example.com", "com.google"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // Registration finishes asynchronously, so the test polls until loadGCMToken returns a
        // non-empty token before it looks at the logged requests.
        TestMediaStore.waitFor("the saved token", () -> !GCMHelper.loadGCMToken(app).isEmpty());

        // The expected URL uses the exact token string stored under gcmtoken in the gcmsp
        // preferences, because the test cannot know the token in advance.
        String token = app.getSharedPreferences("gcmsp", Context.MODE_PRIVATE).getString("gcmtoken", "");
        String registration = "GET http://backend.example/reg_gcm?regId=" + token
                + "&email=jane.doe@example.com&name=jane.doe&ver=1";
        // The request log serves as the failure message, so a mismatch shows what was actually
        // sent.
        assertTrue(StubServer.requests().toString(), StubServer.requests().contains(registration));
    }
}
