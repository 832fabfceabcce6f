/*
 * Fills the grid with 14 photos, switches the layout manager and adapter into the mode that
 * splices native ads in every fb_ads_period positions, then binds each position by hand. Binding
 * outside the RecyclerView reaches positions that are not on screen, so the checks that ads take
 * slots of their own and that no photo is lost or repeated cover the whole list.
 */
package com.caltefen.flowercollage.ui.gallery;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v7.widget.RecyclerView;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.caltefen.flowercollage.TestMediaStore;
import com.facebook.ads.NativeAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryAdapterTest {

    @Test
    public void withAdsBetweenThePeriodsEveryPhotoShowsOnce() throws Exception {
        StubServer.startAsProxy();
        TestMediaStore store = TestMediaStore.install();
        for (int i = 0; i < 14; i++) {
            // Dates 1000 to 1013 fix each photo's place in the newest-first order.
            store.addPhoto("photo" + i + ".jpg", 0xFF101010 * (i + 1), 1000 + i);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.img_gallery_recycler_view);
        // Waits until the adapter holds all 14 photos before ads are added.
        TestMediaStore.waitFor("the grid", () -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 14);

        // two ads, each after a period of rows, and more rows after them, as the fragment's ad
        // loading sets them when it has fewer ads than periods
        int period = activity.getResources().getInteger(R.integer.fb_ads_period);
        GalleryLookupLayoutManager layout = (GalleryLookupLayoutManager) grid.getLayoutManager();
        GalleryAdapter adapter = (GalleryAdapter) grid.getAdapter();
        // Layout and adapter are told of the same two ads and period; the adapter also needs the
        // span count.
        layout.setLookUpEnabled(2, period);
        adapter.setLookUpEnabled(new NativeAd[] {new NativeAd(activity, "a"), new NativeAd(activity, "b")},
                period, layout.getSpanCount());
        Set<String> photos = new HashSet<>();
        int ads = 0;
        // The item count now includes the ad slots; each position is created and bound by its own
        // view type.
        for (int position = 0; position < adapter.getItemCount(); position++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(position));
            adapter.bindViewHolder(holder, position);
            if (holder instanceof GalleryAdapter.GalleryViewHolder) {
                // A set drops duplicates, so 14 distinct paths means no photo is shown twice or
                // skipped.
                photos.add(((GalleryAdapter.GalleryViewHolder) holder).picturePath);
            } else {
                ads++;
            }
        }
        assertEquals(2, ads);
        assertEquals(14, photos.size());
    }
}
