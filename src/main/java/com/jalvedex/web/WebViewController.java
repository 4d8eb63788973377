package com.jalvedex.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.ConnectionStateListener;
import com.jalvedex.cache.R;
import com.jalvedex.cache.SessionManager;
import com.jalvedex.cache.ContactManagerHolder;
import com.jalvedex.cache.KvDatabase;
import com.jalvedex.cache.PageCache;
import com.jalvedex.cache.LocationCallback;
import com.jalvedex.cache.DataStateListener;
import com.jalvedex.cache.DataModel;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.MainThreadListener;
import com.jalvedex.cache.LocationTracker;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PhotoSaver;
import com.jalvedex.cache.PicasaUploader;
import com.jalvedex.cache.OwnerActivityHolder;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.WebViewHistory;
import com.jalvedex.cache.ViewRegistry;
import com.jalvedex.cache.ControllerManager;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.Analytics;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.MaskLoadingView;

import org.json.JSONObject;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

public class WebViewController extends OwnerActivityHolder<Activity> implements ConnectionStateListener, LocationCallback, DataStateListener, MainThreadListener, PageView.Delegate, PhotoSaver.PhotoSaveListener, PicasaUploader.PicasaUploadListener {
    /**
     * Set by initialize; if it is an Activity it also becomes the owner activity used for dialogs,
     * titles and activity results.
     */
    private Context context;
    private ViewRegistry uiHelper;

    /**
     * Set by onReceivedError and read by the retry button of the error dialog, which reloads it
     * relative to the top page and then resets it to null.
     */
    protected String failedUrl;
    private String startUrl;
    /**
     * Parsed from startUrl. When the first page opened differs from it, openURL inserts an entry
     * for it at the bottom of the stack, so going back can return to the start page.
     */
    private URL initialUrl;
    private RelativeLayout contentLayout;
    private MaskLoadingView loadingView;
    /**
     * Page stack, oldest first; getLast() is the visible page. An entry can hold a freed web view
     * and is reopened on demand by slide back or onResume.
     */
    private LinkedList<WebViewHistory> histories = new LinkedList();
    /**
     * Navigation mode set by handlePapayaUrl and read by openURL: only 5 (new page) and 6 (back)
     * keep the current top entry, hiding it; every other value frees and replaces it.
     */
    private int slideMode = 0;
    private PhotoSaver pictureSaver;
    private PicasaUploader picasaUploader;
    private FrameLayout webContentView;
    /**
     * Picks the error dialog: true adds a retry button that reloads failedUrl.
     */
    private boolean supportReload = false;
    /**
     * Given to each page by configWebView. While true, openInitUrlIfPossible waits for a
     * connection unless PageCache treats the start URL as session-less.
     */
    private boolean requireSid = true;
    /**
     * One-shot payload for the next page opened by openURL, which hands it to that page's script
     * and then clears it.
     */
    private String requestJson;
    /**
     * In-memory key-value databases keyed by id, created lazily by openDatabase and closed by
     * close.
     */
    private HashMap<String, KvDatabase> databases = new HashMap<String, KvDatabase>();

    /**
     * Leaves every view and helper null; initialize must be called before any other method,
     * because contentLayout, webContentView and uiHelper are only created there.
     */
    public WebViewController() {
    }

    public WebViewController(Context context, String url) {
        initialize(context, url);
    }

    public Object addOverlay(int marginLeft, int marginTop, String icon, int zorder) {
        return null;
    }

    public void animateTo(int x, int y) {
    }

    /**
     * Does nothing when the stack is empty or the top entry's view has been freed.
     */
    public void callJS(String code) {
        PageView webView = getTopWebView();
        if (webView != null) webView.callJS(code);
    }

    public boolean canStartGPS() {
        return false;
    }

