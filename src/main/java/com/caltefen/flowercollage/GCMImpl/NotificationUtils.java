/*
 * Singleton that builds push notifications off the caller's thread. generateNotification queues a
 * task on a single-thread executor, tagged with the next id. The task loads the large icon, scales
 * it to a size chosen by screen density, and saves the promo and optional app-ad images to
 * external pictures storage. It then posts a notification whose intent targets the class given to
 * setMainActivity, which therefore must be set before a task reaches showNotification.
 */
package com.caltefen.flowercollage.GCMImpl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.caltefen.flowercollage.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NotificationUtils {
	// NOTIFICATION TYPES
	public static final String NOTIFICATION_TAPE_VAL_EXTDNL = "extanded";

	public static final String NOTIFICATION_TAPE_VAL_DOWNLOAD = "base";

	public static final String NOTIFICATION_TYPE = "notifid";

	public static final String AD_IMG_FILENAME = "adimg.jpg";

	public static final String ADAPP_IMG_FILENAME = "adAppimg.jpg";

	public static final String NOTIFICATION_ID_KEY = "notifid";
	public static final String FRAMES_KEY = "frames";
	public static final String COLLAGES_KEY = "collages";
	public static final String SIZE_KEY = "size";
	public static final String DOMAIN_KEY = "domain";
	public static final String PACKAGE_NAME_KEY = "pakege";
	public static final String FRAME_TEXT_KEY = "frametext";

	/**
	 * Replaced by every getInstance call, so tasks and showNotification use the most recent
	 * caller's context.
	 */
	private static Context context;

	private static final String TAG = NotificationUtils.class.getSimpleName();

	private static NotificationUtils instance;

	private static final NotificationsParams NotificationsParams = null;

	private NotificationManager manager;
	private HashMap<Integer, Notification> notifications;
	/**
	 * Next notification id. It starts at 0 for each new instance and rises by one per
	 * generateNotification call.
	 */
	private int lastId = 0;

	private ExecutorService notificationsTasks;
	private Class<?> m_mainActivityClass;

	private NotificationUtils(Context context) {
		this.context = context;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// One worker thread, so queued notifications are built one at a time in submission order.
		notificationsTasks = Executors.newSingleThreadExecutor();
		notifications = new HashMap<Integer, Notification>();
	}

	public static NotificationUtils getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationUtils(context);
		} else {

			NotificationUtils.context = context;
		}

		return instance;
	}

	/**
	 * Returns at once; the id is fixed at submission, and an id already on screen is replaced.
	 */
	public void generateNotification(NotificationsParams params) {
		notificationsTasks.submit(new GetLargeBitmapNotificationTask(lastId,
				params));
		lastId++;
	}

	public static class NotificationsParams {
		public Context context = null;
		public String message = ""; // prod name
		public String largeIcon = ""; // pic
		public String action = "";
		public String extra = "";
		public String promo = ""; // promo
		public String frames = "";
		public String collages = "";
		public int dataSize = 0;

		public String domain = "";
		public String appAdsImgUrl = "";
		public String packageName = "";
		public String framesText = "";
	}

	public void setMainActivity(Class<?> mac) {
		m_mainActivityClass = mac;
	}

	// NOTIFICATION

	class GetLargeBitmapNotificationTask implements Callable<Integer> {
		private int s_previewSize = 200;
		private NotificationsParams m_params;
		private int m_id;

		public GetLargeBitmapNotificationTask(int id, NotificationsParams params) {
			this.m_id = id;
			m_params = params;
		}

		private Bitmap getBMP(String url) {
			boolean stop = false;
			boolean exception = false;
			Bitmap loadedImage = null;
			// Each pass ends with either stop or exception set, so one load attempt is made; null
			// means it threw IOException.
			int MAX_COUNT = 864;
			int iterationCount = 0;
			while (stop == false && iterationCount < MAX_COUNT && exception == false) {
				// Picasso's get() blocks this worker thread until the image is loaded or fails.
				try {
					loadedImage = Picasso.with(context).load(url).get();
					stop = true;
				} catch (IOException e) {
					e.printStackTrace();
					exception = true;
				}
				iterationCount++;
			}
			return loadedImage;
		}

		/**
		 * Center-crops to a 200x200 square. For 400x800, r is 0.5: the scale gives 200x400 and the
		 * crop starts at y (400-200)/2=100. For 800x400, r is 2: the scale gives 400x200 and the
		 * crop starts at x=100.
		 */
		public Bitmap getBitmapFromUrl(String url) {
			Bitmap newb = null;

			Bitmap tb = getBMP(url);

			if (tb != null) {
				float r = (float) tb.getWidth() / (float) tb.getHeight();
				if (r <= 1) {
					newb = Bitmap.createScaledBitmap(tb, s_previewSize,
							(int) (s_previewSize / r), true);

					newb = Bitmap.createBitmap(newb, 0,
							(int) (s_previewSize / r - s_previewSize) / 2,
							s_previewSize, s_previewSize);
				} else {
					newb = Bitmap.createScaledBitmap(tb,
							(int) (s_previewSize * r), s_previewSize, true);

					newb = Bitmap.createBitmap(newb,
							(int) (s_previewSize * r - s_previewSize) / 2, 0,
							s_previewSize, s_previewSize);
				}
			}
			return newb;
		}

		private void saveImage(Bitmap image, File file) {
			try {

				FileOutputStream out = new FileOutputStream(file);
				image.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();

			} catch (Exception e) {
				e.printStackTrace();
				Log.d("DEBUG", "Error saving ad image");

			}

		}

		@Override
		public Integer call() throws Exception {
			Bitmap largeIconPrev = getBMP(m_params.largeIcon);
			// Only the exact densities listed get a smaller side; any other value, e.g. 213 or
			// 640, keeps 232.
			Integer sideSize = 232;
			Integer dpi = context.getResources().getDisplayMetrics().densityDpi;
			if (dpi == 120) {
				sideSize = 45;
			} else if (dpi == 160) {
				sideSize = 58;
			} else if (dpi == 240) {
				sideSize = 88;
			} else if (dpi == 320) {
				sideSize = 116;
			} else if (dpi == 480) {
				sideSize = 174;
			}

			// A failed icon load leaves largeIconPrev null, which makes this throw. call then ends
			// before saving images or notifying, and the exception is held in the submitted
			// Future.
			Bitmap largeIcon = Bitmap.createBitmap(
					Bitmap.createScaledBitmap(largeIconPrev, sideSize,
							sideSize, true), 0, 0, sideSize, sideSize);

			Bitmap promo = getBMP(m_params.promo);
			// The directory comes from the params' context, not the shared static one.
			File sd = m_params.context
					.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File dest = new File(sd, AD_IMG_FILENAME);

			// A null promo bitmap is caught inside saveImage and only logged.
			saveImage(promo, dest);

			if (!m_params.appAdsImgUrl.isEmpty()) {
				Bitmap appAdsImg = getBMP(m_params.appAdsImgUrl);
				if (appAdsImg != null) {
					File dest1 = new File(sd, ADAPP_IMG_FILENAME);
					saveImage(appAdsImg, dest1);
				}
			}

			if (largeIcon != null) {
				showNotification(m_id, largeIcon, m_params);
			}
			return m_id;
		}

	}

	private void showNotification(int id, Bitmap largeIcon,
			NotificationsParams params) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		Intent i = getMainActivityIntent();
		i.putExtra(FRAMES_KEY, params.frames);
		i.putExtra(COLLAGES_KEY, params.collages);
		i.putExtra(SIZE_KEY, params.dataSize);
		i.putExtra(DOMAIN_KEY, params.domain);

		i.putExtra(PACKAGE_NAME_KEY, params.packageName);

		i.putExtra(FRAME_TEXT_KEY, params.framesText);

		Log.d("DEBUG", String.valueOf(id));

		// ------------NOTIFICATION
		builder.setAutoCancel(true);
		builder.setContentTitle(context.getResources().getString(
				R.string.app_name));
		builder.setOnlyAlertOnce(false);
		builder.setTicker(params.message);
		builder.setOngoing(false);
		// DEFAULT_ALL requests sound, vibration and lights.
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(getSmallIconId());
		builder.setLargeIcon(largeIcon);
		builder.setContentText(params.message);

		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification here share one
		// PendingIntent, whose extras are replaced by each newer notification.
		builder.setContentIntent(PendingIntent.getActivity(context, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());

		Notification notification = builder.build();
		Log.d("DEBUG", "" + id);
		manager.notify(id, notification);
	}

	private Intent getMainActivityIntent() {
		Intent i = new Intent(context, m_mainActivityClass);
		i.putExtra(NOTIFICATION_ID_KEY, new Random().nextInt(10000));
		return i;
	}

	private int getSmallIconId() {
		return R.drawable.ic_notify_flowercollage;
	}

	public int generateUploadNotification() {
		return 0;
	}

	private RemoteViews createProgressNotification() {
		return null;
	}

	public void updateProgress(int pbId, int progress) {

	}
}
