/*
 * Checks ImageSharingActivity's grid of share targets under Robolectric. installSharer registers
 * fake apps that accept image sends in the shadow package manager. The activity lays them out as
 * tagged cells, and tapping a cell starts a share. Of the four apps installed, the test expects
 * com.caltefen.photostudio to be left out and WhatsApp and Facebook to come before Notes, even
 * though Notes was installed first. Facebook goes through its own share path and shares a decoded
 * copy of the picture, whereas Notes receives the original file directly.
 */
package com.caltefen.flowercollage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSharingActivityTest {

    private static void installSharer(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(pkg, pkg + ".Share");
        ActivityInfo info = pm.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = label;
        pm.addOrUpdateActivity(info);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void listsTheAppsTakingAnImagePreferredFirstAndSharesToTheTappedOne() throws Exception {
        installSharer("org.example.notes", "Notes");
        installSharer("com.whatsapp", "WhatsApp");
        installSharer("com.caltefen.photostudio", "Our other app");
        installSharer("com.facebook.katana", "Facebook");
        // Adds a picture to the test media store and returns its file path, which is passed to the
        // activity as the image to share.
        String path = TestMediaStore.install().addPhoto("to_share.jpg", 0xFFEF6C00, 1);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), ImageSharingActivity.class)
                .putExtra(ImageSharingActivity.IMAGE_FULL_PATH, path)
                .putExtra(ImageSharingActivity.IMAGE_VIEW_SIZE, 200);
        final ImageSharingActivity activity = Robolectric.buildActivity(ImageSharingActivity.class, start).setup().get();

        TableLayout grid = (TableLayout) activity.findViewById(R.id.sharing_dests_grid);
        List<TextView> targets = new ArrayList<>();
        for (int r = 0; r < grid.getChildCount(); r++) {
            TableRow row = (TableRow) grid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                TextView cell = (TextView) row.getChildAt(c);
                // Only tagged cells count as share targets; untagged cells in the table are
                // skipped.
                if (cell.getTag() != null) {
                    targets.add(cell);
                }
            }
        }
        // Three targets for four installed apps: only the com.caltefen package is dropped, and the
        // order shows the preferred apps ahead of Notes.
        assertEquals(3, targets.size());
        assertEquals("WhatsApp", targets.get(0).getText().toString());
        assertEquals("Facebook", targets.get(1).getText().toString());
        assertEquals("Notes", targets.get(2).getText().toString());

        // Notes is a plain target: its intent goes straight to its package with the file URI and
        // the app's caption string.
        targets.get(2).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals("org.example.notes", sent.getPackage());
        assertEquals(Uri.fromFile(new File(path)), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(activity.getString(R.string.img_sharing_content_sign), sent.getStringExtra(Intent.EXTRA_TEXT));
        // Confirms the Notes tap started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Facebook goes through its share dialog with the decoded picture
        targets.get(1).performClick();
        // The Facebook share starts asynchronously, so the test peeks until an intent is queued
        // without consuming it.
        TestMediaStore.waitFor("the Facebook share", () -> shadowOf(activity).peekNextStartedActivity() != null);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // Unlike the Notes intent, this one has no package set, and its stream must point to a
        // non-empty file.
        assertNull(sent.getPackage());
        assertTrue(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }
}
