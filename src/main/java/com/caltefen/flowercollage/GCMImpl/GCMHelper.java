/*
 * Registers the device with Google Cloud Messaging and reports the token to the app's backend. The
 * latest token is kept in a shared static field and in private preferences. getToken takes the
 * first Google account for the mail and name query parameters and builds a URL template with a %s
 * slot for the token. On a pool thread it registers with the sender id, fills the slot and issues
 * a GET. Back on the main thread it saves the token and calls the listener. loadGCMToken restores
 * the field from preferences.
 */
package com.caltefen.flowercollage.GCMImpl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.caltefen.flowercollage.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GCMHelper {
	/**
	 * Request code given to the Play Services error dialog, so the hosting activity can tell the
	 * resolution result apart from its other results.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Shared by getToken, saveGCMToken and loadGCMToken; saveGCMToken writes whatever this holds
	 * at that moment, so it must be set first.
	 */
	public static String gcmTokenItem = "";

	private static final String GCM_SHARED_PREFERENCE = "gcmsp";
	private static final String GCM_TOKEN_KEY = "gcmtoken";

	/**
	 * Returns true only when Play Services is available. For a user-recoverable error it shows the
	 * system dialog, which needs context to be an Activity (the cast throws otherwise), and still
	 * returns false.
	 */
	public static boolean checkPlayServices(Context context) {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode,
						(Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST)
						.show();
			}

			return false;
		}
		return true;
	}

	public interface OnGCMRegistrationComplete {
		public void onRegistrationComplete(String gcmToken);
	}

	public static void getToken(final Context context,
			final OnGCMRegistrationComplete l) {
		String mail = "";
		String name = "";
		Account[] list = AccountManager.get(context).getAccountsByType(
				"com.google");
		Account account = null;
		// Only the first Google account is used; with none, mail and name stay empty strings.
		if (list.length > 0)
			account = list[0];

		if (account != null) {
			mail = account.name;
			name = account.name.split("\\@")[0];

		}

		// The %s is filled by String.format in the background task. Arguments are passed as sender
		// id, scope, URL, so params[2] is this template.
		final String serverUrl = context.getString(R.string.main_site)
				+ "/reg_gcm?regId=%s" + "&email=" + mail + "&name=" + name
				+ "&ver=" + context.getString(R.string.backend_api_ver);

		Log.e("GCM URL", serverUrl);
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				try {
					System.out.println("GCMHelper.getToken()");

					GoogleCloudMessaging gcm = GoogleCloudMessaging
							.getInstance(context);
					// register blocks on the network. An IOException skips the backend report, and
					// onPostExecute still saves and reports whatever gcmTokenItem already held.
					gcmTokenItem = gcm.register(params[0]);
					Log.d("GCM", "token " + gcmTokenItem);

					// Register the token on the backend
					HttpURLConnection urlConnection = null;
					try {
						URL url = new URL(String.format(params[2],
								gcmTokenItem));
						urlConnection = (HttpURLConnection) url
								.openConnection();
						urlConnection.connect();

						// A non-200 answer is only logged; the token is still saved afterwards.
						if (urlConnection.getResponseCode() != 200) {
							Log.e("BACKEND",
									"Registration fault. Server response:"
											+ urlConnection
													.getResponseCode());
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						urlConnection.disconnect();
					}

				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return null;
			}

			// Runs on the main thread after doInBackground, whether or not registration succeeded.
			protected void onPostExecute(Void v) {
				saveGCMToken(context);
				if (l != null)
					l.onRegistrationComplete(gcmTokenItem);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				context.getString(R.string.gcm_sender_id),context.getString(R.string.gcm_scope), serverUrl);
	}

	static void sendTokenToEtkServer(String token) {
	}

	/**
	 * commit writes synchronously before returning.
	 */
	public static void saveGCMToken(final Context context) {
		Log.i("GCM", "Saved token" + gcmTokenItem);
		SharedPreferences sp = context.getSharedPreferences(GCM_SHARED_PREFERENCE,
				Context.MODE_PRIVATE);

		sp.edit().putString(GCM_TOKEN_KEY, gcmTokenItem).commit();
	}

	/**
	 * Returns "" when nothing was saved, and also overwrites the shared field with the loaded
	 * value.
	 */
	public static String loadGCMToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(GCM_SHARED_PREFERENCE,
				Context.MODE_PRIVATE);

		gcmTokenItem = sp.getString(GCM_TOKEN_KEY, "");
		Log.i("GCM", "Loaded token" + gcmTokenItem);
		
		return gcmTokenItem;
	}
}
