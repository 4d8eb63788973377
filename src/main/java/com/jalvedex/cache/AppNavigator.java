package com.jalvedex.cache;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.web.WebActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Opens the SDK's screens and keeps track of them: every activity of the SDK's packages is
 * followed from creation to destruction, the resumed one being the active activity, on which
 * info alerts and the overlay dialogs (5 loading, 6 connection lost, 7 cache clearing, 10 page
 * update) are shown.
 */
public final class AppNavigator {
	/**
	 * Weak references, so tracked activities can be collected. Cleared entries stay until clear or
	 * finishAllActivities, and the loops skip them.
	 */
	private static final ArrayList<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();
	private static WeakReference<Activity> activeActivity;
	/**
	 * Keyed by overlay type, so each type shows at most one dialog.
	 */
	private static final SparseArray<ProgressDialog> overlayDialogs = new SparseArray<ProgressDialog>();
	private static final ViewRegistry uiHelper = new ViewRegistry();
	private static Application trackedApplication;

	private static final Application.ActivityLifecycleCallbacks tracker = new Application.ActivityLifecycleCallbacks() {
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// The indexOf check keeps an activity from being added twice, as onActivityResumed
			// calls this again.
			if (isSdkActivity(activity) && indexOf(activity) == -1) {
				activities.add(new WeakReference<Activity>(activity));
			}
		}

		public void onActivityStarted(Activity activity) {
		}

		public void onActivityResumed(Activity activity) {
			if (isSdkActivity(activity)) {
				// Adds an activity that resumed before tracking began and so never reached
				// onActivityCreated.
				onActivityCreated(activity, null);
				activeActivity = new WeakReference<Activity>(activity);
			}
		}

		public void onActivityPaused(Activity activity) {
			// Clears only when the paused activity is the active one, so a late pause of an older
			// screen keeps the newer one.
			if (getActiveActivity() == activity) {
				activeActivity = null;
			}
		}

