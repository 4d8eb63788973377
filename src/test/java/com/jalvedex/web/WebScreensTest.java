package com.jalvedex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalvedex.Papaya;
import com.jalvedex.cache.PageView;
import com.welvodor.Papaya.PapayaMain;
import com.welvodor.Papaya.PapayaSocial;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.SdkServer;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The SDK's web screens opened from the game: pages from the server stand-in and the script bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;
    private ActivityController<WebActivity> screen;

    @Before
    public void start() throws Exception {
        if (Papaya.isInitialized()) {
            Papaya.quit();
            shadowOf(Looper.getMainLooper()).idle();
        }
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the log-in", () -> PapayaMain.isConnected() && Papaya.getSession().isLoggedIn());
    }

    @After
    public void stop() {
        if (screen != null)
            screen.pause().stop().destroy();
        game.pause().stop().destroy();
        Papaya.quit();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the web screen that the game asked for, as the system would. */
    private WebActivity openedScreen() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null)
            intent = shadowOf(game.get()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return screen.get();
    }

    private static String loaded(PageView page) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(page).getLastLoadDataWithBaseURL();
        return data == null ? null : data.data;
    }

    /** Waits for the top page of the screen to be loaded, and returns it. */
    private PageView page(WebActivity screen, String name) throws InterruptedException {
        waitFor(name, () -> {
            PageView page = screen.getController().getTopWebView();
            return page != null && page.getPapayaURL().getPath().endsWith("/" + name) && loaded(page) != null;
        });
        return screen.getController().getTopWebView();
    }

    @Test
    public void homeOpensWithThePageFromTheServer() throws Exception {
        PapayaSocial.onShowHome();
        WebActivity home = openedScreen();

        assertEquals("home", home.getTabName());
        String html = loaded(page(home, "static_home"));
        assertTrue(html, html.contains("<title>Home</title>") && html.contains("function ppy_onAjaxFinished"));
        assertFalse(html, html.contains("include("));
        List<String> received = server.received();
        assertTrue(received.toString(), received.contains("http misc/json_update?version=181&identifier=com.jalvedex.socialsdk.new.lite&db_version=0"));
        assertTrue(received.toString(), received.stream().anyMatch(line -> line.startsWith("http misc/page?name=static_home&")));
        assertTrue(received.toString(), received.stream().anyMatch(line -> line.startsWith("http misc/include?name=ppy_script&")));
    }
}
