/*
 * Drives the push path end to end under Robolectric. A GCM message carrying a frames offer goes to
 * GCMMessageReceiver, which posts a notification and saves an offer image as adimg.jpg. Tapping
 * the notification opens MainActivity on an offer dialog, and that dialog's button downloads the
 * listed frames. The push helper builds the message and waits for the notification count, and
 * countRequests tallies the stub server's logged requests by prefix. The last test calls
 * NotificationUtils directly instead of going through the receiver. Each test starts the stub
 * server as a proxy first, so requests to offers.example are answered and recorded.
 */
package com.caltefen.flowercollage.GCMImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.TestMediaStore;
import com.caltefen.flowercollage.adv.DlgMsgFragment;
import com.caltefen.flowercollage.adv.FrameAdsDialog;
import com.caltefen.photoeditor.downloader.DownloaderReset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GCMMessageReceiverTest {

    /**
     * Counts the logged requests that start with prefix; the first test uses it to check how many
     * fetches each frame id caused.
     */
    private static int countRequests(String prefix) {
        int n = 0;
        for (String r : StubServer.requests()) {
            n += r.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    /** Hands a frames offer to the receiver and waits for its notification, the count-th one. */
    private static ShadowNotificationManager push(String product, String frames, final int count) throws Exception {
        // product becomes the notification text, frames is a JSON array of two-string pairs whose
        // first string is a frame id, and domain matches the host of the frame requests checked
        // later.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender")
                .putExtra("product", product)
                .putExtra("pic", "http://offers.example/img/64x64/icon.jpg")
                .putExtra("promo", "http://offers.example/img/200x100/promo.jpg")
                .putExtra("frames", frames)
                .putExtra("size", "720")
                .putExtra("domain", "offers.example");
        // count is passed as the start id, so each push in a test gets its own id.
        Robolectric.buildService(GCMMessageReceiver.class, message).create().startCommand(0, count);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits until the total number of notifications reaches count, so a second push waits for
        // 2 rather than matching the first notification again.
        TestMediaStore.waitFor("the notification", () -> notifications.getAllNotifications().size() == count);
        return notifications;
    }

    @Test
    public void pushBecomesANotificationWhoseOfferDownloadsTheListedFrames() throws Exception {
        StubServer.startAsProxy();
        // Resets the downloader so state left by earlier tests cannot change the request counts
        // asserted below.
        DownloaderReset.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The two frames carry different second values, 1 and 0, and one notification is expected.
        ShadowNotificationManager notifications = push("Two new frames", "[[\"100301\",\"1\"],[\"100302\",\"0\"]]", 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Two new frames", shadowOf(notification).getContentText().toString());
        // A non-empty adimg.jpg in the app's Pictures folder shows that the offer image was
        // downloaded and saved.
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg").length() > 0);

        // the tap opens the app on the frames offer, whose Apply downloads the listed frames
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Launching with the tap intent makes the activity show the offer dialog under the tag
        // pushoffer; it appears asynchronously, hence the wait.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        TestMediaStore.waitFor("the offer", () -> activity.getSupportFragmentManager().findFragmentByTag("pushoffer") != null);
        final FrameAdsDialog offer = (FrameAdsDialog) activity.getSupportFragmentManager().findFragmentByTag("pushoffer");
        Button apply = (Button) offer.getDialog().findViewById(R.id.bannerBtn);
        apply.performClick();
        // The download counts as finished once the banner container holds a DlgMsgFragment.
        TestMediaStore.waitFor("the download", () ->
                offer.getChildFragmentManager().findFragmentById(R.id.banner_flo) instanceof DlgMsgFragment);

        // After the download the same button reads Close, and the second click below uses it to
        // dismiss the dialog.
        assertEquals("Close", apply.getText().toString());
        // Each listed id causes exactly three requests whether its second value is 1 or 0, so both
        // ids are checked against 3.
        assertEquals(3, countRequests("GET http://offers.example/frames/100301"));
        assertEquals(3, countRequests("GET http://offers.example/frames/100302"));
        File frames = new File(activity.getExternalFilesDir(null), "frames");
        // Frames are saved under the external files frames folder and named by id; the second
        // frame is checked through its mask file.
        assertTrue(new File(frames, "100301.jpg").length() > 0);
        assertTrue(new File(frames, "100302_mask.jpg").length() > 0);

        apply.performClick();
        TestMediaStore.waitFor("the dialog to close", () ->
                activity.getSupportFragmentManager().findFragmentByTag("pushoffer") == null);
        // closing goes through the interstitial's per-tag delay
        assertTrue(activity.getSharedPreferences("ADLISTDIALOG", Context.MODE_PRIVATE).getLong("LAST_START_pushoffer", 0) > 0);
    }

    @Test
    public void twoPushesGiveTwoNotificationsEachOpeningItsOwnOffer() throws Exception {
        StubServer.startAsProxy();
        // Setting the product text to the frame id lets each notification's text name the push it
        // came from; the second push waits for two notifications.
        push("100301", "[[\"100301\",\"1\"]]", 1);
        ShadowNotificationManager notifications = push("100302", "[[\"100302\",\"1\"]]", 2);
        // a tap on each notification carries the frames of its own push
        for (Notification notification : notifications.getAllNotifications()) {
            // The text gives the frame id, from which the expected frames JSON for that push is
            // rebuilt.
            String frame = shadowOf(notification).getContentText().toString();
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            // If both notifications' tap intents ended up with the same extras, one of them would
            // carry the other push's frames and this assertion would fail.
            assertEquals("[[\"" + frame + "\",\"1\"]]", tap.getStringExtra(GCMMessageReceiver.FRAMES_KEY));
        }
    }

    @Test
    public void notificationUtilsPostsTheOfferWithItsLoadedIcon() throws Exception {
        StubServer.startAsProxy();
        Application app = RuntimeEnvironment.getApplication();
        // Calls the singleton directly and gives it MainActivity before generating the
        // notification.
        NotificationUtils utils = NotificationUtils.getInstance(app);
        utils.setMainActivity(MainActivity.class);
        NotificationUtils.NotificationsParams params = new NotificationUtils.NotificationsParams();
        params.context = app;
        params.message = "A frame";
        params.largeIcon = "http://offers.example/img/64x64/icon.jpg";
        params.promo = "http://offers.example/img/200x100/promo.jpg";
        params.frames = "[[\"100301\",\"1\"]]";
        utils.generateNotification(params);
        final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is posted asynchronously, so the test waits for the first one.
        TestMediaStore.waitFor("the notification", () -> notifications.getAllNotifications().size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("A frame", shadowOf(notification).getContentText().toString());
        // The frames string reaches the tap intent unchanged under the extra key frames.
        assertEquals(params.frames, shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("frames"));
        assertTrue(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "adimg.jpg").length() > 0);
    }
}
