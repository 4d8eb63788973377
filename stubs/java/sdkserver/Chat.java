package sdkserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;

/**
 * Server stand-in module (see SdkServer): friends, chat messages, chat rooms, private chats,
 * blocking and history, kept in memory. Times are milliseconds, sent as text.
 * <ul>
 * <li>The friends of a player are {@link SdkServer.User#friends}; the log-in's answer carries them,
 * {@link #friends}.</li>
 * <li>TCP 82, which the client sends once logged in: answered with the chat rooms
 * [90, [[roomId, name, members, maxMembers, 0, 0, rule], ...]].</li>
 * <li>TCP 6 [6, -1, uid, text, time], a message to a user: kept in the history and sent to the
 * user's sessions as [3, senderUid, text, 0, time, color], unless the user blocks the sender (then
 * it is neither kept nor sent); echoed to the sender's sessions as [11, -1, uid, text, time].</li>
 * <li>TCP 800 [800, uid, before]: the history with that user, newest first, 20 at most, older than
 * the time (any when it is negative): [800, uid, [[1 theirs | 0 own, text, time], ...], the
 * oldest time or "-1" when there is none, color].</li>
 * <li>TCP 801 [801, uid]: blocks the user, or unblocks one that is blocked: [801, uid, 1 blocked |
 * 0 unblocked | -1 no such user].</li>
 * <li>TCP 27 [27, roomId]: joins the room, answered [27, roomId, [[uid, 0, nickname, 0, sid, 0],
 * ...]] (its members, the joiner included); the others get [25, roomId, ["login", uid, 0,
 * nickname, sid, 0]]. A member whose session has ended has left: the others get [25, roomId,
 * ["logout", uid, 0, nickname]].</li>
 * <li>TCP 22 [22, roomId, text], a member talks: the other members get [26, roomId, uid, nickname,
 * text, 0, time].</li>
 * <li>TCP 32 [32, sid, text, time], a private chat with the session sid (as the room lists it):
 * that session gets [37, senderSid, uid, nickname, [-1, text], 0, time].</li>
 * </ul>
 * The server has one chat room, "Lobby" (id 1, 50 members at most, no rule).
 */
public final class Chat implements SdkServer.Module {

    private static final class Message {
        final int from, to;
        final String text, time;

