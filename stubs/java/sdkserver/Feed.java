package sdkserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): a player's news and notifications. What happens on the
 * social network while the game runs (a friend's news, a notification) reaches a player through
 * post and notify, the calls of a test or another module.
 * <ul>
 * <li>HTTP bannernews_v2?uid=&amp;identifier=: the news banner of player uid, [{"newslen": n},
 * news...], newest first; an unknown player has none.</li>
 * <li>HTTP getunread_Notifications_amt?uid=: {"notificationCnt": n}, the player's notifications.</li>
 * <li>HTTP json_postnewsfeed?message=&amp;type=[&amp;uri=], with the session id: the player's post
 * reaches each friend's news as the player's news (its uri the page that a tap opens),
 * {"ret":1}; without a session 403.</li>
 * <li>Each notification is also told by an overlay message in the player's next log-in reply:
 * [5, imageUrl, title, url, message, lifetime, position, type] when it has a page to open, else
 * [6, imageUrl, title, message, lifetime, position, margin].</li>
 * </ul>
 */
public final class Feed implements SdkServer.Module {
    private static final Map<SdkServer.User, List<JSONObject>> news = new WeakHashMap<>();
    private static final Map<SdkServer.User, Integer> notifications = new WeakHashMap<>();

    /**
     * A news item for the player's banner: {"newsformat": 0, "message", "avatar_url"} (a player's
     * news), 1 with "chest_url" and "chest_soure" (an app to get), or 2 with "recfriends" (avatar
     * URLs); "url" or "tabname" name the page that a tap opens.
     */
    public static synchronized void post(SdkServer.User player, JSONObject item) {
        news.computeIfAbsent(player, user -> new ArrayList<>()).add(0, item);
    }

    /** A notification for the player; url (or null) is the page that it opens. */
    public static void notify(SdkServer.User player, String imageUrl, String title, String message, String url) {
        synchronized (Feed.class) {
            notifications.merge(player, 1, Integer::sum);
        }
        JSONArray overlay = url == null
                ? new JSONArray().put(6).put(imageUrl).put(title).put(message).put(5000).put("top").put(100)
                : new JSONArray().put(5).put(imageUrl).put(title).put(url).put(message).put(5000).put("top").put("notification");
        synchronized (player.pending) {
            player.pending.add(overlay);
        }
    }

    @Override
    public void register(SdkServer server) {
        server.endpoint("bannernews_v2", request -> {
            JSONArray answer = new JSONArray();
            synchronized (Feed.class) {
                List<JSONObject> items = news.getOrDefault(player(server, request), new ArrayList<>());
                answer.put(new JSONObject().put("newslen", items.size()));
                items.forEach(answer::put);
            }
            return answer.toString();
        });
        server.endpoint("json_postnewsfeed", request -> {
            SdkServer.User user = request.user();
            if (user == null)
                throw new SdkServer.Refused(403, "no session");
            for (int uid : user.friends)
                post(server.user(uid), new JSONObject().put("newsformat", 0).put("message", request.param("message"))
                        .put("avatar_url", "getavatarhead?uid=" + user.uid).putOpt("url", request.param("uri")));
            return new JSONObject().put("ret", 1).toString();
        });
        server.endpoint("getunread_Notifications_amt", request -> {
            synchronized (Feed.class) {
                return new JSONObject().put("notificationCnt", notifications.getOrDefault(player(server, request), 0)).toString();
            }
        });
    }

    private static SdkServer.User player(SdkServer server, SdkServer.Request request) {
        try {
            return server.user(Integer.parseInt(request.param("uid")));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
