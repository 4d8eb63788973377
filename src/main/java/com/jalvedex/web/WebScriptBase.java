/*
 * Bridges page JavaScript to native Android features. Each @JavascriptInterface method takes
 * strings and numbers from a script running in a PageView and either answers at once or hands its
 * work to ThreadUtils as a Runnable or a Callable. Bridge calls arrive on a WebView thread rather
 * than the main thread. Callables pass a fallback value of the same type as their own not-found
 * answer. Native widgets made for the page are tracked by string id in three places: per-kind maps
 * on this object, a ViewRegistry, and, for ids starting with "___", the UI helper of the page's
 * controller or of AppNavigator. Instances come from newWebScript; clearSessionState tears down
 * session-bound views, databases, requests and command subscriptions, and close also leaves the
 * session host and drops the page.
 */
package com.jalvedex.web;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.analytics.PPYReferralReceiver;
import com.jalvedex.base.EntryActivity;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.AcceptChallengeDialog;
import com.jalvedex.cache.AccountManager;
import com.jalvedex.cache.AjaxRequestManager;
import com.jalvedex.cache.PayOrder;
import com.jalvedex.cache.AlixPayHelper;
import com.jalvedex.cache.AmazonPaymentConfig;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.AssetWebCache;
import com.jalvedex.cache.AudioPlayer;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.CacheConfig;
import com.jalvedex.cache.ChatCard;
import com.jalvedex.cache.ChatGroup;
import com.jalvedex.cache.ChattingList;
import com.jalvedex.cache.PotpCallback;
import com.jalvedex.cache.ConnectionDelegate;
import com.jalvedex.cache.ConnectionStateListener;
import com.jalvedex.cache.ContactManagerHolder;
import com.jalvedex.cache.ContentUris;
import com.jalvedex.cache.DatabaseManager;
import com.jalvedex.cache.FacebookResultListener;
import com.jalvedex.cache.FileUtils;
import com.jalvedex.cache.WebViewHistory;
import com.jalvedex.cache.HtmlRefRewriter;
import com.jalvedex.cache.KvDatabase;
import com.jalvedex.cache.LocationTracker;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.MusicPlayer;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageCache;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PapayaUtil;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PaymentWrapper;
import com.jalvedex.cache.PhotoResultHandler;
import com.jalvedex.cache.UserCard;
import com.jalvedex.cache.PropertyAccessor;
import com.jalvedex.cache.R;
import com.jalvedex.cache.RegisterDialogs;
import com.jalvedex.cache.SessionManager;
import com.jalvedex.cache.ShenzhoufuRecharge;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.cache.ViewRegistry;
import com.jalvedex.cache.SubWebViewController;
import com.jalvedex.cache.PaymentLauncher;
import com.jalvedex.chat.ChatActivity;
import com.jalvedex.payment.AmazonActivity;
import com.jalvedex.service.AppAccount;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.service.AppManager;
import com.jalvedex.social.PPYLocalScore;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.CustomDialog;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.JsonConfigurable;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.WebAlertDialog;
import com.jalvedex.view.WebDatePickerDialogWrapper;
import com.jalvedex.view.WebDialog;
import com.jalvedex.view.WebListDialogWrapper;
import com.jalvedex.view.WebMenuView;
import com.jalvedex.view.WebMixedInputDialog;
import com.jalvedex.view.WebMultipleInputView;
import com.jalvedex.view.WebPicturesDialog;
import com.jalvedex.view.WebSelectorDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ConnectionStateListener so the session host can report a lost connection once
 * initializeWebScript has registered it. Implements HorizontalBar.Delegate so bars whose delegate
 * is set to this object report taps to barButtonClicked.
 */
