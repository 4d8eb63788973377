package sdkserver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Server stand-in module (see SdkServer): the photos that the web screens upload.
 * <ul>
 * <li>HTTP json_uploadphoto?type=head|photo&amp;tag=T, with the photo in the multipart part
 * "photo": a player's photo is kept under a new id; the composite answer carries the upload
 * result [71, 1, T, id], or [71, 0, T, 0] for an empty photo or a request without a session.</li>
 * </ul>
 */
public final class Photos implements SdkServer.Module {

    private final List<byte[]> photos = new ArrayList<byte[]>();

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
    }
}
