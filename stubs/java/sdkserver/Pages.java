package sdkserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the SDK's web pages. Each page and each include is a
 * file of the folder stubs/pages, named after it: NAME.html (a feature adds its pages there as
 * files, e.g. static_leaderboard.html; a page pulls an include in with
 * {@code <!---include("NAME")-->}).
 * <ul>
 * <li>HTTP misc/page?name=NAME and misc/include?name=NAME: the file's text, 404 without one.</li>
 * <li>HTTP misc/json_update?version=&amp;identifier=&amp;db_version=V: the pages' version (the
 * newest file's time, in seconds) and the pages changed after V, as {"version": ..., "updates":
 * [name, 0, ...]}.</li>
 * <li>HTTP static_terms: the page static_terms, which TermsDialog loads by its URL.</li>
 * </ul>
 */
public final class Pages implements SdkServer.Module {

    /** The folder of the pages, from the project's root (where the tests run). */
    public static final File FOLDER = new File("stubs/pages");

    @Override
    public void register(SdkServer server) {
        server.endpoint("misc/page", request -> file(request.param("name")));
        server.endpoint("misc/include", request -> file(request.param("name")));
        server.endpoint("static_terms", request -> file("static_terms"));
        server.endpoint("misc/json_update", request -> {
            long since = Long.parseLong(request.param("db_version"));
            long version = 0;
            JSONArray updates = new JSONArray();
            for (File file : FOLDER.listFiles()) {
                long time = file.lastModified() / 1000;
                version = Math.max(version, time);
                if (time > since)
                    updates.put(file.getName().replaceFirst("\\.html$", "")).put(0);
            }
            return new JSONObject().put("version", version).put("updates", updates).toString();
        });
    }

    private static String file(String name) throws Exception {
        File file = new File(FOLDER, name + ".html");
        if (name.contains("/") || !file.isFile())
            throw new SdkServer.Refused(404, "no page " + name);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
