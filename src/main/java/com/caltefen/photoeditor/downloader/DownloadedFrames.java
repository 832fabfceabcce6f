package com.caltefen.photoeditor.downloader;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Pair;

import com.caltefen.photoeditor.frames.IPicturesFrame;

import java.util.ArrayList;

/**
 * This class provides the way to interact with downloaded frames. Works with the list of resources IDs and their scalable flags.
 *
 */
class DownloadedFrames implements IDownloadedFrames {
	private Context m_context;
	private String m_fullDir;
	//list of downloaded frames.  Pair<resource_id,is_scalable>; is_scalable = 1 - is scalable,0 - is not scalable.
	private ArrayList<Pair<Integer, Integer>> m_frames = null;

/**
 * DownloadedFrames constructor. 
 * @param context link to the application context.
 * @param frames list of downloaded frames.  Pair<resource_id,is_scalable>; is_scalable = 1 - is scalable,0 - is not scalable.
 */
	public DownloadedFrames(Context context,ArrayList<Pair<Integer, Integer>> frames) {
		m_context = context;
		m_frames = frames;
		m_fullDir = m_context.getExternalFilesDir(null).getAbsolutePath();
	}

/**
 * Method to generate file name suffix for button images. Resource loader for frames saves button images as 
 * resID.jpg(.png). resID_mask.jpg and resID.<resol_suffix> files. This method returns this suffix for 
 * different image types.
 * @param context link to the application context.
 * @param imgType type of image (0 - image for preview, 1 - image mask, 2 - screen density specific image for button background).
 * @return image file name suffix.
 */	
	public static String getBtnImgSuffix( Context context,int imgType ) {
		String suffix = null;
		switch (imgType) {
		case 0:
			suffix = ".jpg";
			break;
		case 1:
			suffix = "_mask.jpg";
			break;
		case 2:
		{
			// Type 2 takes the density from the context's resources, so any context will do.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			switch (dm.densityDpi) {
			case DisplayMetrics.DENSITY_LOW:
				suffix = "_l.png";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				suffix = "_m.png";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				suffix = "_h.png";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				suffix = "_xh.png";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				suffix = "_xxh.png";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				suffix = "_xxxh.png";
				break;
			// Densities not listed above fall back to the high-density image.
			default:
				suffix = "_h.png";
			} 
			break;
		}
		}
		// Any imgType other than 0, 1 or 2 returns null.
		return suffix;
	}

/**
 * Returns count of frames in the list.
 * @return The count of resources.
 */
	@Override
	public int getResourcesCount() {
		return m_frames.size();
	}

/**
 * Creates and returns respective IPicturesFrame interface.
 * @return IPicturesFrame.
 * @param index index of frame in the list.
 */	
	@Override
	public IPicturesFrame getFrameByNum(int index) {
		DownloadedFrame frm = null;
		// An index outside the list returns null instead of throwing.
		if (index >= 0 && index <= m_frames.size() - 1) {
			
			Pair<Integer, Integer> downloadedFrm=m_frames.get(index);
			//Creates file names for background images 
			int imgTypesCnt = ResourcesDownloader.FRM_IMGS_TYPES_COUNT;
			StringBuilder sb = new StringBuilder(m_fullDir);
			sb.append("/");
			sb.append(ResourcesDownloader.FRAMES_DIR);
			sb.append("/");
			sb.append(downloadedFrm.first.toString());

			String[] strImages = new String[imgTypesCnt];
			// The loop index is the image type, so FRM_IMGS_TYPES_COUNT has to stay 3 to fill the
			// three paths passed below. For id 42 on a high-density screen this gives
			// <dir>/frames/42.jpg, 42_mask.jpg and 42_h.png.
			for (int i = 0; i < imgTypesCnt; i++) {
				strImages[i] = sb.toString() + getBtnImgSuffix(m_context, i);
			}

			// Only a stored flag of 1 counts as scalable; any other value is treated as not
			// scalable.
			frm = new DownloadedFrame(m_context, downloadedFrm.first.intValue(),strImages[0], strImages[1], strImages[2], (downloadedFrm.second.intValue() == 1));
			
		}

		return frm;
	}
}
