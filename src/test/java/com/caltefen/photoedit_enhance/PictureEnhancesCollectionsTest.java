/*
 * Robolectric tests of the enhance collection that the resources factory builds for the photo
 * editor. They cover lookup by number and by name, reuse of one collection across calls,
 * slider-driven options and touch control of the tilt enhance. enhances() loads the factory class
 * by name through reflection, gives it the activity and asks for the collection, with an optional
 * IPictureUpdater. The test's updater counts its repaint calls in repaints. Options come back as
 * arrays of name/value Pairs and are checked by assertOptions; gestures are sent through Touches.
 */
package com.caltefen.photoedit_enhance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhance;
import com.caltefen.photoeditor.filters.customizable.IPictureEnhancesCollections;
import com.caltefen.photoeditor.filters.touchmanaged.IFocusableEnhance;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PictureEnhancesCollectionsTest {
    private Activity activity;
    private int repaints;
    /**
     * Counts repaints, so a test can tell whether a touch reached this updater.
     */
    private final IPictureUpdater updater = new IPictureUpdater() {
        @Override
        public void repaint() {
            repaints++;
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void eachEnhanceIsFoundByNumberAndByName() throws Exception {
        IPictureEnhancesCollections enhances = enhances(activity, null);
        List<String> names = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        // assertSame checks that lookup by name returns the same object as lookup by number.
        // ids.add returns false on a duplicate tool ID, which fails the test.
        for (int i = 0; i < enhances.getToolCount(); i++) {
            IPictureEnhance enhance = enhances.getFilterByNum(i);
            assertSame(enhance, enhances.getFilterByName(enhance.getFilterName()));
            assertNotNull(enhance.getButtonImage());
            assertTrue(ids.add(enhance.getToolID()));
            names.add(enhance.getFilterName());
        }
        assertEquals(Arrays.asList("brightness_contrast", "sharp", "tilt"), names);
        assertTrue(enhances.getFilterByName("tilt") instanceof IFocusableEnhance);
        assertEquals(11004, enhances.getFilterByName("tilt").getToolID());
        // the text note has its own tool: found by name, no button among the enhances
        IPictureEnhance note = enhances.getFilterByName("label");
        assertTrue(note instanceof ITouchManagedEnhance);
        // The note's ID must differ from all three enhance IDs.
        assertTrue(ids.add(note.getToolID()));
        // A number one past the end gives null instead of throwing.
        assertNull(enhances.getFilterByNum(enhances.getToolCount()));
    }

    @Test
    public void theUpdaterGivenLaterReachesTheEnhancesOfTheFirstCall() throws Exception {
        IPictureEnhancesCollections first = enhances(activity, null);
        // The second call, this time with an updater, must return the collection from the first
        // call. The drag then proves that the updater reached the tilt enhance created without
        // one.
        assertSame(first, enhances(activity, updater));
        Touches.drag((ITouchManagedEnhance) first.getFilterByName("tilt"), 100, 100, 200, 100);
        assertTrue(repaints > 0);
    }

    @Test
    public void slidersSetTheOptionsThatRoundTripAndNullResetsThem() throws Exception {
        IPictureEnhancesCollections enhances = enhances(activity, updater);
        IPictureEnhance bc = enhances.getFilterByName("brightness_contrast");
        // The toolbar is fetched before the reset, because its sliders must follow later changes
        // to the options.
        View toolbar = bc.getToolBar();
        bc.setFilterOptions(null);
        List<SeekBar> bars = new ArrayList<>();
        findBars(toolbar, bars);
        assertEquals(2, bars.size());
        assertOptions(bc, "value_brightness", 0, "value_contrast", 0);

        // A slider's progress maps to an option value minus 100: 130 gives brightness 30 and 40
        // gives contrast -60.
        bars.get(0).setProgress(130);
        bars.get(1).setProgress(40);
        assertOptions(bc, "value_brightness", 30, "value_contrast", -60);

        // the editor replays the recorded options on the same enhance after a reset
        Pair<String, Object>[] recorded = bc.getFilterOptions();
        bc.setFilterOptions(null);
        assertOptions(bc, "value_brightness", 0, "value_contrast", 0);
        // A reset to 0 puts the slider back at its midpoint of 100.
        assertEquals(100, bars.get(0).getProgress());
        bc.setFilterOptions(recorded);
        assertOptions(bc, "value_brightness", 30, "value_contrast", -60);
        assertEquals(130, bars.get(0).getProgress());

        IPictureEnhance sharp = enhances.getFilterByName("sharp");
        // Pair arrays cannot be created generically, so a raw array is used.
        sharp.setFilterOptions(new Pair[]{new Pair<String, Object>("value", 70)});
        assertOptions(sharp, "value", 70);
        sharp.setFilterOptions(null);
        assertOptions(sharp, "value", 0);
    }

    @Test
    public void tiltFocusFollowsTouchesAndItsOptionsRoundTrip() throws Exception {
        // Options are reset, and one draw pass is run with Touches.params, so the filter knows the
        // view and picture sizes before it gets touches.
        IPictureEnhance tilt = enhances(activity, updater).getFilterByName("tilt");
        tilt.setFilterOptions(null);
        ((IGLPictureFilter) tilt).initialize();
        ((IGLPictureFilter) tilt).applyFilter(Touches.params());
        // 100 px right and 40 px down on an 800x600 view of a 2 x 1.5 picture
        Touches.drag((ITouchManagedEnhance) tilt, 300, 300, 400, 340);
        // Two fingers 300 px apart turn the line between them from 0 to 20 degrees.
        Touches.twoFingers((ITouchManagedEnhance) tilt, new float[]{300, 300, 300}, new float[]{0, 10, 20});
        Pair<String, Object>[] options = tilt.getFilterOptions();
        // The drag works out as 100 px of an 800 px view that spans 2 units, which is 0.25.
        assertEquals(0.25f, (Float) options[0].second, 1e-4f);
        // 40 px of 600 px over 1.5 units is 0.1, and the value is negative because moving down the
        // screen lowers it.
        assertEquals(-0.1f, (Float) options[1].second, 1e-4f);
        // 20 matches the final angle of the two-finger turn.
        assertEquals(20f, (Float) options[2].second, 1e-3f);

        tilt.setFilterOptions(null);
        // A reset returns the first option to 0.
        assertEquals(0f, (Float) tilt.getFilterOptions()[0].second, 0f);
        tilt.setFilterOptions(options);
        // Comparing the toString forms checks every name and value in order.
        assertEquals(Arrays.toString(options), Arrays.toString(tilt.getFilterOptions()));
    }

    /** As the editor gets them: from the resources factory it names, set to the activity. */
    private static IPictureEnhancesCollections enhances(Activity activity, IPictureUpdater updater) throws Exception {
        // Loaded by name through reflection, because the test only knows the factory through its
        // interface.
        IResourcesCollectionsFactory factory = (IResourcesCollectionsFactory) Class.forName(
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory").newInstance();
        factory.setContext(activity);
        return factory.getEnhancesCollections(updater);
    }

    private static void assertOptions(IPictureEnhance enhance, Object... expected) {
        Pair<String, Object>[] options = enhance.getFilterOptions();
        // expected alternates names and values, so it holds twice as many items as there are
        // options.
        assertEquals(expected.length / 2, options.length);
        for (int i = 0; i < options.length; i++) {
            assertEquals(expected[2 * i], options[i].first);
            assertEquals(expected[2 * i + 1], options[i].second);
        }
    }

    /**
     * Walks the view tree depth first and collects the sliders in layout order, so the first one
     * found is brightness.
     */
    private static void findBars(View v, List<SeekBar> out) {
        if (v instanceof SeekBar)
            out.add((SeekBar) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                findBars(((ViewGroup) v).getChildAt(i), out);
    }
}
