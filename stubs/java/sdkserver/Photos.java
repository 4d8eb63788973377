package sdkserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the photos that the web screens upload.
 * <ul>
 * <li>HTTP json_uploadphoto?type=head|photo&amp;tag=T, with the photo in the multipart part
 * "photo": a player's photo is kept under a new id; the composite answer carries the upload
 * result [71, 1, T, id], or [71, 0, T, 0] for an empty photo or a request without a session.</li>
 * <li>HTTP json_uploadscreenshot, with the picture in the multipart part "photo" and the session id:
 * the picture is kept as the player's screenshot (screenshots), {"ret":1}; {"ret":0} for an empty
 * picture; without a session 403.</li>
 * </ul>
 */
public final class Photos implements SdkServer.Module {

    private final List<byte[]> photos = new ArrayList<byte[]>();
    private static final Map<SdkServer.User, List<byte[]>> screenshots = new WeakHashMap<>();

    /** The screenshots that the player uploaded, oldest first. */
    public static synchronized List<byte[]> screenshots(SdkServer.User player) {
        return new ArrayList<byte[]>(screenshots.getOrDefault(player, new ArrayList<byte[]>()));
    }

    @Override
    public void register(SdkServer server) {
        server.endpoint("json_uploadphoto", request -> {
            byte[] photo = request.part("photo");
            int id = 0;
            if (request.user() != null && photo != null && photo.length > 0)
                synchronized (photos) {
                    photos.add(photo);
                    id = photos.size();
                }
            return SdkServer.composite(new JSONObject().put("ret", id > 0 ? 1 : 0),
                    new JSONArray().put(71).put(id > 0 ? 1 : 0).put(request.param("tag")).put(id));
        });
        server.endpoint("json_uploadscreenshot", request -> {
            SdkServer.User user = request.user();
            if (user == null)
                throw new SdkServer.Refused(403, "no session");
            byte[] picture = request.part("photo");
            if (picture == null || picture.length == 0)
                return new JSONObject().put("ret", 0).toString();
            synchronized (Photos.class) {
                screenshots.computeIfAbsent(user, player -> new ArrayList<byte[]>()).add(picture);
            }
            return new JSONObject().put("ret", 1).toString();
        });
    }
}
