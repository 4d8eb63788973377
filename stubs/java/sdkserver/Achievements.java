package sdkserver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the game's achievements, as its developer defines them
 * (define), and the ones each player has unlocked. Each request needs the player's session
 * (header social-sid), else 403; an unknown achievement is 404.
 * <ul>
 * <li>json_achievementlist?all=1&amp;unlock=ID,ID: records the unlocks that the client kept while
 * the server could not be told, then lists {"items":[{"aid","title","desc","secret","unlock"}]}.</li>
 * <li>json_loadachievement?aid=: that achievement, the same fields.</li>
 * <li>json_unlock?aid=: records the unlock, {"ret":1}; {"ret":0} if it was unlocked already.</li>
 * </ul>
 */
public final class Achievements implements SdkServer.Module {

    private static final Map<SdkServer, Achievements> modules = Collections.synchronizedMap(
            new WeakHashMap<SdkServer, Achievements>());

    private final Map<Integer, JSONObject> defined = new TreeMap<Integer, JSONObject>();
    private final Map<Integer, Set<Integer>> unlocks = new HashMap<Integer, Set<Integer>>();

    /** Adds an achievement to the game that this server serves. */
    public static void define(SdkServer server, int aid, String title, String description, boolean secret)
            throws Exception {
        Achievements module = modules.get(server);
        synchronized (module) {
            module.defined.put(aid, new JSONObject().put("aid", aid).put("title", title)
                    .put("desc", description).put("secret", secret ? 1 : 0));
        }
    }

    /** The ids of the achievements that this player has unlocked. */
    public static Set<Integer> unlocked(SdkServer server, int uid) {
        Achievements module = modules.get(server);
        synchronized (module) {
            return new TreeSet<Integer>(module.unlocksOf(uid));
        }
    }

    @Override
    public void register(SdkServer server) {
        modules.put(server, this);
        server.endpoint("json_achievementlist", request -> {
            SdkServer.User user = player(request);
            synchronized (this) {
                for (String aid : request.param("unlock") == null ? new String[0] : request.param("unlock").split(","))
                    if (!aid.isEmpty() && defined.containsKey(Integer.valueOf(aid)))
                        unlocksOf(user.uid).add(Integer.valueOf(aid));
                JSONArray items = new JSONArray();
                for (int aid : defined.keySet())
                    items.put(item(user, aid));
                return new JSONObject().put("items", items).toString();
            }
        });
        server.endpoint("json_loadachievement", request -> {
            SdkServer.User user = player(request);
            synchronized (this) {
                return item(user, achievement(request)).toString();
            }
        });
        server.endpoint("json_unlock", request -> {
            SdkServer.User user = player(request);
            synchronized (this) {
                return new JSONObject().put("ret", unlocksOf(user.uid).add(achievement(request)) ? 1 : 0).toString();
            }
        });
    }

    private static SdkServer.User player(SdkServer.Request request) throws SdkServer.Refused {
        SdkServer.User user = request.user();
        if (user == null)
            throw new SdkServer.Refused(403, "no session");
        return user;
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

    private JSONObject item(SdkServer.User user, int aid) throws Exception {
        return new JSONObject(defined.get(aid).toString()).put("unlock", unlocksOf(user.uid).contains(aid) ? 1 : 0);
    }
}
