package com.welvodor.Papaya;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.jalvedex.Papaya;
import com.jalvedex.achievement.PPYAchievement;
import com.jalvedex.achievement.PPYAchievementDelegate;
import com.jalvedex.cache.AcceptChallengeDialog;
import com.jalvedex.cache.ChallengeNotifier;
import com.jalvedex.cache.PageView;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.social.PPYLocalScore;
import com.jalvedex.social.PPYSocialChallengeRecord;
import com.jalvedex.social.PPYSocialChallengeService;
import com.jalvedex.social.PPYSocialQuery;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.web.WebActivity;
import com.welvodor.babelrising3d.Babel3d;

import engine.Engine;
import sdkserver.Photos;
import sdkserver.Social;
import sdkserver.SdkServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The game's achievements, scores and leaderboards through PapayaSocial and the SDK. */
@RunWith(RobolectricTestRunner.class)
public class PapayaSocialTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;
    private ActivityController<WebActivity> screen;

    @Before
    public void start() {
        quitTheSdk();
        Engine.clear();
    }

    @After
    public void stop() {
        // The web screen goes first, then the game, the SDK and the server.
        if (screen != null)
            screen.pause().stop().destroy();
        if (game != null)
            game.pause().stop().destroy();
        quitTheSdk();
        if (server != null)
            server.stop();
    }

    /** Starts the server with the game's two achievements, then the game, until the list reached the engine. */
    private void startTheGame() throws Exception {
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
        // Defined before the game starts, so the list that the game fetches holds both.
        Social.define(server, 1, "Builder", "Build the first floor", false);
        Social.define(server, 2, "Architect", "Build ten floors", false);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the list", () -> Engine.received().contains("achievementsHaveBeenListed()"));
    }

    private static int count(String call) {
        // The call is quoted because it holds parentheses, and the limit -1 keeps trailing empty
        // strings, so a match at the very end still counts. Example: "a(1)b(1)" split on "(1)"
        // gives "a", "b", "", three parts, so 2 matches.
        return Engine.received().split(java.util.regex.Pattern.quote(call), -1).length - 1;
    }

    private static String keptUnlocks() {
        // Unlocks kept on the device until they are sent; empty when none is kept.
        return SocialInternalBase.getInstance().getAchievementDatabase().stringList();
    }

    @Test
    public void listThenUnlockThroughPapayaSocial() throws Exception {
        startTheGame();
        assertTrue(Engine.received().contains("Babel3d.setGameSetting(\"bPapayaSocialEnable\", \"true\")"));
        // Listing alone publishes nothing.
        assertEquals(0, count("achievementHasBeenPublished"));

        PapayaSocial.onUnlockAchievement(2);
        waitFor("the unlock", () -> count("achievementHasBeenPublished(2)") == 1);
        int uid = PapayaConnection.getInstance().getUID();
        assertEquals("[2]", Social.unlocked(server, uid).toString());
        // An unlock the server took leaves nothing kept.
        assertEquals("", keptUnlocks());
    }

    @Test
    public void unlockingAnAlreadyUnlockedAchievementPublishesItOnce() throws Exception {
        startTheGame();
        PapayaSocial.onUnlockAchievement(1);
        waitFor("the unlock", () -> count("achievementHasBeenPublished(1)") == 1);

        PapayaSocial.onUnlockAchievement(1);
        waitFor("the second answer", () -> keptUnlocks().isEmpty());
        // The second unlock still sends its request, two json_unlock lines, but the engine is told
        // only once.
        assertEquals(2, server.received().stream().filter(line -> line.equals("http json_unlock?aid=1")).count());
        assertEquals(1, count("achievementHasBeenPublished(1)"));
    }

    @Test
    public void anUnlockMadeOfflineIsSentWithTheNextList() throws Exception {
        startTheGame();
        // With the server stopped, the unlock fails: it is kept as "1" and the failure is logged
        // as onListFailed.
        server.stop();
        PapayaSocial.onUnlockAchievement(1);
        waitFor("the failure", () -> keptUnlocks().equals("1")
                && ShadowLog.getLogs().stream().anyMatch(log -> "onListFailed".equals(log.msg)));
        game.pause().stop().destroy();
        quitTheSdk();
        Engine.clear();

        startTheGame(); // the server back, and the game started again
        // The kept unlock goes out with the next list request, which asks for unlock=1.
        assertTrue(server.received().toString(), server.received().stream().anyMatch(line -> line.startsWith("http json_achievementlist?all=1&unlock=1")));
        // Published once, after the restart.
        assertEquals(1, count("achievementHasBeenPublished(1)"));
        assertEquals("[1]", Social.unlocked(server, PapayaConnection.getInstance().getUID()).toString());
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
        // Achievement 9 is not one the server defined. Its refusal reaches onListFailed, not
        // onUnlockSuccess.
        new PPYAchievement(9, "Unknown", "Not the game's", false, false).unlock(delegate);
        waitFor("the refusal", () -> !calls.isEmpty());
        assertEquals("[failed]", calls.toString());
        assertEquals("9", keptUnlocks()); // kept, for the next list
    }

    @Test
    public void aScoreWrittenTwiceKeepsWhatTheCodeKeeps() throws Exception {
        startTheGame();
        PapayaConnection session = PapayaConnection.getInstance();
        session.setCasual(false); // a registered player: no registration dialog first (casual: RegistrationTest)
        // 500 written first, then 300.
        PapayaSocial.onWriteHighScore("tower", 500);
        waitFor("the first answer", () -> scoreUpdates() == 1);
        PapayaSocial.onWriteHighScore("tower", 300);
        waitFor("the second answer", () -> scoreUpdates() == 2);

        // The server's board holds the last score written for this player, 300, not the higher
        // 500.
        assertEquals("{" + session.getUID() + "=300}", Social.board(server, "tower").toString());
        assertEquals(300, session.getScore("tower"));
        List<Integer> local = new ArrayList<Integer>();
        // At most 10 scores are listed.
        for (PPYLocalScore score : SocialInternalBase.getInstance().getScoreDatabase("tower").listScores(10))
            local.add(score.score);
        assertEquals("[500, 300]", local.toString()); // the device's own board keeps both, best first
    }

    /** The scores that the server sent back, as the game's delegate heard of them. */
    private static long scoreUpdates() {
        return ShadowLog.getLogs().stream().filter(log -> log.msg.equals("PapayaSocialDelegate.onScoreUpdated()")).count();
    }

    @Test
    public void theLeaderboardScreenOpensWithTheNamedBoardAndItsScores() throws Exception {
        startTheGame();
        PapayaConnection.getInstance().setCasual(false);
        PapayaSocial.onWriteHighScore("tower of babel", 500);
        waitFor("the answer", () -> scoreUpdates() == 1);

        PapayaSocial.onShowLeaderboard("tower of babel");
        Intent intent = shadowOf(game.get().getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The board's name is encoded in the URL, its spaces as %20.
        assertEquals("static_leaderboard?name=tower%20of%20babel", intent.getStringExtra("url"));
        screen = Robolectric.buildActivity(WebActivity.class, intent).setup();
        waitFor("the page", () -> screen.get().getController().getTopWebView() != null
                && shadowOf(screen.get().getController().getTopWebView()).getLastLoadDataWithBaseURL() != null);
        PageView page = screen.get().getController().getTopWebView();
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<title>Leaderboard</title>"));

        // what the page's script asks for once loaded, and the answer that it shows
        page.getPapayaScript().ajaxStart_url_callback_("scores", "json_leaderboard?" + page.getPapayaURL().getQuery(), 1);
        // The page is told through a javascript: URL holding the callback name and the id 1 given
        // above.
        waitFor("the scores", () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:ppy_onAjaxFinished('scores', 1"));
        JSONObject board = new JSONObject(page.getPapayaScript().ajaxGet_convert_("scores", 0));
        assertEquals("tower of babel", board.getString("name"));
        JSONObject first = board.getJSONArray("scores").getJSONObject(0);
        assertEquals(PapayaConnection.getInstance().getNickname() + " 500", first.getString("name") + " " + first.getInt("score"));
    }

    @Test
    public void aChallengeSentIsAcceptedByItsReceiver() throws Exception {
        startTheGame();
        PapayaConnection.getInstance().setCasual(false);
        List<Object> answers = new ArrayList<Object>();
        PPYSocialChallengeRecord challenge = new PPYSocialChallengeRecord();
        challenge.setChallengeDefinitionID(7);
        challenge.setReceiverUserID(PapayaConnection.getInstance().getUID()); // the receiver is this player
        challenge.setMessage("Beat my tower");
        // The bytes include 0 and 13, 10. The byte 200 reads back as 200 - 256 = -56, so the
        // payload must come back byte for byte.
        challenge.setPayloadBinary(new byte[] {0, 13, 10, (byte) 200});
        SocialInternalBase.getInstance().sendChallenge(game.get(), challenge, into(answers));
        waitFor("the challenge sent", () -> !answers.isEmpty());
        // The id that the server gave the challenge, which the accept below uses.
        int id = ((JSONObject) answers.get(0)).getInt("id");

        List<PPYSocialChallengeRecord> accepted = new ArrayList<PPYSocialChallengeRecord>();
        PPYSocialChallengeService.Delegate listener = accepted::add;
        ChallengeNotifier.instance().addDelegate(listener);
        try {
            new AcceptChallengeDialog(game.get()).acceptChallenge(id);
            waitFor("the acceptance", () -> !accepted.isEmpty());
        } finally {
            // Removed even on a timeout, so the notifier is left without this test's delegate.
            ChallengeNotifier.instance().removedelegate(listener);
        }
        PPYSocialChallengeRecord record = accepted.get(0);
        assertEquals(7, record.getChallengeDefinitionID());
        assertEquals("Beat my tower", record.getMessage());
        assertEquals("[0, 13, 10, -56]", Arrays.toString(record.getPayloadBinary()));
    }

    /** A query's delegate that keeps each answer, or the error of a failed query. */
    private static PPYSocialQuery.QueryDelegate into(List<Object> answers) {
        return new PPYSocialQuery.QueryDelegate() {
            public void onQueryFailed(PPYSocialQuery query, String error) {
                answers.add(error);
            }

            public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
                answers.add(response);
            }
        };
    }

    @Test
    public void anAcceptedFriendInvitationMakesBothFriends() throws Exception {
        startTheGame();
        PapayaConnection.getInstance().setCasual(false);
        // A second user, on another device, to invite.
        SdkServer.User inviter = server.userOfDevice("another phone");
        List<Object> answers = new ArrayList<Object>();

        SocialInternalBase.getInstance().sendFriendRequest(game.get(), inviter.uid, into(answers));
        waitFor("the answer", () -> !answers.isEmpty() && Papaya.getSession().getFriends().isFriend(inviter.uid));
        int uid = PapayaConnection.getInstance().getUID();
        assertEquals("[" + inviter.uid + "]", server.user(uid).friends.toString());
        // The server's records make each one the other's friend.
        assertEquals("[" + uid + "]", inviter.friends.toString());
    }

    @Test
    public void anUploadedPictureReachesTheServer() throws Exception {
        startTheGame();
        SdkServer.User player = server.user(PapayaConnection.getInstance().getUID());
        // Bytes including 0 and 13, 10; the server must hold them unchanged.
        byte[] picture = {(byte) 0xff, (byte) 0xd8, 13, 10, 0, 42};

        SocialInternalBase.getInstance().uploadPictrue(picture);
        waitFor("the upload", () -> !Photos.screenshots(player).isEmpty());
        assertEquals(Arrays.toString(picture), Arrays.toString(Photos.screenshots(player).get(0)));
    }

    @Test
    public void aQueryIsAnswered() throws Exception {
        startTheGame();
        List<Object> answers = new ArrayList<Object>();
        PapayaConnection.getInstance().updateNickname("Nimrod", new PPYSocialQuery.QueryDelegate() {
            public void onQueryFailed(PPYSocialQuery query, String error) {
                answers.add(error);
            }

            public void onQueryResponse(PPYSocialQuery query, JSONObject response) {
                // The answer's ret field; 1 is what this test expects.
                answers.add(response.optInt("ret"));
            }
        });
        // Both the answer and the nickname changed on the client are waited for.
        waitFor("the answer", () -> !answers.isEmpty() && "Nimrod".equals(PapayaConnection.getInstance().getNickname()));
        assertEquals("[1]", answers.toString());
        assertEquals("Nimrod", server.user(PapayaConnection.getInstance().getUID()).nickname);
    }
}
