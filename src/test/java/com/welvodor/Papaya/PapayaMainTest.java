package com.welvodor.Papaya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.garsazo.app.R;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.cache.ConnectionStateListener;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.internal.SocialInternalBase;
import com.welvodor.babelrising3d.Babel3d;
import com.welvodor.babelrising3d.BabelConfig;

import engine.Engine;
import sdkserver.SdkServer;

import java.time.Duration;
import java.util.ArrayList;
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

/** The social SDK started from the game: log-in to the server stand-in and the TCP session. */
@RunWith(RobolectricTestRunner.class)
public class PapayaMainTest {

    /**
     * The server is started with this key wherever the log-in must succeed; a server started
     * without a key refuses the game's log-in.
     */
    private static final String GAME_KEY = "YOUR_PAPAYA_API_KEY";

    private SdkServer server;
    private ActivityController<Babel3d> game;

    /** Quits the SDK, which the game's start leaves running, so that the next start is a new one. */
    public static void quitTheSdk() {
        // Does nothing when no SDK is running, so it can be called before the first test and after
        // a test that never started one.
        if (Papaya.isInitialized()) {
            Papaya.quit();
            // Runs what the quit posted to the main looper, so the shutdown is finished before the
            // next start.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void start() {
        quitTheSdk(); // one that an earlier test started
        // Each test then checks only the engine calls that it caused.
        Engine.clear();
    }

    @After
    public void stop() {
        // The game and the server stay null in a test that never creates them, as
        // withPapayaOffNothingStartsAndActionsAreCancelled.
        if (game != null)
            game.pause().stop().destroy();
        quitTheSdk();
        if (server != null)
            server.stop();
    }

    /** Idles the UI thread, the clock going on, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 20 s deadline is wall-clock time. Each round sleeps 20 ms of real time so the SDK's
        // own threads can run, then moves the main looper's clock 50 ms so delayed posts fire too.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
            // The condition is tested before this, so one that already holds returns at once
            // without idling.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /**
     * A session whose user is still null has not logged in; null when none has.
     */
    private SdkServer.Session loggedInSession() {
        for (SdkServer.Session session : server.sessions())
            if (session.user != null)
                return session;
        return null;
    }

    @Test
    public void theGamesStartLogsInAndOpensTheSession() throws Exception {
        server = SdkServer.start(GAME_KEY);
        game = Robolectric.buildActivity(Babel3d.class).setup();

        // Both sides must agree: the server holds a logged-in session and the client's session
        // says it is logged in.
        waitFor("the TCP log-in", () -> loggedInSession() != null && Papaya.getSession().isLoggedIn());
        PapayaConnection session = PapayaConnection.getInstance();
        // The session key the client holds must be one that the server issued, to the user whose
        // uid the client reports.
        SdkServer.User user = server.userBySessionKey(session.getSessionKey());
        assertEquals(user.uid, session.getUID());
        assertEquals(user, loggedInSession().user);
        assertTrue(PapayaMain.isConnected());
        assertTrue(Engine.received(), Engine.received().contains("PapayaSocialNativeCalls.userHasLoggedInPapaya()"));
    }

    @Test
    public void aRefusedLoginLeavesTheSessionDisconnectedAndIsTriedAgain() throws Exception {
        server = SdkServer.start(); // knows no game
        game = Robolectric.buildActivity(Babel3d.class).setup();

        // A second json_login shows that the refusal is retried, not given up.
        waitFor("a second log-in", () -> server.received().stream().filter(line -> line.startsWith("http json_login")).count() >= 2);
        assertFalse(PapayaMain.isConnected());
        // No TCP session host is running after a refused log-in.
        assertFalse(Papaya.sessionHost.isRunning());
        assertTrue(server.sessions().isEmpty());
        assertFalse(Engine.received().contains("userHasLoggedInPapaya"));
    }

    @Test
    public void aLostConnectionIsNoticedAndReconnected() throws Exception {
        server = SdkServer.start(GAME_KEY);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the TCP log-in", () -> loggedInSession() != null);
        List<String> events = new ArrayList<String>();
        // Added after the first log-in, so the list holds only what follows the close.
        ConnectionStateListener listener = new ConnectionStateListener() {
            public void onConnectionEstablished() {
                events.add("established");
            }

            public void onConnectionLost() {
                events.add("lost");
            }
        };
        Papaya.sessionHost.addConnectionDelegate(listener);
        SdkServer.Session first = loggedInSession();

        // The server closes the session; the wait then needs a session other than first, that is,
        // a new log-in.
        first.close();
        waitFor("a new TCP log-in", () -> loggedInSession() != null && loggedInSession() != first);
        assertEquals("[lost, established]", events.toString());
        // The reconnection logs in as the same user.
        assertEquals(first.user, loggedInSession().user);
        assertTrue(PapayaMain.isConnected());
    }

    @Test
    public void theSdkQuitAndStartedAgainTakesImageVersionsFromItsNewSession() throws Exception {
        server = SdkServer.start(GAME_KEY);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the TCP log-in", () -> loggedInSession() != null);
        game.pause().stop().destroy();
        // With the game destroyed and the SDK quit, the next setup starts a new SDK.
        quitTheSdk();

        game = Robolectric.buildActivity(Babel3d.class).setup();
        // A single session shows that the quit closed the old one, so the message below reaches
        // the new session.
        waitFor("the TCP log-in after the restart", () -> Papaya.isInitialized() && server.sessions().size() == 1 && loggedInSession() != null);
        loggedInSession().send(24, 1, 7, 3); // the version of contact 7's image of type 1
        waitFor("the image version", () -> CacheManagerBase.getImageVersion().getVersion(1, 7) == 3);
    }

    @Test
    public void shareToFriendFromTheApplicationOpensTheChooser() throws Exception {
        server = SdkServer.start(GAME_KEY);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        Application application = RuntimeEnvironment.getApplication();

        // The application's context, not an activity, so the chooser is looked for on the
        // application.
        Papaya.shareToFriend(application, "Share with", "Babel", "Build the tower with me");
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Build the tower with me", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withPapayaOffNothingStartsAndActionsAreCancelled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BabelConfig.onInit(activity, R.raw.graphic_config_properties); // holds no bEnablePapaya
        // With Papaya off, neither the social layer nor the SDK starts, as the checks below show.
        PapayaMain.onInitPapaya(activity);
        List<String> calls = new ArrayList<String>();
        // No idling follows, so the cancel must come synchronously, within this call.
        PapayaMain.doAction(new PapayaMain.PapayaConnectedAction() {
            public void doAction(Activity oMainActivity) {
                calls.add("done");
            }

            public void cancelAction() {
                calls.add("cancelled");
            }
        });

        assertEquals("[cancelled]", calls.toString());
        assertFalse(SocialInternalBase.getInstance().isInitialized());
        assertFalse(Papaya.isInitialized());
        assertFalse(PapayaMain.isConnected());
    }
}
