/*
 * Central singleton facade for the social SDK. initialize copies the caller's config, picks the
 * API key by region, opens the score, setting and achievement stores, and starts login. After
 * that, handleResponse reads server payload arrays by their first element, updating the shared
 * PapayaConnection state, showing overlays or writing the session file. Registered delegates, held
 * strongly or weakly, are told of account, session and score changes. Page and score actions pass
 * through showRegister callbacks or the forced-welcome check before building query strings or
 * PPYSocialQuery objects. Methods that read socialConfig or the databases need initialize to have
 * run, and clear closes those stores again.
 */
package com.jalvedex.social.internal;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.jalvedex.PPYKeepClass;
import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.analytics.DurationTrackerBase;
import com.jalvedex.analytics.PPYEventHandlerBase;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.AchievementDatabase;
import com.jalvedex.cache.AchievementRequest;
import com.jalvedex.cache.AppNavigator;
import com.jalvedex.cache.AwardRequest;
import com.jalvedex.cache.BillingProvider;
import com.jalvedex.cache.LocationWrapper;
import com.jalvedex.cache.ContentUris;
import com.jalvedex.cache.DatabaseManager;
import com.jalvedex.cache.DelegateList;
import com.jalvedex.cache.FileUtils;
import com.jalvedex.cache.ImageUploadListener;
import com.jalvedex.cache.KvDatabase;
import com.jalvedex.cache.Analytics;
import com.jalvedex.cache.Logger;
import com.jalvedex.cache.NetUtils;
import com.jalvedex.cache.PageCache;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PurchaseFlow;
import com.jalvedex.cache.QueryRequest;
import com.jalvedex.cache.RecommendDialog;
import com.jalvedex.cache.RegisterDialogs;
import com.jalvedex.cache.ScoreDatabase;
import com.jalvedex.cache.StringUtils;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.UrlRequest;
import com.jalvedex.purchase.PPYPayment;
import com.jalvedex.service.AppAccountManager;
import com.jalvedex.social.PPYSNSRegion;
import com.jalvedex.social.PPYSocial;
import com.jalvedex.social.PPYSocialAward;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.view.LazyImageView;
import com.jalvedex.view.OverlayMessage;
import com.jalvedex.view.OverlayTitleMessageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Shared singleton reached through getInstance. The static page table and the delegate lists are
 * the state that the public methods read and change.
 */
public class SocialInternalBase implements PPYKeepClass {

  // page type -> page entry
  private static final HashMap<Integer, PageEntry> pageDefinitions = new HashMap<Integer, PageEntry>(10);

  /**
   * Assigned at the end of the static block, after the page table is filled, so getInstance
   * callers during class setup see a complete table.
   */
  private static SocialInternalBase instance;

  /**
   * Strong delegates are always notified before weak ones. addDelegate keeps each list free of
   * duplicates, but the same delegate can sit in both lists and is then called twice.
   */
  private ArrayList<PPYSocial.Delegate> delegates = new ArrayList<PPYSocial.Delegate>(4);
  private DelegateList<PPYSocial.Delegate> weakDelegates = new DelegateList<PPYSocial.Delegate>(4);

  /**
   * Default score store, returned by getScoreDatabase for a null or empty name. The map below
   * holds the named stores, keyed by the raw name.
   */
  private ScoreDatabase scoreDatabase; // global score
  private HashMap<String, ScoreDatabase> scoreDatabases = new HashMap<String, ScoreDatabase>(4);

  private KvDatabase settingDB;
  private AchievementDatabase achievementDatabase;

  /**
   * Snapshot made in initialize. It is null before initialize and after clear, so methods that
   * read it need an initialized instance.
   */
  private PPYSocial.Config socialConfig;
  // key for current dev or app
  private String apiKey;
  /**
   * Set false only by server command -2. That lets isForceShowWelcome return true.
   */
  private boolean autoLogin = true;
  /**
   * Launch counter loaded in initialize. show resets it to 0 after the first registration prompt,
   * so later show calls in the same process skip the prompt.
   */
  public int initTimes;

  static {
    // Keys 0 to 17 are the page types that show accepts. Every two-argument entry has fromGame
    // true. Only type 6, built with one argument, has fromGame false. Types 12 and 14 share a URL
    // but only 14 has a title.
    pageDefinitions.put(0, new PageEntry("static_home", "home"));
    pageDefinitions.put(1, new PageEntry("static_friends", "friends"));
    pageDefinitions.put(2, new PageEntry("static_photos", null));
    pageDefinitions.put(3, new PageEntry("static_mail", null));
    pageDefinitions.put(4, new PageEntry("static_newavatarnavi", null));
    pageDefinitions.put(5, new PageEntry("static_leaderboard", "game"));
    pageDefinitions.put(6, new PageEntry("static_localleaderboard"));
    pageDefinitions.put(7, new PageEntry("static_invite", null));
    pageDefinitions.put(8, new PageEntry("static_achievement", "game"));
    pageDefinitions.put(9, new PageEntry("static_mycircles", "circle"));
    pageDefinitions.put(10, new PageEntry("static_mylocation", "location"));
    pageDefinitions.put(11, new PageEntry("static_challenge_list", null));
    pageDefinitions.put(12, new PageEntry("static_moreapps", null));
    pageDefinitions.put(13, new PageEntry("static_signup_complete", null));
    pageDefinitions.put(14, new PageEntry("static_moreapps", "game"));
    pageDefinitions.put(15, new PageEntry("static_getpapayas", null));
    pageDefinitions.put(16, new PageEntry("static_findfriends", null));
    pageDefinitions.put(17, new PageEntry("static_request", null));
    // Runs last in the static block so that the page table is already filled when the instance is
    // built.
    instance = getInstance();
  }

