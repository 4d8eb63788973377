package sdkserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the game's achievements (as its developer defines them:
 * define) and each player's unlocks, the leaderboards, challenges, awards and queries. Each request
 * needs the player's session (header social-sid), else 403.
 * <ul>
 * <li>json_achievementlist?all=1&amp;unlock=ID,ID: records the unlocks that the client kept while
 * the server could not be told, then lists {"items":[{"aid","title","desc","secret","unlock"}]}.</li>
 * <li>json_loadachievement?aid=: that achievement, the same fields; 404 for one the game hasn't.</li>
 * <li>json_unlock?aid=: records the unlock, {"ret":1}; {"ret":0} if it was unlocked already; 404
 * for one the game hasn't.</li>
 * <li>json_updatescore?update=1|0&amp;value=&amp;name=&amp;sig=: sets (1) or adds to (0) the player's
 * score on that board, as the client's own cache does; sig must be the md5 of
 * "papaya social 1.7_NAME_VALUE" (else 403). The answer carries the player's scores as payload
 * [4, [board, score, ...]].</li>
 * <li>json_leaderboard?name=: that board, best first, for the leaderboard page:
 * {"name","scores":[{"rank","uid","name","score"}]}.</li>
 * <li>json_award?papayas=N: adds N to the player's papayas: {"ret":1,"papayas":balance}.</li>
 * <li>json_query?query=NAME&amp;...: w_send_challenge (cid, rid, msg, type, payload: text, or a
 * binary part when type is 1) keeps a challenge, {"ret":1,"id"}; w_update_challenge_status (rid:
 * the challenge's id, status) by its receiver, {"ret":1,"id","cid","rid","msg","type","payload"
 * (base64 when type 1)}; w_update_nickname (name), {"ret":1} and the payload [3, name];
 * reply_friend_invitation (u: the inviting player, a: true when accepted) makes each the other's
 * friend if accepted, {"ret":1} and the player's friends (Chat.friends). Other answers
 * {"ret":0,"msg"}; an unknown query is 404.</li>
 * </ul>
 */
public final class Social implements SdkServer.Module {

    private static final Map<SdkServer, Social> modules = Collections.synchronizedMap(
            new WeakHashMap<SdkServer, Social>());

    private final Map<Integer, JSONObject> defined = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, Set<Integer>> unlocks = new HashMap<Integer, Set<Integer>>();
    private final Map<String, Map<Integer, Integer>> boards = new HashMap<String, Map<Integer, Integer>>();
    /** Challenges by id: {"id","from","cid","rid","msg","type","payload","status"}. */
    private final List<JSONObject> challenges = new ArrayList<JSONObject>();

    /** Adds an achievement to the game that this server serves. */
    public static void define(SdkServer server, int aid, String title, String description, boolean secret)
            throws Exception {
        Social module = modules.get(server);
        synchronized (module) {
            module.defined.put(aid, new JSONObject().put("aid", aid).put("title", title)
                    .put("desc", description).put("secret", secret ? 1 : 0));
        }
    }

    /** The ids of the achievements that this player has unlocked. */
    public static Set<Integer> unlocked(SdkServer server, int uid) {
        Social module = modules.get(server);
        synchronized (module) {
            return new TreeSet<Integer>(module.unlocksOf(uid));
        }
    }

    /** The scores of a board, by player. */
    public static Map<Integer, Integer> board(SdkServer server, String name) {
        Social module = modules.get(server);
        synchronized (module) {
            return new TreeMap<Integer, Integer>(module.boardOf(name));
        }
    }