public final class WebScriptBase implements ConnectionStateListener,
		HorizontalBar.Delegate {

	/**
	 * Holds the delegate of the most recent startShenZhouFu call; each new call replaces it.
	 */
	private UrlRequest.RequestDelegate shenZhouFuCallback;
	
	/**
	 * The page this bridge serves. It is null after close or before initialization, and most
	 * methods check it and then do nothing when it is missing. It can also be swapped through
	 * setWebView.
	 */
	public PageView webView;
	/**
	 * Holds widgets whose ids do not start with "___". It is built in initializeWebScript, so it
	 * stays null on an instance made only with the constructor.
	 */
	private ViewRegistry viewManager;
	/**
	 * Created in initializeWebScript like viewManager; the ajax bridge methods use it without a
	 * null check.
	 */
	private AjaxRequestManager ajaxManager;

    // they are closed when session is cleared.
	private HashSet<String> nonPersistentViewIds = new HashSet<String>();
	/**
	 * Memory-scope databases (scope 1), keyed by id, so repeated opens of one id return the same
	 * handle until clearSessionState closes and drops them all.
	 */
	private HashMap<String, KvDatabase> databases = new HashMap<String, KvDatabase>();
	/**
	 * Bars made by horibarCreate_json_x_y_w_h_, keyed by id. Show, hide, reload, dispose and
	 * reframe look here; horibarSet_active_ and the generic view methods do not.
	 */
	private HashMap<String, HorizontalBar> horibars = new HashMap<String, HorizontalBar>();
	/**
	 * Menus from menuCreate_json_x_y_w_h_, keyed by id. Entries stay while a menu is hidden, so
	 * menuShow_ can reattach the same view.
	 */
	private HashMap<String, WebMenuView> menus = new HashMap<String, WebMenuView>();
	/**
	 * Avatar bars keyed by id. A hide only detaches the bar, while a dispose also removes the
	 * entry and frees the bar's resources.
	 */
	private HashMap<String, AvatarBar> avatarBars = new HashMap<String, AvatarBar>();
	/**
	 * Progress spinners keyed by id. They are created detached and are attached only by
	 * indicatorShow_.
	 */
	private HashMap<String, ProgressBar> indicators = new HashMap<String, ProgressBar>();
	/**
	 * The single progress dialog, created lazily by progressDlgShow_msg_ and reused by every later
	 * show and hide.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Raw JSON stored by setRequestJson. getRequestJson returns it as is, and requestQuery
	 * substitutes "{}" when it is null or empty.
	 */
	private String requestJson = null;

	/**
	 * Target for protocol commands. potpRegister subscribes this same object per command, and
	 * potpUnregister and clearSessionState unsubscribe it.
	 */
	private ConnectionDelegate commandReceiver = new PotpCallback(this);

	/**
	 * Leaves webView, viewManager and ajaxManager null, so an instance is usable only after
	 * initializeWebScript, which newWebScript always calls.
	 */
	protected WebScriptBase() {
	}

	/**
	 * Routes a new widget by id. An id starting with "___" and longer than three characters is
	 * first recorded in nonPersistentViewIds. Its fourth character then decides the holder: 'c'
	 * goes to the current controller's UI helper, skipped when there is no controller, and 'a'
	 * goes to AppNavigator's helper. Any other fourth character is only recorded. Exactly "___" is
	 * logged and stored nowhere. Example: "___cTip" reaches the controller helper, while "tip"
	 * goes to viewManager.
	 */
	private void addView(int type, String uid, Object view) {
		if (uid.startsWith("___")) {
			if (uid.length() > 3) {
				nonPersistentViewIds.add(uid);
				char ctrlChar = uid.charAt(3);
				if (ctrlChar == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						controller.getUIHelper().addView(type, uid, view);
					}
				} else if (ctrlChar == 'a') {
					AppNavigator.getUIHelper().addView(type, uid, view);
				}
			} else {
				Logger.e("invalid ___ viewId %s", uid);
			}
		} else {
			viewManager.addView(type, uid, view);
		}
	}

	/**
	 * Code 0 gives the page itself. Codes 1 to 6 all give the page's parent cast to ViewGroup. Any
	 * other code, or no page at all, gives null. A parent that is not a ViewGroup throws
	 * ClassCastException, which is logged and also yields null.
	 */
	private ViewGroup findParent(int code) {
		ViewGroup parent = null;
		if (webView != null) {
			try {
				switch (code) {
				case 0:
					parent = webView;
					break;
				case 1:
					parent = (ViewGroup) webView.getParent();
					break;
				case 2:
					parent = (ViewGroup) webView.getParent();
					break;
				case 3:
					parent = (ViewGroup) webView.getParent();
					break;
				case 4:
					parent = (ViewGroup) webView.getParent();
					break;
				case 5:
					parent = (ViewGroup) webView.getParent();
					break;
				case 6:
					parent = (ViewGroup) webView.getParent();
					break;
				}
			} catch (Exception e) {
				Logger.w(e, "Failed in findParent");
			}
		}
		return parent;
	}

	/**
	 * Uses the same "___" routing as addView, except that an unknown fourth character is logged
	 * and an id of exactly "___" quietly gives null. For other ids, type 10 returns the page
	 * whatever the id is; every other type asks viewManager. The per-kind maps on this object are
	 * never searched here.
	 */
	private Object findView(int type, String uid) {
		Object view = null;
		if (uid.startsWith("___")) {
			if (uid.length() > 3) {
				char ctrlChar = uid.charAt(3);
				if (ctrlChar == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						view = controller.getUIHelper().findView(type, uid);
					}
				} else if (ctrlChar == 'a') {
					view = AppNavigator.getUIHelper().findView(type, uid);
				} else {
					Logger.e("invalid ___ viewId %s", uid);
				}
			}
		} else {
			// type 10 refers to the web view itself
			if (type == 10) {
				view = webView;
			} else {
				view = viewManager.findView(type, uid);
			}
		}
		return view;
	}

	/**
	 * Must run once before any bridge call reaches the ajax or view methods. Registering as a
	 * connection delegate is what lets onConnectionLost reach this instance, and close undoes it.
	 */
	private void initializeWebScript(PageView view) {
		this.webView = view;
		this.ajaxManager = new AjaxRequestManager(this);
		this.viewManager = new ViewRegistry();
		Papaya.sessionHost.addConnectionDelegate(this);
	}

	/**
	 * Checks through StringUtils whether a class with the fixed name exists and, if so,
	 * instantiates it by reflection and casts it to this type; otherwise it builds the base type.
	 * Both paths then go through initializeWebScript, so every instance returned here has its
	 * managers and page set.
	 */
	public static WebScriptBase newWebScript(PageView wv) {
		WebScriptBase ret 	= null;
		String webClz 		= "com.jalvedex.web.WebScript";
		if (StringUtils.existClass(webClz)) {
			ret = (WebScriptBase) StringUtils.newInstance(webClz);
		} else {
			ret = new WebScriptBase();
		}
		ret.initializeWebScript(wv);
		return ret;
	}

	/**
	 * Returns null for scope 0, and for scope 2 when the page has no controller. The db_ bridge
	 * methods treat null as "no database" and answer 0 or null, or do nothing.
	 */
	private KvDatabase openDatabase(String dbId, int scope) {
		KvDatabase db = null;
		WebViewController controller = getController();
		// scopes: 0 undefined, 1 memory, 2 page, others handled by the database manager
		switch (scope) {
		case 0:
			Logger.w("Never use Scope_Undefined");
			break;
		case 1:
			// The memory database is created once per id and tagged with its id and scope; later
			// calls with the same id return the cached handle and skip creation.
			db = databases.get(dbId);
			if (db == null) {
				db = KvDatabase.openMemoryDatabase();
				db.setDbId(dbId);
				db.setScope(scope);
				databases.put(dbId, db);
			}
			break;
		case 2:
			if (controller != null) {
				db = controller.openDatabase(dbId);
			}
			break;
		default:
			db = DatabaseManager.getInstance().openDatabase(dbId, scope);
			break;
		}
		return db;
	}

	/**
	 * Mirrors findView's routing for removal. Ids removed here stay in nonPersistentViewIds, so
	 * clearSessionState still hands them to AppNavigator's helper.
	 */
	private void removeView(int type, String uid) {
		if (uid.startsWith("___")) {
			if (uid.length() > 3) {
				char ctrlChar = uid.charAt(3);
				if (ctrlChar == 'c') {
					WebViewController controller = getController();
					if (controller != null) {
						controller.getUIHelper().removeView(type, uid);
					}
				} else if (ctrlChar == 'a') {
					AppNavigator.getUIHelper().removeView(type, uid);
				} else {
					Logger.e("invalid ___ viewId %s", uid);
				}
			}
		} else {
			viewManager.removeView(type, uid);
		}
	}

	@JavascriptInterface
	public final String DUID() {
		return CacheConfig.duid;
	}

	@JavascriptInterface
	public final void acceptChallenge_(int challengeId) {
        final WebScriptBase owner 		= this;
        final int challengeIdF 			= challengeId;
        Runnable accept = new Runnable() {
			public final void run() {
				Activity activity = owner.getOwnerActivity();
				if (activity != null) {
					AcceptChallengeDialog dialog = new AcceptChallengeDialog(activity);
					dialog.acceptChallenge(challengeIdF);
				}
			}

		};

        ThreadUtils.runInHandlerThread(accept);
    }

	@JavascriptInterface
	public final void activityViewCreate_style_position_(String id, int style,
			int position) {
		final WebScriptBase owner 	= this;
        final int styleF 			= style;
        final int positionF 		= position;
        final String idF 			= id;
        final String viewId			= id;
        Runnable activityRun = new Runnable() {
			public final void run() {
				// type 4 is the activity view
				if (owner.findView(4, viewId) != null) {
					return;
				}

				PageView wv  	= owner.webView;
				Activity activity 	= owner.getOwnerActivity();
				if (activity == null || wv == null) {
					return;
				}

				MaskLoadingView activityView = new MaskLoadingView(activity, styleF, positionF);
				owner.addView(4, idF, activityView);
			}
		};
        
        ThreadUtils.runInHandlerThread(activityRun);
    }

	@JavascriptInterface
	public final void addIMAccount(int type, String account, String password) {
		final int typex = type;
		final String accountF = account;
		final String passwordF = password;

		Runnable addIMAcountRun = new AddIMAccountTask(typex, accountF,
				passwordF);
		ThreadUtils.runInHandlerThread(addIMAcountRun);
	}

	@JavascriptInterface
	public final void addOverlay(double latitude, double longitude, String text,
			int color) {
		final WebScriptBase owner 	= this;
		final int typex 			= color;
		final String textF 			= text;
		final double latitudeF 		= latitude;
		final double longitudeF 	= longitude;
		Runnable overlayRun = new Runnable() {
			public final void run() {
				WebViewController cont = owner.getController();
				if (cont != null) {
					int y = (int) (latitudeF * 1.0E06D);
					int x = (int) (longitudeF * 1.0E06D);
					cont.addOverlay(y, x, textF, typex);
				}
			}

		};
		ThreadUtils.runInHandlerThread(overlayRun);
	}

	@JavascriptInterface
	public final void ajaxCancel_(String reqId) {
		ajaxManager.cancelRequest(reqId);
	}

	@JavascriptInterface
	public final void ajaxClear() {
		ajaxManager.clear();
	}

	@JavascriptInterface
	public final void ajaxFinished_(String reqId) {
	}

	@JavascriptInterface
	public final String ajaxGet_convert_(String content, int convert) {
		String ret = ajaxManager.removeContent(content);
		try {
			PageView view = webView;
			if (ret != null && convert > 0 && view != null) {
				URL baseUrl 	= view.getPapayaURL();
				ret 			= HtmlRefRewriter.createLocalRefHtml(ret, baseUrl,
									true, view.isRequireSid());
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in ajaxGet_convert_");
		}
		return ret;
	}

	@JavascriptInterface
	public final void ajaxStart_url_callback_(String url, String callback,
			int cache) {
		ajaxManager.startRequest(url, callback, cache > 0, null, 0, null, 0);
	}

	@JavascriptInterface
	public final void ajaxStart_url_callback_db_scope_key_life_(String url,
			String callback, int cache, String dbId, int scope, String key,
			int life) {
		ajaxManager
				.startRequest(url, callback, cache > 0, dbId, scope, key, life);
	}

	@JavascriptInterface
	public final void alertShow_(String json) {
		final WebScriptBase owner 	= this;
        final String jsonF 			= json;
        Runnable showAlert = new Runnable() {
			public final void run() {
				Activity activity 	= owner.getOwnerActivity();
				PageView wv 	= owner.webView;
				if (activity != null && wv != null) {
					WebAlertDialog dlg = new WebAlertDialog(activity);
					dlg.setWebView(wv);
					dlg.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
					dlg.show();
				}
			}
		};
        ThreadUtils.post(showAlert);
    }

	@JavascriptInterface
	public final void alipay(String money, String order, String orderDetail) {
		PayOrder porder = new PayOrder(Float.parseFloat(money), order,
				orderDetail);
		new AlixPayHelper().pay(porder.getInfo(), Papaya.getApplicationContext(),
				getOwnerActivity());
	}

	@JavascriptInterface
	public final String androidID() {
		return CacheConfig.ANDROID_ID;
	}

	@JavascriptInterface
	public final void animateTo(double latitude, double longitude) {
		final WebScriptBase owner 	= this;
		final double latitudeF 		= latitude;
		final double longitudeF 	= longitude;
		Runnable animate = new Runnable() {
			public final void run() {
				WebViewController cont = owner.getController();
				if (cont != null) {
					int y = (int) (latitudeF * 1.0E06D);
					int x = (int) (longitudeF * 1.0E06D);
					cont.animateTo(y, x);
				}
			}

		};

		ThreadUtils.runInHandlerThread(animate);
	}

	@JavascriptInterface
	public final String appName() {
		String ret = "";
		try {
			ret = PapayaConfigBase.appLabel.toString();
		} catch (Exception e) {
		}
		return ret;
	}

	@JavascriptInterface
	public final void autoLogin() {
		Runnable autologinRun = new AutoLoginTask();
		ThreadUtils.runInHandlerThread(autologinRun);
	}

	@JavascriptInterface
	public final void avatarBarCreate_json_x_y_w_h_(String uid, String json,
			int x, int y, int w, int h) {
		final WebScriptBase owner 	= this;
        final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        final String jsonF 			= json;
        final String uidF 			= uid;
        final String viewId			= uid;
        Runnable avatarCreate = new Runnable() {
			public final void run() {
				PageView wv 	= owner.webView;
				Activity activity 	= owner.getOwnerActivity();
				if (wv != null && activity != null) {
					AvatarBar view 	= (AvatarBar) owner.avatarBars.get(viewId);
					if (view == null) {
						view = new AvatarBar(activity);
						AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
								activity, wF, hF, xF, yF);
						view.setLayoutParams(params);
						view.setWebView(wv);
						owner.avatarBars.put(uidF, view);
					} else {
						AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
								activity, wF, hF, xF, yF);
						view.setLayoutParams(params);
					}
					view.refreshWithCtx(NetUtils.parseJsonObject(jsonF),
							wv.getPapayaURL());
				}
			}
		};
        ThreadUtils.post(avatarCreate);
    }

	@JavascriptInterface
	public final void avatarBarCreate_x_y_w_h_(String uid, int x, int y, int w,
			int h) {
		Logger.warnIncomplete();
	}

	@JavascriptInterface
	public final void avatarBarDispose_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner = this;
		Runnable avatarDispose = new Runnable() {
			public final void run() {
				AvatarBar view = (AvatarBar) owner.avatarBars.remove(viewId);
				ThreadUtils.removeFromSuperView(view);
				if (view != null) {
					view.clearResources();
				}
			}

		};

		ThreadUtils.post(avatarDispose);
	}

	@JavascriptInterface
	public final void avatarBarHide_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner = this;
		Runnable avatarHide = new Runnable() {
			public final void run() {
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				ThreadUtils.removeFromSuperView(view);
			}

		};

		ThreadUtils.post(avatarHide);
	}

	@JavascriptInterface
	public final void avatarBarReload_json_(String uid, String json) {
		final String viewId			= uid;
		final String jsonF 			= json;
		final WebScriptBase owner = this;
		final Runnable avatarReload = new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
					if (view != null) {
						view.refreshWithCtx(NetUtils.parseJsonObject(jsonF),
								wv.getPapayaURL());
					}
				}
			}
		};
		ThreadUtils.post(avatarReload);
	}

	@JavascriptInterface
	public final int avatarBarSelectedIndex_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner = this;
		final Callable<Integer> callable = new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret = -1;
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				if (view != null) {
					ret = view.getSelectedIndex();
				}
				return ret;
			}
		};
		return ThreadUtils.callInHandlerThread(callable, -1).intValue();
	}

	@JavascriptInterface
	public final void avatarBarSet_index_selected_(String uid, int idx,
			int selected) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		final int idxF 				= idx;
        final int selectedF 		= selected;
        Runnable avatarSet = new Runnable() {
			public final void run() {
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				if (view != null) {
					view.selectButton(idxF, selectedF > 0);
				}
			}

		};
        
        ThreadUtils.runInHandlerThread(avatarSet);
    }

	@JavascriptInterface
	public final void avatarBarSet_scroll_animated_(String uid, int idx,
			int animated) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		final int idxF 				= idx;
        final int animatedF 		= animated;
        Runnable avatarSet = new Runnable() {
			public final void run() {
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				if (view != null) {
					view.scrollToItem(idxF, animatedF > 0);
				}
			}

		};
        
        ThreadUtils.runInHandlerThread(avatarSet);
    }

	@JavascriptInterface
	public final void avatarBarSet_x_y_w_h_(String uid, int x, int y, int w, int h) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		final int wF 				= w;
        final int hF 				= h;
        final int xF 				= x;
        final int zF 				= y;
        Runnable avatarSet = new Runnable() {
			public void run() {
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				if (view != null) {
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
							owner.getOwnerActivity(), wF, hF, xF, zF);
					view.setLayoutParams(params);
				}
			}

		};
        ThreadUtils.post(avatarSet);
    }

	@JavascriptInterface
	public final void avatarBarShow_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		Runnable avatarSet = new Runnable() {
			public void run() {
				PageView view = owner.webView;
				if (view != null) {
					AvatarBar barView = (AvatarBar) owner.avatarBars.get(viewId);
					ThreadUtils.addView(view, barView);
				}
			}

		};

		ThreadUtils.post(avatarSet);
	}

	@JavascriptInterface
	public final int avatarBarVisible_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		final Callable<Integer> callable = new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret = 0;
				AvatarBar view = (AvatarBar) owner.avatarBars.get(viewId);
				if (view != null && view.getParent() != null) {
					ret = 1;
				}
				return ret;
			}
		};

		return ThreadUtils.callInHandlerThread(callable, 0).intValue();
	}

	@JavascriptInterface
	public final void back() {
		back(0);
	}

	@JavascriptInterface
	public final void back(int step) {
		final WebScriptBase owner	= this;
		final int stepF 			= step;
		Runnable backRun = new Runnable() {
			public final void run() {
				Activity act = owner.getOwnerActivity();
				if (act instanceof WebActivity) {
					WebActivity wa = (WebActivity) act;
					wa.priaBack(stepF);
				}
			}

		};
		ThreadUtils.runInHandlerThread(backRun);
	}

	@JavascriptInterface
	public final void barButtonClicked(HorizontalBar view, int index,
			JSONObject json) {
		PageView wv = webView;
		if (wv != null) {
			String ret = NetUtils.getJsonString(json, "action");
			if (ret != null && ret.length() > 0) {
				wv.callJS(ret);
			} else {
				wv.callJSFunc("onHoribarTapped('%s', %d)", view.getViewId(),
						Integer.valueOf(index));
			}
		}
	}

	@JavascriptInterface
	public final int billingChannels() {
		int ret = 2147483647;
		try {
			ret = SocialInternalBase.getInstance().getSocialConfig()
					.getBillingChannels();
		} catch (Exception e) {
			Logger.e(e, "Failed to get %s", "billingChannels");
		}
		return ret;
	}

	@JavascriptInterface
	public final String cachePath_(String url) {
		String ret = url;

		try {
			PageView wv = webView;
			if (!url.startsWith("file:///android_asset/")
					&& !url.startsWith(ContentUris.cacheUriPrefix) && wv != null) {

				URL baseUrl = wv.getPapayaURL();
				URL absURL = NetUtils.createURL(url, baseUrl);
				if (absURL != null) {
					String u = absURL.toString();
					AssetWebCache awc = CacheManagerBase.getWebCache();
					String cacheUri = awc.cacheOrBundleContentUri(u, ret);
					if (cacheUri != null) {
						ret = cacheUri;
					}
				}
			}
		} catch (Exception e) {
			Logger.w("Failed to find cache path for %s", ret);
		}
		return ret;
	}

	@JavascriptInterface
	public final String cacheUri_(String url) {
		return cachePath_(url);
	}

	@JavascriptInterface
	public final void callPPY_(String cmdString, String callbackAndParams) {

	}

	@JavascriptInterface
	public final int canStartGPS() {
		WebViewController cont = getController();
		int ret = 0;
		if (cont != null && cont.canStartGPS()) {
			ret = 1;
		}
		return ret;
	}

	@JavascriptInterface
	public final void clearBrowserHistory() {
	}

	@JavascriptInterface
	public final void clearLocalUnlockAchievement() {
		SocialInternalBase.getInstance().getAchievementDatabase()
				.clearAchievements();
	}

	@JavascriptInterface
	public final void clearSessionState() {
		// Unsubscribing first stops the session host from delivering commands to this script while
		// its widgets and databases are being removed.
		if (Papaya.sessionHost != null) {
			Papaya.sessionHost.unregisterCmd(commandReceiver);
		}
		ajaxManager.clear();
		WebViewController controller = getController();
		if (controller != null) {
			// A controller-side failure is logged and caught, so the remaining cleanup still runs.
			try {
                controller.getUIHelper().removeNonPersistFromSuperview();
                controller.hideMap();
            } catch (Exception e) {
                Logger.w(e, "failed to remove view from super");
            }
		}
		// Only "___" ids recorded by addView are passed to the app-level helper; the set is
		// emptied right after, so a second clear passes nothing.
		AppNavigator.getUIHelper().removeNonPersistentFromSuperviewInSet(
				nonPersistentViewIds);
		nonPersistentViewIds.clear();
		viewManager.clear();

		// Memory databases are closed and then forgotten, so the next memory-scope open creates a
		// fresh, empty one.
		for (KvDatabase db : databases.values()) {
			db.close();
		}
		databases.clear();

		for (HorizontalBar hbar : horibars.values()) {
			ThreadUtils.removeFromSuperView(hbar);
		}
		horibars.clear();

		for (WebMenuView menu : menus.values()) {
			ThreadUtils.removeFromSuperView(menu);
		}
		menus.clear();

		// Avatar bars also release their resources, while bars, menus and spinners are only
		// detached before their maps are cleared.
		for (AvatarBar abar : avatarBars.values()) {
			ThreadUtils.removeFromSuperView(abar);
			abar.clearResources();
		}
		avatarBars.clear();

		for (ProgressBar indicator : indicators.values()) {
			ThreadUtils.removeFromSuperView(indicator);
		}
		indicators.clear();
	}

	@JavascriptInterface
	public final int clientType() {
		return 0;
	}

	@JavascriptInterface
	public final void close() {
		clearSessionState();
		if (Papaya.sessionHost != null) {
			Papaya.sessionHost.removeConnectionDelegate(this);
		}
		webView = null;
	}

	@JavascriptInterface
	public final String convertHtml_(String content) {
		String ret = content;
		try {
			PageView wv = webView;
			if (ret != null && wv != null) {
				ret = HtmlRefRewriter.createLocalRefHtml(content,
						wv.getPapayaURL(), true, wv.isRequireSid());
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in convertHtml_");
		}
		return ret;
	}

	@JavascriptInterface
	public final void d_(String msg) {
        Logger.i("js log %s", msg);
	}

	@JavascriptInterface
	public final void datePickerShow_(String json) {
		final String jsonF 	= json;
		final WebScriptBase owner = this;
		Runnable showDatePicker = new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					WebDatePickerDialogWrapper wrapper = new WebDatePickerDialogWrapper(
							wv, NetUtils.parseJsonObject(jsonF));
					Dialog dlg = wrapper.getDialog();
					dlg.show();
				}
			}
		};
		ThreadUtils.post(showDatePicker);
	}

	@JavascriptInterface
	public final int db_scope_(String uid, int type) {
		KvDatabase db = openDatabase(uid, type);
		return db != null ? 1 : 0;
	}

	@JavascriptInterface
	public final String db_scope_key_(String uid, int type, String key) {
		String ret = null;
		KvDatabase db = openDatabase(uid, type);
		if (db != null) {
			ret = db.kv(key);
		}
		return ret;
	}

	@JavascriptInterface
	public final void db_scope_key_value_(String uid, int type, String key,
			String value) {
		KvDatabase db = openDatabase(uid, type);
		if (db != null) {
			db.update("update kv set value=? where key=?", new Object[] { value,
					key });
			if (db.kv(key) == null) { // no live key was updated: saved as a new one, never expiring
				db.kvSave(key, value);
			}
		}
	}

	@JavascriptInterface
	public final void db_scope_key_value_life_(String uid, int type,
			String key, String value, int life) {
		KvDatabase db = openDatabase(uid, type);
		if (db != null) {
			db.kvSave(key, value, life);
		}
	}

	@JavascriptInterface
	public final String db_scope_query_arguments_(String uid, int type,
			String sql, String arguments) {
		String ret = null;

		KvDatabase db = openDatabase(uid, type);
		if (db != null) {
			Object[][] result = db.newQueryResult(sql, NetUtils.parseJsonAsArray(arguments));
			JSONArray rows = new JSONArray();
			for (int i = 0; i < result.length; i++) {
				Object[] data = result[i];
				JSONArray row = new JSONArray();
				rows.put(row);

				for (int j = 0; j < data.length; j++) {
					row.put(data[j]);
				}
			}

			ret = rows.toString();
		}
		return ret;
	}

	@JavascriptInterface
	public final int db_scope_update_arguments_(String uid, int type,
			String sql, String arguments) {
		int ret = 0;
		KvDatabase db = openDatabase(uid, type);
		if (db != null) {
			if (db.update(sql, NetUtils.parseJsonAsArray(arguments))) {
				ret = 1;
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final String decrypt(String cipherText) {
		String ret = "";
		try {
			if (StringUtils.isEmpty(cipherText)) {
				ret = "";
			} else {
				ret = NetUtils.decrypt(cipherText);
			}
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.d(e, "failed in decrypt");
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final void downloadRecord(String url) {
		WebViewController wc = getController();
		MusicPlayer.getInstance().startMusic(url, wc);
	}

	@JavascriptInterface
	public final void enableMenu_(int enable) {
		final int enableF 	= enable;
		final WebScriptBase owner = this;
		Runnable enableMenu = new Runnable() {
			public final void run() {
				PageView wv = owner.getWebView();
				if (wv != null) {
					wv.setMenuEnabled(enableF > 0);
				}
			}
		};
		
		ThreadUtils.runInHandlerThread(enableMenu);
	}

	@JavascriptInterface
	public final String encrypt(String plainText) {
		String ret = "";
		try {
			if (StringUtils.isEmpty(plainText)) {
				plainText = "";
			}
			ret = NetUtils.encrypt(plainText);
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.d(e, "failed in encrypt");
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final void exchangeChipsViewCreate_papayas_(String uid, int papayas) {
		Logger.warnIncomplete();
	}

	@JavascriptInterface
	public final void exchangeChipsViewSet_papayas_(String uid, int papayas) {
		Logger.warnIncomplete();
	}

	@JavascriptInterface
	public final void exit() {
		Runnable exit = new FinishAllActivitiesTask();
		ThreadUtils.runInHandlerThread(exit);
	}

	@JavascriptInterface
	public final String facebookAppID() {
		return AccountManager.getAppId();
	}

	@JavascriptInterface
	public final void facebookLogin() {
		Runnable fbLogin = new FacebookLoginTask(this);
		ThreadUtils.runInHandlerThread(fbLogin);
	}

	@JavascriptInterface
	public final void facebookNewLogin(String appid, String permissions,
	        final String callback) {
		if (StringUtils.isEmpty(appid)) {
			Logger.e("facebook appid is null");
			return;
		}

		String[] permission = null;
		try {
			JSONArray holeArray = new JSONArray(permissions);
			permission = new String[holeArray.length()];

			for (int i = 0; i < holeArray.length(); i++) {
				permission[i] = holeArray.getString(i);
			}
		} catch (JSONException e) {
			Logger.e("facebook permission error");
			return;
		}

		final WebScriptBase owner = this;
		// The delegate is installed before the login runnable is queued, so the result of this
		// login reaches this page's callback. Each outcome calls the callback with one quoted
		// word, and success adds the escaped JSON, for example cb('Complete','{...}').
		AccountManager.setFacebookDelegate(new FacebookResultListener() {
			public void onError() {
				owner.getWebView().callJS(callback + "(" + "'Error'" + ");");
			}

			public void onFacebookFailed() {
				owner.getWebView().callJS(callback + "(" + "'FacebookError'" + ");");
			}

			public void onFacebookCanceled() {
				owner.getWebView().callJS(callback + "(" + "'Cancel'" + ");");
			}

			public void onFacebookFinished(String json) {
				owner.getWebView().callJS(callback + "(" + "'Complete'" + "," + "'" + NetUtils.escapeJS(json) + "'" + ");");
			}

		});
		
		Runnable runnable = new Runnable() {
			public final void run() {
				AccountManager.login(owner.getOwnerActivity());
			}
		};
		
		ThreadUtils.runInHandlerThread(runnable);
	}

	@JavascriptInterface
	public final int facebookSessionValid() {
		return AccountManager.isSessionValid() ? 1 : 0;
	}

	@JavascriptInterface
	public final String facebookToken() {
		return AccountManager.getAccessToken();
	}

	@JavascriptInterface
	public final void ga_track_event(String category, String action, String label, int value) {
		Runnable runnable = new TrackEventTask(category, action, label, value);
		ThreadUtils.runInHandlerThread(runnable);
	}

	@JavascriptInterface
	public final void ga_track_page(String page) {
		Runnable runnable = new TrackPageViewTask(page);
		ThreadUtils.runInHandlerThread(runnable);
	}

	@JavascriptInterface
	public final int gameDownloadExists() {
		return 0;
	}

	@JavascriptInterface
	public final void gameDownloadShow() {
	}

	@JavascriptInterface
	public final int gameDownload_lang_name_(int version, String lang,
			String name) {
		return -1;
	}

	@JavascriptInterface
	public final int gameVersion_lang_(int version, String lang) {
		return -1;
	}

	@JavascriptInterface
	public final String getAppName(String identifier) {
		String ret = null;
		try {
			ret = AppManager.getName(identifier);
		} catch (Exception e) {
		}
		return ret;
	}

	@JavascriptInterface
	public final void getContacts(int resp) {
		ContactManagerHolder.getContactManager().collectPhonesEmails(resp);
	}

	@JavascriptInterface
	public final WebViewController getController() {
		PageView wv = webView;
		return wv != null ? wv.getController() : null;
	}

	@JavascriptInterface
	public final String getCurrentPos() {
		JSONArray posArray = new JSONArray();
		posArray.put("");
		posArray.put("");
		posArray.put("");

		Location local = LocationTracker.getInstance().getPosition();
		if (local != null) {
			try {
				posArray.put(0, "" + local.getLatitude());
				posArray.put(1, "" + local.getLongitude());
				posArray.put(2, LocationTracker.getInstance().getAddress(local));
			} catch (JSONException e) {
				Logger.w("failed to get current pos:%s", e.toString());
			}
		}

		return posArray.toString();
	}

	@JavascriptInterface
	public final String getLocalUnlockedAchievement() {
		return SocialInternalBase.getInstance().getAchievementDatabase()
				.stringList();
	}

	@JavascriptInterface
	public final Activity getOwnerActivity() {
		return webView != null ? webView.getOwnerActivity() : null;
	}

	@JavascriptInterface
	public final String getPhoneNum() {
		return CacheConfig.phoneNum;
	}

	@JavascriptInterface
	public final String getReferralValue(String name, String defaultValue) {
		String ret = "";
		try {
			ret = PPYReferralReceiver.getReferrerValue(
					Papaya.getApplicationContext(), name, defaultValue);
		} catch (Exception e) {
			Logger.w(e, "Failed to getReferralValue");
		}
		return ret;
	}

	@JavascriptInterface
	public final String getReferrals() {
		String ret;
		try {
			ret = PPYReferralReceiver.getReferralJSON(
					Papaya.getApplicationContext()).toString();
		} catch (Exception e) {
			Logger.w(e, "Failed in getReferrals");
			ret = new JSONObject().toString();
		}
		return ret;
	}

	@JavascriptInterface
	public final String getReferrer() {
		String ret = "";
		try {
			ret = PPYReferralReceiver
					.getReferrer(Papaya.getApplicationContext());
		} catch (Exception e) {
			Logger.w(e, "Failed to getReferrer");
		}
		return ret;
	}

	@JavascriptInterface
	public final String getRequestJson() {
		return requestJson;
	}

	@JavascriptInterface
	public final String getSystemInfo() {
		JSONObject info = new JSONObject();
		CacheConfig.getSystemInfo(info, Papaya.getApplicationContext());
		return info.toString();
	}

    @JavascriptInterface
    public final EntryActivity getTabBarActivity() {
        EntryActivity ea = null;
        PageView wv = webView;
        if (wv != null) {
            Activity activity = wv.getOwnerActivity();
            if (activity != null) {
                Activity parent = activity.getParent();
                if (parent instanceof EntryActivity) {
                    ea = (EntryActivity) parent;
                }
            }
        }
        return ea;
    }

    @JavascriptInterface
    public final String getTeleInfo() {
		JSONObject obj = new JSONObject();
		CacheConfig.getTelephonyInfo(obj, Papaya.getApplicationContext());
		return obj.toString();
    }

    @JavascriptInterface
    public final String getUnread() {
		JSONArray result = new JSONArray();
		ChattingList chattings = Papaya.getSession().getChattings();
		int size = chattings.size();
		for (int i = 0; i != size; i++) {
			ChatCard card = chattings.get(i);
			JSONArray oneInfo = new JSONArray();

			// A card with no message list is skipped. So is a card of any other type, or one with
			// nothing unread, because its row stays empty and the length check drops it.
			if (card != null && card.messages != null) {
				if (card.messages.getUnread() > 0) {
					if (card instanceof UserCard) {
						oneInfo.put(1);
						oneInfo.put(((UserCard) card).getUserID());
						oneInfo.put(card.messages.getUnread());
						oneInfo.put(card.getTitle());
					} else if (card instanceof ChatGroup) {
						oneInfo.put(0);
						oneInfo.put(((ChatGroup) card).groupID);
						oneInfo.put(card.messages.getUnread());
						oneInfo.put(card.getTitle());
					}
				}
				if (oneInfo.length() > 0) {
					result.put(oneInfo);
				}
			}
		}
		return result.toString();
	}

	@JavascriptInterface
	public final PageView getWebView() {
		return webView;
	}

	@JavascriptInterface
	public final String getWifiMac() {
		return CacheConfig.wifiMac;
	}

	@JavascriptInterface
	public final void go(String url) {
		go(url, null, null);
	}

	@JavascriptInterface
	public final void go(String url, String id) {
		go(url, id, null);
	}

	@JavascriptInterface
	public final void go(final String url, final String id, final String params) {
		final WebScriptBase owner 	= this;
        Runnable pushRun = new Runnable() {
			public final void run() {
				AppNavigator.openPRIALink(owner.getOwnerActivity(), url, id, true, params);
			}
			
		};
		ThreadUtils.runInHandlerThread(pushRun);
	}

	@JavascriptInterface
	public final int hasTabbar() {
		int ret = 0;
		Activity activity = getOwnerActivity();
		if (activity != null) {
			Activity parent = activity.getParent();
			if (parent instanceof EntryActivity) {
				ret = 1;
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final String histories() {
		final WebScriptBase owner 	= this;
		Callable<String> histories = new Callable<String>() {
			public final String call() throws Exception {
				JSONArray array = new JSONArray();
				WebViewController cont = owner.getController();
				if (cont != null) {
					for (WebViewHistory item : cont.getHistories()) {
						if (item.getURL() != null) {
							array.put(item.getURL().toString());
						} else {
							array.put("");
						}
					}
				}
				return array.toString();
			}

		};

		return ThreadUtils.callInHandlerThread(histories, "[]");
	}

	@JavascriptInterface
	public final void historyClear_(int index) {
		final WebScriptBase owner 	= this;
        final int indexF 			= index;
        Runnable historyClear = new Runnable() {
			public final void run() {
				WebViewController controller = owner.getController();
				PageView wv = owner.webView;
				if (controller != null && wv != null) {
					controller.clearHistory(indexF, wv);
				}
			}

		};
        ThreadUtils.runInHandlerThread(historyClear);
    }

	@JavascriptInterface
	public final int historyCount() {
		final WebScriptBase owner 	= this;
		Callable<Integer> historyCount = new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret = 0;
				WebViewController controller = owner.getController();
				if (controller != null) {
					ret = (controller.getHistories()).size();
				}
				return ret;
			}

		};
		return ThreadUtils.callInHandlerThread(historyCount, Integer.valueOf(0))
				.intValue();
	}

	@JavascriptInterface
	public final int historyIndex() {
		final WebScriptBase owner 	= this;
		Callable<Integer> historyIndex = new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret = -1;
				WebViewController controller = owner.getController();
				PageView wv = owner.webView;
				if (controller != null && wv != null) {
					ret = controller.historyIndex(wv);
				}
				return ret;
			}
		};

		return ThreadUtils.callInHandlerThread(historyIndex, -1).intValue();
	}

	@JavascriptInterface
	public final void horibarCreate_json_x_y_w_h_(String uid, String json,
			int x, int y, int w, int h) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        final String jsonF 			= json;
        Runnable horiCreate = new Runnable() {
			
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					HorizontalBar hbar = (HorizontalBar) owner.horibars.get(viewId);
					if (hbar == null) {
						AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(wv.getOwnerActivity(), wF, hF, xF, yF);		                
						hbar = new HorizontalBar(wv.getOwnerActivity(), params);
						hbar.setDelegate(owner);
						hbar.setViewId(viewId);
						owner.horibars.put(viewId, hbar);
					} else {
						AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(wv.getOwnerActivity(), wF, hF, xF, yF);	
						hbar.setLayoutParams(params);
					}
					hbar.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
				}
			}

		};
		ThreadUtils.post(horiCreate);
	}

	@JavascriptInterface
	public final void horibarCreate_x_y_w_h_(String uid, int x, int y, int w,
			int h) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
		Runnable horiCreate = new Runnable() {
			public final void run() {
				// type 6 is the horizontal bar
				if (owner.findView(6, viewId) != null) {
					return;
				}

				PageView wv 	= owner.webView;
				Activity activity 	= owner.getOwnerActivity();
				if (wv != null && activity != null) {
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(activity, wF, hF, xF, yF);	
					HorizontalBar hbar = new HorizontalBar(activity, params);
					hbar.setDelegate(owner);
					hbar.setViewId(viewId);
					owner.addView(6, viewId, hbar);
				}
			}

		};
		ThreadUtils.runInHandlerThread(horiCreate);
	}

	@JavascriptInterface
	public final void horibarDispose_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		Runnable horiDispose = new Runnable() {
			public final void run() {
				HorizontalBar hbar = (HorizontalBar) owner.horibars.get(viewId);
				if (hbar != null) {
					ThreadUtils.removeFromSuperView(hbar);
					owner.horibars.remove(viewId);
				}
			}
		};

		ThreadUtils.post(horiDispose);
	}

	@JavascriptInterface
	public final void horibarHide_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		Runnable horihide = new Runnable() {
			public final void run() {
				HorizontalBar hbar = (HorizontalBar) owner.horibars.get(viewId);
				if (hbar != null) {
					ThreadUtils.removeFromSuperView(hbar);
				}
			}
		};
        ThreadUtils.post(horihide);
    }

	@JavascriptInterface
	public final void horibarReload_json_(String uid, String json) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		Runnable horireload = new Runnable() {
			public final void run() {
				HorizontalBar hbar = (HorizontalBar) owner.horibars.get(viewId);
				if (hbar != null) {
					hbar.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
				}
			}
		};

		ThreadUtils.post(horireload);
	}

	@JavascriptInterface
	public final void horibarSet_active_(String uid, int index) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int indexF 			= index;
		Runnable setActive = new Runnable() {

			
			public final void run() {
				HorizontalBar hbar = (HorizontalBar) owner.findView(6, viewId);
				if (hbar != null) {
					hbar.setActiveButton(indexF);
				}
			}
		};

		ThreadUtils.runInHandlerThread(setActive);
	}

	@JavascriptInterface
	public final void horibarSet_x_y_w_h_(String uid, int x, int y, int w, int h) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int wF 				= w;
        final int hF 				= h;
        final int xF 				= x;
        final int yF 				= y;
        Runnable hiboSet = new Runnable() {
        	
			@Override
			public void run() {
				HorizontalBar hiBar = (HorizontalBar) owner.horibars.get(viewId);
				if (hiBar != null) {
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
							owner.getOwnerActivity(), wF, hF, xF, yF);
					hiBar.setLayoutParams(params);
				} else {
					Logger.w("unknown bar");
				}
			}

		};

        ThreadUtils.post(hiboSet);
    }

	@JavascriptInterface
	public final void horibarShow_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		Runnable showMethod = new Runnable() {
			
			public final void run() {
				HorizontalBar hbar = (HorizontalBar) owner.horibars.get(viewId);
				if (hbar != null) {
					ThreadUtils.addView(owner.webView, hbar, true);
				}
			}
		};

		ThreadUtils.post(showMethod);
	}

	@JavascriptInterface
	public final String identifier() {
		return PapayaConfigBase.packageName;
	}

	@JavascriptInterface
	public final void indicatorCreate_x_y_w_h_(String uid, int x, int y, int w,
			int h) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        Runnable indiCreate = new Runnable() {
        	
			
			public final void run() {
				PageView wv 	= owner.webView;
				Activity activity 	= owner.getOwnerActivity();
				if (wv != null && activity != null) {
					ProgressBar view = (ProgressBar) owner.indicators.get(viewId);
					if (view == null) {
						view = new ProgressBar(wv.getOwnerActivity());
						owner.indicators.put(viewId, view);
					}
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
							wv.getOwnerActivity(), wF, hF, xF, yF);
					view.setLayoutParams(params);
				}
			}

		};
        ThreadUtils.post(indiCreate);
    }

	@JavascriptInterface
	public final String indicatorFrame_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		Callable<String> indicatorFrame = new Callable<String>() {
			public String call() throws Exception {
				String ret = "[0, 0, 0, 0]";
				ProgressBar view = (ProgressBar) owner.indicators.get(viewId);
				if (view != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) view
							.getLayoutParams();
					ret = StringUtils.format("[%d, %d, %d, %d]",
							new Object[] { Integer.valueOf(params.x),
									Integer.valueOf(params.y),
									Integer.valueOf(params.width),
									Integer.valueOf(params.height) });
				}
				return ret;
			}

		};
		return ThreadUtils.callInHandlerThread(indicatorFrame,
				"[0, 0, 0, 0]");
	}

	@JavascriptInterface
	public final void indicatorHide_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		Runnable indiHide = new Runnable() {
			public final void run() {
				ProgressBar view = (ProgressBar) owner.indicators.get(viewId);
				ThreadUtils.removeFromSuperView(view);
			}
		};

		ThreadUtils.post(indiHide);
	}

	@JavascriptInterface
	public final void indicatorSet_animating_(String uid, int animating) {
	}

	@JavascriptInterface
	public final void indicatorSet_style_(String uid, int style) {
	}

	@JavascriptInterface
	public final void indicatorSet_x_y_w_h_(String uid, int x, int y, int w, int h) {
		final String viewId			= uid;
		final WebScriptBase owner 	= this;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        Runnable indiSet = new Runnable() {
        	
			
			public final void run() {
				ProgressBar view = (ProgressBar) owner.indicators.get(viewId);
				if (view != null) {
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
							owner.getOwnerActivity(), wF, hF, xF, yF);
					view.setLayoutParams(params);
				}
			}
		};

		ThreadUtils.post(indiSet);
	}

	@JavascriptInterface
	public final void indicatorShow_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		Runnable indiShow = new Runnable() {
			public final void run() {
				ThreadUtils.addView(owner.webView, owner.indicators.get(viewId));
			}
		};

		ThreadUtils.post(indiShow);
	}

	@JavascriptInterface
	public final int indicatorVisible_(String uid) {
		final String viewId			= uid;
		final WebScriptBase owner	= this;
		Callable<Integer> indiVisible = new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret 			= 0;
				ProgressBar view 	= (ProgressBar) owner.indicators.get(viewId);
				if (view != null && view.getParent() != null) {
					ret = 1;
				}
				return ret;
			}
		};

		return ThreadUtils.callInHandlerThread(indiVisible, 0).intValue();
	}

	@JavascriptInterface
	public final void info_type_(String info, int type) {
		final WebScriptBase owner 	= this;
		final String infoF 			= info;
		final int typeF 			= type;
		Runnable infoRun = new Runnable() {
			public final void run() {
				Activity act = owner.getOwnerActivity();
				if (act != null) {
					WebAlertDialog dialg = new WebAlertDialog(act);
					dialg.setIcon(typeF);
					dialg.setText(infoF);
					dialg.show();
				}
			}

		};
		ThreadUtils.runInHandlerThread(infoRun);
	}

	@JavascriptInterface
	public final int isAppInstalled(String app) {
		int ret = 0;
		try {
			if (AppManager.isInstalled(app)) {
				ret = 1;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	@JavascriptInterface
	public final int isAppInstalledByName(String name) {
		int ret = 0;
		try {
			if (AppManager.isInstalledByName(name)) {
				ret = 1;
			}
		} catch (Exception e) {
		}
		return ret;
	}

	@JavascriptInterface
	public final int isDebug() {
		return 0;
	}

	@JavascriptInterface
	public final int isFirstGame() {
		return 0;
	}

	@JavascriptInterface
	public final int isFriend_(int userid) {
		final int uid	= userid;
		Callable<Integer> isFriend = new IsFriendCall(uid);
		return ThreadUtils.callInHandlerThread(isFriend, 0).intValue();
	}

	@JavascriptInterface
	public final int isInTabbar() {
		int ret = 0;
		try {
			EntryActivity tabActivity = getTabBarActivity();
			if (tabActivity != null) {
				ret = 1;
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in isInTabbar");
		}
		return ret;
	}

	@JavascriptInterface
	public final int isLeaderboardVisible() {
		return SocialInternalBase.getInstance().getSocialConfig()
				.isLeaderboardVisible() ? 1 : 0;
	}

	@JavascriptInterface
	public final boolean isLogout() {
		return PapayaUtil.exist("papayaaccountlogout");
	}

	@JavascriptInterface
	public final int isNewUI() {
		return 1;
	}

	@JavascriptInterface
	public final int isRefreshChat() {
		int ret = 0;
		if (ChatActivity.refreshChat) {
			ChatActivity.refreshChat = false;
			ret = 1;
		}

		return ret;
	}

	@JavascriptInterface
	public final int isSendSMSEnabled() {
		Application app = Papaya.getApplicationContext();
		int ret = 0;
		if (app.checkCallingOrSelfPermission("android.permission.SEND_SMS") !=
				PackageManager.PERMISSION_GRANTED) {
			Logger.w("permission.SEND_SMS is not granted ");
			return ret;
		} else {
			// "phone" is the system service name of TelephonyManager, the value of
			// Context.TELEPHONY_SERVICE.
			TelephonyManager tp = (TelephonyManager) app.getSystemService("phone");
			if (tp != null) {
				if (Logger.debugEnabled) {
					Logger.d("the id of sim card = %s name = %s",
							tp.getSimOperator(),
							tp.getSimOperatorName());
				}
				if (("").equals(tp.getSimOperator())) {
					ret = 0;
				} else if (("46003").equals(tp.getSimOperator())) {
					ret = 1;
				}
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final int isSkipEnabled() {
		int ret = 1;
		try {
			ret = SocialInternalBase.getInstance().getSocialConfig().isSkipEnabledInRegistration() ? 1 : 0;
		} catch (Exception e) {
			Logger.w(e, "Failed in isSkipEnabled");
		}
		return ret;
	}

	@JavascriptInterface
	public final int isVisible() {
		WebViewController controller = getController();
		PageView wv = webView;
		boolean visible = (wv != null) && (controller != null)
				&& (wv == controller.getTopWebView());
		return visible ? 1 : 0;
	}

	@JavascriptInterface
	public final String language() {
		return PapayaConfigBase.language;
	}

	@JavascriptInterface
	public final void launchApp(String app) {
		final String appIdentifier = app;
		Runnable runnable = new LaunchAppTask(appIdentifier);
		ThreadUtils.runInHandlerThread(runnable);
	}

	@JavascriptInterface
	public final String listAccounts() {
        String ret = "[]";
        try {
            ret = AppAccount.toJSONArray(
                    AppAccountManager.getWrapper().listAccounts()).toString();
        } catch (Exception e) {
        }
        return ret;
    }

	@JavascriptInterface
	public final String listAccountsByType(String accountType) {
        String ret = "[]";
        try {
            ret = AppAccount.toJSONArray(
                    AppAccountManager.getWrapper().listAccountsByType(accountType)).toString();
        } catch (Exception e) {
            Logger.i(e, "Failed to list acc");
        }
        return ret;
    }

	@JavascriptInterface
	public final String listApps() {
        String ret = "[]";
        try {
            ret = AppManager.listInstalled2JSON().toString();
        } catch (Exception e) {
        }
        return ret;
    }

	@JavascriptInterface
	public final String listFriends_(int groupid) {
	  return ThreadUtils.callInHandlerThread(new FriendListCall(), "[]");		
	}

	@JavascriptInterface
	public final String listLocalScores_(int size) {
	    return listLocalScores_name_(size, null);
	}

	@JavascriptInterface
	public final String listLocalScores_name_(int size, String leaderboard) {
		List<PPYLocalScore> ret = SocialInternalBase.getInstance()
									.getScoreDatabase(leaderboard).listScores(size);
		SimpleDateFormat sdf 	= new SimpleDateFormat("yyyy-MM-dd");
		JSONArray allScores 	= new JSONArray();
		String name 			= PapayaConnection.getInstance().getNickname();
		if (name == null) {
			name = "Unregistered";
		}

		for (int i = 0; i < ret.size(); i++) {
			PPYLocalScore localScore 	= ret.get(i);
			// Ranks start at 1, so the first score returned has rank 1.
			int rank 					= i + 1;
			JSONObject oneScore 		= new JSONObject();
			try {
				oneScore.put("rank", rank);
				oneScore.put("score", localScore.score);
				// The stored time is taken as seconds; the 1000L literal makes the millisecond
				// product long arithmetic before it is formatted as yyyy-MM-dd in the default time
				// zone.
				Date date = new Date(localScore.time * 1000L);
				oneScore.put("time", sdf.format(date));
				oneScore.put("name", name);
			} catch (JSONException localJSONException) {
			}
			allScores.put(oneScore);
		}

		return allScores.toString();
	}

	@JavascriptInterface
	public final void log_(String msg) {
		if (Logger.verbose) {
			Logger.v("js log: " + msg);
		}
	}

	@JavascriptInterface
	public final void login_pwd_(String username, String password) {
		Logger.missedFeature("login_pwd_md5_");
	}

	@JavascriptInterface
	public final void login_pwd_md5_(String username, String md5, int remember) {
		Logger.missedFeature("login_pwd_md5_");
	}

	@JavascriptInterface
	public final int manifestVersionCode() {
		return PapayaConfigBase.versionCode;
	}

	@JavascriptInterface
	public final String manifestVersionName() {
		return PapayaConfigBase.versionName;
	}

	@JavascriptInterface
	public final void maskHide() {
		final WebScriptBase owner	= this;
        Runnable maskHide 			= new Runnable() {
        	public final void run() {
        		WebViewController controller = owner.getController();
        		if (controller != null) {
        			controller.hideLoading();
        		}
        	}
        }; 
		ThreadUtils.runInHandlerThread(maskHide);
	}

	@JavascriptInterface
	public final void maskShow_(String msg) {
		final WebScriptBase owner 	= this;
        final String msgF 			= msg;
        Runnable maskRun 			= new Runnable() {
        	public final void run() {
        		WebViewController controller = owner.getController();
        		if (controller != null) {
        			controller.showLoading(msgF);
        		}
        	}
        }; 
		ThreadUtils.runInHandlerThread(maskRun);
	}

	@JavascriptInterface
	public final void menuClearSelection_(String uid) {
	}

	@JavascriptInterface
	public final void menuCreate_json_x_y_w_h_(String uid, String json, int x, int y, int w, int h) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
		Runnable menuCreate = new Runnable() {
			public final void run() {
				Activity activity 	= owner.getOwnerActivity();
				PageView wv 	= owner.webView;
				if (activity != null && wv != null) {
		    		WebMenuView menuView = (WebMenuView) owner.menus.get(uidF);
		    		if (menuView == null) {
		                AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
		                		activity, wF, hF, xF, yF);
		                
		                menuView = new WebMenuView(activity, uidF, params);
		                menuView.setWebView(wv);
		                owner.menus.put(uidF, menuView);
		            } else {
		                AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
		                		activity, wF, hF, xF, yF);
		                menuView.setLayoutParams(params);
		            }
		    		menuView.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
		    	}
			}
		};
        ThreadUtils.post(menuCreate);
    }

	@JavascriptInterface
	public final void menuCreate_x_y_w_h_(String uid, int x, int y, int w, int h) {
		Logger.warnIncomplete();
	}

	@JavascriptInterface
	public final String menuFrame_(String uid) {
		final String uidF	= uid;
		final WebScriptBase owner = this;
		Callable<String> menuFrame = new Callable<String>() {
			public String call() throws Exception {
				String ret 		= "[0, 0, 0, 0]";
				WebMenuView menu = (WebMenuView) owner.menus.get(uidF);
				JSONArray frameList = new JSONArray();
				if (menu != null) {
					AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) menu
							.getLayoutParams();
					frameList.put(params.x);
					frameList.put(params.y);
					frameList.put(params.width);
					frameList.put(params.height);
					ret = frameList.toString();
				} else {
					Logger.w("can't find menu %s", uidF);
					frameList.put(0);
					frameList.put(0);
					frameList.put(0);
					frameList.put(0);
					ret = frameList.toString();
				}

				return ret;
			}

		};

		return ThreadUtils.callInHandlerThread(menuFrame,
				"[0, 0, 0, 0]");
	}

	@JavascriptInterface
	public final void menuHide_(String uid) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		Runnable menuHide 			= new Runnable() {
			public final void run() {
				WebMenuView menu = (WebMenuView) owner.menus.get(uidF);
				ThreadUtils.removeFromSuperView(menu);
			}
		};

		ThreadUtils.post(menuHide);
	}

	@JavascriptInterface
	public final void menuPack_(String uid) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		Runnable menuPack 			= new Runnable() {
			public final void run() {
				WebMenuView menu = (WebMenuView) owner.menus.get(uidF);
				if (menu != null) {
					menu.pack();
				}
			}
		};

		ThreadUtils.runInHandlerThread(menuPack);
	}

	@JavascriptInterface
	public final void menuReload_json_(String uid, String json) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		Runnable menuReload 		= new Runnable() {
			public final void run() {
				WebMenuView menu = (WebMenuView) owner.menus.get(uidF);
				if (menu != null) {
					menu.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
				}
			}
		};

		ThreadUtils.post(menuReload);
	}

	@JavascriptInterface
	public final void menuSet_x_y_w_h_(String uid, int x, int y, int w, int h) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int wF 				= w;
        final int hF 				= h;
        final int xF 				= x;
        final int yF 				= y;
		Runnable menuSet 			= new Runnable() {
			public final void run() {
				WebMenuView menu = (WebMenuView) owner.menus.get(uidF);
				if (menu != null) {
					AbsoluteLayout.LayoutParams params = ThreadUtils.rawAbsoluteLayoutParams(
							owner.getOwnerActivity(), wF,
							hF, xF, yF);
					menu.setLayoutParams(params);
				}
			}
		};

		ThreadUtils.runInHandlerThread(menuSet);
	}

	@JavascriptInterface
	public final void menuShow_(String uid) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		Runnable menuShow 			= new Runnable() {
			public final void run() {
				PageView wv 	= owner.webView;
				WebMenuView menu	= (WebMenuView) owner.menus.get(uidF);
				if (menu != null && menu.getParent() == null) {
					if (wv != null) {
						wv.addView(menu);
					}
				}
			}
		};

		ThreadUtils.post(menuShow);
	}

	@JavascriptInterface
	public final int model() {
		return 6;
	}

	@JavascriptInterface
	public final void multipleLineInputShow_(String json) {
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		Runnable mulInputShow 		= new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					WebMultipleInputView inputView = new WebMultipleInputView(
							wv.getOwnerActivity());
					inputView.setWebView(wv);
					inputView.configureWithJson(NetUtils.parseJsonObject(jsonF));
					inputView.show();
				}
			}
		};

		ThreadUtils.post(mulInputShow);
	}

	@JavascriptInterface
	public final void onConnectionEstablished() {
	}

	@JavascriptInterface
	public final void onConnectionLost() {
		final WebScriptBase owner 	= this;
		Runnable conLost 			= new Runnable() {
			public final void run() {
				owner.viewManager.hideLoadingViews();
			}
		};

		ThreadUtils.runInHandlerThread(conLost);
	}

	@JavascriptInterface
	public final void openChat() {
		AppNavigator.openPRIALink(null, "friends://");
	}

	@JavascriptInterface
	public final void openExternal_(String uri) {
		final String uriF 			= uri;
		final WebScriptBase owner 	= this;
		Runnable openExternal 		= new Runnable() {
			public final void run() {
				ThreadUtils.openExternalUri(owner.getOwnerActivity(), uriF);
			}
		};

		ThreadUtils.runInHandlerThread(openExternal);
	}

	@JavascriptInterface
	public final void openMarket(String uri) {
		final WebScriptBase owner 	= this;
		final String uriF 			= uri;
		Runnable helpRun 			= new Runnable() {
			public final void run() {
				ThreadUtils.openExternalUri(owner.getOwnerActivity(), uriF);
			}

		};
		ThreadUtils.runInHandlerThread(helpRun);
	}

	@JavascriptInterface
	public final void open_url_in_external_activity(String url) {
        final WebScriptBase owner 	= this;
        final String urlF 			= url;
        Runnable openUrlInExternal 	= new Runnable() {
			public final void run() {
				AppNavigator.startActivityForResult(owner.getOwnerActivity(),
						new Intent(Papaya.getApplicationContext(), ExternalWebActivity.class).putExtra("url", urlF), 10);
			}

		};
		ThreadUtils.runInHandlerThread(openUrlInExternal);
	}

	@JavascriptInterface
	public final int orientation() {
		return webView != null ? webView.getOrientation() : 1;
	}

	@JavascriptInterface
	public final int pageDBVersion() {
		return PageCache.getInstance().getVersion();
	}

	@JavascriptInterface
	public final void picturesShow_(String json) {
		final String jsonF 			= json;
		final WebScriptBase owner 	= this;
		Runnable picShow 			= new Runnable() {
			
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					WebPicturesDialog dialog = new WebPicturesDialog(wv.getOwnerActivity(), wv, jsonF);
					dialog.show();
				}
			}

		};

		ThreadUtils.runInHandlerThread(picShow);
	}

	@JavascriptInterface
	public final int playMusic() {
		File file = new File(Environment.getExternalStorageDirectory()				+ "/ppy_record/ppy_temp.amr"); 
		return AudioPlayer.PlayMusic(file);
	}

	@JavascriptInterface
	public final int poAppID() {
		return PapayaConnection.getInstance().getAppID();
	}

	@JavascriptInterface
	public final void potpRegister(int command) {
		try {
			if (Papaya.sessionHost != null) {
				Papaya.sessionHost.registerCmds(commandReceiver, command);
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in potpRegister");
		}
	}

	@JavascriptInterface
	public final void potpSend(int command) {
		potpSend(command, null);
	}

	@JavascriptInterface
	public final void potpSend(int command, String args) {
		try {
			if (StringUtils.isEmpty(args)) {
				Papaya.send(command, new Object[0]);
			} else {
				Papaya.send(command, NetUtils.parseJsonAsArray(args));
			}
		} catch (Exception e) {
			Logger.e(e, "Failed in potpSend");
		}
	}

	@JavascriptInterface
	public final void potpUnregister() {
		if (Papaya.sessionHost != null) {
			Papaya.sessionHost.unregisterCmd(commandReceiver);
		}
	}

	@JavascriptInterface
	public final void potpUnregister(int command) {
		if (Papaya.sessionHost != null)
			Papaya.sessionHost.unregisterCmd(commandReceiver, command);
	}

	@JavascriptInterface
	public final void ppaRegister() {
	}

	@JavascriptInterface
	public final void progressDlgHide() {
		final WebScriptBase owner 	= this;
        Runnable pdShow 			= new Runnable() {
			public final void run() {
				if (owner.progressDialog != null) {
					owner.progressDialog.dismiss();
				}
			}
		};
        
        ThreadUtils.post(pdShow);
    }

	@JavascriptInterface
	public final void progressDlgShow_msg_(final String title,
			final String msg) {
		final WebScriptBase owner 	= this;
        Runnable pdShow 			= new Runnable() {
        	public final void run() {
        		Activity activity = owner.getOwnerActivity();
        		if (activity != null) {
        			if (owner.progressDialog == null) {
        				owner.progressDialog = new ProgressDialog(activity);
        				owner.progressDialog.setCancelable(false);
        			}
        			owner.progressDialog.setTitle(title);
        			owner.progressDialog.setMessage(msg);
        			if (!owner.progressDialog.isShowing()) {
        				owner.progressDialog.show();
        			}
        		}
        	}

		};
        ThreadUtils.post(pdShow);
    }

	@JavascriptInterface
	public final String requestQuery() {
		return StringUtils.isEmpty(requestJson) ? "{}" : requestJson;
	}

	@JavascriptInterface
	public final void saveUser_pwd_md5_(String username, String passwd,
			int activate) {
		Logger.missedFeature("saveUser_pwd_md5_");
	}

	@JavascriptInterface
	public final void selectorShow_(String json) {
		final WebScriptBase owner 	= this;
        final String jsonF 			= json;
        Runnable selShow 			= new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					CustomDialog.Builder builder = new CustomDialog.Builder(wv
							.getOwnerActivity());
					CustomDialog dialog = builder.create();
					WebListDialogWrapper wrapper = new WebListDialogWrapper(
							dialog, wv, NetUtils.parseJsonObject(jsonF));
					wrapper.getDialog().show();
				}
			}

		};
        ThreadUtils.post(selShow);
    }

	@JavascriptInterface
	public final String sessionId() {
		return PapayaConnection.getInstance().getSessionKey();
	}

	@JavascriptInterface
	public final void setBadgeValue(final String label, final String badgeValue,
			final int globalFlag) {
		final WebScriptBase owner 	= this;
		final int globalFlagF 		= globalFlag;
		final String labelF 		= label;
        final String badgeValueF 	= badgeValue;
        Runnable runnable 			= new Runnable() {
        	public final void run() {
        		if (globalFlagF == 0) {
        			EntryActivity ea = owner.getTabBarActivity();
        			if (ea != null) {
        				ea.setLocalBadgeValue(labelF, badgeValueF);
        				ea.refreshBadgeValues();
        			}
        		} else {
        			Papaya.getTabBadgeValues().setLabel(labelF, badgeValueF);
        			Papaya.getTabBadgeValues().fireDataStateChanged();
        		}
        	}

		};
		ThreadUtils.runInHandlerThread(runnable);
    }

	@JavascriptInterface
	public final void setRequestJson(String json) {
		requestJson = json;
	}

    @JavascriptInterface
    public final void setSubmitScoreCountryInfo(String cCode, String cName) {
    	ThreadUtils.runInHandlerThread(new NoOpRunnable());
    }

	@JavascriptInterface
	public final void setTitleJson_(String json) {
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		Runnable setTitle 			= new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					WebViewHistory hitem = wv.getHistory();
					if (hitem != null) {
						hitem.setTitleCtx(NetUtils.parseJsonObject(jsonF));
					}
					WebViewController controller = owner.getController();
					if (controller != null) {
						controller.updateActivityTitle(wv);
					}
				}
			}
		};

		ThreadUtils.post(setTitle);
	}

	@JavascriptInterface
	public final void setUrl_(String url) {
		PageView wv = webView;
		if (wv != null) {
			if (StringUtils.isEmpty(url)) {
				wv.setPapayaURL(null);
			} else {
				URL uri = wv.newURI(url);
				if (uri != null) {
					wv.setPapayaURL(uri);
				}
			}
		}
	}

	@JavascriptInterface
	public final void setUserNickname_(String nickname) {
		Papaya.getSession().setDispname(nickname);
	}

	@JavascriptInterface
	public final void setWebView(PageView view) {
		webView = view;
	}

	@JavascriptInterface
	public final void showAd(String banner, int x, int y, int w) {
		showAd(banner, Integer.valueOf(0), Integer.valueOf(x), Integer.valueOf(y),
				Integer.valueOf(w));
	}

	@JavascriptInterface
	public final void showAd(String banner, Integer... values) {
		Logger.e("Don't support showAd in social");
	}

	@JavascriptInterface
	public final void showAdOffer_(String offer) {
	}

	@JavascriptInterface
	public final void showAdmobx_y_w_(int x, int y, int w) {
		showAd("admob");
	}

    @JavascriptInterface
    public final void showExchangeChipsx_y_papaya_(int x, int y, int papayas) {
    	
    }

	@JavascriptInterface
	public final void showFloatAd(String type) {
		showAd(type);
	}

	@JavascriptInterface
	public final void showMap(int x, int y, int w, int h) {
		final WebScriptBase owner 	= this;
        final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        Runnable showMap 			= new Runnable() {
			public final void run() {
				WebViewController controller = owner.getController();
				if (controller != null) {
					controller.showMap(xF, yF, wF, hF);
				}
			}

		};
		ThreadUtils.runInHandlerThread(showMap);
	}

	@JavascriptInterface
	public final void showPayment(float amount, String currency) {
		final WebScriptBase owner 	= this;
        final float amountF 			= amount;
        final String currencyF 		= currency;
        Runnable showPayment 		= new Runnable() {
			public final void run() {
				PaymentWrapper.getInstance().showPayment(owner.getOwnerActivity(), amountF, currencyF);
			}

		};
		ThreadUtils.runInHandlerThread(showPayment);
	}

	@JavascriptInterface
	public final void showPaypalButton(int x, int y, int w, String json) {
		final WebScriptBase owner 	= this;
        final int yF 				= y;
        final int wF 				= w;
        final int xF 				= x;
        final String js 			= json;
        Runnable showPaypal 		= new Runnable() {
			public final void run() {
				PaymentWrapper.getInstance().showCheckoutButton(
						owner.webView, wF, xF, yF, js);
			}

		};
        ThreadUtils.runInHandlerThread(showPaypal);
    }

	@JavascriptInterface
	public final void showRegisterDialog(int fromLogout, int allowClose, final String callbackJS) {
		boolean isClosable 	= allowClose == 1;
		final WebScriptBase owner 	= this;
		RegisterDialogs.RegisterCallback callback = new RegisterDialogs.RegisterCallback() {

			public final void onRegisterFinish(int papayaID) {
				owner.getController().callJS(callbackJS + "(" + papayaID + ");");
				Logger.w("callback js: %s", callbackJS + "(" + papayaID + ");");
			}

		};

        ThreadUtils.showRegister(AppNavigator.getActiveActivity(), fromLogout, isClosable, callback);
    }

	@JavascriptInterface
	public final void showSubmitScoreDialog(int size1) {
	}

	@JavascriptInterface
	public final void showToast(String msg) {
		ThreadUtils.showToast(msg, Toast.LENGTH_SHORT);
	}

	@JavascriptInterface
	public final void showToast(String msg, int duration) {
		// Any positive duration means the long toast, and zero or less the short one.
		ThreadUtils.showToast(msg, duration > 0 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
	}

	@JavascriptInterface
	public final String signature(String keyString) {
		String ret = "";
		try {
			ret = FileUtils.md5(keyString);
		} catch (Exception e) {
			if (Logger.debugEnabled) {
				Logger.d(e, "Failed in signature");
			}
		}
		return ret;
	}

	@JavascriptInterface
	public final String socialAPIKey() {
		return SocialInternalBase.getInstance().getApiKey();
	}

	@JavascriptInterface
	public final int socialAPIVersion() {
		return SocialConfigBase.buildNumber;
	}

	@JavascriptInterface
	public final String socialIdentifier() {
		return SocialConfigBase.sdkPackage;
	}

	@JavascriptInterface
	public final String source() {
		return PapayaConfigBase.source;
	}

	@JavascriptInterface
	public final void startAmazon(String price, String papayas) {
		AmazonPaymentConfig.price = price;
        AmazonPaymentConfig.papayas = papayas;
        Intent intent = new Intent(getOwnerActivity(), AmazonActivity.class);  
		getOwnerActivity().startActivity(intent);
	}

	@JavascriptInterface
	public final void startApiSMS(String number, String mess, String title, String info, String confirm, String cancel) {
		final String numberF 			= number;
		final String messF 				= mess;
		Logger.d("send message number = %s mess content = %s", number, mess);
		CustomDialog.Builder builder = new CustomDialog.Builder(getOwnerActivity())
		.setTitle(title).setMessage(info)
		.setPositiveButton(confirm, new SendSmsClickListener(messF, numberF))
        .setNegativeButton(cancel, new NoOpClickListener());
		builder.show();
		// One receiver object is shared by all calls until it receives a result and clears this
		// field.
		if (smsReceiver == null) {
			smsReceiver = new MessageReceiver();			
		}
		
		// The action string must match the one MessageReceiver checks, or the result would be
		// ignored.
		IntentFilter filter = new IntentFilter("papayamobile.ct.sms.send");		
		Papaya.getApplicationContext().registerReceiver(smsReceiver, filter);
	}

	@JavascriptInterface
	public final void startChat(int uid, int seedReuse, int growth, int decay) {
		Logger.w("start chat userid = %d color = %d block %d block_me %d", uid, seedReuse, growth, decay)			;
		if (SessionManager.selfCard.getColor() == -1) {
			SessionManager.selfCard.setColor(seedReuse);
		}
		Papaya.getSession().startChat(uid, growth, decay);
	}

	@JavascriptInterface
	public final void startGameEngine() {
	}

	@JavascriptInterface
	public final void startGroupChat(int gid, int joinTime, String deadline) {
		Logger.w("start Group chat gid = %d color = %d  name = %s", gid, joinTime, deadline);
		if (SessionManager.selfCard.getColor() == -1) {
			SessionManager.selfCard.setColor(joinTime);
		}
		Papaya.getSession().startGroupChat(gid, deadline);
	}

    @JavascriptInterface
    public final void startLocationManager() {
		WebViewController cont = getController();
        if (cont != null) {
            LocationTracker.getInstance().register(cont);
        }
    }

	@JavascriptInterface
	public final void startPost(String json) {
        JSONObject seedObj = NetUtils.parseJsonObject(json);
        ajaxManager.startPost(seedObj);
    }

	@JavascriptInterface
	public final void startPurchase_(String productId) {
		WebViewController controller = getController();
		if (controller != null) {
			BillingProvider.getBilling().purchase(controller.getContext(), controller, productId);
		}
	}

	@JavascriptInterface
	public final int startRecord() {
		Logger.d("test start Record!");
		return AudioPlayer.startRecord();			
	}
	
	@JavascriptInterface
	public final void startShenZhouFu(String callBackFuncName, int cardType, int cardAmount, int feeType, String price, String cardId) {
		PageView webView = this.webView;	
		this.shenZhouFuCallback = new ShenzhoufuRechargeDelegate(webView, callBackFuncName);
		ShenzhoufuRecharge.getInstance().startPay(this.shenZhouFuCallback, cardType, cardAmount, feeType, price, cardId);
	}
	
	@JavascriptInterface
	public final void startZong(String itemId) {
		PaymentLauncher.preStartZong(getOwnerActivity(), getController(), itemId);
	}

	@JavascriptInterface
	public final void stopLocationManager() {
        WebViewController cont = getController();
        if (cont != null) {
            LocationTracker.getInstance().unregister(cont);
        }
    }

	@JavascriptInterface
	public final void stopMusic() {
		AudioPlayer.stopPlayer();
	}

	@JavascriptInterface
	public final void stopRecord(String callback) {		
		AudioPlayer.stopRecord();
		
		Logger.d("web script !stop Record! ");
		File fileRecord = new File(Environment.getExternalStorageDirectory()
				+ "/ppy_record/ppy_temp.amr");
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(fileRecord.getAbsolutePath());
			mp.prepare();
		}catch (Exception e) {
			Logger.e(e, "stop Record! error");
		}
		
		// The duration comes from the prepared MediaPlayer, in milliseconds.
		Integer length = mp.getDuration();
		Logger.d("length of mediaplayer =%d sting = %s", length,length.toString());
		
		byte[] audioBytes = FileUtils.dataFromFile(fileRecord);
		// The current time makes each cached copy's name distinct from earlier recordings.
		String fileName =  "papaya_record" + System.currentTimeMillis();
		AssetWebCache AssetWebCache = CacheManagerBase.getWebCache();
		File newfileRecord = AssetWebCache.getCacheFile(fileName);
		FileOutputStream fos = null;
		
        try {        	
        	fos = new FileOutputStream(newfileRecord);
        	fos.write(audioBytes);
        	Logger.d("stop Record! write it into cache! ");
        } catch (Exception e) {
        	Logger.e(e, "save sound into cache error %s", e.getMessage());
        }  finally {
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (IOException ioe) {
        			Logger.e(ioe, "PlayByteMuisc close error %s", ioe.getMessage());
        		}
        	}
        }
		// The player is released only after the copy, once its duration has been read.
		mp.release();
		
		PageView wv = webView;
		JSONArray result = new JSONArray();
		// The cache file's URI path is joined to the cache prefix so the page can load the clip
		// like other cached content.
		result.put(ContentUris.cacheUriPrefix + AssetWebCache.getUriPath(newfileRecord));
		result.put(length);
		
		Logger.d("callJSFunc callbak=  %s,voice = %s", callback,result.toString());
		
		// Without a page or callback the copy is still made, but nobody is told.
		if (wv != null && !StringUtils.isEmpty(callback)) {	
			wv.callJSFunc("%s('%s')", callback,NetUtils.escapeJS(result.toString()));
		
		}
	}

	@JavascriptInterface
	public final int supportAccountManager() {
    	return 1;
    }

	@JavascriptInterface
	public final int supportAlipay() {
		int ret = 0;
		InputStream mobileStream = null;
		try {
			Application app = Papaya.getApplicationContext();
			mobileStream = app.getAssets().open("mobile_sp.apk");
		} catch (IOException e) {
			Logger.w(e, "alipay apk failed!");
			return ret;
		}

		if (StringUtils.existClass("com.alipay.android.app.IAlixPay")
				&& (mobileStream != null)) {
			ret = 1;
			try {
				mobileStream.close();
			} catch (IOException e) {
				Logger.w(e, "close inputstream");
			}
		}

		return ret;
	}

	@JavascriptInterface
	public final int supportAppManager() {
		return AppManager.INITIALIZED ? 1 : 0;
	}

	@JavascriptInterface
	public final int supportFacebook() {
		return 1;
	}

	@JavascriptInterface
	public final int supportLBS() {
		return 0;
	}

	@JavascriptInterface
	public final int supportMarket() {
		return CacheConfig.supportMarket() ? 1 : 0;
	}

	@JavascriptInterface
	public final int supportPaypal() {
		return 1;
	}

	@JavascriptInterface
	public final int supportPicasa() {
		return CacheConfig.supportPicasa() ? 1 : 0;
	}

	@JavascriptInterface
	public final int supportPurchase() {
		return BillingProvider.getBilling().billingSupported() ? 1 : 0;
	}
	
	@JavascriptInterface
	public final int supportRecord() {
		return 1 ;
	}

	@JavascriptInterface
	public final int supportTapjoy() {
		return 0;
	}

	@JavascriptInterface
	public final int supportZong() {
		return 0;
	}

    @JavascriptInterface
    public final int supportamazonpayment() {
        return 1;
    }

	@JavascriptInterface
	public final void switchGlobalReusable_(int reusable) {
		if (webView != null) {
			webView.setGlobalReusable(reusable > 0);
		}
	}

	@JavascriptInterface
	public final void switchRecyclable_(int reusable) {
		if (webView != null) {
			webView.setRecylable(reusable > 0);
		}
	}

	@JavascriptInterface
	public final void switchReusable_(int reusable) {
		if (webView != null) {
			webView.setReusable(reusable > 0);
		}
	}

    @JavascriptInterface
    public final String tabName() {
        Activity activity = getOwnerActivity();
        String name = "";
        if (activity instanceof WebActivity) {
            WebActivity wActivity = (WebActivity) activity;
            name = wActivity.getTabName();
        }
        return name;
	}

    @JavascriptInterface
    public final void takePhoto(final String json) {
        final WebScriptBase owner = this;
        Runnable cameraRun = new Runnable() {
			public void run() {
				Activity activity = owner.getOwnerActivity();
                PageView wv = owner.webView;
				if (activity != null && wv != null) {
					JSONObject obj = NetUtils.parseJsonObject(json);
					PhotoResultHandler.takePhoto(wv, obj);
				}
			}

		};
        ThreadUtils.runInHandlerThread(cameraRun);
    }

	@JavascriptInterface
	public final void updateTitle_(final String val) {
		final WebScriptBase owner 	= this;
		Runnable setTitle 			= new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null && wv != null) {
					WebViewHistory hitem = wv.getHistory();
					if (hitem != null) {
						hitem.setTitle(val);
					}
					WebViewController controller = owner.getController();
					if (controller != null) {
						controller.updateActivityTitle(wv);
					}
				}
			}
		};

		ThreadUtils.runInHandlerThread(setTitle);
	}

	@JavascriptInterface
	public final void updateViewsVisibility(int flags) {
		viewManager.updateViewsVisibility(flags);
	}

    @JavascriptInterface
    public final void uploadCamera() {
        final WebScriptBase owner = this;
        Runnable cameraRun = new Runnable() {
			public void run() {
				// 3 is the request code for a camera upload
				ThreadUtils.startCameraActivity(owner.getOwnerActivity(),
                        3);
			}

		};

		ThreadUtils.runInHandlerThread(cameraRun);
	}

	@JavascriptInterface
	public final void uploadLocal() {
		final WebScriptBase owner 	= this;
		Runnable localRun 			= new Runnable() {
	        public final void run() {
	        	// 4 is the request code for a local image upload
	        	AppNavigator.startActivityForResult(owner.getOwnerActivity(),
	                    new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
	                    4);
	        }
	    };
	    ThreadUtils.runInHandlerThread(localRun);
	}

	@JavascriptInterface
	public final String urlSuffix() {
		return StringUtils.format(
				"__m=%s&__v=%d&__id=%s&__lang=%s", PapayaConfigBase.platform,
					SocialConfigBase.buildNumber,
					SocialConfigBase.sdkPackage,
					PapayaConfigBase.language);
	}

	@JavascriptInterface
	public final int userId() {
		return Papaya.getSession().getUserID();
	}

	@JavascriptInterface
	public final String userNickname() {
		return Papaya.getSession().getDispname();
	}

	@JavascriptInterface
	public final int version() {
		return SocialConfigBase.buildNumber;
	}

	@JavascriptInterface
	public final void viewConfig_type_json_(String uid, int type, String json) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final String jsonF 			= json;
		final int typeF 			= type;
		Runnable viewConfig 		= new Runnable() {
			public final void run() {
				Object view = owner.findView(typeF, uidF);
				if (view instanceof JsonConfigurable) {
					JsonConfigurable configurable = (JsonConfigurable) view;
					configurable.refreshWithCtx(NetUtils.parseJsonObject(jsonF));
				}
			}
		};

		ThreadUtils.runInHandlerThread(viewConfig);
	}

	@JavascriptInterface
	public final void viewCreate_type_(String uid, int type) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int typeF 			= type;
		Runnable viewCreate 		= new Runnable() {
			public final void run() {
				Activity activity 	= owner.getOwnerActivity();
        		PageView wv 	= owner.webView;
        		if (wv == null || owner.findView(typeF, uidF) != null) {
        			return;
        		}
        		if (activity != null && activity != null) {
        			switch (typeF) {
        			case 1:
        				Logger.w("menu view should not be here");
        				break;
        			case 2:
        				Logger.w("avatar bar should not be here");
        				break;
        			case 3:
        				break;
        			case 7:
        				WebSelectorDialog selector = new WebSelectorDialog(
								activity);
						selector.setViewId(uidF);
						selector.setIcon(R.drawableID("alert_icon_check"));
						owner.addView(typeF, uidF, selector);
						selector.setWebView(wv);
        				break;
        			case 8:
        				WebAlertDialog view = new WebAlertDialog(activity);
        				view.setViewId(uidF);
        				view.setWebView(wv);
        				owner.addView(typeF, uidF, view);
        				break;
        			case 4:
        				Logger.w("activity should not be here");
        				break;
        			case 6:
        				Logger.w("Horibar should not be here");
        				break;
        			case 5:
        				break;
        			default:
        				Logger.w("Unknown type of view to create, %s, %d", uidF, Integer.valueOf(typeF));
        				break;
	        			case 13:
	        				WebMixedInputDialog mixedInputDialog = new WebMixedInputDialog(activity, uidF, wv);
	        				owner.addView(typeF, uidF, mixedInputDialog);
	        				break;
	        			case 9:
	        				break;
	        			case 10:
	        				break;
	        			case 11:
	        				break;
	        			case 12:
	        				break;
        			}
        		}
			}
		};

		ThreadUtils.runInHandlerThread(viewCreate);
	}

	@JavascriptInterface
	public final void viewDestroy_type_(String uid, int type) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int typeF 			= type;
		Runnable viewCreate = new Runnable() {
			public final void run() {
				owner.removeView(typeF, uidF);
			}

		};

		ThreadUtils.runInHandlerThread(viewCreate);
	}

	@JavascriptInterface
	public final String viewFrame_type_(String uid, int type) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int typeF 			= type;
		Callable<String> viewFrame 	= new Callable<String>() {
			public String call() throws Exception {
				return g();
			}

			private String g() {
				String ret 	= null;
				Object view = null;
				try {
					view = owner.findView(typeF, uidF);
					if (view instanceof View) {
						AbsoluteLayout.LayoutParams rect = (AbsoluteLayout.LayoutParams) ((View) view)
								.getLayoutParams();
						ret = StringUtils.format(
								"[%d, %d, %d, %d]",
								new Object[] { Integer.valueOf(rect.x),
										Integer.valueOf(rect.y),
										Integer.valueOf(rect.width),
										Integer.valueOf(rect.height) });
					}
				} catch (Exception e) {
					Logger.e(e, "Failed to get frame of %s", view);
				}
				return ret;
			}
		};

		return ThreadUtils.callInHandlerThread(viewFrame, "[0, 0, 0, 0]");
	}

	@JavascriptInterface
	public final void viewHide_type_animated_(String uid, int type, int animated) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int animatedF 		= animated;
		final int typeF 			= type;
		Runnable hideView 			= new Runnable() {
        	public final void run() {
        		Object view = owner.findView(typeF, uidF);
        		ThreadUtils.hide(view, animatedF > 0);
        	}
        };
		ThreadUtils.runInHandlerThread(hideView);
    }

	@JavascriptInterface
	public final void viewResetDelegate_type_(String uid, int type) {
	}

	@JavascriptInterface
	public final void viewSetColor_type_property_color_alpha_(String uid, int type, String key, int color, int alpha) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int colorAlphaF 		= color + (alpha << 24);
		final String keyF 			= key;
		final int typeF 			= type;
		Runnable setProperty 		= new Runnable() {
			public final void run() {
				Object view = owner.findView(typeF, uidF);
				if (view != null) {
					PropertyAccessor.setProperty(view, keyF, colorAlphaF);
				}
			}
		};

		ThreadUtils.runInHandlerThread(setProperty);
	}

	@JavascriptInterface
	public final void viewSetFont_type_property_fontName_size_(String uid, int type, String key, String fontName, int size) {
	}

	@JavascriptInterface
	public final void viewSet_type_property_value_(String uid, int type, String key, String valueString) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final String valueF 		= valueString;
		final String keyF 			= key;
		final int typeF 			= type;
		Runnable setProperty 		= new Runnable() {
			public final void run() {
				Object view = owner.findView(typeF, uidF);
				PropertyAccessor.setProperty(view, keyF, valueF);
			}
		};

		ThreadUtils.runInHandlerThread(setProperty);
	}

	@JavascriptInterface
	public final void viewSet_type_x_y_w_h_(String uid, int type, int x, int y, int w, int h) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int xF 				= x;
        final int yF 				= y;
        final int wF 				= w;
        final int hF 				= h;
        final int typeF 			= type;
        Runnable viewSet 			= new Runnable() {
			public final void run() {
				Object view = owner.findView(typeF, uidF);
                ThreadUtils.setViewFrame(view, xF, yF, wF, hF);
			}
		};

		ThreadUtils.runInHandlerThread(viewSet);
	}

	@JavascriptInterface
	public final void viewShow_type_parent_animated_(String uid, int type, int parent, int animated) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int parentF 			= parent;
		final int animatedF 		= animated;
		final int typeF 			= type;
		Runnable viewShow 			= new Runnable() {
			public final void run() {
				Object view 	= owner.findView(typeF, uidF);
				ViewGroup group = owner.findParent(parentF);
				ThreadUtils.showInView(view, group, animatedF > 0);
			}
		};

		ThreadUtils.runInHandlerThread(viewShow);
	}

	@JavascriptInterface
	public final int viewVisible_type_(String uid, int type) {
		final String uidF 			= uid;
		final WebScriptBase owner 	= this;
		final int typeF 			= type;
		Callable<Integer> viewVisible 	= new Callable<Integer>() {
			public Integer call() throws Exception {
				int ret 		= 0;
				Object view 	= owner.findView(typeF, uidF);
				if (view instanceof View) {
					if (((View) view).getParent() != null) {
						ret = 1;
					}
				} else if (view instanceof Dialog) {
					if (((Dialog) view).isShowing()) {
						ret = 1;
					}
				}
				return ret;
			}
		};

		return ThreadUtils.callInHandlerThread(viewVisible, 0).intValue();
	}

	@JavascriptInterface
	public final String view_type_property_(String viewId, int type, String key) {
		final String uidF = viewId;
		final WebScriptBase owner = this;
		final String keyF = key;
		final int typeF = type;

		Callable<String> viewGet = new Callable<String>() {
			public String call() throws Exception {
				Object view = owner.findView(typeF, uidF);
				return NetUtils.object2JSONString(view != null ? PropertyAccessor
						.getProperty(view, keyF) : null);
			}
		};

		return ThreadUtils.callInHandlerThread(viewGet, "undefined");
	}

	@JavascriptInterface
	public final void webDlgHide() {
		final WebScriptBase owner 	= this;
		Runnable webDlgHide 		= new Runnable() {
			public final void run() {
				WebViewController cont = owner.getController();
				if (cont instanceof SubWebViewController) {
					((SubWebViewController) cont).getDialog().dismiss();
				}
			}
		};

		ThreadUtils.runInHandlerThread(webDlgHide);
	}

	@JavascriptInterface
	public final void webDlgParentCall_(String scripts) {
		final String scriptsF 		= scripts;
		final WebScriptBase owner 	= this;
		Runnable webDlg 			= new Runnable() {
			public final void run() {
				WebViewController cont = owner.getController();
				if (cont instanceof SubWebViewController) {
					WebViewController parent = ((SubWebViewController) cont)
							.getParentController();
					if (parent != null) {
						parent.callJS(scriptsF);
					}
				}
			}
		};

		ThreadUtils.runInHandlerThread(webDlg);
	}

	@JavascriptInterface
	public final void webDlgShow_(String url) {
		final String urlF 			= url;
		final WebScriptBase owner 	= this;
		Runnable setWeb 			= new Runnable() {
			public final void run() {
				Activity activity = owner.getOwnerActivity();
				if (activity != null) {
					WebDialog webDlg = new WebDialog(activity);
					webDlg.show();
					webDlg.getController().openUrl(urlF);
					webDlg.getController().setParentController(owner.getController());
				}
			}
		};

		ThreadUtils.runInHandlerThread(setWeb);
	}

	@JavascriptInterface
	public final void webloaded() {
		final WebScriptBase owner 	= this;
		Runnable webloadRun 		= new Runnable() {
			public final void run() {
				PageView wv = owner.webView;
				if (wv != null) {
					PageView.Delegate delegate = wv.getDelegate();
					if (delegate != null) {
						delegate.onWebLoaded(wv);
					}
				}
			}
		};

		ThreadUtils.post(webloadRun);
	}
	
	/**
	 * Receiver shared by startApiSMS calls; MessageReceiver resets it to null after the first
	 * result.
	 */
	private MessageReceiver smsReceiver = null;
	
	
	/**
	 * Inner class, so each receiver is bound to the script that created it and can clear that
	 * script's smsReceiver field.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		private WebScriptBase owner;

		
		public MessageReceiver() {
			owner = WebScriptBase.this;
		}
		
		/**
		 * Only the SMS send action is handled. RESULT_OK shows the success toast and any other
		 * code the failure one. The receiver then unregisters itself and clears the field, so the
		 * next startApiSMS registers a fresh one.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int resultCode = this.getResultCode();
			if (action.equals("papayamobile.ct.sms.send")) {
				switch (resultCode) {
				case Activity.RESULT_OK:
					Toast.makeText(Papaya.getApplicationContext(),Papaya.getString("sms_success"), Toast.LENGTH_LONG).show();
					if (Logger.debugEnabled) {
						Logger.d("send sms successfull");
					}
					break;
				default:
					Toast.makeText(Papaya.getApplicationContext(),Papaya.getString("sms_failed"), Toast.LENGTH_LONG).show();
					if (Logger.debugEnabled) {
						Logger.d("send sms failed");
					}
					break;
				}
				Logger.d("unregister");
				if (owner.smsReceiver != null) {
					Papaya.getApplicationContext().unregisterReceiver(owner.smsReceiver);
					owner.smsReceiver = null;
				}

			}

		}
		
	}

}
