/*
 * Robolectric tests that drive the Facebook and Instagram photo galleries against StubServer,
 * which is started as a proxy before each test so the galleries' requests get canned answers and
 * are recorded. Each test launches a gallery activity with intent extras and polls with waitFor
 * until its grids fill. It then checks the requested URLs, the adapter counts and the bound view
 * holders. tapEditAndShare follows a tapped photo through the editor launch and the editor's
 * result to the sharing screen. The Instagram helpers tab, grid and count return null or zero
 * while a pager tab has no view yet, so they can be polled safely.
 */
package com.caltefen.flowercollage.ui.social.gallery;

import static com.caltefen.flowercollage.ui.social.SocialNetworksFragmentTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.caltefen.flowercollage.ImageSharingActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.photoeditor.PhotoEditorActivity;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialGalleriesTest {

    /**
     * Base of the Instagram endpoints; requested() prefixes it with "GET " to match a recorded
     * request line.
     */
    private static final String INSTA = "https://api.instagram.com/v1/users/self/";

    @Before
    public void setUp() {
        // The third test points the proxy at a silent socket and calls this again to restore it.
        StubServer.startAsProxy();
    }

    @After
    public void signOut() {
        // the stand-in keeps the Facebook token in a static field; other tests start signed out
        AccessToken.setCurrentAccessToken(null);
    }


    /**
     * Matches the whole request line, method plus the full URL with its query, so a request with
     * an extra or reordered parameter does not count.
     */
    private static boolean requested(String url) {
        return StubServer.requests().contains("GET " + url);
    }

    /**
     * Taps a photo: the download must open the editor on the downloaded file; the editor's result
     * must go on to the sharing screen with twice the preview size.
     */
    private void tapEditAndShare(FragmentActivity activity, View photo, String fileName, int imageSize) throws Exception {
        photo.performClick();
        // A one-element array lets the lambda that waitFor polls keep the intent it found. The
        // editor is started only once the download is done, so its intent is polled for rather
        // than read at once.
        final Intent[] editor = new Intent[1];
        waitFor(() -> (editor[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PhotoEditorActivity.class.getName(), editor[0].getComponent().getClassName());
        File file = new File(activity.getCacheDir(), fileName);
        assertEquals(file.getAbsolutePath(), editor[0].getStringExtra("key_source"));
        // Decoding with inJustDecodeBounds reads only the header, so the downloaded file's width
        // is checked without loading its pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        assertEquals(320, bounds.outWidth);
        assertEquals(activity.getString(R.string.photo_res_factory), editor[0].getStringExtra("resclassname"));
        assertEquals(activity.getString(R.string.admob_banner), editor[0].getStringExtra("adId"));

        String edited = new File(activity.getCacheDir(), "edited.jpg").getAbsolutePath();
        // Hands the editor's result back as if the editor had returned. The sharing screen must
        // then be started at once, because the next line reads it without waiting.
        shadowOf(activity).receiveResult(editor[0], Activity.RESULT_OK, new Intent().putExtra("result_path_image_full", edited));
        Intent sharing = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSharingActivity.class.getName(), sharing.getComponent().getClassName());
        assertEquals(edited, sharing.getStringExtra("imgpath"));
        // For example, an image size of 90 must arrive as 180.
        assertEquals(imageSize * 2, sharing.getIntExtra("imgsize", 0));
    }

    @Test
    public void facebookGalleryListsGraphPhotosAndEditsTapped() throws Exception {
        // A current token makes the gallery treat the user as signed in; signOut clears it after
        // the test.
        AccessToken.setCurrentAccessToken(new AccessToken("local-fb"));
        // The image size of 90 comes back doubled, as 180, in tapEditAndShare.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookPhotoGallery.class)
                .putExtra(FacebookPhotoGallery.KEY_SPAN_COUNT, 2).putExtra(FacebookPhotoGallery.KEY_IMAGE_SIZE, 90);
        FacebookPhotoGallery activity = Robolectric.buildActivity(FacebookPhotoGallery.class, intent).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.sng_gallery_recycler_view);
        // Waits until the adapter is set and at least one row is laid out, so the view holders
        // below exist.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        // Only the start of the query is pinned, because the value of the fields parameter is not
        // checked.
        assertTrue(StubServer.requests().toString().contains("https://graph.facebook.com/me?access_token=local-fb&fields="));
        // Once photos have arrived, neither the loading spinner nor the empty-gallery label may
        // show.
        assertEquals(View.GONE, activity.findViewById(R.id.sng_loading_images_pb).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.sng_no_images_lbl).getVisibility());
        // the stub's Graph answer: two albums of three photos each
        assertEquals(6, grid.getAdapter().getItemCount());
        // Only laid-out positions have holders; position 0 is on screen after the wait. Its width
        // of 320 matches the file the download writes.
        FbPhotosAdapter.ViewHolder first = (FbPhotosAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(0);
        assertEquals("fb00", first.photoDescr.name);
        assertTrue(first.photoDescr.thumbUrl.endsWith("/img/100x100/fb00_thumb.jpg"));
        assertEquals(320, first.photoDescr.width);
        // Position 3 is the first photo of the second album, because the first album fills
        // positions 0 to 2.
        FbPhotosAdapter.ViewHolder fourth = (FbPhotosAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(3);
        assertEquals("fb10", fourth.photoDescr.name);

        // The Facebook gallery saves the tapped photo to this file in the cache directory.
        tapEditAndShare(activity, fourth.image, "fb_photo_temp.jpg", 90);
    }

    /**
     * FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>", so
     * the tabs can be found without going through the adapter.
     */
    private static InstaGalleryGridFragment tab(InstaPhotoGallery activity, int tab) {
        return (InstaGalleryGridFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.insta_galler_pager + ":" + tab);
    }

    /**
     * Null both before the fragment exists and while its view is torn down.
     */
    private RecyclerView grid(InstaPhotoGallery activity, int tab) {
        InstaGalleryGridFragment f = tab(activity, tab);
        return f == null || f.getView() == null ? null : (RecyclerView) f.getView().findViewById(R.id.insta_img_gallery_rv);
    }

    /**
     * Zero until the grid and its adapter exist, so the result can be polled.
     */
    private int count(InstaPhotoGallery activity, int tab) {
        RecyclerView grid = grid(activity, tab);
        return grid == null || grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    /** The photo shown at a position, brought into view first. */
    private InstaGalleryGridFragment.InstaPhotosAdapter.InstaPhotoViewHolder photo(InstaPhotoGallery activity, int tab, int position) {
        // A position far down the grid has no holder until it is scrolled into view, and the 20 ms
        // of idling on the main looper lets the layout bind it.
        grid(activity, tab).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return (InstaGalleryGridFragment.InstaPhotosAdapter.InstaPhotoViewHolder) grid(activity, tab).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void instagramGalleryListsOwnAndFeedPagesAndEditsTapped() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstaPhotoGallery.class)
                .putExtra(InstaPhotoGallery.KEY_INSTA_TOKEN, "local-insta");
        final InstaPhotoGallery activity = Robolectric.buildActivity(InstaPhotoGallery.class, intent).setup().get();
        // Own: four images (and a video, skipped) on page 1; the grid is not full, so page 2 follows
        waitFor(() -> count(activity, 0) == 8);
        assertTrue(requested(INSTA + "media/recent/?access_token=local-insta"));
        assertTrue(requested(INSTA + "media/recent/?access_token=local-insta&page=2"));
        assertTrue(photo(activity, 0, 7).url.endsWith("/own2_3.jpg"));
        // Kept for the tap at the end of the test.
        InstaGalleryGridFragment.InstaPhotosAdapter.InstaPhotoViewHolder first = photo(activity, 0, 0);
        assertTrue(first.url.endsWith("/own1_0.jpg"));

        // Feed: 60 images fill the grid; page 2 comes when the end is reached
        waitFor(() -> count(activity, 1) == 60);
        // The feed asks for 60 per page; a full grid must not fetch page 2 on its own.
        assertTrue(requested(INSTA + "feed/?access_token=local-insta&count=60"));
        assertEquals(false, requested(INSTA + "feed/?access_token=local-insta&page=2"));
        // Reaching the last position triggers the next page, giving 60 + 4 = 64.
        grid(activity, 1).scrollToPosition(59);
        waitFor(() -> count(activity, 1) == 64);
        assertTrue(photo(activity, 1, 63).url.endsWith("/feed2_3.jpg"));

        // Uses the activity's own image size, so the expected imgsize is twice whatever it
        // reports.
        tapEditAndShare(activity, first.image, "insta_photo_temp.jpg", activity.getImageSize());
    }

    @Test
    public void instagramTabRebuiltShowsItsPhotosAndALeftScreenEndsItsLoadsQuietly() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InstaPhotoGallery.class)
                .putExtra(InstaPhotoGallery.KEY_INSTA_TOKEN, "local-insta");
        final InstaPhotoGallery activity = Robolectric.buildActivity(InstaPhotoGallery.class, intent).setup().get();
        waitFor(() -> count(activity, 0) == 8);
        // the tab's view is rebuilt, as the pager does when a tab leaves and comes back
        InstaGalleryGridFragment own = tab(activity, 0);
        // commitNow runs each transaction synchronously, so the view is destroyed and then
        // recreated before the checks.
        activity.getSupportFragmentManager().beginTransaction().detach(own).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(own).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The rebuilt view must show the eight photos loaded earlier without blanking the grid.
        assertEquals(8, count(activity, 0));
        assertEquals(View.VISIBLE, grid(activity, 0).getVisibility());

        // the server does not answer until the screen is left; then the loads end with nothing
        try (ServerSocket silent = new ServerSocket(0)) {
            // Redirects the HTTPS proxy to the silent socket, so the second activity's loads stay
            // pending.
            System.setProperty("https.proxyPort", String.valueOf(silent.getLocalPort()));
            final ActivityController<InstaPhotoGallery> left = Robolectric.buildActivity(InstaPhotoGallery.class, intent).setup();
            // Waits until the feed tab has a view, so both tabs are set up before the screen is
            // left.
            waitFor(() -> tab(left.get(), 1) != null && tab(left.get(), 1).getView() != null);
            // Tears the activity down while its requests are still pending.
            left.pause().stop().destroy();
        } finally {
            // Runs after the socket is closed by try-with-resources, and also runs if the wait
            // fails, so later tests get the stub again.
            StubServer.startAsProxy();
        }
        // Lets the ended loads post their results on the main looper of a destroyed activity. The
        // test passes if none of them throws.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }
}
