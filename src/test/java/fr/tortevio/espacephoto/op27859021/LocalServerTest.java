/*
 * Drives the app's local HTTP file server end to end. Each test starts a host with granted
 * permissions, reads the port its activity reports, and sends real requests through
 * HttpURLConnection. Files are written with POST and then checked either through further requests
 * or directly under the public Documents/EspacePhoto folder, where the server's paths land on
 * disk. Status and body come back as a two-element string array, so a test can assert on either.
 */
package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The user's project files over the local server, as TommyActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    private AppHost mHost;
    private String mBase;

    @Before
    public void start() {
        mHost = new AppHost(true);
        // Built after the host so that the port is the one its activity bound. The base has no
        // trailing slash, so every path must begin with one.
        mBase = "http://localhost:" + mHost.activity().getServerPort();
    }

    @After
    public void stop() {
        // Destroying the host is what stops the server, and @Before builds a new one for the next
        // test.
        mHost.destroy();
    }

    private static File projectDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "EspacePhoto");
    }

    /** Status and body of a request. */
    private String[] request(String method, String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(mBase + path).openConnection();
        con.setRequestMethod(method);
        // one request a connection, as curl makes them
        con.setRequestProperty("Connection", "close");
        if (body != null) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        // HttpURLConnection throws from getInputStream for 400 and above, so error bodies come
        // from the error stream. That stream can be null, for example on a HEAD 404, and then the
        // body is empty.
        InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
        String text = in == null ? "" : new String(AppHost.readAll(in), StandardCharsets.UTF_8);
        con.disconnect();
        // Index 0 holds the status as text, for example "404"; index 1 holds the body.
        return new String[]{String.valueOf(status), text};
    }

    private static JSONArray files(String json) throws Exception {
        return new JSONObject(json).getJSONArray("files");
    }

    @Test
    public void listsADirectoryFilteredByEnding() throws Exception {
        // The count of 2 below assumes /p holds nothing else when the test starts.
        request("POST", "/p/a.json", "{}");
        request("POST", "/p/b.txt", "b");
        assertEquals(2, files(request("GET", "/p/", null)[1]).length());
        // The ext query keeps only names ending in .json, so b.txt drops out.
        JSONArray json = files(request("GET", "/p/?ext=.json", null)[1]);
        assertEquals(1, json.length());
        assertEquals("a.json", json.getString(0));
    }

    @Test
    public void getsAFileAndHeadTellsWhetherItIsThere() throws Exception {
        request("POST", "/p/a.txt", "alpha");
        assertEquals("alpha", request("GET", "/p/a.txt", null)[1]);
        assertEquals("200", request("HEAD", "/p/a.txt", null)[0]);
        assertEquals("404", request("HEAD", "/p/missing.txt", null)[0]);
    }

    @Test
    public void savesAndOverwritesOnlyWhenAsked() throws Exception {
        assertEquals("200", request("POST", "/p/a.txt", "one")[0]);
        // Without overwrite=true an existing name is refused with 422, and the first content
        // stays.
        String[] refused = request("POST", "/p/a.txt", "two");
        assertEquals("422", refused[0]);
        assertEquals("one", request("GET", "/p/a.txt", null)[1]);
        assertEquals("200", request("POST", "/p/a.txt?overwrite=true", "three")[0]);
        assertEquals("three", request("GET", "/p/a.txt", null)[1]);
    }

    @Test
    public void renamesAndDeletesADirectoryWithItsContent() throws Exception {
        request("POST", "/p/a.txt", "one");
        // The rename target comes in the query as a full server path. The empty but non-null body
        // still makes the request write output.
        assertEquals("200", request("POST", "/p/a.txt?rename=/p/b.txt", "")[0]);
        assertEquals("404", request("HEAD", "/p/a.txt", null)[0]);
        assertEquals("one", request("GET", "/p/b.txt", null)[1]);
        // Deleting /p removes the directory even though it still holds b.txt.
        assertEquals("200", request("DELETE", "/p", null)[0]);
        assertFalse(new File(projectDir(), "p").exists());
    }

    @Test
    public void refusesParentSegmentsAndUnknownMethods() throws Exception {
        request("POST", "/p/a.txt", "one");
        // A ../ in the path or in a rename target is answered with 400, and PUT is not a supported
        // method. The final check shows that a.txt survived all three requests.
        assertEquals("400", request("GET", "/p/../../secret.txt", null)[0]);
        assertEquals("400", request("POST", "/p/a.txt?rename=/p/../../x.txt", "")[0]);
        assertEquals("400", request("PUT", "/p/a.txt", "x")[0]);
        assertTrue(new File(projectDir(), "p/a.txt").isFile());
    }

    @Test
    public void namesWithBlankPlusAndPercentReachTheDiskAsTheyAre() throws Exception {
        // The path is percent-decoded once: %20 becomes a blank, %2B a literal plus and %25 a
        // percent sign. A plus is not read as a blank.
        assertEquals("200", request("POST", "/p/a%20b%2Bc%25.txt", "odd")[0]);
        assertTrue(new File(projectDir(), "p/a b+c%.txt").isFile());
        assertEquals("odd", request("GET", "/p/a%20b%2Bc%25.txt", null)[1]);
    }
}
