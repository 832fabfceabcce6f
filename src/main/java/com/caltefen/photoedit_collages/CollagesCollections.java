/*
 * Builds a list of collage descriptions whose order is shuffled once and then kept on disk. The
 * constructor runs initCollages, which gets a permutation of 0..11 from getRandomOrder (stored as
 * collages/order.dat in the files directory). It places twelve collage objects into those slots
 * and appends them to m_collagesArray. The lookup methods then scan that list by position, tool ID
 * or name.
 */
package com.caltefen.photoedit_collages;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.photoeditor.collage.BaseCollagesCollection;
import com.caltefen.photoeditor.collage.ICollageDescrCollection;
import com.caltefen.photoeditor.collage.ICollageDescription;
import com.caltefen.photoeditor.renderer.IPictureUpdater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Random;

public class CollagesCollections extends BaseCollagesCollection implements ICollageDescrCollection {
	private static final String PREFERENCES_NAME = "collages_order";
	private static final int PREFERENCES_MODE = Context.MODE_PRIVATE;
	private final SharedPreferences mSharedPreferences;

	/**
	 * Shared by every getInstance call; once it is set, later calls return it and ignore their
	 * context argument.
	 */
	protected static ICollageDescrCollection instance = null;
	public static ICollageDescrCollection getInstance(Context context) {
		if (instance == null) {
			instance = new CollagesCollections(context, null);
		}
		return instance;
	}

	protected CollagesCollections(Context context, IPictureUpdater updater) {
		super(context);
		initCollages();
		mSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);
	}

	@Override
	public Iterator<ICollageDescription> iterator() {
		return m_collagesArray.iterator();
	}

	@Override
	public ICollageDescription getCollageDescrByNum(int num) {
		// Positions follow the shuffled order, so a number maps to the same collage only while
		// order.dat survives; a num at or past the size gives null.
		return num >= m_collagesArray.size() ? null : m_collagesArray.get(num);
	}

	@Override
	public ICollageDescription getCollageDescrByID(int id) {
		ICollageDescription item = null;
		for (int i = 0; i < m_collagesArray.size(); i++) {
			if (m_collagesArray.get(i).getToolID() == id) {
				item = m_collagesArray.get(i);
				break;
			}
		}
		return item;
	}

	@Override
	protected void initCollages() {
		super.initCollages();

		// place each collage at its position in the persisted random order
		int indexs[] = getRandomOrder(m_context, 12);
		// ci counts the constructor calls, and indexs[ci] is the slot for the ci-th collage; if
		// indexs[0] is 5, collage300068 lands in ta[5].
		int ci = 0;

		// Sized from the permutation, so the twelve assignments below must match the 12 passed to
		// getRandomOrder; raising both also makes a saved order of the old length be replaced.
		ICollageDescription[] ta = new ICollageDescription[indexs.length];

		ta[indexs[ci++]] = new collage300068(m_context);
		ta[indexs[ci++]] = new collage300069(m_context);
		ta[indexs[ci++]] = new collage300070(m_context);
		ta[indexs[ci++]] = new collage300071(m_context);
		ta[indexs[ci++]] = new collage300072(m_context);
		ta[indexs[ci++]] = new collage300073(m_context);
		ta[indexs[ci++]] = new collage300074(m_context);
		ta[indexs[ci++]] = new flowers1_collage(m_context);
		ta[indexs[ci++]] = new flowers2_collage(m_context);
		ta[indexs[ci++]] = new flowers3_collage(m_context);
		ta[indexs[ci++]] = new flowers4_collage(m_context);
		ta[indexs[ci++]] = new flowers5_collage(m_context);

		// Appended after whatever super.initCollages put in the list; each slot of ta is filled
		// exactly once only because indexs is a permutation.
		m_collagesArray.addAll(Arrays.asList(ta));
	}

	private final static int[] getSimplyOrder(Context context, int length) {
		int[] a = new int[length];
		for (int i = 0; i < a.length; i++) {
			a[i] = i;
		}
		return a;
	}

	/**
	 * Reads the saved permutation. If the file is missing, unreadable or holds another length, it
	 * builds and saves a new one, so the order changes only when that file is lost or the count
	 * changes.
	 */
	private final static int[] getRandomOrder(Context context, int length) {
		int[] a = null;
		try (FileInputStream fi = new FileInputStream(context.getFilesDir().getAbsolutePath() + "/collages/order.dat");
				ObjectInputStream si = new ObjectInputStream(fi)) {
			a = (int[]) si.readObject();
			// An order saved for another number of collages is replaced by a new one.
			if (a != null && a.length != length) {
				a = null;
			}
		} catch (IOException | ClassNotFoundException e) {
			// Failures are only printed; a stays null and a new order is drawn below.
			e.printStackTrace();
		}
		if (a == null) {
			// Seeded from the clock, so each regeneration yields a different order.
			Random rnd = new Random(System.currentTimeMillis());
			a = new int[length];
			for (int i = 0; i < a.length; i++) {
				a[i] = i;
			}

// Fisher-Yates shuffle
			for (int i = a.length-1; i > 0; i--) {
				// Picks from 0..i inclusive, so an element may keep its place; for length 3,
				// [0,1,2] with i=2 and index 0 becomes [2,1,0], then i=1 with index 1 leaves it.
				int index = rnd.nextInt(i + 1);
				// Simple swap
				int c = a[index];
				a[index] = a[i];
				a[i] = c;
			}
			try {
				File cd = new File(context.getFilesDir().getAbsolutePath() + "/collages");
				// If the directory neither exists nor can be created, nothing is saved and the
				// next construction draws another order.
				if (cd.exists() || cd.mkdirs()) {
					try (FileOutputStream fo = new FileOutputStream(cd.getAbsolutePath() + "/order.dat");
							ObjectOutputStream so = new ObjectOutputStream(fo)) {
						so.writeObject(a);
						so.flush();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return a;
	}

	@Override
	public int getToolCount() {
		return m_collagesArray.size();
	}

	@Override
	public ICollageDescription getCollageDescrByName(String name) {
		ICollageDescription item = null;
		for (int i = 0; i < m_collagesArray.size(); i++) {
			// Returns the first collage whose name equals the argument, or null when none matches;
			// the same first-match rule holds in getCollageDescrByID.
			if (m_collagesArray.get(i).getCollageName().equals(name)) {
				item = m_collagesArray.get(i);
				break;
			}
		}
		return item;
	}
}
