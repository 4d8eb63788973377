package com.jalvedex.web;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.HtmlRefRewriter;
import com.jalvedex.cache.PageCache;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.SocialRegistrationActivity;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.utils.CountryCodeActivity;
import com.jalvedex.view.AvatarBar;
import com.jalvedex.view.HorizontalBar;
import com.jalvedex.view.MaskLoadingView;
import com.jalvedex.view.WebAlertDialog;
import com.welvodor.Papaya.PapayaMain;
import com.welvodor.Papaya.PapayaSocial;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.SdkServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The SDK's web screens opened from the game: pages from the server stand-in and the script bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;
    private ActivityController<WebActivity> screen;

    @Before
    public void start() throws Exception {
        // Ends any SDK left by an earlier test before a new server and game start.
        quitTheSdk();
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        game = Robolectric.buildActivity(Babel3d.class).setup();
        // Every test here begins with the player logged in.
        waitFor("the log-in", () -> PapayaMain.isConnected() && Papaya.getSession().isLoggedIn());
    }

    @After
    public void stop() {
        // screen is set only by openedScreen, so tests that open no screen leave it null; it is
        // torn down before the game that opened it.
        if (screen != null)
            screen.pause().stop().destroy();
        game.pause().stop().destroy();
        quitTheSdk();
        server.stop();
    }

    /** Starts the web screen that the game asked for, as the system would. */
    private WebActivity openedScreen() {
        // Each call takes the next started activity, so two screens opened in a row need two
        // calls.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // Built with the game's intent, so the screen reads the URL and tab extras it was given.
        screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return screen.get();
    }

    private static String loaded(PageView page) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page).getLastLoadDataWithBaseURL();
        // Null until the page's HTML has been handed to the web view.
        return data == null ? null : data.data;
    }

    /** Waits for the top page of the screen to be loaded, lets the web view finish it, and returns it. */
    private PageView page(WebActivity screen, String name) throws InterruptedException {
        waitFor(name, () -> {
            PageView page = screen.getController().getTopWebView();
            // The leading "/" keeps "static_home" from matching a page named "my_static_home".
            return page != null && page.getPapayaURL().getPath().endsWith("/" + name) && loaded(page) != null;
        });
        PageView page = screen.getController().getTopWebView();
        // Robolectric's web view never finishes a page by itself, so its client is told here, as a
        // real web view would.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getPapayaURL().toString());
        return page;
    }

    private WebActivity home() throws InterruptedException {
        PapayaSocial.onShowHome();
        return openedScreen();
    }

    /** Follows a link of the page, as its web view does when it is tapped. */
    private static void click(PageView page, String url) {
        // True means the SDK handled the papaya link itself instead of letting the web view load
        // it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last script that the SDK ran in the page. */
    private static String lastScript(PageView page) {
        // The SDK posts scripts to the main looper; idling first makes the last loaded
        // "javascript:" URL current.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void homeOpensWithThePageFromTheServer() throws Exception {
        WebActivity home = home();

        assertEquals("home", home.getTabName());
        PageView page = page(home, "static_home");
        String html = loaded(page);
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(html, html.contains("<title>Home</title>") && html.contains("function ppy_onAjaxFinished"));
        // Includes are resolved before the page is loaded, so none is left in the HTML.
        assertFalse(html, html.contains("include("));
        List<String> received = server.received();
        assertTrue(received.toString(), received.contains("http misc/json_update?version=181&identifier=com.jalvedex.socialsdk.new.lite&db_version=0"));
        assertTrue(received.toString(), received.stream().anyMatch(line -> line.startsWith("http misc/page?name=static_home&")));
        assertTrue(received.toString(), received.stream().anyMatch(line -> line.startsWith("http misc/include?name=ppy_script&")));
    }

    @Test
    public void anAjaxCallReturnsTheServersAnswerToThePage() throws Exception {
        // The answer names the caller's uid, which shows the request ran in the player's session.
        server.endpoint("json_greet", request -> "hello " + request.param("name") + " from " + request.user().uid);
        PageView page = page(home(), "static_home");
        WebScriptBase script = page.getPapayaScript();

        script.ajaxStart_url_callback_("r1", "json_greet?name=ann", 1);
        // Status 1 in the callback means the answer is ready to read.
        waitFor("the answer", () -> ("javascript:ppy_onAjaxFinished('r1', 1, 'json_greet?name=ann')").equals(lastScript(page)));
        assertEquals("hello ann from " + Papaya.getSession().getUserID(), script.ajaxGet_convert_("r1", 0));
        // An answer is handed out once; a second read of the same id gives null.
        assertNull(script.ajaxGet_convert_("r1", 0)); // read once
        // The ajax call reaches the server over the tcp connection, recorded with its full URL.
        assertTrue(server.received().stream().anyMatch(line -> line.startsWith("tcp [400, http://localhost:8080/social/json_greet?name=ann")));

        script.ajaxStart_url_callback_("r2", "json_unknown", 1);
        // An endpoint the server lacks reports status 0 and leaves nothing to read.
        waitFor("the failure", () -> ("javascript:ppy_onAjaxFinished('r2', 0, 'json_unknown')").equals(lastScript(page)));
        assertNull(script.ajaxGet_convert_("r2", 0));
    }

    @Test
    public void potpSendReachesTheServerAndItsReplyThePage() throws Exception {
        // Echoes element 1 of the message: for "[42]" sent on 5001 the server gets [5001, 42] and
        // answers [5001,"echo",42].
        server.command(5001, (session, message) -> session.send(5001, "echo", message.get(1)));
        PageView page = page(home(), "static_home");
        WebScriptBase script = page.getPapayaScript();

        // The page registers for 5001 before sending, so the reply is passed to onPotpData.
        script.potpRegister(5001);
        script.potpSend(5001, "[42]");
        waitFor("the reply", () -> String.valueOf(lastScript(page)).contains("onPotpData"));
        assertTrue(server.received().contains("tcp [5001, 42]"));
        assertEquals("javascript:if (typeof(window.onPotpData) == 'function') { onPotpData('[5001,\"echo\",42]') }",
                lastScript(page));
    }

    @Test
    public void dbStorageKeepsWhatThePageSetsInItsScope() throws Exception {
        WebActivity home = home();
        WebScriptBase script = page(home, "static_home").getPapayaScript();

        script.db_scope_key_value_life_("prefs", 1, "size", "big", -1); // this page's, never expiring
        script.db_scope_key_value_life_("prefs", 2, "color", "red", -1); // this screen's
        script.db_scope_key_value_("prefs", 2, "color", "blue"); // a kept key takes a new value
        script.db_scope_key_value_life_("prefs", 6, "sound", "on", -1); // the app's, in a file
        script.db_scope_key_value_life_("prefs", 2, "token", "t1", 0); // expired at once
        script.db_scope_key_value_("prefs", 2, "lang", "en"); // a new key
        assertEquals("en", script.db_scope_key_("prefs", 2, "lang"));
        assertEquals("big", script.db_scope_key_("prefs", 1, "size"));
        assertEquals("blue", script.db_scope_key_("prefs", 2, "color"));
        assertEquals("on", script.db_scope_key_("prefs", 6, "sound"));
        assertNull(script.db_scope_key_("prefs", 2, "token"));

        // slidenewpage opens the next page in the same screen: the screen's and the app's values
        // carry over, the page's does not.
        click(home.getController().getTopWebView(), "papaya://slidenewpage?static_friends");
        WebScriptBase next = page(home, "static_friends").getPapayaScript();
        assertEquals("blue", next.db_scope_key_("prefs", 2, "color"));
        assertEquals("on", next.db_scope_key_("prefs", 6, "sound"));
        assertNull(next.db_scope_key_("prefs", 1, "size"));
    }

    @Test
    public void aGoLinkOpensTheNamedPageInItsTab() throws Exception {
        PageView page = page(home(), "static_home");

        // A go link to another tab opens a new screen, unlike the go~home link in
        // backReturnsToThePreviousPage.
        click(page, "papaya://go~friends?static_friends");
        WebActivity friends = openedScreen();
        assertEquals("friends", friends.getTabName());
        assertTrue(loaded(page(friends, "static_friends")).contains("<title>Friends</title>"));
    }

    @Test
    public void aPageThatTheServerLacksShowsTheErrorAndClosesTheScreen() throws Exception {
        click(page(home(), "static_home"), "papaya://go~game?static_missing");
        WebActivity missing = openedScreen();

        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to load the page", shadowOf(error).getMessage().toString());
        // Dismissing the error finishes the screen instead of leaving it empty.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(missing.isFinishing());
    }

    /** A page that the server's update marks changed is fetched again; while that fails, the kept copy shows. */
    @Test
    public void aChangedPageShowsItsKeptCopyWhenTheServerFails() throws Exception {
        WebActivity home = home();
        PageView first = page(home, "static_home"); // fetched and kept
        // A version one past the kept one, listing static_home, marks that page changed.
        String update = "{\"version\": " + (PageCache.getInstance().getVersion() + 1) + ", \"updates\": [\"static_home\", 0]}";
        server.endpoint("misc/json_update", request -> update);
        // Every page fetch now fails with 503.
        server.endpoint("misc/page", request -> { throw new SdkServer.Refused(503, "down"); });
        PageCache.getInstance().sendUpdateRequest();
        // The update must be taken in before the link is followed, or the page would be served as
        // unchanged.
        waitFor("the update", () -> PageCache.getInstance().getUpdateStatus() == 2);

        click(first, "papaya://slidenewpage?static_home");
        waitFor("the page", () -> home.getController().getHistories().size() == 2 && loaded(home.getController().getTopWebView()) != null);
        // The refetch failed, yet the kept copy of the page is shown.
        assertTrue(loaded(home.getController().getTopWebView()).contains("<title>Home</title>"));
    }

    @Test
    public void theWelcomeOpensAndItsSkipClosesIt() throws Exception {
        SocialInternalBase.getInstance().showWelcome(game.get());
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SocialRegistrationActivity welcome = Robolectric.buildActivity(SocialRegistrationActivity.class, intent).setup().get();
        PageView page = page(welcome, "static_welcome");
        assertTrue(loaded(page).contains("<title>Welcome</title>"));

        WebScriptBase script = page.getPapayaScript();
        assertEquals(1, script.isSkipEnabled()); // the game lets the player skip
        script.autoLogin(); // what the skip does: this device's player logs in, and the welcome closes
        script.back();
        // Two json_login requests in all, the second from autoLogin; the new session key belongs
        // to a user the server knows.
        waitFor("the log-in", () -> welcome.isFinishing()
                && server.received().stream().filter(line -> line.startsWith("http json_login")).count() == 2
                && server.userBySessionKey(PapayaConnection.getInstance().getSessionKey()) != null);
    }

    @Test
    public void backReturnsToThePreviousPage() throws Exception {
        WebActivity home = home();
        PageView first = page(home, "static_home");
        click(first, "papaya://go~home?static_friends"); // the tab of this screen: a page of its history
        PageView second = page(home, "static_friends");
        assertEquals(2, home.getController().getHistories().size());
        // The earlier page stays in the screen, hidden, so going back needs no reload.
        assertEquals(View.INVISIBLE, first.getVisibility());

        second.getPapayaScript().back();
        shadowOf(Looper.getMainLooper()).idle();
        // Back shows the same PageView object again, not a fresh load of the page.
        assertEquals(first, page(home, "static_home"));
        assertEquals(1, home.getController().getHistories().size());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertFalse(home.isFinishing());

        first.getPapayaScript().back(); // nothing to go back to: the screen closes
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void viewsAndDialogsThatThePageCreatesCallItBack() throws Exception {
        PageView page = page(home(), "static_home");
        WebScriptBase script = page.getPapayaScript();

        script.horibarCreate_json_x_y_w_h_("tabs", "{\"buttons\":[{\"text\":\"All\"},{\"text\":\"Mine\",\"action\":\"showMine()\"}],\"active\":0}", 0, 0, 320, 40);
        script.horibarShow_("tabs");
        shadowOf(Looper.getMainLooper()).idle();
        // A created bar is added as the page's last child.
        HorizontalBar bar = (HorizontalBar) page.getChildAt(page.getChildCount() - 1);
        assertEquals("All", ((Button) bar.getChildAt(0)).getText().toString());
        assertTrue(bar.getChildAt(0).isSelected());
        // "Mine" has its own action, which runs as the page's script.
        bar.getChildAt(1).performClick();
        assertEquals("javascript:showMine()", lastScript(page));
        assertTrue(bar.getChildAt(1).isSelected());
        bar.getChildAt(0).performClick(); // no action: the page hears which bar was tapped
        assertEquals("javascript:onHoribarTapped('tabs', 0)", lastScript(page));

        script.indicatorCreate_x_y_w_h_("busy", 10, 20, 30, 40);
        shadowOf(Looper.getMainLooper()).idle();
        // The frame comes back as it was set: x, y, width, height.
        assertEquals("[10, 20, 30, 40]", script.indicatorFrame_("busy"));

        script.avatarBarCreate_json_x_y_w_h_("friends", "{\"items\":[]}", 0, 40, 320, 60);
        script.avatarBarShow_("friends");
        shadowOf(Looper.getMainLooper()).idle();
        AvatarBar avatars = (AvatarBar) page.getChildAt(page.getChildCount() - 1);
        script.avatarBarDispose_("friends");
        shadowOf(Looper.getMainLooper()).idle();
        // Disposing of the bar removes it from the page.
        assertNull(avatars.getParent());

        script.alertShow_("{\"title\":\"Leave?\",\"text\":\"Your changes go.\",\"buttons\":[\"Stay\",\"Leave\"],\"callback\":\"onLeave\"}");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your changes go.", shadowOf(alert).getMessage().toString());
        // The second of two buttons sits on the neutral button.
        assertEquals("Leave", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The callback gets the tapped button's index: "Leave" is 1.
        assertEquals("javascript:onLeave(1, '')", lastScript(page));

        // A null title becomes "", a null second button hides the neutral one, and a null callback
        // falls back to onAlertTapped.
        script.alertShow_("{\"title\":null,\"text\":\"Saved.\",\"callback\":null,\"buttons\":[\"Close\",null]}"); // the defaults
        shadowOf(Looper.getMainLooper()).idle();
        alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("", shadowOf(alert).getTitle().toString());
        assertEquals(View.GONE, alert.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:onAlertTapped(0, '')", lastScript(page));
    }

    /** A geocoder that finds the address of a street corner of two lines wherever it is asked. */
    @Implements(Geocoder.class)
    public static class CornerGeocoder {
        /**
         * Whatever the coordinates, the same address of two lines comes back.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "1 Main Street");
            address.setAddressLine(1, "Springfield");
            return Arrays.asList(address);
        }
    }

    @Test
    @Config(shadows = CornerGeocoder.class)
    public void thePositionThatThePageAsksForHoldsTheWholeAddress() throws Exception {
        WebScriptBase script = page(home(), "static_home").getPapayaScript();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.5);
        here.setLongitude(2.25);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(here);

        script.startLocationManager();
        // Latitude and longitude come back as strings, and the address lines are joined with ", ".
        assertEquals("[\"48.5\",\"2.25\",\"1 Main Street, Springfield\"]", script.getCurrentPos());
        script.stopLocationManager();
    }

    @Test
    public void aPagesFileResolvesAgainstThePageAndACdnFileAgainstTheCdn() throws Exception {
        URL base = page(home(), "static_home").getPapayaURL();
        // A papaya_cache_file ref resolves against the page's URL, a papaya_cdn_file ref against
        // cfUrl.
        assertEquals("<img src='" + new URL(base, "pic.png") + "'><img src='" + new URL(PapayaConfigBase.cfUrl, "pic.png") + "'>",
                HtmlRefRewriter.createLocalRefHtml("<img src='papaya_cache_file://pic.png'><img src='papaya_cdn_file://pic.png'>", base, false, false));
    }

    @Test
    public void aFacebookLogInThatTheServerAnswersBadlyEndsInAnError() throws Exception {
        // A plain-text answer where the log-in expects a reply it can use.
        server.endpoint("fb_login", request -> "Service unavailable");
        WebActivity home = home();
        WebScriptBase script = page(home, "static_home").getPapayaScript();
        ViewGroup layout = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The loading mask is the second child of the screen's layout; it must be hidden once the
        // error shows.
        MaskLoadingView loading = (MaskLoadingView) layout.getChildAt(1);

        script.facebookLogin();
        waitFor("the error", () -> ShadowAlertDialog.getLatestAlertDialog() instanceof WebAlertDialog
                && loading.getVisibility() == View.GONE);
        assertEquals("Failed to connect with facebook", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Holds the lock of the file that it is given until its input closes, as another process of the app would. */
    public static class FileLocker {
        public static void main(String[] args) throws Exception {
            // Opened read-write because an exclusive lock needs write access.
            FileChannel channel = new RandomAccessFile(args[0], "rw").getChannel();
            channel.lock();
            // Tells the test the lock is held; the test tries the file only after reading this
            // line.
            System.out.println("locked");
            // Blocks until the test ends the process, which releases the lock.
            System.in.read();
        }
    }

    @Test
    public void theProvidersPairsStayWhenAnotherProcessHoldsTheFile() throws Exception {
        page(home(), "static_home");
        assertEquals(1, PapayaWebContentProvider.savePorvider("user", "ann"));
        File file = CacheManagerBase.getWebCache().getCacheFile(PapayaWebContentProvider.CONTENT_URI.toString());
        // Java file locks belong to the whole JVM, so the lock must be held by a separate process
        // for the SDK's own attempt to fail.
        Process locker = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), FileLocker.class.getName(), file.getPath()).start();
        try {
            assertEquals("locked", new BufferedReader(new InputStreamReader(locker.getInputStream())).readLine());
            // With the file locked, saving and deleting report 0 and change nothing.
            assertEquals(0, PapayaWebContentProvider.savePorvider("level", "3"));
            assertEquals(0, PapayaWebContentProvider.deletePorvider("user"));
        } finally {
            locker.destroy();
        }
        // Once the lock is gone, the first pair is still there.
        assertEquals("ann", PapayaWebContentProvider.queryProvider("user"));
    }

    @Test
    public void aShowcountryLinkHandsTheChosenCountryToThePage() throws Exception {
        WebActivity home = home();
        PageView page = page(home, "static_home");

        click(page, "papaya://showcountry~onCountry");
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CountryCodeActivity.class.getName(), request.intent.getComponent().getClassName());
        CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) countries.findViewById(android.R.id.content)).getChildAt(0);
        int france = 0;
        // Searches the list for France; a missing entry runs off the adapter and fails the test.
        while (!"France".equals(list.getAdapter().getItem(france)))
            france++;
        list.performItemClick(null, france, france);
        assertTrue(countries.isFinishing());

        // Robolectric does not deliver the result itself, so it is handed to the screen here.
        shadowOf(home).receiveResult(request.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        // The page's callback gets the country code and its name.
        assertEquals("javascript:onCountry('FR', 'France')", lastScript(page));
    }

    @Test
    public void aClearcacheLinkEmptiesTheWebCache() throws Exception {
        PageView page = page(home(), "static_home");
        String key = "http://localhost:8080/social/pic.png";
        // A saved entry exists as a file in the cache.
        assertTrue(CacheManagerBase.getWebCache().saveBytesWithKey(key, new byte[] {1, 2, 3}));
        assertTrue(CacheManagerBase.getWebCache().getCacheFile(key).exists());

        click(page, "papaya://clearcache");
        // The file on disk, not only a cached entry, must go.
        waitFor("the cache to be cleared", () -> !CacheManagerBase.getWebCache().getCacheFile(key).exists());
    }

    @Test
    public void aNewHeadPhotoIsUploadedAndItsIdHandedToThePage() throws Exception {
        WebActivity home = home();
        PageView page = page(home, "static_home");

        click(page, "papaya://changehp");
        ListView choices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Take a photo", choices.getAdapter().getItem(0).toString());
        // Item 0 is "Take a photo", which starts the camera.
        choices.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());

        // Without an output URI the camera returns its picture as a bitmap in the "data" extra.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        shadowOf(home).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        waitFor("the upload", () -> String.valueOf(lastScript(page)).contains("photouploaded("));
        assertEquals("javascript:if (typeof(window.photouploaded) == 'function') { photouploaded(1, 1, 1) }", lastScript(page));
        // The upload's tag is the screen's identity hash and the request code joined by "-": hash
        // 1234 and code 5 give "1234-5".
        String tag = System.identityHashCode(home) + "-" + camera.requestCode;
        assertTrue(server.received().contains("http json_uploadphoto?type=head&tag=" + tag));
    }
}
