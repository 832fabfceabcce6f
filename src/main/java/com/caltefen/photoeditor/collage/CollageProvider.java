/*
 * Builds Collage objects from a disk cache or, failing that, from a server. A JSON description
 * gives the hole areas; a mask JPEG is decoded region by region and turned by a RenderScript mask
 * script into one byte per pixel for each hole; and a full JPEG becomes the background. After a
 * network load, one thread packs each hole's bytes into long bitsets and another serializes the
 * collage to the cache, while a file load starts only the bitset thread. Both threads count down
 * the collage's latch, which lets it be recycled later. Caught I/O and JSON errors are printed and
 * yield a null collage.
 */
package com.caltefen.photoeditor.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.caltefen.photoeditor.rs.ScriptC_mask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.InvalidClassException;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollageProvider {
	
	private static final String TAG_ID = "patternName";
	private static final String TAG_HOLES = "areas";
	private static final String TAG_BOUNDS = "square";
	private static final String TAG_COLOR = "color";
	private static final String TAG_X = "x";
	private static final String TAG_Y = "y";
	private static final String TAG_WIDTH = "width";
	private static final String TAG_HEIGHT = "height";
	private static final String TAG_CLOSE = "close";
	private static final String TAG_ADD = "add";
	
	/**
	 * 1024<<7 is 131072 bytes; it is both the stream buffer and the mark limit used when only the
	 * bounds are decoded.
	 */
	private static final int BUFFER_SIZE = 1024<<7;
	
	/**
	 * Reads the mask bounds first to get the mask size. It then reuses that stream, or reopens it
	 * when rewinding failed, for hole decoding, and finally decodes the background at full size as
	 * RGB_565.
	 */
	private static final Collage parseCollage(RenderScript rs, String urlCollageBase, JSONObject collage, Handler errorHandler, DisplayMetrics metrics) {
		Collage result = null;
		if(collage != null) {
			try {
                final BitmapFactory.Options bgOpts = new BitmapFactory.Options();
                final BitmapFactory.Options maskOpts = new BitmapFactory.Options();

				final String id = collage.getString(TAG_ID);
				
				// get dimensions of the mask
				maskOpts.inJustDecodeBounds = true;
				InputStream is = loadBitmap(urlCollageBase, true, maskOpts, BUFFER_SIZE);
				
				// Valid because the bounds-only decode in loadBitmap filled outWidth and
				// outHeight.
				final int maskWidth = maskOpts.outWidth, maskHeight = maskOpts.outHeight;
				
				maskOpts.inDither = true;
				maskOpts.inPreferQualityOverSpeed = true;
				maskOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
				maskOpts.inJustDecodeBounds = false;
				
				// loadBitmap returns null when the stream could not be rewound past the header, so
				// the mask is opened again.
				if (is == null) {
					is = loadBitmap(urlCollageBase, true, maskOpts, BUFFER_SIZE);
				}

				// get holes
				final JSONArray holesArray = collage.getJSONArray(TAG_HOLES);
				final Hole[] holes = parseHoles(rs, holesArray, is, maskOpts, errorHandler);
				
				// decode background image
				Bitmap bgBmp = loadBackground(urlCollageBase, Bitmap.Config.RGB_565, bgOpts, true, metrics.widthPixels, metrics.heightPixels, null);
				
				result = new Collage(id, maskWidth, maskHeight, bgBmp, holes);
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static final InputStream loadBitmap(String urlCollageBase, boolean isMask, BitmapFactory.Options opts, int bufferSize) {
		BufferedInputStream result = null;
		try {
			// Appends "_mask.jpg" or "_full.jpg" to the base address.
			BufferedInputStream str = new BufferedInputStream(readUrl(urlCollageBase+"_"+(isMask?"mask":"full")+".jpg"), bufferSize);
			if(opts.inJustDecodeBounds) {
				// Marking before the bounds decode lets the same stream be rewound and decoded in
				// full, as long as the header fits within bufferSize bytes.
				str.mark(bufferSize);
				BitmapFactory.decodeStream(str, null, opts);
				// Cleared here so the caller's next decode with these options reads pixels.
				opts.inJustDecodeBounds = false;
				try {
					str.reset();
					result = str;
				} catch (IOException e) {
					// Rewinding failed, so the stream is closed and null is returned; callers then
					// open a fresh one.
					str.close();
				}
			} else {
				result = str;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private static final Hole[] parseHoles(RenderScript rs, final JSONArray holesArray, InputStream is, final BitmapFactory.Options opts, Handler errorHandler) throws IOException, JSONException {
		// A missing areas array gives an empty result, and the mask stream is still closed at the
		// end.
		final Hole[] holes = new Hole[holesArray != null ? holesArray.length() : 0];
		if(holes.length != 0) {
			final BitmapRegionDecoder regDec = BitmapRegionDecoder.newInstance(is, false);
			for (int i = 0; i < holes.length; i++) {
				final JSONObject holeObj = holesArray.getJSONObject(i);
				// The colour string is parsed to an ARGB int, which is passed to the mask script
				// together with the sensitivity.
				final int type = Color.parseColor(holeObj.getString(TAG_COLOR));
				final Rect bounds = parseRect(holeObj.getJSONObject(TAG_BOUNDS));
				final Point close = parsePoint(holeObj.getJSONObject(TAG_CLOSE));
				final Point add = parsePoint(holeObj.getJSONObject(TAG_ADD));
				final float sensitivity = (float)holeObj.getDouble("sensitivity");
				
				// load mask into byte
				final Bitmap bmp = regDec.decodeRegion(bounds, opts);
				final int left = bounds.left, top = bounds.top;
				// decodeRegion clips to the image, so the bounds shrink to the decoded bitmap's
				// real size; for example, a 200-wide area starting at x 900 in a 1000-wide mask
				// yields a width of 100.
				bounds.set(left, top, left+bmp.getWidth(), top+bmp.getHeight());
				
				// scan mask
				final int bufferSize = bmp.getWidth() * bmp.getHeight();
				final Allocation in = Allocation.createFromBitmap(rs, bmp);
				final Allocation out = Allocation.createSized(rs, Element.U8(rs), bufferSize);
				ScriptC_mask maskScript = new ScriptC_mask(rs);
				maskScript.bind_out_bytes(out);
				maskScript.invoke_process(maskScript, in, bmp.getWidth(), type, sensitivity);
				bmp.recycle();
				
				// get data
				final byte[] data = new byte[bufferSize];
				out.copyTo(data);
				rs.finish();
				// destroy
				out.destroy();
				in.destroy();
				
				// The Hole keeps its own script instance along with the bytes and the adjusted
				// bounds.
				holes[i] = new Hole(data, bounds, close, add, maskScript);
			}
			regDec.recycle();
		}
		is.close();
		return holes;
	}
	
	private static final Rect parseRect(JSONObject rectObj) {
		Rect result = null;
		if(rectObj != null) {
			try {
				final int x = rectObj.getInt(TAG_X);
				final int y = rectObj.getInt(TAG_Y);
				// The JSON gives x, y, width and height, while Rect takes right and bottom, so x
				// 10 with width 50 gives a right edge of 60.
				result = new Rect(x, y, x+rectObj.getInt(TAG_WIDTH), y+rectObj.getInt(TAG_HEIGHT));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private static final Point parsePoint(JSONObject pointObj) {
		Point result = null;
		if(pointObj != null) {
			try {
				result = new Point(pointObj.getInt(TAG_X), pointObj.getInt(TAG_Y));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	private static final Bitmap loadBackground(String urlBase, Bitmap.Config cfg, BitmapFactory.Options opts, boolean noScale, int maxW, int maxH, Rect outPadding) {
		opts.inJustDecodeBounds = true;
		InputStream is = loadBitmap(urlBase, false, opts, BUFFER_SIZE);
		
		if(!noScale) {
			opts.inSampleSize = calculateInSampleSize(opts, maxW, maxH);
		}
		
		opts.inDither = true;
		opts.inPreferQualityOverSpeed = true;
		opts.inPreferredConfig = cfg;
		opts.inJustDecodeBounds = false;
		
		if (is == null) {
			is = loadBitmap(urlBase, false, opts, BUFFER_SIZE);
		}

		final Bitmap result = BitmapFactory.decodeStream(is, outPadding, opts);
		close(is);
		return result;
	}
	
	/**
	 * Doubles the sample size while both halved dimensions still exceed the request. For 4000x3000
	 * against 1000x700, the halves are 2000x1500; both exceed, so the size steps to 2, and then
	 * 1000 is not above 1000, so the result is 2.
	 */
	private static final int calculateInSampleSize(BitmapFactory.Options opts, int reqWidth, int reqHeight) {
	    // Raw height and width of image
	    final int height = opts.outHeight;
	    final int width = opts.outWidth;
	    int inSampleSize = 1;

	    if (height > reqHeight || width > reqWidth) {
	        final int halfHeight = height / 2;
	        final int halfWidth = width / 2;

	        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
	        // height and width larger than the requested height and width.
	        while ((halfHeight / inSampleSize) > reqHeight
	                && (halfWidth / inSampleSize) > reqWidth) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	/**
	 * The cache file wins, and the network is tried only when that file is missing or unreadable.
	 */
	static final Collage loadCollage(String id, Context context, String packageName, Handler errorHandler) {
		Collage result = loadCollageFromFile(id, packageName);
		if(result == null) {
			result = loadCollageFromNetwork(id, context, packageName, errorHandler);
		}

		return result;
	}

	private static final Collage loadCollageFromFile(String id, String packageName) {
		Collage result = null;
		FileInputStream fin = null;
		try {
			// packageName is used as a directory path; saveCollageToFile writes to the same path
			// under it.
			fin = new FileInputStream(packageName+"/collages/"+id+".dat");
			// resolveClass accepts only what isCollageClass allows, so the stream can build only
			// Strings, classes of the collage package, their arrays and primitive arrays.
			ObjectInputStream oin = new ObjectInputStream(fin) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isCollageClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in collage file");
					}
					return super.resolveClass(desc);
				}
			};
			result = (Collage) oin.readObject();
			oin.close();
			if(result != null) {
				// Only the bitset unpacking runs, which matches the single count set by
				// readObject.
				new Thread(new BitsetUnpacker(result)).start();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			close(fin);
		}
		return result;
	}

	/**
	 * Strips the "[" prefixes of an array name. A single letter left over means a primitive array
	 * such as "[B", the JPEG bytes, while "L...;" is unwrapped to its element class, so
	 * "[Lcom.caltefen.photoeditor.collage.Hole;" is checked as the Hole class name.
	 */
	private static boolean isCollageClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() != name.length()) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			} else {
				return false;
			}
		}
		return "java.lang.String".equals(n)
				|| n.startsWith(Collage.class.getPackage().getName() + ".");
	}

	private static final void saveCollageToFile(Collage collage, String path) {
		try {
			File filesDir = new File(path+"/collages");
			// exists() comes first because mkdirs returns false for a directory that is already
			// there.
			if(filesDir.exists() || filesDir.mkdirs()) {
				// Writing the object calls Collage.writeObject, which counts down the collage's
				// latch.
				ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(filesDir.getAbsolutePath()+"/"+collage.getID()+".dat"));
				o.writeObject(collage);
				o.flush();
				o.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private static final Collage loadCollageFromNetwork(String collageID, Context context, String packageName, Handler errorHandler) {
		Collage result = null;
		RenderScript rs = null;
		BufferedReader in = null;
		try {
			rs = RenderScript.create(context.getApplicationContext());
			
			// Every collage is fetched from one fixed server base plus its ID; the JSON, mask and
			// full images all share this base.
			final String urlCollageBase = "http://collage-server.example/a-frames/"+collageID;
			final InputStream is = readUrl(urlCollageBase+".json");
			
			// Read json file 
	        StringBuilder builder = new StringBuilder();
	        in = new BufferedReader(new InputStreamReader(is));
	        String line;
	        while ((line = in.readLine()) != null) {
	            builder.append(line);
	        }
	        final JSONObject json = new JSONObject(builder.toString());
	        in.close();
	        builder.setLength(0);
	        
	        // get display metrics
	        WindowManager windowMan = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = windowMan.getDefaultDisplay();
	        DisplayMetrics metrics = new DisplayMetrics();
	        display.getMetrics(metrics);

			// parse json into collage model
			result = parseCollage(rs, urlCollageBase, json, errorHandler, metrics);
			
			rs.finish();
			rs.destroy();
			// Set to null so the finally block does not destroy it a second time.
			rs = null;
			
			if(result != null) {
				// These two threads provide the two countdowns that a newly built collage's latch
				// waits for.
				new Thread(new BitsetUnpacker(result), "BitSet unpacker Thread").start();
				
				// caching collages
				new Thread(new CacheRunnable(result, packageName), "Cache collage Thread").start();
				
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// A failed read leaves the RenderScript context and the reader to be released here.
			if (rs != null) {
				rs.destroy();
			}
			close(in);
		}
		
		return result;
	}
	
	private static final void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static final InputStream readUrl(String urlString) throws MalformedURLException, IOException {
		Log.v("LOAD COLLAGE", urlString);
		return new URL(urlString).openConnection().getInputStream();
	}
	
	private static final class CacheRunnable implements Runnable {
		
		private final Collage mCollage;
		private final String mPath;
		
		public CacheRunnable(Collage collage, String path) {
			mCollage = collage;
			mPath = path;
		}

		@Override
		public void run() {
			saveCollageToFile(mCollage, mPath);
		}
		
	}
	
	private static final class BitsetUnpacker implements Runnable {

		private final Collage mCollage;
		
		public BitsetUnpacker(Collage collage) {
			mCollage = collage;
		}

		@Override
		public void run() {
			final Hole[] holes = mCollage.getHoles();
			for (int i = 0; i < holes.length; i++) {
				final Hole hole = holes[i];
				// One bit for each mask byte, rounded up to whole longs, so 100 bytes need 2
				// longs.
				final long[] bits = new long[(hole.mBytes.length + 63) >> 6];
				for (int j = 0; j < hole.mBytes.length; j++) {
					if((hole.mBytes[j] & 0xFF) > 0) {
						// Java shifts a long by only the low six bits of j, so byte 70 sets bit 6
						// of word 1.
						bits[j>>6] |= 1l << j;
					}
				}
				hole.setBits(bits);
			}
			
			// Counts down the latch so recycle may free the bitmaps.
			mCollage.bitSetsLoaded();
		}
		
	}
	
}
