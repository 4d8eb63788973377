package sdkserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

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
 * <li>TCP 62 [62, sid], the private chats of the session sid are refused: that session is told in
 * the private chat, [37, refuserSid, uid, nickname, [0, "NAME refuses private chats."], 0, time].</li>
 * <li>TCP 48 [48, roomId, uid], a member kicks another out of the room: [56, [roomId, nickname,
 * 1 kicked | 0 not in the room], 0, uid]; the kicked player's session gets [59, roomId], the
 * other members [25, roomId, ["logout", uid, 0, nickname]].</li>
 * <li>TCP 7 [7, -1, uid, bytes, fileName], a photo to a user (or [7, -2, groupId, ...] to a
 * group): the photo is kept under a new id and goes on as the message "[Picture id/fileName]".</li>
 * <li>HTTP json_newchatgroup?name=, with the session id: a new chat group of that name, joined by
 * its creator: {"ret":1,"gid","name"}, or {"ret":0,"msg"} for an empty name or no session.
 * json_searchchatgroup?name=: the groups whose name holds the text, {"groups":[{"gid","name",
 * "members"}, ...]}. json_joinchatgroup?gid=: joins the group, answered as json_newchatgroup.
 * The joiner's sessions get the group, [313, [groupId, 1, 0, name, 0, 0, "", 50]].</li>
 * <li>TCP 308 [308, groupId, text, time], a member talks: kept in the group's history; the members
 * who have not muted the group get [309, groupId, [uid, nickname, text, color, time]], the
 * sender's sessions [11, -2, groupId, text, time].</li>
 * <li>TCP 802 [802, groupId, before]: the group's history as 800's, [802, groupId, [[color, uid,
 * nickname, text, time], ...], the oldest time or "-1"].</li>
 * <li>TCP 315 [315, groupId, 1 | 0] mutes or unmutes the group for the member; TCP 303 [303,
 * groupId], the member leaves: [303, groupId, 0] (or [303, groupId, 1, why]), then its sessions
 * get [314, groupId], the group removed.</li>
 * </ul>
 * The server has one chat room, "Lobby" (id 1, 50 members at most, no rule); a group has 50
 * members at most.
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

    private static final class Group {
        final int id;
        final String name;
        final Set<Integer> members = new LinkedHashSet<Integer>();
        final Set<Integer> muted = new HashSet<Integer>();
        /** The messages, to the group's id. */
        final List<Message> history = new ArrayList<Message>();

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private SdkServer server;
    private final List<Message> history = new ArrayList<Message>();
    private final Map<Integer, Set<Integer>> blocked = new HashMap<Integer, Set<Integer>>();
    private final Map<Integer, Room> rooms = new LinkedHashMap<Integer, Room>();
    private final Map<SdkServer.Session, Integer> sids = new HashMap<SdkServer.Session, Integer>();
    private final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
    private final List<byte[]> photos = new ArrayList<byte[]>();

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
            if (Integer.valueOf(-1).equals(message.get(1))) // else to an IM account's contact: no IM service here
                message(session, (Integer) message.get(2), (String) message.get(3), String.valueOf(message.get(4)));
        });
        server.command(7, (session, message) -> {
            int id;
            synchronized (this) {
                photos.add((byte[]) message.get(3));
                id = photos.size();
            }
            String text = "[Picture " + id + "/" + message.get(4) + "]", time = String.valueOf(System.currentTimeMillis());
            if (Integer.valueOf(-1).equals(message.get(1)))
                message(session, (Integer) message.get(2), text, time);
            else if (Integer.valueOf(-2).equals(message.get(1)))
                groupMessage(session, (Integer) message.get(2), text, time);
        });
        server.command(800, (session, message) -> {
            int with = (Integer) message.get(1), self = session.user.uid;
            List<Message> page = page(history, ((Number) message.get(2)).longValue(),
                    m -> m.from == with && m.to == self || m.from == self && m.to == with);
            Vector<Object> records = new Vector<Object>();
            for (Message m : page)
                records.add(vector(m.from == with ? 1 : 0, m.text, m.time));
            session.send(800, with, records, oldest(page), with % 8);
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
            SdkServer.Session to = sessionOfSid(message.get(1));
            if (to != null)
                to.send(37, sid(session), session.user.uid, session.user.nickname, vector(-1, message.get(2)), 0,
                        String.valueOf(message.get(3)));
        });
        server.command(62, (session, message) -> {
            SdkServer.Session to = sessionOfSid(message.get(1));
            if (to != null)
                to.send(37, sid(session), session.user.uid, session.user.nickname,
                        vector(0, session.user.nickname + " refuses private chats."), 0, String.valueOf(System.currentTimeMillis()));
        });
        server.command(48, (session, message) -> {
            Room room;
            synchronized (this) {
                room = rooms.get((Integer) message.get(1));
            }
            if (room == null)
                return;
            int uid = (Integer) message.get(2);
            List<SdkServer.Session> kicked = new ArrayList<SdkServer.Session>();
            if (members(room).containsKey(session))
                for (SdkServer.Session member : others(room, session))
                    if (member.user.uid == uid)
                        kicked.add(member);
            synchronized (this) {
                room.members.keySet().removeAll(kicked);
            }
            SdkServer.User user = server.user(uid);
            String nickname = user == null ? String.valueOf(uid) : user.nickname;
            session.send(56, vector(room.id, nickname, kicked.isEmpty() ? 0 : 1), 0, uid);
            for (SdkServer.Session out : kicked)
                out.send(59, room.id);
            if (!kicked.isEmpty())
                for (SdkServer.Session other : others(room, session))
                    other.send(25, room.id, vector("logout", uid, 0, nickname));
        });
        server.endpoint("json_newchatgroup", request -> {
            String name = request.param("name") == null ? "" : request.param("name").trim();
            if (request.user() == null || name.isEmpty())
                return new JSONObject().put("ret", 0).put("msg", "Please enter the group's name.").toString();
            Group group;
            synchronized (this) {
                group = new Group(groups.size() + 1, name);
                groups.put(group.id, group);
            }
            return join(request.user(), group);
        });
        server.endpoint("json_searchchatgroup", request -> {
            String text = request.param("name") == null ? "" : request.param("name").trim().toLowerCase();
            JSONArray found = new JSONArray();
            synchronized (this) {
                for (Group group : groups.values())
                    if (group.name.toLowerCase().contains(text))
                        found.put(new JSONObject().put("gid", group.id).put("name", group.name).put("members", group.members.size()));
            }
            return new JSONObject().put("groups", found).toString();
        });
        server.endpoint("json_joinchatgroup", request -> {
            Group group;
            synchronized (this) {
                group = groups.get(Integer.valueOf(request.param("gid")));
            }
            if (request.user() == null || group == null || group.members.size() >= 50)
                return new JSONObject().put("ret", 0).put("msg", "This group can't be joined.").toString();
            return join(request.user(), group);
        });
        server.command(308, (session, message) -> groupMessage(session, (Integer) message.get(1), (String) message.get(2),
                String.valueOf(message.get(3))));
        server.command(802, (session, message) -> {
            Group group = memberOf(session, message.get(1));
            if (group == null)
                return;
            List<Message> page = page(group.history, ((Number) message.get(2)).longValue(), m -> true);
            Vector<Object> records = new Vector<Object>();
            for (Message m : page)
                records.add(vector(m.from % 8, m.from, server.user(m.from).nickname, m.text, m.time));
            session.send(802, group.id, records, oldest(page));
        });
        server.command(315, (session, message) -> {
            Group group = memberOf(session, message.get(1));
            if (group != null)
                synchronized (this) {
                    if (Integer.valueOf(1).equals(message.get(2)))
                        group.muted.add(session.user.uid);
                    else
                        group.muted.remove(session.user.uid);
                }
        });
        server.command(303, (session, message) -> {
            Group group = memberOf(session, message.get(1));
            if (group == null) {
                session.send(303, message.get(1), 1, "You are not in this group.");
                return;
            }
            synchronized (this) {
                group.members.remove(session.user.uid);
                group.muted.remove(session.user.uid);
            }
            session.send(303, group.id, 0);
            for (SdkServer.Session own : sessionsOf(session.user.uid))
                own.send(314, group.id);
        });
    }

    /**
     * A message from the session's player to a user: kept in the history and sent to the user's
     * sessions unless the user blocks the sender, echoed to the sender's sessions.
     */
    private void message(SdkServer.Session session, int to, String text, String time) throws java.io.IOException {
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
    }

    /** A member's message to the group: to the members who have not muted it, echoed to the sender's sessions. */
    private void groupMessage(SdkServer.Session session, int groupId, String text, String time) throws java.io.IOException {
        Group group = memberOf(session, groupId);
        if (group == null)
            return;
        SdkServer.User from = session.user;
        List<SdkServer.Session> to = new ArrayList<SdkServer.Session>();
        synchronized (this) {
            group.history.add(new Message(from.uid, group.id, text, time));
            for (int uid : group.members)
                if (uid != from.uid && !group.muted.contains(uid))
                    to.addAll(sessionsOf(uid));
        }
        for (SdkServer.Session other : to)
            other.send(309, group.id, vector(from.uid, from.nickname, text, from.uid % 8, time));
        for (SdkServer.Session own : sessionsOf(from.uid))
            own.send(11, -2, group.id, text, time);
    }

    /** The player joins the group, which their sessions are sent unless they are in it; the page's answer. */
    private String join(SdkServer.User user, Group group) throws Exception {
        boolean joined;
        synchronized (this) {
            joined = group.members.add(user.uid);
        }
        if (joined)
            for (SdkServer.Session own : sessionsOf(user.uid))
                own.send(313, vector(group.id, 1, 0, group.name, 0, 0, "", 50));
        return new JSONObject().put("ret", 1).put("gid", group.id).put("name", group.name).toString();
    }

    /** The group of this id if the session's player is a member, else null. */
    private synchronized Group memberOf(SdkServer.Session session, Object groupId) {
        Group group = groups.get(groupId);
        return group != null && group.members.contains(session.user.uid) ? group : null;
    }

    /** The messages that match, newest first, 20 at most, older than the time (any when it is negative). */
    private synchronized List<Message> page(List<Message> messages, long before, Predicate<Message> match) {
        List<Message> page = new ArrayList<Message>();
        for (int i = messages.size() - 1; i >= 0 && page.size() < 20; i--) {
            Message m = messages.get(i);
            if (match.test(m) && (before < 0 || Long.parseLong(m.time) <= before))
                page.add(m);
        }
        return page;
    }

    /** The time of a history page's oldest message, "-1" when it has none. */
    private static String oldest(List<Message> page) {
        return page.isEmpty() ? "-1" : page.get(page.size() - 1).time;
    }

    /** The open session of this sid, or null. */
    private synchronized SdkServer.Session sessionOfSid(Object sid) {
        for (Map.Entry<SdkServer.Session, Integer> entry : sids.entrySet())
            if (entry.getValue().equals(sid) && server.sessions().contains(entry.getKey()))
                return entry.getKey();
        return null;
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
