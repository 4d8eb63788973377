package com.jalvedex.chat;

import static com.welvodor.Papaya.PapayaMainTest.quitTheSdk;
import static com.welvodor.Papaya.PapayaMainTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvedex.Papaya;
import com.jalvedex.cache.ChatRoom;
import com.jalvedex.cache.PapayaUtil;
import com.jalvedex.cache.ProgressDialogBase;
import com.jalvedex.cache.SocketConnecter;
import com.jalvedex.cache.ThreadUtils;
import com.jalvedex.social.internal.SocialConfigBase;
import com.jalvedex.web.WebScriptBase;
import com.welvodor.babelrising3d.Babel3d;

import sdkserver.SdkServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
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

        Peer(SdkServer.User user) throws Exception {
            client.connect(SocialConfigBase.serverHost, SdkServer.TCP_PORT);
            send(600, 9, 150, user.device, GAME_KEY, 0, "en", 0, "test", user.uid, user.sessionKey);
            expect(600);
        }

        void send(Object... message) {
            client.send(new Vector<Object>(Arrays.asList(message)));
        }

        /** The next message of the command, those of others before it skipped. */
        @SuppressWarnings("unchecked")
        Vector<Object> expect(int cmd) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(10)) {
                byte[] frame = client.recv();
                Vector<Object> message = frame == null ? null : (Vector<Object>) PapayaUtil.loads(frame);
                assertTrue("no message " + cmd, message != null || System.currentTimeMillis() < end);
                if (message != null && message.get(0).equals(cmd))
                    return message;
            }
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
    private WebScriptBase bridge;

    @Before
    public void start() throws Exception {
        quitTheSdk();
        server = SdkServer.start(GAME_KEY);
        me = server.userOfDevice("emulator"); // the device that the SDK reports here
        friend = server.userOfDevice("friend");
        me.friends.add(friend.uid);
        friend.friends.add(me.uid);
        friend.sessionKey = SdkServer.token();
        friendSession = new Peer(friend);
        game = Robolectric.buildActivity(Babel3d.class).setup();
        waitFor("the log-in", () -> Papaya.getSession().isLoggedIn());
        bridge = WebScriptBase.newWebScript(null);
    }

    @After
    public void stop() {
        for (ActivityController<ChatActivity> chat : chats)
            chat.pause().stop().destroy();
        game.pause().stop().destroy();
        quitTheSdk();
        friendSession.close();
        server.stop();
    }

    /** Starts the chat screen that the program started last. */
    private ChatActivity startedChat() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        chats.add(Robolectric.buildActivity(ChatActivity.class, started).setup());
        return chats.get(chats.size() - 1).get();
    }

    /** The texts that the chat screen's rows show. */
    private static List<String> shown(ChatActivity activity) {
        ListView list = ThreadUtils.find(activity, "messages");
        ListAdapter adapter = list.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = row instanceof TextView ? (TextView) row : (TextView) ThreadUtils.find(row, "message");
            texts.add(text.getText().toString().replaceAll(" +\\d\\d:\\d\\d$", "")); // less the time
        }
        return texts;
    }

    private static void type(ChatActivity activity, String text) {
        activity.inputField.setText(text);
        activity.inputField.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void theFriendsListFillsFromTheServer() throws Exception {
        waitFor("the friends", () -> Papaya.getSession().getFriends().size() > 0);
        assertEquals(new JSONArray().put(friend.uid).put(friend.nickname).toString(), bridge.listFriends_(0));
    }

    @Test
    public void aMessageToAFriendReachesTheirSession() throws Exception {
        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        assertEquals(friend.nickname, ((TextView) ThreadUtils.find(activity, "chat_title")).getText().toString());

        type(activity, "hello :)");
        Vector<Object> message = friendSession.expect(3);
        assertEquals(Arrays.asList(3, me.uid, "hello :)", 0), message.subList(0, 4));
        assertEquals("", activity.inputField.getText().toString());
        waitFor("the message sent shown", () -> shown(activity).equals(Arrays.asList("hello :)")));
    }

    @Test
    public void aMessageReceivedShowsInTheChatWithItsUnreadCount() throws Exception {
        waitFor("the friends", () -> Papaya.getSession().getFriends().size() > 0);
        friendSession.send(6, -1, me.uid, "hi there", String.valueOf(System.currentTimeMillis()));
        String unread = new JSONArray().put(new JSONArray().put(1).put(friend.uid).put(1).put(friend.nickname)).toString();
        waitFor("the unread message", () -> bridge.getUnread().equals(unread));
        assertEquals(friend.nickname + " : hi there", ShadowToast.getTextOfLatestToast());
        assertEquals("1", Papaya.getTabBadgeValues().getLabel("friends"));

        bridge.startChat(friend.uid, 2, 0, 0);
        ChatActivity activity = startedChat();
        assertEquals(Arrays.asList("hi there"), shown(activity));
        assertEquals("[]", bridge.getUnread());
        assertEquals(null, Papaya.getTabBadgeValues().getLabel("friends"));
    }

    @Test
    public void joiningARoomAndTalkingThere() throws Exception {
        friendSession.send(27, 1);
        friendSession.expect(27);
        waitFor("the rooms", () -> Papaya.getSession().getChatRooms().size() > 0);
        ChatRoom room = Papaya.getSession().getChatRooms().get(0);
        bridge.openChat(); // the page's way to the friends list
        ExpandableListView friendsList = ThreadUtils.find(startedChat(), "friends_list");
        int rooms = 0;
        while (friendsList.getExpandableListAdapter().getGroup(rooms) != Papaya.getSession().getChatRooms())
            rooms++;
        friendsList.expandGroup(rooms);
        friendsList.performItemClick(null, friendsList.getFlatListPosition(ExpandableListView.getPackedPositionForChild(rooms, 0)), 0);
        ChatActivity activity = startedChat();
        waitFor("the room joined", () -> room.getState() == 1);
        assertEquals(Arrays.asList("login", me.uid), ((Vector<?>) friendSession.expect(25).get(2)).subList(0, 2));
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
        ProgressDialogBase card = Papaya.getSession().getFriends().findByUserID(friend.uid);

        ThreadUtils.<View>find(activity, "actions").performClick();
        ListView menu = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Block", menu.getAdapter().getItem(1).toString());
        menu.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the block", card::isBlocked);
        assertEquals(friend.nickname + " is blocked.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        friendSession.send(6, -1, me.uid, "spam", String.valueOf(System.currentTimeMillis()));
        friendSession.expect(11);
        friendSession.send(800, me.uid, -1L);
        assertEquals(new Vector<Object>(), friendSession.expect(800).get(2));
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
}