        Message(int from, int to, String text, String time) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = time;
        }
    }

    private static final class Room {
        final int id, maxMembers;
        final String name;
        final Map<SdkServer.Session, Integer> members = new LinkedHashMap<SdkServer.Session, Integer>();

        Room(int id, String name, int maxMembers) {
            this.id = id;
            this.name = name;
            this.maxMembers = maxMembers;
        }
    }

    private SdkServer server;
    private final List<Message> history = new ArrayList<Message>();
    private final Map<Integer, Set<Integer>> blocked = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final Map<SdkServer.Session, Integer> sids = new HashMap<SdkServer.Session, Integer>();

    /** The friends payload of the user, [1, [uid, nickname, ...], []], applied after the log-in's. */
    public static JSONArray friends(SdkServer server, SdkServer.User user) {
        JSONArray list = new JSONArray();
        for (int uid : user.friends)
            if (server.user(uid) != null)
                list.put(uid).put(server.user(uid).nickname);
        return new JSONArray().put(1).put(list).put(new JSONArray());
    }

    @Override
    public void register(SdkServer server) {
        this.server = server;
        rooms.put(1, new Room(1, "Lobby", 50));
        server.command(82, (session, message) -> {
            Vector<Object> list = new Vector<Object>();
            synchronized (this) {
                for (Room room : rooms.values())
                    list.add(vector(room.id, room.name, members(room).size(), room.maxMembers, 0, 0, null));
            }
            session.send(90, list);
        });
        server.command(6, (session, message) -> {
            if (!Integer.valueOf(-1).equals(message.get(1)))
                return; // a message to an IM account's contact: no IM service here
            int to = (Integer) message.get(2);
            String text = (String) message.get(3), time = String.valueOf(message.get(4));
            int from = session.user.uid;
            synchronized (this) {
                if (!blocked.getOrDefault(to, new HashSet<Integer>()).contains(from)) {
                    history.add(new Message(from, to, text, time));
                    for (SdkServer.Session other : sessionsOf(to))
                        other.send(3, from, text, 0, time, from % 8);
                }
            }
            for (SdkServer.Session own : sessionsOf(from))
                own.send(11, -1, to, text, time);
        });
        server.command(800, (session, message) -> {
            int with = (Integer) message.get(1), self = session.user.uid;
            long before = ((Number) message.get(2)).longValue();
            Vector<Object> records = new Vector<Object>();
            String oldest = "-1";
            synchronized (this) {
                for (int i = history.size() - 1; i >= 0 && records.size() < 20; i--) {
                    Message m = history.get(i);
                    if ((m.from == with && m.to == self || m.from == self && m.to == with)
                            && (before < 0 || Long.parseLong(m.time) <= before)) {
                        records.add(vector(m.from == with ? 1 : 0, m.text, m.time));
                        oldest = m.time;
                    }
                }
            }
            session.send(800, with, records, oldest, with % 8);
        });
        server.command(801, (session, message) -> {
            int uid = (Integer) message.get(1);
            int result;
            synchronized (this) {
                Set<Integer> set = blocked.computeIfAbsent(session.user.uid, key -> new HashSet<Integer>());
                result = server.user(uid) == null ? -1 : set.remove(uid) ? 0 : set.add(uid) ? 1 : -1;
            }
            session.send(801, uid, result);
        });
        server.command(27, (session, message) -> {
            Room room;
            synchronized (this) {
                room = rooms.get((Integer) message.get(1));
                if (room == null || members(room).size() >= room.maxMembers)
                    return;
                room.members.put(session, sid(session));
            }
            Vector<Object> users = new Vector<Object>();
            for (Map.Entry<SdkServer.Session, Integer> member : members(room).entrySet())
                users.add(vector(member.getKey().user.uid, 0, member.getKey().user.nickname, 0, member.getValue(), 0));
            session.send(27, room.id, users);
            for (SdkServer.Session other : others(room, session))
                other.send(25, room.id, vector("login", session.user.uid, 0, session.user.nickname, sid(session), 0));
        });
        server.command(22, (session, message) -> {
            Room room;
            synchronized (this) {
                room = rooms.get((Integer) message.get(1));
            }
            if (room != null && members(room).containsKey(session))
                for (SdkServer.Session other : others(room, session))
                    other.send(26, room.id, session.user.uid, session.user.nickname, message.get(2), 0,
                            String.valueOf(System.currentTimeMillis()));
        });
        server.command(32, (session, message) -> {
            SdkServer.Session to = null;
            synchronized (this) {
                for (Map.Entry<SdkServer.Session, Integer> entry : sids.entrySet())
                    if (entry.getValue().equals(message.get(1)) && server.sessions().contains(entry.getKey()))
                        to = entry.getKey();
            }
            if (to != null)
                to.send(37, sid(session), session.user.uid, session.user.nickname, vector(-1, message.get(2)), 0,
                        String.valueOf(message.get(3)));
        });
    }

    private static Vector<Object> vector(Object... items) {
        return new Vector<Object>(Arrays.asList(items));
    }

    private synchronized int sid(SdkServer.Session session) {
        return sids.computeIfAbsent(session, key -> sids.size() + 1);
    }

    private List<SdkServer.Session> sessionsOf(int uid) {
        List<SdkServer.Session> list = new ArrayList<SdkServer.Session>();
        for (SdkServer.Session session : server.sessions())
            if (session.user != null && session.user.uid == uid)
                list.add(session);
        return list;
    }

    /** The room's members, once those whose session has ended have left it. */
    private Map<SdkServer.Session, Integer> members(Room room) throws java.io.IOException {
        List<SdkServer.Session> open = server.sessions();
        List<SdkServer.Session> gone = new ArrayList<SdkServer.Session>();
        synchronized (this) {
            for (SdkServer.Session member : room.members.keySet())
                if (!open.contains(member))
                    gone.add(member);
            room.members.keySet().removeAll(gone);
        }
        for (SdkServer.Session left : gone)
            for (SdkServer.Session other : others(room, null))
                other.send(25, room.id, vector("logout", left.user.uid, 0, left.user.nickname));
        synchronized (this) {
            return new LinkedHashMap<SdkServer.Session, Integer>(room.members);
        }
    }

    private synchronized List<SdkServer.Session> others(Room room, SdkServer.Session self) {
        List<SdkServer.Session> list = new ArrayList<SdkServer.Session>(room.members.keySet());
        list.remove(self);
        return list;
    }
}
