/*
 * Builds a list of thirty grid layouts in a shuffled order that is saved on the device, and
 * answers lookups on that list. The constructor calls initCollages. initCollages gets a
 * permutation from getRandomOrder, which reads grids/order.dat under the app's files directory or
 * makes and saves a new shuffle. It puts each layout at the slot the permutation names, then
 * appends the filled array to the inherited m_collagesArray. Because the permutation is stored,
 * the order stays the same across launches until the file is lost or its length no longer matches.
 * Lookups by position, by tool ID and by iteration all read that list, and lookup by name always
 * returns null.
 */
package com.caltefen.photoedit_grides;

import android.content.Context;

import com.caltefen.photoedit_collages.base1;
import com.caltefen.photoedit_collages.base10;
import com.caltefen.photoedit_collages.base11;
import com.caltefen.photoedit_collages.base12;
import com.caltefen.photoedit_collages.base13;
import com.caltefen.photoedit_collages.base14;
import com.caltefen.photoedit_collages.base15;
import com.caltefen.photoedit_collages.base16;
import com.caltefen.photoedit_collages.base17;
import com.caltefen.photoedit_collages.base2;
import com.caltefen.photoedit_collages.base3;
import com.caltefen.photoedit_collages.base4;
import com.caltefen.photoedit_collages.base5;
import com.caltefen.photoedit_collages.base6;
import com.caltefen.photoedit_collages.base7;
import com.caltefen.photoedit_collages.base9;
import com.caltefen.photoedit_collages.grid2_200002_full;
import com.caltefen.photoedit_collages.grid2_200003_full;
import com.caltefen.photoedit_collages.grid2_200005_full;
import com.caltefen.photoedit_collages.grid2_200006_full;
import com.caltefen.photoedit_collages.grid2_200007_full;
import com.caltefen.photoedit_collages.grid2_200024_full;
import com.caltefen.photoedit_collages.grid2_200025_full;
import com.caltefen.photoedit_collages.grid2_200026_full;
import com.caltefen.photoedit_collages.grid2_200027_full;
import com.caltefen.photoedit_collages.grid2_200028_full;
import com.caltefen.photoedit_collages.grid2_200029_full;
import com.caltefen.photoedit_collages.grid2_200030_full;
import com.caltefen.photoedit_collages.grid2_200031_full;
import com.caltefen.photoedit_collages.grid2_200032_full;
import com.caltefen.photoeditor.collage.BaseCollagesCollection;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.collage.ICollageDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

public class GridsCollections extends BaseCollagesCollection implements ICollageDescrCollection {	
    public GridsCollections(Context context) {
        super(context);
        // Filling happens at construction, so lookups work as soon as the constructor returns.
        initCollages();
    }

    @Override
    protected void initCollages() {

        // The count must equal the number of assignments below. A smaller value throws
        // ArrayIndexOutOfBoundsException, and a larger one leaves null slots in the list. Changing
        // it also makes any saved order of the old length invalid, so a new shuffle is made.
        int[] order = getRandomOrder(m_context, 30);
        ICollageDescription[] collages = new ICollageDescription[order.length];

        int i = 0;

        // Each layout goes to slot order[i] rather than i. For example, if order begins {7, 0,
        // ...}, base3 lands at index 7 and base1 at index 0. Since order is a permutation, every
        // slot is filled exactly once.
        collages[order[i++]] = new base3(m_context);
        collages[order[i++]] = new base1(m_context);
        collages[order[i++]] = new base4(m_context);
        collages[order[i++]] = new grid2_200026_full(m_context);
        collages[order[i++]] = new grid2_200032_full(m_context);
        collages[order[i++]] = new grid2_200030_full(m_context);
        collages[order[i++]] = new base14(m_context);
        collages[order[i++]] = new grid2_200006_full(m_context);
        collages[order[i++]] = new base16(m_context);
        collages[order[i++]] = new grid2_200007_full(m_context);
        collages[order[i++]] = new base17(m_context);
        collages[order[i++]] = new base5(m_context);
        collages[order[i++]] = new grid2_200005_full(m_context);
        collages[order[i++]] = new base7(m_context);
        collages[order[i++]] = new base11(m_context);
        collages[order[i++]] = new grid2_200002_full(m_context);
        collages[order[i++]] = new base15(m_context);
        collages[order[i++]] = new grid2_200025_full(m_context);
        collages[order[i++]] = new base2(m_context);
        collages[order[i++]] = new grid2_200028_full(m_context);
        collages[order[i++]] = new grid2_200029_full(m_context);
        collages[order[i++]] = new base9(m_context);
        collages[order[i++]] = new grid2_200024_full(m_context);
        collages[order[i++]] = new base10(m_context);
        collages[order[i++]] = new grid2_200027_full(m_context);
        collages[order[i++]] = new base13(m_context);
        collages[order[i++]] = new grid2_200031_full(m_context);
        collages[order[i++]] = new base6(m_context);
        collages[order[i++]] = new grid2_200003_full(m_context);
        collages[order[i++]] = new base12(m_context);

        // The array is appended as a whole, so list index equals shuffled position.
        m_collagesArray.addAll(Arrays.asList(collages));
    }

    /**
     * Returns the identity order 0..count-1; for example, count 3 gives {0, 1, 2}. The context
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
        // Any read failure, including a missing file on first run, or a saved array of another
        // length leaves order null and triggers a new shuffle.
        try (FileInputStream fin = new FileInputStream(context.getFilesDir().getAbsolutePath()+"/grids/order.dat");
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
            // The seed comes from the current time, so each new shuffle differs from earlier ones.
            Random rnd = new Random(System.currentTimeMillis());
            order = new int[count];
            for(int i=0;i<order.length;i++) {
                order[i] = i;
            }

            // This is a Fisher–Yates shuffle: going from the last slot down, slot i swaps with a
            // random slot in 0..i, so every permutation is equally likely. For count 3, i=2 picks
            // from 0..2, then i=1 picks from 0..1.
            for (int i = order.length - 1; i > 0; i--) {
                int index = rnd.nextInt(i + 1);
                int temp = order[index];
                order[index] = order[i];
                order[i] = temp;
            }
            try {
                File collageDirs = new File(context.getFilesDir().getAbsolutePath()+"/grids");
                // Saving happens only if the grids directory exists or can be created. If the
                // write fails, the new order is still returned this time, but the next load
                // shuffles again.
                if (collageDirs.exists() || collageDirs.mkdirs()) {
                    try (FileOutputStream fout = new FileOutputStream(collageDirs.getAbsolutePath()+"/order.dat");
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

	@Override
	public int getToolCount() {
		return m_collagesArray.size();
	}

	@Override
	public ICollageDescription getCollageDescrByNum(int num) {       
        // Only the upper bound is checked. num at or past the size gives null, while a negative
        // num reaches get and throws IndexOutOfBoundsException.
        return num >= m_collagesArray.size() ? null : m_collagesArray.get(num);
	}

	@Override
	public ICollageDescription getCollageDescrByID(int id) {
        ICollageDescription item = null;

        // A linear scan that stops at the first match, so with duplicate IDs the earliest shuffled
        // position wins. The result is null when nothing matches.
        for(int i=0;i<m_collagesArray.size();i++) {
            if (m_collagesArray.get(i).getToolID() == id) {
                item = m_collagesArray.get(i);
                break;
            }
        }
        return item;
	}

	@Override
	public ICollageDescription getCollageDescrByName(String name) {
        return null;
	}

    @Override
    public Iterator<ICollageDescription> iterator() {
        // Iteration follows the shuffled list order.
        return m_collagesArray.iterator();
    }
}
