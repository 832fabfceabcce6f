/*
 * Starts MainActivity once with five sample photos, the storage and accounts permissions granted
 * in advance so no request is answered, then waits until every visible grid cell shows a thumbnail
 * of the activity's image size. Only then does it draw the decor view into a bitmap saved as a PNG
 * and walk the view tree into text, printing that beside the stub server's port and the requests
 * it recorded.
 */
package com.caltefen.flowercollage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The README's start command (not a test; surefire runs it only when named):
 * {@code mvn -o -q test -Dtest=StartApp}. Runs MainActivity under Robolectric with the stub server
 * as the proxy, a few photos in the MediaStore, writes target/start-screen.png and prints the
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.startAsProxy();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS);
        TestMediaStore media = TestMediaStore.install();
        // Five colours give photo1.jpg to photo5.jpg with dates 1000 to 1004.
        int[] colors = {0xFFE53935, 0xFF43A047, 0xFF1E88E5, 0xFFFDD835, 0xFF8E24AA};
        for (int i = 0; i < colors.length; i++) {
            media.addPhoto("photo" + (i + 1) + ".jpg", colors[i], 1000 + i);
        }

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.img_gallery_recycler_view);
        // Cells can exist before their images; the check also requires each drawable's intrinsic
        // width to equal getImageSize.
        TestMediaStore.waitFor("the photo grid", () -> grid.getChildCount() > 0 && thumbnailsShown(grid, activity.getImageSize()));

        // let the thumbnails' fade-in finish
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the whole window is drawn into it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Resolved against the working directory, and the absolute path is the one printed.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        StringBuilder screen = new StringBuilder();
        dump(root, "", screen);
        System.out.println("Stub server on 127.0.0.1:" + server.getPort() + ", requests: " + StubServer.requests());
        System.out.println("Screen (" + root.getWidth() + "x" + root.getHeight() + ") written to " + png + ":");
        System.out.print(screen);
    }

    /**
     * Returns false at the first cell whose ImageView has no drawable or one of a different
     * intrinsic width; an empty grid gives true.
     */
    private static boolean thumbnailsShown(RecyclerView grid, int size) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.gallery_item_image);
            if (image.getDrawable() == null || image.getDrawable().getIntrinsicWidth() != size) {
                return false;
            }
        }
        return true;
    }

    /** One line per visible view with an id or a text. */
    private static void dump(View v, String indent, StringBuilder out) {
        Rect r = new Rect();
        // A view that is not shown or has no visible area on screen is skipped along with its
        // whole subtree.
        if (!v.isShown() || !v.getGlobalVisibleRect(r)) {
            return;
        }
        // View.NO_ID is -1, so only positive ids are looked up by name; others give an empty
        // string.
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        String text = v instanceof TextView ? ((TextView) v).getText().toString()
                : v instanceof RecyclerView ? ((RecyclerView) v).getAdapter().getItemCount() + " items" : "";
        boolean shown = !id.isEmpty() || !text.isEmpty();
        if (shown) {
            out.append(indent).append(v.getClass().getSimpleName()).append(id.isEmpty() ? "" : " #" + id)
                    .append(text.isEmpty() ? "" : " \"" + text + "\"")
                    .append(" at ").append(r.toShortString()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children of a printed view get two more spaces; children of an unprinted view
                // keep its indent, so the depth shows only printed levels.
                dump(((ViewGroup) v).getChildAt(i), shown ? indent + "  " : indent, out);
            }
        }
    }
}
