package fr.tortevio.espacephoto.op27859021;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example: runs the app and the lines of a calls file, a result line each.
 * <pre>
 * mvn -q test -Dtest=AppRun -Dcalls=calls.txt [-Dgrant=false] [-Dpictures=dir]
 * </pre>
 * Lines: {@code <Service> <action> <json array>}, {@code open <url>}, {@code back},
 * {@code navigate <url>} (in the in-app browser), {@code sleep <s>}, {@code state},
 * {@code screen <file.png>}; a call ending in {@code &} runs on beside the next lines and
 * prints its results as they come; {@code #} starts a comment, {@code ${port}} stands for the local
 * server's port and {@code ${key}} for that key's latest value in an object a callback got.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /** The values of the objects the callbacks got: ${key} in a later line stands for the latest. */
    private JSONObject last = new JSONObject();

    @Test
    public void run() throws Exception {
        final String calls = System.getProperty("calls");
        if (calls == null) {
            throw new IllegalArgumentException("Give the calls file: -Dcalls=<file>");
        }
        final String pictures = System.getProperty("pictures");
        if (pictures != null) {
            MediaStoreHost.install(new File(pictures));
        }
        final AppHost host = new AppHost(!"false".equals(System.getProperty("grant")));
        final File runDir = new File("target/run");
        int opened = 0;
        for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // what runs in the background has its moment before the next line
            host.sleep(200);
            line = line.replace("${port}", String.valueOf(host.activity().getServerPort()));
            for (java.util.Iterator<String> keys = last.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                line = line.replace("${" + key + "}", last.optString(key));
            }
            System.out.println("> " + line);
            final String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "open": {
                    final AppHost.Page page = host.open(parts[1]);
                    final File body = new File(runDir, "open-" + (++opened) + ".bin");
                    runDir.mkdirs();
                    try (OutputStream out = new FileOutputStream(body)) {
                        out.write(page.body);
                    }
                    System.out.println(page.status + " " + page.mimeType + " " + page.body.length + " bytes " + body);
                    break;
                }
                case "navigate":
                    System.out.println(host.navigate(parts[1]) ? "navigated" : "no browser open");
                    break;
                case "back":
                    host.back();
                    System.out.println("finishing: " + host.activity().isFinishing());
                    break;
                case "sleep":
                    host.sleep((long) (Double.parseDouble(parts[1]) * 1000));
                    break;
                case "state":
                    for (String s : host.state()) {
                        System.out.println(s);
                    }
                    break;
                case "screen":
                    host.screen(new File(parts[1]));
                    System.out.println("screen: " + parts[1]);
                    break;
                default: {
                    // a call ending in " &" goes on while the next lines run
                    final boolean background = line.endsWith(" &");
                    String args = parts.length > 2 ? parts[2] : "[]";
                    args = background ? args.substring(0, args.length() - 1).trim() : args;
                    final String name = parts[0] + " " + parts[1];
                    final AppHost.Call call = host.start(parts[0], parts[1], args.isEmpty() ? "[]" : args, r -> {
                        System.out.println((background ? "[" + name + "] " : "") + r);
                        try {
                            // a plain value counts as ${result}, as does a text that is no JSON value
                            JSONObject result;
                            try {
                                result = new JSONObject(r.message.startsWith("{") ? r.message
                                        : "{\"result\":" + r.message + "}");
                            } catch (org.json.JSONException e) {
                                result = new JSONObject().put("result", r.message);
                            }
                            for (java.util.Iterator<String> keys = result.keys(); keys.hasNext(); ) {
                                final String key = keys.next();
                                last.put(key, result.get(key));
                            }
                        } catch (org.json.JSONException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    if (!background && !host.await(call, 300000)) {
                        System.out.println("TIMEOUT");
                    }
                    break;
                }
            }
        }
        host.destroy();
    }
}
