package com.jalvedex.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.garsazo.app.R;
import com.jalvedex.CacheManagerBase;
import com.jalvedex.Papaya;
import com.jalvedex.base.PapayaConfigBase;
import com.jalvedex.cache.AssetWebCache;
import com.jalvedex.cache.AwayDialog;
import com.jalvedex.cache.ContentUris;
import com.jalvedex.cache.PapayaConnection;
import com.jalvedex.cache.PapayaLoginDialog;
import com.jalvedex.cache.RecommendDialog;
import com.jalvedex.cache.RegisterDialogs;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.cache.Tracker;
import com.jalvedex.social.internal.SocialInternalBase;
import com.jalvedex.view.OverlaySecondTitleMessageView;
import com.jalvedex.web.WebActivity;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.Feed;
import sdkserver.SdkServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SDK's views on the game's screen, the overlay messages, the tracker and the web cache provider. */
@RunWith(RobolectricTestRunner.class)
public class FeedViewsTest {

    private SdkServer server;
    private ActivityController<Babel3d> game;

    @Before
    public void start() throws Exception {
        // Ends any SDK left running by an earlier test, so each test logs in from nothing.
        quitTheSdk();
        server = SdkServer.start("YOUR_PAPAYA_API_KEY");
    }

    @After
    public void stop() {
        // game is set only by startTheGame; a test that fails before that leaves it null.
        if (game != null)
            game.pause().stop().destroy();
        // The game is torn down before the SDK quits, and the server stops last: the reverse of
        // the start-up order.
        quitTheSdk();
        server.stop();
    }

    /** Starts the game, which starts the SDK; returns the player once the SDK has logged in. */
    private SdkServer.User startTheGame() throws Exception {
        game = Robolectric.buildActivity(Babel3d.class).setup();
        // getUID is read only after both checks hold, once the connection has a logged-in player.
        waitFor("the log-in", () -> Papaya.isInitialized() && PapayaConnection.getInstance().isConnected());
        // The server's record of the player, matched by the uid the SDK logged in with.
        return server.user(PapayaConnection.getInstance().getUID());
    }

    /**
     * The news text that the banner shows. Robolectric's ViewAnimator keeps its own displayed index,
     * so the text that TextSwitcher.setText put in is looked for in both of its views.
     */
    private static String shown(PPYFeedView feed) {
        TextSwitcher text = feed.findViewById(R.id.bantext);
        // Reading both children means the result does not depend on which one the switcher last
        // filled.
        return ((TextView) text.getChildAt(0)).getText() + "" + ((TextView) text.getChildAt(1)).getText();
    }

