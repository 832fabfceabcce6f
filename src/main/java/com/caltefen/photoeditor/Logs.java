/*
 * Reports user actions in the photo editor, such as tool selection, rating, sharing and printing,
 * and writes debug traces of methods and handler messages. Every reporting method checks the
 * shared static tracker: when one has been set through setTracker, event hits go to Google
 * Analytics, and when it is null the same event is written to logcat instead. The debug helpers
 * write only in that null case. toolInstanceSelected stores the tool and instance in static fields
 * that toolInstanceApplied reads later, so the two must be called in that order. Message
 * descriptions are built through reflection on the message's callback or its target handler.
 */
package com.caltefen.photoeditor;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Instance methods report events, while the static methods are debug helpers that need no
 * instance.
 */
public final class Logs {

	public static final boolean DEBUG = false;

	public static final String TOOL_COLLAGES = "Collages";
	public static final String TOOL_CROP = "Crop";
	public static final String TOOL_ENHANCES = "Enhances";
	public static final String TOOL_FILTERS = "Filters";
	public static final String TOOL_FRAMES = "Frames";
	public static final String TOOL_GRIDS = "Grids";
	public static final String TOOL_NOTES = "Notes";
	public static final String TOOL_ROTATION = "Rotation";
	public static final String TOOL_STICKERS = "Stickers";

	private static final String FORMAT_APP_RATED = "App rated as %d stars";
	private static final String FORMAT_MESSAGE_HANDLE = "Handle message %s. Uptime: %d ms.";
	private static final String FORMAT_MESSAGE_SENT = "Send  message %s. Due at: %d ms.";
	private static final String FORMAT_PHOTO_SHARED = "Photo shared via %s";
	private static final String FORMAT_PHOTO_PRINTED = "Photo printed via %s";
	private static final String FORMAT_TOOL_INSTATNCE_APPLIED = "%s tool instance of %s applied";
	private static final String FORMAT_TOOL_INSTATNCE_SELECTED = "%s tool instance of %s selected";
	private static final String FORMAT_TOOL_SELECTED = "%s tool selected";
	/**
	 * Priority for event lines written to logcat when no tracker is set; the debug helpers take
	 * their priority from the caller instead.
	 */
	private static final int LOG_LEVEL = Log.INFO;
	/**
	 * Captured once when the class loads, so later changes to the default locale do not affect
	 * formatting here.
	 */
	private static final Locale DEFAULT_LOCALE = Locale.getDefault();
	private static final String TAG = "Analitycs";
	/**
	 * Last tool and instance passed to toolInstanceSelected, read by toolInstanceApplied; both are
	 * null until the first selection.
	 */
	private static String mLastTool = null;
	private static String mLastToolInstance = null;

	private static Logs mInstance = null;
	/**
	 * When non-null, events go to analytics and no logcat output is produced by this class,
	 * including the reflection warnings, which are reached only from the logcat paths.
	 */
	private static Tracker mTracker = null;

	private Logs() {

	}

	/**
	 * Created on the first call and reused afterwards; the object holds nothing of its own, since
	 * all state is static.
	 */
	public static final Logs getInstance() {
		if (mInstance == null) {
			mInstance = new Logs();
		}
		return mInstance;
	}

	/**
	 * Passing null switches all reporting back to logcat.
	 */
	public static final void setTracker(Tracker tracker) {
		mTracker = tracker;
	}

