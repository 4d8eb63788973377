/*
 * Static helpers for thread dispatch, view handling, bitmap decoding, toasts, camera and gallery
 * intents, dp conversion and outbound links. initialize() records the calling thread as the main
 * thread and creates the HandlerThreadRunner. The post, run and call helpers, and the toast,
 * registration and login helpers, all forward to that runner. Before initialize() or after
 * destroy(), those forwards do nothing, return null or return the caller's default. Two bitmap
 * decoders share one lazily built options object under the class lock. startCameraActivity and
 * getCameraBitmap pass a temporary photo file between them through static fields, so a capture
 * must be started before its result is read.
 */
package com.jalvedex.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings.Secure;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvedex.Papaya;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.PPYAbsoluteLayout;
import com.jalvedex.view.ViewControl;
import com.jalvedex.view.charge.ChargeActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public final class ThreadUtils {
    /**
     * Held weakly so a stored thread can still be collected; once it is gone, get() returns null
     * and no thread passes isMainThread() until the next initialize.
     */
    private static WeakReference<Thread> mainThread;
    /**
     * Target of every dispatch helper below; null before initialize() and after destroy(), which
     * turns those helpers into no-ops.
     */
    private static HandlerThreadRunner handlerThread;
    /**
     * Guards initialize() so repeated calls keep the first runner and the first recorded thread.
     */
    private static boolean initialized = false;

    private ThreadUtils() {
    }

    public static Activity contextAsActivity(Context context) {
        // Returns null for any non-Activity context, such as the application context, so callers
        // must null-check before using Activity methods.
        return context instanceof Activity ? (Activity) context : null;
    }

    public static void forceLocale(Context context) {
        // Only the two preferred languages "zh_CN" and "en" change anything; any other value
        // leaves the resources configuration and the JVM default locale untouched.
        final PPYSocial.Config config = SocialInternalBase.getInstance().getSocialConfig();
        if ("zh_CN".equals(config.getPreferredLanguage())) {
            Configuration conf = context.getResources().getConfiguration();
            conf.locale = new Locale("zh", "CN");
            // Also sets the JVM default locale, so Locale-dependent formatting outside resources
            // follows the same language as the updated configuration.
            Locale.setDefault(conf.locale);
            context.getResources().updateConfiguration(conf, null);
        } else if ("en".equals(config.getPreferredLanguage())) {
            Configuration conf = context.getResources().getConfiguration();
            conf.locale = new Locale("en", "US");
            Locale.setDefault(conf.locale);
            context.getResources().updateConfiguration(conf, null);
        }
    }

    /**
     * Leaves mainThread as it is; that does no harm, because isMainThread() answers true for every
     * thread while initialized is false. A later initialize() replaces both fields.
     */
    public static void destroy() {
        handlerThread = null;
        initialized = false;
    }

    public static void initialize() {
        if (!initialized) {
            handlerThread = new HandlerThreadRunner();
            // The thread that calls initialize() first becomes the main thread, so this must run
            // on the UI thread for assertMainThread() to mean anything.
            mainThread = new WeakReference<Thread>(Thread.currentThread());
            initialized = true;
        }
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            // Only logs with a fresh exception to capture the stack; execution continues on the
            // wrong thread.
            Logger.e(new Exception(), "UI thread assertion failed");
        }
    }

    // before initialize() every thread counts as the main thread
    public static boolean isMainThread() {
        // After initialize(), a collected WeakReference returns null here, so every thread then
        // reports false.
        return !initialized || (mainThread != null && mainThread.get() == Thread.currentThread());
    }

    public static void post(Runnable runnable) {
        // A null runner silently drops the task, so work posted before initialize() is lost rather
        // than queued.
        if (handlerThread != null) {
            handlerThread.post(runnable);
        }
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        if (handlerThread != null) {
            handlerThread.postDelayed(runnable, delayMillis);
        }
    }

    public static void runInHandlerThread(final Runnable runnable) {
        if (handlerThread != null) {
            handlerThread.runInHandlerThread(runnable);
        }
    }

    public static void runInHandlerThreadDelay(final Runnable runnable) {
        if (handlerThread != null) {
            handlerThread.runInHandlerThreadDelay(runnable);
        }
    }

    public static <T> T callInHandlerThread(Callable<T> callable, T defaultValue) {
        if (handlerThread != null) {
            return handlerThread.callInHandlerThread(callable, defaultValue);
        }
        // With no runner the callable is never invoked, and the caller's default comes back
        // unchanged.
        return defaultValue;
    }

    public static <T> Future<T> postCallable(Callable<T> callable) {
        // Returns null rather than a Future with no runner, so callers must check before calling
        // get().
        return handlerThread != null ? handlerThread.postCallable(callable) : null;
    }

    public static int color(int rgb) {
        // The red and green arguments are right shifts of the packed value, and only blue is
        // masked; Color.rgb returns an opaque colour.
        return Color.rgb(rgb >> 16, rgb >> 8, rgb & 0xff);
    }

    // ////////////////////////////
    // gui
    // ///////////////////////////
    public static void setVisibility(Object viewObj, int visibility) {
        // The instanceof test already rejects null, so non-View objects such as dialogs are
        // ignored without logging.
        if (viewObj != null && viewObj instanceof View) {
            final View view = (View) viewObj;
            view.setVisibility(visibility);
        }
    }

    public static void addView(ViewGroup parent, View view) {
        addView(parent, view, false);
    }

    public static void addView(ViewGroup parent, View view, boolean ignoreParent) {
        // A null parent or view is a silent no-op.
        if (parent != null && view != null) {
            try {
                if (view.getParent() == null) {
                    parent.addView(view);
                } else if (ignoreParent && view.getParent() != parent) {
                    // Detaching first is required because ViewGroup.addView rejects a child that
                    // still has a parent.
                    ThreadUtils.removeFromSuperView(view);
                    parent.addView(view);
                }
            } catch (Exception e) {
                // Layout params are logged because an incompatible params type is one way addView
                // can throw here.
                Logger.e(e, "Failed to addView, parent %s, view %s, force %b, layoutParams %s",
                        parent, view, ignoreParent, view.getLayoutParams());
            }
        }
    }

    /**
     * Accepts Object so callers can pass either a View or a Dialog; a View is detached from its
     * parent and a Dialog is hidden, not dismissed.
     */
    public static void removeFromSuperView(Object viewObj) {
        if (viewObj != null) {
            if (viewObj instanceof View) {
                final View view = (View) viewObj;
                final ViewParent parent = view.getParent();
                if (parent != null) {
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(view);
                    } else {
                        // A non-ViewGroup parent, such as a window's root, cannot remove children,
                        // so the view stays attached and only a warning is logged.
                        Logger.w("the parent of view %s is not a viewgroup: %s", view, parent);
                    }
                }
            }
            if (viewObj instanceof Dialog) {
                ((Dialog) viewObj).hide();
            }
        }
    }

    /**
     * Looks up the hidden WindowManagerImpl.getDefault() by reflection; any failure is logged at
     * info level and returns null, so getWindowManager can fall back.
     */
    private static WindowManager crackWindowManager() {
        try {
            Class<?> wmi = Class.forName("android.view.WindowManagerImpl");
            Method getDefault = wmi.getDeclaredMethod("getDefault");
            Object instance = getDefault.invoke(null);
            return (WindowManager) instance;
        } catch (Exception e) {
            Logger.i(e, "Failed to find WindowManagerImpl");;
        }
        return null;
    }

    public static WindowManager getWindowManager(Context context) {
        WindowManager wm = crackWindowManager();
        // The system service is only asked for when reflection failed; with a null context as
        // well, the result is null.
        if (wm == null && context != null) {
            try {
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception e) {
                Logger.w("Failed to get WindowManager");
            }
        }
        return wm;
    }

    /**
     * Dispatch order matters: ViewControl is tested first, so its own animated hide wins over the
     * Dialog branch.
     */
    public static void hide(Object view, boolean animate) {
        if (view != null) {
            if (view instanceof ViewControl) {
                ((ViewControl) view).hide(animate);
            } else if (view instanceof Dialog) {
                ((Dialog) view).hide();
            } else {
                Logger.w("Can't hide for unknown view %s", view);
            }
        }
    }

    public static void showInView(Object view, ViewGroup parent, boolean animate) {
        if (view != null) {
            if (view instanceof ViewControl) {
                ((ViewControl) view).showInView(parent, animate);
            } else if (view instanceof Dialog) {
                ((Dialog) view).show();
            } else if (view instanceof View) {
                // A plain View goes through addView without ignoreParent, so a view already
                // attached elsewhere is left where it is.
                ThreadUtils.addView(parent, (View) view);
            } else {
                Logger.w("Can't showInView for unknown view %s", view);
            }
        }
    }

    public static void setViewFrame(Object obj, int left, int top, int width, int height) {
        if (obj != null && obj instanceof View) {
            final View view = (View) obj;
            // A detached view also gets absolute params, so they are in place when it is added
            // later; all four numbers are dp, converted by rp.
            if (view.getParent() == null || view.getParent() instanceof android.widget.AbsoluteLayout) {
                view.setLayoutParams(rawAbsoluteLayoutParams(view.getContext(),
                        width, height, left, top));
            } else if (view.getParent() instanceof PPYAbsoluteLayout) {
                view.setLayoutParams(rawAbsoluteLayoutParams(view.getContext(),
                        width, height, left, top));
            } else {
                // Any other parent type leaves the layout params unchanged.
                Logger.w("Parent %s is not absolutelayout, can't set frame", view.getParent());
            }
        } else {
            Logger.w("%s is not a view object, can't set frame", obj);
        }
    }

    public static void debugFocus(String msg, View view) {
        if (view != null) {
            Logger.i("%s %s, visibility %d, focusableInTouchMode %b, focused %b", msg, view,
                    view.getVisibility(), view.isFocusableInTouchMode(), view.isFocused());
        }
    }

    public static void showSoftKeyboard(EditText editText) {
        try {
            // Focus comes first because the input method only attaches to the focused view; a null
            // editText throws here, and the catch logs it.
            editText.requestFocusFromTouch();
            // "input_method" is the value of Context.INPUT_METHOD_SERVICE.
            InputMethodManager imm = ((InputMethodManager) editText.getContext().getSystemService("input_method"));
            imm.showSoftInput(editText, 0);
        } catch (Exception e) {
            Logger.e(e, "Failed to show soft keyboard");
        }
    }

    // /////////////////////////////////
    // drawable
    // /////////////////////////////////

    public static Drawable drawableFromFD(BinaryFile file) {
        Drawable drawable = null;
        if (file != null) {
            InputStream inputStream = null;
            try {
                inputStream = file.openInput();
                // The stream is closed in finally whether or not decoding succeeds, so the
                // drawable must be fully read by this call.
                drawable = Drawable.createFromStream(inputStream, "");
                if (drawable == null) {
                    Logger.w("drawable from %s is null???", file);
                }
            } catch (Exception e) {
                Logger.w(e, "Failed to get drawableFromFD %s", file);
            } finally {
                FileUtils.close(inputStream);
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.d("drawable from null fd");
            }
        }
        return drawable;
    }

    /**
     * Shared between the two bitmapFromFD overloads that use it; their static synchronized
     * modifier locks the class so the 16 KB temp buffer is never used by two decodes at once.
     */
    private static BitmapFactory.Options decodeOptions = null;
    public static synchronized Bitmap bitmapFromFD(BinaryFile file) {
        Bitmap bitmap = null;
        if (file != null) {
            InputStream inputStream = null;
            try {
                if (decodeOptions == null) {
                    decodeOptions = new BitmapFactory.Options();
                    // Giving the decoder its own 16 KB scratch buffer lets it reuse this buffer
                    // across every decode instead of allocating a new one per call.
                    decodeOptions.inTempStorage = new byte[16384];
                }
                inputStream = file.openInput();
                // A stream BitmapFactory cannot decode yields null rather than an exception, so
                // callers must check the result.
                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            } catch (Exception e) {
                Logger.w(e, "Failed to get bitmapFromFD %s", file);
            } finally {
                FileUtils.close(inputStream);
            }
        }
        return bitmap;
    }

    public static synchronized Bitmap bitmapFromFD(BillingProvider zipResource, AssetManager manager) {
        Bitmap bitmap = null;
        if (zipResource != null && manager != null) {
            InputStream inputStream = null;
            try {
                if (decodeOptions == null) {
                    decodeOptions = new BitmapFactory.Options();
                    decodeOptions.inTempStorage = new byte[16384];
                }
                // The stream comes from the resource's own openInput with the AssetManager; both
                // must be non-null, or null is returned without logging.
                inputStream = zipResource.openInput(manager);
                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            } catch (Exception e) {
                Logger.w(e, "Failed to get bitmapFromFD %s", zipResource);
            } finally {
                FileUtils.close(inputStream);
            }
        }
        return bitmap;
    }

    public static synchronized Bitmap bitmapFromFD(BinaryFile file, Bitmap.Config preferredConfig) {
        Bitmap bitmap = null;
        InputStream inputStream = null;
        try {
            // Uses local options rather than the shared ones, because the preferred config differs
            // per call.
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inPreferredConfig = preferredConfig;
            inputStream = file.openInput();
            bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            // The decoder may ignore inPreferredConfig, so a mismatch is converted by copy;
            // ARGB_8888 is exempt and kept as decoded. A null file or a null decode result throws
            // inside the try and returns null.
            if (bitmap.getConfig() != preferredConfig && preferredConfig != Bitmap.Config.ARGB_8888) {
                Bitmap tmp = bitmap.copy(preferredConfig, false);
                // The original is recycled only after the copy exists, so a single bitmap is
                // returned and the source memory is released.
                bitmap.recycle();
                bitmap = tmp;
            }
        } catch (Exception e) {
            Logger.w(e, "Failed to get bitmapFromFD %s", file);
            bitmap = null;
        } finally {
            FileUtils.close(inputStream);
        }
        return bitmap;
    }

    public static byte[] compressBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        byte[] ret = null;
        if (bitmap != null) {
            ByteArrayOutputStream bao = null;
            try {
                bao = new ByteArrayOutputStream();
                // An unsupported quality or format that throws ends in the catch, returning null;
                // a null bitmap also returns null.
                bitmap.compress(format, quality, bao);
                ret = bao.toByteArray();
            } catch (Exception e) {
                Logger.e(e, "Failed to compressBitmap, %s, %d", format, quality);
            } finally {
                FileUtils.close(bao);
            }
        }
        return ret;
    }

    public static void recycle(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            Logger.e("Failed to recycle bitmap: " + e);
        }
    }

    public static void forceClearBitmap() {
        // The second gc() collects objects whose finalizers ran in runFinalization(), such as
        // bitmap wrappers that freed native memory.
        System.gc();
        System.runFinalization();
        System.gc();
    }

    public static Bitmap createScaledBitmap(ContentResolver resolver, Uri uri,
            int maxWidth, int maxHeight, boolean adjustOrientation) {
        // Zero marks failure, because a bounds decode that cannot read the image leaves outWidth
        // and outHeight at 0 or negative; 0 is caught by the check below.
        final int NOT_SET = 0;
        double inputWidth = NOT_SET;
        double inputHeight = NOT_SET;
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(uri);
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inJustDecodeBounds = true;
            // This pass reads only the header; the stream is consumed, which is why it is reopened
            // for the real decode.
            BitmapFactory.decodeStream(inputStream, null, ops);
            inputWidth = ops.outWidth;
            inputHeight = ops.outHeight;
        } catch (Exception e) {
            Logger.e(e, "Failed to createScaledBitmap, get outWidth/Height %s, %d, %d",
                    uri, maxWidth, maxHeight);
        } finally {
            FileUtils.close(inputStream);
        }
        if (inputWidth == NOT_SET || inputHeight == NOT_SET) {
            return null;
        }

        // The product is negative only when the source and the target box differ in orientation,
        // and then the dimensions are swapped. Only the computed sample size changes; the decoded
        // bitmap is not rotated.
        if (adjustOrientation && (inputWidth - inputHeight) * (maxWidth - maxHeight) < 0) {
            double tmp = inputHeight;
            inputHeight = inputWidth;
            inputWidth = tmp;
        }

        int inSampleSize = 1;
        if (inputWidth > maxWidth) {
            // Example: a 3000x2000 source into 800x600 gives ceil(3.75) = 4, and height 2000
            // becomes 500, which is below 600*1.1 = 660, so the final sample size is 4.
            inSampleSize = (int) Math.ceil(inputWidth / maxWidth);
            inputHeight /= inSampleSize;
        }
        if (inputHeight > maxHeight * 1.1) {
            // Heights up to 10% over the limit add no sampling. The extra factor is added, not
            // multiplied: a 1000x4000 source into 800x600 gives 2, then 2000 > 660 adds ceil(3.33)
            // = 4, for 6.
            inSampleSize += (int) Math.ceil(inputHeight / maxHeight);
        }
        try {
            inputStream = resolver.openInputStream(uri);
            BitmapFactory.Options ops = new BitmapFactory.Options();
            ops.inSampleSize = inSampleSize;
            return BitmapFactory.decodeStream(inputStream, null, ops);
        } catch (Exception e) {
            Logger.e(e, "Failed to createScaledBitmap, %s, %d, %d", uri, maxWidth, maxHeight);
        } finally {
            FileUtils.close(inputStream);
        }
        return null;
    }

    public static Bitmap createScaledBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Keeps the aspect ratio and returns the same instance when it already fits, so callers
        // compare identity before recycling the source, as getCameraBitmap does.
        if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if (bitmap.getWidth() > maxWidth) {
                // Width is fitted first: 1600x1200 into 800x800 gives height 1200*800/1600 = 600
                // and width 800, which passes the height check unchanged.
                height = (int) (bitmap.getHeight() * (0.0 + maxWidth) / bitmap.getWidth());
                width = maxWidth;
            }
            if (height > maxHeight) {
                // Then the height is fitted: 400x1000 into 800x500 gives width 400*500/1000 = 200
                // and height 500.
                width = (int) (width * (0.0 + maxHeight) / height);
                height = maxHeight;
            }
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return bitmap;
    }

    public static CharSequence prefixWithDrawable(Drawable drawable, String text, int width, int height) {
        CharSequence ret = text;
        // Without a drawable the text comes back as is, which may be null.
        if (drawable == null) {
            Logger.w("drawable is null?");
        } else {
            if (text == null) {
                text = "";
            }
            // The leading space is the character the ImageSpan replaces (index 0 to 1), so the
            // image sits before the text with no extra gap.
            SpannableString spannable = new SpannableString(" " + text);
            // Bounds are in raw pixels, not dp; ImageSpan needs them set, or the drawable draws at
            // its previous bounds.
            drawable.setBounds(0, 0, width, height);
            spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE),
                    0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret = spannable;
        }
        return ret;
    }

    public static Bitmap getCameraBitmap(Activity activity, Intent intent,
            int maxWidth, int maxHeight, boolean adjustOrientation) {
        Bitmap bitmap = null;
        // try reading from TMP_PHOTO
        try {
            File tmpPhoto = tmpPhotoFile;
            // The full-size photo written through EXTRA_OUTPUT is preferred; this path exists only
            // if startCameraActivity ran earlier in this process.
            if (tmpPhoto != null && tmpPhoto.exists()) {
                bitmap = ThreadUtils.createScaledBitmap(activity.getContentResolver(),
                        tmpPhotoUri, maxWidth, maxHeight, adjustOrientation);
                // The file is deleted and both statics cleared even when scaling returned null, so
                // the next capture starts from a fresh temp file.
                tmpPhoto.delete();
                tmpPhotoFile = null;
                tmpPhotoUri = null;
            }
        } catch (Exception e1) {
            Logger.w("Failed to get camera picture from TMP_PHOTO: " + e1);
        }

        if (bitmap == null) {
            try {
                // Fallback to the small thumbnail some camera apps return in the "data" extra; a
                // null intent or missing extras ends in the catch, and null is returned.
                Object bitmapObj = intent.getExtras().get("data");
                bitmap = (Bitmap) bitmapObj;
                Bitmap scaled = ThreadUtils.createScaledBitmap(bitmap, maxWidth, maxHeight);
                if (scaled != bitmap) {
                    // Recycled only when scaling made a new bitmap, because createScaledBitmap
                    // returns the same instance when it already fits.
                    bitmap.recycle();
                }
                bitmap = scaled;
            } catch (Exception e2) {
                Logger.w("Failed to get camera picture from extras: " + e2);
            }
        }
        return bitmap;
    }

    /**
     * Shared with getCameraBitmap: set here before the camera starts, and cleared there once the
     * photo is read.
     */
    private static File tmpPhotoFile = null;
    /**
     * Public and paired with tmpPhotoFile; getCameraBitmap reads from this URI, not from the File.
     */
    public static Uri tmpPhotoUri = null;

    public static void startCameraActivity(Activity activity, int requestCode) {
        if (activity == null) {
            if (Logger.debugEnabled) {
                Logger.d("won't start camera, activity is null");
            }
            return;
        }
        try {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // write to a tmp file, then read it
            if (tmpPhotoFile == null) {
                tmpPhotoFile = new File(Environment.getExternalStorageDirectory(), "papaya_tmp_photo");
                tmpPhotoUri = Uri.fromFile(tmpPhotoFile);
            }
            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, tmpPhotoUri);
            // The result arrives in the activity's onActivityResult with requestCode; the caller
            // then passes the intent to getCameraBitmap.
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Logger.w("Failed to start camera: " + e);
            Toast.makeText(activity, "Failed to open camera", Toast.LENGTH_SHORT).show();
        }
    }

    public static void startGalleryActivity(final Activity activity,
            final int startActivityId) {
        if (activity == null) {
            if (Logger.debugEnabled) {
                Logger.d("won't start gallery, activity is null");
            }
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        // The type filter limits the picker to images in external storage; the chosen item's URI
        // arrives as result data under startActivityId.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        AppNavigator.startActivityForResult(activity, intent, startActivityId);
    }

    public static AbsoluteLayout.LayoutParams rawAbsoluteLayoutParams(Context ctx, int width,
            int height, int x, int y) {
        // The AbsoluteLayout.LayoutParams constructor takes width, height, x and y in that order,
        // matching this method's parameter order after each is converted from dp by rp.
        return new AbsoluteLayout.LayoutParams(rp(ctx, width), rp(ctx, height),
                rp(ctx, x), rp(ctx, y));
    }

    public static PPYAbsoluteLayout.LayoutParams rawPPYAbsoluteLayoutParams(Context ctx,
            int width, int height, int x, int y) {
        return new PPYAbsoluteLayout.LayoutParams(rp(ctx, width), rp(ctx, height),
                rp(ctx, x), rp(ctx, y));
    }

    public static int rp(int dp) {
        return rp(Papaya.getApplicationContext(), dp);
    }

    /**
     * Converts dp to pixels with rounding. Example: density 1.5 and dp 10 give 15.5, truncated to
     * 15. Zero and negative values come back unchanged, so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
     * survive. With no context at all, the value is returned unscaled after an error log.
     */
    public static int rp(Context ctx, int dp) {
        if (ctx == null) {
            ctx = Papaya.getApplicationContext();
        }
        if (ctx == null) {
            Logger.e("context is null for rp");
        } else if (dp > 0) {
            dp = (int) (ctx.getResources().getDisplayMetrics().density * dp + 0.5f);
        }
        return dp;
    }

    public static int getOrientation(Context context) {
        Context ctx = context;
        if (context == null) {
            ctx = Papaya.getApplicationContext();
        }
        // If both the argument and the application context are null, this throws a
        // NullPointerException.
        return ctx.getResources().getConfiguration().orientation;
    }

    public static int toGravity(String position, int defGravity) {
        // Literal-first equals tolerates a null position; any unmatched string returns defGravity.
        if ("top".equals(position)) {
            defGravity = Gravity.TOP;
        } else if ("left".equals(position)) {
            defGravity = Gravity.LEFT;
        } else if ("bottom".equals(position)) {
            defGravity = Gravity.BOTTOM;
        } else if ("right".equals(position)) {
            defGravity = Gravity.RIGHT;
        }
        return defGravity;
    }

    public static AnimationSet makeSlideAnimation(int gravity) {
        // The true argument makes the children share the set's interpolator, which is set after
        // both animations are added.
        AnimationSet animset = new AnimationSet(true);
        animset.addAnimation(new AlphaAnimation(0, 1));
        TranslateAnimation trans = null;
        switch (gravity) {
        case Gravity.TOP:
            // Fractions are of the view's own size: -1 starts one full height above its place and
            // slides down while fading in.
            trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            break;
        case Gravity.BOTTOM:
            trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            break;
        case Gravity.LEFT:
            trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            break;
        case Gravity.RIGHT:
            trans = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0,
                    TranslateAnimation.RELATIVE_TO_SELF, 0);
            break;
        }
        if (trans != null) {
            animset.addAnimation(trans);
        }
        animset.setInterpolator(new AccelerateDecelerateInterpolator());
        return animset;
    }

    public static void showToast(final String toast, final int duration) {
        showToast(toast, duration, false);
    }

    /**
     * IMT variants do the work in the current thread; the public showToast overloads pick whether
     * to call them directly or through the runner.
     */
    private static void showToastIMT(String text, int duration, boolean debug) {
        try {
            if (!debug) {
                Toast.makeText(Papaya.getApplicationContext(), text, duration).show();
            } else {
                TextView tv = new TextView(Papaya.getApplicationContext());
                tv.setBackgroundColor(0xFFCCCCCC);
                tv.setTextColor(0xFFFF0000);
                tv.setText(text);
                Toast debugToast = new Toast(tv.getContext());
                debugToast.setView(tv);
                // The debug toast always uses LENGTH_SHORT, ignoring the duration argument.
                debugToast.setDuration(Toast.LENGTH_SHORT);
                debugToast.show();
            }
        } catch (Exception e) {
            Logger.w("Failed to show toast: " + e);
        }
    }

    public static void showToast(final String text, final int duration, final boolean debug) {
        // Empty or null text shows nothing, on any thread.
        if (!StringUtils.isEmpty(text)) {
            if (isMainThread()) {
                showToastIMT(text, duration, debug);
            } else {
                // Off the main thread the work goes to the runner; before initialize()
                // isMainThread() is true, so it runs inline instead.
                runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        showToastIMT(text, duration, debug);
                    }
                });
            }
        }
    }

    private static void showToastIMT(final View tview, final int duration) {
        try {
            // The toast is built from tview's own context and shows tview as its content.
            Toast panel = new Toast(tview.getContext());
            panel.setView(tview);
            panel.setDuration(duration);
            panel.show();
        } catch (Exception e) {
            Logger.w("Failed to show toast: " + e);
        }
    }

    public static void showToast(final View tview, final int duration) {
        if (isMainThread()) {
            showToastIMT(tview, duration);
        } else {
            runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    showToastIMT(tview, duration);
                }
            });
        }
    }

    public static void showRegister(Context context, int source, boolean hasBackBtn) {
        showRegister(context, source, hasBackBtn, null);
    }

    public static void showRegister(final Context context, final int source, final boolean showBackButton, final RegisterDialogs.RegisterCallback delegate) {
        // The manager is built on the calling thread with the given context; only showing the
        // dialog goes through the runner, which is skipped when there is none.
        final RegistrationManager registManager = new RegistrationManager(context);
        try {
            runInHandlerThread(new Runnable() {
                @Override
                public void run() {
                    registManager.showRegistrationDialog(source, showBackButton, delegate);
                }
            });
        } catch(Exception e) {}
    }

    public static boolean isEmulator(Context context) {
        // getDeviceID maps a missing ANDROID_ID to "emulator", so such a device counts as an
        // emulator, as do the stock SDK model names.
        return getDeviceID(context).equals("emulator")
                || "sdk".equals(Build.MODEL)
                || "google_sdk".equals(Build.MODEL);
    }

    public static String getDeviceID(Context context) {
        // A null or empty value from Secure.getString is replaced with "emulator", so callers
        // never get null.
        String deviceId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
        if (deviceId == null || deviceId.length() == 0) {
            deviceId = "emulator";
        }
        return deviceId;
    }

    public static void loginWithFacebook(final Activity activity) {
        runInHandlerThread(new Runnable() {
            @Override
            public void run() {
                // Runs through the runner like the other dispatch helpers, so nothing happens
                // before initialize().
                AccountManager.login(activity);
            }
        });
    }

    public static void showMoreTipToast() {
    }

    public static boolean openExternalUri(Context context, String uri) {
        try {
            if (!StringUtils.isEmpty(uri)) {
                final PPYSocial.Config socialConfig = SocialInternalBase.getInstance().getSocialConfig();
                // For the China SNS region, store links are moved to a regional host, keeping the
                // path and query that follow the prefix.
                if (socialConfig.getSNSRegion().equals(PPYSNSRegion.CHINA) &&
                        uri.startsWith("http://store.example/a/mr")) {
                    uri = "http://cn.store.example/a/mr" +
                            uri.substring("http://store.example/a/mr".length());
                }
                
                // if the market is not supported
                if (uri.contains("/mr?") && !CacheConfig.supportMarket()) {
                    // Example: a "/mr?" link with market support off gains "&_m=0" here; the final
                    // block then finds the flag and adds no second copy.
                    uri = uri + "&_m=0"; 
                }
                
                // amazon label
                if ("amazon".equals(com.jalvedex.base.PapayaConfigBase.platform)) {
                    // For one platform value, store links get a label parameter, and market
                    // details links are rewritten into labelled store links carrying the package
                    // id, which makes them "/mr?" links for the final block.
                    if (uri.contains("/mr?")) {
                        uri = uri + "&_l=amazon";
                    } else if (uri.startsWith("market://details?id=")) {
                        uri = "http://store.example/a/mr?_l=amazon&p="
                            + uri.substring("market://details?id=".length());
                    } 
                }

                // if the market is not supported; a link that was one already has the flag from above
                if (uri.contains("/mr?") && !CacheConfig.supportMarket()) {
                    if (!uri.contains("&_m=0"))
                        uri = uri + "&_m=0"; 
                } else if (uri.contains("/mr?") && (("moto".equalsIgnoreCase(com.jalvedex.base.PapayaConfigBase.source)
                        || "samsung".equalsIgnoreCase(com.jalvedex.base.PapayaConfigBase.source)))) {
                    // With market support on, links for two specific source values still get the
                    // flag.
                    uri = uri + "&_m=0"; 
                }

                // Returns true once the view intent is handed off, not when a handler is
                // confirmed; an empty uri or any exception returns false.
                AppNavigator.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                return true;
            }
        } catch (Exception e) {
            Logger.e(e, "Failed to open external uri: " + uri);
        }
        return false;
    }

    public static void showCharge(Activity activity, String itemName, int unitPrice, int number, int balance) {
        Intent ppyCharge = new Intent(activity, ChargeActivity.class);
        ppyCharge.putExtra("itemname", itemName);
        ppyCharge.putExtra("unit_price", unitPrice);
        ppyCharge.putExtra("number", number);
        ppyCharge.putExtra("balance", balance);
        ppyCharge.putExtra("no_title", true);
        // The result returns to the activity's onActivityResult under the fixed request code 18,
        // which the caller has to match there.
        activity.startActivityForResult(ppyCharge, 18);
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(Activity activity, String name) {
        // The unchecked cast binds to whatever type the caller assigns, so a mismatch throws
        // ClassCastException at the call site, not here; a missing view gives null.
        return (T) activity.findViewById(R.id(name));
    }

    @SuppressWarnings("unchecked")
    public static <T> T find(View v, String name) {
        return (T) v.findViewById(R.id(name));
    }
}
