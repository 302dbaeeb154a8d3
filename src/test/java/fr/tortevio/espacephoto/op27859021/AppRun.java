package fr.tortevio.espacephoto.op27859021;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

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
 * {@code sleep <s>}, {@code state}, {@code screen <file.png>}; {@code #} starts a comment.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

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
                case "back":
                    host.back();
                    System.out.println("finishing: " + host.activity().isFinishing());
                    break;
                case "sleep":
                    AppHost.sleep((long) (Double.parseDouble(parts[1]) * 1000));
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
                    final List<AppHost.Result> results = host.call(parts[0], parts[1],
                            parts.length > 2 ? parts[2] : "[]", 300000,
                            r -> System.out.println(r == null ? "TIMEOUT" : r.toString()));
                    break;
                }
            }
        }
        host.destroy();
    }
}
