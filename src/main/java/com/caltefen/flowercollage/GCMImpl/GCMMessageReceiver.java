/*
 * Handles an incoming push message and turns it into a notification. It reads the product text,
 * image URLs and collage/frame data from the bundle, then downloads images with blocking Picasso
 * calls. The promo image, and an optional app-ad image, are saved as JPEGs in the app's external
 * pictures directory. It then posts a notification whose tap opens MainActivity with the push data
 * as extras. A counter in the "notifications" preferences supplies both the notification id and
 * the request code, and is incremented after each post.
 */
package com.caltefen.flowercollage.GCMImpl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.caltefen.flowercollage.MainActivity;
import com.caltefen.flowercollage.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class GCMMessageReceiver extends GcmListenerService {
	public static final String NOTIFICATION_ID_KEY = "notifid";
	public static final String FRAMES_KEY = "frames";
	public static final String COLLAGES_KEY = "collages";
	public static final String SIZE_KEY = "size";
	public static final String DOMAIN_KEY = "domain";
	public static final String AD_IMG_FILENAME = "adimg.jpg";
	public static final String ADAPP_IMG_FILENAME = "adAppimg.jpg";
	public static final String PACKAGE_NAME_KEY = "pakege";
	public static final String FRAME_TEXT_KEY = "frametext";
	private static final String LAST_NOTIFICATION_ID_KEY = "lastnotid";

	@Override
	public void onMessageReceived(String from, Bundle data) {

		String message = data.getString("product");
		String largeIconUrl = data.getString("pic");

		String promoUrl = data.getString("promo");
		String frames = "";
		if (data.containsKey(FRAMES_KEY)) {
			frames = data.getString(FRAMES_KEY);
		}
		String collages = "";
		if (data.containsKey(COLLAGES_KEY)) {
			collages = data.getString(COLLAGES_KEY);
		}
		// The size entry is required: a missing or non-numeric value makes parseInt throw
		// NumberFormatException.
		int dataSize = Integer.parseInt(data.getString(SIZE_KEY));
		String domain = data.getString(DOMAIN_KEY);
		String appAdsImgUrl = "";
		String packageName = "";
		String framesText = "";

		// App-ad fields are taken only when all three keys are present. Otherwise all three stay
		// empty and no app-ad image is fetched.
		if (data.containsKey("appAdsUrl")) {
			if (data.containsKey("packageName")) {
				if (data.containsKey("framesText")) {
					appAdsImgUrl = data.getString("appAdsUrl");
					packageName = data.getString("packageName");
					framesText = data.getString("framesText");
				}

			}
		}

		Bitmap largeIcon = null;

		// get() blocks until each download ends. An IOException skips the remaining loads and
		// saves, but the notification is still posted, with a null large icon if the first load
		// failed.
		try {
			largeIcon = Picasso.with(GCMMessageReceiver.this).load(largeIconUrl)
					.get();
			Bitmap promo = Picasso.with(GCMMessageReceiver.this).load(promoUrl)
					.get();

			// Fixed file names mean each push overwrites the images saved by the previous one.
			File sd = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			File dest = new File(sd, AD_IMG_FILENAME);

			saveImage(promo, dest);

			if (!appAdsImgUrl.isEmpty()) {
				Bitmap appAdsImg = Picasso.with(GCMMessageReceiver.this).load(appAdsImgUrl)
						.get();
				if (appAdsImg != null) {
					File dest1 = new File(sd, ADAPP_IMG_FILENAME);
					saveImage(appAdsImg, dest1);
				}
			}

		} catch (IOException e2) {
			e2.printStackTrace();
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				GCMMessageReceiver.this);
		Intent i = new Intent(this, MainActivity.class);
		// Random value in 0..9999, independent of the notification id.
		i.putExtra(NOTIFICATION_ID_KEY, new Random().nextInt(10000));
		i.putExtra(FRAMES_KEY, frames);

		i.putExtra(COLLAGES_KEY, collages);
		i.putExtra(SIZE_KEY, dataSize);
		i.putExtra(DOMAIN_KEY, domain);

		i.putExtra(PACKAGE_NAME_KEY, packageName);
		i.putExtra(FRAME_TEXT_KEY, framesText);

		// ------------NOTIFICATION
		builder.setAutoCancel(true);
		builder.setContentTitle(getString(R.string.app_name));
		builder.setOnlyAlertOnce(false);
		builder.setTicker(message);
		builder.setOngoing(false);
		// Sound and lights only; no vibration is requested.
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		builder.setSmallIcon(R.drawable.ic_notify_flowercollage);
		builder.setLargeIcon(largeIcon);
		builder.setContentText(message);

		// The notification id is the request code, so each notification keeps its own
		// PendingIntent and a tap delivers its own push's extras.
		builder.setContentIntent(PendingIntent.getActivity(
				GCMMessageReceiver.this, loadLastId(), i,
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setWhen(System.currentTimeMillis());
		Notification notification = builder.build();

		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(
				loadLastId(), notification);
		
		// The value read above served as both request code and notification id. Bumping it here
		// makes the next push a separate notification: first push uses 0, stored value becomes 1.
		int lastId = loadLastId();
		lastId++;
		saveLastId(lastId);

	}

	/**
	 * Writes a quality-100 JPEG, replacing any existing file. Any failure, including a null
	 * bitmap, is only logged.
	 */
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

	private void saveLastId(int lastId) {
		SharedPreferences sp = getSharedPreferences("notifications",
				MODE_PRIVATE);
		sp.edit().putInt(LAST_NOTIFICATION_ID_KEY, lastId).commit();
	}

	/**
	 * Yields 0 when no id has been stored yet.
	 */
	private int loadLastId() {
		SharedPreferences sp = getSharedPreferences("notifications",
				MODE_PRIVATE);
		return sp.getInt(LAST_NOTIFICATION_ID_KEY, 0);
	}
}