    /**
     * Mode 1 drops entries from the bottom until it reaches start, keeping at least one entry.
     * Mode 2 keeps the first entry and start, removing everything between them. Example: with
     * [A,B,C,D] and start D, mode 2 finds index 3 and removes B and C, leaving [A,D]. Mode 1 with
     * start C frees A and B, leaving [C,D].
     */
    public void clearHistory(int how, PageView start) {
        if (how == 1) {
            // If start is null or not in the stack, this loop runs until only the top entry is
            // left.
            while (histories.size() > 1) {
                WebViewHistory history = histories.getFirst();
                if (start != null && start == history.getWebView()) {
                    break;
                } else {
                    history.freeWebView();
                    histories.removeFirst();
                }
            }
        } else if (how == 2) {
            int index = historyIndex(start);
            // An index of -1 (start not found) or 0–1 leaves nothing between the first entry and
            // start, so nothing is removed.
            if (index > 1) {
                for (int i = 1; i < index; i++) {
                    // Always removes position 1 because the list shifts left after each removal;
                    // this removes index−1 entries in total.
                    histories.get(1).freeWebView();
                    histories.remove(1);
                }
            }
        } else {
            Logger.e("Unknown mode for clear history %d", how);
        }
        updateActivityTitle(start);
    }

    /**
     * Undoes initialize: clears registered views, closes every database, leaves the session host
     * and controller manager, and stops monitoring the self card. Each page is detached from its
     * parent before being freed.
     */
    public void close() {
        uiHelper.clear();

        for (KvDatabase db : databases.values()) {
            db.close();
        }

        databases.clear();

        if (Papaya.sessionHost != null) {
            Papaya.sessionHost.removeConnectionDelegate(this);
        }
        int size = histories.size();
        for (int i = 0; i < size; i++) {
            WebViewHistory history = histories.get(i);
            ThreadUtils.removeFromSuperView(history.getWebView());
            history.freeWebView();
        }

        histories.clear();

        ControllerManager.getInstance().onControllerClosed(this);

        SessionManager.selfCard.unregisterMonitor(this);
    }

    /**
     * Adds the page to webContentView and wires this controller as its controller and delegate.
     * The page also inherits the current requireSid flag, so later changes to the flag only affect
     * pages configured afterwards.
     */
    public void configWebView(PageView webView) {
        ThreadUtils.addView(webContentView, webView, true);
        webView.setController(this);
        webView.setDelegate(this);
        webView.setRequireSid(requireSid);
    }

    /**
     * Frees up to n recyclable pages, scanning from the bottom of the stack. Entries stay in the
     * list, so they can be reopened later. A negative n means no limit, and excludeTop leaves the
     * visible page alone. Example: with 4 entries, n = 2 and excludeTop, indices 0–2 are scanned
     * and the scan stops once two pages are freed. Returns the number freed.
     */
    public int forceFreeWebViews(int n, boolean excludeTop) {
        int total = histories.size();
        if (n < 0) n = total;
        int released = 0;
        for (int last = excludeTop ? (total - 1) : total, i = 0; i < last; i++) {
            WebViewHistory history = histories.get(i);
            PageView webView = history.getWebView();
            if (webView != null && webView.isRecylable()) {
                history.freeWebView();
                released++;
            }
            if (released >= n) {
                break;
            }
        }
        if (released > 0 && Logger.verbose) {
            Logger.d("%s, forceFreeWebViews %d", startUrl, released);
        }
        return released;
    }

    public RelativeLayout getContentLayout() {
        return contentLayout;
    }

    public Context getContext() {
        return context;
    }

    public LinkedList<WebViewHistory> getHistories() {
        return histories;
    }

    /**
     * Null both when the stack is empty and when the top entry's view has been freed.
     */
    public PageView getTopWebView() {
        return histories.isEmpty() ? null : histories.getLast().getWebView();
    }

    public ViewRegistry getUIHelper() {
        return uiHelper;
    }

    public ViewGroup getWebContentView() {
        return webContentView;
    }

