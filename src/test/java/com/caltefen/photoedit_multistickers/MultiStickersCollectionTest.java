/*
 * Tests the stickers collection that the editor gets through the resources factory it loads by
 * class name. The collection is kept in the static MultiStickersCollection.instance, which setUp
 * and the tests set to null to force a new build. A build reads a sticker order saved as a
 * serialized int array under the app's files dir, or writes a new one. The tests either write such
 * arrays themselves or delete the file. They then check the count, the lookups by number, id and
 * name, and the image sizes against NAMES, which lists the build order.
 */
package com.caltefen.photoedit_multistickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;

import com.caltefen.photoeditor.IResourcesCollectionsFactory;
import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor.multistickers.IStickersCollection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiStickersCollectionTest {

    /** The stickers in the order MultiStickersCollection builds them. */
    private static final String[] NAMES = ("sticker400221 sticker400222 sticker400223 sticker400224 sticker400225"
            + " sticker400226 sticker400227 sticker400228 sticker400229 balloon1 balloon2 bouquet burger1 clown1"
            + " flower1 fsticker1 fsticker2 fsticker3 fsticker4 fsticker5 fsticker6 funnyface1 gift_bag1 gift_box1"
            + " gift_box2 glass1 glasses1 glasses2 hair1 hat1 hat2 heart1 heart2 heart3 horn hotdog1 ice1 mustache1"
            + " mustache2 party_hat1 party_hat2 party_hat3 say_blue say_green sm1_1 sm1_2 sm1_5 sm1_7 sm1_12 sm1_15"
            + " tie1 wineglass1").split(" ");

    /**
     * The application context; every factory in a test gets this same one, which is why repeated
     * calls return the one shared instance.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes the next stickers() call build a collection anew and
        // read the order file, instead of reusing one from an earlier test.
        MultiStickersCollection.instance = null;
    }

    /** As the editor gets them: from the resources factory it names, set to the context. */
    private IStickersCollection stickers() throws Exception {
        IResourcesCollectionsFactory factory = (IResourcesCollectionsFactory) Class.forName(
                "com.caltefen.photoedit_resfactory.FlowersCollagePhotoeditorResourcesFactory").newInstance();
        factory.setContext(mContext);
        // Null is passed as the only argument to getStickersCollection.
        return factory.getStickersCollection(null);
    }

    @Test
    public void savedOrderPlacesEveryStickerFoundByNumberIdAndName() throws Exception {
        int[] order = new int[52];
        for (int i = 0; i < order.length; i++)
            order[i] = (i * 7 + 3) % 52;
        File dir = new File(mContext.getFilesDir(), "stickers");
        dir.mkdirs();
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "order.dat")));
        out.writeObject(order);
        out.close();

        IStickersCollection collection = stickers();
        // With the instance still set, a second call returns the same object.
        assertSame(collection, stickers());

        assertEquals(52, collection.getToolCount());
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < NAMES.length; i++) {
            // NAMES[i] is the i-th built sticker and order[i] is its saved index, so this lookup
            // must find that sticker.
            ISticker sticker = collection.getStickerByNum(order[i]);
            assertEquals(NAMES[i], sticker.getStickerName());
            assertSame(sticker, collection.getStickerByName(NAMES[i]));
            assertSame(sticker, collection.getStickerByID(sticker.getToolID()));
            ids.add(sticker.getToolID());
            assertNotNull(NAMES[i], sticker.getButtonImage());
            Bitmap full = sticker.getFullImage();
            assertNotNull(NAMES[i], full);
            // Every full image is expected to be 96 px wide.
            assertEquals(96, full.getWidth());
        }
        assertEquals(52, ids.size());
        // Looking up two ids directly ties those names to their ids, whatever order is saved.
        assertEquals("fsticker1", collection.getStickerByID(40038).getStickerName());
        assertEquals("sticker400229", collection.getStickerByID(400213).getStickerName());
        assertNull(collection.getStickerByNum(52));
        assertNull(collection.getStickerByName("nothing"));
    }

    @Test
    public void newOrderIsSavedAndReusedByTheNextCollection() throws Exception {
        File saved = new File(mContext.getFilesDir(), "stickers/order.dat");
        // Without the file, the collection must create a fresh order and save it.
        saved.delete();

        IStickersCollection first = stickers();
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
        int[] order = (int[]) in.readObject();
        in.close();
        int[] sorted = order.clone();
        java.util.Arrays.sort(sorted);
        int[] all = new int[52];
        for (int i = 0; i < all.length; i++)
            all[i] = i;
        // Once sorted, the order equals 0 to 51, so the saved array is a permutation of all 52
        // indexes.
        assertArrayEquals(all, sorted);

        MultiStickersCollection.instance = null;
        IStickersCollection second = stickers();
        for (int i = 0; i < 52; i++) {
            assertEquals(first.getStickerByNum(i).getStickerName(), second.getStickerByNum(i).getStickerName());
            // order[i] still places the i-th built sticker in the second collection, so the order
            // was read back, not shuffled again.
            assertEquals(NAMES[i], second.getStickerByNum(order[i]).getStickerName());
        }
    }

    @Test
    public void anOrderSavedForAnotherStickerCountIsReplacedByANewOne() throws Exception {
        File saved = new File(mContext.getFilesDir(), "stickers/order.dat");
        saved.getParentFile().mkdirs();
        // an earlier version with fewer stickers, a later one with more
        for (int n : new int[]{48, 56}) {
            int[] old = new int[n];
            for (int i = 0; i < n; i++)
                old[i] = n - 1 - i;
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved));
            out.writeObject(old);
            out.close();

            MultiStickersCollection.instance = null;
            IStickersCollection collection = stickers();
            assertEquals(52, collection.getToolCount());
            for (String name : NAMES)
                assertNotNull(name, collection.getStickerByName(name));
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved));
            // After the build the file holds 52 entries.
            assertEquals(52, ((int[]) in.readObject()).length);
            in.close();
        }
    }
}