    @Test
    public void aFeedViewOnTheGamesScreenShowsTheServersNewsAndRotatesThem() throws Exception {
        SdkServer.User player = startTheGame();
        // Two news items of different formats; the badge below counts them.
        Feed.post(player, new JSONObject().put("newsformat", 0).put("message", "Ann built a tower")
                .put("avatar_url", "getavatarhead?uid=7").put("url", "static_news").put("tabname", ""));
        Feed.post(player, new JSONObject().put("newsformat", 2).put("message", "Meet Bob and Cy")
                .put("recfriends", new JSONArray().put("getavatarhead?uid=8")).put("tabname", "friends"));
        PPYFeedView feed = new PPYFeedView(game.get());
        game.get().addContentView(feed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The later post is the first one shown.
        waitFor("the news", () -> "Meet Bob and Cy".equals(shown(feed)));
        TextView badge = feed.findViewById(R.id.bannumber);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // Each four-second idle moves the banner on by one item; with two items the second step
        // comes back to the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Ann built a tower", shown(feed));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("Meet Bob and Cy", shown(feed));
    }

    @Test
    public void afterLoggingInAsAnotherAccountTheFeedViewShowsThatAccountsNews() throws Exception {
        // A registered account of another device, so logging in with its name and password
        // switches the player.
        SdkServer.User player = startTheGame(), account = server.userOfDevice("another phone");
        account.name = "known@player.com";
        account.password = "right";
        account.casual = false;
        Feed.post(player, new JSONObject().put("newsformat", 0).put("message", "Ann built a tower")
                .put("avatar_url", "getavatarhead?uid=7").put("tabname", "news"));
        Feed.post(account, new JSONObject().put("newsformat", 0).put("message", "Dan built a bridge")
                .put("avatar_url", "getavatarhead?uid=8").put("tabname", "news"));
        PPYFeedView feed = new PPYFeedView(game.get());
        game.get().addContentView(feed, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        waitFor("the player's news", () -> shown(feed).contains("Ann built a tower"));

        ThreadUtils.showRegister(game.get(), 1, true); // the registration dialog, then its log-in to another account
        ShadowDialog.getLatestDialog().findViewById(R.id.awayButton).performClick();
        ((AwayDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.papayaButton).performClick();
        PapayaLoginDialog login = (PapayaLoginDialog) ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(R.id.unBox)).setText("known@player.com");
        ((TextView) login.findViewById(R.id.pwBox)).setText("right");
        login.findViewById(R.id.loginButton).performClick();
        // The feed view was built before the switch and is not rebuilt, so it must follow the new
        // account by itself.
        waitFor("the account's news", () -> PapayaConnection.getInstance().getUID() == account.uid
                && shown(feed).contains("Dan built a bridge"));
    }

    @Test
    public void aRecommendationPostedReachesTheFriendsNews() throws Exception {
        SdkServer.User player = startTheGame(), friend = server.userOfDevice("another phone");
        // Only friends of the poster get the recommendation in their news.
        player.friends.add(friend.uid);
        PapayaConnection.getInstance().setCasual(false); // registered: no registration dialog first
        SocialInternalBase.getInstance().recommendMyApp(game.get(), "Build the tower with me");
        waitFor("the recommend dialog", () -> ShadowDialog.getLatestDialog() instanceof RecommendDialog);

        ((RecommendDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the post", () -> news(friend).contains("Build the tower with me"));
        // The test expects the recommendation at index 1 of the friend's news array.
        JSONObject item = new JSONArray(news(friend)).getJSONObject(1);
        assertEquals("Build the tower with me", item.getString("message"));
        // The avatar points at the recommending player, not at the friend.
        assertEquals("getavatarhead?uid=" + player.uid, item.getString("avatar_url"));
    }

    /** The player's news banner, as the server serves it. */
    private static String news(SdkServer.User player) {
        // Read straight from the server over HTTP, without the SDK, as UTF-8.
        try (InputStream in = new URL(PapayaConfigBase.socialUrl + "bannernews_v2?uid=" + player.uid).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        } catch (IOException e) {
            // news() declares no checked exception, so it can run inside a waitFor condition.
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void theLogoViewShowsTheUnreadCountAndOpensTheHomeWhenTapped() throws Exception {
        SdkServer.User player = startTheGame();
        // Two unread notifications, so the badge below reads "2".
        Feed.notify(player, null, "Ann", "Ann sent you a gift", null);
        Feed.notify(player, null, "Bob", "Bob wants to be your friend", null);
        PPYLogoView logo = new PPYLogoView(game.get(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ppy_banner_logo").build());
        game.get().addContentView(logo, new ViewGroup.LayoutParams(96, 96));

        waitFor("the unread count", () -> server.received().contains("http getunread_Notifications_amt?uid=" + player.uid));
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // The badge is drawn only after the count arrives, so the view is drawn again until some
        // text reaches the canvas.
        waitFor("the badge", () -> {
            logo.draw(canvas);
            return shadowOf(canvas).getTextHistoryCount() > 0;
        });
        assertEquals("2", shadowOf(canvas).getDrawnTextEvent(0).text);
        logo.performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("static_home", opened.getStringExtra("url"));
        assertEquals("home", opened.getStringExtra("tab"));
    }

    @Test
    public void aLogoViewBuiltWithoutABitmapOrWithAStyleDrawsWhatItIsGiven() throws Exception {
        SdkServer.User player = startTheGame();
        Feed.notify(player, null, "Ann", "Ann sent you a gift", null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        // None of these views has a bitmap image yet; drawing them must not throw.
        new PPYLogoView(game.get(), Robolectric.buildAttributeSet().build()).draw(canvas); // no image
        new PPYLogoView(game.get(), Robolectric.buildAttributeSet().addAttribute(android.R.attr.src, "#ff0000").build()).draw(canvas);
        PPYLogoView inCode = new PPYLogoView(game.get());
        inCode.draw(canvas); // before its image is set
        List<Object> drawn = new ArrayList<Object>();
        // The drawable records each of its draws; one draw of the view must draw it exactly once.
        inCode.setImageDrawable(new ColorDrawable(Color.RED) {
            @Override
            public void draw(Canvas onto) {
                drawn.add(this);
            }
        });
        inCode.draw(canvas);
        assertEquals(1, drawn.size());

        // The three-argument constructor, with a style of 0, must still fetch and draw the count;
        // one notification gives "1".
        PPYLogoView styled = new PPYLogoView(game.get(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/ppy_banner_logo").build(), 0);
        game.get().addContentView(styled, new ViewGroup.LayoutParams(96, 96));
        Canvas badged = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888));
        waitFor("the badge", () -> {
            styled.draw(badged);
            return shadowOf(badged).getTextHistoryCount() > 0;
        });
        assertEquals("1", shadowOf(badged).getDrawnTextEvent(0).text);
    }

    @Test
    public void aNotificationThatCameWhileAwayIsToldByAnOverlayAtTheLogIn() throws Exception {
        // The player is created for this device before the game starts, so the notification is
        // already waiting at the log-in.
        SdkServer.User player = server.userOfDevice(ThreadUtils.getDeviceID(RuntimeEnvironment.getApplication()));
        Feed.notify(player, null, "Ann", "Ann sent you a gift", "static_gifts");
        startTheGame();

        // The overlay comes as a toast whose view holds the title and the text.
        waitFor("the overlay", () -> ShadowToast.getLatestToast() != null);
        OverlaySecondTitleMessageView<?> overlay = (OverlaySecondTitleMessageView<?>) ShadowToast.getLatestToast().getView();
        assertEquals("Ann", overlay.getTitleView().getText().toString());
        assertEquals("Ann sent you a gift", overlay.getTextView().getText().toString());
    }

    @Test
    public void anInstallReferrerIsTrackedWhenTheSdkStarts() throws Exception {
        // Drops events that earlier tests left in the tracker.
        Tracker.clear();
        // Limiting the broadcast to the app's package delivers it to the app's own receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("referrer", "utm_source=ads"));
        // Runs the receiver before the SDK starts, so the referrer is there to be tracked.
        shadowOf(Looper.getMainLooper()).idle();
        startTheGame();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30)); // the tracker's dispatch period
        assertTrue(Tracker.received().toString(),
                Tracker.received().contains("event|YOUR_ANALYTICS_TRACKING_ID|Client_SDK_referral|install|utm_source=ads|1"));
    }

    @Test
    public void theProviderReturnsACachedPageByItsContentUri() throws Exception {
        startTheGame();
        AssetWebCache cache = CacheManagerBase.getWebCache();
        String page = PapayaConfigBase.socialUrl + "static_news";
        // Stored under the page's full URL, the same key that cacheContentUri is given.
        cache.saveBytesWithKey(page, "<html>news</html>".getBytes("UTF-8"));

        Uri uri = Uri.parse(cache.cacheContentUri(page));
        ContentResolver resolver = game.get().getContentResolver();
        assertEquals("<html>news</html>", new String(resolver.openInputStream(uri).readAllBytes(), "UTF-8"));
        // A path that climbs out of the cache with ".." yields no stream.
        assertNull(resolver.openInputStream(Uri.parse(ContentUris.cacheUriPrefix + "../shared_prefs/x.xml")));
    }
}