	public final void toolSelected(String toolName) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("MainToolBar")
					.setAction("Selected").setLabel(toolName).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_TOOL_SELECTED, toolName));
		}
	}

	public final void toolInstanceSelected(String toolName, String toolInstance) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory(toolName).setAction("Selected").setLabel(toolInstance).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_TOOL_INSTATNCE_SELECTED, toolInstance, toolName));
		}
		// Stored after reporting so toolInstanceApplied can later report the same pair.
		mLastTool = toolName;
		mLastToolInstance = toolInstance;
	}

	/**
	 * Reports the pair saved by the latest toolInstanceSelected; before any selection both values
	 * are null.
	 */
	public final void toolInstanceApplied() {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory(mLastTool).setAction("Applied").setLabel(mLastToolInstance).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_TOOL_INSTATNCE_APPLIED, mLastToolInstance, mLastTool));
		}
	}

	public final void appRated(int rate) {
		if (mTracker != null) {
			// A rate of -1 is labelled Canceled for analytics, but the logcat branch prints the
			// raw number, e.g. App rated as -1 stars.
			mTracker.send(new HitBuilders.EventBuilder().setCategory("RateDialog").setAction("ConfirmRate").setLabel(rate == -1 ? "Canceled" : String.valueOf(rate)).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_APP_RATED, rate));
		}
	}

	public final void photoShared(String sharerLable) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("SharedDilog").setAction("ShareBy").setLabel(sharerLable).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_PHOTO_SHARED, sharerLable));
		}
	}

	public final void photoPrinted(String printerLable) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setCategory("SharedDilog").setAction("Print").setLabel(printerLable).build());
		} else {
			Log.println(LOG_LEVEL, TAG, String.format(DEFAULT_LOCALE, FORMAT_PHOTO_PRINTED, printerLable));
		}
	}

	/**
	 * Reports only to analytics, and nothing is logged when there is no tracker. A null or empty
	 * label is sent as an empty string.
	 */
	public final void framePushDialog(boolean cancel, String label) {
		if (mTracker != null) {
			mTracker.send(new HitBuilders.EventBuilder().setAction(cancel ? "Skip" : "Download").setCategory("Promo").setLabel(TextUtils.isEmpty(label) ? "" : label).build());
		}
	}

	public static final void currentMethod(int logLevel, String logTag) {
		if (mTracker == null) {
			// Names the frame at index 3 of the current thread's stack trace, a fixed depth below
			// this call, so putting another wrapper between the caller and this method shifts
			// which method is named.
			Log.println(logLevel, logTag, Thread.currentThread().getStackTrace()[3].getMethodName());
		}
	}

	public static final void callerMethod(int logLevel, String logTag, int stageDeep) {
		if (mTracker == null) {
			StringBuilder callerStack = new StringBuilder();
			// Walks from the deepest requested frame up to index 4. For example, stageDeep 2 reads
			// frames 5 then 4, giving a > b; stageDeep 1 reads only frame 4 with no separator;
			// stageDeep 0 or less leaves the chain empty.
			for (int step = 4 + stageDeep - 1; step > 3; step--) {
				callerStack.append(Thread.currentThread().getStackTrace()[step].getMethodName());
				if (step != 4) {
					callerStack.append(" > ");
				}
			}
			// Frame 3 is the same depth that currentMethod names, and it is appended after the
			// chain of its callers.
			Log.println(logLevel, logTag, callerStack.toString() + " caused a " + "\"" + Thread.currentThread().getStackTrace()[3].getMethodName() + "\"");
		}
	}

	public static final void sendMessage(int logLevel, String logTag, Message message, long delay) {
		if (mTracker == null) {
			// The delay is printed as passed in, not converted to an absolute time.
			Log.println(logLevel, logTag, String.format(DEFAULT_LOCALE, FORMAT_MESSAGE_SENT, messageToString(logTag, message), delay));
		}
	}

	public static final void handleMessage(int logLevel, String logTag, Message message) {
		if (mTracker == null) {
			// getWhen uses the uptime clock, so the difference is how long after its due time the
			// message is handled. For example, a message due at 1000 and handled at 1250 gives 250
			// ms.
			Log.println(logLevel, logTag, String.format(DEFAULT_LOCALE, FORMAT_MESSAGE_HANDLE, messageToString(logTag, message), SystemClock.uptimeMillis() - message.getWhen()));
		}
	}

	/**
	 * Helper Method to Convert Message to String
	 * @param logTag Tag to use for outputting errors on the logger name
	 * @param message Message to convert
	 * @return String representation of the Message
	 */
	private static final String messageToString(String logTag, Message message) {
		String messageString;
		// A null message is rendered as an empty string.
		if (message == null) {
			messageString = "";
		} else {
			StringBuilder builder = new StringBuilder();
			// A posted Runnable is described by its tag alone; what, the args and obj are shown
			// only for messages without a callback.
			if (message.getCallback() != null) {
				builder.append("\"" + getRunnableTag(logTag, message.getCallback()) + "\"");
			} else {
				builder.append("\"" + whatToString(logTag, message) + "\"");
				// Makes sure a single colon is written before the first non-zero arg or non-null
				// obj. For example, what 5 with arg1 2 gives "5": arg1=2, and a message with only
				// what gives "5".
				boolean hasBeen = false;

				if (message.arg1 != 0) {
					if (!hasBeen) {
						builder.append(":");
						hasBeen = true;
					}
					builder.append(" arg1=").append(message.arg1);
				}

				if (message.arg2 != 0) {
					if (!hasBeen) {
						builder.append(":");
						hasBeen = true;
					}
					builder.append(" arg2=").append(message.arg2);
				}

				if (message.obj != null) {
					if (!hasBeen) {
						builder.append(":");
						hasBeen = true;
					}
					builder.append(" obj=").append(message.obj);
				}
			}
			messageString = builder.toString();
		}
		return messageString;
	}

	private static final String getRunnableTag(String logTag, Runnable runable) {
		String runnableTag = "undefined";
		try {
			// getDeclaredField searches only the runnable's own class, not its superclasses. When
			// the field is missing, a warning is logged and undefined is returned.
			Field f = runable.getClass().getDeclaredField("mDescription");
			f.setAccessible(true);
			runnableTag = (String) f.get(runable);
		} catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
			Log.println(Log.WARN, logTag, e.getLocalizedMessage());
		}
		return runnableTag;
	}

	private static final String whatToString(String logTag, Message message) {
		String whatStr = null;
		if (message != null) {

			int what = message.what;
			Handler h = message.getTarget();
			if (h != null) {
				try {
					// Looks up getMessageDescription(int) on the handler's own class; any
					// reflection failure is logged as a warning and the numeric code is used
					// instead.
					Method m = h.getClass().getDeclaredMethod("getMessageDescription", int.class);
					m.setAccessible(true);
					whatStr = (String) m.invoke(h, what);
				} catch (NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					Log.println(Log.WARN, logTag, e.getLocalizedMessage());
				}
			}
			// A null or empty description falls back to the decimal what value.
			if (TextUtils.isEmpty(whatStr)) {
				whatStr = String.valueOf(what);
			}
		}
		return whatStr;
	}
}
