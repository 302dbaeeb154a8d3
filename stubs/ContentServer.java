/*
 * Stand-in (stubs/): the app's content server is not part of the app and can't be had here. This
 * small server (JDK only, loopback) does the work the app's remote jobs call on it, from a folder
 * of content files:
 *
 *   GET  /filemap             the update file map of the content folder, in the JSON format that
 *                             the app's JsonFileMapIO reads: {"ts":..,"files":[{"path","md5","size"}]}
 *   POST /files               a ZIP of the paths that the posted file map (the app's download map) lists
 *   GET  /files[?path=a&..]   a ZIP of the given paths, or of the whole content folder
 *   GET  /content/<path>      a content file
 *   POST /upload[/...]        a multipart/form-data upload: each form field and the "file" part
 *                             are stored in a new numbered folder under the upload folder
 *
 * Downloads answer HEAD, and Range requests with 206 Partial Content. ZIPs are built the same way
 * each time, so that a download can resume. The ts of the file map is the newest modification
 * time in the content folder.
 *
 * Run: java stubs/ContentServer.java <port> <content dir> <upload dir> [<KiB per second>]
 * (port 0 takes a free one; the port is printed as "listening on <port>").
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {

    private static final Pattern PATH_IN_MAP = Pattern.compile("\"path\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final Path mContent;
    private final Path mUploads;
    private final int mBytesPerSecond;
    private int mUploadCount;

    ContentServer(Path content, Path uploads, int bytesPerSecond) {
        mContent = content.toAbsolutePath().normalize();
        mUploads = uploads.toAbsolutePath().normalize();
        mBytesPerSecond = bytesPerSecond;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: java stubs/ContentServer.java <port> <content dir> <upload dir> [<KiB per second>]");
            System.exit(2);
        }
        final ContentServer server = new ContentServer(Path.of(args[1]), Path.of(args[2]),
                args.length > 3 ? Integer.parseInt(args[3]) * 1024 : 0);
        final HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 16);
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                server.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
            } finally {
                exchange.close();
            }
        });
        http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("listening on " + http.getAddress().getPort());
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        System.out.println(method + " " + exchange.getRequestURI() + " Range=" + exchange.getRequestHeaders().getFirst("Range"));
        if (path.equals("/filemap") && isRead(method)) {
            download(exchange, fileMap().getBytes(StandardCharsets.UTF_8), "application/json");
        } else if (path.equals("/files") && isRead(method)) {
            final List<String> paths = queryValues(exchange.getRequestURI().getRawQuery(), "path");
            download(exchange, zip(paths.isEmpty() ? allPaths() : paths), "application/zip");
        } else if (path.equals("/files") && method.equals("POST")) {
            final String map = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            final List<String> paths = new ArrayList<>();
            for (Matcher m = PATH_IN_MAP.matcher(map); m.find(); ) {
                paths.add(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
            }
            download(exchange, zip(paths), "application/zip");
        } else if (path.startsWith("/content/") && isRead(method)) {
            final Path file = resolve(mContent, path.substring("/content/".length()));
            if (file == null || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", ("No such file: " + path).getBytes(StandardCharsets.UTF_8), method.equals("HEAD"));
                return;
            }
            download(exchange, Files.readAllBytes(file), contentType(file));
        } else if (path.startsWith("/upload") && method.equals("POST")) {
            send(exchange, 200, "text/plain", upload(exchange).getBytes(StandardCharsets.UTF_8), false);
        } else {
            send(exchange, 404, "text/plain", ("Unknown: " + method + " " + path).getBytes(StandardCharsets.UTF_8),
                    method.equals("HEAD"));
        }
    }

    private static boolean isRead(String method) {
        return method.equals("GET") || method.equals("HEAD");
    }

    /** A path inside the folder, or null for one that leaves it. */
    private static Path resolve(Path dir, String relative) {
        final Path p = dir.resolve(relative).normalize();
        return p.startsWith(dir) ? p : null;
    }

    private List<String> allPaths() throws IOException {
        final List<String> paths = new ArrayList<>();
        if (Files.isDirectory(mContent)) {
            try (Stream<Path> files = Files.walk(mContent)) {
                files.filter(Files::isRegularFile).forEach(f -> paths.add(mContent.relativize(f).toString().replace(File.separatorChar, '/')));
            }
        }
        return new ArrayList<>(new TreeSet<>(paths));
    }

    /** The file map: each file's path, MD5 and size, and the newest modification time as ts. */
    private String fileMap() throws IOException {
        final StringBuilder sb = new StringBuilder("{\"ts\":");
        long ts = 0;
        final StringBuilder files = new StringBuilder();
        for (String p : allPaths()) {
            final Path f = mContent.resolve(p);
            ts = Math.max(ts, Files.getLastModifiedTime(f).toMillis());
            if (files.length() > 0) {
                files.append(",\n");
            }
            files.append("{\"path\":\"").append(p.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"md5\":\"").append(md5(Files.readAllBytes(f)))
                    .append("\",\"size\":").append(Files.size(f)).append('}');
        }
        return sb.append(ts).append(",\"files\":[\n").append(files).append("]}").toString();
    }

    /** A ZIP of the content paths, the same bytes each time for the same files. */
    private byte[] zip(List<String> paths) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String p : new TreeSet<>(paths)) {
                final Path f = resolve(mContent, p);
                if (f == null || !Files.isRegularFile(f)) {
                    continue;
                }
                final ZipEntry entry = new ZipEntry(p);
                entry.setTime(0);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(f));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** Answers a download: HEAD gives the headers only, a Range "bytes=n-" the rest from n (206). */
    private void download(HttpExchange exchange, byte[] data, String contentType) throws IOException {
        final String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        final boolean head = exchange.getRequestMethod().equals("HEAD");
        if (range != null && range.startsWith("bytes=")) {
            final String[] fromTo = range.substring(6).split("-", -1);
            final int from = Integer.parseInt(fromTo[0].trim());
            final int to = fromTo.length > 1 && !fromTo[1].isBlank() ? Math.min(Integer.parseInt(fromTo[1].trim()), data.length - 1)
                    : data.length - 1;
            if (from >= data.length || from > to) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                send(exchange, 416, "text/plain", new byte[0], head);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            final byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            send(exchange, 206, contentType, part, head);
        } else {
            send(exchange, 200, contentType, data, head);
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body, boolean head) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length == 0) {
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            final int chunk = mBytesPerSecond > 0 ? Math.max(1, mBytesPerSecond / 10) : body.length;
            for (int off = 0; off < body.length; off += chunk) {
                out.write(body, off, Math.min(chunk, body.length - off));
                if (mBytesPerSecond > 0) {
                    out.flush();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    /** Stores the form fields (fields.properties) and the file part of a multipart upload. */
    private synchronized String upload(HttpExchange exchange) throws IOException {
        final String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        final Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!type.startsWith("multipart/form-data") || !b.find()) {
            throw new IOException("Not a multipart/form-data upload: " + type);
        }
        final byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        final Path dir = mUploads.resolve(String.valueOf(++mUploadCount));
        Files.createDirectories(dir);
        final Properties fields = new Properties();
        final byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            final String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            final int next = indexOf(body, ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1), headersEnd + 4);
            final byte[] content = new byte[next - headersEnd - 4];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            final Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            final Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            final Matcher contentType = Pattern.compile("(?i)Content-Type:\\s*([^\r\n]+)").matcher(headers);
            if (filename.find()) {
                final String fileName = new File(filename.group(1)).getName();
                Files.write(dir.resolve(fileName.isEmpty() ? "file" : fileName), content);
                fields.setProperty("file.name", fileName);
                fields.setProperty("file.contentType", contentType.find() ? contentType.group(1).trim() : "");
                fields.setProperty("file.size", String.valueOf(content.length));
            } else if (name.find()) {
                fields.setProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        try (OutputStream out = Files.newOutputStream(dir.resolve("fields.properties"))) {
            fields.store(out, "upload " + exchange.getRequestURI());
        }
        System.out.println("stored upload " + dir + " " + fields);
        return dir.getFileName().toString();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static List<String> queryValues(String rawQuery, String key) {
        final List<String> values = new ArrayList<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(key)) {
                    values.add(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String contentType(Path file) throws IOException {
        final String type = Files.probeContentType(file);
        return type == null ? "application/octet-stream" : type;
    }

    private static String md5(byte[] data) {
        try {
            final StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
