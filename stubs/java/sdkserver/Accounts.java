package sdkserver;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the accounts that a casual player registers.
 * <ul>
 * <li>HTTP json_a?name=: whether the name is free to register: {"ret":1}; {"ret":-1,"msg"} when
 * it is no email address, {"ret":-2,"msg"} when an account holds it.</li>
 * <li>HTTP json_b?name=&amp;password=, with the session id: the player's casual account is
 * registered under that name (same uid), answered {"ret":1} with the session to keep
 * [-3, session, 0]; refused as json_a, or {"ret":-3,"msg"} with no password or casual session.</li>
 * <li>HTTP fb_login?token=, with the session id: the Facebook sign-in of that token binds the
 * player's account, which is casual no more: {"status":1} with [-3, session, 0]; with no token
 * or session {"status":0,"error"}.</li>
 * <li>HTTP json_forgotpwd?name=, from the forgotten password's page: whether an account holds
 * that name, {"ret":1,"msg"} or {"ret":0,"msg"}; it sends no mail.</li>
 * </ul>
 * A registered account logs in with its name and password through Login's json_login.
 */
public final class Accounts implements SdkServer.Module {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    @Override
    public void register(SdkServer server) {
        server.endpoint("json_a", request -> {
            JSONObject refusal = refusal(server, request.param("name"));
            return (refusal != null ? refusal : new JSONObject().put("ret", 1)).toString();
        });
        server.endpoint("json_b", request -> {
            String name = request.param("name"), password = request.param("password");
            JSONObject refusal = refusal(server, name);
            if (refusal != null)
                return refusal.toString();
            SdkServer.User user = request.user();
            if (user == null || !user.casual || password == null || password.isEmpty())
                return new JSONObject().put("ret", -3).put("msg", "This account can't be registered.").toString();
            user.name = name;
            user.password = password;
            user.casual = false;
            return SdkServer.composite(new JSONObject().put("ret", 1), new JSONArray().put(-3).put(user.session).put(0));
        });
        server.endpoint("fb_login", request -> {
            SdkServer.User user = request.user();
            String token = request.param("token");
            if (user == null || token == null || token.isEmpty())
                return new JSONObject().put("status", 0).put("error", "no Facebook sign-in").toString();
            user.casual = false;
            return SdkServer.composite(new JSONObject().put("status", 1), new JSONArray().put(-3).put(user.session).put(0));
        });
        server.endpoint("json_forgotpwd", request -> (server.userByName(request.param("name")) != null
                ? new JSONObject().put("ret", 1).put("msg", "This account is known. This server sends no mail.")
                : new JSONObject().put("ret", 0).put("msg", "No account has this email address.")).toString());
    }

    /** Why the name can't be registered, or null when it is free. */
    private static JSONObject refusal(SdkServer server, String name) throws Exception {
        if (name == null || !EMAIL.matcher(name).matches())
            return new JSONObject().put("ret", -1).put("msg", "Please enter a valid email address.");
        if (server.userByName(name) != null)
            return new JSONObject().put("ret", -2).put("msg", "This email address is already registered.");
        return null;
    }
}