    @Override
    public void register(SdkServer server) {
        modules.put(server, this);
        endpoint(server, "json_achievementlist", (request, user) -> {
            for (String aid : request.param("unlock") == null ? new String[0] : request.param("unlock").split(","))
                if (!aid.isEmpty() && defined.containsKey(Integer.valueOf(aid)))
                    unlocksOf(user.uid).add(Integer.valueOf(aid));
            JSONArray items = new JSONArray();
            for (int aid : defined.keySet())
                items.put(item(user, aid));
            return new JSONObject().put("items", items).toString();
        });
        endpoint(server, "json_loadachievement", (request, user) -> item(user, achievement(request)).toString());
        endpoint(server, "json_unlock", (request, user) ->
                new JSONObject().put("ret", unlocksOf(user.uid).add(achievement(request)) ? 1 : 0).toString());
        endpoint(server, "json_updatescore", (request, user) -> {
            String name = request.param("name") == null ? "" : request.param("name");
            int value = Integer.parseInt(request.param("value"));
            if (!md5("papaya social 1.7_" + name + "_" + value).equals(request.param("sig")))
                throw new SdkServer.Refused(403, "bad signature");
            Map<Integer, Integer> board = boardOf(name);
            board.put(user.uid, "1".equals(request.param("update")) || !board.containsKey(user.uid) ? value
                    : board.get(user.uid) + value);
            JSONArray scores = new JSONArray();
            for (Map.Entry<String, Map<Integer, Integer>> entry : boards.entrySet())
                if (entry.getValue().containsKey(user.uid))
                    scores.put(entry.getKey()).put(entry.getValue().get(user.uid));
            return SdkServer.composite(new JSONObject().put("ret", 1), new JSONArray().put(4).put(scores));
        });
        endpoint(server, "json_leaderboard", (request, user) -> {
            List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(
                    boardOf(request.param("name")).entrySet());
            entries.sort(Map.Entry.<Integer, Integer>comparingByValue().reversed());
            JSONArray scores = new JSONArray();
            for (Map.Entry<Integer, Integer> entry : entries)
                scores.put(new JSONObject().put("rank", scores.length() + 1).put("uid", entry.getKey())
                        .put("name", server.user(entry.getKey()).nickname).put("score", entry.getValue()));
            return new JSONObject().put("name", request.param("name")).put("scores", scores).toString();
        });
        endpoint(server, "json_award", (request, user) -> {
            user.papayas += Integer.parseInt(request.param("papayas"));
            return new JSONObject().put("ret", 1).put("papayas", user.papayas).toString();
        });
        endpoint(server, "json_query", (request, user) -> {
            String query = String.valueOf(request.param("query"));
            if (query.equals("w_send_challenge")) {
                if (server.user(Integer.parseInt(request.param("rid"))) == null)
                    return new JSONObject().put("ret", 0).put("msg", "no such player").toString();
                boolean binary = "1".equals(request.param("type"));
                JSONObject challenge = new JSONObject().put("id", challenges.size() + 1).put("from", user.uid)
                        .put("cid", Integer.parseInt(request.param("cid"))).put("rid", Integer.parseInt(request.param("rid")))
                        .put("msg", request.param("msg")).put("type", binary ? 1 : 0).put("status", 0)
                        .put("payload", binary ? Base64.getEncoder().encodeToString(request.part("payload"))
                                : request.param("payload"));
                challenges.add(challenge);
                return new JSONObject().put("ret", 1).put("id", challenge.getInt("id")).toString();
            } else if (query.equals("w_update_challenge_status")) {
                int id = Integer.parseInt(request.param("rid"));
                JSONObject challenge = id < 1 || id > challenges.size() ? null : challenges.get(id - 1);
                if (challenge == null || challenge.getInt("rid") != user.uid)
                    return new JSONObject().put("ret", 0).put("msg", "no such challenge").toString();
                challenge.put("status", Integer.parseInt(request.param("status")));
                JSONObject answer = new JSONObject(challenge.toString()).put("ret", 1);
                answer.remove("from");
                answer.remove("status");
                return answer.toString();
            } else if (query.equals("w_update_nickname")) {
                user.nickname = request.param("name");
                return SdkServer.composite(new JSONObject().put("ret", 1), new JSONArray().put(3).put(user.nickname));
            } else if (query.equals("reply_friend_invitation")) {
                SdkServer.User friend = server.user(Integer.parseInt(request.param("u")));
                if (friend == null)
                    return new JSONObject().put("ret", 0).put("msg", "no such player").toString();
                if (Boolean.parseBoolean(request.param("a"))) {
                    user.friends.add(friend.uid);
                    friend.friends.add(user.uid);
                }
                return SdkServer.composite(new JSONObject().put("ret", 1), Chat.friends(server, user));
            }
            throw new SdkServer.Refused(404, "no query " + query);
        });
    }

    /** Answers a request of a player with a session, the module's state held. */
    private interface PlayerEndpoint {
        String answer(SdkServer.Request request, SdkServer.User user) throws Exception;
    }

    private void endpoint(SdkServer server, String name, PlayerEndpoint endpoint) {
        server.endpoint(name, request -> {
            SdkServer.User user = request.user();
            if (user == null)
                throw new SdkServer.Refused(403, "no session");
            synchronized (this) {
                return endpoint.answer(request, user);
            }
        });
    }

    private int achievement(SdkServer.Request request) throws SdkServer.Refused {
        String aid = request.param("aid");
        if (aid == null || !aid.matches("-?\\d+") || !defined.containsKey(Integer.valueOf(aid)))
            throw new SdkServer.Refused(404, "no achievement " + aid);
        return Integer.parseInt(aid);
    }

    private Set<Integer> unlocksOf(int uid) {
        Set<Integer> set = unlocks.get(uid);
        if (set == null)
            unlocks.put(uid, set = new TreeSet<Integer>());
        return set;
    }

    private Map<Integer, Integer> boardOf(String name) {
        Map<Integer, Integer> board = boards.get(name == null ? "" : name);
        if (board == null)
            boards.put(name == null ? "" : name, board = new HashMap<Integer, Integer>());
        return board;
    }

    private JSONObject item(SdkServer.User user, int aid) throws Exception {
        return new JSONObject(defined.get(aid).toString()).put("unlock", unlocksOf(user.uid).contains(aid) ? 1 : 0);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
