package com.welvodor.Papaya;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.internal.SocialInternalBase;
import com.welvodor.babelrising3d.Babel3d;

import engine.Engine;
import sdkserver.Achievements;
import sdkserver.SdkServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game's achievements, scores and leaderboards through PapayaSocial and the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PapayaSocialTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;

    @Before
    public void start() {
        quitTheSdk();
        Engine.clear();
    }

    @After
    public void stop() {
        if (game != null)
            game.pause().stop().destroy();
        quitTheSdk();
        if (server != null)
            server.stop();
    }

    /** Starts the server with the game's two achievements, then the game, until the list reached the engine. */
    private void startTheGame() throws Exception {
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        Achievements.define(server, 1, "Builder", "Build the first floor", false);
        Achievements.define(server, 2, "Architect", "Build ten floors", false);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the list", () -> Engine.received().contains("achievementsHaveBeenListed()"));
    }

    private static int count(String call) {
        return Engine.received().split(java.util.regex.Pattern.quote(call), -1).length - 1;
    }

    private static String keptUnlocks() {
        return SocialInternalBase.getInstance().getAchievementDatabase().stringList();
    }

    @Test
    public void listThenUnlockThroughPapayaSocial() throws Exception {
        startTheGame();
        assertTrue(Engine.received().contains("Babel3d.setGameSetting(\"bPapayaSocialEnable\", \"true\")"));
        assertEquals(0, count("achievementHasBeenPublished"));

        PapayaSocial.onUnlockAchievement(2);
        waitFor("the unlock", () -> count("achievementHasBeenPublished(2)") == 1);
        int uid = PapayaConnection.getInstance().getUID();
        assertEquals("[2]", Achievements.unlocked(server, uid).toString());
        assertEquals("", keptUnlocks());
    }

    @Test
    public void unlockingAnAlreadyUnlockedAchievementPublishesItOnce() throws Exception {
        startTheGame();
        PapayaSocial.onUnlockAchievement(1);
        waitFor("the unlock", () -> count("achievementHasBeenPublished(1)") == 1);

        PapayaSocial.onUnlockAchievement(1);
        waitFor("the second answer", () -> keptUnlocks().isEmpty());
        assertEquals(2, server.received().stream().filter(line -> line.equals("http json_unlock?aid=1")).count());
        assertEquals(1, count("achievementHasBeenPublished(1)"));
    }

    @Test
    public void anUnlockMadeOfflineIsSentWithTheNextList() throws Exception {
        startTheGame();
        server.stop();
        PapayaSocial.onUnlockAchievement(1);
        waitFor("the failure", () -> keptUnlocks().equals("1")
                && org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(log -> "onListFailed".equals(log.msg)));
        game.pause().stop().destroy();
        quitTheSdk();
        Engine.clear();

        startTheGame(); // the server back, and the game started again
        assertTrue(server.received().toString(), server.received().stream().anyMatch(line -> line.startsWith("http json_achievementlist?all=1&unlock=1")));
        assertEquals(1, count("achievementHasBeenPublished(1)"));
        assertEquals("[1]", Achievements.unlocked(server, PapayaConnection.getInstance().getUID()).toString());
        assertEquals("", keptUnlocks());
    }

    @Test
    public void aRefusedUnlockReachesTheDelegatesFailure() throws Exception {
        startTheGame();
        List<String> calls = new ArrayList<String>();
        PPYAchievementDelegate delegate = new PPYAchievementDelegate() {
            public void onDownloadIconSuccess(Bitmap icon) {
            }

            public void onListFailed() {
                calls.add("failed");
            }

            public void onListSuccess(List<PPYAchievement> achievements) {
            }

            public void onLoadSuccess(PPYAchievement achievement) {
            }

            public void onUnlockSuccess(Boolean unlocked) {
                calls.add("unlocked " + unlocked);
            }
        };
        new PPYAchievement(9, "Unknown", "Not the game's", false, false).unlock(delegate);
        waitFor("the refusal", () -> !calls.isEmpty());
        assertEquals("[failed]", calls.toString());
        assertEquals("9", keptUnlocks()); // kept, for the next list
    }
}
