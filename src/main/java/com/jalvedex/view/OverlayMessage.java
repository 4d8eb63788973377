package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;

/**
 * A message shown for a while over the screen, at the top or bottom. Over an SDK screen it is a
 * window that can be tapped; over any other screen it is shown as a toast.
 */
public class OverlayMessage {
	private Context context;
	private View view;
	private boolean animated;
	private View.OnClickListener onClickListener;

	public OverlayMessage(Context context, View view, boolean animated) {
		this.context = context;
		this.view = view;
		this.animated = animated;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	/**
	 * Shows the message for lifetime milliseconds, margin dp away from the edge that gravity
	 * names.
	 */
	public void show(final int lifetime, final int gravity, final int margin) {
		// The choice between window and toast is made when the runnable runs, so it uses the
		// activity active at that moment, not at the call.
		ThreadUtils.runInHandlerThread(new Runnable() {
			public void run() {
				Activity activity = AppNavigator.getActiveActivity();
				if (activity != null) {
					showInWindow(activity.getWindowManager(), lifetime, gravity, margin);
				} else {
					Toast toast = new Toast(context);
					toast.setView(view);
					toast.setGravity(gravity, 0, ThreadUtils.rp(margin));
					// Toasts have only two lengths: a lifetime above 2000 ms gives the long one,
					// and 2000 or less gives the short one.
					toast.setDuration(lifetime > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		});
	}

	/**
	 * FLAG_NOT_FOCUSABLE leaves key input with the activity underneath, so the message never takes
	 * focus from it.
	 */
	private void showInWindow(final WindowManager windowManager, int lifetime, int gravity, int margin) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = gravity;
		// y is an offset from the edge that gravity names, so the same margin works for top and
		// bottom.
		params.y = ThreadUtils.rp(margin);
		// A tap removes the window before the caller's listener runs, so that listener sees the
		// message already gone.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				remove(windowManager);
				if (onClickListener != null) {
					onClickListener.onClick(v);
				}
			}
		});
		// If addView throws, no timed removal is posted and the failure is only logged.
		try {
			windowManager.addView(view, params);
			if (animated) {
				view.startAnimation(ThreadUtils.makeSlideAnimation(gravity));
			}
			// The timed removal and a tap may both run; remove checks getParent, so whichever
			// comes second does nothing.
			ThreadUtils.postDelayed(new Runnable() {
				public void run() {
					remove(windowManager);
				}
			}, lifetime);
		} catch (Exception e) {
			Logger.w(e, "Failed to show overlay message");
		}
	}

	private void remove(WindowManager windowManager) {
		try {
			if (view.getParent() != null) {
				windowManager.removeView(view);
			}
		} catch (Exception e) {
			Logger.w(e, "Failed to remove overlay message");
		}
	}

	public static void showMessage(String imageUrl, String title, String message, int lifetime, int gravity, int margin) {
		Context context = Papaya.getApplicationContext();
		if (context != null) {
			OverlayTitleMessageView<LazyImageView> view = new OverlayTitleMessageView<LazyImageView>(context, new LazyImageView(context));
			view.getImageView().setImageUrl(imageUrl);
			view.getTitleView().setText(title);
			view.getTextView().setText(message);
			new OverlayMessage(context, view, true).show(lifetime, gravity, margin);
		}
	}

	/**
	 * The label is shown under the title, and tapping the message opens the SDK page at url.
	 */
	public static void showSecondTitleMessage(String imageUrl, String title, final String url, String label, int lifetime,
			int gravity, int margin, String type) {
		Context context = Papaya.getApplicationContext();
		if (context != null) {
			OverlaySecondTitleMessageView<LazyImageView> view = new OverlaySecondTitleMessageView<LazyImageView>(context,
					new LazyImageView(context), title);
			view.getImageView().setImageUrl(imageUrl);
			view.getTextView().setText(label);
			OverlayMessage overlay = new OverlayMessage(context, view, true);
			// A null or empty url gives no click action, but a tap still dismisses the message.
			if (!StringUtils.isEmpty(url)) {
				overlay.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppNavigator.openPRIALink(null, url);
					}
				});
			}
			overlay.show(lifetime, gravity, margin);
		}
	}
}
