/*
 * Robolectric tests of the order in which CollagesCollections and GridsCollections list their
 * layouts. A collage row in the database is listed ahead of the built-in collages, and the
 * built-ins follow an order saved as an int array in order.dat. setUp clears the
 * ResourcesDownloader and DatabaseManager singletons and the cached CollagesCollections, then
 * initialises the downloader against a new activity, so each test builds its collections anew.
 * Tests write an order file with saveReversedOrder before building a collection and read the names
 * back through names().
 */
package com.caltefen.photoedit_collages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.caltefen.photoedit_grides.GridsCollections;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor.downloader.DatabaseManager;
import com.caltefen.photoeditor.downloader.ResourcesDownloader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollagesCollectionsTest {

    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // The singletons outlive a test's application, so each test starts them afresh.
        for (Class<?> c : new Class<?>[]{ResourcesDownloader.class, DatabaseManager.class}) {
            // The field is private, so it is reset by reflection.
            Field f = c.getDeclaredField("m_Instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        CollagesCollections.instance = null;
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Must come after the singletons are cleared, so the new downloader is bound to this
        // test's activity.
        ResourcesDownloader.initializeInstance(mActivity);
    }

    /** Saves the order {n-1, ..., 0}: the i-th collage created goes to slot n-1-i. */
    private void saveReversedOrder(String dir, int n) throws Exception {
        // For example, n = 3 gives {2, 1, 0}.
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = n - 1 - i;
        }
        File d = new File(mActivity.getFilesDir(), dir);
        d.mkdirs();
        // The int array is written with Java serialization to files/<dir>/order.dat.
        ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(new File(d, "order.dat")));
        o.writeObject(order);
        o.close();
    }

    private static List<String> names(ICollageDescrCollection collection) {
        List<String> names = new ArrayList<String>();
        for (Iterator<ICollageDescription> it = collection.iterator(); it.hasNext(); ) {
            ICollageDescription d = it.next();
            // The collage name is the failure message, so a missing button image reports which
            // collage lacks one.
            assertNotNull(d.getCollageName(), d.getButtonImage());
            names.add(d.getCollageName());
        }
        return names;
    }

    @Test
    public void downloadedCollagesComeFirstThenTheBuiltInsInTheSavedOrder() throws Exception {
        // The row with id 7 must be listed first, as "collage_7".
        DatabaseManager.getInstance().openDatabase().execSQL("insert into collages (id) values (?)", new Object[]{7});
        saveReversedOrder("collages", 12);

        ICollageDescrCollection collages = CollagesCollections.getInstance(mActivity);

        List<String> names = names(collages);
        // 13 is the one downloaded collage plus the 12 built-ins.
        assertEquals(13, collages.getToolCount());
        assertEquals("collage_7", names.get(0));
        // With the reversed order, the built-in created last comes straight after the downloaded
        // collage.
        assertEquals("flowers5_collage", names.get(1));
        assertEquals("collage300068", names.get(12));
        assertEquals(50018, collages.getCollageDescrByName("flowers1_collage").getToolID());
        // Lookups by position and by ID must return the same object.
        assertSame(collages.getCollageDescrByNum(12), collages.getCollageDescrByID(300068));
        assertSame(collages, CollagesCollections.getInstance(mActivity));
    }

    @Test
    public void aNewOrderIsSavedAndKeptForTheNextStart() {
        // With no saved order, the first build must create and save an order that the second build
        // reads back unchanged.
        List<String> first = names(new CollagesCollections(mActivity, null));
        List<String> grids = names(new GridsCollections(mActivity));

        // All 12 built-in collages must appear, each one once.
        assertEquals(12, new HashSet<String>(first).size());
        assertEquals(first, names(new CollagesCollections(mActivity, null)));
        assertEquals(grids, names(new GridsCollections(mActivity)));
    }

    @Test
    public void gridsAreTheThirtyLayoutsInTheSavedOrder() throws Exception {
        // A downloaded collage must not add to the grids, which stay at 30.
        DatabaseManager.getInstance().openDatabase().execSQL("insert into collages (id) values (?)", new Object[]{7});
        saveReversedOrder("grids", 30);

        GridsCollections grids = new GridsCollections(mActivity);

        List<String> names = names(grids);
        assertEquals(30, grids.getToolCount());
        assertEquals(30, new HashSet<String>(names).size());
        assertEquals("base12", names.get(0));
        assertEquals("base3", names.get(29));
        // Lookup by ID is checked separately from the saved order.
        assertEquals("grid2_200002", grids.getCollageDescrByID(200002).getCollageName());
    }

    @Test
    public void ordersSavedForAnotherCountAreReplacedByNewOnes() throws Exception {
        // an earlier version with fewer collages, a later one with more grids
        saveReversedOrder("collages", 10);
        saveReversedOrder("grids", 32);

        // Both orders have the wrong length, 10 for 12 collages and 32 for 30 grids, yet every
        // layout must still be listed exactly once.
        assertEquals(12, new HashSet<String>(names(new CollagesCollections(mActivity, null))).size());
        assertEquals(30, new HashSet<String>(names(new GridsCollections(mActivity))).size());
    }
}
