/*
 * Tests the text note enhance: its toolbar for text, font and colour, the options it reports, how
 * touches move, turn and scale it, and how recorded options are replayed. The first test reaches
 * the note through PictureEnhancesCollections by the name "label" and drives it with the Touches
 * helpers; the second builds a TextNote directly. option() reads a value back from
 * getFilterOptions by name. Text2Bitmap is checked on a word and on a string of spaces.
 */
package com.caltefen.photoedit_notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.caltefen.photoedit_enhance.PictureEnhancesCollections;
import com.caltefen.photoedit_enhance.Touches;
import com.caltefen.photoeditor.filters.touchmanaged.ITouchManagedEnhance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextNoteTest {

    @Test
    public void noteTakesTextFontAndColourAndFollowsGestures() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // as the notes toolbar opens it
        ITouchManagedEnhance note = (ITouchManagedEnhance) PictureEnhancesCollections
                .getInstance(activity, true, null).getFilterByName("label");
        // reInitialize comes before createToolBar; initialize and one pass with Touches.params()
        // then set up the note before the toolbar's fields are used.
        note.reInitialize();
        ViewGroup toolbar = (ViewGroup) note.createToolBar();
        TextNote textNote = (TextNote) note;
        textNote.initialize();
        textNote.applyFilter(Touches.params());

        ((EditText) toolbar.getChildAt(0)).setText("Hello");
        // Child 1 opens the font dialog; idling the main looper lets it show before
        // ShadowAlertDialog fetches the latest dialog.
        toolbar.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fonts = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, fonts.getListView().getAdapter().getCount());
        // Picks item 1 of the two fonts, which the font option is then expected to name.
        shadowOf(fonts).clickOnItem(1);
        View red = toolbar.getChildAt(2 + 2); // after white and black
        red.performClick();

        assertOption(note, "text", "Hello");
        assertOption(note, "font", "DejaVuSerifCondensed-Bold.ttf");
        assertOption(note, "color", Color.RED);
        Bitmap text = textNote.m_textBitmap;
        // A single word drawn on one line gives a bitmap wider than it is tall.
        assertTrue(text.getWidth() > text.getHeight());
        // More than 20 pixels exactly equal to Color.RED show that the chosen colour reached the
        // bitmap.
        assertTrue(countRed(text) > 20);

        // drag 80 px right, then turn by 30 degrees, then spread the fingers from 200 to 400 px
        Touches.drag(note, 400, 300, 480, 300);
        Touches.twoFingers(note, new float[]{200, 200, 200}, new float[]{0, 15, 30});
        Touches.twoFingers(note, new float[]{200, 300, 400}, new float[]{0, 0, 0});
        // The 80 px drag is expected to give an x of 0.2, that is 0.0025 per pixel, while y stays
        // 0 because the drag was level.
        assertOption(note, "x", 0.2f);
        assertOption(note, "y", 0f);
        assertEquals(30f, (Float) option(note, "angle"), 1e-3f);
        // The expected scale is 4/3 within 0.05, not the ratio of 2 between the final and first
        // finger distances.
        assertEquals(4f / 3f, (Float) option(note, "scale"), 0.05f);

        // the editor replays the recorded options on the note after the tool opened it anew
        Pair<String, Object>[] recorded = note.getFilterOptions();
        // reInitialize and setText change the note's state, so the options set next must bring it
        // back to the recorded state.
        note.reInitialize();
        textNote.setText("other");
        note.setFilterOptions(recorded);
        textNote.applyFilter(Touches.params());
        assertEquals(Arrays.toString(recorded), Arrays.toString(note.getFilterOptions()));
        assertFalse(textNote.isFocusDrawing());
        // The replay also writes the recorded text back into the toolbar's field, over the "other"
        // set above.
        assertEquals("Hello", ((EditText) toolbar.getChildAt(0)).getText().toString());
    }

    @Test
    public void aNewNoteStartsInTheMiddle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextNote note = new TextNote(activity);
        note.applyFilter(Touches.params());
        Touches.drag(note, 400, 300, 480, 300);
        assertNotEquals(0f, option(note, "x"));
        // Focus drawing is turned off here, so the check below shows that reInitialize turns it
        // back on, along with resetting position and scale.
        note.forbidDrawingFocus();
        note.reInitialize();
        note.applyFilter(Touches.params());
        assertTrue(note.isFocusDrawing());
        assertEquals(0f, option(note, "x"));
        assertEquals(1f, option(note, "scale"));
    }

    @Test
    public void drawTextKeepsTheWholeWordAndTakesSpacesAlone() {
        Rect[] sizes = new Rect[2];
        Bitmap word = Text2Bitmap.drawText("Hello", Color.RED, Typeface.DEFAULT, 40, sizes);
        // the bitmap is as wide as the word's bounds, so ink in its first column shows it all fits
        assertTrue(hasInk(word, 0));

        // A string of spaces still yields a bitmap, not null.
        assertNotNull(Text2Bitmap.drawText("   ", Color.RED, Typeface.DEFAULT, 40, sizes));
    }

    /**
     * Returns true when column x has any pixel with non-zero alpha.
     */
    private static boolean hasInk(Bitmap b, int x) {
        for (int y = 0; y < b.getHeight(); y++)
            if (Color.alpha(b.getPixel(x, y)) != 0)
                return true;
        return false;
    }

    /**
     * Compares whole ARGB values, so only fully opaque pure red pixels are counted.
     */
    private static int countRed(Bitmap b) {
        int n = 0;
        for (int x = 0; x < b.getWidth(); x++)
            for (int y = 0; y < b.getHeight(); y++)
                if (b.getPixel(x, y) == Color.RED)
                    n++;
        return n;
    }

    private static Object option(ITouchManagedEnhance note, String name) {
        for (Pair<String, Object> p : note.getFilterOptions())
            if (p.first.equals(name))
                return p.second;
        // Fails with the missing option's name rather than returning null.
        throw new AssertionError(name);
    }

    private static void assertOption(ITouchManagedEnhance note, String name, Object value) {
        // Floats are compared with a tolerance of 1e-4; any other value with equals.
        if (value instanceof Float)
            assertEquals((Float) value, (Float) option(note, name), 1e-4f);
        else
            assertEquals(value, option(note, name));
    }
}
