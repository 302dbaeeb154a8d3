/*
 * Builds an app host over a media store seeded with sample pictures, then collects the Picture
 * plugin's answers: the folder list, and every picture of every folder keyed by its name. Tests
 * then look pictures up by name or reach their files on external storage.
 */
package fr.tortevio.espacephoto.op27859021;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app with the sample pictures in the device's media store, and the pictures by name. */
final class PictureHost {

    final AppHost host;
    final Map<String, JSONObject> pictures = new HashMap<>();
    final JSONArray folders;

    PictureHost() throws Exception {
        // The samples are installed before the host is built, so the first folder query already
        // finds them.
        MediaStoreHost.install(TestPictures.samples(Files.createTempDirectory("pictures").toFile()));
        host = new AppHost(true);
        folders = new JSONArray(host.call("Picture", "folders", "[]").message);
        for (int i = 0; i < folders.length(); i++) {
            JSONArray list = new JSONArray(host.call("Picture", "pictures",
                    "[\"" + folders.getJSONObject(i).getString("id") + "\"]").message);
            for (int j = 0; j < list.length(); j++) {
                // Pictures are keyed by name only, so a name found in two folders keeps the later
                // folder's entry.
                pictures.put(list.getJSONObject(j).getString("name"), list.getJSONObject(j));
            }
        }
    }

    String id(String name) throws Exception {
        // An unknown name throws a NullPointerException.
        return pictures.get(name).getString("id");
    }

    /** The picture file on the device. */
    static File file(String bucket, String name) {
        return new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/" + bucket + "/" + name);
    }
}