  public static SocialInternalBase getInstance() {
    if (instance == null) {
      // The returned object is cast to SocialInternalBase, so whatever class StringUtils builds
      // from these two names must extend it.
      instance =
          (SocialInternalBase) StringUtils.newSubClassInstance(
              "com.jalvedex.social.internal.SocialInternal",
              "com.jalvedex.social.internal.SocialInternalBase");
    }
    return instance;
  }

  /**
   * Hashes "papaya social 1.7_<name>_<value>" with md5, using an empty name for null. For example,
   * a null name and value 42 hash the string "papaya social 1.7__42". Both score methods send this
   * result as the sig parameter.
   */
  private String computeScoreSignature(String name, int value) {
    return FileUtils.md5(StringUtils.format("%s_%s_%d", "papaya social 1.7",
        StringUtils.nullAsEmpty(name), value));
  }

  /**
   * Reads every getter once and builds a CopiedConfig from the values, so the SDK keeps the
   * settings as they were at initialize time.
   */
  private PPYSocial.Config copyConfig(Context context, PPYSocial.Config src) {
    String key = src.getApiKey();
    String chinaKey = src.getChinaApiKey();
    PPYSNSRegion snsRegion = src.getSNSRegion();
    String language = src.getPreferredLanguage();
    String googleKey = src.getAndroidMapsAPIKey();
    // Caps the registration threshold at 3. A configured 5 becomes 3, and 2 stays 2.
    int timeToShowRegistration =
        src.timeToShowRegistration() <= 3 ? src.timeToShowRegistration() : 3; // at most 3
    int bc = src.getBillingChannels();
    boolean lv = src.isLeaderboardVisible();
    boolean isSkip = src.isSkipEnabledInRegistration();
    @SuppressWarnings("rawtypes")
    Class rc = src.getRClass();
    return new CopiedConfig(key, chinaKey, snsRegion, language, googleKey,
        timeToShowRegistration, bc, lv, isSkip, rc);
  }

  /**
   * Iterates over a copy of each list, so a delegate that adds or removes delegates inside its
   * callback does not disturb the loop. Each delegate's exception is logged and the loop moves on
   * to the next delegate.
   */
  private void fireAccountChanged(int oldUID, int newUID) {
    ArrayList<PPYSocial.Delegate> copy = new ArrayList<PPYSocial.Delegate>(delegates);
    for (int i = 0; i < copy.size(); i++) {
      try {
        copy.get(i).onAccountChanged(oldUID, newUID);
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onAccountChanged");
      }
    }
    copy.clear();
    DelegateList<PPYSocial.Delegate> copyWeak =
        new DelegateList<PPYSocial.Delegate>(weakDelegates.size());
    copyWeak.addAll(weakDelegates);
    // Null entries from the weak list are skipped rather than called.
    for (int i = 0, size = copyWeak.size(); i < size; i++) {
      try {
        PPYSocial.Delegate delegate = copyWeak.get(i);
        if (delegate != null) {
          delegate.onAccountChanged(oldUID, newUID);
        }
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onAccountChanged on weak ref");
      }
    }
  }

  /**
   * Follows the same copy-then-notify pattern as fireAccountChanged, strong list first.
   * handleResponse calls it after command 4 has applied the new scores.
   */
  private void fireScoreUpdated() {
    ArrayList<PPYSocial.Delegate> copy = new ArrayList<PPYSocial.Delegate>(delegates);
    for (int i = 0; i < copy.size(); i++) {
      try {
        copy.get(i).onScoreUpdated();
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onScoreUpdated");
      }
    }
    copy.clear();
    DelegateList<PPYSocial.Delegate> copyWeak =
        new DelegateList<PPYSocial.Delegate>(weakDelegates.size());
    copyWeak.addAll(weakDelegates);
    for (int i = 0, size = copyWeak.size(); i < size; i++) {
      try {
        PPYSocial.Delegate delegate = copyWeak.get(i);
        if (delegate != null) {
          delegate.onScoreUpdated();
        }
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onScoreUpdated on weak ref");
      }
    }
  }

  /**
   * Follows the same copy-then-notify pattern, strong list first. Command 0 calls it after a login
   * and command 3 after a nickname change.
   */
  private void fireSessionUpdated() {
    ArrayList<PPYSocial.Delegate> copy = new ArrayList<PPYSocial.Delegate>(delegates);
    Logger.d("fireSessionUpdated: " + copy);
    for (int i = 0; i < copy.size(); i++) {
      try {
        copy.get(i).onSessionUpdated();
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onSessionUpdated");
      }
    }
    copy.clear();
    DelegateList<PPYSocial.Delegate> copyWeak =
        new DelegateList<PPYSocial.Delegate>(weakDelegates.size());
    copyWeak.addAll(weakDelegates);
    for (int i = 0, size = copyWeak.size(); i < size; i++) {
      try {
        PPYSocial.Delegate delegate = copyWeak.get(i);
        if (delegate != null) {
          delegate.onSessionUpdated();
        }
      }
      catch (Exception e) {
        Logger.w(e, "Failed to invoke onSessionUpdated on weak ref");
      }
    }
  }

