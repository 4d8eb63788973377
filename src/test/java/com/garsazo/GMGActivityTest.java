package com.garsazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.time.Duration;

import com.welvodor.babelrising3d.Babel3d;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GMGActivityTest {

    private static final String PORTAL = "http://localhost:8080";

    /** GMGActivity reading no gmg/config.xml: the framework's assets hold none. */
    public static class WithoutConfig extends GMGActivity {
        @Override
        public AssetManager getAssets() {
            // Every asset read goes to the framework's assets, so opening gmg/config.xml fails the
            // same way as in an app that ships no such file.
            return Resources.getSystem().getAssets();
        }
    }

    private static GMGActivity portal() {
        return Robolectric.buildActivity(GMGActivity.class).setup().get();
    }

    @Test
    public void gameOpensThePortalAtTheEndpointForThisDevice() {
        ShadowBuild.setModel("Test Phone");
        ShadowBuild.setVersionRelease("15");
        Babel3d game = Robolectric.buildActivity(Babel3d.class).setup().get();
        Intent started;
        ShadowActivity shadowGame = shadowOf(game);
        // The game can start other activities before the portal, so earlier starts are skipped
        // until the one for GMGActivity appears; if none does, started becomes null and the loop
        // throws.
        do {
            started = shadowGame.getNextStartedActivity();
        } while (!GMGActivity.class.getName().equals(started.getComponent().getClassName()));

        GMGActivity portal = Robolectric.buildActivity(GMGActivity.class, started).setup().get();

        assertFalse(portal.isFinishing());
        // Model and release come from ShadowBuild above, and their spaces are percent-encoded:
        // "Android 15" becomes Android%2015 and "Test Phone" becomes Test%20Phone.
        assertEquals(PORTAL + "/mobile/index/xlarge/0/os/Android%2015/device/Test%20Phone/bid/1",
                shadowOf(portal.webView).getLastLoadedUrl());
    }

    @Test
    public void offlineTheBundledPageShowsUnlessThePageCachedThePortal() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        GMGActivity portal = portal();

        assertEquals("file:///android_asset/gmg/gmg_phone.html", shadowOf(portal.webView).getLastLoadedUrl());
        // Throws if the bundled page is not in the assets, so the URL above points at a file that
        // exists.
        portal.getAssets().open("gmg/gmg_phone.html").close();

        Object bridge = shadowOf(portal.webView).getJavascriptInterface("GmgBridge");
        // Once the page reports that it has cached the portal, later starts load it from the cache
        // even offline.
        bridge.getClass().getMethod("cached").invoke(bridge);
        // The cache mode is chosen when the activity starts, so a new activity is built.
        portal = portal();
        assertEquals(WebSettings.LOAD_CACHE_ONLY, portal.webView.getSettings().getCacheMode());
        assertTrue(shadowOf(portal.webView).getLastLoadedUrl().startsWith(PORTAL + "/mobile/index/"));

        // Once the cache is cleared, the offline start falls back to the bundled page.
        bridge.getClass().getMethod("clearCache").invoke(bridge);
        assertEquals("file:///android_asset/gmg/gmg_phone.html", shadowOf(portal().webView).getLastLoadedUrl());
    }

    @Test
    public void outsideLinksGoToAViewerAndPortalLinksStay() {
        GMGActivity portal = portal();
        WebViewClient client = shadowOf(portal.webView).getWebViewClient();

        // Returning true keeps the WebView from loading the link; a viewer intent is started
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(portal.webView, "http://other.example/news"));
        Intent viewer = shadowOf(portal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.parse("http://other.example/news"), viewer.getData());

        // False lets the WebView load portal links itself, and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(portal.webView, PORTAL + "/mobile/games"));
        assertNull(shadowOf(portal).getNextStartedActivity());
    }

    @Test
    public void tapjoyLinksOpenTheOfferWall() {
        Robolectric.buildActivity(Babel3d.class).setup();
        GMGActivity portal = portal();
        // Starts and logs from the setup are cleared so the checks below see only what the tapjoy
        // link does.
        shadowOf(portal).clearNextStartedActivities();
        ShadowLog.clear();

        assertTrue(shadowOf(portal.webView).getWebViewClient()
                .shouldOverrideUrlLoading(portal.webView, "tapjoy://offers"));
        assertNull(shadowOf(portal).getNextStartedActivity());
        assertEquals("showOffers", ShadowLog.getLogsForTag("TapjoyConnect").get(0).msg);
    }

    @Test
    public void missingConfigClosesAtOnce() {
        GMGActivity portal = Robolectric.buildActivity(WithoutConfig.class).setup().get();

        assertTrue(portal.isFinishing());
        // The activity finishes before it creates its WebView.
        assertNull(portal.webView);
    }

    @Test
    public void closesAfterTheStillTimeWithoutScrolling() {
        GMGActivity portal = portal();
        // The still timer starts when the page finishes loading.
        shadowOf(portal.webView).getWebViewClient().onPageFinished(portal.webView, PORTAL);

        // 20 s still, then a scroll, then 20 s more: still not finishing, so scrolling restarts
        // the timer and the still time is over 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        portal.webView.scrollTo(0, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(portal.isFinishing());

        // 31 s after the scroll it has finished, so the still time is at most 31 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(portal.isFinishing());
    }

    @Test
    public void thePageReachesTheBridge() throws Exception {
        GMGActivity portal = portal();
        Object bridge = shadowOf(portal.webView).getJavascriptInterface("GmgBridge");
        assertNotNull(bridge);
        for (String name : new String[] {"goBack", "cached", "clearCache", "getLevel", "isLowerThan2_2"}) {
            // On API 17 and later, page scripts can only call methods annotated with
            // @JavascriptInterface.
            assertNotNull(name, bridge.getClass().getMethod(name).getAnnotation(JavascriptInterface.class));
        }

        bridge.getClass().getMethod("goBack").invoke(bridge);
        // goBack closes the portal.
        assertTrue(portal.isFinishing());
    }
}
