package sdkserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the log-in.
 * <ul>
 * <li>HTTP json_login?api_key=&amp;device=[&amp;session=]: a game that the server knows logs in
 * this device's player (the session that the server handed last time names it, else the device;
 * the first log-in creates a casual account) with a new session key. With &amp;name=&amp;password=
 * instead, a registered account logs in (see Accounts); a wrong pair is answered
 * {"ret":-4,"msg"}. The composite answer
 * carries the login payload [0, uid, sessionKey, expiresIn, nickname, null, appId, dev, sessionId,
 * secret, receipt, casual, temporary], then the session [-3, session, casual] to keep, the
 * player's friends (Chat.friends) and the user's pending payloads (SdkServer.User.pending, e.g.
 * overlay messages). An unknown api key is refused (403).</li>
 * <li>TCP 600 [9, 150, device, apiKey, 0, language, 0, sdkVersion, uid, sessionKey]: the session
 * of a player with that key is accepted, answered [600, sessionKey]; any other closes.</li>
 * </ul>
 */
public final class Login implements SdkServer.Module {

    @Override
    public void register(SdkServer server) {
        server.endpoint("json_login", request -> {
            Integer appId = server.games.get(request.param("api_key"));
            if (appId == null)
                throw new SdkServer.Refused(403, "unknown api key");
            SdkServer.User user = server.userBySession(request.param("session"));
            if (request.param("name") != null) {
                user = server.userByName(request.param("name"));
                if (user == null || !user.password.equals(request.param("password")))
                    return new JSONObject().put("ret", -4).put("msg", "Wrong email address or password.").toString();
            }
            if (user == null)
                user = server.userOfDevice(String.valueOf(request.param("device")));
            user.sessionKey = SdkServer.token();
            user.session = SdkServer.token();
            boolean dev = request.param("api_key").startsWith("dev-");
            JSONArray login = new JSONArray().put(0).put(user.uid).put(user.sessionKey).put(86400)
                    .put(user.nickname).put(JSONObject.NULL).put(appId).put(dev ? 1 : 0).put(SdkServer.token())
                    .put(SdkServer.token()).put(SdkServer.token()).put(user.casual ? 1 : 0).put(0);
            List<JSONArray> payloads = new ArrayList<JSONArray>(Arrays.asList(login,
                    new JSONArray().put(-3).put(user.session).put(user.casual ? 1 : 0),
                    Chat.friends(server, user)));
            synchronized (user.pending) {
                payloads.addAll(user.pending);
                user.pending.clear();
            }
            return SdkServer.composite(new JSONObject().put("ret", 1), payloads.toArray(new JSONArray[0]));
        });
        server.command(600, (session, message) -> {
            SdkServer.User user = server.user((Integer) message.get(9));
            if (user != null && user.sessionKey != null && user.sessionKey.equals(message.get(10))) {
                session.user = user;
                session.send(600, user.sessionKey);
            } else {
                session.close();
            }
        });
    }
}
