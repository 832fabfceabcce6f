/*
 * Drives MainActivity under Robolectric against TestMediaStore and a stub server started as proxy,
 * covering the photo grid, the editor and sharing round trip, the rate dialog, push offers and the
 * logout menu. Before each test, setUp starts the proxy, calls DownloaderReset.reset, clears the
 * Facebook token and installs a fresh TestMediaStore, so rows and sign-in from one test do not
 * reach the next. Background work is awaited by idling the main looper through
 * TestMediaStore.waitFor. Results of started activities are fed back by hand through
 * ShadowActivity.receiveResult. editAndSave feeds into backFromSharing, so a test reaches the rate
 * dialog in one call.
 */
package com.caltefen.flowercollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.caltefen.flowercollage.GCMImpl.GCMMessageReceiver;
import com.caltefen.flowercollage.adv.AppAdsDialog;
import com.caltefen.flowercollage.adv.FrameAdsDialog;
import com.caltefen.flowercollage.ui.gallery.GalleryFragment;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.caltefen.photoeditor.downloader.DownloaderReset;
import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Replaced in every setUp; tests add photo rows to it before or after the activity starts,
     * depending on whether the grid must see them.
     */
    private TestMediaStore mMediaStore;

    @Before
    public void setUp() throws Exception {
        StubServer.startAsProxy();
        DownloaderReset.reset();
        // The token is static, so clearing it here makes each test start signed out unless it sets
        // one itself.
        AccessToken.setCurrentAccessToken(null);
        // install closes the previous provider's database before registering a new one, so each
        // test starts with an empty images table.
        mMediaStore = TestMediaStore.install();
    }

    /**
     * Looked up anew on each call, so a call after the gallery's view is rebuilt finds the new
     * RecyclerView.
     */
    private static RecyclerView grid(MainActivity activity) {
        return (RecyclerView) activity.findViewById(R.id.img_gallery_recycler_view);
    }

    @Test
    public void gridListsTheMediaStorePhotosOnceReadingIsAllowedAndATapOpensTheEditor() throws Exception {
        // Dates 1000, 3000 and 2000: sorted newest first, newest should sit at position 0 and
        // older at 1; the .mp4 row is listed too, so the app's own selection has to drop it.
        String older = mMediaStore.addPhoto("older.jpg", 0xFF2E7D32, 1000);
        String newest = mMediaStore.addPhoto("newest.png", 0xFF1565C0, 3000);
        mMediaStore.addPhoto("clip.mp4", 0xFF000000, 2000);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // the grid asks through the activity; the activity hands the answer on to it
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // The permission request is read back from the shadow; until an answer arrives the grid
        // has no adapter.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertNull(grid(activity).getAdapter());
        // Granting in the shadow application makes later permission checks pass; the activity's
        // callback is then called directly with request code 0.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(0, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Loading runs on background threads; this waits until the adapter is set and both photos
        // are laid out.
        TestMediaStore.waitFor("the grid", () -> grid(activity).getAdapter() != null
                && grid(activity).getChildCount() == 2);

        // newest first, the video left out
        assertEquals(2, grid(activity).getAdapter().getItemCount());
        // Under newest-first order position 1 holds the older photo; its click must start
        // PhotoEditorActivity for a result with request code 432 and the path under key_source.
        grid(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.gallery_item_image).performClick();
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(PhotoEditorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(432, started.requestCode);
        assertEquals(older, started.intent.getStringExtra("key_source"));
        // Position 0 is the newest photo; this start also carries the resource factory class name
        // and the banner ad id, both read from string resources.
        grid(activity).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gallery_item_image).performClick();
        started = shadow.getNextStartedActivityForResult();
        assertEquals(newest, started.intent.getStringExtra("key_source"));
        assertEquals(activity.getString(R.string.photo_res_factory), started.intent.getStringExtra("resclassname"));
        assertEquals(activity.getString(R.string.admob_banner), started.intent.getStringExtra("adId"));
    }

    @Test
    public void gridViewRebuiltAfterItsPhotosLoadedKeepsTheSpinnerHidden() throws Exception {
        mMediaStore.addPhoto("one.jpg", 0xFF2E7D32, 1000);
        // Granted before the activity starts, so no permission answer has to be delivered and the
        // grid loads straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestMediaStore.waitFor("the grid", () -> grid(activity).getAdapter() != null && grid(activity).getChildCount() == 1);

        // the grid's view is rebuilt, as when its page leaves the pager and comes back
        FragmentManager fm = activity.getSupportFragmentManager();
        // The loop keeps the last GalleryFragment among the manager's fragments; any other
        // fragment leaves the value as it was.
        Fragment gallery = null;
        for (Fragment f : fm.getFragments())
            gallery = f instanceof GalleryFragment ? f : gallery;
        // Detach then attach, each committed at once, destroys and recreates the fragment's view
        // without recreating the fragment itself.
        fm.beginTransaction().detach(gallery).commitNow();
        fm.beginTransaction().attach(gallery).commitNow();
        TestMediaStore.waitFor("the grid again", () -> grid(activity).getChildCount() == 1);
        // The photos were loaded before this view existed, yet the progress bar on the rebuilt
        // view must be GONE.
        assertEquals(View.GONE, gallery.getView().findViewById(R.id.loading_images_pb).getVisibility());
    }

    /** Starts the editor, returns its saved picture; the sharing screen's start comes back. */
    private static ShadowActivity.IntentForResult editAndSave(MainActivity activity, String path) {
        ShadowActivity shadow = shadowOf(activity);
        // startPhotoEditor starts the editor for a result; its intent is taken off the shadow so
        // receiveResult can match it.
        activity.startPhotoEditor(path);
        Intent editor = shadow.getNextStartedActivityForResult().intent;
        // RESULT_OK with result_path_image_full set to the path goes to the activity's
        // onActivityResult.
        shadow.receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("result_path_image_full", path));
        // Idling runs whatever the result handling posted to the main looper before the next start
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadow.getNextStartedActivityForResult();
    }

    @Test
    public void editorResultIsScannedAndOpensTheSharingScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Added after setup; only the file's path is used here, not the grid.
        String saved = mMediaStore.addPhoto("edited.jpg", 0xFFAD1457, 5000);

        ShadowActivity.IntentForResult sharing = editAndSave(activity, saved);
        assertEquals(ImageSharingActivity.class.getName(), sharing.intent.getComponent().getClassName());
        assertEquals(ImageSharingActivity.IMAGE_SHARING_RES_CODE, sharing.requestCode);
        assertEquals(saved, sharing.intent.getStringExtra(ImageSharingActivity.IMAGE_FULL_PATH));
        assertTrue(activity.getImageSize() > 0);
        // The view size passed to the sharing screen is twice getImageSize: an image size of 240
        // would give 480.
        assertEquals(activity.getImageSize() * 2, sharing.intent.getIntExtra(ImageSharingActivity.IMAGE_VIEW_SIZE, 0));
        // ShadowMediaScannerConnection records each path handed to the media scanner; the saved
        // path must be among them.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
    }

    /**
     * Runs editAndSave, then returns from the sharing screen with RESULT_CANCELED; returns the
     * fragment tagged "rate", or null if the activity showed none.
     */
    private static RateDialog backFromSharing(MainActivity activity, String path) {
        ShadowActivity.IntentForResult sharing = editAndSave(activity, path);
        shadowOf(activity).receiveResult(sharing.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the recorded starts means the later getNextStartedActivity calls see only what
        // the dialog starts.
        shadowOf(activity).clearNextStartedActivities();
        return (RateDialog) activity.getSupportFragmentManager().findFragmentByTag("rate");
    }

    /**
     * Clicks the view with this id inside the dialog, then idles so work posted by the click
     * handler runs.
     */
    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogThanksLowRatingsAndStopsAskingAfterAHighOne() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String path = mMediaStore.addPhoto("shared.jpg", 0xFF6A1B9A, 100);

        // two stars and Rate: a thank-you, no store, and the dialog comes again next time
        RateDialog rate = backFromSharing(activity, path);
        Dialog dialog = rate.getDialog();
        tap(dialog, R.id.ratedlg_star2_pic);
        // After a two-star tap, star 2 is selected and star 3 is not.
        assertTrue(dialog.findViewById(R.id.ratedlg_star2_pic).isSelected());
        assertFalse(dialog.findViewById(R.id.ratedlg_star3_pic).isSelected());
        tap(dialog, R.id.ratedlg_rateBtn);
        assertEquals(activity.getString(R.string.ratedlg_toast_wo_confirm), ShadowToast.getTextOfLatestToast());
        // A low rating starts no activity, and the dialog is gone from the fragment manager.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rate"));

        // five stars: the store page, and the dialog is off for good
        rate = backFromSharing(activity, path);
        // The second return shows the dialog again, so the two-star rating did not turn it off.
        assertNotNull(rate);
        // Tapping five stars alone, without the Rate button, opens the store page for the app's
        // own package.
        tap(rate.getDialog(), R.id.ratedlg_star5_pic);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertEquals(activity.getString(R.string.ratedlg_toast_with_confirm), ShadowToast.getTextOfLatestToast());
        // On a third round trip no "rate" fragment is shown: the high rating stops the asking.
        assertNull(backFromSharing(activity, path));
    }

    @Test
    public void pushWithAnAppPackageOpensTheAppOffer() {
        // The extras fill GCMMessageReceiver's keys as a push notification would; a package name
        // is present, and the test expects the app offer.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(GCMMessageReceiver.NOTIFICATION_ID_KEY, 7)
                .putExtra(GCMMessageReceiver.FRAMES_KEY, "[[\"100301\",\"1\"]]")
                .putExtra(GCMMessageReceiver.SIZE_KEY, 720)
                .putExtra(GCMMessageReceiver.DOMAIN_KEY, "offers.example")
                .putExtra(GCMMessageReceiver.PACKAGE_NAME_KEY, "org.example.app")
                .putExtra(GCMMessageReceiver.FRAME_TEXT_KEY, "New frames and an app");
        // Building with the push intent lets the activity read these extras during its own
        // start-up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, push).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The offer is shown as a DialogFragment tagged "pushoffer", with the push's frame text in
        // its description.
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pushoffer");
        assertTrue(offer instanceof AppAdsDialog);
        View descr = offer.getDialog().findViewById(R.id.appads_frame_descr);
        assertEquals("New frames and an app", ((android.widget.TextView) descr).getText().toString());
    }

    @Test
    public void aPushOfferStaysOpenOverARotationDuringItsDownloadAndStillDownloads() throws Exception {
        // Without a package name the offer is expected to be a FrameAdsDialog.
        Intent push = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(GCMMessageReceiver.NOTIFICATION_ID_KEY, 7)
                .putExtra(GCMMessageReceiver.FRAMES_KEY, "[[\"100311\",\"1\"]]")
                .putExtra(GCMMessageReceiver.SIZE_KEY, 720)
                .putExtra(GCMMessageReceiver.DOMAIN_KEY, "offers.example");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, push).setup();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment offer = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("pushoffer");
        // Clicking bannerBtn starts the download before the rotation.
        offer.getDialog().findViewById(R.id.bannerBtn).performClick();
        // recreate destroys the activity and builds a new one from saved state, as a configuration
        // change does.
        controller.recreate();
        // the download started before the rotation ends under the old dialog
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Looked up again, because after recreate the fragment manager belongs to the new
        // activity.
        offer = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("pushoffer");
        assertTrue(offer instanceof FrameAdsDialog);
        assertTrue(offer.getDialog().isShowing());
        final Button apply = (Button) offer.getDialog().findViewById(R.id.bannerBtn);
        // A second click after the download must end with the button reading "Close".
        apply.performClick();
        TestMediaStore.waitFor("the download", () -> "Close".equals(apply.getText().toString()));
    }

    @Test
    public void menuOffersLogoutOnlyForTheNetworksSignedIn() {
        // A token set before the start makes the activity see a Facebook sign-in and no Instagram
        // one.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The RoboMenu is filled by the activity's own create and then prepare callbacks, in the
        // order the framework calls them.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_fb_logout).isVisible());
        assertFalse(menu.findItem(R.id.menu_insta_logout).isVisible());

        // Selecting Facebook logout clears the static token; preparing the menu again then hides
        // that item.
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_fb_logout));
        assertNull(AccessToken.getCurrentAccessToken());
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_fb_logout).isVisible());
    }
}
