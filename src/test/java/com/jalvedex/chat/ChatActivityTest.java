package com.jalvedex.chat;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.CardListItem;
import com.jalvedex.cache.ChatGroupList;
import com.jalvedex.cache.ChatMessage;
import com.jalvedex.cache.ChatRoom;
import com.jalvedex.cache.PapayaUtil;
import com.jalvedex.cache.UserCard;
import com.jalvedex.cache.SocketConnecter;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.web.WebActivity;
import com.jalvedex.web.WebScriptBase;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.SdkServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screens: the game's start logs this device's player in, whose friend is a second player
 * on a plain socket speaking the server's framing; the pages' bridge (WebScriptBase) lists the
 * friends and opens chats, as the friends page does.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static final String GAME_KEY = "YOUR_PAPAYA_API_KEY";

    /** Another player's TCP session, on the SDK's own socket client. */
    private static final class Peer {
        private final SocketConnecter client = new SocketConnecter((oldState, state) -> { });
        private final SdkServer.User user;

        Peer(SdkServer.User user) throws Exception {
            this.user = user;
            client.connect(SocialConfigBase.serverHost, SdkServer.TCP_PORT);
            // Command 600 logs the friend's session in with its device, key, UID and session key.
            // The server's answer is awaited before anything else is sent.
            send(600, 9, 150, user.device, GAME_KEY, 0, "en", 0, "test", user.uid, user.sessionKey);
            expect(600);
        }

        void send(Object... message) {
            client.send(new Vector<Object>(Arrays.asList(message)));
        }

        /** The next message of the command, those of others before it skipped; the game's UI thread runs meanwhile. */
        @SuppressWarnings("unchecked")
        Vector<Object> expect(int cmd) throws InterruptedException {
            // The main looper runs on each round, so the game can answer while the peer waits.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10), shadowOf(Looper.getMainLooper()).idle()) {
                byte[] frame = client.recv();
                Vector<Object> message = frame == null ? null : (Vector<Object>) PapayaUtil.loads(frame);
                // Fails only when a read comes back empty after 10 s; messages of other commands
                // are dropped.
                assertTrue("no message " + cmd, message != null || System.currentTimeMillis() < end);
                if (message != null && message.get(0).equals(cmd))
                    return message;
            }
        }

        /** What the server answers to the player's request of this page or endpoint, through the session's tunnel. */
        String ajax(String path) throws InterruptedException {
            // Command 400 tunnels an HTTP request; the answer's body arrives at index 4 as UTF-8
            // bytes.
            send(400, SocialConfigBase.serverUrl + "social/" + path, null, user.sessionKey);
            return new String((byte[]) expect(400).get(4), StandardCharsets.UTF_8);
        }

        void close() {
            client.close();
        }
    }

    private SdkServer server;
    private SdkServer.User me;
    private SdkServer.User friend;
    private Peer friendSession;
    private ActivityController<Babel3d> game;
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<ActivityController<ChatActivity>>();
    private ActivityController<WebActivity> page;
    private WebScriptBase bridge;
    private ExpandableListView friendsList;

    @Before
    public void start() throws Exception {
        quitTheSdk();
        server = SdkServer.start(GAME_KEY);
        me = server.userOfDevice("emulator"); // the device that the SDK reports here
        friend = server.userOfDevice("friend");
        me.friends.add(friend.uid);
        friend.friends.add(me.uid);
        // A fresh session key for the friend's own log-in.
        friend.sessionKey = SdkServer.token();
        // The friend is online before the game starts, so the friend list the game loads already
        // shows the friend's session.
        friendSession = new Peer(friend);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the log-in", () -> Papaya.getSession().isLoggedIn());
        bridge = WebScriptBase.newWebScript(null);
    }

    @After
    public void stop() {
        for (ActivityController<ChatActivity> chat : chats)
            chat.pause().stop().destroy();
        if (page != null)
            page.pause().stop().destroy();
        game.pause().stop().destroy();
        quitTheSdk();
        friendSession.close();
        server.stop();
    }

    /** Starts the chat screen that the program started last; the chat screen it covers pauses. */
    private ChatActivity startedChat() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        // Pauses the covered screen, as Android does when a new activity covers it.
        if (!chats.isEmpty())
            chats.get(chats.size() - 1).pause();
        chats.add(Robolectric.buildActivity(ChatActivity.class, started).setup());
        return chats.get(chats.size() - 1).get();
    }

    /** Starts the web screen that the program started last, with this page; the page's script (which doesn't run here). */
    private WebScriptBase startedPage(String name) throws InterruptedException {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(name, started.getStringExtra("url"));
        page = Robolectric.buildActivity(WebActivity.class, started).setup();
        // The page counts as started once its WebView has loaded data.
        waitFor(name, () -> page.get().getController().getTopWebView() != null
                && shadowOf(page.get().getController().getTopWebView()).getLastLoadDataWithBaseURL() != null);
        return page.get().getController().getTopWebView().getPapayaScript();
    }

    /** What the page's script gets from the server for this request. */
    private static String ajax(WebScriptBase script, String url) throws InterruptedException {
        String[] answer = new String[1];
        script.ajaxStart_url_callback_("request", url, 1);
        // ajaxGet_convert_ gives null until the answer has arrived.
        waitFor(url, () -> (answer[0] = script.ajaxGet_convert_("request", 0)) != null);
        return answer[0];
    }

    /** Opens the friends list through the page's bridge and expands the header of these cards: its position. */
    private int expandedInFriendsList(CardListItem<?> cards) {
        bridge.openChat();
        friendsList = ThreadUtils.find(startedChat(), "friends_list");
        int position = 0;
        // Groups are matched by identity, so cards must be the same list object that the session's
        // list adapter holds.
        while (friendsList.getExpandableListAdapter().getGroup(position) != cards)
            position++;
        friendsList.expandGroup(position);
        return position;
    }

    /** Joins the room, which the friend is in, from the friends list; its chat screen. */
    private ChatActivity joinedRoom() throws Exception {
        // Command 27 from the friend is answered before this player looks at the rooms, so the
        // friend is already in the room.
        friendSession.send(27, 1);
        friendSession.expect(27);
        waitFor("the rooms", () -> Papaya.getSession().getChatRooms().size() > 0);
        ChatRoom room = Papaya.getSession().getChatRooms().get(0);
        int rooms = expandedInFriendsList(Papaya.getSession().getChatRooms());
        // The first room under the rooms header.
        friendsList.performItemClick(null, friendsList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(rooms, 0)), 0);
        ChatActivity activity = startedChat();
        // State 1 is joined, as in the other room waits.
        waitFor("the room joined", () -> room.getState() == 1);
        return activity;
    }

    /** Taps the item of the last dialog's list that starts with the label. */
    private static void tap(String label) {
        ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        int position = 0;
        while (!list.getAdapter().getItem(position).toString().startsWith(label))
            position++;
        list.performItemClick(null, position, position);
    }

    /** Chooses the action of the chat screen's menu. */
    private static void choose(ChatActivity activity, String action) {
        ThreadUtils.<View>find(activity, "actions").performClick();
        tap(action);
    }

    /** The texts that the chat screen's rows show. */
    private static List<String> shown(ChatActivity activity) {
        ListView list = ThreadUtils.find(activity, "messages");
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) ThreadUtils.find(row, "message");
            // Strips a trailing time such as " 12:34".
            texts.add(text.getText().toString().replaceAll(" +\\d\\d:\\d\\d$", "")); // less the time
        }
        return texts;
    }

    private static void type(ChatActivity activity, String text) {
        activity.inputField.setText(text);
        // The editor action stands in for the keyboard's send key.
        activity.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void theFriendsListFillsFromTheServer() throws Exception {
        waitFor("the friends", () -> Papaya.getSession().getFriends().size() > 0);
        // Each friend is listed as UID then nickname.
        assertEquals(new JSONArray().put(friend.uid).put(friend.nickname).toString(), bridge.listFriends_(0));
    }

    @Test
    public void aMessageToAFriendReachesTheirSession() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        assertEquals(friend.nickname, ((TextView) ThreadUtils.find(activity, "chat_title")).getText().toString());

        type(activity, "hello :)");
        Vector<Object> message = friendSession.expect(3);
        // Command, sender UID, text and 0; later fields are not checked.
        assertEquals(Arrays.asList(3, me.uid, "hello :)", 0), message.subList(0, 4));
        assertEquals("", activity.inputField.getText().toString());
        waitFor("the message sent shown", () -> shown(activity).equals(Arrays.asList("hello :)")));
    }

    @Test
    public void aMessageReceivedShowsInTheChatWithItsUnreadCount() throws Exception {
        waitFor("the friends", () -> Papaya.getSession().getFriends().size() > 0);
        friendSession.send(6, -1, me.uid, "hi there", String.valueOf(System.currentTimeMillis()));
        // One unread entry: count 1, the friend's UID, 1, and the nickname.
        String unread = new JSONArray().put(new JSONArray().put(1).put(friend.uid).put(1).put(friend.nickname)).toString();
        waitFor("the unread message", () -> bridge.getUnread().equals(unread));
        assertEquals(friend.nickname + " : hi there", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Papaya.getTabBadgeValues().getLabel("friends"));

        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        assertEquals(Arrays.asList("hi there"), shown(activity));
        // Opening the chat clears both the unread list and the friends tab's badge.
        assertEquals("[]", bridge.getUnread());
        assertEquals(null, Papaya.getTabBadgeValues().getLabel("friends"));
    }

    @Test
    public void joiningARoomAndTalkingThere() throws Exception {
        ChatActivity activity = joinedRoom();
        ChatRoom room = Papaya.getSession().getChatRooms().get(0);
        assertEquals(Arrays.asList("login", me.uid), ((Vector<?>) friendSession.expect(25).get(2)).subList(0, 2));
        // The room holds this player and the friend.
        assertEquals(2, room.users.size());

        type(activity, "hello room");
        assertEquals(Arrays.asList(26, room.roomID, me.uid, me.nickname, "hello room"), friendSession.expect(26).subList(0, 5));
        friendSession.send(22, room.roomID, "welcome");
        waitFor("the answer shown", () -> shown(activity).contains("welcome"));
        assertEquals(Arrays.asList("You joined Lobby", "hello room", "welcome"), shown(activity));
    }

    @Test
    public void blockingAUserStopsTheirMessages() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        UserCard card = Papaya.getSession().getFriends().findByUserID(friend.uid);

        choose(activity, "Block");
        // Confirms the block.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the block", card::isBlocked);
        assertEquals(friend.nickname + " is blocked.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        friendSession.send(6, -1, me.uid, "spam", String.valueOf(System.currentTimeMillis()));
        // The friend's message to a player who blocked them gets command 11 back.
        friendSession.expect(11);
        friendSession.send(800, me.uid, -1L);
        // Command 800 asks for this player's message history, and the history holds nothing from
        // the blocked friend.
        assertEquals(new Vector<Object>(), friendSession.expect(800).get(2));
        // Lets posted work run before the card is checked for messages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(card.messages == null || card.messages.isEmpty());
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();

        type(activity, "  ");
        type(activity, "x");
        assertEquals("x", friendSession.expect(3).get(2)); // the first message that the friend gets
    }

    @Test
    public void aGroupIsCreatedTalkedInAndLeft() throws Exception {
        ChatGroupList groups = Papaya.getSession().getChatGroups();
        int header = expandedInFriendsList(groups);
        View headerView = friendsList.getExpandableListAdapter().getGroupView(header, true, null, friendsList);
        ((ViewGroup) ThreadUtils.find(headerView, "actions_content")).getChildAt(0).performClick(); // Create
        WebScriptBase script = startedPage("static_newchatgroup");
        assertEquals(0, new JSONObject(ajax(script, "json_newchatgroup?name=%20")).getInt("ret")); // an empty name
        JSONObject made = new JSONObject(ajax(script, "json_newchatgroup?name=Builders"));
        waitFor("the group", () -> groups.size() > 0);
        int gid = made.getInt("gid");
        script.startGroupChat(gid, 0, made.getString("name")); // as the page does with the answer
        ChatActivity activity = startedChat();
        assertEquals("Builders", ((TextView) ThreadUtils.find(activity, "chat_title")).getText().toString());

        JSONObject found = new JSONObject(friendSession.ajax("json_searchchatgroup?name=build")).getJSONArray("groups").getJSONObject(0);
        assertEquals(1, new JSONObject(friendSession.ajax("json_joinchatgroup?gid=" + found.getInt("gid"))).getInt("ret"));
        choose(activity, "Mute the group");
        type(activity, "hi all"); // on the session that muted, so the server has the mute when the friend talks
        assertEquals(Arrays.asList(me.uid, me.nickname, "hi all"), ((Vector<?>) friendSession.expect(309).get(2)).subList(0, 3));
        // While muted, the friend's message gets command 11 back.
        friendSession.send(308, gid, "quiet", String.valueOf(System.currentTimeMillis()));
        friendSession.expect(11);
        choose(activity, "Unmute the group");
        type(activity, "back");
        friendSession.expect(309);
        friendSession.send(308, gid, "loud", String.valueOf(System.currentTimeMillis()));
        waitFor("the message", () -> shown(activity).contains(friend.nickname + ": loud"));
        // "quiet", sent during the mute, is not shown.
        assertEquals(Arrays.asList("hi all", "back", friend.nickname + ": loud"), shown(activity));
        friendSession.send(802, gid, -1L);
        // The group's history holds 4 messages: hi all, quiet, back and loud.
        assertEquals(4, ((Vector<?>) friendSession.expect(802).get(2)).size());

        choose(activity, "Leave the group");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the group left", () -> groups.size() == 0);
        assertTrue(activity.isFinishing());

        // the details of a group not held yet add it under its ID
        Papaya.getSession().handleServerResponse(new Vector<Object>(Arrays.asList(312, new Vector<Object>(Arrays.asList(gid + 1, 1, 0, "Miners", 0, 0, "", 50)))));
        // The group arrives by command 312 alone, with no join.
        assertEquals("Miners", groups.findByGroupID(gid + 1).name);
    }

    @Test
    public void aPrivateChatRefusedAndAMemberKickedOut() throws Exception {
        ChatActivity activity = joinedRoom();
        ChatRoom room = Papaya.getSession().getChatRooms().get(0);
        choose(activity, "Refuse private chats");
        // Command 32 is a private message to this player's session ID in the room. The refusal
        // comes back to the friend as command 37, whose index 4 holds a code and a text.
        friendSession.send(32, room.findUser(me.uid).sid, "psst", "0");
        assertEquals(Arrays.asList(0, me.nickname + " refuses private chats."), friendSession.expect(37).get(4));

        choose(activity, "Users in the room");
        tap(friend.nickname);
        tap("Kick out");
        // Kicking sends command 59 with the room to the kicked member.
        assertEquals(Arrays.asList(59, room.roomID), friendSession.expect(59));
        waitFor("the kick", () -> shown(activity).contains(friend.nickname + " was kicked out."));
        // Only this player is left in the room.
        assertEquals(1, room.users.size());
    }

    @Test
    public void aPhotoReachesTheFriendAsAPicture() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        ThreadUtils.<View>find(activity, "photo").performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        File picture = new File(activity.getCacheDir(), "picture.png"); // in the gallery
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 40 by 30 PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Vector<Object> message = friendSession.expect(3);
        assertEquals(me.uid, message.get(1));
        // The PNG reaches the friend as a photo.jpg link.
        assertEquals("1/photo.jpg", ChatMessage.parseUri((String) message.get(2)));
        waitFor("the echo", () -> shown(activity).contains("Sent a picture [~pic~] (tap to view)"));
    }

    @Test
    public void aRoomIsJoinedOnlyByTheScreenThatShowsIt() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        startedChat(); // covered by the next screens
        ChatActivity activity = joinedRoom();
        ChatRoom room = Papaya.getSession().getChatRooms().get(0);
        // Command 48 kicks this player out of the room, so the room's state becomes 0.
        friendSession.send(48, room.roomID, me.uid);
        waitFor("the kick", () -> room.getState() == 0);

        // Goes back to the friend's chat, which was covered when the room screen opened.
        ThreadUtils.<View>find(activity, "previous").performClick(); // to the friend's chat, closed
        choose(activity, "Close");
        // Only the room's screen joins again, once it is on top once more; the friend's chat never
        // joined.
        waitFor("the room joined again", () -> room.getState() == 1);
        // Extra time for any second join to post; the list must still show just two joins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(Arrays.asList("You joined Lobby", "You were kicked out of the room.", "You joined Lobby"), shown(activity));
    }
}
