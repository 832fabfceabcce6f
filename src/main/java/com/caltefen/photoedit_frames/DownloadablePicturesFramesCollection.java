/*
 * Builds the list of 50 downloadable frames in a shuffled order that persists across launches, and
 * answers lookups by position and by ID. The constructor calls updateFrames, which reads the
 * premium-frames-bought flag from shared preferences and then calls initFrames. initFrames gets a
 * permutation from getRandomOrder, which reads it back from frames/order.dat under the app's files
 * directory or makes and saves a new one. Each frame is put in its permuted slot before all of
 * them are appended to m_framesArray. getToolCount, getFrameByNum and getFrameByID then read that
 * list.
 */
package com.caltefen.photoedit_frames;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltefen.photoeditor.frames.BasePictureFramesCollection;
import com.caltefen.photoeditor.frames.IPicturesFrame;
import com.caltefen.photoeditor.frames.IPicturesFramesCollection;
import com.caltefen.photoeditor_filters.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Random;

public class DownloadablePicturesFramesCollection extends BasePictureFramesCollection
		implements IPicturesFramesCollection{
	
	/**
	 * Each frame goes into the slot its map entry names, so when map is a permutation of 0 to 49
	 * every slot gets exactly one frame; for example, map[0] = 12 puts Downloadableframe100206 at
	 * position 12.
	 */
	@Override
	protected void initFrames() {
		super.initFrames();
		// The 50 must equal the number of frames assigned below. An order saved in order.dat with
		// another length is replaced by a new one.
		int[] map = getRandomOrder(m_context, 50);
		// index counts the frames placed so far and picks the next map entry. A frame past the
		// map's length would throw ArrayIndexOutOfBoundsException, and too few frames would leave
		// null slots.
		int index = 0;
		IPicturesFrame[] frm = new IPicturesFrame[map.length];
		frm[map[index++]] = new Downloadableframe100206(m_context);
		frm[map[index++]] = new Downloadableframe100207(m_context);
		frm[map[index++]] = new Downloadableframe100208(m_context);
		frm[map[index++]] = new Downloadableframe100209(m_context);
		frm[map[index++]] = new Downloadableframe100210(m_context);
		
		frm[map[index++]] = new Downloadableframe100211(m_context);
		frm[map[index++]] = new Downloadableframe100212(m_context);
		frm[map[index++]] = new Downloadableframe100213(m_context);
		frm[map[index++]] = new Downloadableframe100214(m_context);
		frm[map[index++]] = new DownloadableFrame67(m_context);
		
		frm[map[index++]] = new DownloadableFrame68(m_context);
		frm[map[index++]] = new DownloadableFrame69(m_context);
		frm[map[index++]] = new DownloadableFrame70(m_context);
		frm[map[index++]] = new DownloadableFrame71(m_context);
		frm[map[index++]] = new DownloadableFrame72(m_context);
		frm[map[index++]] = new DownloadableFrame73(m_context);
		frm[map[index++]] = new DownloadableFrame74(m_context);
		frm[map[index++]] = new DownloadableFrame75(m_context);
		frm[map[index++]] = new DownloadableFrame76(m_context);
		frm[map[index++]] = new DownloadableFrame77(m_context);
		frm[map[index++]] = new DownloadableFrame78(m_context);
		frm[map[index++]] = new DownloadableFrame79(m_context);
		frm[map[index++]] = new DownloadableFrame80(m_context);
		
		frm[map[index++]] = new DownloadableFrame1(m_context);
		frm[map[index++]] = new DownloadableFrame2(m_context);
		frm[map[index++]] = new DownloadableFrame3(m_context);
		frm[map[index++]] = new DownloadableFrame4(m_context);
		frm[map[index++]] = new DownloadableFrame5(m_context);
		frm[map[index++]] = new DownloadableFrame6(m_context);
		frm[map[index++]] = new DownloadableFrame7(m_context);
		frm[map[index++]] = new DownloadableFrame8(m_context);
		frm[map[index++]] = new DownloadableFrame9(m_context);
		frm[map[index++]] = new DownloadableFrame10(m_context);
		
		frm[map[index++]] = new DownloadableFrame11(m_context);
		frm[map[index++]] = new DownloadableFrame12(m_context);
		frm[map[index++]] = new DownloadableFrame13(m_context);
		frm[map[index++]] = new DownloadableFrame14(m_context);
		frm[map[index++]] = new DownloadableFrame15(m_context);
		frm[map[index++]] = new DownloadableFrame16(m_context);
		frm[map[index++]] = new DownloadableFrame17(m_context);
		frm[map[index++]] = new DownloadableFrame18(m_context);
		frm[map[index++]] = new DownloadableFrame19(m_context);
		
		frm[map[index++]] = new DownloadableFrame20(m_context);
		frm[map[index++]] = new DownloadableFrame21(m_context);
		frm[map[index++]] = new DownloadableFrame26(m_context);
		frm[map[index++]] = new DownloadableFrame32(m_context);
		frm[map[index++]] = new DownloadableFrame33(m_context);
		frm[map[index++]] = new DownloadableFrame34(m_context);
		frm[map[index++]] = new DownloadableFrame35(m_context);
		frm[map[index++]] = new DownloadableFrame36(m_context);
		
		// At this point index equals the number of frames placed, which is 50 here.
		System.out.println("total - "+index);
		
		// The array is appended in slot order, so list position k holds the frame whose map entry
		// was k.
		m_framesArray.addAll(Arrays.asList(frm));
	}
	
	@SuppressWarnings("unused")
	private static final int[] getSimplyOrder(Context context, int length){
		int res[] = new int[length];
		for(int i = 0; i < res.length; i++){
			res[i] = i;
		}
		return(res);
	}
	
	/**
	 * Returns the frames order saved in frames/order.dat; if it can't be read,
	 * a new random permutation is created and saved there.
	 */
	private static final int[] getRandomOrder(Context context, int length){
		int res[] = null;
		// A missing file on first launch, any read error, or an order saved for another number of
		// frames leaves res null, and a fresh order is built below.
		try (FileInputStream fin = new FileInputStream(
					context.getFilesDir().getAbsolutePath()+"/frames/order.dat"
				);
				ObjectInputStream in = new ObjectInputStream(fin)) {
			res = (int[]) in.readObject();
			if (res != null && res.length != length)
				res = null;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if(res==null){
			// Seeding from the clock gives a different order each time one has to be built anew.
			Random rnd = new Random(System.currentTimeMillis());
			res = new int[length];
			// Starts from the identity order; for example, length 3 gives [0, 1, 2].
			for(int i = 0; i < res.length; i++){
				res[i] = i;
			}
			// Shuffles in place by swapping each slot i, from the last down to 1, with a random
			// slot j in 0..i, so the result stays a permutation. For length 3, j = 1 at i = 2 and
			// then j = 0 at i = 1 turn [0, 1, 2] into [0, 2, 1] and then into [2, 0, 1].
			for (int i = res.length - 1; i > 0; i--) {
				int j = rnd.nextInt(i + 1);
		        int t = res[j];
		        res[j] = res[i];
		        res[i] = t;
		    }
			try {
				File file = new File(context.getFilesDir().getAbsolutePath()+"/frames");
				// The directory is created when absent. If that fails, the order is not saved and
				// the next call builds a new one.
				if (file.exists() || file.mkdirs()){
					try (FileOutputStream fout = new FileOutputStream(
							file.getAbsolutePath()+"/order.dat"
							);
							ObjectOutputStream out = new ObjectOutputStream(fout)) {
						// Once saved, later calls read back the same order, so frame positions
						// stay fixed across launches.
						out.writeObject(res);
						out.flush();
					}
				}
			} catch (IOException e) {
				// A write failure is only printed, and the order just built is still returned.
				e.printStackTrace();
			}
		}
		return(res);
	}
	
	/**
	 * The frames are built here through updateFrames, so a new collection is ready for lookups at
	 * once.
	 */
	public DownloadablePicturesFramesCollection(Context context) {
		super(context);
		updateFrames();
	}
	
	@Override
	public int  getToolCount() {
		return(m_framesArray.size());
	}

	@Override
	public IPicturesFrame getFrameByNum(int index) {
		// Only an index at or past the list size gives null.
		return(index >= m_framesArray.size() ? null : m_framesArray.get(index));
	}

	/**
	 * Scans the list in its shuffled order and returns the first frame with the given ID, or null
	 * when none matches.
	 */
	@Override
	public IPicturesFrame getFrameByID(int id) {
		IPicturesFrame f = null;
		
		for(int i = 0; i < m_framesArray.size(); i++){
			if(m_framesArray.get(i).getToolID() == id){
				f = m_framesArray.get(i);
				break;
			}
		}
		return(f);
	}
	
	/**
	 * Reads the bought flag from the premium-frames preferences file in mode 0 (private), using
	 * false when the key is absent. It stores the flag in m_frmsBought before rebuilding the frame
	 * list through initFrames.
	 */
	@Override
	public void updateFrames() {
		final String PREMIUM_FRAMES_SETTINGS = m_context.getString(R.string.premium_frames_settings);
		final String KEY = m_context.getString(R.string.premium_frames_bought_key);
		
		SharedPreferences pref = m_context.getSharedPreferences(PREMIUM_FRAMES_SETTINGS, 0);
		m_frmsBought = pref.getBoolean(KEY, false);
		initFrames();
	}
}
