/*
 * Drives the app's File plugin through AppHost.call, with each action's arguments wrapped in a
 * JSON array by AppHost.args, and checks the JSON answers or the error codes. Paths are given
 * either plain or as pgxfile URLs with percent-encoding, and both forms reach the same file.
 * Reading a directory gives its index.json, and a file written to config/index.json replaces the
 * one read before it. The last test opens pgxfile URLs the way the WebView loads them and checks
 * the body, the MIME type and the status.
 */
package fr.tortevio.espacephoto.op27859021;

import static fr.tortevio.espacephoto.op27859021.AppHost.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.file.FileService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The File plugin as the page calls it through Cordova. */
@RunWith(RobolectricTestRunner.class)
public class FilePluginTest extends HostTest {

    /**
     * Packs the varargs into the JSON argument array that the plugin call takes.
     */
    private AppHost.Result file(String action, Object... args) throws Exception {
        return mHost.call("File", action, args(args));
    }

    /**
     * Turns the JSON array of names into a set, so the order of the listing does not matter.
     */
    private static Set<String> names(AppHost.Result result) throws Exception {
        JSONArray array = new JSONArray(result.message);
        Set<String> names = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getString(i));
        }
        return names;
    }

    @Test
    public void uriGivesTheFileUrlInTheFileScheme() throws Exception {
        // The whole path is percent-encoded after the scheme, slash included: "/" becomes %2F and
        // the space becomes %20.
        assertEquals("pgxfile://notes%2Fa%20b.txt",
                new JSONObject(file("uri", "notes/a b.txt").message).getString("url"));
    }

    @Test
    public void listsAndTellsFilesAndDirectoriesAcrossStorages() throws Exception {
        file("writeText", "notes/a.txt", "PROTECTED", "a");
        file("writeText", "notes/b.txt", "PUBLIC", "b");
        // Files written with different storage arguments, PROTECTED and PUBLIC, are listed
        // together under the one folder.
        assertEquals(Set.of("a.txt", "b.txt"), names(file("listFiles", "notes")));
        Set<String> rootDirs = names(file("listDirs", ""));
        assertTrue(rootDirs.contains("notes"));
        assertTrue(rootDirs.contains("config"));
        // The empty path is the root; config and index.json are found there although this test
        // never wrote them.
        assertTrue(names(file("listFiles", "")).contains("index.json"));
        assertTrue(new JSONObject(file("isDir", "").message).getBoolean("isDir"));
        assertTrue(new JSONObject(file("isDir", "config").message).getBoolean("isDir"));
        assertTrue(new JSONObject(file("isFile", "notes/b.txt").message).getBoolean("isFile"));
        assertFalse(new JSONObject(file("isFile", "notes").message).getBoolean("isFile"));
    }

    @Test
    public void readsFromTheFirstStorageThatHasThePathAndDirectoriesByTheirIndex() throws Exception {
        assertEquals("EspacePhoto", new JSONObject(file("readJson", "pgxfile://").message).getString("name"));
        assertEquals(3, new JSONObject(file("readJson", "config").message).getJSONArray("formats").length());
        file("writeJson", "config/index.json", "UNPROTECTED", new JSONObject("{\"formats\":[]}"));
        // After the write, the same folder reads as an empty formats list instead of three
        // entries, so the file just written is the one served.
        assertEquals(0, new JSONObject(file("readJson", "pgxfile://config").message).getJSONArray("formats").length());
        file("writeJson", "list.json", "PUBLIC", new JSONArray("[1,2]"));
        // readBlob answers with the file's bytes in Base64, which decode back to the JSON text
        // written.
        assertEquals("[1,2]", new String(Base64.getDecoder().decode(file("readBlob", "list.json").message),
                StandardCharsets.UTF_8));
    }

    @Test
    public void writesDeletesAndAnswersErrorCodes() throws Exception {
        assertTrue(file("writeText", "notes/a b.txt", "PROTECTED", "Hello").ok);
        // readText answers with a JSON string, hence the quotes; the URL form with %20 reaches the
        // file written under the plain path.
        assertEquals("\"Hello\"", file("readText", "pgxfile://notes/a%20b.txt").message);
        // Writing onto an existing directory and writing below an existing file both fail with the
        // same code.
        assertEquals(101, errorCode(file("writeText", "notes", "UNPROTECTED", "x")));
        assertEquals(101, errorCode(file("writeText", "notes/a b.txt/c.txt", "PROTECTED", "x")));
        assertEquals(110, errorCode(file("readJson", "notes/a b.txt")));
        // A call with no arguments at all fails with its own code.
        assertEquals(10, errorCode(file("readText")));
        // the app's own parts take the file's URL too
        assertEquals(new File(AppHost.app().getFilesDir(), "notes/a b.txt").getAbsolutePath(),
                Components.getComponents().getInstance(FileService.class).getAbsolutePath("pgxfile://notes%2Fa%20b.txt"));
        // Once the file is deleted, reading it fails with a code different from the wrong-type
        // read above.
        assertTrue(file("delete", "notes/a b.txt").ok);
        assertEquals(100, errorCode(file("readText", "notes/a b.txt")));
    }

    @Test
    public void theFileSchemeServesBytesAndMimeTypeToTheWebView() throws Exception {
        file("writeText", "notes/n.txt", "PROTECTED", "note");
        // open loads the URL as the WebView would; the MIME type follows the extension, .txt
        // giving text/plain and .json giving application/json.
        AppHost.Page text = mHost.open("pgxfile://notes/n.txt");
        assertEquals("text/plain", text.mimeType);
        assertEquals("note", new String(text.body, StandardCharsets.UTF_8));
        AppHost.Page asset = mHost.open("pgxfile://config/index.json");
        assertEquals("application/json", asset.mimeType);
        // A path found in no storage answers with status 404 rather than throwing.
        assertEquals(404, mHost.open("pgxfile://missing.txt").status);
    }
}