  /**
   * Tries login while initTimes is below the configured threshold, or once the welcome page has
   * been shown before. Otherwise it shows the welcome page. For example, with a threshold of 3,
   * initTimes 3 and welcome_page 0, the welcome page opens.
   */
  private void initLogin(Context context) {
    if (initTimes < socialConfig.timeToShowRegistration()
        || settingDB.kvInt("welcome_page", 0) != 0)
      Papaya.loginManager.tryLogin();
    else {
      // The flag is saved before showing the welcome page, so the next call goes to tryLogin and
      // the welcome page appears only once.
      settingDB.kvSaveInt("welcome_page", 1, -1);
      this.showWelcome(context);
    }
  }

  /**
   * Reports missing permissions only through the log and a long toast. Initialization carries on
   * either way.
   */
  private void validateIntegration(Context context) {
    String[] invalidPermissions =
        validatePermissions(context, "android.permission.INTERNET",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE");
    if (invalidPermissions.length > 0) {
      StringBuilder sb =
          new StringBuilder(
              "Invalid Social SDK integration: required permissions are missing in AndroidManifest.xml");
      for (int i = 0; i < invalidPermissions.length; i++) {
        String permission = invalidPermissions[i];
        sb.append("\n\t").append(permission);
      }
      String err = sb.toString();
      Logger.e(err);
      Toast.makeText(context, err, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Returns an empty array when every permission passed in is granted.
   */
  private String[] validatePermissions(Context context, String... permission) {
    ArrayList<String> invalidPermissions = new ArrayList<String>();
    for (int i = 0; i < permission.length; i++) {
      String pms = permission[i];
      if (context.checkCallingOrSelfPermission(pms) != PackageManager.PERMISSION_GRANTED)
        invalidPermissions.add(pms);
    }
    return invalidPermissions.toArray(new String[invalidPermissions.size()]);
  }

  /**
   * Synchronized with removeDelegate. The contains check means that adding the same delegate twice
   * with the same flag leaves one entry.
   */
  public synchronized void addDelegate(PPYSocial.Delegate delegate, boolean isWeakRef) {
    if (isWeakRef) {
      if (!weakDelegates.contains(delegate))
        weakDelegates.add(delegate);
    }
    else {
      if (!delegates.contains(delegate))
        delegates.add(delegate);
    }
  }

  public void addPayment(Context context, PPYPayment payment) {
    this.addPayment(context, payment, false);
  }

  /**
   * When the welcome page is forced, it is opened instead and no purchase starts.
   */
  public void addPayment(Context context, PPYPayment payment, boolean isEnabledRecurringBilling) {
    if (isForceShowWelcome()) {
      showWelcome(context);
      return;
    }
    Analytics.trackEvent("Client_SDK_apis", "call_payment",
        Papaya.getApplicationContext().getPackageName(), 1);
    // The PurchaseFlow is built and not kept here.
    new PurchaseFlow(context, payment, isEnabledRecurringBilling);
  }

  /**
   * Needs initialize to have run first, because it closes settingDB and the stores directly.
   * Nulling apiKey makes isInitialized return false. Emptying the map means later named lookups
   * create new stores.
   */
  public void clear() {
    this.apiKey = null;
    this.socialConfig = null;
    this.settingDB.close();
    this.achievementDatabase.close();
    this.scoreDatabase.close();
    for (String name : scoreDatabases.keySet()) {
      scoreDatabases.get(name).close();
    }
    scoreDatabases.clear();
  }

  /**
   * Returns null when there is no application context. The image is given to LazyImageView as a
   * URL instead of being loaded here.
   */
  public OverlayMessage createOverlayMessage(String image, String title,
      View.OnClickListener onClickListener) {
    OverlayMessage overlay = null;

    if (Papaya.getApplicationContext() != null) {
      Application app = Papaya.getApplicationContext();
      OverlayTitleMessageView<LazyImageView> view =
          new OverlayTitleMessageView<LazyImageView>(app, new LazyImageView(app));

      ((LazyImageView) view.getImageView()).setImageUrl(image);
      view.getTextView().setText(title);
      overlay = new OverlayMessage(app, view, false);
      overlay.setOnClickListener(onClickListener);
    }
    return overlay;
  }

  public void dispose() {
    Papaya.quit();
  }

  public AchievementDatabase getAchievementDatabase() {
    return achievementDatabase;
  }

  public void getAchievementList(PPYAchievementDelegate delegate) {
    new AchievementRequest(delegate).getAchievementList();
  }

  public String getApiKey() {
    return apiKey;
  }

  /**
   * The int parameter is sent as the uid query value. getAvatarbodyUrlString differs only in the
   * path.
   */
  public String getAvatarUrlString(int appid) {
    return PapayaConfigBase.socialUrl + "getavatarhead" + "?uid=" + appid;
  }

  public String getAvatarbodyUrlString(int appid) {
    return PapayaConfigBase.socialUrl + "getavatar" + "?uid=" + appid;
  }

  public ScoreDatabase getScoreDatabase() {
    return scoreDatabase;
  }

  /**
   * A null or empty name returns the default store. Other names are created once and then cached.
   * For example, "weekly" opens a store named "com.jalvedex.social.score" followed by
   * md5("weekly").
   */
  public ScoreDatabase getScoreDatabase(String name) {
    if (StringUtils.isEmpty(name))
      return this.scoreDatabase;
    ScoreDatabase db = scoreDatabases.get(name);
    if (db == null) {
      db = new ScoreDatabase("com.jalvedex.social.score" + FileUtils.md5(name));
      scoreDatabases.put(name, db);
    }
    return db;
  }

  public PPYSocial.Config getSocialConfig() {
    return socialConfig;
  }

  /**
   * Element 0 of the array selects the command. Any exception inside a branch is caught and logged
   * below, so a malformed payload never reaches the caller.
   */
  public void handleResponse(JSONArray root) {

    if (root == null)
      return;
    PapayaConnection pc = PapayaConnection.getInstance();
    try {
      int cmd = root.optInt(0);
      switch (cmd) {
        // The old session is logged out and the session host closed before the connection fields
        // are overwritten. The fields are saved before any listener runs, and the host restarts
        // only after listeners have seen the new session.
        case 0: {
          // login succeeded
          DurationTrackerBase.getInstance().endTrack("client_login");
          DurationTrackerBase.getInstance().startTrack("client_firedatachange");
          PPYEventHandlerBase.getInstance().loginSuccess(System.currentTimeMillis());
          int oldUid = pc.getUID();
          Papaya.getSession().logout();
          Papaya.sessionHost.close();
          pc.setUID(root.optInt(1));
          pc.setSessionKey(root.optString(2));
          // Expiry is the current time in seconds plus the lifetime in element 3. For example,
          // 1000 s now plus 3600 gives 4600.
          pc.setExpirationDate(System.currentTimeMillis() / 1000l + root.optInt(3));
          pc.setNickname(root.optString(4));
          pc.setAppID(root.optInt(6));
          // Any positive value in element 7 turns dev mode on, and a missing value turns it off.
          // This overrides the key-based setting made in initialize.
          pc.setDev(root.optInt(7, 0) > 0);
          pc.sessionId = root.optString(8, null);
          pc.setSessionSecret(root.optString(9, null));
          pc.setSessionReceipt(root.optString(10, null));
          pc.setCasual(root.optInt(11, 0) == 1);
          int isTemporaryAccount = root.optInt(12, 0);
          // Tracked only for temporary accounts. The label is "1" when the device lists at least
          // one account.
          if (isTemporaryAccount == 1) {
            Analytics.trackEvent("Client_SDK_registration", "temporary_account",
                AppAccountManager.getWrapper().listAccounts().length > 0 ? "1" : "0", 6544);
          }
          if (Logger.verbose)
            Logger.d("session data: %s", root);
          pc.save();
          // An oldUid of 0, as on the first login, fires no account change. Logging in again as
          // the same user fires none either.
          if (oldUid > 0 && pc.getUID() != oldUid) {
            fireAccountChanged(oldUid, pc.getUID());
          }
          Papaya.getSession().fireDataStateChanged();
          fireSessionUpdated();
          Papaya.sessionHost.start();
          // Opens the billing purchase store for the newly set UID.
          BillingProvider.getBilling().initPurchaseDB(PapayaConnection.getInstance().getUID());
          break;
        }
        case 1: {
          Papaya.getSession().reupdateFriendList(root);
          break;
        }
        case 2:
          // empty message
          break;
        case 3: {
          // Keeps the current nickname when element 1 is missing.
          pc.setNickname(root.optString(1, pc.getNickname()));
          fireSessionUpdated();
          break;
        }
        // Ignored when not connected. Element 1 holds name and score pairs: ["a",10,"b",5] sets
        // a=10 and b=5. An odd-length array gives the last name 0. A missing array throws inside
        // the try and is logged by the outer catch.
        case 4: {
          if (pc.isConnected()) {
            JSONArray caches = root.optJSONArray(1);
            for (int i = 0; i < caches.length(); i += 2) {
              pc.setScore(caches.optString(i, null), caches.optInt(i + 1, 0));
            }
            if (Logger.verbose)
              Logger.d("cmd 4: " + root);
            fireScoreUpdated();
          }
          break;
        }
        // Shows an overlay with a link and a button. Lifetime defaults to 5000, gravity defaults
        // to bottom, and the margin is fixed at 90.
        case 5: {
          String imageUrl = root.optString(1);
          String title = root.optString(2);
          String url = root.optString(3);
          String btnLabel = root.optString(4);
          int lifetime = root.optInt(5, 5000);
          int gravity = ThreadUtils.toGravity(root.optString(6, "bottom"), Gravity.BOTTOM);
          int margin = 90;
          String type = root.optString(7);
          OverlayMessage.showSecondTitleMessage(imageUrl, title, url, btnLabel, lifetime, gravity,
              margin, type);
          break;
        }
        // A plain message overlay. The margin defaults to 100 but element 6 can override it.
        case 6: {
          String imageUrl = root.optString(1);
          String title = root.optString(2);
          String message = root.optString(3);
          int lifetime = root.optInt(4, 5000);
          int gravity = ThreadUtils.toGravity(root.optString(5, "bottom"), Gravity.BOTTOM);
          int margin = 100;
          margin = root.optInt(6, margin);
          OverlayMessage.showMessage(imageUrl, title, message, lifetime, gravity, margin);
          break;
        }
        // Elements 1 and 2 reset the two analytics trackers.
        case 7: {
          Analytics.resetTracker(root.optString(1));
          Analytics.resetGameTracker(root.optString(2));
          break;
        }
        // The session file sits in the app files directory and is named after
        // SocialConfigBase.apiKey. A missing or empty session deletes the file, and anything else
        // overwrites it. The casual flag is updated in both cases.
        case -3: {
          File sessionFile = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.apiKey);
          String session = root.optString(1, null);
          pc.setCasual(root.optInt(2, 0) == 1);
          if (StringUtils.isEmpty(session)) {
            FileUtils.deleteFile(sessionFile);
          }
          else {
            FileUtils.writeBytesToFile(sessionFile, StringUtils.getBytes(session));
          }
          break;
        }
        case -1: {
          PageCache.getInstance().updatePages(root);
          break;
        }
        // Element 2 has the form "<a>-<b>", and the part after the first dash is the server id.
        // For example, "7-42" gives 42. A value without a dash throws on the index and is logged
        // by the outer catch.
        case 71: {
          int result = root.optInt(1, 0);
          String keyField = root.optString(2);
          String key = keyField.split("-")[0];
          StringUtils.intValue(key);
          int serverId = StringUtils.intValue(keyField.split("-")[1]);
          // A result of 1 reports success with the id from element 3. Any other value reports
          // failure.
          if (result == 1) {
            ImageUploadListener.onImageUploaded(serverId, root.optInt(3));
          }
          else {
            ImageUploadListener.onImageUploadFailed(serverId);
          }
          break;
        }
        // Works like command -3, except that a non-empty session also saves the connection before
        // the file is written, and a login is always retried afterwards.
        case 10001: {
          File sessionFile = new File(Papaya.getApplicationContext().getFilesDir(), SocialConfigBase.apiKey);
          String session = root.optString(1, null);
          pc.setCasual(root.optInt(2, 0) == 1);
          if (StringUtils.isEmpty(session)) {
            FileUtils.deleteFile(sessionFile);
          }
          else {
            pc.save();
            FileUtils.writeBytesToFile(sessionFile, StringUtils.getBytes(session));
          }
          Papaya.loginManager.tryLogin();
          break;
        }
        // Turns off auto login, so the actions that check isForceShowWelcome send the user to the
        // welcome page until a connection exists. The welcome page is started with a null context.
        case -2: {
          autoLogin = false;
          showWelcome(null);
          break;
        }
        default:
          Logger.i("unknown payload cmd, %s", cmd);
          break;
      }
    }
    catch (Exception e) {
      Logger.e(e, "Failed to process payload %s", root);
    }
  }

  /**
   * All work is skipped unless Papaya.canInitialize allows it. Any exception shows a short toast
   * and is logged. If the failure comes before apiKey is set, isInitialized stays false.
   */
  public void initialize(final Context context, PPYSocial.Config config) {
    try {
      if (Papaya.canInitialize(context)) {
        final Context applicationContext = context.getApplicationContext();
        socialConfig = copyConfig(applicationContext, config);
        Papaya.initialize(applicationContext);
        Analytics.trackPageView("/sdk_init");
        Analytics.trackEvent("sdk", "init", applicationContext.getPackageName(), 0);
        applicationContext.getResources().getDisplayMetrics();
        validateIntegration(context);

        boolean contentProviderReady = false;
        try {
          ProviderInfo[] providers =
              applicationContext.getPackageManager().getPackageInfo(
                  applicationContext.getPackageName(),
                  PackageManager.GET_PROVIDERS).providers;
          if (providers != null) {
            for (int i = 0, len = providers.length; i < len; i++) {
              ProviderInfo pi = providers[i];
              if (pi != null) {
                if ("com.jalvedex.web.PapayaWebContentProvider".equals(pi.name)) {
                  ContentUris.cacheUriPrefix = "content://" + pi.authority + "/cache/";
                  contentProviderReady = true;
                  break;
                }
              }
            }
          }
        }
        catch (Exception e) {
          Logger.e("Failed to read the configuration of PPYSocialContentProvider: %s", e);
        }
        if (!contentProviderReady) {
          Logger.e("Failed to find the configuration of PPYSocialContentProvider");
        }
        // Uses the China key only when the region is CHINA, and the general key otherwise.
        apiKey =
            socialConfig.getSNSRegion() == PPYSNSRegion.CHINA ? socialConfig
                .getChinaApiKey() : socialConfig.getApiKey();
        LocationWrapper.getInstance().init(socialConfig);
        PapayaConnection.getInstance().setApiKey(apiKey);
        scoreDatabase = new ScoreDatabase("com.jalvedex.social.score");
        settingDB = DatabaseManager.getInstance().settingDB();
        achievementDatabase = new AchievementDatabase("com.jalvedex.social.achievement");
        // Dev mode is reset on every initialize and turned on only for keys starting with "dev-".
        PapayaConnection.getInstance().setDev(false);
        if (apiKey.startsWith("dev-")) {
          PapayaConnection.getInstance().setDev(true);
          ThreadUtils.showToast("Enabled dev mode of Papaya Social SDK", Toast.LENGTH_LONG);
        }
        // A stored 0 is treated as 1, and the value saved is the one used plus 1. On a first run,
        // 0 becomes 1 and 2 is saved. The next run reads 2 and saves 3.
        initTimes = settingDB.kvInt("init_times", 0);
        if (initTimes == 0) {
          initTimes = 1;
        }
        settingDB.kvSaveInt("init_times", initTimes + 1, -1);
        // Starts the login timer, which command 0 of handleResponse ends.
        DurationTrackerBase.getInstance().endTrack("client_initial");
        DurationTrackerBase.getInstance().startTrack("client_login");
        Papaya.loginManager.tryLogin();

        // LBS support is always logged as false.
        Logger
            .i(
                "Papaya Social SDK (%s/%d) is initialized. LBS support (%b)",
                SocialConfigBase.regionName,
                SocialConfigBase.buildNumber,
                false);
      }
    }
    catch (Exception e) {
      Toast.makeText(context, "Failed to initialize Papaya Social", Toast.LENGTH_SHORT).show();
      Logger.e(e, "Error occurred while initializing Papaya Social SDK");
    }
  }

  /**
   * True only when auto login was turned off by command -2, there is no connection, and no login
   * is in progress.
   */
  public boolean isForceShowWelcome() {
    boolean isForceShowWelcome =
        !autoLogin && !PapayaConnection.getInstance().isConnected()
            && !Papaya.loginManager.isLoggingin();
    if (Logger.verbose)
      Logger.d("autologin %b, isConnected %b, isLoggin %b", autoLogin, PapayaConnection
          .getInstance().isConnected(), Papaya.loginManager.isLoggingin());
    return isForceShowWelcome;
  }

  /**
   * Depends on apiKey alone, which initialize sets and clear nulls.
   */
  public boolean isInitialized() {
    return apiKey != null;
  }

  public void loadAchievement(int achievementID, PPYAchievementDelegate delegate) {
    new AchievementRequest(delegate).loadAchievement(achievementID);
  }

  /**
   * Returns without a request for an empty message. The query is
   * json_postnewsfeed?message=..&type=<privacy>, with &uri= added only for a non-null url. The
   * image, if any, is posted as "photo".
   */
  public void postNewsfeed(String message, String url, int privacy, byte[] image) {
    if (StringUtils.isEmpty(message))
      return;
    StringBuilder queryStr = new StringBuilder("json_postnewsfeed");
    queryStr.append("?message=").append(Uri.encode(message));
    queryStr.append("&type=").append(privacy);
    if (url != null)
      queryStr.append("&uri=").append(Uri.encode(url));
    UrlRequest request = new UrlRequest(NetUtils.createURL(queryStr.toString()), false);
    if (image != null)
      request.addPostParam("photo", image, 2);
    request.setDispatchable(true);
    request.start(true);
  }

  public void postNewsfeed(String message, String url, byte[] image) {
    // Uses privacy type 0.
    postNewsfeed(message, url, 0, image);
  }

  /**
   * The recommend dialog follows the registration prompt through RecommendAfterRegister, which
   * skips it for status 5.
   */
  public void recommendMyApp(final Context context, final String message) {
    ThreadUtils.showRegister(context, 10, false, new RecommendAfterRegister(context, message));

  }

  /**
   * Removes the delegate from both lists, and does nothing for a delegate in neither.
   */
  public synchronized void removeDelegate(PPYSocial.Delegate delegate) {
    delegates.remove(delegate);
    weakDelegates.remove(delegate);
  }

  /**
   * The request is started before it is returned, so the caller only tracks it.
   */
  public AwardRequest sendAward(PPYSocialAward award) {
    AwardRequest awardRequest = new AwardRequest(award);
    awardRequest.start(true);
    return awardRequest;
  }

  public void sendChallenge(final Context context,
      final PPYSocialChallengeRecord challenge,
      final PPYSocialQuery.QueryDelegate queryDelegate) {
    final SocialInternalBase socialInternal = this;
    ThreadUtils.showRegister(context, 12, false,
        new RegisterDialogs.RegisterCallback() {

          @Override
          public void onRegisterFinish(int status) {
            // Status 5 sends nothing. Otherwise a payload type of 0 sends the text payload and any
            // other type sends the binary payload.
            if (status != 5) {
              PPYSocialQuery query =
                  new PPYSocialQuery("w_send_challenge", queryDelegate);
              query.put("cid", challenge.getChallengeDefinitionID())
                  .put("rid", challenge.getReceiverUserID()).put("msg",
                      challenge.getMessage());
              if (challenge.getPayloadType() == 0) {
                query.put("payload", challenge.getPayload()).put("type",
                    challenge.getPayloadType());
              }
              else {
                query.put("payload", challenge.getPayloadBinary()).put("type",
                    challenge.getPayloadType());
              }
              socialInternal.submitQuery(query);
            }
          }
        });
  }

  public void sendFriendRequest(final Context context, final int userId,
      final PPYSocialQuery.QueryDelegate delegate) {
    ThreadUtils.showRegister(context, 11, false, new RegisterDialogs.RegisterCallback() {

      // Sends the reply whatever status the prompt returns, always with accept flag a=true.
      @Override
      public void onRegisterFinish(int status) {
        PPYSocialQuery query = new PPYSocialQuery("reply_friend_invitation", delegate);
        query.put("u", userId);
        query.put("a", true);
        submitQuery(query);
      }
    });
  }

  /**
   * Sends update=1 and stores the value as the cached score. updateScore sends update=0 and adds
   * to the cache instead. With a cached 100, setScore(20) leaves 20 while updateScore(20) leaves
   * 120.
   */
  public void setScore(final Context context, final int value, final String name) {
    final SocialInternalBase socialInternal = this;
    ThreadUtils.showRegister(context, 5, true,
        new RegisterDialogs.RegisterCallback() {

          @Override
          public void onRegisterFinish(int status) {
            StringBuilder queryStr = new StringBuilder("json_updatescore");
            queryStr.append("?update=1");
            queryStr.append("&value=").append(value);
            // A null name is left out of the query, while the signature hashes it as an empty
            // string.
            if (name != null) {
              queryStr.append("&name=").append(Uri.encode(name));
            }
            queryStr.append("&sig=").append(Uri.encode(socialInternal.computeScoreSignature(name, value)));
            UrlRequest request = new UrlRequest(NetUtils.createURL(queryStr.toString()), false);
            request.setDispatchable(true);
            request.start(true);
            // local caching
            socialInternal.getScoreDatabase(name).addScore(value);
            PapayaConnection.getInstance().setScore(name, value);
          }
        });
  }

  /**
   * Shows the registration prompt only when initTimes is 3, 6 or a positive multiple of 10. For
   * example, 20 prompts and 7 does not. The type must be a key in pageDefinitions, or pe is null
   * when its fields are read.
   */
  public void show(final Context context, final int type) {
    if (initTimes == 3 || initTimes == 6 || (initTimes % 10 == 0 && initTimes > 0)) {
      final SocialInternalBase socialInternal = this;
      ThreadUtils.showRegister(context, 1, true,
          new RegisterDialogs.RegisterCallback() {

            @Override
            public void onRegisterFinish(int status) {
              if (type == 10) {
                socialInternal.showLBS(context);
              }
              else {
                // For China, this replaces entry 15 in the shared table, and the change lasts for
                // later calls too.
                if (type == 15
                    && SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
                  pageDefinitions.put(15, new PageEntry(
                      "static_getpapayasv2", null));
                }
                PageEntry pe = pageDefinitions.get(type);
                Analytics.trackEvent("Client_SDK_apis", "call_showsocial", pe.url, 1);
                socialInternal.showWebActivity(context, pe.url, pe.title, pe.fromGame);
              }
            }
          });
      // Reset right after the prompt is scheduled, before its callback runs.
      this.initTimes = 0;
    } else {
      if (type == 10) {
        showLBS(context);
      }
      else {
        if (type == 15
            && SocialInternalBase.getInstance().getSocialConfig().getSNSRegion() == PPYSNSRegion.CHINA) {
          pageDefinitions.put(15, new PageEntry(
              "static_getpapayasv2", null));
        }
        PageEntry pe = pageDefinitions.get(type);
        Analytics.trackEvent("Client_SDK_apis", "call_showsocial", pe.url, 1);
        this.showWebActivity(context, pe.url, pe.title, pe.fromGame);
      }
    }
  }

  public void showBillingChannel(Context context, int papayas, boolean skip) {
    if (isForceShowWelcome()) {
      showWelcome(context);
    }
    else {
      // Requires the skip flag, the GLOBAL region and bit 0 of the billing channels before it
      // opens the checkout page with the papayas amount.
      if (skip && socialConfig.getSNSRegion() == PPYSNSRegion.GLOBAL
          // Google Checkout channel bit
          && (socialConfig.getBillingChannels() & 1) == 1) {
        AppNavigator.openPRIALink(null,
            StringUtils.format("static_googlecheckout?papayas=%d", papayas));
      }
      else {
        // The China page format has no placeholder, so the papayas amount is not sent.
        if (socialConfig.getSNSRegion() == PPYSNSRegion.CHINA)
          AppNavigator.openPRIALink(null, StringUtils.format("static_getpapayasv2", papayas));
        else
          AppNavigator.openPRIALink(null,
              StringUtils.format("static_getpapayas?papayas=%d", papayas));
      }
    }
  }

  public void showHome(Context context, int tab) {
    AppNavigator.openHome(ThreadUtils.contextAsActivity(context), tab);
  }

  /**
   * Never opens an LBS page. It shows either the welcome page or a toast.
   */
  public void showLBS(Context context) {
    if (isForceShowWelcome()) {
      this.showWelcome(context);
    }
    else {
      ThreadUtils.showToast("LBS is not enabled", Toast.LENGTH_LONG);
    }
  }

  /**
   * Global uses entry 5, which has fromGame true. Local uses entry 6, which has fromGame false. A
   * non-null name is URL-encoded into the query.
   */
  public void showLeaderboard(Context context, String name, boolean isGlobal) {
    PageEntry pe;
    if (isGlobal) {
      pe = pageDefinitions.get(5);
    }
    else {
      pe = pageDefinitions.get(6);
    }
    String url = pe.url;
    if (name != null)
      url += "?name=" + Uri.encode(name);
    this.showWebActivity(context, url, pe.title, pe.fromGame);
  }

  public void showURL(Context context, String url) {
    try {
      if (StringUtils.isNotEmpty(url)) {
        if (url.startsWith("lbs://")) {
          this.showLBS(context);
        }
        else if (url.startsWith("login://")) {
          this.showWelcome(context);
        }
        else
          this.showWebActivity(context, url, null, true);
      }
    }
    catch (Exception e) {
      Logger.w(e, "failed to showURL: " + url);
    }
  }

  /**
   * Every page open from show, showLeaderboard and showURL passes through this forced-welcome
   * check, and any error is logged.
   */
  public void showWebActivity(Context context, String pageUrl, String title,
      boolean fromGame) {
    try {
      if (isForceShowWelcome()) {
        showWelcome(context);
        return;
      }
      AppNavigator.openPRIALinkFromGame(context, pageUrl, title, fromGame, null);
    }
    catch (Exception e) {
      Logger.e(e, "Failed to show web activity");
    }
  }

  public void showWelcome(Context context) {
    // The intent is built on the application context, while the context given here, which can be
    // null, is passed to the navigator.
    Intent welcome = new Intent(Papaya.getApplicationContext(), SocialRegistrationActivity.class);
    AppNavigator.startActivity(context, welcome);
  }

  /**
   * Starts the request with false, while the UrlRequest and award calls in this class use true.
   * The request is returned for tracking.
   */
  public QueryRequest submitQuery(PPYSocialQuery query) {
    QueryRequest request = new QueryRequest(query);
    request.start(false);
    return request;
  }

  /**
   * Returns the query object rather than the request that was started.
   */
  public PPYSocialQuery updateChallengeStatus(int requestId, int status,
      PPYSocialQuery.QueryDelegate delegate) {
    PPYSocialQuery query = new PPYSocialQuery("w_update_challenge_status", delegate);
    query.put("rid", requestId).put("status", status);
    submitQuery(query);
    return query;
  }

  public void updateScore(final Context context, final int value, final String name) {
    final SocialInternalBase socialInternal = this;
    ThreadUtils.showRegister(context, 5, true,
        new RegisterDialogs.RegisterCallback() {

          @Override
          public void onRegisterFinish(int status) {
            StringBuilder queryStr = new StringBuilder("json_updatescore");
            queryStr.append("?update=0");
            queryStr.append("&value=").append(value);
            if (name != null) {
              queryStr.append("&name=").append(Uri.encode(name));
            }
            queryStr.append("&sig=").append(Uri.encode(socialInternal.computeScoreSignature(name, value)));
            UrlRequest request = new UrlRequest(NetUtils.createURL(queryStr.toString()), false);
            request.setDispatchable(true);
            request.start(true);
            // local caching
            PapayaConnection pc = PapayaConnection.getInstance();
            pc.setScore(name, pc.getScore(name) + value);
          }
        });
  }

  /**
   * Posts the image as "photo" to json_uploadscreenshot, without the dispatchable flag that
   * postNewsfeed sets.
   */
  public void uploadPictrue(final byte[] image) {
    UrlRequest request = new UrlRequest(NetUtils.createURL("json_uploadscreenshot"), false);
    request.addPostParam("photo", image, 2);
    request.start(true);
  }

  /**
   * fromGame is not final so that the one-argument constructor can clear it after chaining.
   */
  static final class PageEntry {
    public boolean fromGame;
    public final String url;
    public final String title;

    PageEntry(String url) {
      // The cast chooses the two-argument constructor, which sets fromGame to true. It is then set
      // back to false.
      this(url, (String) null);
      this.fromGame = false;
    }

    PageEntry(String url, String title) {
      this.fromGame = true;
      this.url = url;
      this.title = title;
    }
  }

  /**
   * Opens RecommendDialog on the handler thread after registration, unless the status is 5.
   */
  static final class RecommendAfterRegister implements RegisterDialogs.RegisterCallback {
    final Context context;
    final String message;

    RecommendAfterRegister(Context context, String message) {
      this.context = context;
      this.message = message;
    }

    @Override
    public final void onRegisterFinish(int status) {
      if (status == 5) {
        return;
      }
      ThreadUtils.runInHandlerThread(new Runnable() {
        @Override
        public final void run() {
          new RecommendDialog(RecommendAfterRegister.this.context, RecommendAfterRegister.this.message).show();
        }
      });
    }
  }

  /**
   * Sends send_friend_request with the stored uid through PPYSocial.query, unless the status is 5.
   */
  static final class FriendRequestAfterRegister implements RegisterDialogs.RegisterCallback {
    private PPYSocialQuery.QueryDelegate delegate;
    private int friendUid;

    FriendRequestAfterRegister(final PPYSocialQuery.QueryDelegate queryDelegate, final int uid) {
      this.delegate = queryDelegate;
      this.friendUid = uid;
    }

    @Override
    public final void onRegisterFinish(final int status) {
      if (status != 5) {
        final PPYSocialQuery ppySocialQuery = new PPYSocialQuery("send_friend_request", this.delegate);
        ppySocialQuery.put("uid", this.friendUid);
        PPYSocial.query(ppySocialQuery);
      }
    }
  }
}