    protected void handlePapayaUrl(final PageView webView, String action, String action1, String param, final URL refUrl) {
        if (action == null) action = "";
        if (param == null) param = "";

        if (action.startsWith("slide")) {
            // A slide action changes slideMode only if it is "slideback" or carries a URL in
            // param; otherwise the previous mode is reused. shouldOverrideUrlLoading sends plain
            // links here as "slideno" with the link as param, so they select mode 0.
            if ("slideback".equals(action) || !StringUtils.isEmpty(param)) {
                slideMode = 0;
                // slidetoright→1, slidetoleft→2, slidetobottom→3, slidetotop→4, slidenewpage→5,
                // slideback→6, any sliderefresh…→7, any slideno…→0.
                if (action.equals("slidetoright")) slideMode = 1;
                else if (action.equals("slidetoleft")) slideMode = 2;
                else if (action.equals("slidetotop")) slideMode = 4;
                else if (action.equals("slidetobottom")) slideMode = 3;
                else if (action.equals("slidenewpage")) slideMode = 5;
                else if (action.equals("slideback")) slideMode = 6;
                else if (action.startsWith("sliderefresh")) slideMode = 7;
                else if (action.startsWith("slideno")) slideMode = 0;
            }
            // When the request comes from a page that is not the top one, a replace or refresh is
            // turned into a new page so the visible page is not replaced. A slide back from such a
            // page is dropped.
            if (webView != null && getTopWebView() != null && webView != getTopWebView()) {
                if (slideMode == 7 || slideMode == 0) {
                    slideMode = 5;
                } else if (slideMode == 6) {
                    Logger.w("Skip slide back request: %s, %s", webView, getTopWebView());
                    return;
                }
            }
            // Slide back pops and frees the top entry, then reopens and reattaches the entry below
            // it. With one entry or none it only logs.
            if (slideMode == 6) {
                if (histories.size() <= 1) {
                    Logger.w("incorrect history size %d", histories.size());
                } else {
                    histories.getLast().freeWebView();
                    histories.removeLast();

                    WebViewHistory history = histories.getLast();
                    // openWebView reports whether a page was newly opened; only then does
                    // webViewPostProcess send webappeared(false) and hide the loading mask.
                    boolean isNewOpen = history.openWebView(this, null, true);
                    ThreadUtils.addView(webContentView, history.getWebView(), true);
                    updateActivityTitle(history.getWebView());
                    if (isNewOpen) webViewPostProcess(getTopWebView(), false);
                }
            } else {
                // Every other mode opens param resolved against refUrl. slideIn is false only for
                // refresh (mode 7).
                openURL(NetUtils.createURL(param, refUrl), slideMode != 7);
            }
        } else if ("ajax".equals(action)) {
            Logger.e("ajax is deprecated");
            AppNavigator.showInfo("ajax is deprecated");
        } else if ("changehp".equals(action)) {
            // The chosen camera or gallery result returns to the owner activity under request code
            // 1 or 16.
            final Activity activity = getOwnerActivity();
            if (activity != null) {
                final WebViewController controller = this;
                new CustomDialog.Builder(activity)
                        .setTitle(R.stringID("web_hp_title"))
                        .setItems(new CharSequence[]{Papaya.getString(R.stringID("web_hp_camera")), Papaya.getString(R.stringID("web_hp_pictures"))}, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Activity ownerActivity = controller.getOwnerActivity();
                                if (which == 0) {
                                    ThreadUtils.startCameraActivity(ownerActivity, 1);
                                } else if (which == 1) {
                                    ThreadUtils.startGalleryActivity(ownerActivity, 16);
                                }
                            }
                        })

                        .show();
            }
        } else if ("uploadphoto".equals(action)) {
            // Same picker as above, but with request codes 3 (camera) and 4 (gallery pick through
            // ACTION_PICK on external images).
            final Activity activity = getOwnerActivity();
            if (activity != null) {
                final WebViewController controller = this;
                new CustomDialog.Builder(activity)
                        .setTitle(R.stringID("web_up_photo_title"))
                        .setItems(new CharSequence[]{Papaya.getString(R.stringID("web_up_photo_camera")), Papaya.getString(R.stringID("web_up_photo_pictures"))}, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                Activity ownerActivity = controller.getOwnerActivity();
                                if (ownerActivity != null) {
                                    if (which == 0) {
                                        ThreadUtils.startCameraActivity(ownerActivity, 3);
                                    } else if (which == 1) {
                                        ownerActivity.startActivityForResult(new Intent("android.intent.action.PICK",
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 4);
                                    }
                                }
                            }
                        })

                        .show();
            }
        } else if ("savetoalbum".equals(action)) {
            // A status of 1 or −1 is reported to the page right away through photosaved(1|0, id).
            // Any other status sends nothing here; results delivered later through the listener
            // arrive in onPhotoSaved.
            int saveStatus = pictureSaver.saveToPictures(param, webView.getPapayaURL(), action1);
            if (saveStatus == 1)
                webView.callJS(StringUtils.format("photosaved(%d, '%s')", 1, escapeJsString(action1)));
            else if (saveStatus == -1)
                webView.callJS(StringUtils.format("photosaved(%d, '%s')", 0, escapeJsString(action1)));
        } else if ("uploadtopicasa".equals(action)) {
            // Same pattern as savetoalbum: 1 or −1 answers at once through picasaupload; later
            // results go through onPhotoPicasa.
            int uploadStatus = picasaUploader.uploadToPicasa(param, webView.getPapayaURL(), action1);
            if (uploadStatus == 1)
                webView.noWarnCallJS("picasaupload", StringUtils.format("picasaupload(%d, '%s')", 1, escapeJsString(action1)));
            else if (uploadStatus == -1)
                webView.noWarnCallJS("picasaupload", StringUtils.format("picasaupload(%d, '%s')", 0, escapeJsString(action1)));
        } else if ("createselector".equals(action)) {
            // These script actions pass action1 unescaped as the argument to a window.Papaya
            // function.
            Logger.w("createselector is deprecated");
            if (webView != null)
                webView.callJS(StringUtils.format("window.Papaya.selectorShow_(%s)", new Object[]{action1}));
        } else if ("createdatepicker".equals(action)) {
            Logger.w("createdatepicker is deprecated");
            if (webView != null)
                webView.callJS(StringUtils.format("window.Papaya.datePickerShow_(%s)", new Object[]{action1}));
        } else if ("showpictures".equals(action)) {
            if (webView != null)
                webView.callJS(StringUtils.format("window.Papaya.picturesShow_(%s)", new Object[]{action1}));
        } else if ("showalert".equals(action)) {
            if (webView != null)
                webView.callJS(StringUtils.format("window.Papaya.alertShow_(%s)", new Object[]{action1}));
        } else if ("synccontactsimport".equals(action)) {
            ContactManagerHolder.getContactManager().importContacts();
        } else if ("synccontactsexport".equals(action)) {
            ContactManagerHolder.getContactManager().exportContacts();
        } else if ("synccontactsmerge".equals(action)) {
            ContactManagerHolder.getContactManager().mergeContacts();
        } else if ("startchat".equals(action)) {
            // param is read as an integer chat group id.
            int gid = StringUtils.intValue(param);
            Papaya.getSession().startChat(gid, 0, 0);
        } else if ("showmultiplelineinput".equals(action)) {
            if (webView != null)
                webView.callJS(StringUtils.format("window.Papaya.multipleLineInputShow_(%s)", new Object[]{action1}));
        } else if ("showaddressbook".equals(action)) {
        } else if ("switchtab".equals(action)) {
            // switchtab and go both go to openPRIALink with param and action1.
            AppNavigator.openPRIALink(getOwnerActivity(), param, action1);
        } else if ("showcountry".equals(action)) {
            Activity activity = getOwnerActivity();
            if (activity != null) {
                // Opens the country picker under request code 6, with action1 passed as the
                // "action" extra.
                activity.startActivityForResult(new Intent(activity, CountryCodeActivity.class).putExtra("action", action1), 6);
            }
        } else if ("clearcache".equals(action)) {
            CacheManagerBase.clearCaches();
        } else if ("papayalogout".equals(action)) {
            // Logs out, then finishes the owner activity from the handler thread.
            Papaya.getSession().logout();
            ThreadUtils.runInHandlerThreadDelay(new Runnable() {
                public void run() {
                    WebViewController.this.getOwnerActivity().finish();
                }
            });
        } else if ("showchatgroupinvite".equals(action)) {
            Logger.e("showchatgroupinvite is deprecated");
        } else if ("openMarket".equals(action)) {
            ThreadUtils.openExternalUri(getOwnerActivity(), param);
        } else if ("go".equals(action)) {
            AppNavigator.openPRIALink(getOwnerActivity(), param, action1);
        } else {
            // Actions not matched above go to the web game bridge; a false result only logs.
            if (!Papaya.getWebGameBridge().handlePapayaUrl(this, webView, action, action1, param, refUrl))
                Logger.w("unknown papaya uri %s %s, %s, %s", action, action1, param, refUrl);
        }
    }

    /**
     * Runs at once on the main thread, otherwise posts to the handler thread.
     */
    public void hideLoading() {
        if (ThreadUtils.isMainThread())
            hideLoadingInUIThread();
        else {
            final WebViewController controller = this;
            ThreadUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    controller.hideLoadingInUIThread();
                }
            });
        }
    }

    /**
     * Exceptions are logged, not thrown, so hiding the mask never breaks a page callback.
     */
    protected void hideLoadingInUIThread() {
        try {
            loadingView.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.e(e, "Failed to hide loadingView");
        }
    }

    public void hideMap() {
    }

    /**
     * Matches by reference. Returns −1 for null or for a page not in the stack.
     */
    public int historyIndex(PageView webView) {
        if (webView != null) {
            for (int i = 0; i < histories.size(); i++) {
                if (webView == histories.get(i).getWebView())
                    return i;
            }
        }
        return -1;
    }

    /**
     * The order matters: contentLayout must exist before setupViews adds children to it.
     * Registration with the connection host and the self card comes last, so their callbacks
     * (onConnectionEstablished, onDataStateChanged) find the views ready when they call
     * openInitUrlIfPossible.
     */
    public void initialize(Context context, String url) {
        this.context = context;
        if (this.context instanceof Activity) {
            setOwnerActivity((Activity) this.context);
        }
        contentLayout = new RelativeLayout(context);
        // Opaque white.
        contentLayout.setBackgroundColor(0xffffffff);
        startUrl = url;
        initialUrl = NetUtils.createURL(startUrl);
        setupViews();
        uiHelper = new ViewRegistry();
        ControllerManager.getInstance().onControllerCreated(this);
        Papaya.sessionHost.addConnectionDelegate(this);

        SessionManager.selfCard.registerMonitor(this);
    }

    public boolean isRequireSid() {
        return requireSid;
    }

    public boolean isSupportReload() {
        return supportReload;
    }

    public boolean onBackClicked() {
        boolean ret = false;
        PageView webView = getTopWebView();
        if (webView != null) {
            WebViewHistory history = histories.getLast();
            JSONObject jsonObject = NetUtils.getJsonObject(history.getTitleCtx(), "leftbtn");
            String action = NetUtils.getJsonString(jsonObject, "action");
            if (!StringUtils.isEmpty(action)) {
                webView.callJS(action);
                ret = true;
            } else if (histories.size() > 1) {
                shouldOverrideUrlLoading(webView, "papaya://slideback");
                ret = true;
            }
        }
        return ret;
    }

    public void onBestLocation(Location location) {
        PageView webView = getTopWebView();
        if (webView != null) {
            // Latitude and longitude are passed as quoted strings, e.g.
            // client_updatePosition('48.1','11.5').
            webView.noWarnCallJS("client_updatePosition", StringUtils.format("client_updatePosition('%s','%s')", new Object[]{Double.valueOf(location.getLatitude()), Double.valueOf(location.getLongitude())}));
        }
    }

    /**
     * A new connection may satisfy the requireSid condition, so opening the start URL is retried.
     */
    public void onConnectionEstablished() {
        openInitUrlIfPossible();
    }

    public void onConnectionLost() {
    }

    /**
     * Any data-state change retries opening the start URL; it always returns false.
     */
    public boolean onDataStateChanged(DataModel dataItem) {
        openInitUrlIfPossible();
        return false;
    }

    public void onOrientationChanged(int orientation) {
        PageView webView = getTopWebView();
        if (webView != null) {
            webView.changeOrientation(orientation);
        }
    }

    /**
     * The parse and ajax tracking calls run even for a closed page; only the steps inside the
     * check are skipped.
     */
    public void onPageFinished(PageView webView, String url) {
        DurationTrackerBase.getInstance().endPageParseTrack(webView.getPageName());
        DurationTrackerBase.getInstance().startAjaxTrack(webView.getPageName());
        if (!webView.isClosed()) {
            if (webView == getTopWebView()) {
                webView.setVisibility(View.VISIBLE);
            } else {
                Logger.e("not the top webview!!!, %s", url);
            }
            webView.updateTitleFromHTML();
            webView.noWarnCallJS("webloading", "webloading()");
            webViewPostProcess(webView, true);
            // Clearing this flag means later non-papaya links from this page are handled by the
            // controller through the "slideno" route.
            webView.setLoadFromString(false);
            updateActivityTitle(webView);
            if (DurationTrackerBase.isRecordPage(webView.getPageName()))
                DurationTrackerBase.getInstance().trackLoadCompleteEvent(webView.getPageName());
            DurationTrackerBase.getInstance().endAjaxTrack(webView.getPageName());
            DurationTrackerBase.getInstance().dumpAllRecord();
        }
    }

    /**
     * Shows the mask for every load and clears the page script's session state before the new page
     * runs.
     */
    public void onPageStarted(PageView webView, String url, Bitmap favicon) {
        showLoading();
        webView.getPapayaScript().clearSessionState();
    }

    /**
     * Tells the top page it disappeared and stops location immediately (not lazily). Failures are
     * only logged.
     */
    public void onPause() {
        try {
            if (!histories.isEmpty()) {
                PageView webView = histories.getLast().getWebView();
                if (webView != null)
                    webView.noWarnCallJS("webdisappeared", "webdisappeared();");
            }
            stopLocation(false);
        } catch (Exception e) {
            Logger.e(e, "Failed in onPause");
        }
    }

    /**
     * Only reports when the upload's papaya URL is the same object as the top page's URL; results
     * for other pages are dropped.
     */
    public void onPhotoPicasa(URL url, URL papayaUrl, String photoId, boolean success) {
        final PageView webView = getTopWebView();
        if (webView != null && papayaUrl == webView.getPapayaURL()) {
            webView.callJS(StringUtils.format("picasaupload(%d, '%s')", success ? 1 : 0, escapeJsString(photoId)));
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) return null;
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '%' || c == 0x2028 || c == 0x2029) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Same rule as onPhotoPicasa: only the top page whose URL object matches is told the result.
     */
    public void onPhotoSaved(URL url, URL papayaUrl, String photoId, boolean success) {
        final PageView webView = getTopWebView();
        if (webView != null && papayaUrl == webView.getPapayaURL()) {
            webView.callJS(StringUtils.format("photosaved(%d, '%s')", success ? 1 : 0, escapeJsString(photoId)));
        }
    }

    /**
     * Keeps the failing URL for the retry button and shows the error dialog on the handler thread.
     */
    public void onReceivedError(PageView webView, int errorCode, String description, String failingUrl) {
        hideLoading();
        this.failedUrl = failingUrl;
        showLoadError();
    }

    /**
     * Three cases: a live top page is sent webappeared(false); a freed top entry is reopened from
     * its URL; an empty stack retries the start URL. The location tracker resumes in every case,
     * and failures are only logged.
     */
    public void onResume() {
        try {
            if (!histories.isEmpty()) {
                WebViewHistory history = histories.getLast();
                PageView webView = history.getWebView();
                if (webView != null)
                    webView.noWarnCallJS("webappeared", "webappeared(false);");
                else {
                    history.openWebView(this, history.getURL(), true);
                }
            } else {
                openInitUrlIfPossible();
            }
            LocationTracker.getInstance().resume(this);
        } catch (Exception e) {
            Logger.e(e, "Failed in onResume");
        }
    }

    public void onWebLoaded(PageView webView) {
        updateActivityTitle(webView);
    }

    /**
     * The same id always returns the same instance until close. New databases are memory-only,
     * tagged with the id and given scope 2.
     */
    public KvDatabase openDatabase(String dbId) {
        KvDatabase db = databases.get(dbId);
        if (db == null) {
            db = KvDatabase.openMemoryDatabase();
            db.setDbId(dbId);
            db.setScope(2);
            databases.put(dbId, db);
        }
        return db;
    }

    /**
     * Opens the start URL only when no page exists yet, PageCache is ready, and a session is not
     * needed (requireSid off, connected, or a session-less URL). Otherwise, with no page, it shows
     * the mask and waits for a connection or data-state callback. Example: requireSid true, not
     * connected, normal URL → mask shown, nothing opened.
     */
    public void openInitUrlIfPossible() {
        if ((!requireSid ||
                PapayaConnection.getInstance().isConnected() ||
                PageCache.isSessionLess(startUrl))
                && (getTopWebView() == null && PageCache.getInstance().isReady())) {
            openUrl(startUrl);
        } else if (getTopWebView() == null) {
            showLoading();
        }
    }

    /**
     * A null URL is ignored. With pages on the stack, modes 5 and 6 hide the top entry and push
     * above it, while any other mode frees and removes it first, so the new page replaces it.
     */
    protected void openURL(URL url, boolean slideIn) {
        if (url != null) {
            if (!histories.isEmpty()) {
                if (slideMode == 5 || slideMode == 6)
                    histories.getLast().hideWebView();
                else {
                    histories.getLast().freeWebView();
                    histories.removeLast();
                }
            } else if (initialUrl != null && !NetUtils.urlEquals(initialUrl, url)) {
                WebViewHistory history = new WebViewHistory(initialUrl, null);
                histories.addLast(history);
            }

            WebViewHistory history = new WebViewHistory(url, null);
            boolean isNewOpen = history.openWebView(this, url, slideIn);
            histories.addLast(history);
            // The pending payload goes only to this newly opened page; clearing it keeps it from
            // reaching later pages.
            if (requestJson != null) {
                history.getWebView().getPapayaScript().setRequestJson(requestJson);
                requestJson = null;
            }
            ThreadUtils.addView(webContentView, history.getWebView(), true);
            updateActivityTitle(history.getWebView());
            // Post-processing runs only when openWebView created a new page.
            if (isNewOpen)
                webViewPostProcess(getTopWebView(), false);
        }
    }

    public void openUrl(String url) {
        openUrl(url, null);
    }

    /**
     * Empty URLs are ignored. Others are routed as a link with no source page, so baseURL (or the
     * default web URL) resolves relative links.
     */
    public void openUrl(String url, URL baseURL) {
        if (StringUtils.isEmpty(url)) {
            Logger.i("skip null url in openUrl");
        } else {
            shouldOverrideUrlLoading(null, url, baseURL);
        }
    }

    public void resumeMyLocation() {
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }

    public void setRequireSid(boolean requireSid) {
        this.requireSid = requireSid;
    }

    public void setSupportReload(boolean supportReload) {
        this.supportReload = supportReload;
    }

    /**
     * Needs context and contentLayout set. Both children fill contentLayout, and loadingView is
     * added second so it draws above the pages; it starts hidden.
     */
    protected void setupViews() {
        pictureSaver = new PhotoSaver(context);
        pictureSaver.setDelegate(this);
        picasaUploader = new PicasaUploader(context);
        picasaUploader.setDelegate(this);

        webContentView = new FrameLayout(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
        contentLayout.addView(webContentView, params);

        loadingView = new MaskLoadingView(context, 1, 0);
        loadingView.setVisibility(View.GONE);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT
        );
        contentLayout.addView(loadingView, params);
    }

    public boolean shouldOverrideUrlLoading(PageView webView, String value) {
        return shouldOverrideUrlLoading(webView, value, null);
    }

    /**
     * The base URL comes from the source page's papaya URL, then baseUrl, then the configured
     * default web URL.
     */
    public boolean shouldOverrideUrlLoading(PageView webView, String url, URL baseUrl) {
        if (Logger.verbose) Logger.d("shouldOverrideUrlLoading %s, %s", webView, url);

        URL papayaUrl = null;
        if (webView != null) papayaUrl = webView.getPapayaURL();
        if (papayaUrl == null) papayaUrl = baseUrl;
        if (papayaUrl == null) papayaUrl = PapayaConfigBase.defaultWebUrl;

        try {
            // Scheme and host are split only when "://" is present and something follows it;
            // otherwise the whole string is the host and the scheme is null.
            int index = url.indexOf("://");
            String scheme = null;
            String host = url;
            if (index != -1 && index + 3 < url.length()) {
                host = url.substring(index + 3);
                scheme = url.substring(0, index);
            }

            if ("papaya".equals(scheme)) {
                // papaya://action~action1?query
                String query = null, action1 = null;
                int query_i = host.indexOf('?');
                if (query_i != -1 && query_i != host.length() - 1) {
                    query = host.substring(query_i + 1);
                }
                if (query_i != -1) host = host.substring(0, query_i);
                int action1_i = host.indexOf('~');
                if (action1_i != -1 && action1_i != host.length() - 1) {
                    action1 = host.substring(action1_i + 1);
                }
                String action = action1_i != -1 ? host.substring(0, action1_i) : host;

                try {
                    // A failing handler is logged, and the link still counts as handled.
                    handlePapayaUrl(webView, action, action1, query, papayaUrl);
                } catch (Exception e) {
                    Logger.e(e, "failed to handle papaya url %s", query);
                }
                return true;
            } else {
                // A non-papaya link from no page, or from a normally loaded page, opens through
                // "slideno", replacing the top page.
                if (webView == null || !webView.isLoadFromString()) { // if the webview is load from string, don't slide to new page.
                    handlePapayaUrl(webView, "slideno", null, url, papayaUrl);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(e, "Failed in shouldOverrideUrlLoading");
            return true;
        }

        // Reached for a non-papaya link from a page loaded from a string, or with a null scheme
        // from such a page; false means it is not handled here.
        if (webView != null && webView.isLoadFromString()) {
            return false;
        } else {
            return true;
        }
    }

    protected void showLoadError() {
        final WebViewController controller = this;
        // Always posted to the handler thread, even when called from the main thread.
        ThreadUtils.runInHandlerThread(new Runnable() {
            public final void run() {
                controller.showLoadErrorInUIThread();
            }
        });
    }

    /**
     * With supportReload, a non-cancelable dialog offers close (finishes the activity) or retry.
     * Without it, only close is offered. Nothing is shown if there is no owner activity.
     */
    protected void showLoadErrorInUIThread() {
        Activity activity = getOwnerActivity();
        if (activity != null) {
            if (supportReload) {
                final WebViewController controller = this;
                new CustomDialog.Builder(activity)
                        .setTitle(R.stringID("error"))
                        .setMessage(R.stringID("fail_load_page"))
                        .setCancelable(false)

                        .setNegativeButton(R.stringID("close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WebViewController.this.getOwnerActivity().finish();
                            }
                        })
                        .setPositiveButton(R.stringID("retry"), new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Nothing to retry if failedUrl was already consumed.
                                if (controller.failedUrl == null) return;
                                PageView wView = controller.getTopWebView();
                                if (wView != null)
                                    wView.loadPapayaURL(NetUtils.createURL(controller.failedUrl, wView.getPapayaURL()));
                                controller.failedUrl = null;
                            }
                        }).show();
            } else {
                new CustomDialog.Builder(activity)
                        .setMessage(R.stringID("fail_load_page"))
                        .setNegativeButton(R.stringID("close"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WebViewController.this.getOwnerActivity().finish();
                            }
                        }).show();
            }
        }
    }

    public void showLoading() {
        showLoading(null);
    }

    /**
     * Like hideLoading, runs at once on the main thread, otherwise posts with the same message.
     */
    public void showLoading(String msg) {
        if (ThreadUtils.isMainThread())
            showLoadingInUIThread(msg);
        else {
            final WebViewController controller = this;
            ThreadUtils.runInHandlerThread(new Runnable() {
                public final void run() {
                    controller.showLoadingInUIThread(msg);
                }
            });
        }
    }

    protected void showLoadingInUIThread(String msg) {
        try {
            // A null message keeps whatever text the mask already shows.
            if (msg != null) {
                loadingView.getLoadingView().getTextView().setText(msg);
            }
            loadingView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            Logger.w("show loading e:%s", e.toString());
        }
    }

    public void showMap(int left, int top, int width, int height) {
    }

    public void stopLocation(boolean lazyStop) {
    }

    /**
     * Ignores its argument and always uses the top entry's title, falling back to the app label
     * when that is empty. Nothing happens without an owner activity or with an empty stack.
     */
    public void updateActivityTitle(PageView webView) {
        Activity activity = getOwnerActivity();
        if (activity != null) {
            if (!histories.isEmpty()) {
                CharSequence value = histories.getLast().getTitle();
                activity.setTitle(StringUtils.isEmpty(value) ? PapayaConfigBase.appLabel : value);
            }
        }
    }

    /**
     * Stops location lazily and hides the mask. A finished load sends webloaded() and
     * webappeared(true), while a reopened page only gets webappeared(false). The page view is
     * tracked when the page has a name.
     */
    protected void webViewPostProcess(PageView webView, boolean isCompleted) {
        stopLocation(true);
        hideLoading();
        if (webView != null) {
            if (webView.getController() != null) {
                ThreadUtils.removeFromSuperView(null);
            }
            if (isCompleted) {
                webView.noWarnCallJS("webloaded", "webloaded()");
                webView.noWarnCallJS("webappeared", "webappeared(true)");
            } else {
                webView.noWarnCallJS("webappeared", "webappeared(false)");
            }
            if (webView.getPageName() != null)
                Analytics.trackPageView(webView.getPageName());
        }
    }

    /**
     * Runnable whose run calls Papaya.quit.
     */
    static final class QuitRunnable
        implements Runnable
    {

        @Override
        public final void run()
        {
            Papaya.quit();
        }

        QuitRunnable()
        {
        }
    }
}
