/*
 * Holds a fixed set of 52 stickers as a lazily created shared instance, indexed by tool ID and by
 * sticker name. The constructor stores the context and updater, creates both maps, then calls
 * initialization. initialization gets a shuffled order from getRandomOrder, which reads
 * stickers/order.dat under the app's files directory or makes and saves a new one. It places each
 * sticker at its shuffled slot, then inserts the stickers into both maps in slot order. Both maps
 * are LinkedHashMaps, so that insertion order is the order getStickerByNum walks.
 */
package com.caltefen.photoedit_multistickers;

import android.content.Context;

import com.caltefen.photoeditor.multistickers.ISticker;
import com.caltefen.photoeditor.multistickers.IStickersCollection;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;

public class MultiStickersCollection implements IStickersCollection {    
    /**
     * Insertion order here defines sticker positions. A second sticker with the same ID replaces
     * the value but keeps the first one's position, and getToolCount counts it once.
     */
    protected LinkedHashMap<Integer, ISticker> m_stickersArray;
    /**
     * A sticker whose name repeats an earlier one replaces it in this map.
     */
    protected LinkedHashMap<String, ISticker> m_stickersArrayByName;
    
    protected Context m_context;    
    protected IPictureUpdater m_updater;

	/**
	 * Set by the first getInstance call and not reset anywhere in this class.
	 */
	protected static IStickersCollection instance = null;
    
	/**
	 * Only the first call's context and updater are used, and arguments on later calls have no
	 * effect.
	 */
	public static IStickersCollection getInstance(Context context, IPictureUpdater updater) {
		if (instance == null) {
			instance = new MultiStickersCollection(context, updater);
		}
		return instance;
	}

    protected void initialization() {
        // 52 must equal the number of assignments below. Fewer slots throws
        // ArrayIndexOutOfBoundsException, and more leaves null slots that fail in the loop further
        // down.
        int[] order = getRandomOrder(m_context, 52);
        ISticker[] stickers = new ISticker[order.length];

        int i = 0;

        // Each sticker goes to slot order[i], so list position follows the saved shuffle rather
        // than this listing.
        stickers[order[i++]] = new sticker400221(m_context);
        stickers[order[i++]] = new sticker400222(m_context);
        stickers[order[i++]] = new sticker400223(m_context);
        stickers[order[i++]] = new sticker400224(m_context);
        stickers[order[i++]] = new sticker400225(m_context);
        stickers[order[i++]] = new sticker400226(m_context);
        stickers[order[i++]] = new sticker400227(m_context);
        stickers[order[i++]] = new sticker400228(m_context);
        stickers[order[i++]] = new sticker400229(m_context);
        stickers[order[i++]] = new balloon1(m_context);
        stickers[order[i++]] = new balloon2(m_context);
        stickers[order[i++]] = new bouquet(m_context);
        stickers[order[i++]] = new burger1(m_context);
        stickers[order[i++]] = new clown1(m_context);
        stickers[order[i++]] = new flower1(m_context);
        stickers[order[i++]] = new fsticker1(m_context);
        stickers[order[i++]] = new fsticker2(m_context);
        stickers[order[i++]] = new fsticker3(m_context);
        stickers[order[i++]] = new fsticker4(m_context);
        stickers[order[i++]] = new fsticker5(m_context);
        stickers[order[i++]] = new fsticker6(m_context);
        stickers[order[i++]] = new funnyface1(m_context);
        stickers[order[i++]] = new gift_bag1(m_context);
        stickers[order[i++]] = new gift_box1(m_context);
        stickers[order[i++]] = new gift_box2(m_context);
        stickers[order[i++]] = new glass1(m_context);
        stickers[order[i++]] = new glasses1(m_context);
        stickers[order[i++]] = new glasses2(m_context);
        stickers[order[i++]] = new hair1(m_context);
        stickers[order[i++]] = new hat1(m_context);
        stickers[order[i++]] = new hat2(m_context);
        stickers[order[i++]] = new heart1(m_context);
        stickers[order[i++]] = new heart2(m_context);
        stickers[order[i++]] = new heart3(m_context);
        stickers[order[i++]] = new horn(m_context);
        stickers[order[i++]] = new hotdog1(m_context);
        stickers[order[i++]] = new ice1(m_context);
        stickers[order[i++]] = new mustache1(m_context);
        stickers[order[i++]] = new mustache2(m_context);
        stickers[order[i++]] = new party_hat1(m_context);
        stickers[order[i++]] = new party_hat2(m_context);
        stickers[order[i++]] = new party_hat3(m_context);
        stickers[order[i++]] = new say_blue(m_context);
        stickers[order[i++]] = new say_green(m_context);
        stickers[order[i++]] = new sm1_1(m_context);
        stickers[order[i++]] = new sm1_2(m_context);
        stickers[order[i++]] = new sm1_5(m_context);
        stickers[order[i++]] = new sm1_7(m_context);
        stickers[order[i++]] = new sm1_12(m_context);
        stickers[order[i++]] = new sm1_15(m_context);
        stickers[order[i++]] = new tie1(m_context);
        stickers[order[i++]] = new wineglass1(m_context);

        // Walking the array by index makes map insertion order equal the shuffled order. A null
        // slot would throw NullPointerException at getStickerName.
        for(i=0;i<stickers.length;i++) {
            System.out.println(i);
            ISticker sticker = stickers[i];

            m_stickersArrayByName.put(sticker.getStickerName(), sticker);
            m_stickersArray.put(sticker.getToolID(), sticker);
        }
    }