		public void onActivityStopped(Activity activity) {
		}

		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		public void onActivityDestroyed(Activity activity) {
			int index = indexOf(activity);
			if (index != -1) {
				activities.remove(index);
			}
			// Also clears the active activity, in case it was destroyed without a pause being
			// seen.
			onActivityPaused(activity);
		}
	};

	private AppNavigator() {
	}

	private static boolean isSdkActivity(Activity activity) {
		// Activities outside com.jalvedex are not tracked.
		return activity.getClass().getName().startsWith("com.jalvedex.");
	}

	private static int indexOf(Activity activity) {
		for (int i = 0; i < activities.size(); i++) {
			if (activities.get(i).get() == activity) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Follows the activities from the first call made after Papaya has its application.
	 */
	private static void track() {
		Application application = Papaya.getApplicationContext();
		// Registers again only when Papaya's application changes, and unregisters from the old one
		// first so events are not counted twice.
		if (application != null && application != trackedApplication) {
			if (trackedApplication != null) {
				trackedApplication.unregisterActivityLifecycleCallbacks(tracker);
			}
			application.registerActivityLifecycleCallbacks(tracker);
			trackedApplication = application;
		}
	}

	public static void clear() {
		hideAllOverlayDialogs();
		uiHelper.clear();
		// clear also stops tracking; the next call that tracks registers again.
		activities.clear();
		activeActivity = null;
		if (trackedApplication != null) {
			trackedApplication.unregisterActivityLifecycleCallbacks(tracker);
			trackedApplication = null;
		}
	}

	public static Activity getActiveActivity() {
		track();
		return activeActivity != null ? activeActivity.get() : null;
	}

	public static ViewRegistry getUIHelper() {
		return uiHelper;
	}

	public static <T extends Activity> T findActivity(Class<T> activityClass) {
		track();
		// Newest first, so the most recent match wins; finishing activities are skipped.
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (activityClass.isInstance(activity) && !activity.isFinishing()) {
				return activityClass.cast(activity);
			}
		}
		return null;
	}

	/**
	 * The id of an activity is its identity hash code, as the upload tags carry it.
	 */
	public static <T extends Activity> T findActivity(Class<T> activityClass, int id) {
		track();
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			// Unlike the other findActivity, this one can match a finishing activity.
			if (activityClass.isInstance(activity) && System.identityHashCode(activity) == id) {
				return activityClass.cast(activity);
			}
		}
		return null;
	}

	public static void finishAllActivities() {
		track();
		hideAllOverlayDialogs();
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity activity = activities.get(i).get();
			if (activity != null) {
				activity.finish();
			}
		}
		// Emptied at once, not left to onActivityDestroyed.
		activities.clear();
		activeActivity = null;
	}

	public static void finishLoginActivity() {
		SocialRegistrationActivity activity = findActivity(SocialRegistrationActivity.class);
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * Opens the home page of the user with this id, or the player's own one for 0.
	 */
	public static void openHome(Activity activity, int userId) {
		// Any id of 0 or less opens the player's own page; 42 gives "static_home?uid=42".
		openPRIALink(activity, userId > 0 ? "static_home?uid=" + userId : "static_home", "home");
	}

	public static void openPRIALink(Context context, String url) {
		openPRIALink(context, url, null);
	}

	public static void openPRIALink(Context context, String url, String tab) {
		// Defaults: the session is required and there are no params.
		openPRIALink(context, url, tab, true, null);
	}

	public static void openPRIALink(Context context, String url, String tab, boolean requireSid, String params) {
		openPRIALinkFromGame(context, url, tab, requireSid, params);
	}

	/**
	 * A link to the tab of the active web screen opens there as a new page of its history,
	 * otherwise a new web screen is started, whose pages need the session when requireSid.
	 * "friends://" opens the friends list (the chat screen without a chat). The params, a JSON
	 * text, are what the opened page reads as its request query.
	 */
	public static void openPRIALinkFromGame(Context context, String url, String tab, boolean requireSid, String params) {
		if (StringUtils.isEmpty(url)) {
			return;
		}
		if (url.startsWith("friends://")) {
			startActivity(context, new Intent(Papaya.getApplicationContext(), ChatActivity.class));
			return;
		}
		Activity active = getActiveActivity();
		// Opens in place only when the active screen is a WebActivity on the same tab; a null tab
		// always starts a new screen.
		if (tab != null && active instanceof WebActivity && tab.equals(((WebActivity) active).getTabName())) {
			((WebActivity) active).openPage(url, params);
		} else {
			Intent intent = new Intent(Papaya.getApplicationContext(), WebActivity.class);
			intent.putExtra("url", url).putExtra("tab", tab).putExtra("params", params).putExtra("require_sid", requireSid);
			startActivity(context, intent);
		}
	}

	public static void showInfo(final String info) {
		if (StringUtils.isEmpty(info)) {
			return;
		}
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				// Read when the runnable runs, not when showInfo is called; with no active
				// activity a toast shows instead.
				Activity activity = getActiveActivity();
				if (activity != null) {
					new CustomDialog.Builder(activity).setMessage(info)
							.setPositiveButton(R.stringID("alert_button_ok"), null).show();
				} else {
					ThreadUtils.showToast(info, Toast.LENGTH_LONG);
				}
			}
		});
	}

	public static void showOverlayDialog(final int type) {
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity activity = getActiveActivity();
				// A type already showing is not shown again. With no active activity nothing shows
				// and nothing is recorded, so a later call may show it.
				if (activity != null && overlayDialogs.get(type) == null) {
					// Types other than 6, 7 and 10, type 5 among them, show the loading text.
					String message = Papaya.getString(type == 6 ? "base_conlost" : type == 7 ? "alert_cache_clearing"
							: type == 10 ? "web_updating" : "loading");
					ProgressDialog dialog = new ProgressDialog(activity);
					dialog.setMessage(message);
					dialog.setIndeterminate(true);
					overlayDialogs.put(type, dialog);
					dialog.show();
				}
			}
		});
	}

	public static void removeOverlayDialog(final int type) {
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				ProgressDialog dialog = overlayDialogs.get(type);
				// Removed before dismiss, so a failing dismiss leaves no stale entry.
				overlayDialogs.remove(type);
				dismiss(dialog);
			}
		});
	}

	public static void hideAllOverlayDialogs() {
		// Runs on the caller's thread; it is not posted like showOverlayDialog and
		// removeOverlayDialog.
		for (int i = 0; i < overlayDialogs.size(); i++) {
			dismiss(overlayDialogs.valueAt(i));
		}
		overlayDialogs.clear();
	}

	private static void dismiss(ProgressDialog dialog) {
		try {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
			Logger.w(e, "Failed to dismiss overlay dialog");
		}
	}

	public static void startActivity(Intent intent) {
		startActivity(null, intent);
	}

	/**
	 * Starts from the given activity, else from the active one, else from the application as a
	 * new task.
	 */
	public static void startActivity(Context context, Intent intent) {
		try {
			// A context that is not an activity gives way to the active activity when there is
			// one.
			if (!(context instanceof Activity)) {
				Activity active = getActiveActivity();
				if (active != null) {
					context = active;
				}
			}
			if (!(context instanceof Activity)) {
				if (context == null) {
					context = Papaya.getApplicationContext();
				}
				// Starting from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK, or
				// Android throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			// Tracking starts before the launch so the new screen's creation is seen.
			track();
			context.startActivity(intent);
		} catch (Exception e) {
			// Logged, not thrown, so callers are not told when nothing started.
			Logger.e(e, "Failed to start activity %s", intent);
		}
	}

	public static void startActivityForResult(Activity activity, Intent intent, int requestCode) {
		if (activity == null) {
			// With no activity no result can come back; it starts as a plain activity.
			startActivity(intent);
		} else {
			try {
				track();
				activity.startActivityForResult(intent, requestCode);
			} catch (Exception e) {
				Logger.e(e, "Failed to start activity %s", intent);
			}
		}
	}
}
