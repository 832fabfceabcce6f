/*
 * Exercises the social tab of MainActivity: Facebook and Instagram sign-in, their preview strips,
 * opening the galleries, logging out from the menu, and the state kept over recreation. Each test
 * starts in setUp with the proxy started, the Facebook token cleared and a new activity whose
 * SocialNetworksFragment has a view; startMain and showSocialTab reset mController, mActivity and
 * mFragment, so tests call them again after any restart. Requests are checked through
 * StubServer.requests, and slow work is awaited by waitFor. Instagram sign-in runs
 * InstaLoginDialogActivity on its own and passes its result back by hand.
 */
package com.caltefen.flowercollage.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.ui.social.gallery.FacebookPhotoGallery;
import com.caltefen.flowercollage.ui.social.gallery.InstaPhotoGallery;
import com.caltefen.flowercollage.ui.social.instagramAPI.InstaLoginDialogActivity;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialNetworksFragmentTest {

    /**
     * Replaced by startMain and showSocialTab; view reads from mFragment's current view.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private SocialNetworksFragment mFragment;

    /**
     * Polls done until it returns true and fails after 30 s of wall-clock time; the condition is
     * checked before any idling, so one already true returns at once.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            // the clock moves on too, so that layout passes (frame callbacks) run
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() throws Exception {
        StubServer.startAsProxy();
        AccessToken.setCurrentAccessToken(null);
        startMain();
    }

    private void startMain() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        showSocialTab();
    }

    private void showSocialTab() throws Exception {
        // Cleared first so the wait cannot succeed with the fragment of an earlier activity.
        mFragment = null;
        mActivity = mController.get();
        waitFor(() -> {
            // Only a fragment whose view exists counts; the last match wins.
            for (Fragment f : mActivity.getSupportFragmentManager().getFragments())
                if (f instanceof SocialNetworksFragment && f.getView() != null)
                    mFragment = (SocialNetworksFragment) f;
            return mFragment != null;
        });
        // the previews are sized once the cards are laid out
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(mActivity).getNextStartedActivity() != null) ;
    }

    @After
    public void signOut() {
        // the stand-in keeps the Facebook token in a static field; other tests start signed out
        AccessToken.setCurrentAccessToken(null);
    }

    /**
     * Unchecked cast: the caller's target type picks T, so a wrong type fails at the assignment.
     */
    private <T extends View> T view(int id) {
        return (T) mFragment.getView().findViewById(id);
    }

    /** The toolbar's own menu, once the frame that rebuilds it has run. */
    private Menu menu() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((Toolbar) mActivity.findViewById(R.id.main_toolbar)).getMenu();
    }

    private String instaToken() {
        // Empty string when no token is stored, which the tests read as signed out.
        return mActivity.getSharedPreferences("instagram", Context.MODE_PRIVATE).getString("token", "");
    }

    /**
     * True if any recorded request line starts with "GET " and the prefix.
     */
    private static boolean requested(String prefix) {
        for (String r : StubServer.requests())
            if (r.startsWith("GET " + prefix))
                return true;
        return false;
    }

    private void signInFacebook() throws Exception {
        final LinearLayout gallery = view(R.id.fb_images_gallery_lo);
        // The strip keeps one fixed child, so more than one child means the previews have arrived.
        view(R.id.fb_loging_btn).performClick();
        waitFor(() -> gallery.getChildCount() > 1);
    }

    /** Taps the Instagram button, runs the sign-in screen (back = cancel) and hands its result back. */
    private ShadowActivity signInInstagram(boolean cancel) {
        view(R.id.insta_loging_btn).performClick();
        // The login intent is kept so the result is delivered against the same intent.
        Intent login = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(InstaLoginDialogActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in screen is built from that intent and run separately from MainActivity.
        Activity dlg = Robolectric.buildActivity(InstaLoginDialogActivity.class, login).setup().get();
        if (cancel)
            dlg.onBackPressed();
        else
            ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Either path must finish the screen; its result code and intent are then handed to
        // MainActivity.
        assertTrue(dlg.isFinishing());
        ShadowActivity result = shadowOf(dlg);
        shadowOf(mActivity).receiveResult(login, result.getResultCode(), result.getResultIntent());
        return result;
    }

    @Test
    public void facebookSignInFillsPreviewsAndOpensGallery() throws Exception {
        signInFacebook();
        String token = AccessToken.getCurrentAccessToken().getToken();
        // The profile request carries the new token and a fields parameter.
        assertTrue(requested("https://graph.facebook.com/me?access_token=" + token + "&fields="));
        LinearLayout gallery = view(R.id.fb_images_gallery_lo);
        assertEquals(View.GONE, view(R.id.fb_loging_btn).getVisibility());
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(View.GONE, view(R.id.fb_loading_card_images).getVisibility());
        // the Graph answer holds six photos; the card shows the first four
        assertEquals(1 + SocialNetworksFragment.PREVIEW_COUNT, gallery.getChildCount());
        // Child 1 is the first preview and must already hold its image.
        assertTrue(((ImageView) gallery.getChildAt(1)).getDrawable() != null);

        // Child 4, the last preview, opens the full gallery with the activity's span and image
        // size.
        gallery.getChildAt(4).performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(FacebookPhotoGallery.class.getName(), started.getComponent().getClassName());
        assertEquals(mActivity.getSpan(), started.getIntExtra(FacebookPhotoGallery.KEY_SPAN_COUNT, 0));
        assertEquals(mActivity.getImageSize(), started.getIntExtra(FacebookPhotoGallery.KEY_IMAGE_SIZE, 0));
    }

    @Test
    public void instagramSignInKeepsTokenAndFillsPreviews() throws Exception {
        ShadowActivity login = signInInstagram(false);
        assertEquals(Activity.RESULT_OK, login.getResultCode());
        // The token returned under instatoken must match the one stored in the instagram
        // preferences.
        String token = login.getResultIntent().getStringExtra("instatoken");
        assertFalse(token.isEmpty());
        assertEquals(token, instaToken());
        assertTrue(mFragment.isInstaLoggedIn());
        assertEquals(View.GONE, view(R.id.insta_loging_btn).getVisibility());

        final LinearLayout gallery = view(R.id.insta_images_gallery_lo);
        waitFor(() -> gallery.getChildCount() > 1);
        // The media request carries the new token and count=4.
        assertTrue(requested("https://api.instagram.com/v1/users/self/media/recent/?access_token=" + token + "&count=4"));
        // four images; the video in the answer is skipped
        assertEquals(5, gallery.getChildCount());

        // A preview opens the Instagram gallery with the token passed along.
        gallery.getChildAt(1).performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(InstaPhotoGallery.class.getName(), started.getComponent().getClassName());
        assertEquals(token, started.getStringExtra(InstaPhotoGallery.KEY_INSTA_TOKEN));
    }

    @Test
    public void cancelledInstagramSignInLeavesButton() throws Exception {
        ShadowActivity login = signInInstagram(true);
        assertEquals(Activity.RESULT_CANCELED, login.getResultCode());
        // Idling runs the result handling before the views are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.insta_loging_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.insta_images_gallery_lo).getVisibility());
        // A cancel stores no token, so the default empty string comes back.
        assertEquals("", instaToken());
        assertFalse(mFragment.isInstaLoggedIn());
    }

    @Test
    public void startedSignedInLogoutFromMenuClearsBothAndSignInWorksAgain() throws Exception {
        // Both tokens are set before a second startMain, so the new activity starts signed in to
        // both networks.
        AccessToken.setCurrentAccessToken(new AccessToken("local-stored"));
        mActivity.getSharedPreferences("instagram", Context.MODE_PRIVATE).edit().putString("token", "local-kept").commit();
        startMain();
        final LinearLayout fb = view(R.id.fb_images_gallery_lo);
        final LinearLayout insta = view(R.id.insta_images_gallery_lo);
        waitFor(() -> fb.getChildCount() > 1 && insta.getChildCount() > 1);
        assertTrue(requested("https://api.instagram.com/v1/users/self/media/recent/?access_token=local-kept&count=4"));
        assertEquals(View.GONE, view(R.id.fb_loging_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.insta_loging_btn).getVisibility());
        assertTrue(mFragment.isFBLoggedIn());

        // clickMenuItem goes through the activity's own menu handler.
        shadowOf(mActivity).clickMenuItem(R.id.menu_fb_logout);
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(mFragment.isFBLoggedIn());
        assertEquals(View.VISIBLE, view(R.id.fb_loging_btn).getVisibility());
        assertEquals(View.GONE, fb.getVisibility());
        // Logout drops the strip back to its one fixed child.
        assertEquals(1, fb.getChildCount());

        shadowOf(mActivity).clickMenuItem(R.id.menu_insta_logout);
        assertEquals("", instaToken());
        assertFalse(mFragment.isInstaLoggedIn());
        assertEquals(View.VISIBLE, view(R.id.insta_loging_btn).getVisibility());
        assertEquals(1, insta.getChildCount());

        // the buttons shown again sign in again
        signInFacebook();
        assertEquals(View.VISIBLE, fb.getVisibility());
        signInInstagram(false);
        waitFor(() -> insta.getChildCount() > 1);
        assertFalse(instaToken().isEmpty());
    }

    @Test
    public void signInsShowTheirLogoutItemAtOnceAndARecreatedCardStaysLoggedOut() throws Exception {
        // menu reads the toolbar's menu after a frame, so a visibility change shows without
        // preparing the menu by hand.
        assertFalse(menu().findItem(R.id.menu_fb_logout).isVisible());
        signInFacebook();
        assertTrue(menu().findItem(R.id.menu_fb_logout).isVisible());
        assertFalse(menu().findItem(R.id.menu_insta_logout).isVisible());
        signInInstagram(false);
        assertTrue(menu().findItem(R.id.menu_insta_logout).isVisible());

        // performIdentifierAction runs the item as a tap would.
        menu().performIdentifierAction(R.id.menu_insta_logout, 0);
        assertFalse(menu().findItem(R.id.menu_insta_logout).isVisible());
        menu().performIdentifierAction(R.id.menu_fb_logout, 0);
        assertFalse(menu().findItem(R.id.menu_fb_logout).isVisible());

        // the retained fragment forgets the token too: recreated, the card offers the sign-in
        mController.recreate();
        showSocialTab();
        // After recreate the Facebook card shows the sign-in button and hides the strip.
        assertEquals(View.VISIBLE, view(R.id.fb_loging_btn).getVisibility());
        assertEquals(View.GONE, view(R.id.fb_images_gallery_lo).getVisibility());
    }

    @Test
    public void everyStartWithAStoredInstagramTokenFillsThePreviews() throws Exception {
        // Stored once; each of the five startMain calls builds a new activity, which must read the
        // token and fill PREVIEW_COUNT previews.
        mActivity.getSharedPreferences("instagram", Context.MODE_PRIVATE).edit().putString("token", "local-kept").commit();
        for (int start = 0; start < 5; start++) {
            startMain();
            final LinearLayout insta = view(R.id.insta_images_gallery_lo);
            waitFor(() -> insta.getChildCount() > 1);
            assertEquals(1 + SocialNetworksFragment.PREVIEW_COUNT, insta.getChildCount());
        }
    }

    @Test
    public void anInstagramSignInReachingARecreatedScreenBeforeItsLayoutAsksOnce() throws Exception {
        // the system reclaims the screen under the sign-in; its result comes before the first layout
        Bundle state = new Bundle();
        // State is saved and the activity torn down through pause, stop and destroy.
        mController.saveInstanceState(state).pause().stop().destroy();
        // The new activity is created from the saved state but not yet resumed, so no layout has
        // run.
        mController = Robolectric.buildActivity(MainActivity.class).create(state).start().postCreate(state);
        // The result goes straight to the restored fragment before resume, with the token
        // local-recreated.
        for (Fragment f : mController.get().getSupportFragmentManager().getFragments())
            if (f instanceof SocialNetworksFragment)
                f.onActivityResult(SocialNetworksFragment.INSTA_LOGIN_REQ_CODE, Activity.RESULT_OK,
                        new Intent().putExtra("instatoken", "local-recreated"));
        mController.resume().visible();
        showSocialTab();
        final LinearLayout insta = view(R.id.insta_images_gallery_lo);
        waitFor(() -> insta.getChildCount() > 1);
        // The extra half second and idle give any second request time to appear.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1 + SocialNetworksFragment.PREVIEW_COUNT, insta.getChildCount());
        int asked = 0;   // one request gives both its status and its body
        for (String r : StubServer.requests())
            asked += r.contains("access_token=local-recreated") ? 1 : 0;
        // Exactly one request may carry the new token.
        assertEquals(1, asked);
    }

    @Test
    public void socialMainFragmentKeepsOneChildOverARebuiltView() throws Exception {
        // Added straight into the content view, outside the tabs.
        SocialMainFragment main = new SocialMainFragment();
        FragmentManager fm = mActivity.getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, main).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // the view is rebuilt, as when the back stack brings the fragment back
        fm.beginTransaction().detach(main).commitNow();
        fm.beginTransaction().attach(main).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // After detach and attach there is still one child fragment and one back stack entry: the
        // rebuilt view adds no second child.
        assertEquals(1, main.getChildFragmentManager().getFragments().size());
        assertEquals(1, main.getChildFragmentManager().getBackStackEntryCount());
    }
}