    /**
     * Returns the identity order 0..count-1, for example {0, 1, 2} for count 3. The context
     * argument is not read.
     */
    private static final int[] getSimplyOrder(Context context, int count) {
        int[] order = new int[count];
        for(int i=0;i<order.length;i++) {
            order[i] = i;
        }
        return order;
    }

    // Loads the saved shuffle order, or creates and saves a new one
    private static final int[] getRandomOrder(Context context, int count) {
        int[] order = null;
        // Same rules as the grid order, but in its own file under stickers/, so the two
        // shuffles are independent. A failed read, or a saved order of another length, makes
        // a new order.
        try (FileInputStream fin = new FileInputStream(context.getFilesDir().getAbsolutePath()+"/stickers/order.dat");
             ObjectInputStream oin = new ObjectInputStream(fin)) {
            order = (int[])oin.readObject();
            if (order != null && order.length != count)
                order = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        if (order == null) {
            // A time-based seed gives a different shuffle each time one has to be made.
            Random rnd = new Random(System.currentTimeMillis());
            order = new int[count];
            for(int i=0;i<order.length;i++) {
                order[i] = i;
            }

            // Each slot i, from the last down, swaps with a random slot in 0..i, so every
            // permutation is equally likely.
            for (int i = order.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                int temp = order[index];
                order[index] = order[i];
                order[i] = temp;
            }
            try {
                File stickersDir = new File(context.getFilesDir().getAbsolutePath()+"/stickers");
                // The order is written only if the stickers directory exists or can be created. A
                // failed write still returns the new order, but the next load reshuffles.
                if (stickersDir.exists() || stickersDir.mkdirs()) {
                    try (FileOutputStream fout = new FileOutputStream(stickersDir.getAbsolutePath()+"/order.dat");
                         ObjectOutputStream oos = new ObjectOutputStream(fout)) {
                        oos.writeObject(order);
                        oos.flush();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return order;
    }

    /**
     * Both maps must be created before initialization runs, because it fills them. Callers outside
     * the package and its subclasses go through getInstance.
     */
    protected MultiStickersCollection(Context context, IPictureUpdater updater) {
        m_updater = updater;
        m_context = context;
        m_stickersArray = new LinkedHashMap<Integer, ISticker>();
        m_stickersArrayByName = new LinkedHashMap<String, ISticker>();
        initialization();
    }

    @Override
	public int getToolCount() {
		return m_stickersArray.size();
	}
	
	@Override
	public ISticker getStickerByNum(int num) {        
		// An index at or past the size returns null. A negative num skips the loop below and also
		// returns null.
		if (num > m_stickersArray.size()-1) {
			return null;
		}
		
		Iterator<Integer> keySetIterator = m_stickersArray.keySet().iterator();
		ISticker sticker = null;
		
		// The key iterator advances num+1 times, so cost grows with position; for example, num 2
		// returns the third inserted sticker.
		for(int i=0;i<=num;i++) {
			sticker = m_stickersArray.get(keySetIterator.next());
		}
		
	    return sticker;
	}
	
	@Override
	public ISticker getStickerByID(int id) {
		// Returns null for an ID that was never inserted.
		return m_stickersArray.get(id);	
	}
	
	@Override
	public ISticker getStickerByName(String name) {
		// Returns null for an unknown name. With repeated names, the last one inserted is the one
		// found.
		return m_stickersArrayByName.get(name);	
	}
}
