/*
 * Checks the filter collection that a resources factory, loaded by class name and given an
 * activity, hands to the editor. The helper filters() builds a new factory on each call, so the
 * tests can compare collections made for one activity and for two. One test walks every filter by
 * index and looks each one up again by name. Another checks that two factories on one activity
 * share a collection while a new activity gets its own. The last initializes the sepia filter and
 * runs one pass through Touches, which counts finished passes.
 */
package com.caltefen.photoedit_filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.caltefen.photoedit_enhance.Touches;
import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.filters.IGLPictureFilter;
import com.caltefen.photoeditor.filters.IPicturesFilter;
import com.caltefen.photoeditor.filters.IPicturesFiltersCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PictureFiltersCollectionTest {

    /** As the editor gets them: from the resources factory it names, set to the activity. */
    private static IPicturesFiltersCollection filters(Activity activity) throws Exception {
        // A fresh factory is made on every call, so any sameness the tests see comes from the
        // factory's side, not from this helper.
        IResourcesCollectionsFactory factory = (IResourcesCollectionsFactory) Class.forName(
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory").newInstance();
        factory.setContext(activity);
        return factory.getFilterCollection();
    }

    @Test
    public void eachFilterIsFoundByNumberAndByNameAndHasItsButton() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPicturesFiltersCollection filters = filters(activity);
        // Three filters are expected, so index 3 is one past the end, and the check below expects
        // null there rather than an exception.
        assertEquals(3, filters.getToolCount());
        Set<Integer> ids = new HashSet<>();
        for (int i = 0; i < filters.getToolCount(); i++) {
            IPicturesFilter filter = filters.getFilterByNum(i);
            assertSame(filter, filters.getFilterByName(filter.getFilterName()));
            // Set.add returns false on a repeat, so this fails if two filters share a tool ID.
            assertTrue(ids.add(filter.getToolID()));
            assertNotNull(filter.getButtonImage());
            // a history replay sets the recorded options, which plain filters have none of
            filter.setFilterOptions(filter.getFilterOptions());
            // Null options are passed as well, so setFilterOptions must accept null without
            // throwing.
            filter.setFilterOptions(null);
        }
        assertNull(filters.getFilterByNum(3));
        assertNull(filters.getFilterByName("nothing"));
    }

    @Test
    public void editorAndItsPictureViewShareTheFiltersOfOneActivity() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPicturesFiltersCollection first = filters(activity);
        assertSame(first, filters(activity));
        // a new editor has a new GL context, so it gets filters with programs not yet built
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotSame(first, filters(next));
    }

    @Test
    public void aPassInitializesOnceAndReportsItsEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IGLPictureFilter filter = (IGLPictureFilter) filters(activity).getFilterByName("sepia");
        // Before initialize() the filter reports false for the argument 0, and afterwards it
        // reports true.
        assertFalse(filter.isInitialized(0));
        filter.initialize();
        assertTrue(filter.isInitialized(0));
        assertTrue(filter.isRenderingToTexRequred());
        // Touches.finished is a static counter shared by every test, so the check compares against
        // the value read just before the pass, not against zero.
        int before = Touches.finished;
        filter.applyFilter(Touches.params());
        assertEquals(before + 1, Touches.finished);
    }
}
